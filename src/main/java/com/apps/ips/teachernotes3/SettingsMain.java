/*
 * Builds the app's top-level settings menu entirely in code, and sends the user on to a separate
 * screen for each settings category. onCreate reads scale, device type, market and purchase flags
 * from the launching intent, and the dark-mode flag from the UserDB preferences. It then creates
 * nine clickable rows. Each row pairs an icon drawn into a circular bitmap with a title and a
 * description, and each starts its own activity, passing a subset of those values as extras. Once
 * all rows exist, the screen width in dp selects either a single scrolling list or grouped cards
 * with up to two rows per line; the Amazon market and Google Play services availability decide
 * which rows appear. onStart rebuilds the activity whenever the stored dark-mode flag no longer
 * matches the one used to build it.
 */
package com.apps.ips.teachernotes3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * All state lives in fields that onCreate fills. The click listeners and onStart read those fields
 * later, so a listener sees the field values at the moment of the click.
 */
public class SettingsMain extends AppCompatActivity {

    /**
     * Access mode for the UserDB preference file: only this app's user id can read or write it.
     */
    int prefMode = MODE_PRIVATE;

    // shared preferences
    SharedPreferences preferences;

    // dark mode
    boolean darkMode = false;

    /**
     * Outermost vertical container. It holds the toolbar first and then a ScrollView with every
     * settings row, and it is handed to setContentView as the last step of onCreate.
     */
    LinearLayout rootLayout;

    // screen info
    Display display;
    /**
     * Display width in pixels, taken from Display.getSize. It sets the wide-layout side padding
     * and the card widths.
     */
    int screenWidth;
    /**
     * Pixel width divided by scale and truncated. It is compared with 580 and 720 to choose the
     * layout; for example, 1200 px at scale 2.0 gives 600 dp, which selects cards without side
     * padding.
     */
    int screenWidthDp;
    int screenHeight;
    /**
     * Pixels per dp, as passed in by the launching activity. Every pixel size here is a dp value
     * multiplied by it, and it is forwarded to every child settings screen except the other-apps
     * screen.
     */
    float scale;
    /**
     * Base text size in sp. Row titles use it plus 2 or 3, and descriptions use it plus 0 or 1.
     */
    int baseTextSize;
    /**
     * Five dp in pixels, truncated to an int; for example, scale 2.625 gives (int) 13.125 = 13.
     * Paddings and icon insets are multiples of it, so the truncation carries into each of them.
     */
    int spacingUnit;

    // intent info
    String deviceType;
    /**
     * Store identifier from the intent. The value "Amazon" removes the security row from both
     * layouts, and the value is forwarded to the purchase, display, cloud and other-apps screens.
     */
    String market;
    /**
     * These two purchase flags are only forwarded. byPassIap goes to the purchase, display and
     * quick-notes screens; hasPremium goes to the display and quick-notes screens.
     */
    boolean byPassIap;
    boolean hasPremium;

    // google mobile services availability
    private boolean isPlayServicesReady() {

        // Returns true only when Google Play services report SUCCESS. Any other status returns
        // false, including one the user could resolve, such as services that need an update. Both
        // layouts call this to decide whether the classroom and bulk-email rows are shown.
        int checkGooglePlayServicesAvailable =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // No resolution dialog is raised for a recoverable status; the method just reports the
        // services as unavailable.
        if(GooglePlayServicesUtil.isUserRecoverableError(checkGooglePlayServicesAvailable)) {

            return false;

        }

        return (checkGooglePlayServicesAvailable ==
                ConnectionResult.SUCCESS);

    }

