/*
 * Drives the cloud settings screen, the student photo screen and the Classroom import against a
 * local test server whose address is handed to the app through the CloudSettings.ROOT system
 * property. Each test starts a fresh server over a temporary Dropbox folder, runs AsyncTask work
 * inline on the calling thread, and registers one Google account. The cloud screen is reached
 * through the settings list, as a user would reach it. Results are checked where they land: in
 * shared preferences, in the server's folder and Drive file list, and in the views, toasts and
 * dialogs.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import hoststubs.CloudStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Dropbox, Drive and Classroom against the stand-in server, through the setting that names it. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final String ACCOUNT = "teacher@school.org";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    CloudStandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // The server keeps its files in this temporary folder and answers for ACCOUNT as the
        // signed-in user.
        server = new CloudStandInServer(folder.newFolder("dropbox"), ACCOUNT);
        // Set before any screen opens, so the app's cloud calls go to the local server.
        System.setProperty(CloudSettings.ROOT, server.root());
        // Background tasks run at once on the calling thread, so each step's effects can be
        // asserted right after it; one test swaps this executor for a list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers ACCOUNT with the Google account type on the shadow AccountManager, where
        // Google credentials look up their selected account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stopStandIn() {
        // Cleared so the property does not carry over into other test classes in the same JVM.
        System.clearProperty(CloudSettings.ROOT);
        server.close();
    }

    static SharedPreferences prefs() {
        return SettingsMainTest.prefs();
    }

    static void idle() {
        // Runs everything posted to the main looper, such as UI updates queued by finished tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<SettingsCloudAccount> openCloud() {
        SettingsMain settings = SettingsMainTest.openSettings();
        // Row 7 of the settings list opens the cloud account screen.
        return SettingsMainTest.start(settings, SettingsMainTest.rows(settings).get(7), SettingsCloudAccount.class);
    }

    /** Plays the browser: the redirect with the state AuthActivity sent out, as Dropbox's sign-in returns it. */
    static void signInToDropbox(SettingsCloudAccount cloud) {
        Intent auth = shadowOf(cloud).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // setup runs AuthActivity's lifecycle, which starts the browser intent read just below.
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        idle();
        // The state parameter carried by the outgoing sign-in URI must come back in the redirect
        // for AuthActivity to accept it.
        Uri browser = shadowOf(authActivity.get()).getNextStartedActivity().getData();
        // The token secret, "dropbox-token", is the value the test later expects stored as
        // "dropboxToken".
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect"
                + "?oauth_token=oauth2:&oauth_token_secret=dropbox-token&uid=7&state=" + browser.getQueryParameter("state"))));
        idle();
    }

    @Test
    public void dropboxAndDriveAreLinkedAndUnlinkedOneAtATime() {
        ActivityController<SettingsCloudAccount> controller = openCloud();
        SettingsCloudAccount cloud = controller.get();
        cloud.dropboxSwitch.setChecked(true);
        signInToDropbox(cloud);
        // Pausing and resuming the cloud screen is where it collects the finished sign-in, as the
        // assertions below expect.
        controller.pause().resume();
        idle();
        assertEquals("dropbox-token", prefs().getString("dropboxToken", null));
        assertEquals(ACCOUNT, cloud.dropboxStatusText.getText().toString());
        // Linking Dropbox creates the four app folders on the server.
        for (String name : new String[]{"UserBackup", "AutoBackup", "CSVImport", "Photos"}) {
            assertTrue(new File(server.dropboxFolder, name).isDirectory());
        }

        // Drive on: Dropbox off, the account chosen, the TeacherNotes folder made.
        cloud.driveSwitch.setChecked(true);
        // Turning Drive on turns Dropbox off and clears its token before the account chooser has
        // answered.
        assertFalse(cloud.dropboxSwitch.isChecked());
        assertNull(prefs().getString("dropboxToken", null));
        Intent chooser = shadowOf(cloud).getNextStartedActivityForResult().intent;
        // Plays the account chooser returning ACCOUNT.
        shadowOf(cloud).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(ACCOUNT, prefs().getString("driveAccountName", null));
        // The server's Drive list holds exactly one item, the TeacherNotes folder.
        assertEquals(1, server.driveFiles.size());
        assertEquals("TeacherNotes", server.driveFiles.get(0).get("name").getAsString());

        // Unlinked and linked again, the folder is found, not made twice.
        cloud.driveSwitch.setChecked(false);
        assertNull(prefs().getString("driveAccountName", null));
        cloud.driveSwitch.setChecked(true);
        chooser = shadowOf(cloud).getNextStartedActivityForResult().intent;
        shadowOf(cloud).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Still one file: linking again found the existing folder.
        assertEquals(1, server.driveFiles.size());

        // Dropbox on again turns Drive off; Dropbox off removes its token.
        cloud.dropboxSwitch.setChecked(true);
        // The exclusion also holds the other way: checking Dropbox unchecks Drive and drops the
        // Drive account name.
        assertFalse(cloud.driveSwitch.isChecked());
        assertNull(prefs().getString("driveAccountName", null));
        signInToDropbox(cloud);
        controller.pause().resume();
        idle();
        cloud.dropboxSwitch.setChecked(false);
        assertNull(prefs().getString("dropboxToken", null));
        assertEquals(cloud.getString(R.string.NoAccountSelected), cloud.dropboxStatusText.getText().toString());
    }

    /** Drive turned on while Dropbox's set-up task waits for the network: the task still ends. */
    @Test
    public void driveTurnedOnDuringTheDropboxSetUp() {
        // A stored token makes the screen start the Dropbox set-up task when it opens.
        prefs().edit().putString("dropboxToken", "dropbox-token").commit();
        List<Runnable> pending = new ArrayList<>();
        // Replaces the inline executor from the @Before method, so the task is held in the list
        // until Drive has been switched on.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        SettingsCloudAccount cloud = openCloud().get();
        cloud.driveSwitch.setChecked(true);
        // The held tasks run only now, after the switch, and must still create the folders.
        pending.forEach(Runnable::run);
        idle();
        assertTrue(new File(server.dropboxFolder, "Photos").isDirectory());
    }

    @Test
    public void aSavedPhotoIsUploadedToDropbox() throws Exception {
        new StudentPhotosTest().forgetFileProviderRoots();
        prefs().edit().putString("dropboxToken", "dropbox-token").commit();
        // One roster entry whose three fields name the photo: Ann, Lee and 1 give Ann_Lee_1.jpg.
        StudentPhotos photos = StudentPhotosTest.open(" ,Ann,Lee,1, ", false);
        StudentPhotosTest.camera(photos, 0, 0);
        idle();
        File uploaded = new File(server.dropboxFolder, "Photos/Ann_Lee_1.jpg");
        assertTrue(uploaded.isFile());
        // A byte count equal to the local photo's shows the whole file was uploaded.
        assertEquals(StudentPhotosTest.photo(photos, "Ann_Lee_1.jpg").length(), uploaded.length());
    }

    /** Courses, two pages of students and their guardians come from Classroom into the roster. */
    @Test
    public void aClassroomCourseIsImportedIntoTheRosterAndTheClass() {
        // Only the active course should be offered; the archived one is there to be left out.
        server.addCourse("c1", "Biology", "ACTIVE");
        server.addCourse("c2", "Old Class", "ARCHIVED");
        // The comma in "Al, Jr" must not split fields; the expected roster stores the name as "Al
        // Jr".
        server.addStudent("c1", "u1", "Al, Jr", "Ng", "al@school.org", "mom@home.org", "dad@home.org");
        server.addStudent("c1", "u2", "Bea", "Ode", "bea@school.org");
        server.addStudent("c1", "u3", "Cy", "Pru", "cy@school.org", "gran@home.org");
        // One student is already in the master list: Bo Li's three fields plus three imported
        // students of three fields each give the 12 that the pattern below counts.
        ManageStudentsTest.put("allStudentsList", " ,Bo,Li,8, ");
        ManageStudents roster = ManageStudentsTest.openRoster().get();
        // No account is stored yet, so this click opens the Classroom settings screen, where the
        // switch links ACCOUNT.
        roster.classroomRow.performClick();
        SettingsGoogleClassroom settings = ManageStudentsTest.next(roster, SettingsGoogleClassroom.class);
        settings.classroomSwitch.setChecked(true);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // A fresh roster screen, with the account now stored, fetches the courses instead.
        roster = ManageStudentsTest.openRoster().get();
        roster.classroomRow.performClick();
        idle();
        ManageStudentsTest.pick("Biology");
        idle();
        // Each student contributes first name, last name and email, in the server's order across
        // both pages.
        assertEquals(" ,Al Jr,Ng,al@school.org,Bea,Ode,bea@school.org,Cy,Pru,cy@school.org, ",
                prefs().getString("classStudentNames0", null));
        assertTrue(prefs().getString("allStudentsList", "").matches(" ,(.*,){12} "));
        // The info key is first name, last name and email run together. The entry repeats the
        // student email and then lists both guardians.
        assertEquals(" ,Al Jr,Ng,al@school.org,al@school.org,mom@home.org,dad@home.org, ",
                prefs().getString("sInfoAl JrNgal@school.org", null));
    }

    /** No network, no account chosen, and a teacher with no active course each get their answer. */
    @Test
    public void classroomErrorPathsAreReported() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the network can be put back for the rest of the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ManageStudents roster = ManageStudentsTest.openRoster().get();
        roster.classroomRow.performClick();
        // With no active network, the click stops at a toast before any account check.
        assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back and no account stored, the click leads to the Classroom settings
        // screen.
        roster.classroomRow.performClick();
        assertEquals(SettingsGoogleClassroom.class.getName(),
                shadowOf(roster).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putString("classRoomAccountName", ACCOUNT).commit();
        // Only an archived course exists, so the account has nothing active to import and a dialog
        // says so.
        server.addCourse("c2", "Old Class", "ARCHIVED");
        roster = ManageStudentsTest.openRoster().get();
        roster.classroomRow.performClick();
        idle();
        assertEquals(roster.getString(R.string.NoGoogleClassesFound),
                ((android.widget.TextView) ManageStudentsTest.dialog().findViewById(android.R.id.message)).getText().toString());
    }
}
