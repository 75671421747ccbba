/*
 * Drives SettingsBackup, opened from SettingsMain's row 1. Fixed UserDB preferences are either
 * backed up by the screen or replaced by hand-written files in the app's external Backup folder. A
 * file is then restored by picking it in the list dialog and confirming. Each test snapshots the
 * preferences with data() before changing them and compares after the restore, so a restore must
 * both rewrite changed keys and drop keys the source lacks.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.SettingsMainTest.open;
import static com.apps.ips.teachernotes3.SettingsMainTest.openSettings;
import static com.apps.ips.teachernotes3.SettingsMainTest.prefs;
import static com.apps.ips.teachernotes3.SettingsMainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    static final String KEY = "AnnLee7";

    /** A class "Math" with Ann Lee, her notes, titles and quick notes; no neutral quick notes. */
    static void storeData() {
        // clear() comes first, so right after commit these ten keys are the whole store; each list
        // sits between a leading " ," and a trailing ", ".
        prefs().edit().clear()
                .putString("classNames", " ,Math,,,,,,,,,,,,,,,,,,,, ")
                .putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .putString("sInfo" + KEY, " ,Ann,Lee,7,ann@school.org,,,, ")
                .putString("sNotes0" + KEY, " ,1700000000000,Kind#! helpful,P, ")
                .putString("pNotes0" + KEY, " ,1700000000000,Called home, ")
                .putString("positiveTitle", "Stars").putString("improvementTitle", "Steps")
                .putString("quickPNotes", " ,Great work, ").putString("quickNNotes", " ,Late, ")
                .commit();
    }

    static Map<String, ?> data() {
        // The new HashMap is a copy, so later preference edits cannot change a snapshot held for
        // comparison.
        return new HashMap<>(prefs().getAll());
    }

    static SettingsBackup openBackup() {
        SettingsMain settings = openSettings();
        return open(settings, rows(settings).get(1), SettingsBackup.class);
    }

    /** Restore, choose the file by name in the list, confirm. */
    static void restore(SettingsBackup backup, String fileName) {
        // Button 1 is restore; its dialog lists the Backup folder's file names as adapter items.
        SettingsMainTest.buttons(backup).get(1).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        // position stays -1 if no item equals fileName, and the last match wins, so callers pass a
        // name present in the folder.
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).equals(fileName)) position = i;
        }
        items.performItemClick(null, position, position);
        // Idling handles the pick; the latest dialog is then the confirmation, and its positive
        // button runs the restore.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backUpThenRestoreBringsTheDataBack() {
        storeData();
        SettingsBackup backup = openBackup();
        Map<String, ?> before = data();
        SettingsMainTest.buttons(backup).get(0).performClick();
        String[] files = new File(backup.getExternalFilesDir(null), "Backup").list();
        assertEquals(1, files.length);

        // Every stored key is changed or removed, and quickNeuNotes, which storeData never sets,
        // is added, so the equality check also needs the restore to remove it.
        prefs().edit().putString("classNames", " ,Art,,,,,,,,,,,,,,,,,,,, ")
                .putString("allStudentsList", " , ").putString("classStudentNames0", " , ")
                .remove("sInfo" + KEY).putString("sNotes0" + KEY, " , ").remove("pNotes0" + KEY)
                .putString("positiveTitle", "Good").putString("improvementTitle", "Bad")
                .putString("quickPNotes", " ,A,B, ").putString("quickNNotes", " , ")
                .putString("quickNeuNotes", " ,Absent, ").commit();
        restore(backup, files[0]);
        assertEquals(before, data());
    }

    /** A Version 3 file (no neutral quick notes line) restores; a file that is not a backup is refused. */
    @Test
    public void anOlderVersionRestoresAndANonBackupIsRefused() throws Exception {
        storeData();
        SettingsBackup backup = openBackup();
        Map<String, ?> expected = data();
        // Version 3 line order: header, version, class names, two titles, positive and negative
        // quick notes, a blank line, the count, the student's info, a blank line, then for each
        // class its title, its student list, note lines for class 1 only, and a blank line.
        StringBuilder v3 = new StringBuilder("Teacher Notes (v3)\nVersion 3\n"
                + " ,Math,,,,,,,,,,,,,,,,,,,, \nStars\nSteps\n ,Great work, \n ,Late, \n\n1\n"
                + " ,Ann,Lee,7,ann@school.org,,,, \n\nClass 1\n ,Ann,Lee,7, \n"
                + " ,1700000000000,Kind#! helpful,P, \n ,1700000000000,Called home, \n\n");
        // Classes 2 to 20 have no students, making twenty class sections in all.
        for (int i = 2; i <= 20; i++) v3.append("Class ").append(i).append("\n , \n\n");
        File dir = new File(backup.getExternalFilesDir(null), "Backup");
        dir.mkdirs();
        Files.writeString(new File(dir, "old.txt").toPath(), v3);
        Files.writeString(new File(dir, "roster.csv").toPath(), "first,last\nAnn,Lee\n");

        // A Version 3 file has no neutral quick-notes line, yet expected lacks quickNeuNotes, so
        // this restore must clear it.
        prefs().edit().putString("quickNeuNotes", " ,Absent, ").putString("classNames", " , ").commit();
        restore(backup, "old.txt");
        assertEquals(expected, data());

        // The CSV is refused with a toast, and the preferences stay as the previous restore left
        // them.
        restore(backup, "roster.csv");
        assertEquals("Not a valid backup file.", ShadowToast.getTextOfLatestToast());
        assertEquals(expected, data());
    }

    /** A Version 1 file: class names, two unread lines, ten positive and ten negative quick-note lines, then the count. */
    @Test
    public void aVersion1BackupRestores() throws Exception {
        storeData();
        SettingsBackup backup = openBackup();
        Map<String, ?> expected = data();
        // A Version 1 file has no titles, so the restore must leave both title keys absent.
        expected.remove("positiveTitle");
        expected.remove("improvementTitle");
        // Ten lines per quick-note kind, one note per line: only the first is non-blank, so the
        // positive notes restore to " ,Great work, " and the negative ones to " ,Late, ".
        StringBuilder v1 = new StringBuilder("Teacher Notes\nVersion 1\n ,Math,,,,,,,,,,,,,,,,,,,, \n\n\n"
                + "Great work\n" + "\n".repeat(9) + "Late\n" + "\n".repeat(9) + "1\n"
                + " ,Ann,Lee,7,ann@school.org,,,, \n\nClass 1\n ,Ann,Lee,7, \n"
                + " ,1700000000000,Kind#! helpful,P, \n ,1700000000000,Called home, \n\n");
        for (int i = 2; i <= 20; i++) v1.append("Class ").append(i).append("\n , \n\n");
        File dir = new File(backup.getExternalFilesDir(null), "Backup");
        dir.mkdirs();
        Files.writeString(new File(dir, "v1.txt").toPath(), v1);

        prefs().edit().putString("classNames", " , ").commit();
        restore(backup, "v1.txt");
        assertEquals(expected, data());
    }

    /** An empty file and a one-line file are refused and change nothing; a backup cut short is refused. */
    @Test
    public void aShortOrCutShortFileIsRefused() throws Exception {
        storeData();
        SettingsBackup backup = openBackup();
        Map<String, ?> expected = data();
        SettingsMainTest.buttons(backup).get(0).performClick();
        File dir = new File(backup.getExternalFilesDir(null), "Backup");
        // The backup just written is the source; cutting before the first "Class 1" keeps
        // everything up to the class sections.
        String full = Files.readString(dir.listFiles()[0].toPath());
        Files.writeString(new File(dir, "empty.txt").toPath(), "");
        Files.writeString(new File(dir, "one.txt").toPath(), "Teacher Notes (v3)\n");
        Files.writeString(new File(dir, "cut.txt").toPath(), full.substring(0, full.indexOf("Class 1")));

        for (String name : new String[]{"empty.txt", "one.txt", "cut.txt"}) {
            ShadowToast.reset();
            restore(backup, name);
            assertEquals("Not a valid backup file.", ShadowToast.getTextOfLatestToast());
            // cut.txt is checked for the refusal toast only, not for unchanged preferences.
            if (!name.equals("cut.txt")) assertEquals(expected, data());
        }
    }
}
