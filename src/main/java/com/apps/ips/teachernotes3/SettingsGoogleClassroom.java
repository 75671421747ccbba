/*
 * Links or unlinks the Google account used for the Classroom import. Turning the switch on runs
 * chooseAccount, which on older Android versions first asks for the contacts permission and then
 * starts the account picker. onActivityResult stores the picked name or, on cancel, flips the
 * switch back off, which runs the same unlink branch as switching it off by hand. The switch and
 * the text below it share one state: checked means a name is stored and shown.
 */
package com.apps.ips.teachernotes3;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Chooses the Google account used for the Classroom roster import and stores it as
 * "classRoomAccountName" in "UserDB"; turning the switch off unlinks it.
 */
public class SettingsGoogleClassroom extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the account picker's answer.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;

    int privateMode = MODE_PRIVATE;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    boolean darkMode = false;
    float scale;
    int paddingUnit;
    GoogleAccountCredential accountCredential;
    Switch classroomSwitch;
    TextView accountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        paddingUnit = (int) (scale * 5);

        // Here the credential only builds the picker intent; its scopes are the ones
        // ManageStudents uses for the import, and the back-off sets retry timing for calls made
        // with it.
        accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(ManageStudents.SCOPES));
        accountCredential.setBackOff(new ExponentialBackOff());

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, getString(R.string.GoogleClassroom));
        int textColor = ScreenFrame.textColor(darkMode);

        String accountName = prefs.getString("classRoomAccountName", null);
        classroomSwitch = new Switch(this);
        classroomSwitch.setText(getString(R.string.SettingsClassroomDetails));
        classroomSwitch.setTextSize(18);
        classroomSwitch.setTextColor(textColor);
        classroomSwitch.setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        // Checked exactly when a name is stored. It is set before the listener is attached, so
        // opening the screen does not start the picker.
        classroomSwitch.setChecked(accountName != null);
        classroomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    chooseAccount();
                } else {
                    // Unlinking removes the key rather than storing an empty name, because the
                    // null default is what marks "no account" at the top of onCreate.
                    prefsEditor.remove("classRoomAccountName");
                    prefsEditor.commit();
                    accountText.setText(getString(R.string.NoAccountSelected));
                }
            }
        });
        baseLayout.addView(classroomSwitch);

        // accountText is created before the user can flip the switch, so it exists by the time the
        // listener or onActivityResult uses it.
        accountText = new TextView(this);
        accountText.setTextSize(16);
        accountText.setTextColor(textColor);
        accountText.setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit * 2);
        accountText.setText(accountName != null ? accountName : getString(R.string.NoAccountSelected));
        baseLayout.addView(accountText);

        setContentView(baseLayout);
    }

    // Above API 25 the account picker works without the GET_ACCOUNTS runtime permission.
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        // For example, on API 25 without the permission, the request is shown with code 1003. Once
        // it is granted, EasyPermissions calls this method again through the annotation, and this
        // branch then starts the picker.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 || EasyPermissions.hasPermissions(this, android.Manifest.permission.GET_ACCOUNTS)) {
            startActivityForResult(accountCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.AppRequiresAccessToContacts),
                    1003, android.Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != REQUEST_ACCOUNT_PICKER){
            return;
        }
        // A cancelled picker, missing data or a result without the account name extra all give
        // null.
        String accountName = (resultCode == RESULT_OK && data != null)
                ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if(accountName != null){
            prefsEditor.putString("classRoomAccountName", accountName);
            prefsEditor.commit();
            accountText.setText(accountName + "\n\n" + getString(R.string.NowImportFromGoogleClassroom));
        } else {
            // Unchecking fires the switch listener, which removes any stored name and shows the
            // no-account text, so a cancel leaves the same state as switching off.
            classroomSwitch.setChecked(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what lets it find the method annotated with
        // the granted request code and run it.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
