/*
 * Robolectric tests of one student's log screen, LogUI, opened from the class log by clicking a
 * student's name. Seeding, dialog handling and view search come from LogOverallUITest's static
 * helpers. Notes are checked both on screen and in the stored "sNotes"/"pNotes" strings, including
 * the "#!" comma and "|" line-break markers and the type colours the two screens share.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.LogOverallUITest.clickDialogButton;
import static com.apps.ips.teachernotes3.LogOverallUITest.dialogView;
import static com.apps.ips.teachernotes3.LogOverallUITest.find;
import static com.apps.ips.teachernotes3.LogOverallUITest.notes;
import static com.apps.ips.teachernotes3.LogOverallUITest.openLog;
import static com.apps.ips.teachernotes3.LogOverallUITest.pickDate;
import static com.apps.ips.teachernotes3.LogOverallUITest.prefs;
import static com.apps.ips.teachernotes3.LogOverallUITest.seed;
import static com.apps.ips.teachernotes3.LogOverallUITest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class LogUITest {
    /**
     * A fixed local-time noon, built once when the class loads, so its digits can be matched
     * exactly in stored strings.
     */
    static final long JAN_10 = new GregorianCalendar(2026, 0, 10, 12, 0).getTimeInMillis();

    /**
     * Row 0 is the first student, Ann Lee. The click records an intent, which is built into the
     * LogUI.
     */
    static LogUI openStudentLog(LogOverallUI ui) {
        ui.nameViews[0].performClick();
        return Robolectric.buildActivity(LogUI.class, shadowOf(ui).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills the first EditText of the latest dialog and, when a label is given, taps that type
     * before saving. A null label leaves the dialog's type as it was.
     */
    static void writeNote(String text, String typeLabel) {
        find(dialogView(), EditText.class, null).setText(text);
        if (typeLabel != null) find(dialogView(), TextView.class, typeLabel).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The click goes to the view that holds the row's text.
     */
    static void openRow(View content, String text) {
        ((View) find(content, TextView.class, text).getParent()).performClick();
    }

    /** Job 4: the student's log lists, adds (on a picked date), edits and deletes student and parent notes. */
    @Test
    public void studentLogAddsEditsAndDeletesNotes() {
        seed(notes(JAN_10, "Old#! note|two", "N"));
        LogUI log = openStudentLog(openLog());
        View content = log.findViewById(android.R.id.content);
        assertTrue(shown(content, new java.util.ArrayList<>()).contains("Old, note\ntwo"));

        find(content, TextView.class, "Add note").performClick();
        Dialog noteDialog = ShadowDialog.getLatestDialog();
        log.pendingDateView.performClick();
        pickDate(new GregorianCalendar(2025, 2, 4).getTimeInMillis());
        ShadowDialog.setLatestDialog(Shadow.extract(noteDialog));
        writeNote("New", "Positive");
        String stored = prefs().getString("sNotes0AnnLee7", "");
        // The new note is stored ahead of the old one, whose time, text and markers are unchanged.
        assertTrue(stored, stored.matches(" ,\\d+,New,P," + JAN_10 + ",Old#! note\\|two,N, "));
        Calendar added = Calendar.getInstance();
        added.setTimeInMillis(Long.parseLong(stored.split(",")[1]));
        // Year, month and day are packed into one number, so a single assert checks all three.
        // Calendar.MONTH is zero-based, like the month passed to GregorianCalendar, so month index
        // 2 adds 200.
        assertEquals(2025 * 10000 + 2 * 100 + 4, added.get(Calendar.YEAR) * 10000 + added.get(Calendar.MONTH) * 100 + added.get(Calendar.DAY_OF_MONTH));

        openRow(content, "Old, note\ntwo");
        // With no type label, the edit keeps the old note's time and type N.
        writeNote("Edited", null);
        openRow(content, "New");
        // The neutral button deletes the opened note, leaving only the edited old note.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(notes(JAN_10, "Edited", "N"), prefs().getString("sNotes0AnnLee7", ""));

        // Switching to parent notes makes "Add note" and row clicks act on the "pNotes" list.
        find(content, TextView.class, "Parent notes").performClick();
        find(content, TextView.class, "Add note").performClick();
        writeNote("Mum", null);
        openRow(content, "Mum");
        writeNote("Dad", null);
        // Parent notes hold time and text only. The edit replaced "Mum" rather than adding a
        // second note.
        assertTrue(prefs().getString("pNotes0AnnLee7", "").matches(" ,\\d+,Dad, "));
        // Parent-note changes leave the student notes as they were.
        assertEquals(notes(JAN_10, "Edited", "N"), prefs().getString("sNotes0AnnLee7", ""));
    }

    /** Notes keep their commas, line breaks and type between LogUI and the class log, both ways. */
    @Test
    public void noteFormatRoundTrip() {
        seed(" , ");
        LogOverallUI ui = openLog();
        ui.editButtons[0].performClick();
        // Added from the class log, read back in LogUI.
        writeNote("From, the\nclass log", "Positive");
        LogUI log = openStudentLog(ui);
        View content = log.findViewById(android.R.id.content);
        // Positive notes are drawn in this green in LogUI.
        assertEquals(Color.rgb(100, 178, 100), find(content, TextView.class, "From, the\nclass log").getCurrentTextColor());

        find(content, TextView.class, "Add note").performClick();
        writeNote("From, the\nstudent log", "Needs improvement");
        find(content, TextView.class, "Parent notes").performClick();
        find(content, TextView.class, "Add note").performClick();
        writeNote("Parent, note\nhere", null);

        ui = openLog();
        View classLog = ui.findViewById(android.R.id.content);
        // A needs-improvement note added in LogUI is drawn in this red in the class log.
        assertEquals(Color.rgb(206, 65, 59), find(classLog, TextView.class, "From, the\nstudent log").getCurrentTextColor());
        ((View) find(classLog, TextView.class, "Parent comments").getParent()).performClick();
        // The parent note added in LogUI shows under the class log's parent comments.
        assertTrue(shown(ui).contains("Parent, note\nhere"));
    }
}
