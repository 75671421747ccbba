/*
 * Shows one switch that writes the dark mode choice to shared preferences the moment it is
 * flipped, while the screen itself is drawn with the darkMode value the caller passed in the
 * intent extras.
 */
package com.apps.ips.teachernotes3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * The dark mode switch, stored as "darkMode" in "UserDB"; SettingsMain and TeacherNotes recreate
 * themselves with the new theme when the user comes back to them.
 */
public class SettingsDisplay extends AppCompatActivity {
    int privateMode = MODE_PRIVATE;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    boolean darkMode = false;
    float scale;
    int paddingUnit;
    SwitchCompat darkModeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        // Padding in pixels from the display density passed in as "scale": at 2.0 this is 10, so
        // the switch gets 20 on each side.
        paddingUnit = (int) (scale * 5);

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, getString(R.string.GeneralSettings));
        int textColor = ScreenFrame.textColor(darkMode);

        darkModeSwitch = new SwitchCompat(this);
        darkModeSwitch.setText(getString(R.string.DarkMode));
        darkModeSwitch.setTextSize(18);
        darkModeSwitch.setTextColor(textColor);
        darkModeSwitch.setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        // The switch shows the stored choice, not the extra. It is set before the listener is
        // attached, so this first setChecked writes nothing.
        darkModeSwitch.setChecked(prefs.getBoolean("darkMode", false));
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefsEditor.putBoolean("darkMode", isChecked);
                // commit writes synchronously, so the value is in place before TeacherNotes reads
                // it in onRestart to decide whether to recreate.
                prefsEditor.commit();
            }
        });
        baseLayout.addView(darkModeSwitch);

        setContentView(baseLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the one below it.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
