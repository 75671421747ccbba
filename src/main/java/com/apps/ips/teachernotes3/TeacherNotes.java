/*
 * Builds the home screen. It reads the theme and class names from shared preferences, sizes the
 * device class from the smallest screen width and, behind an optional biometric check, shows a
 * class picker and one button per screen. Every button and the premium dialog start their screen
 * through screenIntent, so the chosen class index, scale, device class, premium flag and theme
 * reach each screen the same way. currentPeriod is both the spinner's accepted position and the
 * value written back to "currentPeriod". onRestart rebuilds the activity when the stored theme no
 * longer matches the one it was drawn with.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

/**
 * The main screen: picks the current class (pref "currentPeriod") among the visible classes and
 * opens the other screens for it with the extras they read. With "useFingerPrint" on, nothing is
 * shown until the biometric prompt succeeds.
 */
public class TeacherNotes extends AppCompatActivity {
    int privateMode = Context.MODE_PRIVATE;
    SharedPreferences prefs;
    boolean darkMode = false;
    float scale;
    String deviceType;
    String market = "Google";
    int currentPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("UserDB", privateMode);
        darkMode = prefs.getBoolean("darkMode", false);
        // The theme must be set before super.onCreate so the window and toolbar pick it up.
        if(darkMode){ this.setTheme(R.style.AppThemeDark); } else { this.setTheme(R.style.AppTheme); }
        super.onCreate(savedInstanceState);

        scale = getResources().getDisplayMetrics().density;
        // Buckets by the smallest width in dp, so rotation does not change the result: 650 gives
        // "stablet", 750 gives "mtablet", and 800 or more gives "ltablet".
        int widthDp = getResources().getConfiguration().smallestScreenWidthDp;
        if(widthDp < 600){ deviceType = "phone"; }
        else if(widthDp < 720){ deviceType = "stablet"; }
        else if(widthDp < 800){ deviceType = "mtablet"; }
        else { deviceType = "ltablet"; }
        // Phones and small tablets are locked to portrait; the two larger classes may rotate.
        if(!(deviceType.equals("ltablet") || deviceType.equals("mtablet"))){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // StudentPhotos writes its pictures and its PDF here.
        new File(getExternalFilesDir(null), "Photos").mkdirs();
        new File(getExternalFilesDir(null), "PDF").mkdirs();

        // With the lock on, showMainScreen runs only from the success callback, so no content view
        // is set until the user is recognised.
        if(prefs.getBoolean("useFingerPrint", false)){
            BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    showMainScreen();
                }

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // Called on errors and also when the user taps the Cancel button, so both
                    // close the app. A finger that does not match goes to onAuthenticationFailed,
                    // which is not overridden, and the prompt stays up.
                    finish();
                }
            });
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.AppName))
                    .setNegativeButtonText(getString(R.string.Cancel))
                    .build());
        } else {
            showMainScreen();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // SettingsDisplay may have switched the theme while another screen was open.
        if(prefs.getBoolean("darkMode", false) != darkMode){
            // recreate reruns onCreate, which reads the new theme; with the biometric lock on, the
            // prompt is shown again.
            recreate();
        }
    }

    void showMainScreen() {
        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setBackgroundColor(darkMode ? Color.BLACK : ContextCompat.getColor(this, R.color.ToolBarColor2));

        Toolbar toolBar = new Toolbar(this);
        toolBar.setBackgroundColor(darkMode ? Color.BLACK : ContextCompat.getColor(this, R.color.ToolBarColor));
        toolBar.setTitleTextColor(Color.WHITE);
        baseLayout.addView(toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(getString(R.string.AppName));

        // Defaults to ten classes when the count was never stored.
        int visibleClasses = prefs.getInt("numberClassesVisible", 10);
        // Entry 0 is a leading placeholder, so class i is read from index i + 1. An empty entry
        // becomes the numbered default label; for example, the third class shows the ClassName
        // string followed by " 3".
        String[] classNameArray = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        String[] classNames = new String[visibleClasses];
        for(int i = 0; i < visibleClasses; i++){
            if(classNameArray[i + 1].equals("")){
                classNames[i] = getString(R.string.ClassName) + " " + (i + 1);
            } else {
                // Commas separate the entries, so a comma inside a name is stored as "*!" and
                // turned back into a comma here.
                classNames[i] = classNameArray[i + 1].replace("*!", ",");
            }
        }
        // Clamps a saved index that lies past the visible classes: with 5 visible and 7 saved, the
        // picker opens on index 4.
        currentPeriod = Math.min(prefs.getInt("currentPeriod", 0), visibleClasses - 1);

        Spinner classSpinner = new Spinner(this);
        classSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, classNames));
        classSpinner.setSelection(currentPeriod);
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The class picker is a premium feature, as in ManageStudents.
                if(position != currentPeriod && !prefs.getBoolean("hasPremium", false)){
                    // Without premium, the spinner is put back on the current class and the
                    // purchase dialog is shown instead. The first callback, for the selection set
                    // above, carries currentPeriod itself and passes through.
                    parent.setSelection(currentPeriod);
                    showPremiumDialog();
                    return;
                }
                currentPeriod = position;
                // Stored so the next launch opens on this class; screenIntent reads the field, not
                // the preference.
                prefs.edit().putInt("currentPeriod", currentPeriod).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        baseLayout.addView(classSpinner);

        // Buttons appear in the order added, below the toolbar and the class picker.
        addEntry(baseLayout, getString(R.string.ClassLog), LogOverallUI.class);
        addEntry(baseLayout, getString(R.string.ManageStudents), ManageStudents.class);
        addEntry(baseLayout, getString(R.string.StudentPhotos), StudentPhotos.class);
        addEntry(baseLayout, getString(R.string.MenuSettings), SettingsMain.class);
        addEntry(baseLayout, getString(R.string.MenuShare), SocialMedia.class);

        setContentView(baseLayout);
    }

    void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert));
        builder.setMessage(getString(R.string.PremiumNeededForMoreClassses));
        builder.setPositiveButton(getString(R.string.GoToIAP), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The purchase screen gets the same extras as the others through screenIntent.
                startActivity(screenIntent(SettingsInAppPurchase.class));
            }
        });
        // A null listener on the negative button just closes the dialog.
        builder.setNegativeButton(getString(R.string.Dismiss), null);
        builder.show();
    }

    void addEntry(LinearLayout layout, String label, final Class<?> screen) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built at click time, so it carries the class chosen last and the
                // premium flag stored at that moment.
                startActivity(screenIntent(screen));
            }
        });
        layout.addView(button);
    }

    /** One intent with every extra the screens read; each takes the ones it needs. */
    Intent screenIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("currentClass", currentPeriod);
        intent.putExtra("currentPeriod", currentPeriod);
        intent.putExtra("scale", scale);
        // Put as a double, so a screen has to read it as a double to get 1.0.
        intent.putExtra("tabletSpacing", 1.0);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("byPassIAP", false);
        // Read from preferences on each call rather than cached, so each screen gets the value
        // stored when it opens.
        intent.putExtra("hasPremium", prefs.getBoolean("hasPremium", false));
        intent.putExtra("darkMode", darkMode);
        intent.putExtra("lite", false);
        intent.putExtra("defaultLanguage", Locale.getDefault().getLanguage());
        return intent;
    }
}
