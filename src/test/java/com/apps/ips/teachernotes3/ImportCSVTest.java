/*
 * Drives both import screens the way a user would and checks what lands in shared preferences.
 * ImportCSVView is reached from the roster's add button. It fills its table from tab-separated
 * clipboard text or from rows passed in by another app, then saves once each column is mapped to a
 * field and a target is picked. ImportCSVAuto is started with a CSV file path and saves into a
 * class chosen from a dialog. The expected values pin the stored formats: blank ends around
 * comma-separated fields, three fields per student in the master list and classes, and an "sInfo"
 * entry keyed by the joined name fields.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.ManageStudentsTest.get;
import static com.apps.ips.teachernotes3.ManageStudentsTest.next;
import static com.apps.ips.teachernotes3.ManageStudentsTest.openRoster;
import static com.apps.ips.teachernotes3.ManageStudentsTest.pick;
import static com.apps.ips.teachernotes3.ManageStudentsTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

/** ImportCSVView (a pasted spreadsheet, or rows sent by another app) and ImportCSVAuto (a CSV file). */
@RunWith(RobolectricTestRunner.class)
public class ImportCSVTest {
    static ImportCSVView openImport() {
        ManageStudents roster = openRoster().get();
        roster.addFab.performClick();
        roster.spreadsheetRow.performClick();
        // next returns the screen the roster started, here the spreadsheet import.
        return next(roster, ImportCSVView.class);
    }