    /**
     * Reads inputs, applies the theme, builds every row, chooses a layout by width, and then sets
     * the content view. The launching intent must carry extras, because the bundle is used without
     * a null check. deviceType and market must also be present, because equals is called on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // user preferences
        preferences = getSharedPreferences("UserDB", prefMode);

        // Resolves the theme's selectableItemBackground into a resource id that every row reuses
        // as its background, which gives rows the platform's touch feedback. It is resolved
        // against the theme in force at this point, before the light or dark theme is applied
        // below.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        double tabletSpacing;

        // get intent information from the source activity
        Bundle bundle = getIntent().getExtras();
        // Every value here comes from the caller's extras. A missing numeric or boolean key reads
        // as 0 or false, and a missing string key reads as null.
        tabletSpacing = bundle.getDouble("tabletSpacing");
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");

        // Fixed here rather than taken from the intent; every row's text size is derived from it.
        baseTextSize = 14;

        // store market information
        market = bundle.getString("market");

        byPassIap = bundle.getBoolean("byPassIAP");
        hasPremium = bundle.getBoolean("hasPremium");

        String defaultLanguage = bundle.getString("defaultLanguage");

        // ##################################################################################################
        // ##################################################################################################
        //  dark mode
        // ##################################################################################################
        // ##################################################################################################

        darkMode = preferences.getBoolean("darkMode", false);

        // The theme comes from the stored preference, not from the intent. onStart later compares
        // the preference against this same darkMode value to decide whether to recreate.
        if(darkMode) {

            // dark mode
            setTheme(R.style.AppThemeDark);

        } else {

            // light mode
            setTheme(R.style.AppTheme);

        }

        // Computed once, after scale is known. Every padding and icon inset below uses this value.
        spacingUnit = (int) (5 * scale);

        // lock screen portrait (smartphones)
        if (!(deviceType.equals("ltablet") || deviceType.equals("mtablet"))) {

            // portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        // get screen dimensions
        Point point = new Point();

        // Reads the display size in pixels into point. Combined with scale, this yields
        // screenWidthDp, which is the only input to the layout choice.
        display = this.getWindowManager().getDefaultDisplay();

        display.getSize(point);

        screenWidth = point.x;
        screenHeight = point.y;

        // get screen width in dp
        screenWidthDp = (int) (screenWidth / scale);

        // Vertical, so the toolbar added first sits above the scroll view added last.
        rootLayout =  new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // background colour
        if(darkMode) {

            // dark mode
            rootLayout.setBackgroundColor(Color.BLACK);

        } else {

            // light mode
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));

        }

        // toolbar
        Toolbar toolbar = new Toolbar(SettingsMain.this);

        // set a Toolbar to replace the ActionBar.
        setSupportActionBar(toolbar);

        // SRC_ATOP tints only the visible pixels of the arrow and leaves its transparent areas
        // clear. The arrow therefore takes the same colour as the toolbar title for the active
        // theme.
        Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);

        if(darkMode) {

            // dark mode
            toolbar.setBackgroundColor(Color.BLACK);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);

        } else {

            // light mode
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            // In light mode, the arrow and title are dark grey so they contrast with the light
            // toolbar colour.
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);

        }

        toolbar.setTitle("");

        // support action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // These calls only work after setSupportActionBar has installed the toolbar. The home
        // button they show reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Added to rootLayout before the scroll view, so it stays at the top and does not scroll
        // with the rows.
        rootLayout.addView(toolbar);

        // The light status bar flag makes the status icons dark, so they stay visible against the
        // light bar colour set next.
        if(!darkMode) {

            // light mode: dark status bar icons
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));

        } else {

            // dark mode
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // A black bar matches the black toolbar and page background used in dark mode.
            getWindow().setStatusBarColor(Color.BLACK);

        }

        int flatBarHeight;
        int iconHeight;

        // Row height is 70 dp and icon side is 35 dp, both in pixels. For example, scale 2.0 gives
        // 140 px rows and 70 px icons.
        flatBarHeight = (int)(70 * scale);
        iconHeight = (int) (35 * scale);

        // display purchase row

        // row
        final LinearLayout premiumRow = new LinearLayout(this);

        // Every row follows the same pattern: horizontal, full width, fixed height, with an icon
        // followed by a vertical text column. The wide layout later swaps the width of some rows
        // for cardWidth.
        premiumRow.setOrientation(LinearLayout.HORIZONTAL);

        // vertically center the children
        premiumRow.setGravity(Gravity.CENTER_VERTICAL);

        // Being clickable, together with the resolved selectable background, gives the touch
        // highlight. The listener set further down handles the navigation.
        premiumRow.setClickable(true);
        premiumRow.setBackgroundResource(outValue.resourceId);

        LinearLayout.LayoutParams premiumRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        premiumRow.setLayoutParams(premiumRowParams);

        // create money icon
        Drawable moneyVector = getDrawable(R.drawable.vector_money);

        moneyVector.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // The icon is drawn by hand. An iconHeight square bitmap is filled with a solid colour,
        // the vector is drawn inset inside it, and the result is wrapped as a circular drawable.
        Bitmap moneyBitmap = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);

        // canvas
        Canvas moneyCanvas = new Canvas(moneyBitmap);

        // background color
        moneyCanvas.drawColor(Color.rgb(30, 128, 240));

        // The inset is one spacingUnit on each side. With scale 2.0 (iconHeight 70, spacingUnit
        // 10), the vector spans 10 to 60, a 50 px square centred in the disc. The other rows use a
        // larger inset of 1.5 units.
        moneyVector.setBounds(spacingUnit, spacingUnit,
                iconHeight - spacingUnit, iconHeight - spacingUnit);

        moneyVector.draw(moneyCanvas);

        // setCircular clips the square bitmap to a circle, so the filled square becomes a coloured
        // disc with the vector on top.
        RoundedBitmapDrawable dr =
                RoundedBitmapDrawableFactory.create(getResources(), moneyBitmap);

        dr.setCircular(true);

        // icon
        ImageView moneyIcon = new ImageView(this);

        // add paddings
        moneyIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        moneyIcon.setImageDrawable(dr);

        // icon and details column
        final LinearLayout premiumColumn = new LinearLayout(this);

        // vertically center children
        premiumColumn.setGravity(Gravity.CENTER_VERTICAL);

        premiumColumn.setOrientation(LinearLayout.VERTICAL);
        // The text column fills the rest of the row. Its MATCH_PARENT height lets CENTER_VERTICAL
        // centre the title and description within the row height.
        premiumColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // title
        final TextView premiumTxt = new TextView(this);

        // add paddings
        premiumTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // This title is 16 sp (baseTextSize + 2). The backup title matches it, while the later
        // rows use + 3, making them one step larger.
        premiumTxt.setTextSize(baseTextSize + 2);

        // category
        premiumTxt.setText(getString(R.string.InAppPurchase));

        final TextView premiumDesc = new TextView(this);

        // add paddings
        premiumDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // Descriptions are grey in both themes. Only titles receive a theme-dependent colour, set
        // near the end of onCreate.
        premiumDesc.setTextColor(Color.rgb(120, 120, 120));
        premiumDesc.setTextSize(baseTextSize);

        // details
        premiumDesc.setText(getString(R.string.SettingsPremiumDetails));

        // open settings_in_app_purchase activity
        premiumRow.setOnClickListener(new View.OnClickListener() {

            // The purchase screen receives scale, deviceType, market, byPassIAP and darkMode. Each
            // value is read from the fields when the click happens.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent inAppPurchase = new Intent(SettingsMain.this, SettingsInAppPurchase.class);

                // scaling
                inAppPurchase.putExtra("scale", scale);
                inAppPurchase.putExtra("deviceType", deviceType);
                inAppPurchase.putExtra("market", market);
                inAppPurchase.putExtra("byPassIAP", byPassIap);
                inAppPurchase.putExtra("darkMode", darkMode);

                // start settings_in_app_purchase activity
                startActivity(inAppPurchase);

            }

        });

        //  attach column children
        premiumColumn.addView(premiumTxt);
        premiumColumn.addView(premiumDesc);

        // attach main children
        premiumRow.addView(moneyIcon);
        // The icon comes first and the text column second, so the icon's left padding of six units
        // sets the row's left margin.
        premiumRow.addView(premiumColumn);

        // backup and restore row

        // row
        final LinearLayout backupRow = new LinearLayout(this);

        // Same structure as the purchase row; only the icon colour, strings, text sizes and target
        // screen differ.
        backupRow.setOrientation(LinearLayout.HORIZONTAL);

        // vertically center the children
        backupRow.setGravity(Gravity.CENTER_VERTICAL);

        backupRow.setClickable(true);
        backupRow.setBackgroundResource(outValue.resourceId);

        LinearLayout.LayoutParams backupRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        backupRow.setLayoutParams(backupRowParams);

        // create storage icon
        Drawable storageVector = getDrawable(R.drawable.vector_storage);

        storageVector.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap storageBitmap = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);

        // canvas
        Canvas storageCanvas = new Canvas(storageBitmap);

        // background color
        storageCanvas.drawColor(Color.rgb(97, 173, 15));

        // The inset spacingUnit * 3 / 2 is evaluated left to right in integer arithmetic.
        // spacingUnit 10 gives 15, and spacingUnit 13 gives 39 / 2 = 19. With iconHeight 70 and an
        // inset of 15, the vector fills a 40 px square, smaller than the purchase icon's.
        storageVector.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        storageVector.draw(storageCanvas);

        RoundedBitmapDrawable dr2 =
                RoundedBitmapDrawableFactory.create(getResources(), storageBitmap);

        dr2.setCircular(true);

        // icon
        ImageView storageIcon = new ImageView(this);

        // add paddings
        storageIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        storageIcon.setImageDrawable(dr2);

        // icon and details column
        final LinearLayout backupColumn = new LinearLayout(this);

        // vertically center children
        backupColumn.setGravity(Gravity.CENTER_VERTICAL);

        backupColumn.setOrientation(LinearLayout.VERTICAL);
        backupColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // backup and restore
        final TextView backupTxt = new TextView(this);

        // add paddings
        backupTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        backupTxt.setTextSize(baseTextSize + 2);

        // category
        backupTxt.setText(getString(R.string.BackupRestore));

        final TextView backupDesc = new TextView(this);

        // add paddings
        backupDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);
        backupDesc.setTextColor(Color.rgb(120, 120, 120));
        backupDesc.setTextSize(baseTextSize);

        // details
        backupDesc.setText(getString(R.string.SettingsBackupDetails));

        // display backup and restore activity
        backupRow.setOnClickListener(new View.OnClickListener() {

            // The backup screen receives only scale, deviceType and darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent backupView = new Intent(SettingsMain.this, SettingsBackup.class);

                // scale
                backupView.putExtra("scale", scale);

                backupView.putExtra("deviceType", deviceType);
                backupView.putExtra("darkMode", darkMode);

                startActivity(backupView);

            }

        });

        //  attach column children
        backupColumn.addView(backupTxt);
        backupColumn.addView(backupDesc);

        // attach main children
        backupRow.addView(storageIcon);
        backupRow.addView(backupColumn);

        // display options
        final LinearLayout displayRow = new LinearLayout(this);

        // The display-options row, built like the others, with a 17 sp title and a 15 sp
        // description.
        displayRow.setOrientation(LinearLayout.HORIZONTAL);

        // center vertically
        displayRow.setGravity(Gravity.CENTER_VERTICAL);

        displayRow.setClickable(true);
        displayRow.setBackgroundResource(outValue.resourceId);

        LinearLayout.LayoutParams displayRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        displayRow.setLayoutParams(displayRowParams);

        // open display options activity
        displayRow.setOnClickListener(new View.OnClickListener() {

            // The display screen receives the largest set of extras in this activity: scale,
            // deviceType, market, both purchase flags and darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent displaySettings = new Intent(SettingsMain.this, SettingsDisplay.class);

                // scale
                displaySettings.putExtra("scale", scale);

                displaySettings.putExtra("deviceType", deviceType);
                displaySettings.putExtra("market", market);
                displaySettings.putExtra("byPassIAP", byPassIap);
                displaySettings.putExtra("hasPremium", hasPremium);
                displaySettings.putExtra("darkMode", darkMode);

                startActivity(displaySettings);

            }

        });

        // icon and details column
        final LinearLayout displayColumn = new LinearLayout(this);

        // vertically center layout
        displayColumn.setGravity(Gravity.CENTER_VERTICAL);

        displayColumn.setOrientation(LinearLayout.VERTICAL);

        displayColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // display options icon
        Drawable displayVector = getDrawable(R.drawable.l_action_display);

        displayVector.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);

        // canvas
        Canvas displayCanvas = new Canvas(displayBitmap);

        // background color
        displayCanvas.drawColor(Color.rgb(253, 150, 31));

        displayVector.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector.draw(displayCanvas);

        RoundedBitmapDrawable dr3 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap);

        dr3.setCircular(true);

        // icon
        ImageView displayIcon = new ImageView(this);

        // add paddings
        displayIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);
        displayIcon.setImageDrawable(dr3);

        // category
        final TextView displayTxt = new TextView(this);

        // add paddings
        displayTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text size
        displayTxt.setTextSize(baseTextSize + 3);

        // category
        displayTxt.setText(getString(R.string.GeneralSettings));

        final TextView displayDesc = new TextView(this);

        // add paddings
        displayDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text color
        displayDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        displayDesc.setTextSize(baseTextSize + 1);

        // details
        displayDesc.setText(getString(R.string.SettingsDisplayDetails));

        // attach text views to column
        displayColumn.addView(displayTxt);
        displayColumn.addView(displayDesc);

        // attach main children
        displayRow.addView(displayIcon);
        displayRow.addView(displayColumn);

        // quick notes
        final LinearLayout quickNotsRow = new LinearLayout(this);

        // The quick-notes row uses the same settings as the rows above, grouped into fewer
        // statements.
        quickNotsRow.setOrientation(LinearLayout.HORIZONTAL);
        quickNotsRow.setGravity(Gravity.CENTER_VERTICAL);
        quickNotsRow.setClickable(true);
        quickNotsRow.setBackgroundResource(outValue.resourceId);

        LinearLayout.LayoutParams quickNotsRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        quickNotsRow.setLayoutParams(quickNotsRowParams);

        // open quick note settings activity
        quickNotsRow.setOnClickListener(new View.OnClickListener() {

            // The quick-notes screen receives scale, deviceType, both purchase flags and darkMode,
            // but not market.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent quickNoteSettings = new Intent(SettingsMain.this, SettingsQuickNotes.class);

                // scale
                quickNoteSettings.putExtra("scale", scale);

                quickNoteSettings.putExtra("deviceType", deviceType);
                quickNoteSettings.putExtra("hasPremium", hasPremium);
                quickNoteSettings.putExtra("byPassIAP", byPassIap);
                quickNoteSettings.putExtra("darkMode", darkMode);

                startActivity(quickNoteSettings);

            }

        });

        // quick note settings icon and details column
        final LinearLayout quickNotsColumn = new LinearLayout(this);

        // center vertically
        quickNotsColumn.setGravity(Gravity.CENTER_VERTICAL);


        quickNotsColumn.setOrientation(LinearLayout.VERTICAL);

        quickNotsColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // quick notes icon
        Drawable displayVector2 = getDrawable(R.drawable.vector_report);

        displayVector2.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap2 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas2 = new Canvas(displayBitmap2);

        // background color
        displayCanvas2.drawColor(Color.rgb(32, 120, 111));

        displayVector2.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector2.draw(displayCanvas2);

        RoundedBitmapDrawable dr4 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap2);

        dr4.setCircular(true);

        // icon
        ImageView quickNoteIcon = new ImageView(this);

        // add paddings
        quickNoteIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);
        quickNoteIcon.setImageDrawable(dr4);

        // category
        final TextView quickNoteTxt = new TextView(this);

        // add paddings
        quickNoteTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text size
        quickNoteTxt.setTextSize(baseTextSize + 3);

        // category
        quickNoteTxt.setText(getString(R.string.QuickNoteSettings));

        final TextView quickNoteDesc = new TextView(this);

        // add paddings
        quickNoteDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text color
        quickNoteDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        quickNoteDesc.setTextSize(baseTextSize + 1);

        // details
        quickNoteDesc.setText(getString(R.string.SettingsQuickNotsDetails));

        // attach text views to column
        quickNotsColumn.addView(quickNoteTxt);
        quickNotsColumn.addView(quickNoteDesc);

        // attach main children
        quickNotsRow.addView(quickNoteIcon);
        quickNotsRow.addView(quickNotsColumn);

        // security settings

        final LinearLayout securityRow = new LinearLayout(this);

        // Built on every screen, but left out of both layouts when market equals Amazon.
        securityRow.setOrientation(LinearLayout.HORIZONTAL);
        securityRow.setGravity(Gravity.CENTER_VERTICAL);
        securityRow.setClickable(true);

        LinearLayout.LayoutParams securityRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        securityRow.setLayoutParams(securityRowParams);
        securityRow.setBackgroundResource(outValue.resourceId);

        // security icon
        Drawable displayVector3 = getDrawable(R.drawable.vector_key);

        displayVector3.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap3 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas3 = new Canvas(displayBitmap3);

        // background color
        displayCanvas3.drawColor(Color.rgb(234, 64, 122));

        displayVector3.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector3.draw(displayCanvas3);

        RoundedBitmapDrawable dr5 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap3);

        dr5.setCircular(true);

        // icon
        ImageView securityIcon = new ImageView(this);

        // add paddings
        securityIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        securityIcon.setImageDrawable(dr5);

        // icon and details column
        final LinearLayout securityColumn = new LinearLayout(this);

        // center vertically
        securityColumn.setGravity(Gravity.CENTER_VERTICAL);

        securityColumn.setOrientation(LinearLayout.VERTICAL);

        securityColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // category
        final TextView securityTxt = new TextView(this);

        // add paddings
        securityTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // This grey is later overwritten by the title colour block near the end of onCreate, which
        // runs after it in both themes.
        securityTxt.setTextColor(Color.rgb(60, 60, 60));
        securityTxt.setTextSize(baseTextSize + 3);

        // category
        securityTxt.setText(getString(R.string.Security));

        final TextView securityDesc = new TextView(this);

        // add paddings
        securityDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // color
        securityDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        securityDesc.setTextSize(baseTextSize + 1);

        // details
        securityDesc.setText(getString(R.string.SettingsSecurityDetails));

        // open security settings activity
        securityRow.setOnClickListener(new View.OnClickListener() {

            // The security screen receives scale, deviceType and darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent securityView = new Intent(SettingsMain.this, SettingsSecurity.class);

                // scale
                securityView.putExtra("scale", scale);

                securityView.putExtra("deviceType", deviceType);
                securityView.putExtra("darkMode", darkMode);

                startActivity(securityView);

            }

        });

        // attach text views to column
        securityColumn.addView(securityTxt);
        securityColumn.addView(securityDesc);

        // attach main children
        securityRow.addView(securityIcon);
        securityRow.addView(securityColumn);

        // cloud options

        final LinearLayout cloudRow = new LinearLayout(this);

        cloudRow.setOrientation(LinearLayout.HORIZONTAL);
        cloudRow.setGravity(Gravity.CENTER_VERTICAL);
        cloudRow.setClickable(true);

        LinearLayout.LayoutParams cloudRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        cloudRow.setLayoutParams(cloudRowParams);
        cloudRow.setBackgroundResource(outValue.resourceId);

        // text column and icon
        final LinearLayout cloudColumn = new LinearLayout(this);

        // vertically center layout
        cloudColumn.setGravity(Gravity.CENTER_VERTICAL);

        cloudColumn.setOrientation(LinearLayout.VERTICAL);

        cloudColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // heading
        final TextView cloudTxt = new TextView(this);

        // padding
        cloudTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        cloudTxt.setTextSize(baseTextSize + 3);

        // category
        cloudTxt.setText(getString(R.string.CloudOptions));

        final TextView cloudDesc = new TextView(this);

        // padding
        cloudDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // color
        cloudDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        cloudDesc.setTextSize(baseTextSize + 1);

        // details
        cloudDesc.setText(getString(R.string.SettingsCloudDetails));

        // In this row the icon is built after the text views. It is still added to the row before
        // the column, so the on-screen order matches the other rows.
        Drawable displayVector4 = getDrawable(R.drawable.vector_cloud);

        displayVector4.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap4 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas4 = new Canvas(displayBitmap4);

        // background color
        displayCanvas4.drawColor(Color.rgb(140, 140, 140));

        displayVector4.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector4.draw(displayCanvas4);

        RoundedBitmapDrawable dr6 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap4);

        dr6.setCircular(true);

        // icon
        ImageView cloudIcon = new ImageView(this);

        // add padding
        cloudIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        cloudIcon.setImageDrawable(dr6);

        // open cloud account activity
        cloudRow.setOnClickListener(new View.OnClickListener() {

            // The cloud account screen receives market in addition to scale, deviceType and
            // darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent cloudView = new Intent(SettingsMain.this, SettingsCloudAccount.class);

                // scale
                cloudView.putExtra("scale", scale);

                cloudView.putExtra("deviceType", deviceType);
                cloudView.putExtra("market", market);
                cloudView.putExtra("darkMode", darkMode);

                startActivity(cloudView);

            }

        });

        // attach text fields to column
        cloudColumn.addView(cloudTxt);
        cloudColumn.addView(cloudDesc);

        // attach main children
        cloudRow.addView(cloudIcon);
        cloudRow.addView(cloudColumn);

        // google classroom

        final LinearLayout classroomRow = new LinearLayout(this);

        // Built on every screen, but attached in either layout only when isPlayServicesReady
        // returns true.
        classroomRow.setOrientation(LinearLayout.HORIZONTAL);
        classroomRow.setGravity(Gravity.CENTER_VERTICAL);
        classroomRow.setClickable(true);

        LinearLayout.LayoutParams classroomRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        classroomRow.setLayoutParams(classroomRowParams);
        classroomRow.setBackgroundResource(outValue.resourceId);

        // text column and icon
        final LinearLayout classroomColumn = new LinearLayout(this);

        // vertically center layout
        classroomColumn.setGravity(Gravity.CENTER_VERTICAL);

        classroomColumn.setOrientation(LinearLayout.VERTICAL);

        classroomColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // heading
        final TextView classroomTxt = new TextView(this);

        // padding
        classroomTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // The title set next is a literal rather than a string resource, so it shows the same text
        // in every language.
        classroomTxt.setTextSize(baseTextSize + 3);

        // category
        classroomTxt.setText("Google Classroom");

        final TextView classroomDesc = new TextView(this);

        // padding
        classroomDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text size
        classroomDesc.setTextSize(baseTextSize + 1);

        // details
        classroomDesc.setText(getString(R.string.SettingsClassroomDetails));

        // color
        classroomDesc.setTextColor(Color.rgb(120, 120, 120));

        Drawable displayVector5 = getDrawable(R.drawable.vector_classroom);

        displayVector5.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap5 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas5 = new Canvas(displayBitmap5);

        // background color
        displayCanvas5.drawColor(Color.rgb(26, 193, 66));

        displayVector5.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector5.draw(displayCanvas5);

        RoundedBitmapDrawable dr7 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap5);

        dr7.setCircular(true);

        // icon
        ImageView classroomIcon = new ImageView(this);

        // add padding
        classroomIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        classroomIcon.setImageDrawable(dr7);

        // open google classroom settings activity
        classroomRow.setOnClickListener(new View.OnClickListener() {

            // The classroom settings screen receives scale, deviceType and darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent classroomView = new Intent(SettingsMain.this, SettingsGoogleClassroom.class);

                // scale
                classroomView.putExtra("scale", scale);

                classroomView.putExtra("deviceType", deviceType);
                classroomView.putExtra("darkMode", darkMode);

                startActivity(classroomView);

            }

        });

        // attach text fields to column
        classroomColumn.addView(classroomTxt);
        classroomColumn.addView(classroomDesc);

        // attach main children
        classroomRow.addView(classroomIcon);
        classroomRow.addView(classroomColumn);

        // mass email options

        final LinearLayout emailSettings = new LinearLayout(this);

        // Like the classroom row, this row is shown only when Google Play services are ready. In
        // the card layout the two share one line.
        emailSettings.setOrientation(LinearLayout.HORIZONTAL);
        emailSettings.setGravity(Gravity.CENTER_VERTICAL);
        emailSettings.setClickable(true);

        LinearLayout.LayoutParams emailSettingsParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        emailSettings.setLayoutParams(emailSettingsParams);
        emailSettings.setBackgroundResource(outValue.resourceId);

        // text column and icon
        final LinearLayout emailSettingsColumn = new LinearLayout(this);

        // vertically center layout
        emailSettingsColumn.setGravity(Gravity.CENTER_VERTICAL);

        emailSettingsColumn.setOrientation(LinearLayout.VERTICAL);

        emailSettingsColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // title
        final TextView emailSettingsTxt = new TextView(this);

        // padding
        emailSettingsTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        emailSettingsTxt.setTextSize(baseTextSize + 3);

        // category
        emailSettingsTxt.setText(getString(R.string.BulkEmail));

        final TextView emailSettingsDesc = new TextView(this);

        // padding
        emailSettingsDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // color
        emailSettingsDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        emailSettingsDesc.setTextSize(baseTextSize + 1);

        // details
        emailSettingsDesc.setText(getString(R.string.SettingsMessagingDetails));

        Drawable displayVector6 = getDrawable(R.drawable.vector_email);

        displayVector6.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap6 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas6 = new Canvas(displayBitmap6);

        // background color
        displayCanvas6.drawColor(Color.rgb(23, 90, 226));

        displayVector6.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector6.draw(displayCanvas6);

        RoundedBitmapDrawable dr8 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap6);

        dr8.setCircular(true);

        // icon
        ImageView emailSettingsIcon = new ImageView(this);

        // add padding
        emailSettingsIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);

        emailSettingsIcon.setImageDrawable(dr8);

        // open mass email options activity
        emailSettings.setOnClickListener(new View.OnClickListener() {

            // The bulk email screen receives scale, deviceType and darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent emailView = new Intent(SettingsMain.this, SettingsBulkEmailOptions.class);

                // scale
                emailView.putExtra("scale", scale);

                emailView.putExtra("deviceType", deviceType);
                emailView.putExtra("darkMode", darkMode);

                startActivity(emailView);

            }

        });

        // attach text fields to column
        emailSettingsColumn.addView(emailSettingsTxt);
        emailSettingsColumn.addView(emailSettingsDesc);

        // attach main children
        emailSettings.addView(emailSettingsIcon);
        emailSettings.addView(emailSettingsColumn);

        // other apps

        final LinearLayout appsRow = new LinearLayout(this);

        // The other-apps row. In the card layout it is the only row in its card.
        appsRow.setOrientation(LinearLayout.HORIZONTAL);
        appsRow.setGravity(Gravity.CENTER_VERTICAL);
        appsRow.setClickable(true);

        LinearLayout.LayoutParams appsRowParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        flatBarHeight
                );

        appsRow.setLayoutParams(appsRowParams);
        appsRow.setBackgroundResource(outValue.resourceId);

        // other apps icon
        Drawable displayVector7 = getDrawable(R.drawable.vector_apps);

        displayVector7.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        Bitmap displayBitmap7 = Bitmap.createBitmap(iconHeight, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas displayCanvas7 = new Canvas(displayBitmap7);

        // background color
        displayCanvas7.drawColor(Color.rgb(177, 42, 224));

        displayVector7.setBounds(spacingUnit * 3 / 2, spacingUnit * 3 / 2,
                iconHeight - spacingUnit * 3 / 2, iconHeight - spacingUnit * 3 / 2);

        displayVector7.draw(displayCanvas7);

        RoundedBitmapDrawable dr9 =
                RoundedBitmapDrawableFactory.create(getResources(), displayBitmap7);

        dr9.setCircular(true);

        // icon
        ImageView appsIcon = new ImageView(this);

        // add paddings
        appsIcon.setPadding(spacingUnit * 6, spacingUnit, spacingUnit * 2, spacingUnit);
        appsIcon.setImageDrawable(dr9);

        // icon and details column
        final LinearLayout appsTxtColumn = new LinearLayout(this);

        // vertically center layout
        appsTxtColumn.setGravity(Gravity.CENTER_VERTICAL);

        appsTxtColumn.setOrientation(LinearLayout.VERTICAL);

        appsTxtColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // category
        final TextView appsTxt = new TextView(this);

        // add paddings
        appsTxt.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text size
        appsTxt.setTextSize(baseTextSize + 3);

        // category
        appsTxt.setText(getString(R.string.MenuOtherApps));

        final TextView appsDesc = new TextView(this);

        // add paddings
        appsDesc.setPadding(spacingUnit * 2, 0, spacingUnit, 0);

        // text color
        appsDesc.setTextColor(Color.rgb(120, 120, 120));

        // text size
        appsDesc.setTextSize(baseTextSize + 1);

        // details
        appsDesc.setText(getString(R.string.SettingsAppsDetails));

        // open apps activity
        appsRow.setOnClickListener(new View.OnClickListener() {

            // The only target here that is not sent scale; it receives market, deviceType and
            // darkMode.
            @Override
            public void onClick(View v) {

                // create the new activity and pass some information to it
                Intent appsView = new Intent(SettingsMain.this, OtherApps.class);

                // market
                appsView.putExtra("market", market);

                appsView.putExtra("deviceType", deviceType);

                appsView.putExtra("darkMode", darkMode);

                startActivity(appsView);

            }

        });

        // attach text views to column
        appsTxtColumn.addView(appsTxt);
        appsTxtColumn.addView(appsDesc);

        // attach main children
        appsRow.addView(appsIcon);
        appsRow.addView(appsTxtColumn);

        // titles colors
        if(darkMode) {

            // dark mode
            premiumTxt.setTextColor(Color.rgb(230, 230, 230));

            // Titles are coloured in one place after all rows exist: grey 230 on the dark theme
            // and grey 30 on the light one. Any colour set on a title earlier is replaced here.
            backupTxt.setTextColor(Color.rgb(230, 230, 230));
            displayTxt.setTextColor(Color.rgb(230, 230, 230));
            quickNoteTxt.setTextColor(Color.rgb(230, 230, 230));
            securityTxt.setTextColor(Color.rgb(230, 230, 230));

            backupTxt.setTextColor(Color.rgb(230, 230, 230));
            cloudTxt.setTextColor(Color.rgb(230, 230, 230));
            classroomTxt.setTextColor(Color.rgb(230, 230, 230));
            emailSettingsTxt.setTextColor(Color.rgb(230, 230, 230));
            appsTxt.setTextColor(Color.rgb(230, 230, 230));
            
        } else {
            
            // light mode
            premiumTxt.setTextColor(Color.rgb(30, 30, 30));

            backupTxt.setTextColor(Color.rgb(30, 30, 30));
            displayTxt.setTextColor(Color.rgb(30, 30, 30));
            quickNoteTxt.setTextColor(Color.rgb(30, 30, 30));
            securityTxt.setTextColor(Color.rgb(30, 30, 30));

            backupTxt.setTextColor(Color.rgb(30, 30, 30));
            cloudTxt.setTextColor(Color.rgb(60, 60, 60));
            classroomTxt.setTextColor(Color.rgb(30, 30, 30));
            emailSettingsTxt.setTextColor(Color.rgb(30, 30, 30));
            appsTxt.setTextColor(Color.rgb(30, 30, 30));
            
        }

        // detail column
        LinearLayout mainColumn = new LinearLayout(this);

        // Holds either the flat list of rows or the stack of cards; it is the single child of the
        // scroll view.
        mainColumn.setOrientation(LinearLayout.VERTICAL);

        // Above 720 dp, one tenth of the width is added as padding on each side. For example, a
        // 1600 px screen leaves 1280 px between the paddings.
        if(screenWidthDp > 720) {

            // padding
            mainColumn.setPadding(screenWidth / 10, 0, screenWidth / 10, 0);

            // disable padding clipping
            mainColumn.setClipToPadding(false);
            // With clipping turned off, children may draw into the padding area, so card elevation
            // shadows can extend past the content edges.
            mainColumn.setClipChildren(false);

        }

        // Above 580 dp, the grouped card layout is used; narrower screens get the single list in
        // the else branch. Widths of exactly 580 or 720 dp count as the narrower case, because
        // both tests are strict.
        if(screenWidthDp > 580) {

            // Half the screen per card, or 8/20 above 720 dp so that two cards fill the 16/20 left
            // after padding. A 1600 px screen gives 640 px cards, and two fill exactly 1280 px. A
            // 1200 px screen at 600 dp gives 600 px cards with no padding.
            int cardWidth = screenWidth/2;

            // screen wider than 720dp
            if(screenWidthDp > 720) {

                // screen width in 20ths
                cardWidth = screenWidth *8/20;

            }

            // line marker
            final LinearLayout lineMarker1 = new LinearLayout(this);

            // vertical alignment
            lineMarker1.setOrientation(LinearLayout.VERTICAL);

            // Every card uses this same rounded rectangle background and an elevation of 10 px for
            // its shadow.
            lineMarker1.setBackgroundResource(R.drawable.white_rectangle_with_corners);

            // Only in dark mode; in light mode the card keeps the drawable's own colour against
            // the light page.
            if(darkMode){

                // MULTIPLY by rgb(30, 30, 30) scales each colour channel by 30/255, so a white
                // pixel becomes rgb(30, 30, 30) and the card appears dark grey on the black page.
                lineMarker1.getBackground().setColorFilter
                        (Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);

            }

            // add shadow
            lineMarker1.setElevation(10);

            // attach premium row to line marker
            lineMarker1.addView(premiumRow);

            // set premium row's params
            LinearLayout.LayoutParams premiumRowParams1 =
                    new LinearLayout.LayoutParams(
                            cardWidth,
                            flatBarHeight
                    );

            // Replaces the full-width params the row was created with. This card holds only the
            // purchase row and has no heading.
            premiumRow.setLayoutParams(premiumRowParams1);

            // storage and security layout

            LinearLayout orgLineMarker = new LinearLayout(this);

            // vertical alignment
            orgLineMarker.setOrientation(LinearLayout.VERTICAL);

            orgLineMarker.setBackgroundResource(R.drawable.white_rectangle_with_corners);

            if(darkMode){

                orgLineMarker.getBackground().setColorFilter
                        (Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);

            }

            // add shadow
            orgLineMarker.setElevation(10);

            // Category headings exist only in the card layout; the single list shows the rows
            // without headings.
            TextView dataCatHeading = new TextView(this);

            dataCatHeading.setText(getString(R.string.AppData));
            dataCatHeading.setTypeface(null, Typeface.BOLD);
            // The heading size is fixed at 14 sp and does not follow baseTextSize.
            dataCatHeading.setTextSize(14);

            if(darkMode)
                dataCatHeading.setTextColor(Color.WHITE);
            else
                dataCatHeading.setTextColor(Color.rgb(30, 30, 30));

            dataCatHeading.setPadding(spacingUnit * 6, spacingUnit * 2, spacingUnit, spacingUnit *2);

            // A horizontal line holding two rows side by side: backup at cardWidth, then security
            // when it is shown.
            LinearLayout lineLayout = new LinearLayout(this);

            // horizontal alignment
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams backupRowParams1 =
                    new LinearLayout.LayoutParams(
                            cardWidth,
                            flatBarHeight
                    );

            backupRow.setLayoutParams(backupRowParams1);

            // securityRow keeps the MATCH_PARENT width it was built with. In this horizontal line
            // it gets whatever width is left after backupRow.
            lineLayout.addView(backupRow);

            // As in the single-column layout, there is no security settings row for the Amazon market.
            if(!market.equals("Amazon"))
                lineLayout.addView(securityRow);

            // attach category columns to fields columns
            orgLineMarker.addView(dataCatHeading);
            orgLineMarker.addView(lineLayout);

            // personalize options layout
            LinearLayout appOptionsLineMarker = new LinearLayout(this);

            // vertical alignment
            appOptionsLineMarker.setOrientation(LinearLayout.VERTICAL);

            appOptionsLineMarker.setBackgroundResource(R.drawable.white_rectangle_with_corners);

            if(darkMode){

                appOptionsLineMarker.getBackground().setColorFilter
                        (Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);

            }

            // add shadow
            appOptionsLineMarker.setElevation(10);

            TextView appLayoutCatHeading = new TextView(this);

            appLayoutCatHeading.setText(getString(R.string.PersonalizeOptions));
            appLayoutCatHeading.setTypeface(null, Typeface.BOLD);
            appLayoutCatHeading.setTextSize(14);

            if(darkMode)
                appLayoutCatHeading.setTextColor(Color.WHITE);
            else
                appLayoutCatHeading.setTextColor(Color.rgb(30, 30, 30));

            appLayoutCatHeading.setPadding(spacingUnit *  6, spacingUnit *  2, spacingUnit,
                    spacingUnit*2);

            // The variable is reused for a new line. The previous line is already attached to
            // orgLineMarker, so reassigning the variable does not change that card.
            lineLayout = new LinearLayout(this);

            // horizontal alignment
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams displayRowParams1 =
                    new LinearLayout.LayoutParams(
                            cardWidth,
                            flatBarHeight
                    );

            displayRow.setLayoutParams(displayRowParams1);

            lineLayout.addView(displayRow);

            // quickNotsRow keeps its MATCH_PARENT width and fills the remainder of the line beside
            // displayRow.
            lineLayout.addView(quickNotsRow);

            // attach category columns to fields columns
            appOptionsLineMarker.addView(appLayoutCatHeading);
            appOptionsLineMarker.addView(lineLayout);

            // cloud and class room and email settings

            LinearLayout linkLineMarker = new LinearLayout(this);

            // vertical alignment
            linkLineMarker.setOrientation(LinearLayout.VERTICAL);

            linkLineMarker.setBackgroundResource(R.drawable.white_rectangle_with_corners);

            if(darkMode){

                linkLineMarker.getBackground().setColorFilter
                        (Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);

            }

            // add shadow
            linkLineMarker.setElevation(10);

            TextView linkCatHeading = new TextView(this);

            linkCatHeading.setText(getString(R.string.Linkedaccounts));
            linkCatHeading.setTypeface(null, Typeface.BOLD);
            linkCatHeading.setTextSize(14);

            if(darkMode)
                linkCatHeading.setTextColor(Color.WHITE);
            else
                linkCatHeading.setTextColor(Color.rgb(30, 30, 30));

            linkCatHeading.setPadding(spacingUnit * 6, spacingUnit * 2, spacingUnit, spacingUnit*2);

            // email options and classroom
            LinearLayout linkUpperLineLayout = new LinearLayout(this);

            // horizontal alignment
            linkUpperLineLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams emailSettingsParams1 =
                    new LinearLayout.LayoutParams(
                            cardWidth,
                            flatBarHeight
                    );

            emailSettings.setLayoutParams(emailSettingsParams1);

            linkUpperLineLayout.addView(emailSettings);

            // classroomRow keeps MATCH_PARENT, so it fills the space that emailSettings leaves on
            // this line.
            linkUpperLineLayout.addView(classroomRow);

            // cloud options
            LinearLayout linkLowerLineLayout = new LinearLayout(this);

            // horizontal alignment
            linkLowerLineLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams cloudRowParams1 =
                    new LinearLayout.LayoutParams(
                            cardWidth,
                            flatBarHeight
                    );

            cloudRow.setLayoutParams(cloudRowParams1);

            // The cloud row sits alone on its own line at cardWidth.
            linkLowerLineLayout.addView(cloudRow);

            // attach category columns to fields columns
            linkLineMarker.addView(linkCatHeading);
            // The email and classroom line is attached only when Play services are ready. The
            // cloud line is always added after it, so it stays last in the card.
            if(isPlayServicesReady())
                linkLineMarker.addView(linkUpperLineLayout);

            linkLineMarker.addView(linkLowerLineLayout);

            // miscellaneous layout
            LinearLayout miscellaneousLineMarker = new LinearLayout(this);

            // vertical alignment
            miscellaneousLineMarker.setOrientation(LinearLayout.VERTICAL);

            miscellaneousLineMarker.setBackgroundResource(R.drawable.white_rectangle_with_corners);

            if(darkMode){

                miscellaneousLineMarker.getBackground().setColorFilter
                        (Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);

            }

            // add shadow
            miscellaneousLineMarker.setElevation(10);

            TextView miscellaneousCatHeading = new TextView(this);

            miscellaneousCatHeading.setText(getString(R.string.Miscellaneous));
            miscellaneousCatHeading.setTypeface(null, Typeface.BOLD);
            miscellaneousCatHeading.setTextSize(14);

            if(darkMode)
                miscellaneousCatHeading.setTextColor(Color.WHITE);
            else
                miscellaneousCatHeading.setTextColor(Color.rgb(30, 30, 30));

            miscellaneousCatHeading.setPadding(spacingUnit * 6, spacingUnit * 2, spacingUnit, spacingUnit*2);

            // other apps row
            LinearLayout miscellaneousLineLayout = new LinearLayout(this);

            // horizontal alignment
            miscellaneousLineLayout.setOrientation(LinearLayout.HORIZONTAL);

            // appsRow keeps MATCH_PARENT, so it spans the whole line in this card.
            miscellaneousLineLayout.addView(appsRow);

            // attach category columns to fields columns
            miscellaneousLineMarker.addView(miscellaneousCatHeading);
            miscellaneousLineMarker.addView(miscellaneousLineLayout);

            // add top padding
            TextView padding1 = new TextView(this);
            // TextViews sized 6 sp act as vertical gaps above each card. Because the size is in
            // sp, each gap follows the system font scale.
            padding1.setText("");
            padding1.setTextSize(6);
            mainColumn.addView(padding1);

            // Cards are stacked top to bottom as purchase, data, personalize, linked accounts and
            // miscellaneous, with a gap before each.
            mainColumn.addView(lineMarker1);

            // add top padding
            TextView padding2 = new TextView(this);
            padding2.setText("");
            padding2.setTextSize(6);
            mainColumn.addView(padding2);

            mainColumn.addView(orgLineMarker);

            // add top padding
            TextView padding3 = new TextView(this);
            padding3.setText("");
            padding3.setTextSize(6);
            mainColumn.addView(padding3);

            mainColumn.addView(appOptionsLineMarker);

            // add top padding
            TextView padding4 = new TextView(this);
            padding4.setText("");
            padding4.setTextSize(6);
            mainColumn.addView(padding4);

            mainColumn.addView(linkLineMarker);

            // add top padding
            TextView padding5 = new TextView(this);
            padding5.setText("");
            padding5.setTextSize(6);
            mainColumn.addView(padding5);

            mainColumn.addView(miscellaneousLineMarker);

            // add bottom padding
            TextView padding6 = new TextView(this);
            padding6.setText("");
            // A larger trailing gap keeps the last card from sitting flush with the bottom of the
            // scroll area.
            padding6.setTextSize(20);
            mainColumn.addView(padding6);

        } else {

            // On narrow screens every row keeps its full-width params in one column, with no cards
            // or headings. Classroom and email come before cloud here, whereas the card layout
            // places email, then classroom, then cloud.
            mainColumn.addView(premiumRow);
            mainColumn.addView(backupRow);
            mainColumn.addView(displayRow);
            mainColumn.addView(quickNotsRow);

            // no security settings row for the Amazon market
            if(!market.equals("Amazon"))
                mainColumn.addView(securityRow);

            // classroom and bulk email rows only when Google Play services are available
            if(isPlayServicesReady()) {

                mainColumn.addView(classroomRow);
                mainColumn.addView(emailSettings);

            }

            // The cloud and other-apps rows are shown in every case.
            mainColumn.addView(cloudRow);
            mainColumn.addView(appsRow);

        }

        // make the view scroll
        ScrollView scrollView = new ScrollView(this);

        // Only mainColumn scrolls; the toolbar in rootLayout stays fixed above it.
        scrollView.addView(mainColumn);
        rootLayout.addView(scrollView);

        // set root content view
        setContentView(rootLayout);

    }

    /**
     * Inflates a menu resource into the toolbar-backed action bar. Returning true lets the menu be
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;

    }

    // Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow arrives as android.R.id.home, and finish closes this screen and
        // returns to the one that started it. Every item, including home, is then also passed to
        // the superclass handler.
        int id = item.getItemId();

        switch (id){

            case android.R.id.home:

                // up arrow clicked
                finish();

                break;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Runs each time the screen becomes visible, including on return from a child settings screen.
     * When the stored darkMode differs from the value onCreate used, recreate rebuilds the
     * activity, so the theme, the colours and the extras forwarded to child screens all pick up
     * the new value.
     */
    @Override
    public void onStart(){
        super.onStart();

        // preferences is assigned in onCreate, which always runs before onStart, so it is set by
        // the time this comparison reads it.
        if(preferences.getBoolean("darkMode", false) != darkMode) {

            // theme changed
            recreate();

        }

    }

}
