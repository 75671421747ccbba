/*
 * Robolectric tests of the roster screen, ManageStudents, and the EditStudent and
 * SettingsGoogleClassroom screens it opens. They check the strings kept in "UserDB": the master
 * "allStudentsList", each class's "classStudentNamesN", and per-student keys such as "sNotes",
 * "pNotes" and "sInfo". Helpers write and read those strings, build screens from recorded intents,
 * choose popup and list-dialog items by their text, and press dialog buttons, idling the main
 * looper after each. Class import is run against a local CloudStandInServer.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import hoststubs.CloudStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The roster screen, run from TeacherNotes' "Students" entry on lists put into "UserDB". */
@RunWith(RobolectricTestRunner.class)
public class ManageStudentsTest {
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
    }

    /**
     * Takes key, value pairs; an odd count throws on the missing value. All pairs go out in one
     * commit.
     */
    static void put(String... keyValues) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    /**
     * Returns null for a missing key, so tests can assert that a key was removed.
     */
    static String get(String key) {
        return prefs().getString(key, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The controller is returned so tests can replay lifecycle steps or call recreate on it.
     */
    static ActivityController<ManageStudents> openRoster() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        for (Button button : TeacherNotesTest.buttons(main.findViewById(android.R.id.content), new ArrayList<>())) {
            if (button.getText().toString().equals(main.getString(R.string.ManageStudents))) {
                button.performClick();
            }
        }
        return Robolectric.buildActivity(ManageStudents.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Fails unless the next started activity is the expected screen. It then builds that screen
     * from the recorded intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Shows the anchor's popup, then calls its item listener with the first item whose title
     * matches; fails if there is none.
     */
    static void menu(View anchor, String title) {
        anchor.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the item of the latest list dialog that reads label. */
    static void pick(String label) {
        // Items are matched by toString() and clicked through performItemClick, with a null view
        // and id 0.
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail("no item " + label);
    }

    static void positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills fields in order (first, last, id, then the info fields), then clicks every button
     * found on the screen.
     */
    static void save(EditStudent edit, String... values) {
        for (int i = 0; i < values.length; i++) {
            edit.fields[i].setText(values[i]);
        }
        for (Button button : TeacherNotesTest.buttons(edit.findViewById(android.R.id.content), new ArrayList<>())) {
            button.performClick();
        }
    }

    /**
     * The index into the parallel master arrays, or -1 when the name is absent.
     */
    static int row(ManageStudents roster, String firstName) {
        for (int i = 0; i < roster.allStudentSize; i++) {
            if (roster.allFirstNames[i].equals(firstName)) {
                return i;
            }
        }
        return -1;
    }

    /** First names of the master rows shown, in order. */
    static String shown(ManageStudents roster) {
        String names = "";
        // Only rows currently attached to the list layout are named, matched by identity in
        // display order, so rows hidden by the search are left out.
        for (int c = 0; c < roster.studentListLayout.getChildCount(); c++) {
            for (int i = 0; i < roster.allStudentSize; i++) {
                if (roster.allStudentRows[i] == roster.studentListLayout.getChildAt(c)) {
                    names += roster.allFirstNames[i] + " ";
                }
            }
        }
        return names.trim();
    }

    @Test
    public void newStudentFromTheFabJoinsRosterClassAndInfo() {
        ActivityController<ManageStudents> controller = openRoster();
        ManageStudents roster = controller.get();
        roster.addFab.performClick();
        roster.addFab.performClick();
        EditStudent edit = next(roster, EditStudent.class);
        // The comma typed into the first name is dropped before saving. The info list stores the
        // six fields plus one more empty field.
        save(edit, "A,nn", "Lee", "7", "a@x", "p@x", "");
        assertTrue(edit.isFinishing());
        assertEquals(" ,Ann,Lee,7, ", get("allStudentsList"));
        assertEquals(" ,Ann,Lee,7, ", get("classStudentNames0"));
        assertEquals(" ,Ann,Lee,7,a@x,p@x,,, ", get("sInfoAnnLee7"));
        // Replaying pause through resume lets onResume refresh the class count label.
        controller.pause().stop().restart().resume();
        assertEquals("1 " + roster.getString(R.string.StudentsLowercase), roster.classCountLabel.getText().toString());

        roster.addFab.performClick();
        roster.addFab.performClick();
        edit = next(roster, EditStudent.class);
        save(edit, "Ann", "Lee", "7");
        // A name already in the master list is refused with a toast.
        assertEquals(edit.getString(R.string.StudentAlreadyInRoster), ShadowToast.getTextOfLatestToast());
        save(edit, "", "", "8");
        assertEquals(edit.getString(R.string.StudentNameNeeded), ShadowToast.getTextOfLatestToast());
        // After the refused saves, EditStudent stays open and the master list is unchanged.
        assertFalse(edit.isFinishing());
        assertEquals(" ,Ann,Lee,7, ", get("allStudentsList"));
    }

    @Test
    public void classRowMenuEditsMovesCopiesAndRemoves() {
        // Ann and Bo are both in class 0, and Ann has student notes, parent notes and info.
        put("allStudentsList", " ,Ann,Lee,7,Bo,Li,8, ", "classStudentNames0", " ,Ann,Lee,7,Bo,Li,8, ",
                "sNotes0AnnLee7", " ,1000,hi,P, ", "pNotes0AnnLee7", " ,1000,call, ",
                "sInfoAnnLee7", " ,Ann,Lee,7,a@x,p@x,q@x,, ");
        ActivityController<ManageStudents> controller = openRoster();
        ManageStudents roster = controller.get();
        menu(roster.classMoreIcons[0], roster.getString(R.string.CopyToAnotherClass));
        // "Class 2" is class index 1. The copy also copies Ann's student notes under class 1's
        // key.
        pick("Class 2");
        assertEquals(" ,Ann,Lee,7, ", get("classStudentNames1"));
        assertEquals(" ,1000,hi,P, ", get("sNotes1AnnLee7"));
        // Moving Ann down swaps her with Bo in the stored class list.
        menu(roster.classMoreIcons[0], roster.getString(R.string.MoveDown));
        assertEquals(" ,Bo,Li,8,Ann,Lee,7, ", get("classStudentNames0"));
        menu(roster.classMoreIcons[1], roster.getString(R.string.MoveUp));
        assertEquals(" ,Ann,Lee,7,Bo,Li,8, ", get("classStudentNames0"));

        menu(roster.classMoreIcons[0], roster.getString(R.string.EditStudentInfo));
        EditStudent edit = next(roster, EditStudent.class);
        assertEquals("Ann", edit.fields[0].getText().toString());
        assertEquals("q@x", edit.fields[5].getText().toString());
        // Renaming to Anne rewrites every list the student is in and moves each per-student key to
        // the new name, deleting the old ones.
        save(edit, "Anne");
        assertEquals(" ,Anne,Lee,7,Bo,Li,8, ", get("allStudentsList"));
        assertEquals(" ,Anne,Lee,7,Bo,Li,8, ", get("classStudentNames0"));
        assertEquals(" ,Anne,Lee,7, ", get("classStudentNames1"));
        assertEquals(" ,1000,hi,P, ", get("sNotes1AnneLee7"));
        assertEquals(" ,1000,call, ", get("pNotes0AnneLee7"));
        assertEquals(" ,Anne,Lee,7,a@x,p@x,q@x,, ", get("sInfoAnneLee7"));
        assertNull(get("sNotes0AnnLee7"));
        assertNull(get("sInfoAnnLee7"));

        controller.pause().stop().restart().resume();
        // Remove asks first; on confirmation Anne leaves only class 0 and loses her class 0 notes,
        // while her class 1 copy stays.
        menu(roster.classMoreIcons[0], roster.getString(R.string.Remove));
        positive();
        assertEquals(" ,Bo,Li,8, ", get("classStudentNames0"));
        assertNull(get("sNotes0AnneLee7"));
        assertEquals(" ,1000,hi,P, ", get("sNotes1AnneLee7"));
    }

    @Test
    public void masterRowArrowAddsAndDeleteAsksWhenInClasses() {
        // Cy is in no class. Bo is in classes 0 and 1 and has notes in class 1.
        put("allStudentsList", " ,Cy,Wu,9,Bo,Li,8,Ann,Lee,7, ", "classStudentNames0", " ,Bo,Li,8, ",
                "classStudentNames1", " ,Bo,Li,8, ", "sNotes1BoLi8", " ,1000,hi,P, ");
        ManageStudents roster = openRoster().get();
        // The arrow appends Ann to the current class, class 0.
        roster.allArrowIcons[row(roster, "Ann")].performClick();
        assertEquals(" ,Bo,Li,8,Ann,Lee,7, ", get("classStudentNames0"));
        // Cy is in no class, so the delete acts at once. Bo's delete waits for the dialog's first
        // option.
        roster.allDeleteIcons[row(roster, "Cy")].performClick();
        assertEquals(" ,Bo,Li,8,Ann,Lee,7, ", get("allStudentsList"));
        roster.allDeleteIcons[row(roster, "Bo")].performClick();
        assertEquals(" ,Bo,Li,8,Ann,Lee,7, ", get("allStudentsList"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOption1).performClick();
        // Confirming removes Bo from the master list and from both classes, and deletes his notes.
        // The emptied class remains as " , ".
        assertEquals(" ,Ann,Lee,7, ", get("allStudentsList"));
        assertEquals(" ,Ann,Lee,7, ", get("classStudentNames0"));
        assertEquals(" , ", get("classStudentNames1"));
        assertNull(get("sNotes1BoLi8"));

        // A class of 200 takes no more: neither the arrow nor the New Student button adds.
        String full = " ,";
        for (int i = 0; i < 200; i++) {
            full += "S,N," + i + ",";
        }
        put("classStudentNames2", full + " ");
        // currentPeriod selects class index 2, the full class, as the one shown.
        prefs().edit().putInt("currentPeriod", 2).commit();
        roster = openRoster().get();
        roster.allArrowIcons[row(roster, "Ann")].performClick();
        idle();
        assertEquals(full + " ", get("classStudentNames2"));
        roster.addFab.performClick();
        roster.addFab.performClick();
        // With the class full, no EditStudent is started and a toast says so.
        assertNull(shadowOf(roster).getNextStartedActivity());
        assertEquals(roster.getString(R.string.MaxStudentsReached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersByFirstOrLastNameInAnyCase() {
        put("allStudentsList", " ,Ann,Lee,7,Bo,Li,8,Cy,Wu,9, ");
        ManageStudents roster = openRoster().get();
        // The match is case-insensitive and applies to first or last names. "l" matches Lee and
        // Li, but neither Cy nor Wu.
        roster.searchField.setText("LEE");
        assertEquals("Ann", shown(roster));
        roster.searchField.setText("bO");
        assertEquals("Bo", shown(roster));
        roster.searchField.setText("l");
        assertEquals("Ann Bo", shown(roster));
        // Adding refreshes the list with the typed text as it stands.
        roster.searchField.setText("Ann");
        roster.allArrowIcons[row(roster, "Ann")].performClick();
        assertEquals("Ann", shown(roster));
    }

    @Test
    public void classLabelSwitchesWithPremiumAndClassMenuRenamesClearsExports() {
        put("classStudentNames0", " ,Ann,Lee,7, ", "classStudentNames1", " ,Bo,Li,8, ", "sNotes0AnnLee7", " ,1,a,P, ");
        ManageStudents roster = openRoster().get();
        // Without premium, the class label's dialog leads to the purchase screen, and the
        // visible-classes bar is hidden.
        roster.classNameLabel.performClick();
        positive();
        assertEquals(SettingsInAppPurchase.class.getName(),
                shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, roster.visibleClassesSeekBar.getVisibility());

        prefs().edit().putBoolean("hasPremium", true).commit();
        roster = openRoster().get();
        // With premium, the class label opens a popup of class names that switches the shown
        // class.
        menu(roster.classNameLabel, "Class 2");
        assertEquals("Class 2", roster.classNameLabel.getText().toString());
        assertEquals("Bo", roster.classFirstNames[0]);
        // The class "more" icon is taken by position, as the label parent's second child.
        View moreIcon = ((ViewGroup) roster.classNameLabel.getParent()).getChildAt(1);
        menu(roster.classNameLabel, "Class 1");

        menu(moreIcon, roster.getString(R.string.EditClassNames));
        ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        // The first EditText inside the AlertDialog's custom frame holds the current class's name.
        EditText input = (EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        input.setText("Math, 1");
        positive();
        // A comma in a class name is stored as "*!", so "Math, 1" becomes "Math*! 1".
        assertTrue(get("classNames").startsWith(" ,Math*! 1,Class 2,"));
        assertEquals("Math, 1", roster.classNameLabel.getText().toString());

        // Removing all students deletes class 0's list and its notes. Class 1 is untouched.
        menu(moreIcon, roster.getString(R.string.RemoveAllStudents));
        positive();
        assertNull(get("classStudentNames0"));
        assertNull(get("sNotes0AnnLee7"));
        assertEquals(" ,Bo,Li,8, ", get("classStudentNames1"));

        menu(moreIcon, roster.getString(R.string.ExportClassLists));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOption4).performClick();
        assertEquals(OtherApps.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());

        // Progress 4 means five visible classes, saved when Back is pressed. The default 10 shows
        // the value was written.
        roster.visibleClassesSeekBar.setProgress(4);
        roster.onBackPressed();
        assertEquals(5, prefs().getInt("numberClassesVisible", 10));
    }

    @Test
    public void tipsOpenOnFirstStartAndFromTheMenuAndCloseOnATap() {
        ManageStudents roster = openRoster().get();
        // Tips show on the first start, a tap hides them, and the menu item shows them again.
        assertEquals(View.VISIBLE, roster.tipsOverlay.getVisibility());
        roster.tipsOverlay.performClick();
        assertEquals(View.GONE, roster.tipsOverlay.getVisibility());
        shadowOf(roster).clickMenuItem(R.id.TipsOverlay);
        assertEquals(View.VISIBLE, roster.tipsOverlay.getVisibility());
        // A later opening shows no tips, so the first start was recorded.
        assertFalse(openRoster().get().tipsShowing);
    }

    @Test
    public void classroomAccountIsChosenAndUnlinked() {
        ManageStudents roster = openRoster().get();
        roster.classroomRow.performClick();
        SettingsGoogleClassroom settings = next(roster, SettingsGoogleClassroom.class);
        settings.classroomSwitch.setChecked(true);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The account chooser's result is fed back by hand. The chosen name is saved, and turning
        // the switch off removes it.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "t@x.org"));
        assertEquals("t@x.org", get("classRoomAccountName"));
        settings.classroomSwitch.setChecked(false);
        assertNull(get("classRoomAccountName"));
    }

    /**
     * List rules: ",first,last,id," is matched with its leading comma, so Ann Lee is not found
     * inside JoAnn Lee; a one-student class offers no move; the count is (atoms - 2) / 3.
     */
    @Test
    public void aNameInsideAnotherIsLeftAlone() {
        // Ids are empty, so the master list splits into 8 atoms (" ", Ann, Lee, "", JoAnn, Lee,
        // "", " "), and (8 - 2) / 3 = 2. ",Ann,Lee,," does not occur inside ",JoAnn,Lee,,".
        put("allStudentsList", " ,Ann,Lee,,JoAnn,Lee,, ", "classStudentNames0", " ,Ann,Lee,, ",
                "classStudentNames1", " ,JoAnn,Lee,, ");
        ManageStudents roster = openRoster().get();
        assertEquals("2 " + roster.getString(R.string.StudentsLowercase), roster.masterCountLabel.getText().toString());
        menu(roster.classMoreIcons[0], roster.getString(R.string.CopyToAnotherClass));
        pick("Class 2");
        // Ann is appended after JoAnn, not taken for her.
        assertEquals(" ,JoAnn,Lee,,Ann,Lee,, ", get("classStudentNames1"));
        roster.classMoreIcons[0].performClick();
        // Class 0 has one student, so its menu has three items and no move entries.
        assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        put("classStudentNames1", " ,JoAnn,Lee,, ");
        roster.allDeleteIcons[row(roster, "Ann")].performClick();
        // Ann is removed from the master list and class 0; JoAnn stays in both of her lists.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOption1).performClick();
        assertEquals(" ,JoAnn,Lee,, ", get("allStudentsList"));
        assertEquals(" , ", get("classStudentNames0"));
        assertEquals(" ,JoAnn,Lee,, ", get("classStudentNames1"));
    }

    /** Copy lists every other visible class, also when this class lies past them; a full class takes no more. */
    @Test
    public void copyListsTheVisibleClassesAndSparesAFullOne() {
        String full = " ,";
        for (int i = 0; i < 200; i++) {
            full += "S,N," + i + ",";
        }
        // Class 0 is full, and Ann is in class 2, the current class.
        put("classStudentNames0", full + " ", "classStudentNames2", " ,Ann,Lee,7, ");
        prefs().edit().putInt("currentPeriod", 2).commit();
        ManageStudents roster = openRoster().get();
        // Progress 1 means two visible classes, both lying before this class.
        roster.visibleClassesSeekBar.setProgress(1);
        menu(roster.classMoreIcons[0], roster.getString(R.string.CopyToAnotherClass));
        pick("Class 2");
        assertEquals(" ,Ann,Lee,7, ", get("classStudentNames1"));
        menu(roster.classMoreIcons[0], roster.getString(R.string.CopyToAnotherClass));
        pick("Class 1");
        // Picking the full Class 1 leaves its list unchanged.
        assertEquals(full + " ", get("classStudentNames0"));
    }

    /** A Classroom course comes page after page (two a page at the stand-in), into a class of up to 200. */
    @Test
    public void aClassroomCourseIsImportedWholeUpToAFullClass() throws Exception {
        CloudStandInServer server = new CloudStandInServer(null, CloudTest.ACCOUNT);
        try {
            // CloudSettings.ROOT points the app at the local server. The executor override runs
            // AsyncTasks inline.
            System.setProperty(CloudSettings.ROOT, server.root());
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // The Classroom account is registered with AccountManager under the "com.google"
            // account type.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(CloudTest.ACCOUNT, "com.google"));
            put("classRoomAccountName", CloudTest.ACCOUNT, "allStudentsList", " ,Bo,Li,8, ");
            server.addCourse("c1", "Biology", "ACTIVE");
            String course = " ,";
            for (int i = 0; i < 5; i++) {
                server.addStudent("c1", "u" + i, "S" + i, "N", i + "@x");
                // Each imported student is stored as first name, last name and email in place of
                // the id.
                course += "S" + i + ",N," + i + "@x,";
            }
            ManageStudents roster = openRoster().get();
            roster.classroomRow.performClick();
            idle();
            pick("Biology");
            // All five students arrive in class 0, across several pages.
            assertEquals(course + " ", get("classStudentNames0"));
            roster.allDeleteIcons[row(roster, "Bo")].performClick();
            // Bo is in no class, so he is deleted at once. The master list then holds just the
            // imported students, which shows import adds them there too.
            assertEquals(course + " ", get("allStudentsList"));

            String full = " ,";
            for (int i = 0; i < 198; i++) {
                full += "T,N," + i + ",";
            }
            put("classStudentNames1", full + " ");
            prefs().edit().putInt("currentPeriod", 1).commit();
            roster = openRoster().get();
            roster.classroomRow.performClick();
            idle();
            pick("Biology");
            // 198 students plus S0 and S1 reach 200, so the rest of the course is left out.
            assertEquals(full + "S0,N,0@x,S1,N,1@x, ", get("classStudentNames1"));
        } finally {
            // The property and server are cleared even when an assert fails, so later tests are
            // not affected.
            System.clearProperty(CloudSettings.ROOT);
            server.close();
        }
    }
}
