/*
 * Robolectric tests that drive the class log screen (LogOverallUI) through the same clicks a user
 * makes, starting from TeacherNotes, with notes seeded into the "UserDB" SharedPreferences. Static
 * helpers build the app's comma-separated note lists and timestamps relative to now. Other helpers
 * walk view trees for shown texts or a matching widget, and act on the latest dialog or popup menu
 * that Robolectric's shadows record. Dialogs and pickers post their work to the main looper, so
 * most actions idle it before asserting. LogUITest reuses these helpers through static imports.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Each test gets a fresh Robolectric application, so the preferences start empty, except for the
 * FileProvider roots cleared below.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOverallUITest {
    /** FileProvider keeps its roots in a static map, which outlives each test's files folder. */
    @Before
    public void clearFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The store the app reads; mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
    }

    /** Class 0 holds Ann Lee (7) and Bo Kim (8); Ann gets the given student notes. */
    static void seed(String annNotes) {
        // A roster is triples of first, last and id between a leading " ," and a trailing " ". A
        // student's notes key joins "sNotes", the class index and first+last+id, giving
        // "sNotes0AnnLee7". commit() writes synchronously, so the activity opened next sees the
        // values.
        prefs().edit().putString("classStudentNames0", " ,Ann,Lee,7,Bo,Kim,8, ")
                .putString("sNotes0AnnLee7", annNotes).commit();
    }

    static String notes(Object... fields) {
        StringBuilder list = new StringBuilder(" ,");
        for (Object field : fields) list.append(field).append(",");
        return list + " ";
    }

    /**
     * Local-time timestamp: first step back monthsBack months, then set the day and clock. So
     * at(1, 15, 12, 0) is noon on the 15th of last month. Seconds and milliseconds are zeroed so
     * results can be compared exactly with stored values.
     */
    static long at(int monthsBack, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -monthsBack);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Robolectric's main looper is paused, so posted tasks such as showing a dialog only run when
     * it is idled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the class log the way the user does: the main screen's "Class log" entry. */
    static LogOverallUI openLog() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        for (Button button : TeacherNotesTest.buttons(main.findViewById(android.R.id.content), new ArrayList<>())) {
            if (button.getText().toString().equals("Class log")) button.performClick();
        }
        return Robolectric.buildActivity(LogOverallUI.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Texts of the shown TextViews (GONE branches skipped). */
    static List<String> shown(View view, List<String> found) {
        // Any view that is not VISIBLE, INVISIBLE as well as GONE, is skipped with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) return found;
        // Button extends TextView, so labels and headers are collected too. Tests therefore use
        // contains or retainAll rather than exact lists.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    static List<String> shown(LogOverallUI ui) {
        return shown(ui.findViewById(android.R.id.content), new ArrayList<>());
    }

    /**
     * Depth-first search that returns the first match, or null if none. A null text matches any
     * instance of cls. A non-null text casts to TextView, so it only works for TextView
     * subclasses.
     */
    static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The decor view holds both the dialog's custom content and its buttons, so find can reach
     * either.
     */
    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. The latest dialog must be an AppCompat
     * AlertDialog, or the cast throws.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * android.R.id.message is the text view an AlertDialog uses for its message.
     */
    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Calls the popup's item listener directly with the item at that index, so the index follows
     * the menu's item order.
     */
    static void pickFromPopup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        idle();
    }

    /**
     * Idling first lets the posted date picker show, so it is the latest dialog. updateDate takes
     * a zero-based month, which matches Calendar.MONTH. The positive button confirms the date.
     */
    static void pickDate(long date) {
        idle();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * range is the popup index. In these tests 3 lists last month, 4 lists every note and 5 opens
     * the custom range dialog.
     */
    static void choose(LogOverallUI ui, int range) {
        ui.rangeLabel.performClick();
        pickFromPopup(range);
    }

    /** Job 1: each range lists the notes inside it; a picked range is kept and read back. */
    @Test
    public void eachRangeListsItsNotesAndAPickedRangeIsKept() {
        // old is noon on the 1st of this month minus 3000 days (over eight years). 3000L keeps the
        // product in long: 3000*24*3600*1000 = 259,200,000,000, far past int range.
        long now = System.currentTimeMillis(), lastMonth = at(1, 15, 12, 0), old = at(0, 1, 12, 0) - 3000L * 24 * 3600 * 1000;
        seed(notes(old, "old", "", lastMonth, "last month", "N", now, "now", "P"));
        LogOverallUI ui = openLog();
        // Notes are listed oldest first, as the expected order of range 4 requires.
        String[][] expected = {{"now"}, {"now"}, {"now"}, {"last month"}, {"old", "last month", "now"}};
        for (int range = 0; range < 5; range++) {
            choose(ui, range);
            List<String> listed = shown(ui);
            // Keeps only the three note texts, in their on-screen order.
            listed.retainAll(List.of("old", "last month", "now"));
            assertEquals(List.of(expected[range]), listed);
        }

        choose(ui, 5);
        // Held because the date pickers opened next become the latest dialog.
        Dialog rangeDialog = ShadowDialog.getLatestDialog();
        ui.startDateView.performClick();
        // Start and end are the same day, so the range covers only that day.
        pickDate(lastMonth);
        ui.endDateView.performClick();
        pickDate(lastMonth);
        ((AlertDialog) rangeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Custom", prefs().getString("allRangeType", ""));
        // The picked day is kept to the second (the picker leaves the milliseconds of now).
        assertEquals(at(1, 15, 0, 0), prefs().getLong("allCustomStartDate", 0) / 1000 * 1000);
        // The end of the day is stored as 23:59:59: at(...) gives 23:59, plus 59,000 ms, compared
        // with the milliseconds cut off.
        assertEquals(at(1, 15, 23, 59) + 59000, prefs().getLong("allCustomEndDate", 0) / 1000 * 1000);
        // A newly opened class log reads the saved custom range back from the preferences.
        List<String> listed = shown(openLog());
        assertTrue(listed.contains("last month") && !listed.contains("now") && !listed.contains("old"));
    }

    /** A date picker the system recreates (rotation, or a restore with no static fields) closes. */
    @Test
    public void recreatedDatePickersClose() {
        // " , " is an empty list: the brackets with no fields.
        seed(" , ");
        // A second LogOverallUI is built from the first one's intent, so a controller is at hand
        // for recreate().
        ActivityController<LogOverallUI> overall = Robolectric.buildActivity(LogOverallUI.class, openLog().getIntent()).setup();
        choose(overall.get(), 5);
        overall.get().startDateView.performClick();
        idle();
        // recreate() tears the activity down and builds it again, as a configuration change does.
        overall.recreate();
        idle();
        assertNull(overall.get().getFragmentManager().findFragmentByTag("DateDialogFragmentForLogOverallUI"));

        // The first name row opens that student's LogUI.
        overall.get().nameViews[0].performClick();
        ActivityController<LogUI> log = Robolectric.buildActivity(LogUI.class, shadowOf(overall.get()).getNextStartedActivity()).setup();
        find(log.get().findViewById(android.R.id.content), TextView.class, "Add note").performClick();
        log.get().pendingDateView.performClick();
        idle();
        // Clearing LogDatePickerFragment's static context mimics a process restore in which static
        // fields start empty.
        ReflectionHelpers.setStaticField(LogDatePickerFragment.class, "context", null);
        log.recreate();
        idle();
        assertNull(log.get().getFragmentManager().findFragmentByTag("DateDialogFragmentForLogUI"));
    }

    /** Today runs from midnight to midnight; last month is its first to its last day. */
    @Test
    public void rangeEdges() {
        // Midnight at the start of today, local time.
        long midnight = at(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0, 0);
        long minute = 60 * 1000, day = 24 * 60 * minute;
        // "end of last month" is noon on the 1st minus one day, which is the last day of last
        // month. "last night" and "this morning" sit one minute either side of midnight.
        // "tomorrow" is one day and one minute past midnight.
        seed(notes(at(2, 28, 12, 0), "before last month", "", at(1, 2, 12, 0), "last month", "",
                at(0, 1, 12, 0) - day, "end of last month", "",
                midnight - minute, "last night", "", midnight + minute, "this morning", "",
                midnight + day + minute, "tomorrow", "", at(0, 2, 12, 0), "this month", ""));
        LogOverallUI ui = openLog();
        // No range is chosen here, so the screen shows the range it opens with; per the asserts,
        // that range starts and ends at midnight.
        List<String> today = shown(ui);
        assertTrue(today.contains("this morning"));
        assertTrue(!today.contains("last night") && !today.contains("tomorrow"));
        choose(ui, 3);
        List<String> lastMonth = shown(ui);
        assertTrue(lastMonth.contains("last month") && lastMonth.contains("end of last month"));
        assertTrue(!lastMonth.contains("before last month") && !lastMonth.contains("this month"));
    }

    /** Job 2: the face buttons add the chosen quick note, the edit button a typed note of a chosen type. */
    @Test
    public void quickNotesAndTypedNotesAreAdded() {
        seed(" , ");
        // Each quick-note list holds one entry, so popup item 0 is that entry.
        prefs().edit().putString("quickPNotes", " ,Great work, ").putString("quickNeuNotes", " ,Seen|today, ")
                .putString("quickNNotes", " ,Late, ").commit();
        LogOverallUI ui = openLog();
        // Face buttons for row 0; per the stored string, happy saves type P, neutral an empty type
        // and sad N.
        ui.happyButtons[0].performClick();
        pickFromPopup(0);
        ui.neutralButtons[0].performClick();
        pickFromPopup(0);
        ui.sadButtons[0].performClick();
        pickFromPopup(0);
        ui.editButtons[0].performClick();
        // The typed text holds a comma and a line break, to check how they are stored.
        find(dialogView(), EditText.class, null).setText("Twice, then\nagain");
        find(dialogView(), TextView.class, "Needs improvement").performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String stored = prefs().getString("sNotes0AnnLee7", "");
        // Notes are appended in click order. The regex shows a comma stored as "#!" and a line
        // break as "|". Times are matched as \d+ because they come from the clock.
        assertTrue(stored, stored.matches(" ,\\d+,Great work,P,\\d+,Seen\\|today,,\\d+,Late,N,\\d+,Twice#! then\\|again,N, "));
        // On screen the stored markers are decoded back to a comma and a line break.
        assertTrue(shown(ui).contains("Twice, then\nagain"));
    }

    /** A student holds 100 notes, or 200 with premium, whichever button adds them. */
    @Test
    public void noteCapsHold() {
        StringBuilder list = new StringBuilder(" ,");
        // 200 notes with distinct increasing times, texts n0 to n199, all of type P.
        for (int n = 0; n < 200; n++) list.append(1600000000000L + n).append(",n").append(n).append(",P,");
        // Splitting gives " " first, then three elements per note. subList(0, 301) is 1 + 100*3,
        // so 100 notes; 298 is 1 + 99*3, so 99. Adding ", " closes each as a valid list.
        String[] all = list.toString().split(",");
        String hundred = String.join(",", List.of(all).subList(0, 301)) + ", ";
        String ninetyNine = String.join(",", List.of(all).subList(0, 298)) + ", ";
        String twoHundred = list + " ";
        // The cases are 99 notes without premium (room), 100 without (full), 100 with premium
        // (room) and 200 with premium (full).
        boolean[] premium = {false, false, true, true};
        String[] seeded = {ninetyNine, hundred, hundred, twoHundred};
        for (int c = 0; c < 4; c++) {
            seed(seeded[c]);
            prefs().edit().putBoolean("hasPremium", premium[c]).commit();
            LogOverallUI ui = openLog();
            // The latest popup and dialog are kept so that a newly opened one can be told apart by
            // identity.
            PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
            Dialog dialogBefore = ShadowDialog.getLatestDialog();
            ui.happyButtons[0].performClick();
            boolean full = c == 1 || c == 3;
            // A full student gets an alert starting "This student has reached"; otherwise the
            // quick-note popup opens.
            assertEquals(full, ShadowDialog.getLatestDialog() != dialogBefore && alertMessage().startsWith("This student has reached"));
            assertEquals(!full, ShadowPopupMenu.getLatestPopupMenu() != before);

            // The same cap is checked through LogUI's "Add note" button.
            ui.nameViews[0].performClick();
            LogUI log = Robolectric.buildActivity(LogUI.class, shadowOf(ui).getNextStartedActivity()).setup().get();
            find(log.findViewById(android.R.id.content), TextView.class, "Add note").performClick();
            assertEquals(full, alertMessage().startsWith("This student has reached"));
        }
    }

    /** Job 3: the Student/Parent selector is on screen and shows the parent notes. */
    @Test
    public void parentSelectorShowsParentNotes() {
        seed(notes(System.currentTimeMillis(), "student note", "P"));
        // Bo's parent note has only time and text; its "#!" and "|" decode to a comma and a line
        // break.
        prefs().edit().putString("pNotes0BoKim8", notes(System.currentTimeMillis(), "Called mum#! fine|ok")).commit();
        LogOverallUI ui = openLog();
        ((View) find(ui.findViewById(android.R.id.content), TextView.class, "Parent comments").getParent()).performClick();
        List<String> listed = shown(ui);
        assertTrue(listed.contains("Called mum, fine\nok"));
        // While parent comments are shown, Ann's student note is hidden.
        assertTrue(!listed.contains("student note"));
    }

    /** Job 5: the CSV is written and sent to GmailUserName through the FileProvider. */
    @Test
    public void emailCsvSendsTheArchiveFile() throws Exception {
        // The stored "#!" must come out as a real comma, which the CSV wraps in quotes.
        seed(notes(System.currentTimeMillis(), "Kind#! helpful", "P"));
        prefs().edit().putString("GmailUserName", "teacher@example.com").commit();
        LogOverallUI ui = openLog();
        // Runs the options-menu item; its confirmation dialog is accepted next.
        shadowOf(ui).clickMenuItem(R.id.EmailCSV);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("teacher@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // FileProvider authority and the "archive_csv" root. The file name's space is
        // percent-encoded. Class 0 is named "Class 1" by default.
        assertEquals("content://com.apps.ips.teachernotes3.provider/archive_csv/TeacherNotes-StudentCSV_Class%201.csv", uri.toString());
        // The same file, read from the app's external files folder.
        String csv = new String(Files.readAllBytes(new File(ui.getExternalFilesDir(null), "TeacherNotes/ArchiveCSV/TeacherNotes-StudentCSV_Class 1.csv").toPath()));
        assertTrue(csv, csv.contains(" Ann Lee,\n") && csv.contains("\"Kind, helpful\""));
    }

    /** Job 6: PDF needs premium; both reports are written under PDF/ and opened as application/pdf. */
    @Test
    public void pdfReportsNeedPremiumAndOpen() throws Exception {
        seed(notes(System.currentTimeMillis(), "Kind", "P"));
        LogOverallUI ui = openLog();
        shadowOf(ui).clickMenuItem(R.id.PDF);
        // Without premium, the PDF item shows only the no-premium message, without the
        // separate-files switch.
        assertEquals(ui.getString(R.string.CombinedPDFNoPremium), alertMessage());
        assertNull(find(dialogView(), SwitchCompat.class, null));

        prefs().edit().putBoolean("hasPremium", true).commit();
        // Reopened so that the new activity reads the premium flag.
        ui = openLog();
        String[] files = {"Class 1_StudentNotes.pdf", "Class 1_All_Student_Notes.pdf"};
        // Unchecked gives files[0] and checked gives files[1].
        for (int separate = 0; separate < 2; separate++) {
            shadowOf(ui).clickMenuItem(R.id.PDF);
            find(dialogView(), SwitchCompat.class, null).setChecked(separate == 1);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Intent view = shadowOf(ui).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // Uri.encode escapes the space in the file name, matching the provider's URI.
            assertEquals("content://com.apps.ips.teachernotes3.provider/pdf/" + Uri.encode(files[separate]), view.getData().toString());
            byte[] pdf = Files.readAllBytes(new File(ui.getExternalFilesDir(null), "PDF/" + files[separate]).toPath());
            // A PDF header, and a page box of 1000 by 1400 points.
            assertTrue(new String(pdf).startsWith("%PDF-") && new String(pdf).contains("/MediaBox [0 0 1000 1400]"));
        }
    }
}
