/*
 * Lets the user turn biometric unlock on or off and stores that choice as the boolean
 * "useFingerPrint" in the "UserDB" shared preferences. onCreate reads scale, deviceType and
 * darkMode from the launching intent and builds the whole view tree in code. It then uses
 * BiometricManager.canAuthenticate() to decide which message, switch and settings link to show.
 * The switch state is written only when the user leaves through the back key or the toolbar up
 * arrow; both paths store it, commit synchronously and then finish.
 */
package com.apps.ips.teachernotes3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

public class SettingsSecurity extends AppCompatActivity {
    /**
     * Passed to getSharedPreferences so the "UserDB" file is opened in MODE_PRIVATE, readable only
     * by this app.
     */
    int privateMode = MODE_PRIVATE;
    SharedPreferences prefs;
    /**
     * One editor is created in onCreate and reused by both exit paths; nothing reaches the file
     * until one of them calls commit().
     */
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    boolean darkMode = false;

    /**
     * Pixel factor taken from the intent; paddingUnit derives from it.
     */
    float scale;
    int paddingUnit;
    BiometricManager biometricManager;
    /**
     * Stored value read once at start; it only seeds the switch, and the value saved on exit comes
     * from the switch, not from this field.
     */
    boolean useFingerPrint;
    SwitchCompat fingerPrintSwitch;

    @Override
    public void onBackPressed(){
        // The switch state is stored even when unchanged, so the preference always matches what
        // the screen last showed.
        if(fingerPrintSwitch.isChecked()){
            prefsEditor.putBoolean("useFingerPrint", true);
        } else {
            prefsEditor.putBoolean("useFingerPrint", false);
        }
        // commit() writes synchronously, so the value is on disk before finish() closes the
        // activity; super.onBackPressed() is not called because finish() does the closing.
        prefsEditor.commit();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Only assigned on API 23 (M) and above.
            biometricManager = BiometricManager.from(this);
        }


        //unpack shared preferences
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        //unpack intent
        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry these extras; deviceType is dereferenced just below.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        // The theme is chosen from darkMode before any view is built, so the views created below
        // use it.
        if(darkMode){ this.setTheme(R.style.AppThemeDark); } else { this.setTheme(R.style.AppTheme); }
        // Defaults to false when the preference has never been saved.
        useFingerPrint = prefs.getBoolean("useFingerPrint", false);

        //set global constants
        paddingUnit = (int) (scale * 5);

        //set orientation
        if(!(deviceType.equals("ltablet") || deviceType.equals("mtablet"))){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        if(darkMode){
            baseLayout.setBackgroundColor(Color.BLACK);
        }
        else{
            baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        //tool bar layout
        Toolbar toolBar = new Toolbar(this);
        // The code-built Toolbar becomes the action bar, so the getSupportActionBar() calls below
        // configure this toolbar.
        setSupportActionBar(toolBar);
        Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);
        if(darkMode) {
            toolBar.setBackgroundColor(Color.BLACK);
            toolBar.setTitleTextColor(Color.WHITE);
            // The MULTIPLY filter tints the back arrow to match the title colour of each theme.
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else{
            toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            toolBar.setTitleTextColor(Color.DKGRAY);
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Tapping this up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setTitle(getString(R.string.SecurityOptions));

        baseLayout.addView(toolBar);

        //set status bar colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!darkMode){
                // set status text dark
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                // The light-status-bar flag makes the status icons dark so they stay visible on
                // the light toolbar colour.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                // set status background to the toolbar color
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            }
            else{
                //keep the current status bar flags
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                // set status background black
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        // Its text is filled in later by the biometric check.
        TextView securityMessage = new TextView(this);
        securityMessage.setPadding(paddingUnit*2, paddingUnit*2, paddingUnit*2, paddingUnit*2);
        securityMessage.setTextSize(16);
        if(darkMode){
            securityMessage.setTextColor(Color.rgb(230, 230, 230));
        } else {
            securityMessage.setTextColor(Color.rgb(30, 30, 30));
        }
        securityMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        baseLayout.addView(securityMessage);

        LinearLayout fingerPrintLayout = new LinearLayout(this);
        fingerPrintLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView fingerPrintLabel = new TextView(this);
        fingerPrintLabel.setText(getString(R.string.EnableBiomtetrics));
        fingerPrintLabel.setTextSize(17);
        if(darkMode){
            fingerPrintLabel.setTextColor(Color.rgb(180, 180, 180));
        } else{
            fingerPrintLabel.setTextColor(Color.rgb(80, 80, 80));
        }
        // A fixed 600 raw pixels, not scaled by scale, so the switch always sits after this width.
        fingerPrintLabel.setWidth(600);
        fingerPrintLabel.setPadding(paddingUnit*2, paddingUnit*2, paddingUnit*2, paddingUnit*2);


        fingerPrintSwitch = new SwitchCompat(this);
        // Seeded from the stored preference; toggling it saves nothing until one of the exit paths
        // runs.
        fingerPrintSwitch.setChecked(useFingerPrint);
        fingerPrintLayout.addView(fingerPrintLabel);
        fingerPrintLayout.addView(fingerPrintSwitch);
        baseLayout.addView(fingerPrintLayout);


        TextView toSettings = new TextView(this);
        toSettings.setText(getString(R.string.SecuritySettings));
        toSettings.setGravity(Gravity.CENTER_HORIZONTAL);
        toSettings.setTextSize(20);
        toSettings.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        toSettings.setPadding(paddingUnit*2, paddingUnit*2, paddingUnit*2, paddingUnit*2);
        toSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system security settings, where the user can enrol biometrics; request
                // code 0.
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        baseLayout.addView(toSettings);

        // The result picks the layout. With success, the explanation and switch show and the
        // settings link is hidden. With none enrolled, a register prompt and the link show and the
        // switch is hidden. With no hardware, only the message shows. Any other result leaves
        // every view visible and the message empty.
        int biometricAbility = biometricManager.canAuthenticate();
        if (biometricAbility == BiometricManager.BIOMETRIC_SUCCESS) {
            securityMessage.setText(getString(R.string.BiometricSecurityExplained));
            toSettings.setVisibility(View.GONE);
        } else if (biometricAbility == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            securityMessage.setText(getString(R.string.RegisterBiometric));
            fingerPrintLayout.setVisibility(View.GONE);
        } else if (biometricAbility == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            securityMessage.setText(getString(R.string.NoBiometricHardwarePresent));
            fingerPrintLayout.setVisibility(View.GONE);
            toSettings.setVisibility(View.GONE);
        }

        // Called only after every child has been added and its visibility chosen.
        setContentView(baseLayout);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_blank, menu);
        // Returning true shows the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if(fingerPrintSwitch.isChecked()){
                prefsEditor.putBoolean("useFingerPrint", true);
            } else {
                prefsEditor.putBoolean("useFingerPrint", false);
            }
            prefsEditor.commit();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