    static void paste(ImportCSVView view, String text) {
        ((ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
        view.loadButton.performClick();
    }

    /** Maps each column in turn to the field named, then saves to the target named. */
    static void save(ImportCSVView view, String target, String... columns) {
        for (int i = 0; i < columns.length; i++) {
            // Column i's header opens a picker, and pick chooses the named field in it.
            view.headerViews[i].performClick();
            pick(columns[i]);
        }
        // Save asks where to put the students; target is the picker entry, such as a class name or
        // "Master list only".
        view.saveButton.performClick();
        pick(target);
    }

    @Test
    public void pastedTableAndAnotherAppsRowsAreSaved() {
        ImportCSVView view = openImport();
        paste(view, "Ann\tLee\ta@x\nBo\tLi\tb@x");
        // cellViews is indexed row first, so row 1, column 0 is Bo.
        assertEquals("Bo", view.cellViews[1][0].getText().toString());
        save(view, "Class 1", "First name", "Last name", "Student email");
        // Each student takes three fields; the third stays empty because no column was mapped to
        // it.
        assertEquals(" ,Ann,Lee,,Bo,Li,, ", get("allStudentsList"));
        assertEquals(" ,Ann,Lee,,Bo,Li,, ", get("classStudentNames0"));
        // The student email lands at index 4 of the info entry, after the leading blank and the
        // three name fields.
        assertEquals(" ,Ann,Lee,,a@x,,,, ", get("sInfoAnnLee"));

        // Rows from another app come one per line, each already in the comma format with blank
        // ends.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), ImportCSVView.class)
                .putExtra("scale", 2f).putExtra("darkMode", false).putExtra("deviceType", "phone")
                .putExtra("byPassIAP", false).putExtra("market", "Google")
                .putExtra("fromAnotherApp", true).putExtra("otherAppData", " ,Cy,Wu, \n ,Di,Ho, ");
        // No activity answers a text/plain ACTION_SEND here, so the screen is started by its
        // class.
        assertTrue(view.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0).isEmpty());
        view = Robolectric.buildActivity(ImportCSVView.class, send).setup().get();
        save(view, "Master list only", "First name", "Last name");
        // Cy Wu and Di Ho are appended after the earlier two, and the class list is left as it
        // was.
        assertEquals(" ,Ann,Lee,,Bo,Li,,Cy,Wu,,Di,Ho,, ", get("allStudentsList"));
        // After a save from another app, the screen starts SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertEquals(" ,Ann,Lee,,Bo,Li,, ", get("classStudentNames0"));
    }

    /** A second paste wider than it is tall; an existing student's info is updated under "sInfo". */
    @Test
    public void secondPasteAndExistingStudentUpdate() {
        // Ann Lee already exists, with student email a@x and first guardian p@x.
        put("allStudentsList", " ,Ann,Lee,, ", "sInfoAnnLee", " ,Ann,Lee,,a@x,p@x,,, ");
        ImportCSVView view = openImport();
        paste(view, "Ann\tLee\tq@x");
        paste(view, "Ann\tLee\tq@x");
        save(view, "Master list only", "First name", "Last name", "Parent 2 email");
        String[] info = get("sInfoAnnLee").split(",");
        // The mapped column fills the empty slot at index 6, and the two stored emails are kept.
        assertEquals("a@x p@x q@x", info[4] + " " + info[5] + " " + info[6]);
        // Nothing is written under the bare name key; the info goes only under the "sInfo" key.
        assertFalse(ManageStudentsTest.prefs().contains("AnnLee"));
        // The existing student is not added a second time.
        assertEquals(" ,Ann,Lee,, ", get("allStudentsList"));
    }

    /** A second paste wider than the first moves the first rows' cells into the new rows. */
    @Test
    public void secondPasteWiderThanTheFirst() {
        ImportCSVView view = openImport();
        paste(view, "Ann\tLee");
        paste(view, "Bo\tLi\tb@x");
        // Row 0 now holds the second paste's first row: Bo in column 0 and b@x in column 2.
        assertEquals("Bo b@x", view.cellViews[0][0].getText() + " " + view.cellViews[0][2].getText());
    }

    /** A name that ends another name is a student of its own, in the master list and the class. */
    @Test
    public void nameInsideAnotherNameIsANewStudent() {
        put("allStudentsList", " ,DeShawn,Mensah,, ", "classStudentNames0", " ,DeShawn,Mensah,, ");
        ImportCSVView view = openImport();
        // "Shawn,Mensah" occurs inside the stored text "DeShawn,Mensah", so a plain substring
        // search would report a match although no such student exists.
        paste(view, "Shawn\tMensah");
        save(view, "Class 1", "First name", "Last name");
        assertEquals(" ,DeShawn,Mensah,,Shawn,Mensah,, ", get("allStudentsList"));
        assertEquals(" ,DeShawn,Mensah,,Shawn,Mensah,, ", get("classStudentNames0"));
    }

    @Test
    public void csvFileFromAnotherAppIsSavedToTheChosenClass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File csv = new File(app.getExternalFilesDir(null), "roster.csv");
        try (FileWriter writer = new FileWriter(csv)) {
            // A header row and two students, each with three emails.
            writer.write("First,Last,Email,Parent1,Parent2\nAnn,Lee,a@x,p@x,q@x\nBo,Li,b@x,r@x,s@x\n");
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(app, ImportCSVAuto.class)
                .putExtra(Intent.EXTRA_TEXT, csv.getPath()).putExtra("scale", 2f).putExtra("free", false);
        // The app that sends the file, opened again after the save.
        ComponentName sender = new ComponentName("com.apps.ips.studentlogs2", "com.apps.ips.studentlogs2.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registered with a launcher filter so the import screen can find and start it after
        // saving.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sender);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sender, launcher);
        ImportCSVAuto auto = Robolectric.buildActivity(ImportCSVAuto.class, intent).setup().get();
        // The header row is not shown, which leaves two table rows.
        assertEquals(2, auto.tableLayout.getChildCount());
        assertEquals("Bo", auto.cells[1][0].getText().toString());
        auto.classButton.performClick();
        // Item 1 is the second class, so everything is stored under the suffix 1 and that class
        // becomes the current one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        auto.saveButton.performClick();
        // Names are stored as first and last pairs and emails as three per student, in row order.
        assertEquals(" ,Ann,Lee,Bo,Li, ", get("names1"));
        assertEquals(" ,a@x,p@x,q@x,b@x,r@x,s@x, ", get("emails1"));
        assertEquals(2, ManageStudentsTest.prefs().getInt("studentNumber1", 0));
        assertEquals(1, ManageStudentsTest.prefs().getInt("currentPeriod", 0));
        assertEquals(sender, shadowOf(auto).getNextStartedActivity().getComponent());
    }

    static ImportCSVAuto openCsv(String text) throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "short.csv");
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write(text);
        }
        // Started with only the path extra, with no scale or free flag.
        return Robolectric.buildActivity(ImportCSVAuto.class, new Intent().putExtra(Intent.EXTRA_TEXT, csv.getPath())).setup().get();
    }

    /** A CSV of fewer than five columns, with a short row, opens and saves; one of 150 columns opens. */
    @Test
    public void narrowAndWideCsvFiles() throws Exception {
        ImportCSVAuto auto = openCsv("First,Last\nAnn,Lee\nBo\n");
        auto.saveStudents();
        // The short row "Bo" gets an empty last name, and with no email columns each of the two
        // students has three empty emails.
        assertEquals(" ,Ann,Lee,Bo,, ", get("names0"));
        assertEquals(" ,,,,,,, ", get("emails0"));
        auto = openCsv("A\n" + "x,".repeat(150) + "\n");
        // 150 columns are cut to 100.
        assertEquals(100, auto.columnCount);
    }
}
