package com.apps.ips.teachernotes3;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * The frame that the screens opened from the settings, the roster and the class log share: the
 * theme from darkMode, portrait unless a larger tablet, and a vertical page whose Toolbar shows the
 * back arrow and the title in the theme's colours. Called after super.onCreate, before any view.
 */
final class ScreenFrame {
    private ScreenFrame() {
    }

    static int textColor(boolean darkMode) {
        return darkMode ? Color.WHITE : Color.DKGRAY;
    }

    /**
     * deviceType must not be null. Every type except "ltablet" and "mtablet" is locked to
     * portrait.
     */
    static LinearLayout create(AppCompatActivity activity, boolean darkMode, String deviceType, String title) {
        // The theme applies only to views created after this call, so it runs first.
        activity.setTheme(darkMode ? R.style.AppThemeDark : R.style.AppTheme);
        if(!(deviceType.equals("ltablet") || deviceType.equals("mtablet"))){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        int background = darkMode ? Color.BLACK : ContextCompat.getColor(activity, R.color.ToolBarColor2);

        LinearLayout baseLayout = new LinearLayout(activity);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setBackgroundColor(background);

        Toolbar toolBar = new Toolbar(activity);
        // getSupportActionBar returns this toolbar only after it is installed here.
        activity.setSupportActionBar(toolBar);
        Drawable upArrow = activity.getDrawable(R.drawable.vector_arrow_back);
        toolBar.setBackgroundColor(background);
        toolBar.setTitleTextColor(textColor(darkMode));
        // MULTIPLY tints the arrow with the title colour.
        upArrow.setColorFilter(textColor(darkMode), PorterDuff.Mode.MULTIPLY);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        activity.getSupportActionBar().setTitle(title);
        baseLayout.addView(toolBar);
        return baseLayout;
    }
}
