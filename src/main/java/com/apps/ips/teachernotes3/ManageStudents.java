/*
 * Screen for keeping a master roster of students and assigning them to up to maxClasses class
 * rosters, all stored as comma-joined strings in the "UserDB" SharedPreferences file. onCreate
 * builds the whole layout in code, and onStart reloads both rosters from preferences. Most roster
 * edits follow the same cycle: rewrite the stored string, split it back into the parallel name and
 * id arrays, grow the row views with rebuildStudentViews, then redraw both panels with
 * filterAndRender. A floating button menu leads to new-student entry, spreadsheet import, and a
 * Google Classroom import that runs in AsyncTasks and merges students through addStudent.
 */
package com.apps.ips.teachernotes3;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.Guardian;
import com.google.api.services.classroom.model.ListGuardiansResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks for the GET_ACCOUNTS request made in
 * chooseAccount. Roster state lives in the fields below. It is shared by the UI callbacks and by
 * ImportRosterTask, whose doInBackground calls addStudent and so writes the master and class
 * arrays, counts and editor from a worker thread.
 */
public class ManageStudents extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * OAuth scopes handed to the GoogleAccountCredential built in onCreate. The course list,
     * student list, guardian and photo requests made by the tasks below run under this credential,
     * so a request outside these scopes would need the list changed and consent given again.
     */
    static final String[] SCOPES = {"https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.profile.photos",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"};

    /**
     * Filled in onCreate from the theme's selectableItemBackground attribute. Its resourceId is
     * reused as the ripple background for the class name label, the more icons and the
     * bottom-sheet options.
     */
    TypedValue selectableBackground;  // used to set background resource
    /**
     * Position in courseNames and courseIds of the course picked in showRosterPicker.
     * ImportRosterTask reads it on its background thread for every page request.
     */
    int selectedRosterIndex;

    /**
     * Both refer to the "UserDB" preferences file opened in onCreate. Every write in this class is
     * staged on this one shared editor and then persisted with commit(), which writes
     * synchronously and returns only after the write.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    EditText searchField;

    /**
     * Split on commas, the padded form gives one blank atom at each end plus three atoms per
     * student, so the count is (atoms - 2) / 3. The outer spaces also keep split from dropping an
     * empty id in the final student.
     */
    String classStudentList;    // " ,first,last,id,first,last,id, " for the current class
    String allStudentsList;     // " ,first,last,id,first,last,id, " for the master roster
    /**
     * Number of valid entries in the all* arrays. Slots at or beyond it may still hold old values
     * and are ignored by every loop.
     */
    int allStudentSize;
    int matchCount;     // stores number of search results

    int maxAllStudents = 2000; // most students that can be in the master roster
    int maxClassStudents = 200;  // most students that can be in a single class roster
    int maxClasses = 20;    // most classes that can be maintained in the database

    /**
     * Parallel arrays for the master roster: index i in each array describes one student.
     * sortAllStudents reorders them together, and row views and click handlers refer to students
     * only through this index.
     */
    String[] allFirstNames = new String[maxAllStudents];
    String[] allLastNames = new String[maxAllStudents];
    String[] allUserIds = new String[maxAllStudents];
    /**
     * Holds "first,last,id," for each master row that filterAndRender shows. deleteStudent,
     * confirmDeleteStudent and addStudentToClass read it by row index. A row can only be tapped
     * after filterAndRender has shown it, and showing it sets its key.
     */
    String[] allStudentKeys = new String[maxAllStudents];

    /**
     * Filled in onCreate from the default display. Every column, search box and name field width
     * below is derived from these values.
     */
    int screenWidthPx;
    int screenWidthDp;
    int screenHeightPx;
    float density;
    int spacingPx;       // 5dp
    int textSizeSp;
    String deviceType;
    /**
     * Premium gates class switching and the visible-classes seekbar. hasPremium comes from the
     * intent and is read again from preferences in each onStart; bypassIap comes only from the
     * intent.
     */
    boolean hasPremium;
    boolean bypassIap;
    boolean darkMode = false;
    int currentClass;   // stores index of current student roster class; 0 to maxClasses-1
    /**
     * Store identifier passed in the intent. It picks the spreadsheet option's label and decides
     * whether a missing spreadsheet app leads to an install prompt. It is also forwarded to the
     * screens started from here.
     */
    String market;
    int privateMode = MODE_PRIVATE;
    /**
     * Parallel arrays for the current class, in the order stored in classStudentList. Only indexes
     * below studentCount are valid, and the three arrays cap the class at maxClassStudents.
     */
    String classFirstNames[] = new String[maxClassStudents];
    String classLastNames[] = new String[maxClassStudents];
    String classUserIds[] = new String[maxClassStudents];
    int studentCount;  // stores total number of students in current student roster class
    int newStudentCount;

    int classRowsBuilt;  // number of class rows whose views have been created
    int allRowsBuilt;    // number of master roster rows whose views have been created

    /**
     * Vertical column that sits under fabMenuLayer in the FrameLayout built in onCreate. It holds
     * the toolbar first, then the seekbar, search and roster content.
     */
    LinearLayout rootLayout;
    FloatingActionButton addFab;

    /**
     * Each menu option is a row with a label, a spacer and a mini button, placed inside an outer
     * bottom-right row. The outer rows (spreadsheetWrapper, teacherAideRow, classroomWrapper) are
     * the views the open and close animations move.
     */
    LinearLayout teacherAideRow;
    LinearLayout spreadsheetRow;
    LinearLayout teacherAideInner;
    LinearLayout spreadsheetWrapper;
    LinearLayout fabMenuLayer;
    private FloatingActionButton spreadsheetFab;
    TextView spreadsheetLabel;
    private FloatingActionButton teacherAideFab;
    TextView teacherAideLabel;

    LinearLayout classroomRow;
    LinearLayout classroomWrapper;
    private FloatingActionButton classroomFab;
    TextView classroomLabel;

    TextView newStudentLabel;

    LinearLayout addStudentRow;

    /**
     * Loaded once in onCreate. Each open animation is played by expandFabMenu and paired with the
     * close animation that collapseFabMenu plays on the same view.
     */
    private Animation labelOpenAnim;
    private Animation labelCloseAnim;
    private Animation miniFab1OpenAnim;
    private Animation miniFab1CloseAnim;
    private Animation miniFab2OpenAnim;
    private Animation miniFab2CloseAnim;
    private Animation miniFab3OpenAnim;
    private Animation miniFab3CloseAnim;

    /**
     * Row views are positional. The view at index i always shows whichever master student
     * currently sits at index i, and its delete and arrow listeners capture i rather than a
     * student.
     */
    LinearLayout[] allStudentRows = new LinearLayout[maxAllStudents];  // left panel rows
    LinearLayout[] allStudentTextLayouts = new LinearLayout[maxAllStudents];
    TextView[] allFirstNameViews = new TextView[maxAllStudents];
    TextView[] allLastNameViews = new TextView[maxAllStudents];
    TextView[] allUserIdViews = new TextView[maxAllStudents];
    ImageView[] allDeleteIcons = new ImageView[maxAllStudents];
    ImageView[] allArrowIcons = new ImageView[maxAllStudents];
    /**
     * Class row views are also positional and are reused across class switches. Rows at indexes
     * below classRowsBuilt exist; their more-icon listeners pass the row index to showStudentMenu.
     */
    LinearLayout[] classTextLayouts = new LinearLayout[maxAllStudents];  // right panel rows
    TextView[] classFirstNameViews = new TextView[maxClassStudents];
    TextView[] classLastNameViews = new TextView[maxClassStudents];
    TextView[] classUserIdViews = new TextView[maxAllStudents];
    ImageView[] classMoreIcons = new ImageView[maxClassStudents];
    LinearLayout[] classRowViews = new LinearLayout[maxClassStudents];
    /**
     * Display names for all maxClasses classes, filled by loadClassNames. A stored "*!" stands for
     * a comma, because commas separate the names in the saved string. Every label turns it back
     * into a comma.
     */
    String[] classNames = new String[maxClasses];

    /**
     * Number of classes offered by the class pickers, from 1 to 20 through the seekbar.
     * loadClassNames replaces this starting value with the saved one before the seekbar is built.
     */
    int visibleClasses = 10;
    SeekBar visibleClassesSeekBar;
    TextView visibleClassesLabel;
    boolean visibleClassesChanged = false; // indicates if user has dragged seekbar: if true, then save on back press; if false skip save

    /**
     * Added to the master list instead of rows when a search matches nobody.
     */
    TextView noMatchText;

    /**
     * Header labels and list containers that filterAndRender empties and refills on every redraw.
     */
    TextView masterCountLabel;
    LinearLayout studentListLayout;
    LinearLayout classRowsLayout;
    LinearLayout tipsOverlay;
    boolean tipsShowing = false;
    TextView classCountLabel;
    TextView classNameLabel;

    /**
     * Classroom API client. It is built only once an account name is known, in onStart or after
     * the account picker. LoadCoursesTask is started only when an account is selected, and
     * CheckClassroomTask right after the client is built.
     */
    Classroom classroomService;
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    /**
     * Filled by LoadCoursesTask with active courses. courseCount entries are used, and courseCount
     * is the next free slot in these 50-slot arrays.
     */
    String[] courseNames = new String[50];
    String[] courseIds = new String[50];
    /**
     * Credential with the SCOPES above and exponential back-off. Its selected account name is set
     * in onStart or after the picker.
     */
    GoogleAccountCredential accountCredential;

    /**
     * Reset before each course load, so the picker never shows entries from an earlier load.
     */
    int courseCount;

    // Whether the fab menu is expanded or not
    boolean fabMenuOpenFlag = false;

    // Check for network connectivity
    private boolean isNetworkAvailable() {
        // True only when there is an active network and it reports connected. With no network at
        // all the active info is null, which gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isPlayServicesAvailable() {
        // False for user-recoverable errors and for any other status that is not SUCCESS. Since
        // SUCCESS is never a recoverable error, the order of the two checks does not change the
        // result. expandFabMenu and collapseFabMenu use it to decide whether the Classroom option
        // takes part in the menu.
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            return false;
        }
        return (connectionStatusCode == ConnectionResult.SUCCESS);
    }

    // Displays an error dialog showing that Play Services is missing or out of date.
    void showPlayServicesError(final int connectionStatusCode) {
        // Called from task background threads, so the Play services error dialog is posted to the
        // UI thread; 1002 is the request code passed to the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, ManageStudents.this, 1002).show();
            }
        });
    }

    // Attempt to get a new account.
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        // With GET_ACCOUNTS granted, a saved account name is reused, or else the account picker
        // opens and its answer arrives in onActivityResult. Without the permission, it asks under
        // code 1003, the same code as the AfterPermissionGranted annotation. The saved name is
        // read from the activity's own getPreferences store, not from the "UserDB" file that
        // onStart and onActivityResult use.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getPreferences(MODE_PRIVATE)
                    .getString(PREF_ACCOUNT_NAME, null);
            if (accountName != null) {
                accountCredential.setSelectedAccountName(accountName);
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        accountCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.AppRequiresAccessToContacts),
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Preference key for the chosen Google account name, read in onStart and written after the
     * account picker.
     */
    private static final String PREF_ACCOUNT_NAME = "classRoomAccountName";

    /**
     * Request codes. The picker result is matched in onActivityResult. 1001 is the code given when
     * a task starts the consent screen from a UserRecoverableAuthIOException.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1001;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets task background code show a message; the toast is posted to the UI thread because the
     * tasks call this from doInBackground.
     */
    public void showToastOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    /**
     * Handles only the account picker result. A returned account name is set on the credential,
     * saved under PREF_ACCOUNT_NAME in "UserDB", used to build a new Classroom client, and checked
     * at once by CheckClassroomTask. A cancelled picker, missing extras or a null name change
     * nothing.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ACCOUNT_PICKER) {
            if(resultCode == RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if(accountName != null) {
                    accountCredential.setSelectedAccountName(accountName);
                    prefsEditor.putString(PREF_ACCOUNT_NAME, accountName);
                    prefsEditor.commit();
                    classroomService = new Classroom.Builder(
                            httpTransport, jsonFactory, accountCredential)
                            .setApplicationName(getString(R.string.AppName)).setRootUrl(CloudSettings.googleRootUrl(Classroom.DEFAULT_ROOT_URL)).build();
                    // The string arguments are not read by the task.
                    new CheckClassroomTask().execute("hi",null,null);

                }
            }
        }
    }

    /**
     * Persists the seekbar value only if it was moved, then closes the screen. The up arrow and
     * onSaveInstanceState do the same save, and resetting the flag keeps a later call from writing
     * it twice.
     */
    @Override
    public void onBackPressed() {
        if(visibleClassesChanged) {   // if seekbar is changed save it
            visibleClassesChanged = false;
            prefsEditor.putInt("numberClassesVisible",visibleClasses);
            prefsEditor.commit();
        }
        finish();
    }

    /**
     * Builds the whole view tree in code. The order matters: preferences open first because
     * loadClassNames reads them, screen metrics are measured before the widths that use them, and
     * buildInitialViews runs before setContentView. The intent must carry extras, including
     * non-null deviceType and market strings, because equals is called on both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set up the background resource attribute
        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        // Instantiate the database objects
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        // Initialize the expand and collapse animations for the animated buttons
        labelOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_fab_label_open);
        labelCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_fab_label_close);
        miniFab1OpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_open);
        miniFab1CloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab1_close);
        miniFab2OpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab2_open);
        miniFab2CloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab2_close);
        miniFab3OpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab3_open);
        miniFab3CloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mini_fab3_close);

        // Initialize Google account credentials
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        accountCredential = credential;

        // Extract data from the intent
        Bundle bundle = this.getIntent().getExtras();
        // Defaults to 0 when absent. It must stay below maxClasses, since it indexes classNames
        // for the header label.
        currentClass = bundle.getInt("currentClass",0);
        deviceType = bundle.getString("deviceType");
        hasPremium = bundle.getBoolean("hasPremium");
        bypassIap = bundle.getBoolean("byPassIAP");
        market = bundle.getString("market");
        darkMode = bundle.getBoolean("darkMode");
        if(darkMode) {  // set theme based on brightness mode
            this.setTheme(R.style.AppThemeDark);
        } else {
            this.setTheme(R.style.AppTheme);
        }

        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {  // no landscape orientation for phones or small tablets
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Load the class names into an array
        loadClassNames();


        density = getResources().getDisplayMetrics().density;
        // Example: at density 2.625 this is (int)13.125 = 13 px.
        spacingPx = (int) (5 * density); // 5 dp

        // Detect the screen width in DP and PX
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidthPx = size.x;
        screenHeightPx = size.y;
        // Example: 1080 px wide at density 2.625 gives (int)411.4 = 411 dp, the value that the
        // width branches below test.
        screenWidthDp = (int) (screenWidthPx / density);

        // Determine the text size (in SP) to use throughout the activity
        if(screenWidthDp < 450) {
            // Below 450 dp rows use 14 sp. Both remaining branches use 16 sp, so wider screens all
            // get the same size.
            textSizeSp = 14;
        } else if(screenWidthDp < 700) {
            textSizeSp = 16;
        } else {
            textSizeSp = 16;
        }

        // The root container serves as an underlay for the FAB menu
        FrameLayout rootContainer = new FrameLayout(this);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        if (darkMode) {
            rootLayout.setBackgroundColor(Color.BLACK);
        } else {
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The first row holds the content below the toolbar
        LinearLayout firstRow = new LinearLayout(this);
        firstRow.setOrientation(LinearLayout.VERTICAL);
        firstRow.setGravity(Gravity.CENTER_HORIZONTAL);
        firstRow.setPadding(spacingPx, spacingPx*2, spacingPx, spacingPx);
        firstRow.setClipToPadding(false);

        // For the 1080 px, 411 dp example the last branch applies, giving 1080 / 6 = 180 px of
        // side padding around the seekbar row.
        int marginWidth = 0;
        if (screenWidthDp > 1000) {
            marginWidth = screenWidthPx / 4;
        } else if (screenWidthDp > 720) {
            marginWidth = screenWidthPx / 5;
        } else {
            marginWidth = screenWidthPx / 6;
        }

        // Row with the seekbar that sets how many classes are visible
        LinearLayout classCountRow = new LinearLayout(this);
        classCountRow.setOrientation(LinearLayout.HORIZONTAL);
        classCountRow.setPadding(marginWidth, spacingPx*3, marginWidth, spacingPx*3);
        classCountRow.setGravity(Gravity.CENTER);

        visibleClassesLabel = new TextView(this);
        visibleClassesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if(darkMode) {
            visibleClassesLabel.setTextColor(Color.WHITE);
        } else {
            visibleClassesLabel.setTextColor(Color.rgb(30,30,30));
        }
        visibleClassesLabel.setText(visibleClasses+" "+getString(R.string.VisibleClasses));

        LinearLayout visibleClassesSeekBarLayout = new LinearLayout(this);
        visibleClassesSeekBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        visibleClassesSeekBar = new SeekBar(this);
        // Progress 0 to 19 maps to 1 to 20 visible classes, so progress always equals
        // visibleClasses - 1. With a saved value of 10 the slider starts at 9.
        visibleClassesSeekBar.setMax(19);
        visibleClassesSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        visibleClassesSeekBar.setMinimumWidth(300);
        visibleClassesSeekBar.setProgress(visibleClasses-1);  // aligns the slider with the current number of visible classes

        visibleClassesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only flags the change. The value is written when leaving by back or up, or in
                // onSaveInstanceState, not on each drag step.
                visibleClasses = progress+1;
                visibleClassesLabel.setText(visibleClasses + " " + getString(R.string.VisibleClasses));
                visibleClassesChanged = true; // save on back pressed
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        classCountRow.addView(visibleClassesLabel);
        visibleClassesSeekBarLayout.addView(visibleClassesSeekBar);
        classCountRow.addView(visibleClassesSeekBarLayout);

        // For 411 dp the first branch gives 1080 * 2 / 3 = 720 px.
        int searchFieldWidth;
        if (screenWidthDp < 480) {
            searchFieldWidth = screenWidthPx * 2 / 3;
        } else if (screenWidthDp < 820) {
            searchFieldWidth = screenWidthPx / 2;
        } else {
            searchFieldWidth = screenWidthPx / 4;
        }
        // add search box row
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setPadding(spacingPx*2,0,spacingPx*2,0);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);

        searchRow.setBackgroundResource(R.drawable.white_rectangle_with_corners);  // sets corner rounding
        if(darkMode) {
            searchRow.getBackground().setColorFilter(Color.rgb(50,50,50), PorterDuff.Mode.MULTIPLY);
        }
        searchRow.setElevation(5);
        searchRow.setLayoutParams(new LinearLayout.LayoutParams(searchFieldWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView searchIcon = new ImageView(this);
        searchIcon.setPadding(spacingPx,spacingPx,spacingPx*2,spacingPx);
        searchIcon.setImageDrawable(getDrawable(R.drawable.vector_search));
        if(darkMode) {
            searchIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        final ImageView clearIcon = new ImageView(this);
        clearIcon.setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
        clearIcon.setImageDrawable(getDrawable(R.drawable.vector_cancel));
        clearIcon.setColorFilter(Color.rgb(80,80,80), PorterDuff.Mode.MULTIPLY);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText(""); // this triggers the filter function
            }
        });
        searchField = new EditText(this);
        searchField.setBackgroundResource(android.R.color.transparent);  // removes the underline
        searchField.setHint(getString(R.string.SearchStudents));
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Leaves room for the search and clear icons. With spacingPx 13 the field is 720 - 234 =
        // 486 px in the running example.
        searchField.setWidth(searchFieldWidth - spacingPx*18);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String searchString = searchField.getText().toString();
                searchString = searchString.toLowerCase(Locale.getDefault());
                // Every change redraws both panels, including the empty text set by the clear
                // icon. Only the master list is filtered; the class panel is always shown in full.
                filterAndRender(searchString);
                if(editable.length() > 0) {  // show clear icon when there is text in the search box
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        searchRow.addView(searchIcon);
        searchRow.addView(searchField);
        searchRow.addView(clearIcon);
        clearIcon.setVisibility(View.INVISIBLE);

        // Used only for listItemWidth, the width of the class name label. In the 411 dp example it
        // is 1080 / 2 = 540 px.
        int labelColumnWidth;
        if (screenWidthDp < 450) {
            labelColumnWidth = screenWidthPx / 2;
        } else if (screenWidthDp < 900) {
            labelColumnWidth = screenWidthPx * 2 / 5;
        } else {
            labelColumnWidth = screenWidthPx / 4;
        }

        // the row holding both roster columns
        LinearLayout mainRow = new LinearLayout(this);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainRow.setPadding(0, spacingPx*2, 0, spacingPx * 2);
        mainRow.setGravity(Gravity.CENTER_HORIZONTAL);
        mainRow.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if(darkMode) {
            mainRow.getBackground().setColorFilter(Color.rgb(30,30,30), PorterDuff.Mode.MULTIPLY);
        }
        mainRow.setElevation(5);

        // Both roster columns get this width. In the example each is 1080 / 2 = 540 px, and
        // together with the divider they span the screen.
        int columnWidth;
        if (screenWidthDp < 480) {
            columnWidth = screenWidthPx * 1/2;
        } else if (screenWidthDp < 820) {
            columnWidth = screenWidthPx * 2/5;
        } else {
            columnWidth = screenWidthPx/4;
        }

        LinearLayout leftColumnLayout = new LinearLayout(this);
        leftColumnLayout.setOrientation(LinearLayout.VERTICAL);
        leftColumnLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Example: 540 - 9 * 13 = 423 px for the class name, leaving room for the more icon beside
        // it.
        int listItemWidth = labelColumnWidth - spacingPx*9;
        leftColumnLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView masterRosterLabel = new TextView(this); // "Master Roster"
        masterRosterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        masterRosterLabel.setGravity(Gravity.CENTER_VERTICAL);
        masterRosterLabel.setText(getString(R.string.MasterRoster));
        masterRosterLabel.setPadding(spacingPx*2,spacingPx*2,spacingPx,spacingPx*2);
        if(darkMode) {
            masterRosterLabel.setTextColor(Color.WHITE);
        } else {
            masterRosterLabel.setTextColor(Color.rgb(60,60,60));
        }
        masterCountLabel = new TextView(this); // e.g. "10 students"
        masterCountLabel.setGravity(Gravity.CENTER);
        masterCountLabel.setPadding(spacingPx,0,spacingPx,spacingPx*3);
        if(darkMode) {
            masterCountLabel.setTextColor(Color.rgb(220,220,220));
        } else {
            masterCountLabel.setTextColor(Color.rgb(90,90,90));
        }
        masterCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        leftColumnLayout.addView(masterRosterLabel);

        leftColumnLayout.addView(masterCountLabel);

        ScrollView masterScrollView = new ScrollView(this);
        studentListLayout = new LinearLayout(this);
        studentListLayout.setOrientation(LinearLayout.VERTICAL);
        masterScrollView.addView(studentListLayout);
        leftColumnLayout.addView(masterScrollView);

        LinearLayout rightColumnLayout = new LinearLayout(this);
        rightColumnLayout.setOrientation(LinearLayout.VERTICAL);
        rightColumnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rightColumnLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        // current class name and "more" icon side by side
        LinearLayout classNameAndMoreRow = new LinearLayout(this);
        classNameAndMoreRow.setOrientation(LinearLayout.HORIZONTAL);
        classNameAndMoreRow.setGravity(Gravity.CENTER_VERTICAL);

        classNameLabel = new TextView(this);
        classNameLabel.setWidth(listItemWidth);
        classNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Class names are stored with "*!" in place of commas and shown with the commas restored.
        classNameLabel.setText(classNames[currentClass].replace("*!", ","));
        classNameLabel.setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
        if(darkMode) {
            classNameLabel.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else {
            classNameLabel.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        classNameLabel.setClickable(true);
        classNameLabel.setBackgroundResource(selectableBackground.resourceId);

        classNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bypassIap || hasPremium) {  // switching classes needs premium
                    selectClassPopup(classNameLabel);
                } else {
                    showPremiumDialog(getString(R.string.Alert), getString(R.string.PremiumNeededForMoreClassses));
                }
            }
        });

        ImageView moreIcon = new ImageView(this);
        moreIcon.setPadding(spacingPx*2,spacingPx*2,spacingPx*2,spacingPx*2);
        moreIcon.setClickable(true);
        moreIcon.setBackgroundResource(selectableBackground.resourceId);  // provides selectable (ripple effect) background
        moreIcon.setImageDrawable(getDrawable(R.drawable.vector_more_vert));
        if(darkMode) {
            moreIcon.setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
        } else {
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
        }
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classMorePopup(moreIcon);
            }
        });

        classNameAndMoreRow.addView(classNameLabel);
        classNameAndMoreRow.addView(moreIcon);

        classCountLabel = new TextView(this);
        classCountLabel.setGravity(Gravity.CENTER);
        classCountLabel.setPadding(spacingPx,0,spacingPx,spacingPx*3);
        if(darkMode) {
            classCountLabel.setTextColor(Color.rgb(220,220,220));
        } else {
            classCountLabel.setTextColor(Color.rgb(90,90,90));
        }
        classCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        rightColumnLayout.addView(classNameAndMoreRow);
        rightColumnLayout.addView(classCountLabel);

        ScrollView classListScrollView = new ScrollView(this);
        classRowsLayout = new LinearLayout(this);
        classRowsLayout.setOrientation(LinearLayout.VERTICAL);
        classRowsLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        classRowsLayout.setPadding(0,0,0,spacingPx*12); // bottom padding on right column, to avoid fabs overlapping content
        classListScrollView.addView(classRowsLayout);
        rightColumnLayout.addView(classListScrollView);

        // create the divider
        LinearLayout divider = new LinearLayout(this);
        if(darkMode) {
            divider.setBackgroundColor(Color.rgb(200, 200, 200));
        } else {
            divider.setBackgroundColor(Color.rgb(30, 30, 30));
        }
        // A 1 px wide, full-height line between the two roster columns.
        divider.setLayoutParams(new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.MATCH_PARENT));

        // add both columns and divider to main row
        mainRow.addView(leftColumnLayout);
        mainRow.addView(divider);
        mainRow.addView(rightColumnLayout);


        // for no results in search
        noMatchText = new TextView(this);
        noMatchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        noMatchText.setText(getString(R.string.NoMatchingStudentsFound));
        noMatchText.setPadding(spacingPx,spacingPx,spacingPx,spacingPx);

        // Instantiate the Toolbar, add it to rootLayout
        Toolbar toolbar = new Toolbar(this);
        // Once this toolbar is the support action bar, the getSupportActionBar calls below
        // configure it: empty title, and an up arrow tinted to match the theme.
        setSupportActionBar(toolbar);
        Drawable arrow = getDrawable(R.drawable.vector_arrow_back);
        if(darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            arrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);   // provide up/back navigation
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(arrow);

        rootLayout.addView(toolbar);
        rootLayout.addView(firstRow);

        // On API 23+, use dark status bar icons in light mode
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (darkMode == false) {
                int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
            } else {
                // Dark mode keeps the current system UI flags as they are and only sets a black
                // status bar.
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        firstRow.addView(classCountRow);
        firstRow.addView(searchRow);
        // A blank 12-unit text line used only as vertical space between the search row and the
        // roster panel.
        TextView gapView = new TextView(this);
        gapView.setTextSize(12);
        gapView.setText(" ");
        firstRow.addView(gapView);
        firstRow.addView(mainRow);

        // Instantiate the + fab and its accompanying labels/mini-fabs

        addStudentRow = new LinearLayout(this);
        addStudentRow.setOrientation(LinearLayout.HORIZONTAL);
        addStudentRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // add bottom+right padding to even out the cut off at activity edge
        if(screenWidthDp > 720) { // larger padding for bigger fabs
            addStudentRow.setPadding(spacingPx, spacingPx, spacingPx*5, spacingPx*6);
        } else {
            addStudentRow.setPadding(spacingPx, spacingPx, spacingPx * 3, spacingPx * 3);
        }
        addStudentRow.setClipChildren(false);  // animated labels are shifted out of bounds; this keeps them from being clipped
        addStudentRow.setClipToPadding(false);
        addStudentRow.setClickable(false);

        // These collapsed-state colors are set again by collapseFabMenu, and expandFabMenu swaps
        // them while the menu is open.
        addFab = new FloatingActionButton(this);
        Drawable plus = getDrawable(R.drawable.vector_add);
        if(darkMode) {
            plus.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70, 70, 70))); // off-black
        } else {
            plus.setColorFilter(ContextCompat.getColor(this, R.color.fabRed), PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

        }
        addFab.setImageDrawable(plus);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap opens the menu; a tap while it is open starts a new student (see
                // onFabClicked).
                onFabClicked();
            }
        });
        newStudentLabel = new TextView(this);
        newStudentLabel.setText(getString(R.string.NewStudent));
        newStudentLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Typeface labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        newStudentLabel.setTypeface(labelTypeface);
        if(darkMode) {
            newStudentLabel.setTextColor(Color.WHITE);
        } else {
            newStudentLabel.setTextColor(Color.rgb(30,30,30));
        }
        newStudentLabel.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        newStudentLabel.setClickable(false);
        newStudentLabel.setElevation(3);
        // The label is a second target for the same two-step action as the main button.
        newStudentLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });
        TextView spacer = new TextView(this); // keeps label off fab when menu is collapsed
        spacer.setText("");
        spacer.setPadding(0,0,spacingPx*5,0);
        addStudentRow.addView(newStudentLabel);
        addStudentRow.addView(spacer);
        addStudentRow.addView(addFab);

        LinearLayout addStudentWrapper = new LinearLayout(this);
        addStudentWrapper.setOrientation(LinearLayout.HORIZONTAL);
        addStudentWrapper.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addStudentWrapper.addView(addStudentRow);

        spreadsheetRow = new LinearLayout(this);
        spreadsheetRow.setOrientation(LinearLayout.HORIZONTAL);
        spreadsheetRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if(screenWidthDp > 720) {
            spreadsheetRow.setPadding(spacingPx, spacingPx, spacingPx * 6, spacingPx * 4);
        } else {
            spreadsheetRow.setPadding(spacingPx, 0, spacingPx * 4, spacingPx * 4);
        }
        spreadsheetRow.setClipToPadding(false);
        spreadsheetRow.setClipChildren(false);
        spreadsheetRow.setClickable(false);
        // Closes the menu, then checks by package name whether the spreadsheet app is installed.
        // Only on the store build named by the tested market value, and only when that app is
        // missing, an install prompt appears. In all other cases ImportCSVView opens with
        // fromAnotherApp false and no data.
        spreadsheetRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
                boolean zohoSheetsPresent = false;
                try {
                    // getApplicationInfo throws NameNotFoundException for an absent package, so
                    // reaching the next line proves the app is installed.
                    getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
                    zohoSheetsPresent = true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (market.equals("Amazon") && !zohoSheetsPresent) {
                    showZohoSheetsDialog();
                } else {
                    Intent intent = new Intent(ManageStudents.this, ImportCSVView.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    intent.putExtra("byPassIAP", bypassIap);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("fromAnotherApp", false);
                    intent.putExtra("otherAppData", "");
                    startActivity(intent);
                }
            }
        });

        spreadsheetWrapper = new LinearLayout(this);
        spreadsheetWrapper.setOrientation(LinearLayout.HORIZONTAL);
        spreadsheetWrapper.setGravity(Gravity.END | Gravity.BOTTOM);
        spreadsheetWrapper.addView(spreadsheetRow);

        spreadsheetFab = new FloatingActionButton(this);
        Drawable spreadsheetIcon = getDrawable(R.drawable.vector_import);
        if(darkMode) {
            spreadsheetIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            spreadsheetFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            spreadsheetIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            spreadsheetFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        spreadsheetFab.setImageDrawable(spreadsheetIcon);
        spreadsheetFab.setSize(FloatingActionButton.SIZE_MINI);
        spreadsheetFab.setClickable(false);
        spreadsheetLabel = new TextView(this);
        spreadsheetLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        spreadsheetLabel.setTypeface(labelTypeface);
        if(darkMode) {
            spreadsheetLabel.setTextColor(Color.WHITE);
        } else {
            spreadsheetLabel.setTextColor(Color.rgb(30, 30, 30));
        }

        // label text depends on the store build
        if(market.equals("Google") || market.equals("SS")) {
            spreadsheetLabel.setText(getString(R.string.ImportFromGoogleSheets));
        } else {
            spreadsheetLabel.setText(getString(R.string.DataFromSpreadsheet));
        }

        spreadsheetLabel.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        spreadsheetLabel.setElevation(3);
        TextView spacer2 = new TextView(this); // keeps label off fab when menu is collapsed
        spacer2.setText("");
        spacer2.setPadding(0,0,spacingPx*6,0);
        spreadsheetRow.addView(spreadsheetLabel);
        spreadsheetRow.addView(spacer2);
        spreadsheetRow.addView(spreadsheetFab);


        classroomRow = new LinearLayout(this);
        classroomRow.setOrientation(LinearLayout.HORIZONTAL);
        classroomRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if(screenWidthDp > 720) {
            classroomRow.setPadding(spacingPx, spacingPx, spacingPx*6, spacingPx * 4);
        } else {
            classroomRow.setPadding(spacingPx, 0, spacingPx * 4, spacingPx * 4);
        }
        classroomRow.setClipToPadding(false);
        classroomRow.setClipChildren(false);
        // Needs a network. With an account already chosen it loads the course list; without one it
        // opens the Classroom settings screen so an account can be chosen there. courseCount is
        // reset here and again in the task's onPreExecute.
        classroomRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFabMenu();
                if (isNetworkAvailable()) {
                    if (accountCredential.getSelectedAccountName() != null) {
                        courseCount = 0;
                        new LoadCoursesTask().execute("hi", null, null);
                    } else {
                        Intent intent = new Intent(ManageStudents.this, SettingsGoogleClassroom.class);
                        intent.putExtra("scale", density);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("darkMode", darkMode);
                        ManageStudents.this.startActivity(intent);
                    }
                } else {
                    showToast("No network connection available.");
                }
            }
        });

        classroomWrapper = new LinearLayout(this);
        classroomWrapper.setOrientation(LinearLayout.HORIZONTAL);
        classroomWrapper.setGravity(Gravity.END | Gravity.BOTTOM);
        classroomWrapper.addView(classroomRow);

        classroomFab = new FloatingActionButton(this);
        Drawable classroomIcon = getDrawable(R.drawable.vector_import);
        if(darkMode) {
            classroomIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            classroomFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            classroomIcon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            classroomFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        classroomFab.setImageDrawable(classroomIcon);
        classroomFab.setSize(FloatingActionButton.SIZE_MINI);
        classroomFab.setClickable(false);
        classroomLabel = new TextView(this);
        classroomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        classroomLabel.setTypeface(labelTypeface);
        if(darkMode) {
            classroomLabel.setTextColor(Color.WHITE);
        } else {
            classroomLabel.setTextColor(Color.rgb(30,30,30));
        }
        classroomLabel.setText("Google Classroom");
        classroomLabel.setMaxWidth(screenWidthPx * 2/3);

        classroomLabel.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        classroomLabel.setElevation(3);
        TextView spacer4 = new TextView(this); // keeps label off fab when menu is collapsed
        spacer4.setText("");
        spacer4.setPadding(0,0,spacingPx*4,0);
        classroomRow.addView(classroomLabel);
        classroomRow.addView(spacer4);
        classroomRow.addView(classroomFab);


        teacherAideInner = new LinearLayout(this);
        teacherAideInner.setOrientation(LinearLayout.HORIZONTAL);
        teacherAideInner.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if(screenWidthDp > 720) {
            teacherAideInner.setPadding(spacingPx, spacingPx, spacingPx * 6, spacingPx * 4);
        } else {
            teacherAideInner.setPadding(spacingPx, 0, spacingPx * 4, spacingPx * 4);
        }
        teacherAideInner.setClipToPadding(false);
        teacherAideInner.setClipChildren(false);
        teacherAideInner.setClickable(false);
        teacherAideInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFabMenu();
            }
        });

        teacherAideRow = new LinearLayout(this);
        teacherAideRow.setOrientation(LinearLayout.HORIZONTAL);
        teacherAideRow.setGravity(Gravity.END | Gravity.BOTTOM);
        teacherAideRow.addView(teacherAideInner);

        teacherAideFab = new FloatingActionButton(this);
        Drawable icon = getDrawable(R.drawable.vector_import);
        if(darkMode) {
            icon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            teacherAideFab.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else {
            icon.setColorFilter(ContextCompat.getColor(this, R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            teacherAideFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        teacherAideFab.setImageDrawable(icon);
        teacherAideFab.setSize(FloatingActionButton.SIZE_MINI);
        teacherAideFab.setClickable(false);
        teacherAideLabel = new TextView(this);
        teacherAideLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        teacherAideLabel.setTypeface(labelTypeface);
        teacherAideLabel.setText(getString(R.string.FromTeacherAide));
        if(darkMode) {
            teacherAideLabel.setTextColor(Color.WHITE);
        } else {
            teacherAideLabel.setTextColor(Color.rgb(30,30,30));
        }
        teacherAideLabel.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        teacherAideLabel.setElevation(3);
        TextView spacer3 = new TextView(this); // keeps label off fab when menu is collapsed
        spacer3.setText("");
        spacer3.setPadding(0,0,spacingPx*6,0);
        teacherAideInner.addView(teacherAideLabel);
        teacherAideInner.addView(spacer3);
        teacherAideInner.addView(teacherAideFab);


        // Full-screen layer stacked over rootLayout. It holds the option rows at the bottom right,
        // above the main button. While the menu is open it is tinted and clickable, so a tap
        // outside the buttons closes the menu.
        fabMenuLayer = new LinearLayout(this);
        fabMenuLayer.setOrientation(LinearLayout.VERTICAL);
        fabMenuLayer.setGravity(Gravity.END | Gravity.BOTTOM);
        fabMenuLayer.setClipToPadding(false);
        fabMenuLayer.setClipChildren(false);
        fabMenuLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fabMenuOpenFlag) {  // touching the dimmed screen closes the menu
                    fabMenuOpenFlag = false;
                    closeFabMenu();
                }
            }
        });
        // setOnClickListener above marks the view clickable, so this call must come after it. A
        // clickable closed layer would take every tap meant for the rosters underneath.
        fabMenuLayer.setClickable(false);
        // The order of these addView calls sets the order above the main button, from top to
        // bottom: Classroom, then spreadsheet, then the new-student row at the bottom.
        fabMenuLayer.addView(classroomWrapper);
        fabMenuLayer.addView(spreadsheetWrapper);
        fabMenuLayer.addView(addStudentWrapper);

        // Initially hidden menu rows
        teacherAideRow.setVisibility(View.INVISIBLE);
        spreadsheetWrapper.setVisibility(View.INVISIBLE);
        classroomWrapper.setVisibility(View.INVISIBLE);
        newStudentLabel.setVisibility(View.INVISIBLE);


        // Needs the preferences, metrics, textSizeSp and selectableBackground set above. It only
        // creates the row views; onStart fills them with names.
        buildInitialViews();

        rootContainer.addView(rootLayout);
        rootContainer.addView(fabMenuLayer);
        // The FrameLayout draws fabMenuLayer over rootLayout, so the menu and its dimming cover
        // the whole screen.
        setContentView(rootContainer);

        // keep the keyboard closed
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_students, menu);
        return true;
    }

    /**
     * Up saves a moved seekbar value and finishes, like onBackPressed. The tips item toggles the
     * overlay, and showTipsOverlay builds a new overlay each time it opens. Both cases still fall
     * through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home: {

                if(visibleClassesChanged) {   // if seekbar is changed save it
                    visibleClassesChanged = false;
                    prefsEditor.putInt("numberClassesVisible",visibleClasses);
                    prefsEditor.commit();
                }

                finish();
                break;
            }
            case R.id.TipsOverlay: {  // toggles the tips overlay
                if (!tipsShowing) {
                    showTipsOverlay();
                } else {
                    tipsOverlay.setVisibility(View.GONE);
                    tipsShowing = false;
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Tints the tips icon to match the theme each time the menu is prepared.
        MenuItem icon = menu.findItem(R.id.TipsOverlay);
        if(darkMode) {
            icon.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            icon.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The framework calls this after onStart when the activity is recreated. The saved class index
     * therefore replaces the one onStart loaded from the intent, and that class is reloaded and
     * redrawn. The master roster loaded by onStart is kept.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore the current class
            currentClass = savedInstanceState.getInt("currentClassInt", 0);
            classNameLabel.setText(classNames[currentClass].replace("*!", ","));

            // load in the students of the class
            classStudentList = prefs.getString("classStudentNames"+currentClass," , ");

            // Example: " ,Ann,Lee,a1, " splits into 5 atoms, so (5 - 2) / 3 = 1 student. The
            // default " , " splits into 2 atoms, giving 0.
            String[] studentAtoms = classStudentList.split(",");
            studentCount = (studentAtoms.length-2)/3;

            for(int i = 0; i < studentCount; i++) {
                classFirstNames[i] = studentAtoms[(i*3+1)];
                classLastNames[i] = studentAtoms[(i*3+2)];
                classUserIds[i] = studentAtoms[(i*3+3)];
            }
            rebuildStudentViews();
            filterAndRender(searchField.getText().toString());
        }
    }

    /**
     * Only the class index is saved; rosters are always reloaded from preferences. A moved seekbar
     * value is also persisted here, because the screen may be destroyed without passing through
     * back or up.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the current class

        outState.putInt("currentClassInt", currentClass);

        if(visibleClassesChanged) {   // if seekbar is changed save it
            visibleClassesChanged = false;
            prefsEditor.putInt("numberClassesVisible",visibleClasses);
            prefsEditor.commit();
        }
    }

    /**
     * Runs on first show and every time the screen becomes visible again after another activity
     * covered it. It reads premium state, the account, and both rosters from preferences, then
     * sorts, grows the views and redraws. The tips overlay is shown once, guarded by a preference
     * flag.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // see if user has premium
        hasPremium = prefs.getBoolean("hasPremium", false);

        // only show the visible classes seekbar if user has premium
        if(!(bypassIap || hasPremium)) {
            visibleClassesSeekBar.setVisibility(View.GONE);
            visibleClassesLabel.setVisibility(View.GONE);
        } else {
            visibleClassesSeekBar.setVisibility(View.VISIBLE);
            visibleClassesLabel.setVisibility(View.VISIBLE);
        }

        // see if has google account name
        accountCredential.setSelectedAccountName(
                prefs.getString(PREF_ACCOUNT_NAME, null));

        if(accountCredential.getSelectedAccountName() != null) {
            // Rebuilt on each start so an account saved elsewhere, for example by the settings
            // screen, takes effect.
            classroomService = new Classroom.Builder(
                    httpTransport, jsonFactory, accountCredential)
                    .setApplicationName(getString(R.string.AppName)).setRootUrl(CloudSettings.googleRootUrl(Classroom.DEFAULT_ROOT_URL)).build();
        }


        // shown once by default
        if(prefs.getBoolean("addStudentsToClassTips",true)) {
            showTipsOverlay();
            prefsEditor.putBoolean("addStudentsToClassTips",false);
            prefsEditor.commit();
        }

        allStudentsList = prefs.getString("allStudentsList"," , ");

        String[] studentAtoms = allStudentsList.split(",");
        // Same atom count as above. The loop fills at most allStudentSize slots of the 2000-slot
        // arrays.
        allStudentSize = (studentAtoms.length-2)/3;

        for(int i = 0; i < allStudentSize; i++) {
            allFirstNames[i] = studentAtoms[(i*3+1)];
            allLastNames[i] = studentAtoms[(i*3+2)];
            allUserIds[i] = studentAtoms[(i*3+3)];
        }

        classStudentList = prefs.getString("classStudentNames"+currentClass," , ");

        studentAtoms = classStudentList.split(",");
        studentCount = (studentAtoms.length-2)/3;

        for(int i = 0; i < studentCount; i++) {
            classFirstNames[i] = studentAtoms[(i*3+1)];
            classLastNames[i] = studentAtoms[(i*3+2)];
            classUserIds[i] = studentAtoms[(i*3+3)];
        }

        // Sorting comes before rebuildStudentViews and filterAndRender, so row i shows the i-th
        // student in sorted order.
        sortAllStudents();
        rebuildStudentViews();
        // The raw field text is passed here; filterAndRender lowercases it.
        filterAndRender(searchField.getText().toString());
    }

    /**
     * Lists the first visibleClasses names, with each item id set to the class index, so the
     * chosen id becomes currentClass directly. A choice reloads only that class's roster and
     * redraws; the master roster is left as it is.
     */
    public void selectClassPopup(View v) {

        PopupMenu classPopup = new PopupMenu(this,v);

        for(int i = 0; i < visibleClasses; i++) {
            if(classNames[i].contains("*!")) {
                classPopup.getMenu().add(0, i, 0, classNames[i].replace("*!", ","));
            } else {
                classPopup.getMenu().add(0, i, 0, classNames[i]);
            }
        }
        classPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                currentClass = item.getItemId();

                // update the class name label
                classNameLabel.setText(classNames[currentClass].replace("*!", ","));

                classStudentList = prefs.getString("classStudentNames"+currentClass," , ");

                String[] studentAtoms = classStudentList.split(",");
                studentCount = (studentAtoms.length-2)/3;

                for(int i = 0; i < studentCount; i++) {
                    classFirstNames[i] = studentAtoms[(i*3+1)];
                    classLastNames[i] = studentAtoms[(i*3+2)];
                    classUserIds[i] = studentAtoms[(i*3+3)];
                }

                rebuildStudentViews();
                filterAndRender(searchField.getText().toString());
                return true;
            }
        });
        classPopup.show();
    }

    /**
     * Fetches the signed-in user's courses off the UI thread, keeps only active ones in
     * courseNames and courseIds, then shows the picker on the UI thread. A Play services error, a
     * consent screen or a toast reports any failure, and onPostExecute still runs afterwards.
     */
    public class LoadCoursesTask extends AsyncTask<String,String,String> {

        /**
         * Created together with the task. Each click makes a new task, and an AsyncTask can be
         * executed only once.
         */
        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);

        @Override
        protected String doInBackground(String... parms) {
            try {

                Classroom.Courses.List courseListRequest = classroomService.courses().list();
                courseListRequest.setPageSize(0);
                // "me" limits the list to courses where the signed-in user is a teacher.
                courseListRequest.setTeacherId("me");

                // Only this first response is read; no page token is followed for more courses.
                List<Course> courses = courseListRequest.execute().getCourses();
                if (courses != null) {
                    for (Course course : courses) {
                        // Courses in any other state are skipped. A null state would throw here;
                        // the generic handler below catches it and shows the message in a toast.
                        if(course.getCourseState().equals("ACTIVE")) {
                            Log.d("TAPro33",course.getCourseState());
                            courseNames[courseCount] = course.getName();
                            courseIds[courseCount] = course.getId();
                            courseCount++;
                        }
                    }
                }
            } catch(final GooglePlayServicesAvailabilityIOException availabilityException) {
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch(UserRecoverableAuthIOException userRecoverableException) {
                // Starts the consent screen from the background thread. Nothing here retries the
                // load once consent is given.
                startActivityForResult(userRecoverableException.getIntent(),
                        REQUEST_PERMISSION_GET_ACCOUNTS);
            } catch(Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showRosterPicker();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset here as well, so every run starts from an empty course list.
            courseCount = 0;

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.ClassroomNamesDownloading));
            if(darkMode) {
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Copies exactly courseCount names into a new array for the dialog, so item position equals
     * course index. Picking a course trims classStudentList, so addStudent can append
     * "first,last,id," groups; ImportRosterTask adds the padding back when it saves.
     */
    public void showRosterPicker() {

        if (courseCount > 0) {
            String[] cn = new String[courseCount];
            for (int i = 0; i < courseCount; i++) {
                cn[i] = courseNames[i];
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.SelectRosterToImport) +" "+ classNames[currentClass].replace("*!", ","));

            builder.setItems(cn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedRosterIndex = which;
                    // Example: " ,A,B,c, " becomes ",A,B,c," so an appended "D,E,f," continues the
                    // list. An empty class " , " becomes ",".
                    classStudentList = classStudentList.trim();
                    new ImportRosterTask().execute("hi", null, null);
                }
            });

            builder.show();
        } else {
            showAlert(getString(R.string.Alert), getString(R.string.NoGoogleClassesFound));
        }
    }

    /**
     * Downloads every page of the chosen course's students. Each named student goes through
     * addStudent into the master roster and the current class, with up to two guardian emails and
     * a profile photo when storage permission is granted. doInBackground returns null only when
     * the first request fails, so onPostExecute can tell a failed start from an empty course.
     */
    public class ImportRosterTask extends AsyncTask<String,Void,Long> {
        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);
        /**
         * Set when any page returns a non-null student list, even if every student on it is
         * skipped for having no name.
         */
        boolean hasStudents = false;

        @Override
        protected Long doInBackground(String...s) {  // s is unused

            ListStudentsResponse studentsResponse;
            try {
                // A failed first request is shown, or its consent asked for, and nothing is
                // imported.
                studentsResponse = classroomService.courses().students().list(courseIds[selectedRosterIndex]).execute();
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), REQUEST_PERMISSION_GET_ACCOUNTS);
                return null;
            } catch (IOException e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
                return null;
            }

            List<Student> firstPageStudents = studentsResponse != null ? studentsResponse.getStudents() : null;
            // add first page
            if(firstPageStudents != null) {
                hasStudents = true;
                for (Student student : firstPageStudents) {
                    if(student.getProfile() != null) {
                        String firstName;
                        // Commas are removed from the name and email fields because commas
                        // separate atoms in every stored roster and record string.
                        if(student.getProfile().getName().getGivenName() != null) {
                            firstName = student.getProfile().getName().getGivenName().replace(",", "");
                        } else {
                            firstName = "";
                        }
                        String lastName;
                        if(student.getProfile().getName().getFamilyName() != null) {
                            lastName = student.getProfile().getName().getFamilyName().replace(",", "");
                        } else {
                            lastName = "";
                        }
                        String id;
                        if(student.getProfile().getEmailAddress() != null) {
                            // The email address becomes the student id and is also the key for the
                            // guardian lookup below; a missing email gives an empty id.
                            id = student.getProfile().getEmailAddress().replace(",", "");
                        } else {
                            id = "";
                        }
                        String imageUrl;
                        if(student.getProfile().getPhotoUrl() != null) {
                            imageUrl = "https:"+student.getProfile().getPhotoUrl();
                        } else {
                            imageUrl = "";
                        }
                        String guardian1 = "";
                        String guardian2 = "";

                        // Guardians are looked up only when there is an id. A failed lookup is
                        // printed and leaves both guardian fields empty. Only the first two
                        // guardians returned are kept.
                        if(!id.equals("")) {
                            List<Guardian> guardianList = null;
                            try {
                                ListGuardiansResponse guardianResult = classroomService.userProfiles().guardians().list(id).execute();
                                guardianList = guardianResult.getGuardians();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if(guardianList != null) {
                                int countParent = 0;
                                for (Guardian guardian : guardianList) {
                                    if(countParent == 0) {
                                        guardian1 = guardian.getInvitedEmailAddress();
                                    }
                                    if(countParent == 1) {
                                        guardian2 = guardian.getInvitedEmailAddress();
                                    }
                                    countParent++;
                                }
                            }
                        }

                        // Students with neither a first nor a last name are skipped completely,
                        // photo included.
                        if(!firstName.equals("") || !lastName.equals("")) {
                            addStudent(firstName,lastName,id, guardian1, guardian2);

                            // Check if user has granted storage permission
                            if(ContextCompat.checkSelfPermission(ManageStudents.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // download the photo only if it doesn't exist yet
                                String photoPath = getExternalFilesDir(null).toString() + "/Photos/" + firstName + "_" + lastName + "_" + id + ".jpg";
                                File photoFile = new File(photoPath);
                                if(!imageUrl.equals("") && !photoFile.exists()) {
                                    try {
                                        URL url = new URL(imageUrl);
                                        try (InputStream in = new BufferedInputStream(url.openStream());
                                        OutputStream out = new BufferedOutputStream(new FileOutputStream(photoPath))) {
                                        // Copies one byte at a time; the buffered streams collect
                                        // the bytes so each read and write does not reach the
                                        // network or disk on its own.
                                        for (int b; (b = in.read()) != -1; ) {
                                            out.write(b);
                                        }
                                        in.close();
                                        out.close();
                                        }

                                    } catch (Exception e) {
                                        // photo is optional
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Each nextPageToken leads to one more page being fetched, until the last page.
            while(studentsResponse != null && studentsResponse.getNextPageToken() != null) {
                // A failed page shows a toast and sets the response to null, which ends the loop.
                // Students already added from earlier pages stay added.
                try {
                    Classroom.Courses.Students.List pageRequest = classroomService.courses().students().list(courseIds[selectedRosterIndex]);
                    pageRequest.setPageToken(studentsResponse.getNextPageToken());
                    studentsResponse = pageRequest.execute();
                } catch (IOException e) {
                    showToastOnUiThread("The following error occurred:\n" + e.getMessage());
                    studentsResponse = null;
                }
                List<Student> pageStudents = studentsResponse != null ? studentsResponse.getStudents() : null;
                // add the next page
                if(pageStudents != null) {
                    hasStudents = true;
                    // Each student gets the same handling as on the first page: commas removed,
                    // guardians looked up, added through addStudent, photo saved.
                    for (Student studentInfo : pageStudents) {
                        if(studentInfo.getProfile() != null) {
                            String firstName;
                            if(studentInfo.getProfile().getName().getGivenName() != null) {
                                firstName = studentInfo.getProfile().getName().getGivenName().replace(",", "");
                            } else {
                                firstName = "";
                            }
                            String lastName;
                            if(studentInfo.getProfile().getName().getFamilyName() != null) {
                                lastName = studentInfo.getProfile().getName().getFamilyName().replace(",", "");
                            } else {
                                lastName = "";
                            }
                            String id;
                            if(studentInfo.getProfile().getEmailAddress() != null) {
                                id = studentInfo.getProfile().getEmailAddress().replace(",", "");
                            } else {
                                id = "";
                            }
                            String imageUrl;
                            if(studentInfo.getProfile().getPhotoUrl() != null) {
                                imageUrl = "https:"+studentInfo.getProfile().getPhotoUrl();
                            } else {
                                imageUrl = "";
                            }
                            String guardian1 = "";
                            String guardian2 = "";
                            if(!id.equals("")) {
                                List<Guardian> guardianList = null;
                                try {
                                    ListGuardiansResponse guardianResult = classroomService.userProfiles().guardians().list(id).execute();
                                    guardianList = guardianResult.getGuardians();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if(guardianList != null) {
                                    int countParent = 0;
                                    for (Guardian guardian : guardianList) {
                                        if(countParent == 0) {
                                            guardian1 = guardian.getInvitedEmailAddress();
                                        }
                                        if(countParent == 1) {
                                            guardian2 = guardian.getInvitedEmailAddress();
                                        }
                                        countParent++;
                                    }
                                }
                            }

                            if(!firstName.equals("") || !lastName.equals("")) {
                                addStudent(firstName,lastName,id, guardian1, guardian2);

                                // Check if user has granted storage permission
                                if(ContextCompat.checkSelfPermission(ManageStudents.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // download the photo only if it doesn't exist yet
                                    String photoPath = getExternalFilesDir(null).toString() + "/Photos/" + firstName + "_" + lastName + "_" + id + ".jpg";
                                    File photoFile = new File(photoPath);
                                    if(!imageUrl.equals("") && !photoFile.exists()) {
                                        try {
                                            URL url = new URL(imageUrl);
                                            try (InputStream in = new BufferedInputStream(url.openStream());
                                            OutputStream out = new BufferedOutputStream(new FileOutputStream(photoPath))) {
                                            for (int b; (b = in.read()) != -1; ) {
                                                out.write(b);
                                            }
                                            in.close();
                                            out.close();
                                            }

                                        } catch (Exception e) {
                                            // photo is optional
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A non-null result tells onPostExecute that the first request succeeded.
            return Long.valueOf(0);
        }

        @Override
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();

            // With students received, the master string is rebuilt from the arrays and the class
            // string gets its outer spaces back. Both are committed together with the sInfo and
            // sData records staged by addStudent. Example: ",A,B,c,D,E,f," is saved as "
            // ,A,B,c,D,E,f, ". New master entries stay at the end of the arrays until the next
            // sort.
            if(hasStudents) {
                allStudentsList = " ,";
                for(int i = 0; i < allStudentSize; i++) {
                    allStudentsList += allFirstNames[i]+",";
                    allStudentsList += allLastNames[i]+",";
                    allStudentsList += allUserIds[i]+",";
                }
                allStudentsList += " ";
                prefsEditor.putString("allStudentsList", allStudentsList);
                classStudentList = " "+classStudentList+" ";
                prefsEditor.putString("classStudentNames"+currentClass, classStudentList);
                prefsEditor.commit();

                closeFabMenu();
                rebuildStudentViews();
                filterAndRender(searchField.getText().toString());
                return;
            }
            // With no students, only a successful first request shows the empty-course alert; a
            // failed one was already reported from doInBackground.
            if(result != null) {
                showAlert(getString(R.string.Alert), getString(R.string.NoStudentsInGoogleClass));
            }
            closeFabMenu();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.BePatientStudentRosterDownloading));
            progressDialog.setCancelable(false);

            if(darkMode) {
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

    }

    /**
     * Makes one small course list request right after an account is picked. This brings up a
     * consent screen, a Play services error or a toast when the account cannot reach the service.
     * The returned courses are ignored, and the alert in onPostExecute appears whatever the
     * outcome.
     */
    public class CheckClassroomTask extends AsyncTask<String,String,String> {

        ProgressDialog progressDialog = new ProgressDialog(ManageStudents.this);

        @Override
        protected String doInBackground(String... parms) {
            try {
                Classroom.Courses.List courseListRequest = classroomService.courses().list();
                courseListRequest.setPageSize(6);
                courseListRequest.setTeacherId("me");
                courseListRequest.execute().getCourses();
            } catch(final GooglePlayServicesAvailabilityIOException availabilityException) {
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch(UserRecoverableAuthIOException userRecoverableException) {
                startActivityForResult(userRecoverableException.getIntent(),
                        REQUEST_PERMISSION_GET_ACCOUNTS);
            } catch(Exception e) {
                showToastOnUiThread("The following error occurred:\n" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // now the user can download student rosters
            showAlert(getString(R.string.Alert), getString(R.string.NowImportFromGoogleClassroom));
        }

        @Override
        protected void onPreExecute() {

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.LinkingToClassroom));
            if(darkMode) {
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * A cancelable message dialog whose single button only closes it.
     */
    public void showAlert(String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(description);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers to open the purchase screen with the same context extras used elsewhere; Dismiss only
     * closes the dialog.
     */
    public void showPremiumDialog(String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.GoToIAP), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ManageStudents.this, SettingsInAppPurchase.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("byPassIAP", bypassIap);
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates row views for every student stored at start-up, both in the current class and in the
     * master roster. It records those counts in classRowsBuilt and allRowsBuilt, so
     * rebuildStudentViews adds only the rows beyond them. Only the counts are read here;
     * filterAndRender fills in the names.
     */
    public void buildInitialViews() {

        // Count the students of the current class
        classStudentList = prefs.getString("classStudentNames"+currentClass," , ");
        studentCount = (classStudentList.split(",").length-2)/3;
        classRowsBuilt = studentCount;

        int nameFieldWidth;
        if (screenWidthDp < 480) {
            // Example: 1080 / 2 - (int)(40 * 2.625) = 540 - 105 = 435 px, leaving about 40 dp for
            // the more icon.
            nameFieldWidth = screenWidthPx * 1 / 2 - (int)(40 * density);
        } else if (screenWidthDp < 820) {
            nameFieldWidth = screenWidthPx * 2 / 5 - (int)(40 * density);
        } else {
            nameFieldWidth = screenWidthPx / 4 - (int)(40 * density);
        }

        for(int i = 0; i < studentCount; i++) {
            classTextLayouts[i] = new LinearLayout(this);
            classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);

            classMoreIcons[i] = new ImageView(this);
            classMoreIcons[i].setImageResource(R.drawable.vector_more_vert);
            classMoreIcons[i].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
            classMoreIcons[i].setBackgroundResource(selectableBackground.resourceId);
            if(darkMode) {
                 classMoreIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                 classMoreIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            // The listener captures the row position, so after a reorder or a class switch the
            // menu acts on whichever student now sits at that index.
            final int index = i;
            classMoreIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStudentMenu(classMoreIcons[index],index);
                }
            });

            classLastNameViews[i] = new TextView(this);
            classLastNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            classLastNameViews[i].setWidth(nameFieldWidth);
            classLastNameViews[i].setPadding(spacingPx*2,spacingPx,spacingPx,0);
            classLastNameViews[i].setSingleLine(true);

            classFirstNameViews[i] = new TextView(this);
            classFirstNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            classFirstNameViews[i].setWidth(nameFieldWidth);
            classFirstNameViews[i].setPadding(spacingPx*4,0,spacingPx,0);
            classFirstNameViews[i].setSingleLine(true);

            classUserIdViews[i] = new TextView(this);
            classUserIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp-3);
            classUserIdViews[i].setWidth(nameFieldWidth);
            classUserIdViews[i].setPadding(spacingPx*4,0,spacingPx,spacingPx);
            classUserIdViews[i].setSingleLine(true);

            if(darkMode) {
                classLastNameViews[i].setTextColor(Color.rgb(240,240,240));
                classFirstNameViews[i].setTextColor(Color.rgb(240,240,240));
                classUserIdViews[i].setTextColor(Color.rgb(210,210,210));
            } else {
                classLastNameViews[i].setTextColor(Color.rgb(60, 60, 60));
                classFirstNameViews[i].setTextColor(Color.rgb(60, 60, 60));
                classUserIdViews[i].setTextColor(Color.rgb(100,100,100));
            }

            classTextLayouts[i].addView(classLastNameViews[i]);
            classTextLayouts[i].addView(classFirstNameViews[i]);
            classTextLayouts[i].addView(classUserIdViews[i]);

            classRowViews[i] = new LinearLayout(this);
            classRowViews[i].setOrientation(LinearLayout.HORIZONTAL);
            classRowViews[i].setGravity(Gravity.CENTER_VERTICAL);
            classRowViews[i].setPadding(0,0,0,spacingPx);

            classRowViews[i].addView(classTextLayouts[i]);
            classRowViews[i].addView(classMoreIcons[i]);
        }

        // Count the students of the master roster
        allStudentsList = prefs.getString("allStudentsList"," , ");
        allStudentSize = (allStudentsList.split(",").length-2)/3;
        allRowsBuilt = allStudentSize;

        int allNameFieldWidth;
        if (screenWidthDp < 480) {
            // Master rows carry two icons, delete and arrow, so 70 dp is reserved. Example: 540 -
            // (int)183.75 = 357 px.
            allNameFieldWidth = screenWidthPx * 1 / 2 - (int)(70 * density);
        } else if (screenWidthDp < 820) {
            allNameFieldWidth = screenWidthPx * 2 / 5 - (int)(70 * density);
        } else {
            allNameFieldWidth = screenWidthPx / 4 - (int)(70 * density);
        }

        for(int i = 0; i < allStudentSize; i++) {
            allStudentTextLayouts[i] = new LinearLayout(this);
            allStudentTextLayouts[i].setOrientation(LinearLayout.VERTICAL);

            allLastNameViews[i] = new TextView(this);
            allLastNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            allLastNameViews[i].setPadding(spacingPx * 2, spacingPx, spacingPx, 0);
            allLastNameViews[i].setWidth(allNameFieldWidth);
            allLastNameViews[i].setSingleLine(true);

            allFirstNameViews[i] = new TextView(this);
            allFirstNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            allFirstNameViews[i].setPadding(spacingPx * 4, 0, spacingPx, 0);
            allFirstNameViews[i].setWidth(allNameFieldWidth);
            allFirstNameViews[i].setSingleLine(true);

            allUserIdViews[i] = new TextView(this);
            allUserIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp - 3);
            allUserIdViews[i].setWidth(allNameFieldWidth);
            allUserIdViews[i].setPadding(spacingPx * 4, 0, spacingPx, spacingPx);
            allUserIdViews[i].setSingleLine(true);

            allStudentTextLayouts[i].addView(allLastNameViews[i]);
            allStudentTextLayouts[i].addView(allFirstNameViews[i]);
            allStudentTextLayouts[i].addView(allUserIdViews[i]);

            allDeleteIcons[i] = new ImageView(this);
            allDeleteIcons[i].setImageResource(R.drawable.vector_delete);
            allDeleteIcons[i].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
            if(darkMode) {
                allDeleteIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                allDeleteIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            final int index = i;
            allDeleteIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete asks for confirmation first when the student is in any class (see
                    // deleteStudent).
                    deleteStudent(index);
                }
            });

            allArrowIcons[i] = new ImageView(this);
            allArrowIcons[i].setImageResource(R.drawable.vector_arrow_right);
            allArrowIcons[i].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
            if(darkMode) {
                allArrowIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
            } else {
                allArrowIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
            }
            final int index2 = i;
            allArrowIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The class size is checked at tap time, so the arrow adds the student only
                    // while the current class has fewer than maxClassStudents.
                    if (studentCount < maxClassStudents) {
                        addStudentToClass(index2);
                    } else {
                        showAlert(getString(R.string.Alert), getString(R.string.MaxStudentsReached));
                    }
                }
            });

            allStudentRows[i] = new LinearLayout(this);
            allStudentRows[i].setOrientation(LinearLayout.HORIZONTAL);
            allStudentRows[i].setGravity(Gravity.CENTER_VERTICAL);
            allStudentRows[i].setPadding(0,0,0,spacingPx);

            allStudentRows[i].addView(allDeleteIcons[i]);
            allStudentRows[i].addView(allStudentTextLayouts[i]);
            allStudentRows[i].addView(allArrowIcons[i]);
        }

    }

    /**
     * Redraws both panels from the arrays. The master panel shows rows whose first or last name
     * contains the search text, ignoring case; ids are not searched, and an empty string matches
     * every student. Matched rows get their key in allStudentKeys and are shaded, with the arrow
     * hidden, when the same first name, last name and id are already in the class.
     */
    public void filterAndRender(String matchString) {
        matchString = matchString.toLowerCase(Locale.getDefault());
        // Removing all children detaches the reused row views so they can be added again. Adding a
        // view that still has a parent throws.
        classRowsLayout.removeAllViews();

        for(int i = 0; i < studentCount; i++) {

            classLastNameViews[i].setText(classLastNames[i]);
            classFirstNameViews[i].setText(classFirstNames[i]);
            // An empty id hides the id line and moves the bottom padding onto the first name, so
            // the row keeps its bottom spacing.
            if(classUserIds[i].equals("")) {
                classUserIdViews[i].setText(classUserIds[i]);
                classUserIdViews[i].setVisibility(View.GONE);
                classFirstNameViews[i].setPadding(spacingPx * 4, 0, spacingPx, spacingPx);
            } else {
                classUserIdViews[i].setText(classUserIds[i]);
                classUserIdViews[i].setVisibility(View.VISIBLE);
                classFirstNameViews[i].setPadding(spacingPx*4,0,spacingPx,0);
            }

            classRowsLayout.addView(classRowViews[i]);
        }
        classCountLabel.setText(studentCount + " " + getString(R.string.StudentsLowercase));

        studentListLayout.removeAllViews();
        matchCount = 0;

        GradientDrawable listBackground = new GradientDrawable();
        listBackground.setCornerRadius(10);
        if(darkMode) {
            listBackground.setColor(Color.rgb(100, 100, 100)); // dark gray
        } else {
            listBackground.setColor(Color.rgb(230, 230, 230)); // light gray
        }

        for(int i = 0; i < allStudentSize; i++) {
            if(       allFirstNames[i].toLowerCase(Locale.getDefault()).contains(matchString) || allLastNames[i].toLowerCase(Locale.getDefault()).contains(matchString) ) {
                boolean nameInClass = false;

                // Determine if the student is in the current class
                for(int b = 0; b < studentCount; b++) {
                    if(allFirstNames[i].equals(classFirstNames[b])) {
                        if(allLastNames[i].equals(classLastNames[b])) {
                            if(allUserIds[i].equals(classUserIds[b])) {
                                nameInClass = true;
                            }
                        }
                    }
                }

                allLastNameViews[i].setText(allLastNames[i]);
                allFirstNameViews[i].setText(allFirstNames[i]);
                if(allUserIds[i].equals("")) {
                    allUserIdViews[i].setVisibility(View.GONE);
                    allFirstNameViews[i].setPadding(spacingPx*4,0,spacingPx,spacingPx);
                } else {
                    allUserIdViews[i].setText(allUserIds[i]);
                    allUserIdViews[i].setVisibility(View.VISIBLE);
                    allFirstNameViews[i].setPadding(spacingPx*4,0,spacingPx,0);
                }
                studentListLayout.addView(allStudentRows[i]);
                // The key has no leading comma; code that searches stored lists adds one. The
                // comma is what keeps ",Ann,Lee,a1," from matching inside ",Jo Ann,Lee,a1,".
                allStudentKeys[i] = allFirstNames[i] + "," + allLastNames[i]+"," + allUserIds[i]+",";

                if(darkMode) {
                    allFirstNameViews[i].setTextColor(Color.rgb(230, 230, 230));
                    allLastNameViews[i].setTextColor(Color.rgb(230, 230, 230));
                    allUserIdViews[i].setTextColor(Color.rgb(230, 230, 230));
                } else {
                    allFirstNameViews[i].setTextColor(Color.rgb(30, 30, 30));
                    allLastNameViews[i].setTextColor(Color.rgb(30, 30, 30));
                    allUserIdViews[i].setTextColor(Color.rgb(30, 30, 30));
                }

                if(nameInClass) { // mark students that are already in the class
                    allStudentTextLayouts[i].setBackground(listBackground);
                    allArrowIcons[i].setVisibility(View.INVISIBLE);
                } else{
                    allStudentTextLayouts[i].setBackgroundColor(Color.TRANSPARENT);
                    allArrowIcons[i].setVisibility(View.VISIBLE);
                }
                matchCount++;
            }
        }

        // Shows the total roster size, not the number of search matches.
        masterCountLabel.setText(allStudentSize+" "+getString(R.string.StudentsLowercase));
        if(matchCount == 0) {
            studentListLayout.addView(noMatchText);
        }
    }

    /**
     * Builds a new tinted full-screen overlay and places it above the content with addContentView.
     * A tap anywhere on it hides it. tipsShowing lets the menu item toggle the overlay.
     */
    public void showTipsOverlay() {
        tipsShowing = true;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tipsOverlay = new LinearLayout(this);
        tipsOverlay.setOrientation(LinearLayout.VERTICAL);
        tipsOverlay.setBackgroundColor(ContextCompat.getColor(this,R.color.TipScreenColor));
        tipsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsOverlay.setVisibility(View.GONE);
                tipsShowing = false;
            }
        });

        int margin = (int)(10*density);
        TextView zoneAdvice1 = new TextView(this);
        zoneAdvice1.setText(getString(R.string.AddStudentsToClassTips));
        zoneAdvice1.setTextColor(Color.WHITE);
        if(screenWidthPx < screenHeightPx) { // portrait orientation
            if(deviceType.equals("phone")||deviceType.equals("stablet")) {
                zoneAdvice1.setTextSize(16);
            } else {
                zoneAdvice1.setTextSize(18);
            }
            zoneAdvice1.setPadding(margin*2,margin*8,margin*2,margin*2);
        } else {  // landscape orientation
            if(deviceType.equals("phone")||deviceType.equals("stablet")) {
                zoneAdvice1.setTextSize(16);
            } else {
                zoneAdvice1.setTextSize(18);
            }
            // In landscape the text is indented by a fifth of the screen width on each side, to
            // keep lines short on wide screens.
            zoneAdvice1.setPadding(screenWidthPx/5,margin*8,screenWidthPx/5,margin*2);

        }

        // YouTube tutorial link (not added to the overlay)
        TextView youTubeLink = new TextView(this);
        youTubeLink.setText(R.string.AddStudentsYouTubeTutorial);
        youTubeLink.setTextSize(22);
        youTubeLink.setTextColor(Color.WHITE);
        youTubeLink.setTypeface(null, Typeface.BOLD);
        youTubeLink.setPadding(spacingPx*4, spacingPx*3, spacingPx, spacingPx);
        youTubeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=jYZjhpRVJMY"));
                startActivity(intent);
            }
        });
        tipsOverlay.addView(zoneAdvice1);
        addContentView(tipsOverlay, lp);
    }

    /**
     * Prompt shown when the spreadsheet app checked by the spreadsheet option is missing. The
     * positive button opens that app's store page through a store-specific URI.
     */
    public void showZohoSheetsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert));
        builder.setMessage(getString(R.string.ZohoSheetMessage));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.GetZohoSheetsApp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                Intent zoho = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(zoho);
            }
        });
        builder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The main button works in two steps. When the menu is closed it tints fabMenuLayer, makes it
     * catch taps and expands the menu. When the menu is open it closes it and, if the class has
     * room, opens EditStudent in new-student mode for currentClass. Tapping the dimmed layer
     * instead closes the menu without creating a student.
     */
    public void onFabClicked() {
        if(!fabMenuOpenFlag) {

            fabMenuOpenFlag = true;
            fabMenuLayer.setClickable(true);
            if(darkMode) {
                fabMenuLayer.setBackgroundColor(ContextCompat.getColor(this,R.color.FloatingScreenColorDark));
            } else {
                fabMenuLayer.setBackgroundColor(ContextCompat.getColor(this,R.color.FloatingScreenColor));
            }

            expandFabMenu();

        } else {

            closeFabMenu();

            // open add student
            if(studentCount < maxClassStudents) {
                // A temporary new-student photo left from an earlier session is deleted before
                // EditStudent opens.
                String photoDirectory = getExternalFilesDir(null).toString();

                File file1 = new File(photoDirectory+"/RandomStudent3/Photos/tempNewStudent.jpg");
                if(file1.exists()) {
                    file1.delete();
                }

                Intent intent = new Intent(ManageStudents.this, EditStudent.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("newStudent",true);
                intent.putExtra("classInt", currentClass);
                intent.putExtra("loadNameString", "");
                intent.putExtra("darkMode", darkMode);
                startActivity(intent);

            } else {
                showToast(getString(R.string.MaxStudentsReached));
            }
        }
    }

    /**
     * Swaps the main button to its open colors, makes the option rows clickable and plays their
     * open animations. The Classroom option takes part only when Play services report success.
     */
    public void expandFabMenu() {
        // Set the fab image to the open state
        Drawable plus = getDrawable(R.drawable.vector_add);
        if(darkMode) {
            plus.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ToolBarColorDark)));
        } else {
            plus.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            addFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fabRed)));
        }
        addFab.setImageDrawable(plus);

        newStudentLabel.setClickable(true);
        spreadsheetRow.setClickable(true);
        teacherAideInner.setClickable(true);
        newStudentLabel.startAnimation(labelOpenAnim);
        spreadsheetWrapper.startAnimation(miniFab1OpenAnim);
        teacherAideRow.startAnimation(miniFab2OpenAnim);

        if(isPlayServicesAvailable()) {
            classroomRow.setClickable(true);
            classroomWrapper.startAnimation(miniFab3OpenAnim);
        }
    }

    /**
     * Resets the open flag and the layer's clickability and tint before collapsing. Every menu
     * option calls it so the layer stops catching taps meant for the rosters.
     */
    public void closeFabMenu() {
        fabMenuOpenFlag = false;
        fabMenuLayer.setClickable(false);
        fabMenuLayer.setBackgroundColor(Color.TRANSPARENT);
        collapseFabMenu();
    }

    /**
     * Plays the close animations, makes the option rows unclickable and restores the collapsed
     * colors set in onCreate. It uses the same Play services check as expandFabMenu for the
     * Classroom option.
     */
    public void collapseFabMenu() {
        newStudentLabel.startAnimation(labelCloseAnim);
        newStudentLabel.setClickable(false);

        spreadsheetWrapper.startAnimation(miniFab1CloseAnim);
        spreadsheetRow.setClickable(false);
        teacherAideRow.startAnimation(miniFab2CloseAnim);
        teacherAideInner.setClickable(false);

        // Set the fab image back to the "+" icon
        Drawable plus = getDrawable(R.drawable.vector_add);
        if(darkMode) {
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(70,70,70))); // off-black
            plus.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            addFab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            plus.setColorFilter(ContextCompat.getColor(this,R.color.fabRed), PorterDuff.Mode.MULTIPLY);
        }
        addFab.setImageDrawable(plus);

        if(isPlayServicesAvailable()){
           classroomWrapper.startAnimation(miniFab3CloseAnim);
           classroomRow.setClickable(false);
        }
    }

    public void loadClassNames() {
        // The saved string is a blank atom, then one atom per class name, then a blank atom. Class
        // i is atom i + 1, and the trailing blank keeps split from dropping an empty last name.
        String[] classAtoms = prefs.getString("classNames"," ,,,,,,,,,,,,,,,,,,,,, ").split(",");

        // Loaded here because onCreate calls this before building the seekbar, which starts at
        // visibleClasses - 1; the default is 10.
        visibleClasses = prefs.getInt("numberClassesVisible", 10);

        for(int i = 0; i < maxClasses; i++) {
            // length > i + 2 means atom i + 1 exists and is followed by at least one more atom. A
            // missing or empty name gets the default, so class index 2 is shown with the number 3.
            if(classAtoms.length > (i+2)) {
                if(classAtoms[(i+1)].equals("")) {
                    classNames[i] = getString(R.string.ClassName) + " " + (i+1);
                } else {
                    classNames[i] = classAtoms[(i + 1)];
                }
            } else { // fill in default name
                classNames[i] = getString(R.string.ClassName) + " " + (i+1);
            }
        }
    }

    /**
     * Merges one imported student; ImportRosterTask calls it on its background thread. The master
     * check compares only first and last names, ignoring case and id. A second student with the
     * same name but another email is therefore not added to the master roster, yet can still join
     * the class, whose check matches the exact "first,last,id," atoms. New entries are staged on
     * the editor and committed by the task's onPostExecute.
     */
    public void addStudent(String firstName, String lastName, String id, String parent1, String parent2) {
        // check whether the student is already in the master list
        boolean nameInList = false;
        for(int b = 0; b < allStudentSize; b++) {
            if(nameInList == false) {
                if (firstName.toLowerCase().equals(allFirstNames[b].toLowerCase())) {
                    if (lastName.toLowerCase().equals(allLastNames[b].toLowerCase())) {
                        nameInList = true;
                    }
                }
            }
        }

        if(nameInList == false) {  // new student name
            allStudentsList += firstName + "," + lastName + "," + id + ",";

            // sInfo record layout: atom 1 first name, 2 last name, 3 id, 4 id again, 5 and 6 the
            // guardian emails. Example: " ,Ann,Lee,a1,a1,g1,, ". showExportDialog reads atoms 3 to
            // 6 of this record.
            prefsEditor.putString("sInfo"+firstName+lastName+id," ,"+firstName+","+lastName+","+id+","+id+","+parent1+","+parent2+", ");

            // Appends at the end of the arrays; the order stays unsorted until sortAllStudents
            // next runs.
            allFirstNames[allStudentSize] = firstName;
            allLastNames[allStudentSize] = lastName;
            allUserIds[allStudentSize] = id;
            allStudentSize++;
        }

        // only add the student to the class if not already there and the class is not full
        boolean insertStudentFlag = studentCount < maxClassStudents;
        String searchString = firstName + "," + lastName + "," + id + ",";
        // Class membership is found by substring search on ",first,last,id,".
        if(classStudentList.contains(","+searchString)) {
            insertStudentFlag = false;
        }

        if(insertStudentFlag) {
            classStudentList += firstName + "," + lastName+"," + id + ",";
            classFirstNames[studentCount] = firstName;
            classLastNames[studentCount] = lastName;
            classUserIds[studentCount] = id;

            // New class members get an initial per-class record keyed by class index plus first
            // name, last name and id.
            prefsEditor.putString("sData"+currentClass+firstName+lastName+id, " ,P,not called,0,0,0, ");
            studentCount++;
        }
    }

    // removes a student from the master roster
    public void deleteStudent(int location) {

        // Builds the student's "first,last,id," atoms and scans all maxClasses stored class lists,
        // not only the visible ones. Any hit collects the class names for confirmDeleteStudent.
        // Otherwise the student is removed from the master string at once, the change is saved,
        // and the arrays are split again, sorted and redrawn; the existing row views are reused.
        String aName = allFirstNames[location]+","+allLastNames[location]+","+allUserIds[location]+",";
        boolean isInClasses = false;
        String match = "";
        for(int b = 0; b < maxClasses; b++) {

            String classStudents = prefs.getString("classStudentNames"+b," , ");

            // Check if this class has the student
            if(classStudents.contains(","+aName)) {
                isInClasses = true;
                if(match.equals("")) {
                    match += classNames[b];
                } else {
                    match += ", "+classNames[b];
                }
            }
        }

        if(isInClasses) {
            confirmDeleteStudent(match, location);
        } else {
            // not in any class: delete and reload

            allStudentsList = allStudentsList.replace(","+allStudentKeys[location],",");

            prefsEditor.remove("sInfo" + allFirstNames[location] + allLastNames[location] + allUserIds[location]);
            prefsEditor.putString("allStudentsList", allStudentsList);
            prefsEditor.commit();

            // Read back from preferences so the string and the arrays agree with what was
            // committed.
            allStudentsList = prefs.getString("allStudentsList"," , ");

            String[] studentsInList = allStudentsList.split(",");
            allStudentSize = (studentsInList.length-2)/3;

            for(int i = 0; i < allStudentSize; i++) {
                allFirstNames[i] = studentsInList[(i*3+1)];
                allLastNames[i] = studentsInList[(i*3+2)];
                allUserIds[i] = studentsInList[(i*3+3)];
            }
            sortAllStudents();
            filterAndRender(searchField.getText().toString());
        }
    }

    /**
     * Bottom sheet naming the classes that hold the student. Delete removes the student's atoms
     * and its sNotes and pNotes from every class that has them, then removes the master entry and
     * the sInfo record, and reloads both the master and current class arrays. Cancel or a tap
     * outside changes nothing.
     */
    public void confirmDeleteStudent(String message, final int location) {

        View bottomSheet = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        LinearLayout layout = (LinearLayout) bottomSheet.findViewById(R.id.llBottom);

        if(darkMode) {
            layout.setBackgroundColor(Color.rgb(50,50,50));
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(bottomSheet);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView header = (TextView) bottomSheet.findViewById(R.id.tvHeader);
        header.setText(getString(R.string.ConfirmDeletion));
        header.setGravity(Gravity.CENTER);
        header.setTextSize(17);
        header.setTextColor(Color.rgb(130, 130, 130));

        TextView description = (TextView) bottomSheet.findViewById(R.id.tvDescription);
        description.setVisibility(View.VISIBLE);
        description.setGravity(Gravity.CENTER);
        description.setText(allFirstNames[location]+" "+allLastNames[location]+" "+getString(R.string.IsInFollowingClasses)+"\n\n"+message+"\n\n"+getString(R.string.DeletingFromMasterListMessage));
        description.setTextColor(Color.rgb(130,130,130));

        LinearLayout ll1 = (LinearLayout) bottomSheet.findViewById(R.id.ll1);
        ll1.setVisibility(View.VISIBLE);
        TextView tvOption1 = (TextView) bottomSheet.findViewById(R.id.tvOption1);
        tvOption1.setBackgroundResource(selectableBackground.resourceId);
        tvOption1.setText(getString(R.string.Delete));
        tvOption1.setGravity(Gravity.CENTER);
        tvOption1.setTextColor(ContextCompat.getColor(this,R.color.UAColor));

        tvOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String key = allFirstNames[location] + "," + allLastNames[location]+","+allUserIds[location]+",";

                // remove this student from all classes
                for (int i = 0; i < maxClasses; i++) {
                    // All maxClasses stored lists are checked, so classes hidden by the seekbar
                    // are cleaned too.
                    String classList = prefs.getString("classStudentNames" + i, " , ");
                    if (classList.contains(","+key)) {
                        classList = classList.replace(","+key, ",");
                        prefsEditor.putString("classStudentNames" + i, classList);

                        prefsEditor.remove("sNotes" + i + allFirstNames[location] + allLastNames[location]+allUserIds[location]);
                        prefsEditor.remove("pNotes" + i + allFirstNames[location] + allLastNames[location]+allUserIds[location]);
                    }
                }

                allStudentsList = allStudentsList.replace(","+allStudentKeys[location],",");

                prefsEditor.remove("sInfo" + allFirstNames[location] + allLastNames[location] + allUserIds[location]);
                prefsEditor.putString("allStudentsList", allStudentsList);
                prefsEditor.commit();

                allStudentsList = prefs.getString("allStudentsList"," , ");

                String[] studentsInList = allStudentsList.split(",");
                allStudentSize = (studentsInList.length-2)/3;

                for(int i = 0; i < allStudentSize; i++) {
                    allFirstNames[i] = studentsInList[(i*3+1)];
                    allLastNames[i] = studentsInList[(i*3+2)];
                    allUserIds[i] = studentsInList[(i*3+3)];
                }

                // reload the current class list
                classStudentList = prefs.getString("classStudentNames"+currentClass," , ");

                String[] classStudents = classStudentList.split(",");
                studentCount = (classStudents.length-2)/3;
                for(int i = 0; i < studentCount; i++) {
                    classFirstNames[i] = classStudents[(i*3+1)];
                    classLastNames[i] = classStudents[(i*3+2)];
                    classUserIds[i] = classStudents[(i*3+3)];
                }

                sortAllStudents();
                filterAndRender(searchField.getText().toString());
            }
        });

        // Display one cancel item
        TextView tvCancel = (TextView) bottomSheet.findViewById(R.id.tvCancel);
        tvCancel.setText(getString(R.string.Cancel));
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setBackgroundResource(selectableBackground.resourceId);
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setTypeface(null, Typeface.BOLD);
        if(darkMode) {
            tvCancel.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        } else {
            tvCancel.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColor));
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // On wide screens, limit the bottom sheet width
        if (screenWidthDp > 500) {
            int desiredWidth = (int) (500 * density);
            dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Appends the shown master row's key to the current class, adds the padding back and saves,
     * then splits the class arrays again and grows the views. This method makes no duplicate
     * check; it relies on filterAndRender hiding the arrow for students already in the class.
     * Example: " ,A,B,c, " plus "D,E,f," gives " ,A,B,c,D,E,f, ".
     */
    public void addStudentToClass(int location) {

        classStudentList = classStudentList.trim();
        classStudentList += allStudentKeys[location];
        classStudentList = " "+classStudentList+" ";
        prefsEditor.putString("classStudentNames"+currentClass, classStudentList);

        String[] studentsInList = classStudentList.split(",");
        studentCount = (studentsInList.length-2)/3;

        for(int i = 0; i < studentCount; i++) {
            classFirstNames[i] = studentsInList[(i*3+1)];
            classLastNames[i] = studentsInList[(i*3+2)];
            classUserIds[i] = studentsInList[(i*3+3)];
        }

        // The class string was staged on the editor above; commit persists it before the views are
        // grown and redrawn.
        prefsEditor.commit();
        rebuildStudentViews();
        filterAndRender(searchField.getText().toString());
    }

    public void showRemoveStudentDialog(final int studentLocation) {

        // Confirms removing one student from the current class only; the student stays in the
        // master roster and in other classes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Remove)+" "+classFirstNames[studentLocation]+" "+classLastNames[studentLocation]);

        builder.setMessage(getString(R.string.RemoveStudentAlertText));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.Remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeClassStudent(studentLocation);
            }
        });
        builder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void removeClassStudent(int location) {

            // Notes keys join the three fields with no separator, for example "AnnLeea1".
            String student = classFirstNames[location]+classLastNames[location]+classUserIds[location];

            // Rebuilds the class string without the student at location, keeping the others in
            // order. Example: removing index 1 from a class of three keeps the atoms of indexes 0
            // and 2.
            String newClassList = " ,";
            for(int i = 0; i < studentCount; i++) {
                if(i != location) {
                    newClassList += classFirstNames[i]+",";
                    newClassList += classLastNames[i]+",";
                    newClassList += classUserIds[i]+",";
                }
            }
            newClassList += " ";
            prefsEditor.putString("classStudentNames"+currentClass, newClassList);
            prefsEditor.remove("sNotes"+currentClass+student);
            prefsEditor.remove("pNotes"+currentClass+student);

            prefsEditor.commit();

            classStudentList = prefs.getString("classStudentNames"+currentClass," , ");

            String[] studentsInList = classStudentList.split(",");
            studentCount = (studentsInList.length-2)/3;

            for(int i = 0; i < studentCount; i++) {
                classFirstNames[i] = studentsInList[(i*3+1)];
                classLastNames[i] = studentsInList[(i*3+2)];
                classUserIds[i] = studentsInList[(i*3+3)];
            }

            rebuildStudentViews();

            filterAndRender(searchField.getText().toString());
    }

    public void moveClassStudentUp(int index) {
        // swap values of selected student and student above

        String fName = classFirstNames[index];
        String lName = classLastNames[index];
        String userId = classUserIds[index];

        classFirstNames[index] = classFirstNames[index-1];
        classLastNames[index] = classLastNames[index-1];
        classUserIds[index] = classUserIds[index-1];

        classFirstNames[index-1] = fName;
        classLastNames[index-1] = lName;
        classUserIds[index-1] = userId;

        // now save the new list and reload views
        classStudentList = " ,";
        for(int i = 0; i < studentCount; i++) {
            classStudentList += classFirstNames[i]+",";
            classStudentList += classLastNames[i]+",";
            classStudentList += classUserIds[i]+",";
        }
        classStudentList += " ";
        prefsEditor.putString("classStudentNames"+currentClass,classStudentList);
        prefsEditor.commit();

        // Read back only to keep the field equal to the committed value; the arrays are already in
        // the new order.
        classStudentList = prefs.getString("classStudentNames"+currentClass," , ");
        rebuildStudentViews();
        filterAndRender(searchField.getText().toString());
    }

    public void moveClassStudentDown(int index) {
        // swap values of selected student and student below

        String fName = classFirstNames[index];
        String lName = classLastNames[index];
        String userId = classUserIds[index];

        classFirstNames[index] = classFirstNames[index+1];
        classLastNames[index] = classLastNames[index+1];
        classUserIds[index] = classUserIds[index+1];

        classFirstNames[index+1] = fName;
        classLastNames[index+1] = lName;
        classUserIds[index+1] = userId;

        // now save the new list and reload views
        classStudentList = " ,";
        for(int i = 0; i < studentCount; i++) {
            classStudentList += classFirstNames[i]+",";
            classStudentList += classLastNames[i]+",";
            classStudentList += classUserIds[i]+",";
        }
        classStudentList += " ";
        prefsEditor.putString("classStudentNames"+currentClass,classStudentList);
        prefsEditor.commit();

        classStudentList = prefs.getString("classStudentNames"+currentClass," , ");
        rebuildStudentViews();
        filterAndRender(searchField.getText().toString());
    }

    public void showCopyToClassDialog(final int location) {

        // Sized for the visible classes minus the current one, if the current class is among
        // them.
        String[] copyToClassList = new String[currentClass < visibleClasses ? visibleClasses-1 : visibleClasses];

        // Example: with visibleClasses 10 and currentClass 3 the list has 9 entries. With
        // currentClass 12, possible after the seekbar was lowered, all 10 appear.
        // classIndexInverse maps a list position back to a class index; position 3 is class 4 when
        // class 3 is skipped.
        int w = 0;
        final int[] classIndexInverse = new int[copyToClassList.length]; // maps list choices back to class indexes
        for(int i = 0; i < visibleClasses; i++) {
            if(i != currentClass) {
                copyToClassList[w] = classNames[i].replace("*!", ",");
                classIndexInverse[w] = i;
                w++;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Copy)+" "+classFirstNames[location]+" "+classLastNames[location]+" "+getString(R.string.To));
        builder.setItems(copyToClassList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                copyStudentToClass(location, classIndexInverse[which]);
            }
        });
        builder.show();
    }

    /**
     * Adds the student to another class's stored string, refusing an exact duplicate or a full
     * class. This class's sNotes and pNotes are copied to the target under the same student key.
     * The current class and its arrays do not change, so nothing is redrawn.
     */
    public void copyStudentToClass(int location, int toClass) {
        // check if name already in that class; if so, abort the add
        String studentsList = prefs.getString("classStudentNames"+toClass," , ");
        String studentName = classFirstNames[location] + "," + classLastNames[location]+","+classUserIds[location]+",";
        String sKey = classFirstNames[location] + classLastNames[location] + classUserIds[location];

        // An exact ",first,last,id," match in the target class blocks the copy.
        if(studentsList.contains(","+studentName)) {
            showAlert(getString(R.string.Alert), classFirstNames[location]+" "+classLastNames[location]+" "+getString(R.string.StudentAlreadyPresent)+" "+classNames[toClass].replace("*!",","));
        } else if((studentsList.split(",").length-2)/3 >= maxClassStudents) {
            showAlert(getString(R.string.Alert), getString(R.string.MaxStudentsReached));
        } else {

            String newClassList = " ";
            // Example: an empty target " , " trims to "," and becomes " ,A,B,c, ".
            newClassList += studentsList.trim()+studentName;
            newClassList += " ";
            prefsEditor.putString("classStudentNames" + toClass, newClassList);

            // copy student notes to the other class
            if(prefs.contains("sNotes"+currentClass+sKey)) {
                String sNoteInfo = prefs.getString("sNotes" + currentClass + sKey, " , ");
                prefsEditor.putString("sNotes" + toClass + sKey, sNoteInfo);
            }

            // copy point notes to the other class
            if(prefs.contains("pNotes"+currentClass+sKey)) {
                String pNoteInfo = prefs.getString("pNotes" + currentClass + sKey, " , ");
                prefsEditor.putString("pNotes" + toClass + sKey, pNoteInfo);
            }
            prefsEditor.commit();

            showAlert(getString(R.string.Alert), classFirstNames[location]+" "+classLastNames[location]+" "+getString(R.string.CopiedDataTo)+" "+classNames[toClass].replace("*!",","));
        }
    }

    public void showDeleteClassStudentsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.DeleteClassStudentsHeader)+ " "+ classNames[currentClass].replace("*!",","));
        builder.setMessage(getString(R.string.AllStudentsDeleteMessage));
        builder.setPositiveButton(getString(R.string.RemoveAllStudents), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // remove students' notes from this class
                for(int k = 0; k < studentCount; k++) {
                    String key = classFirstNames[k]+classLastNames[k]+classUserIds[k];
                    prefsEditor.remove("sNotes"+currentClass+key);
                    prefsEditor.remove("pNotes"+currentClass+key);
                }

                // Removing the key makes the read below fall back to " , ", which gives zero
                // students. The master roster and sInfo records are kept.
                prefsEditor.remove("classStudentNames"+currentClass);
                prefsEditor.commit();

                classStudentList = prefs.getString("classStudentNames"+currentClass," , ");
                String[] studentAtoms = classStudentList.split(",");
                studentCount = (studentAtoms.length-2)/3;

                for(int i = 0; i < studentCount; i++) {
                    classFirstNames[i] = studentAtoms[(i*3+1)];
                    classLastNames[i] = studentAtoms[(i*3+2)];
                    classUserIds[i] = studentAtoms[(i*3+3)];
                }

                rebuildStudentViews();
                filterAndRender(searchField.getText().toString());
            }
        });

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Bottom sheet of export targets. Options 1 to 3 appear only when their companion package is
     * installed, found by package name; option 4 always opens OtherApps. Each companion option
     * sends the current class as newline-separated lines to that package's ImportCSVView through
     * an explicit ACTION_SEND intent.
     */
    public void showExportDialog() {

        // Check which companion apps are installed
        boolean taPresent = false;
        boolean rsPresent = false;
        boolean rsbPresent = false;

        try {
            getPackageManager().getApplicationInfo("com.apps.ips.teacheraidepro3", 0);
            taPresent = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            getPackageManager().getApplicationInfo("com.apps.ips.rubricscorer2", 0);
            rsPresent = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            getPackageManager().getApplicationInfo("com.apps.ips.randomstudent3", 0);
            rsbPresent = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        View bottomSheet = getLayoutInflater().inflate(R.layout.bottom_sheet,null);
        LinearLayout layout = (LinearLayout) bottomSheet.findViewById(R.id.llBottom);

        if(darkMode) {
            layout.setBackgroundColor(Color.rgb(50,50,50));
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(bottomSheet);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView header = (TextView) bottomSheet.findViewById(R.id.tvHeader);
        header.setText(getString(R.string.ExportStudentList));
        header.setTextColor(Color.rgb(130, 130, 130));

        TextView description = (TextView) bottomSheet.findViewById(R.id.tvDescription);
        description.setVisibility(View.VISIBLE);
        description.setText(getString(R.string.ClassListExportMessage));
        description.setTextColor(Color.rgb(130,130,130));

        // Option 1 = Teacher Aide
        if(taPresent) {
            LinearLayout ll1 = (LinearLayout) bottomSheet.findViewById(R.id.ll1);
            ll1.setVisibility(View.VISIBLE);
            TextView tvOption1 = (TextView) bottomSheet.findViewById(R.id.tvOption1);
            tvOption1.setText(getString(R.string.ExportToTeacherAide));
            if(darkMode) {
                tvOption1.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
            }
            tvOption1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // find out which optional columns have data
                    boolean hasPhones = false;
                    boolean hasEmails = false;
                    boolean hasGuardian1 = false;
                    boolean hasGuardian2 = false;

                    // A column is included for every student if any student has a value in it;
                    // records stop being read once all four are found. A student without an sInfo
                    // record reads as " ,,,,,,, ", which is empty in atoms 1 to 6.
                    for(int i = 0; i < studentCount; i++) {
                        if(!hasPhones || !hasEmails || !hasGuardian1 || !hasGuardian2) {
                            String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                            if(!studentInfo[3].equals("")) {
                                hasPhones = true;
                            }
                            if(!studentInfo[4].equals("")) {
                                hasEmails = true;
                            }
                            if(!studentInfo[5].equals("")) {
                                hasGuardian1 = true;
                            }
                            if(!studentInfo[6].equals("")) {
                                hasGuardian2 = true;
                            }
                        }
                    }

                    // Example: the record " ,Ann,Lee,a1,a1,g1,, " with every column but the last
                    // enabled gives the line " ,Ann,Lee,a1,a1,g1, ".
                    String studentData = "";
                    for(int i = 0; i < studentCount; i++) {
                        String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                        if(i > 0) {
                            studentData += "\n"; // one student per line
                        }
                        studentData += " ,";
                        studentData += studentInfo[1]+",";
                        studentData += studentInfo[2]+",";
                        if(hasPhones) {
                            studentData += studentInfo[3] + ",";
                        }
                        if(hasEmails) {
                            studentData += studentInfo[4] + ",";
                        }
                        if(hasGuardian1) {
                            studentData += studentInfo[5] + ",";
                        }
                        if(hasGuardian2) {
                            studentData += studentInfo[6] + ",";
                        }
                        studentData += " "; // pads last element with space
                    }
                    ComponentName cn = new ComponentName("com.apps.ips.teacheraidepro3","com.apps.ips.teacheraidepro3.ImportCSVView");
                    Intent playIntent = new Intent(Intent.ACTION_SEND);
                    playIntent.putExtra("scale",density);
                    playIntent.putExtra("deviceType",deviceType);
                    playIntent.putExtra("market",market);
                    playIntent.putExtra("darkMode", darkMode);
                    playIntent.putExtra("fromAnotherApp",true);
                    playIntent.putExtra("otherAppData",studentData);
                    playIntent.setComponent(cn);
                    startActivity(playIntent);
                }
            });
        }

        // Option 2 = Random Student
        if(rsbPresent) {
            LinearLayout ll2 = (LinearLayout) bottomSheet.findViewById(R.id.ll2);
            ll2.setVisibility(View.VISIBLE);
            TextView tvOption2 = (TextView) bottomSheet.findViewById(R.id.tvOption2);
            tvOption2.setText(getString(R.string.ExportToRandomStudent));
            if(darkMode) {
                tvOption2.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
            }
            tvOption2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // find out whether the optional column has data
                    boolean hasEmails = false;
                    // For this target only atom 3 is an optional column, included when any student
                    // has it.
                    for(int i = 0; i < studentCount; i++) {
                        if(hasEmails == false) {
                            String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                            if (!studentInfo[3].equals("")) {
                                hasEmails = true;
                            }
                        }
                    }

                    String studentData = "";
                    for(int i = 0; i < studentCount; i++) {
                        String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                        if(i > 0) {
                            studentData += "\n"; // one student per line
                        }
                        studentData += " ,";
                        studentData += studentInfo[1]+",";
                        studentData += studentInfo[2]+",";
                        if(hasEmails) {
                            studentData += studentInfo[3] + ",";
                        }
                        studentData += " "; // pads last element with space
                    }
                    ComponentName cn = new ComponentName("com.apps.ips.randomstudent3","com.apps.ips.randomstudent3.ImportCSVView");
                    Intent playIntent = new Intent(Intent.ACTION_SEND);
                    playIntent.putExtra("scale",density);
                    playIntent.putExtra("deviceType",deviceType);
                    playIntent.putExtra("market",market);
                    playIntent.putExtra("darkMode", darkMode);

                    playIntent.putExtra("fromAnotherApp",true);
                    playIntent.putExtra("otherAppData",studentData);
                    playIntent.setComponent(cn);
                    startActivity(playIntent);
                }
            });
        }

        // Option 3 = Rubric Scorer
        if(rsPresent) {
            LinearLayout ll3 = (LinearLayout) bottomSheet.findViewById(R.id.ll3);
            ll3.setVisibility(View.VISIBLE);
            TextView tvOption3 = (TextView) bottomSheet.findViewById(R.id.tvOption3);
            tvOption3.setText(getString(R.string.ExportToRubricScorer));
            if(darkMode) {
                tvOption3.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
            }
            tvOption3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // find out which optional columns have data
                    boolean hasPhones = false;
                    boolean hasEmails = false;
                    boolean hasGuardian1 = false;
                    boolean hasGuardian2 = false;

                    // Same column rules and line format as option 1, sent to the third companion
                    // package.
                    for(int i = 0; i < studentCount; i++) {
                        if(!hasPhones || !hasEmails || !hasGuardian1 || !hasGuardian2) {
                            String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                            if(!studentInfo[3].equals("")) {
                                hasPhones = true;
                            }
                            if(!studentInfo[4].equals("")) {
                                hasEmails = true;
                            }
                            if(!studentInfo[5].equals("")) {
                                hasGuardian1 = true;
                            }
                            if(!studentInfo[6].equals("")) {
                                hasGuardian2 = true;
                            }
                        }
                    }

                    String studentData = "";
                    for(int i = 0; i < studentCount; i++) {
                        String[] studentInfo = prefs.getString("sInfo" + classFirstNames[i] + classLastNames[i] + classUserIds[i], " ,,,,,,, ").split(",");
                        if(i > 0) {
                            studentData += "\n"; // one student per line
                        }
                        studentData += " ,";
                        studentData += studentInfo[1]+",";
                        studentData += studentInfo[2]+",";
                        if(hasPhones) {
                            studentData += studentInfo[3] + ",";
                        }
                        if(hasEmails) {
                            studentData += studentInfo[4] + ",";
                        }
                        if(hasGuardian1) {
                            studentData += studentInfo[5] + ",";
                        }
                        if(hasGuardian2) {
                            studentData += studentInfo[6] + ",";
                        }
                        studentData += " "; // pads last element with space
                    }
                    ComponentName cn = new ComponentName("com.apps.ips.rubricscorer2","com.apps.ips.rubricscorer2.ImportCSVView");
                    Intent playIntent = new Intent(Intent.ACTION_SEND);
                    playIntent.putExtra("scale",density);
                    playIntent.putExtra("deviceType",deviceType);
                    playIntent.putExtra("market",market);
                    playIntent.putExtra("darkMode", darkMode);

                    playIntent.putExtra("fromAnotherApp",true);
                    playIntent.putExtra("otherAppData",studentData);
                    playIntent.setComponent(cn);
                    startActivity(playIntent);
                }
            });
        }

        // Option 4 = all other teacher apps
        LinearLayout ll4 = (LinearLayout) bottomSheet.findViewById(R.id.ll4);
        // Always shown, whether or not any companion package is installed.
        ll4.setVisibility(View.VISIBLE);
        TextView tvOption4 = (TextView) bottomSheet.findViewById(R.id.tvOption4);
        if(darkMode) {
            tvOption4.setTextColor(ContextCompat.getColor(this,R.color.ToolBarColorDark));
        }
        tvOption4.setText(getString(R.string.OtherTeacherApps));
        tvOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Intent intent = new Intent(ManageStudents.this, OtherApps.class);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("darkMode", darkMode);

                startActivity(intent);
            }
        });

        // Display one cancel item
        TextView tvCancel = (TextView) bottomSheet.findViewById(R.id.tvCancel);
        tvCancel.setText(getString(R.string.Cancel));
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setTypeface(null, Typeface.BOLD);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // On wide screens, limit the bottom sheet width
        if (screenWidthDp > 500) {
            int desiredWidth = (int) (500 * density);
            dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Item ids 0 to 3 are the positions in which the entries are added, and the listener
     * dispatches on them to switch class, rename, export or clear the class.
     */
    public void classMorePopup(View v) {
        PopupMenu classMorePopup = new PopupMenu(this,v);

        classMorePopup.getMenu().add(0, 0, 0, getString(R.string.ChangeClass));
        classMorePopup.getMenu().add(0, 1, 0, getString(R.string.EditClassNames));
        classMorePopup.getMenu().add(0, 2, 0, getString(R.string.ExportClassLists));
        classMorePopup.getMenu().add(0, 3, 0, getString(R.string.RemoveAllStudents));

        // show the export item in red
        MenuItem exportItem = classMorePopup.getMenu().getItem(2);
        SpannableString exportTitle = new SpannableString(getString(R.string.ExportClassLists));
        exportTitle.setSpan(new ForegroundColorSpan(Color.RED), 0, exportTitle.length(), 0);
        exportItem.setTitle(exportTitle);

        classMorePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    selectClassPopup(classNameLabel);
                }
                if(item.getItemId() == 1) {
                    showEditClassNameDialog();
                }
                if(item.getItemId() == 2) {
                    showExportDialog();
                }
                if(item.getItemId() == 3) {
                    showDeleteClassStudentsDialog();
                }
                return true;
            }
        });
        classMorePopup.show();
    }

    /**
     * Move Up and Move Down appear only where a neighbor exists: a lone student gets neither, the
     * first row only Move Down, the last row only Move Up. For index 0 of 5 the items are Edit,
     * Move Down, Copy, Remove. Because ids are positions in these varying arrays, the click
     * handler compares item titles with the string resources instead.
     */
    public void showStudentMenu(View v, final int index) {

        // menu items depend on the position of the student in the list
        PopupMenu studentMorePopup = new PopupMenu(this,v);
        String[] menuItems;
        if(studentCount == 1){
            menuItems = new String[]{getString(R.string.EditStudentInfo),getString(R.string.CopyToAnotherClass),getString(R.string.Remove)};
        } else if(index == 0){
            menuItems = new String[]{getString(R.string.EditStudentInfo),getString(R.string.MoveDown),getString(R.string.CopyToAnotherClass),getString(R.string.Remove)};
        } else  if(index == studentCount-1){
            menuItems = new String[]{getString(R.string.EditStudentInfo),getString(R.string.MoveUp),getString(R.string.CopyToAnotherClass),getString(R.string.Remove)};
        } else {
            menuItems = new String[]{getString(R.string.EditStudentInfo),getString(R.string.MoveUp),getString(R.string.MoveDown),getString(R.string.CopyToAnotherClass),getString(R.string.Remove)};
        }
        for (int i=0; i<menuItems.length; i++) {
            studentMorePopup.getMenu().add(0, i, 0, menuItems[i]);
        }

        studentMorePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getTitle().toString().equals(getString(R.string.EditStudentInfo))){
                    Intent intent = new Intent(ManageStudents.this, EditStudent.class);
                    intent.putExtra("scale",density);
                    intent.putExtra("deviceType",deviceType);
                    intent.putExtra("classInt", currentClass);
                    intent.putExtra("market",market);
                    intent.putExtra("newStudent",false);
                    intent.putExtra("darkMode", darkMode);
                    intent.putExtra("loadNameString",classFirstNames[index]+classLastNames[index]+classUserIds[index]);
                    startActivity(intent);
                }
                if(item.getTitle().toString().equals(getString(R.string.MoveUp))){
                    moveClassStudentUp(index);
                }
                if(item.getTitle().toString().equals(getString(R.string.MoveDown))){
                    moveClassStudentDown(index);
                }
                if(item.getTitle().toString().equals(getString(R.string.CopyToAnotherClass))){
                    showCopyToClassDialog(index);
                }
                if(item.getTitle().toString().equals(getString(R.string.Remove))){
                    showRemoveStudentDialog(index);
                }
                return true;
            }
        });
        studentMorePopup.show();
    }

    // Creates views for rows that have not been built yet
    public void rebuildStudentViews() {

        // Grows the view pools to the current counts and never removes rows. After a roster
        // shrinks, the extra views stay built but filterAndRender does not attach them. Example:
        // classRowsBuilt 5 and studentCount 7 builds rows 5 and 6, then sets classRowsBuilt to 7.
        // It must run before filterAndRender whenever a count may have grown, or filterAndRender
        // would reach views that do not exist yet.
        int nameFieldWidth;
        if (screenWidthDp < 480) {
            nameFieldWidth = screenWidthPx * 1 / 2 - (int)(40 * density);
        } else if (screenWidthDp < 820) {
            nameFieldWidth = screenWidthPx * 2 / 5 - (int)(40 * density);
        } else {
            nameFieldWidth = screenWidthPx / 4 - (int)(40 * density);
        }

        if(studentCount > classRowsBuilt) {
            for(int i = classRowsBuilt; i < studentCount; i++) {

                classTextLayouts[i] = new LinearLayout(this);
                classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);

                classMoreIcons[i] = new ImageView(this);
                classMoreIcons[i].setImageResource(R.drawable.vector_more_vert);
                classMoreIcons[i].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
                classMoreIcons[i].setBackgroundResource(selectableBackground.resourceId);
                // The tint is picked by darkMode, as in buildInitialViews.
                classMoreIcons[i].setColorFilter(ContextCompat.getColor(this,darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                final int index = i;
                classMoreIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStudentMenu(classMoreIcons[index],index);
                    }
                });

                classLastNameViews[i] = new TextView(this);
                classLastNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                classLastNameViews[i].setWidth(nameFieldWidth);
                classLastNameViews[i].setPadding(spacingPx*2, spacingPx, spacingPx, 0);

                classFirstNameViews[i] = new TextView(this);
                classFirstNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                classFirstNameViews[i].setWidth(nameFieldWidth);
                classFirstNameViews[i].setPadding(spacingPx * 4, 0, spacingPx, 0);

                classUserIdViews[i] = new TextView(this);
                classUserIdViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp - 3);
                classUserIdViews[i].setWidth(nameFieldWidth);
                classUserIdViews[i].setPadding(spacingPx * 4, 0, spacingPx, spacingPx);

                if(darkMode) {
                    classLastNameViews[i].setTextColor(Color.rgb(240,240,240));
                    classFirstNameViews[i].setTextColor(Color.rgb(240,240,240));
                    classUserIdViews[i].setTextColor(Color.rgb(210,210,210));
                } else {
                    classLastNameViews[i].setTextColor(Color.rgb(60,60,60));
                    classFirstNameViews[i].setTextColor(Color.rgb(60,60,60));
                    classUserIdViews[i].setTextColor(Color.rgb(100,100,100));
                }

                classTextLayouts[i].addView(classLastNameViews[i]);
                classTextLayouts[i].addView(classFirstNameViews[i]);
                classTextLayouts[i].addView(classUserIdViews[i]);

                classRowViews[i] = new LinearLayout(this);
                classRowViews[i].setOrientation(LinearLayout.HORIZONTAL);
                classRowViews[i].setGravity(Gravity.CENTER_VERTICAL);
                classRowViews[i].setPadding(0, 0, 0, spacingPx);

                classRowViews[i].addView(classTextLayouts[i]);
                classRowViews[i].addView(classMoreIcons[i]);
            }
            classRowsBuilt = studentCount;
        }

        int allNameFieldWidth;
        if (screenWidthDp < 480) {
            allNameFieldWidth = screenWidthPx * 1 / 2 - (int)(70 * density);
        } else if (screenWidthDp < 820) {
            allNameFieldWidth = screenWidthPx * 2 / 5 - (int)(70 * density);
        } else {
            allNameFieldWidth = screenWidthPx / 4 - (int)(70 * density);
        }
        // The same growth rule applies to the master rows, built with the wider 70 dp icon
        // reserve.
        if(allStudentSize > allRowsBuilt) {
            for(int j = allRowsBuilt; j < allStudentSize; j++) {

                allStudentTextLayouts[j] = new LinearLayout(this);
                allStudentTextLayouts[j].setOrientation(LinearLayout.VERTICAL);

                allLastNameViews[j] = new TextView(this);
                allLastNameViews[j].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                allLastNameViews[j].setPadding(spacingPx * 2, spacingPx, spacingPx, 0);
                allLastNameViews[j].setWidth(allNameFieldWidth);

                allFirstNameViews[j] = new TextView(this);
                allFirstNameViews[j].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                allFirstNameViews[j].setPadding(spacingPx * 4, 0, spacingPx, 0);
                allFirstNameViews[j].setWidth(allNameFieldWidth);

                allUserIdViews[j] = new TextView(this);
                allUserIdViews[j].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp - 3);
                allUserIdViews[j].setPadding(spacingPx * 4, 0, spacingPx, spacingPx);

                allStudentTextLayouts[j].addView(allLastNameViews[j]);
                allStudentTextLayouts[j].addView(allFirstNameViews[j]);
                allStudentTextLayouts[j].addView(allUserIdViews[j]);

                allStudentRows[j] = new LinearLayout(this);
                allStudentRows[j].setOrientation(LinearLayout.HORIZONTAL);
                allStudentRows[j].setGravity(Gravity.CENTER_VERTICAL);
                allStudentRows[j].setPadding(0,0,0,spacingPx);

                allDeleteIcons[j] = new ImageView(this);
                allDeleteIcons[j].setImageResource(R.drawable.vector_delete);
                allDeleteIcons[j].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
                if(darkMode) {
                    allDeleteIcons[j].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
                } else {
                    allDeleteIcons[j].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                }

                final int index = j;
                allDeleteIcons[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteStudent(index);
                    }
                });
                allArrowIcons[j] = new ImageView(this);
                allArrowIcons[j].setImageResource(R.drawable.vector_arrow_right);
                allArrowIcons[j].setPadding(spacingPx,spacingPx,spacingPx,spacingPx);
                if(darkMode) {
                    allArrowIcons[j].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColorDark), PorterDuff.Mode.MULTIPLY);
                } else {
                    allArrowIcons[j].setColorFilter(ContextCompat.getColor(this,R.color.ToolBarColor), PorterDuff.Mode.MULTIPLY);
                }
                final int index2 = j;
                allArrowIcons[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (studentCount < maxClassStudents) {
                            addStudentToClass(index2);
                        } else {
                            showAlert(getString(R.string.Alert),getString(R.string.MaxMessage));
                        }
                    }
                });

                allStudentRows[j].addView(allDeleteIcons[j]);
                allStudentRows[j].addView(allStudentTextLayouts[j]);
                allStudentRows[j].addView(allArrowIcons[j]);
            }
            allRowsBuilt = allStudentSize;
        }
    }

    // Bubble sorts the master roster by first name, then by last name
    public void sortAllStudents(){

        // Bubble sort swaps only strictly greater neighbors, so it is stable. Sorting by first
        // name and then by last name leaves the roster ordered by last name, with first names
        // breaking ties. Example: Bo Lee, Al Lee, Cy Ang becomes Al Lee, Bo Lee, Cy Ang, then Cy
        // Ang, Al Lee, Bo Lee. Ids move with their names, and the stored string keeps its own
        // order.
        Collator thisCollator = Collator.getInstance();
        boolean greaterThanFound = false;
        do {
            greaterThanFound = false;
            for(int i = 0; i < allStudentSize-1; i++ ) {
                if( thisCollator.compare(allFirstNames[i],allFirstNames[i+1]) > 0){
                    String pName = allFirstNames[i+1];
                    allFirstNames[i+1] = allFirstNames[i];
                    allFirstNames[i] = pName;
                    pName = allLastNames[i+1];
                    allLastNames[i+1] = allLastNames[i];
                    allLastNames[i] = pName;
                    pName = allUserIds[i+1];
                    allUserIds[i+1] = allUserIds[i];
                    allUserIds[i] = pName;
                    greaterThanFound = true;
                }
            }
        } while(greaterThanFound);


        // Each loop repeats until a full pass makes no swap. Comparisons use the Collator for the
        // default locale, so accents and case order as that locale defines.
        do {
            greaterThanFound = false;
            for(int i = 0; i < allStudentSize-1; i++ ) {
                if( thisCollator.compare(allLastNames[i],allLastNames[i+1]) > 0){
                    String name = allFirstNames[i+1];
                    allFirstNames[i+1] = allFirstNames[i];
                    allFirstNames[i] = name;
                    name = allLastNames[i+1];
                    allLastNames[i+1] = allLastNames[i];
                    allLastNames[i] = name;
                    name = allUserIds[i+1];
                    allUserIds[i+1] = allUserIds[i];
                    allUserIds[i] = name;
                    greaterThanFound = true;
                }
            }
        } while(greaterThanFound);

    }

    /**
     * Renames the current class only. Commas typed by the user are stored as "*!" so they cannot
     * split the saved list. Every save rewrites all maxClasses names in the format loadClassNames
     * parses. Example: "Math, P1" is stored as "Math*! P1" and shown again with its comma.
     */
    public void showEditClassNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.EditClassNames));

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(spacingPx*2,spacingPx,spacingPx*2,spacingPx);

        int fieldWidth = (int)(180*density);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(fieldWidth);
        input.setText(classNames[currentClass].replace("*!", ","));
        input.setHint(getString(R.string.Class) + " " + (currentClass + 1));
        input.setSelection(input.getText().length()); // set cursor at end of text

        ll.addView(input);
        builder.setView(ll);

        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                classNames[currentClass] = input.getText().toString().replace(",", "*!"); // commas are stored as *!
                classNameLabel.setText(classNames[currentClass].replace("*!", ","));

                String saveString = " ,";
                for (int b = 0; b < maxClasses; b++) {
                    saveString += classNames[b] + ",";
                }
                saveString += " ";
                prefsEditor.putString("classNames", saveString);
                prefsEditor.commit();

                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
        // The field takes focus and the keyboard is forced open; both dialog buttons hide it
        // again.
        input.requestFocus();

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Interface callbacks left empty; a grant or a denial causes no further action here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
