/*
 * Builds a settings screen where the user links Dropbox or Google Drive as the cloud store and
 * saves that link in the "UserDB" preferences. onCreate builds the whole view tree in code and
 * wires two switches: turning Drive on drops any Dropbox token, and turning Dropbox on with no
 * token switches Drive off. onStart restores a saved Drive account name and builds a Drive client.
 * onResume reads the stored Dropbox token, or picks up a token returned by the Dropbox sign-in
 * flow, and builds a Dropbox client. Two background tasks then create the expected folders in the
 * chosen store, and the Dropbox task also puts the account email in the status line.
 */
package com.apps.ips.teachernotes3;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsCloudAccount extends AppCompatActivity
                                    implements EasyPermissions.PermissionCallbacks {

    // Request codes
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS_AND_DRIVE = 1003;

    // Cloud
    private static final String[] driveScopes = {DriveScopes.DRIVE};
    /**
     * Passed to Auth.startOAuth2Authentication when the Dropbox switch is turned on while no token
     * is stored.
     */
    private static String dropboxAppKey = "YOUR_DROPBOX_APP_KEY";
    /**
     * The selected account name on this credential is the Drive link state: a null name means
     * Drive is not linked, which onStart and the Drive switch both test.
     */
    GoogleAccountCredential driveCredential;
    /**
     * Rebuilt each time an account name is set on driveCredential, and set to null when the Drive
     * switch goes off.
     */
    Drive driveService;
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    Switch dropboxSwitch, driveSwitch;
    TextView dropboxPromoText, driveStatusText, dropboxStatusText;
    /**
     * Built from dropboxToken and cleared along with it whenever either switch drops Dropbox.
     */
    DbxClientV2 dropboxClient;
    /**
     * dropboxToken mirrors the "dropboxToken" preference, and null means Dropbox is not linked.
     * deviceType must be present in the launching intent because equals is called on it.
     */
    String dropboxToken, deviceType;
    
    // User Preferences
    SharedPreferences prefs;
    /**
     * Shared by every listener and callback, and each change is written with commit(), which saves
     * synchronously before the next step runs.
     */
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;
    boolean darkMode = false;

    // Display dimensions
    int screenWidth, screenWidthDp, dpUnit;
    /**
     * Pixels per dp, passed in by the launching activity. All sizes below are derived from it.
     */
    float scale;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the selectable item background attribute
        TypedValue outValue = new TypedValue();
        SettingsCloudAccount.this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Get user preferences
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // Initialize variables with values from the launching intent
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() is dereferenced directly to
        // read "scale", "deviceType" and "darkMode".
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Apply theme based on user preference
        darkMode = extras.getBoolean("darkMode");
        // The theme is set before any view is created, so every view built below uses it.
        if (darkMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);

        // Lock screen orientation on smartphones
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get display dimensions
        dpUnit = (int) (5 * scale);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // dpUnit is 5 dp in pixels, and the width is converted back to dp. For example, scale 3.0
        // gives dpUnit 15 px, and a 1080 px wide screen gives 360 dp, which takes the smartphone
        // padding branch below.
        screenWidthDp = (int) (screenWidth / scale);

        // Initialize cloud variables
        // Request authorization for accessing Google Drive
        driveCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(driveScopes));
        // If fetching the token fails, the credential retries it with exponential back-off.
        driveCredential.setBackOff(new ExponentialBackOff());
        // Restores the saved account, or clears it if none is saved. onStart reads the result to
        // decide whether the Drive switch starts on.
        driveCredential.setSelectedAccountName(prefs.getString("driveAccountName", null));

        // Set up toolbar
        Toolbar toolbar = new Toolbar(this);
        // The toolbar is created in code and made the support action bar, so getSupportActionBar()
        // below returns a bar for it.
        setSupportActionBar(toolbar);

        // Set toolbar back arrow color based on theme
        Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);
        if(darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);
        }
        // Tapping the up arrow arrives in onOptionsItemSelected as android.R.id.home, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);
        if(darkMode)
            containerView.setBackgroundColor(Color.BLACK);
        else
            containerView.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        containerView.addView(toolbar);

        // Set status bar color for API 23 and better
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags;
            if (!darkMode) {
                // ORing in the light-status-bar flag gives dark status icons on the light toolbar
                // colour and keeps any visibility flags already set.
                flags = getWindow().getDecorView().getSystemUiVisibility()
                                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        LinearLayout dominantLayout = new LinearLayout(this);
        dominantLayout.setOrientation(LinearLayout.VERTICAL);
        // Side padding scales with width so the card stays centred on wide screens. For example, a
        // 1600 px screen at scale 2.0 is 800 dp, so each side gets 400 px and the card takes the
        // middle half. At 480 to 720 dp each side gets a tenth of the width.
        if (screenWidthDp > 720) { // Large tablet
            dominantLayout.setPadding(screenWidth / 4, dpUnit * 2, screenWidth / 4, dpUnit);
        } else if (screenWidthDp > 480) { // Small tablet
            dominantLayout.setPadding(screenWidth / 10, dpUnit * 2, screenWidth / 10, dpUnit);
        } else { // Smartphone
            dominantLayout.setPadding(dpUnit * 2, dpUnit * 2, dpUnit * 2, dpUnit);
        }
        // Without this, the card's elevation shadow would be clipped at the padding edge.
        dominantLayout.setClipToPadding(false);

        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        // The rounded drawable replaces the colour set just above. In dark mode, multiplying it by
        // rgb(30, 30, 30) darkens the white shape to near-black.
        containerLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if(darkMode)
            containerLayout.getBackground().setColorFilter(Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);
        containerLayout.setElevation(5.0f);
        dominantLayout.addView(containerLayout);

        // Set up tip
        TextView tipText = new TextView(this);
        tipText.setTextSize(17);
        if(darkMode)
            tipText.setTextColor(Color.rgb(220, 220, 220));
        else
            tipText.setTextColor(Color.rgb(60, 60, 60));
        tipText.setText(getString(R.string.CloudExplanation));
        tipText.setPadding(2*dpUnit, 2*dpUnit, 2*dpUnit, 2*dpUnit);

        // Set up dropbox setting
        LinearLayout dropboxSettingLayout = new LinearLayout(this);
        dropboxSettingLayout.setOrientation(LinearLayout.HORIZONTAL);
        dropboxSettingLayout.setPadding(dpUnit, dpUnit * 2, dpUnit, dpUnit * 2);
        // 180 dp converted to pixels. Both labels share this width, so the Dropbox and Drive
        // switches line up in one column.
        int textWidth = (int) (180 * scale);
        TextView dropboxSettingLabel = new TextView(this);
        dropboxSettingLabel.setText(getString(R.string.UseDropbox));
        dropboxSettingLabel.setWidth(textWidth);
        dropboxSettingLabel.setTextSize(18);
        dropboxSettingLabel.setPadding(5*dpUnit, dpUnit, 4*dpUnit, 0);
        if(darkMode)
            dropboxSettingLabel.setTextColor(Color.rgb(220, 220, 220));
        else
            dropboxSettingLabel.setTextColor(Color.rgb(60, 60, 60));

        dropboxStatusText = new TextView(this);
        dropboxStatusText.setTextSize(14);
        dropboxStatusText.setSingleLine(true);
        if(darkMode)
            dropboxStatusText.setTextColor(Color.rgb(200, 200, 200));
        else
            dropboxStatusText.setTextColor(Color.rgb(80, 80, 80));
        dropboxStatusText.setPadding(6*dpUnit, 0, 4*dpUnit, dpUnit);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.addView(dropboxSettingLabel);
        textLayout.addView(dropboxStatusText);

        dropboxSwitch = new Switch(this);
        dropboxSwitch.setTextSize(18);
        // Turning the switch on with no token switches Drive off and starts the Dropbox sign-in,
        // whose token is picked up in onResume when the user comes back. Turning it off with a
        // token deletes the token from preferences and drops the client. When onResume or
        // startDropboxAuth check the switch, a token is already set, so neither branch runs.
        dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && dropboxToken == null) {
                    driveSwitch.setChecked(false);
                    Auth.startOAuth2Authentication(SettingsCloudAccount.this, dropboxAppKey);
                } else if (!isChecked && dropboxToken != null) {
                    dropboxToken = null;
                    prefsEditor.remove("dropboxToken");
                    prefsEditor.commit();
                    dropboxStatusText.setText(getString(R.string.NoAccountSelected));
                    dropboxClient = null;
                }
            }
        });

        // Set up other links
        LinearLayout linkLayout = new LinearLayout(this);
        dropboxPromoText = new TextView(this);
        dropboxPromoText.setText(getString(R.string.DropboxPromo));
        dropboxPromoText.setGravity(Gravity.CENTER_HORIZONTAL);
        dropboxPromoText.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        dropboxPromoText.setPadding(2*dpUnit, 0, 2*dpUnit, 0);
        // Opens the promotional link in whatever app handles ACTION_VIEW for a web address.
        dropboxPromoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent url = new Intent(Intent.ACTION_VIEW);
                url.setData(Uri.parse("https://db.tt/OKV8gIo7"));
                startActivity(url);
            }
        });
        linkLayout.addView(dropboxPromoText);

        dropboxSettingLayout.addView(textLayout);
        dropboxSettingLayout.addView(dropboxSwitch);
        dropboxSettingLayout.addView(linkLayout);

        // Set up Google Drive layout
        LinearLayout driveSettingLayout = new LinearLayout(this);
        driveSettingLayout.setOrientation(LinearLayout.HORIZONTAL);
        driveSettingLayout.setPadding(dpUnit, dpUnit, dpUnit, dpUnit * 3);

        TextView driveSettingLabel = new TextView(this);
        driveSettingLabel.setText(getString(R.string.UseDrive));
        driveSettingLabel.setWidth(textWidth);
        if(darkMode)
            driveSettingLabel.setTextColor(Color.rgb(220, 220, 220));
        else
            driveSettingLabel.setTextColor(Color.rgb(60, 60, 60));
        driveSettingLabel.setTextSize(18);
        driveSettingLabel.setPadding(5*dpUnit, dpUnit, 4*dpUnit, 0);

        driveStatusText = new TextView(this);
        driveStatusText.setTextSize(14);
        driveStatusText.setSingleLine(true);
        if(darkMode)
            driveStatusText.setTextColor(Color.rgb(200, 200, 200));
        else
            driveStatusText.setTextColor(Color.rgb(80, 80, 80));
        driveStatusText.setPadding(6*dpUnit, 0, 4*dpUnit, dpUnit);

        LinearLayout textLayout2 = new LinearLayout(this);
        textLayout2.setOrientation(LinearLayout.VERTICAL);
        textLayout2.addView(driveSettingLabel);
        textLayout2.addView(driveStatusText);

        driveSwitch = new Switch(this);
        driveSwitch.setTextSize(18);
        // Turning Drive on clears the Dropbox token and client before unchecking the Dropbox
        // switch, so that switch's listener sees a null token and does nothing more. The account
        // picker runs only when no account is already selected. Turning Drive off clears the
        // account, the service and the saved name.
        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dropboxToken = null;
                    prefsEditor.remove("dropboxToken");
                    prefsEditor.commit();
                    dropboxClient = null;
                    dropboxSwitch.setChecked(false);
                    if (driveCredential.getSelectedAccountName() == null) {
                        chooseAccount();
                    }
                    dropboxPromoText.setVisibility(View.VISIBLE);
                } else {
                    driveCredential.setSelectedAccountName(null);
                    driveService = null;
                    driveStatusText.setText(getString(R.string.NoAccountSelected));
                    prefsEditor.remove("driveAccountName");
                    prefsEditor.commit();
                }
            }
        });

        // Add Drive label and switch to Drive layout
        driveSettingLayout.addView(textLayout2);
        driveSettingLayout.addView(driveSwitch);

        // Add cloud layouts to group layout
        containerLayout.addView(tipText);
        containerLayout.addView(dropboxSettingLayout);
        // The Drive row is added only when Play Services reports SUCCESS. Otherwise it is never
        // shown.
        if(isPlayServicesAvailable())
            containerLayout.addView(driveSettingLayout);

        // Add dominant layout to main layout
        containerView.addView(dominantLayout);
        setContentView(containerView);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        // Returning true lets the options menu be shown.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home){
            finish();
        }
        // The home case is also passed to the superclass after finish() has been called.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is passed on to EasyPermissions, which calls the two callbacks below. On a
        // grant it also runs the method annotated with the matching request code, which is
        // chooseAccount.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {}


    @Override
    protected void onResume() {
        super.onResume();

        // Authenticate Dropbox within installed app
        dropboxToken = prefs.getString("dropboxToken", null);
        if (dropboxToken == null && dropboxSwitch.isChecked()) {
            startDropboxAuth();
        } else if (dropboxToken != null) {
            dropboxSwitch.setChecked(true);
            DbxRequestConfig dbConfig = CloudSettings.dropboxConfig("TeacherNotes3");
            dropboxClient = new DbxClientV2(dbConfig, dropboxToken);
            // AccountSetupTask copies dropboxClient when it is constructed, so the client must be
            // assigned before this line.
            new AccountSetupTask().execute("hi", null, null);
        } else {
            dropboxStatusText.setText(getString(R.string.NoAccountSelected));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Check if Drive account has been set
        if (driveCredential.getSelectedAccountName() != null) {
            driveSwitch.setChecked(true);
            // The service is rebuilt on every start, so a restored account has a working client
            // without going through the picker.
            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                    .setApplicationName(getString(R.string.AppName)).setRootUrl(CloudSettings.googleRootUrl(Drive.DEFAULT_ROOT_URL))
                    .build();
            driveStatusText.setText(driveCredential.getSelectedAccountName());
        } else {
            driveStatusText.setText(getString(R.string.NoAccountSelected));
        }
    }


    public void startDropboxAuth() {
        // Store the new Dropbox auth token if one was returned
        String oAuth2Token = Auth.getOAuth2Token();
        if (oAuth2Token != null) {
            dropboxToken = oAuth2Token;
            prefsEditor.putString("dropboxToken", oAuth2Token);
            prefsEditor.commit();
            // The token is set before the switch is checked, so the Dropbox listener does not
            // start another sign-in.
            dropboxSwitch.setChecked(true);
            DbxRequestConfig dbConfig = CloudSettings.dropboxConfig("TeacherNotes3");
            dropboxClient = new DbxClientV2(dbConfig, dropboxToken);
            new AccountSetupTask().execute("hi", null, null);
        } else
            dropboxSwitch.setChecked(false);
    }


    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int apiAvailabilityCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS (missing, outdated or disabled services) counts as
        // unavailable and hides the Drive row.
        return apiAvailabilityCode == ConnectionResult.SUCCESS;
    }


    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS_AND_DRIVE)
    private void chooseAccount() {
        // API levels above 25 (N_MR1) skip the GET_ACCOUNTS check. On older levels the permission
        // is requested first, and EasyPermissions calls this method again once it is granted.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 || EasyPermissions.hasPermissions(this, android.Manifest.permission.GET_ACCOUNTS)) {
            String accountName = prefs.getString("driveAccountName", null);
            // A saved account name is reused without showing the picker. Otherwise the picker
            // result arrives in onActivityResult with REQUEST_ACCOUNT_PICKER.
            if (accountName != null) {
                driveCredential.setSelectedAccountName(accountName);
                driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                        .setApplicationName(getString(R.string.AppName)).setRootUrl(CloudSettings.googleRootUrl(Drive.DEFAULT_ROOT_URL))
                        .build();
            } else
                startActivityForResult(driveCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

        } else
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.AccessContactsDriveRationale),
                    REQUEST_PERMISSION_GET_ACCOUNTS_AND_DRIVE,
                    android.Manifest.permission.GET_ACCOUNTS);
    }


    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Store the chosen Drive account and set up the Drive folder
        if (requestCode == REQUEST_ACCOUNT_PICKER &&
                resultCode == RESULT_OK &&
                data != null &&
                data.getExtras() != null) {
            String accountName =  data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                prefsEditor.putString("driveAccountName", accountName);
                prefsEditor.commit();

                driveCredential.setSelectedAccountName(accountName);

                driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                        .setApplicationName(getString(R.string.AppName)).setRootUrl(CloudSettings.googleRootUrl(Drive.DEFAULT_ROOT_URL))
                        .build();

                driveStatusText.setText(driveCredential.getSelectedAccountName());
                // DriveFolderTask copies driveService when it is constructed, so the service is
                // built on the line above first.
                new DriveFolderTask().execute("hi", null, null);
            } else {
                driveStatusText.setText(getString(R.string.NoAccountSelected));
                // A picker reply with no account name is treated like a cancel: the status is
                // reset and the switch is turned back off.
                driveSwitch.setChecked(false);
            }
        } else if (requestCode == REQUEST_ACCOUNT_PICKER) {
            // A cancelled picker leaves no account, so the Drive switch goes off again.
            driveSwitch.setChecked(false);
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
            // Access was granted on the consent screen, so the folder set-up runs again.
            new DriveFolderTask().execute("hi", null, null);
        }
    }


    /**
     * Looks for a non-trashed folder named TeacherNotes across every result page and creates one
     * in the Drive root if none exists. A UserRecoverableAuthIOException means the user must grant
     * access, so the consent screen is launched with REQUEST_AUTHORIZATION, and onActivityResult
     * reruns the task on OK. Other IOExceptions end the task with no change.
     */
    private class DriveFolderTask extends AsyncTask<String, String, String>
    {
        boolean folderFound = false;
        // The service is taken when the task is made, as the switches may clear the field meanwhile.
        Drive driveService = SettingsCloudAccount.this.driveService;

        @Override
        protected String doInBackground(String... sUrl) {
            try {

                // A null page token asks for the first page. The loop ends when a page returns no
                // next token.
                String pageToken = null;
                // Query Drive to check if TeacherNotes folder already exists
                do {
                    Drive.Files.List result = driveService.files().list();
                    result.setQ("name='TeacherNotes' and " +
                            "mimeType='application/vnd.google-apps.folder' and " +
                            "trashed = false");
                    result.setSpaces("drive");
                    // Limits each response to file ids, names and the next-page token.
                    result.setFields("nextPageToken, files(id, name)");
                    result.setPageToken(pageToken);
                    FileList files = result.execute();

                    // Iterate all files in page and look for folder
                    for (File file : files.getFiles()) {
                        file.getId();
                        // A match on any page sets the flag, so two or more existing TeacherNotes
                        // folders are treated the same as one.
                        folderFound = true;
                    }
                    pageToken = files.getNextPageToken();
                } while (pageToken != null);

                if (!folderFound) {
                    // Create TeacherNotes folder if not already present
                    File metadata = new File();
                    // "root" is the Drive alias for the top of the user's My Drive, so the folder
                    // is created there.
                    metadata.setParents(Collections.singletonList("root"));
                    metadata.setName("TeacherNotes");
                    metadata.setMimeType("application/vnd.google-apps.folder");

                    driveService.files().create(metadata)
                            .setFields("id")
                            .execute().getId();
                }
            } catch (IOException e) {
                e.toString();
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(),
                            REQUEST_AUTHORIZATION);
                }
            }
            // The task yields no result: creating the folder is its only effect.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {}

    }


    /**
     * Fetches the linked Dropbox account's email, then makes sure four top-level folders exist,
     * and finally shows the email in the status line.
     */
    private class AccountSetupTask extends AsyncTask<String, String, String>
    {
        /**
         * Stays empty until the fetch finishes. If the fetch fails, it is set to the "no account"
         * text instead.
         */
        String accountEmail = "";
        // The client is taken when the task is made, as the switches may clear the field meanwhile.
        DbxClientV2 dropboxClient = SettingsCloudAccount.this.dropboxClient;

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                FullAccount account = dropboxClient.users().getCurrentAccount();
                accountEmail = account.getEmail();
            } catch (DbxException ignored) { accountEmail = getString(R.string.NoAccountSelected); }

            //---------------------------------------------------------------------
            // Create folder structure on Dropbox if it does not already exist

            // Create user backup folder if it does not exist
            try {
                // Each of the four folders uses the same pattern: getMetadata throws DbxException
                // when the path cannot be read, and only then is createFolderV2 tried. Creation
                // errors are ignored, so one failed folder does not stop the rest.
                dropboxClient
                        .files()
                        .getMetadata("/UserBackup");
            } catch (DbxException ignored) {
                try {
                    dropboxClient
                            .files()
                            .createFolderV2("/UserBackup");
                } catch (DbxException createIgnored) {}
            }

            // Create auto backup folder if it does not exist
            try {
                dropboxClient
                        .files()
                        .getMetadata("/AutoBackup");
            } catch (DbxException ignored) {
                try {
                    dropboxClient
                            .files()
                            .createFolderV2("/AutoBackup");
                } catch (DbxException createIgnored) {}
            }

            // Create CSV import folder if it does not exist
            try {
                dropboxClient
                        .files()
                        .getMetadata("/CSVImport");
            } catch (DbxException ignored) {
                try {
                    dropboxClient
                            .files()
                            .createFolderV2("/CSVImport");
                } catch (DbxException createIgnored) {}
            }

            // Create photos folder if it does not exist
            try {
                dropboxClient
                        .files()
                        .getMetadata("/Photos");
            } catch (DbxException ignored) {
                try {
                    dropboxClient
                            .files()
                            .createFolderV2("/Photos");
                } catch (DbxException createIgnored) {}
            }

            // The result is unused, and the email is passed to onPostExecute through the
            // accountEmail field.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so the status TextView can be updated here.
            dropboxStatusText.setText(accountEmail);
        }
    }
}
