/*
 * Shows one e-mail field filled from the stored value and writes it back in onPause, so leaving by
 * the back arrow, the back key or another app all save it. No check is made on the address, and a
 * cleared field stores an empty string.
 */
package com.apps.ips.teachernotes3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The e-mail address that LogOverallUI sends its CSV report to, stored as "GmailUserName" in
 * "UserDB" whenever the screen is left.
 */
public class SettingsBulkEmailOptions extends AppCompatActivity {
    int privateMode = MODE_PRIVATE;
    SharedPreferences prefs;
    String deviceType;
    boolean darkMode = false;
    float scale;
    int paddingUnit;
    EditText emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", privateMode);

        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        paddingUnit = (int) (scale * 5);

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, getString(R.string.BulkEmail));
        int textColor = ScreenFrame.textColor(darkMode);

        TextView emailLabel = new TextView(this);
        emailLabel.setText(getString(R.string.CSVEmailAddress));
        emailLabel.setTextSize(16);
        emailLabel.setTextColor(textColor);
        emailLabel.setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit);
        baseLayout.addView(emailLabel);

        emailInput = new EditText(this);
        // The e-mail input type asks for a keyboard suited to addresses; single line keeps Enter
        // from adding line breaks.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setSingleLine(true);
        emailInput.setTextColor(textColor);
        emailInput.setText(prefs.getString("GmailUserName", ""));
        baseLayout.addView(emailInput);

        setContentView(baseLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Trim drops spaces around the address, and commit writes synchronously before the screen
        // goes away.
        prefs.edit().putString("GmailUserName", emailInput.getText().toString().trim()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Toolbar back arrow set up by ScreenFrame; finishing also runs onPause, which
        // saves the address.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
