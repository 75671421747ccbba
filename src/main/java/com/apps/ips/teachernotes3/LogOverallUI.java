/*
 * Shows every student of one class with their student notes or parent notes inside a chosen date
 * range, lets the teacher add notes, and exports that range as a PDF or an emailed CSV. Notes are
 * stored in SharedPreferences as comma-separated strings keyed by class and student.
 * refreshNoteViews parses those strings into the parallel noteDates, noteTexts and noteTypes
 * arrays and builds or reuses one card of rows per student. updateNoteVisibility then hides the
 * rows outside startDate to endDate. onCreate builds the fixed layout and loads the students, but
 * the cards first appear when onStart computes the range and calls refreshNoteViews. The PDF
 * builders reparse the stored strings into HTML, while the CSV export reads text back out of the
 * built views.
 */
package com.apps.ips.teachernotes3;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogOverallUI extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = MODE_PRIVATE;
    /**
     * Set each time showDatePicker runs and holds the most recently shown picker fragment.
     */
    OverallDatePickerFragment overallDatePicker;

    /**
     * Chosen in onCreate from the screen width band (1.1, 1.3 or 1.5). It only scales
     * dateColumnWidth.
     */
    double textScale;
    /**
     * maxNotesPerStudent starts at 100 and is raised to 200 in onCreate for premium or bypass
     * users. createdRowCount counts the student cards and header rows refreshNoteViews has already
     * built, so indexes from createdRowCount upward get new views. dateColumnWidth and
     * notesColumnWidth are pixel widths set once in onCreate. padding is 5dp in pixels.
     */
    int maxNotesPerStudent = 100, screenWidthPx, screenWidthDp, createdRowCount, dateColumnWidth, notesColumnWidth, textSize, padding;
    float scale;
    TextView startDateView, endDateView, pdfDateHeader,rangeLabel, studentCommentTitle, parentCommentTitle, studentCommentSelector, parentCommentSelector;
    TypedValue selectableBackground;
    /**
     * startDate and endDate are epoch milliseconds bounding the range that is shown and exported.
     * pickerStartDate and pickerEndDate hold the custom-range dialog's choices until its Save
     * button copies them over, so dismissing the dialog leaves the range unchanged.
     */
    long startDate, endDate, pickerStartDate, pickerEndDate;
    /**
     * rangeType is one of Today, Week, Month, LastMonth, Custom or All, as written by
     * selectRangePopup and the custom dialog. onStart treats any other stored value as All.
     * pendingNoteType is "P", "N" or "" for the note being typed in showNoteEntryDialog.
     */
    String deviceType, rangeType, market,pendingNoteType, gmailUserName,positiveTitle, improvementTitle;
    LinearLayout contentLayout, notesContainer;
    /**
     * studentNotesMode chooses between the "sNotes" lists (date, text, type) and the "pNotes"
     * lists (date, text) for the cards, both HTML builders and the CSV. hasAdobeReader and
     * hasGooglePdfViewer are only meaningful right after detectPdfViewers has run.
     */
    boolean hasPremium, studentNotesMode, hasAdobeReader, hasGooglePdfViewer, byPassIAP;
    int maxClasses = 20, noteCapacity = 200, studentCapacity = 200, currentClass, studentCount;
    Calendar calendar;
    boolean darkMode = false;
    /**
     * Per-student note counts from the last refreshNoteViews. noteCounts counts student notes and
     * pNoteCounts counts parent notes, and both are filled on every refresh whichever mode is
     * active.
     */
    int[] noteCounts = new int[noteCapacity], pNoteCounts = new int[noteCapacity];
    LinearLayout[] studentCards = new LinearLayout[noteCapacity];
    /**
     * noteTexts, noteDates and noteTypes are parallel arrays indexed [student][note], in date
     * order after sortNotesByDate. They hold whichever list the last refresh parsed, and noteTypes
     * is written only in student mode.
     */
    String[][] noteTexts = new String[noteCapacity][noteCapacity];
    long[][] noteDates = new long[studentCapacity][noteCapacity];
    String [][] noteTypes = new String[studentCapacity][noteCapacity];
    LinearLayout studentRows[] = new LinearLayout[studentCapacity];
    TextView[] nameViews = new TextView[studentCapacity];
    ImageView[] happyButtons = new ImageView[studentCapacity];
    ImageView[] sadButtons = new ImageView[studentCapacity];
    ImageView[] neutralButtons = new ImageView[studentCapacity];
    ImageView[] editButtons = new ImageView[studentCapacity];
    /**
     * The view arrays share the [student][note] indexing of the data arrays, so noteRows[i][x]
     * shows note x of student i and updateNoteVisibility can hide it by the same index.
     */
    TextView[][] dateViews = new TextView[studentCapacity][noteCapacity];
    TextView[][] noteViews = new TextView[studentCapacity][noteCapacity];
    String[] studentFirstNames = new String[studentCapacity], studentLastNames = new String[studentCapacity], studentIds = new String[studentCapacity];
    LinearLayout[][] noteRows = new LinearLayout[studentCapacity][noteCapacity];
    String[] classNames = new String[maxClasses];
    /**
     * Number of note rows already created for each student in student mode. Rows below this index
     * are reused on the next refresh instead of being built again.
     */
    int[] visibleNoteCounts = new int[studentCapacity];
    /**
     * Filled by loadQuickNotes with display text. Each list has room for 50 entries.
     */
    int positiveQuickNoteCount = 0, negativeQuickNoteCount = 0, neutralQuickNoteCount = 0;
    String[] positiveQuickNotes = new String[50], negativeQuickNotes = new String[50], neutralQuickNotes = new String[50];
    /**
     * Set by the start or end label's click handler just before showDatePicker, so the picker
     * callback knows which date and label to update.
     */
    String dateTarget = "";
    //defining an callback for communicating with datepicker fragment
    public interface OverallDateCallback{
        /**
         * The month is passed straight into Calendar.set, so callers must supply it zero-based,
         * like Calendar.MONTH.
         */
        void onDateSet(int year, int month, int day);
    }

    /**
     * Used by the CSV export to report a missing email app or a write error.
     */
    private void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a single HTML table for the whole class from the stored "sNotes" lists, whatever
     * studentNotesMode is. The first column shows the student's name on that student's first row,
     * the second the date, and the third the note coloured by type. Only students with at least
     * one note strictly between startDate and endDate get rows. It reads prefs directly, so the
     * table reflects saved data rather than the on-screen views.
     */
    public String buildClassNotesHtml() {

        // "E, MMM d" gives a short weekday plus month and day in the device locale, for example
        // "Mon, Mar 4". The year is not shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d", Locale.getDefault());
        StringBuilder csvLog = new StringBuilder();
        csvLog.append("<body style='margin:20;'><FONT SIZE=3>" + classNames[currentClass] + "<br>");
        csvLog.append("<html><head>" + buildPdfStyleHeader() + "</head>");
        // The legend uses the same two colours as the note texts below: green for "P" notes and
        // red for "N" notes.
        csvLog.append(getString(R.string.Legend) + ":&nbsp");
        csvLog.append("<FONT COLOR =\"00A600\">");
        csvLog.append(positiveTitle + "&nbsp&nbsp&nbsp");
        csvLog.append("<FONT COLOR =\"C14F60\">");
        csvLog.append(improvementTitle);
        csvLog.append("<BR><BR>");

        csvLog.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
        csvLog.append("<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp</th><td bgcolor=\"188F46\"><FONT COLOR = \"FFFFFF\"><b>&nbsp" + getString(R.string.Date) + "</b></td>" +
                "<th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=3><B>&nbsp" + getString(R.string.Notes) + "&nbsp</B></th></tr>");

        // Counts students written to the table, not rows. All rows of one student share a
        // background and the shade alternates between students, so the first student with notes
        // gets #F5F5F5 and the second #EBEBEB.
        int rowCount = 0;
        for (int i = 0; i < studentCount; i++) {
            long[] tempNoteDates = new long[noteCapacity];
            String[] tempNoteTexts = new String[noteCapacity];
            String[] tempNoteTypes = new String[noteCapacity];
            //load stored note data
            {
                // The key joins "sNotes", the class index, first name, last name and id with no
                // separator. The stored value is " ," followed by date,text,type, for each note
                // and a final " ".
                String studentGradeKey = "sNotes" + currentClass + studentFirstNames[i] + studentLastNames[i] + studentIds[i];
                String notesList = prefs.getString(studentGradeKey, " , ");
                String[] parsedNotes = notesList.split(",");
                // The leading and trailing placeholder fields are removed before dividing by
                // three. For example, " ,1700,Hi,P, " splits into five fields, so (5 - 2) / 3 = 1
                // note. The default " , " gives two fields and 0 notes.
                int totalNotes = (parsedNotes.length - 2) / 3;
                for (int u = 0; u < totalNotes; u++) {
                    int offset = u * 3;
                    // A non-numeric stored date throws NumberFormatException here, while
                    // refreshNoteViews substitutes the current time for the same input.
                    tempNoteDates[u] = Long.parseLong(parsedNotes[offset + 1]);
                    tempNoteTexts[u] = parsedNotes[offset + 2];
                    tempNoteTypes[u] = parsedNotes[offset + 3];
                }
                int rangeNotes = 0;
                for (int u = 0; u < totalNotes; u++) {
                    // Both bounds are strict, so a note stamped exactly at startDate is left out
                    // of the export.
                    if (tempNoteDates[u] > startDate && tempNoteDates[u] < endDate) {
                        rangeNotes++;
                    }
                }
                if (rangeNotes > 0) {
                    String rowHighlight;

                    if (rowCount % 2 == 0) {
                        rowHighlight = "BGCOLOR=\"#F5F5F5\"";
                    } else {
                        rowHighlight = "BGCOLOR=\"#EBEBEB\"";
                    }
                    rowCount++;
                        // Reset for each student so that the first in-range note of every student
                        // always shows its date.
                        String previousDate = "";
                    int names = 0;
                    //iterate through notes - writing them out
                    for (int z = 0; z < totalNotes; z++) {
                        if (tempNoteDates[z] > startDate && tempNoteDates[z] < endDate) {
                            String formattedDate = dateFormat.format(new Date(tempNoteDates[z]));

                            // Repeated dates are blanked within a student. For example, three
                            // notes on the same day show the date on the first row and leave it
                            // empty on the next two.
                            if (formattedDate.equals(previousDate)) {
                                formattedDate = "";
                            } else {
                                previousDate = formattedDate;
                            }


                            // names counts the rows already written for this student, so only the
                            // first row carries the student's name.
                            if (names == 0) {
                                csvLog.append("<TR " + rowHighlight + "><TD>" + studentFirstNames[i] + "&nbsp" + studentLastNames[i] + "</TD><TD>" + "<FONT SIZE=3>&nbsp" + formattedDate + "&nbsp</TD>");
                            } else {
                                csvLog.append("<TR " + rowHighlight + "><TD></TD><TD>" + "<FONT SIZE=3>&nbsp" + formattedDate + "&nbsp</TD>");
                            }

                            names++;

                            String fontColour = "";

                            // Type "P" is green and "N" is red. Neutral notes, stored with an
                            // empty type, keep the table's default colour.
                            if (tempNoteTypes[z].equals("P")) {
                                fontColour = "<FONT COLOR =\"00A600\">";
                            } else if (tempNoteTypes[z].equals("N")) {
                                fontColour = "<FONT COLOR =\"C14F60\">";
                            }

                            // Decodes the storage escapes: "#!" becomes a comma and "|" becomes an
                            // HTML line break.
                            csvLog.append("<TD>" + fontColour + tempNoteTexts[z].replace("#!", ",").replace("|", "<br>") + "&nbsp&nbsp</TD></TR>");

                        }
                    }
                }
            }
        }
        csvLog.append("</TABLE>");
        return csvLog.toString();
    }

    /**
     * Builds one section per student for every student in the class. Each section has the name, a
     * student or parent heading, the class name, the legend and then either a date/notes table of
     * in-range notes or a no-notes message. In student mode it parses the "sNotes" triples, and
     * otherwise the "pNotes" date/text pairs, which carry no type. A page-break style is added
     * between sections so printing starts each following student on a new page.
     */
    public String buildStudentNotesHtml() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d", Locale.getDefault());
        StringBuilder csvLog = new StringBuilder();

        for (int i = 0; i < studentCount; i++) {

            csvLog.append("<body style='margin:20;'>" + "<FONT COLOR =\"000000\"><FONT SIZE=3>" + studentFirstNames[i] + "&nbsp" + studentLastNames[i] + "<br>");
            csvLog.append("<html><head>" + buildPdfStyleHeader() + "</head>");
            if (studentNotesMode) {
                csvLog.append(getString(R.string.StudentNotes) + "<br>");
            } else {
                csvLog.append(getString(R.string.ParentNotes) + "<br>");
            }
            csvLog.append(classNames[currentClass] + "<BR><BR>");
            csvLog.append(getString(R.string.Legend) + ":&nbsp");
            csvLog.append("<FONT COLOR =\"00A600\">");
            csvLog.append(positiveTitle + "&nbsp&nbsp&nbsp");
            csvLog.append("<FONT COLOR =\"C14F60\">");
            csvLog.append(improvementTitle);
            csvLog.append("<BR><BR>");

            //arrays for notes
            long[] logNoteDates = new long[noteCapacity];
            String[] logNoteTexts = new String[noteCapacity];
            String[] logNoteTypes = new String[noteCapacity];

            int rangeNotes = 0;
            int totalNotes;

            // Same triple layout and count formula as buildClassNotesHtml: placeholder, then date,
            // text and type per note, then a trailing field.
            if (studentNotesMode) {
                String studentGradeKey = "sNotes" + currentClass + studentFirstNames[i] + studentLastNames[i] + studentIds[i];
                String notesList = prefs.getString(studentGradeKey, " , ");
                String[] parsedNotes = notesList.split(",");
                totalNotes = (parsedNotes.length - 2) / 3;
                //load notes
                for (int x = 0; x < totalNotes; x++) {
                    int index = x * 3;
                    logNoteDates[x] = Long.parseLong(parsedNotes[index + 1]);
                    logNoteTexts[x] = parsedNotes[index + 2];
                    logNoteTypes[x] = parsedNotes[index + 3];
                }
            } else {
                String parentNotesList = prefs.getString("pNotes" + currentClass + studentFirstNames[i] + studentLastNames[i] + studentIds[i], " , ");
                String[] parentParsedNotes = parentNotesList.split(",");
                // Parent lists store pairs, so the count divides by two. For example, " ,1700,Hi,
                // " splits into four fields, giving (4 - 2) / 2 = 1 note.
                totalNotes = (parentParsedNotes.length - 2) / 2;
                //load notes
                for (int x = 0; x < totalNotes; x++) {
                    int index = x * 2;
                    logNoteDates[x] = Long.parseLong(parentParsedNotes[index + 1]);
                    logNoteTexts[x] = parentParsedNotes[index + 2];
                }
            }

            // Counted first so that a student with nothing in range gets the no-notes message
            // instead of an empty table. The bounds are strict, as in the class export.
            for (int x = 0; x < totalNotes; x++) {
                if (logNoteDates[x] > startDate && logNoteDates[x] < endDate) {
                    rangeNotes++;
                }
            }
            if (rangeNotes > 0) {
                csvLog.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
                csvLog.append("<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp" + getString(R.string.Date) + "</th>" +
                        "<th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=4><B>&nbsp" + getString(R.string.Notes) + "&nbsp</B></th></tr>");
                String previousDate = "";
                //iterate through notes - writing them out
                for (int z = 0; z < totalNotes; z++) {
                    if (logNoteDates[z] > startDate && logNoteDates[z] < endDate) {

                        String formattedDate = dateFormat.format(new Date(logNoteDates[z]));
                        // Same date blanking as the class table. previousDate starts empty for
                        // each student, so the first row of every table has a date.
                        if (formattedDate.equals(previousDate)) {
                            formattedDate = "";
                        } else {
                            previousDate = formattedDate;
                        }
                        csvLog.append("<TR><TD bgcolor = \"#EBEBEB\">" + "<FONT SIZE=3>&nbsp" + (formattedDate) + "&nbsp</TD>");

                        String fontColour = "";

                        // Parent notes have no type, so colouring only happens in student mode.
                        // The logNoteTypes slots are never filled for parent lists.
                        if (studentNotesMode) {
                            if (logNoteTypes[z].equals("P")) {
                                fontColour = "<FONT COLOR =\"00A600\">";
                            } else if (logNoteTypes[z].equals("N")) {
                                fontColour = "<FONT COLOR =\"C14F60\">";
                            }
                        }

                        csvLog.append("<TD bgcolor = \"#EBEBEB\">" + fontColour + logNoteTexts[z].replace("#!", ",").replace("|", "<br>") + "&nbsp&nbsp</TD></TR>");

                    }

                }
                csvLog.append("</TABLE>");
            } else {
                csvLog.append("<br>" + getString(R.string.NoNotesAvailableInRange));
            }
            // No break follows the last student, so the document does not end with an empty page.
            if (i < studentCount - 1) {
                csvLog.append("<P style=\"page-break-before: always\">");
            }
        }


        return csvLog.toString();
    }

    /**
     * Fills classNames from the "classNames" preference, whose field 0 is a placeholder, so class
     * k reads field k + 1. Empty fields become the localized class label plus the one-based
     * number, for example "Class Name 3", and "*!" decodes back to a comma. The stored list must
     * have at least maxClasses + 1 fields. String.split drops trailing empty fields, and a shorter
     * array throws ArrayIndexOutOfBoundsException here.
     */
    public void loadClassNames(){
        String classNameList = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        String[] classNameArray = classNameList.split(",");
        for (int i = 0; i < maxClasses; i++) {
            if(classNameArray[i+1].equals("")) {
                classNames[i] = getString(R.string.ClassName) + " " + (i + 1);
            }
            else{
                classNames[i] = classNameArray[i+1].replace("*!",",");
            }
        }
    }

    /**
     * Reads the current class's roster as placeholder, first, last, id, ..., trailing field. For
     * example, " ,Ann,Lee,7, " splits into five fields, giving one student. The three name parts
     * later form the note keys, so they must match the values used when the notes were saved.
     */
    public void loadStudents(){
        String nameList = prefs.getString("classStudentNames"+currentClass, " , ");
        String[] parsedNames = nameList.split(",");
        studentCount = (parsedNames.length-2)/3;
        for (int i = 0; i < studentCount; i++) {
            studentFirstNames[i] = parsedNames[(i*3)+1];
            studentLastNames[i] = parsedNames[(i*3)+2];
            studentIds[i] = parsedNames[(i*3)+3];
        }
    }
    /**
     * Loads the three quick-note lists. Each entry is a single field between a leading and a
     * trailing placeholder, so the count is length - 2. The default positive list " ,a,b,c,d, "
     * gives 4, and the default neutral list " , " gives 0, so the neutral button shows the
     * no-quick-notes alert until notes are added. Escapes decode to a comma and a real newline,
     * ready to show in a popup menu.
     */
    public void loadQuickNotes(){
        String pNoteList = prefs.getString("quickPNotes"," ,"+getString(R.string.PNote0default)+","+getString(R.string.PNote1default)+","+getString(R.string.PNote2default)+","+getString(R.string.PNote3default)+", ");
        String[] parsedPNotes = pNoteList.split(",");
        positiveQuickNoteCount = parsedPNotes.length-2;
        for (int i = 0; i < positiveQuickNoteCount; i++) {
            positiveQuickNotes[i] = parsedPNotes[i+1].replace("#!",",").replace("|","\n");
        }
        String neuNoteList = prefs.getString("quickNeuNotes", " , ");
        String[] parsedNeuNotes = neuNoteList.split(",");
        neutralQuickNoteCount = parsedNeuNotes.length-2;
        for (int i = 0; i < neutralQuickNoteCount; i++) {
            neutralQuickNotes[i] = parsedNeuNotes[i+1].replace("#!",",").replace("|","\n");
        }
        String nNoteList = prefs.getString("quickNNotes", " ,"+getString(R.string.NNote0default)+","+getString(R.string.NNote1default)+","+getString(R.string.NNote2default)+","+getString(R.string.NNote3default)+","+getString(R.string.NNote4default)+","+getString(R.string.NNote5default)+", ");
        String[] parsedNNotes = nNoteList.split(",");
        negativeQuickNoteCount = parsedNNotes.length-2;
        for (int i = 0; i < negativeQuickNoteCount; i++) {
            negativeQuickNotes[i] = parsedNNotes[i+1].replace("#!",",").replace("|","\n");
        }
    }
    /**
     * Rebuilds the card list for the active mode. It clears notesContainer, reuses or creates one
     * card and header row per student, reparses both stored lists into noteCounts and pNoteCounts,
     * fills the shared note arrays, and adds one row per note. New rows are visible by default, so
     * callers follow it with updateNoteVisibility to apply the date range. Student-mode rows are
     * reused through visibleNoteCounts, while parent-mode rows are created anew on every call.
     */
    public void refreshNoteViews() {
        // The thin bar under the selected mode title turns green and the other becomes
        // transparent.
        if (studentNotesMode){
            studentCommentSelector.setBackgroundColor(Color.rgb(40, 200, 70));
            parentCommentSelector.setBackgroundColor(Color.TRANSPARENT);
        }else{
            parentCommentSelector.setBackgroundColor(Color.rgb(40, 200, 70));
            studentCommentSelector.setBackgroundColor(Color.TRANSPARENT);
        }
        SimpleDateFormat fm2 = new SimpleDateFormat("MMM d", Locale.getDefault());

        // Cards are removed from the container and added back below, so the order always follows
        // the current student order.
        notesContainer.removeAllViews();
        int nameWidth;
        // Example: a 1080 px screen at scale 3 (360 dp) falls in the last band, giving 1080 × 0.9
        // − 600 = 372 px for the name, which leaves room for the four 200dp of icon buttons. The
        // width only applies to rows built in this call.
        if(screenWidthDp>1000) {
            nameWidth = (int) ((screenWidthPx * 0.6) - (200 * scale));
        }else if(screenWidthDp>750){
            nameWidth = (int) ((screenWidthPx * 0.9) - (200 * scale));
        }else{
            nameWidth = (int) ((screenWidthPx *0.9) - (200 * scale));
        }
        for (int i = 0; i < studentCount; i++) {

            // Cards are built once per student index and kept across refreshes. createdRowCount is
            // incremented only after the header row below is built, so both blocks see the same
            // value for a given index.
            if (i >= createdRowCount) {
                //card for student name and attached notes
                studentCards[i] = new LinearLayout(this);
                studentCards[i].setOrientation(LinearLayout.VERTICAL);
                studentCards[i].setGravity(Gravity.CENTER);
                studentCards[i].setBackgroundResource(R.drawable.white_rectangle_with_corners);
                if (darkMode) {
                    studentCards[i].getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);
                }
                studentCards[i].setPadding(0, 0, 0, padding);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    studentCards[i].setClipToOutline(true);
                }
                studentCards[i].setElevation(5);
            }
            // A view can have only one parent, so the card is emptied before the header and note
            // rows are added again. Otherwise addView would throw IllegalStateException for a view
            // that is still attached.
            studentCards[i].removeAllViews();


            if (i >= createdRowCount) {
                studentRows[i] = new LinearLayout(this);
                studentRows[i].setOrientation(LinearLayout.HORIZONTAL);
                studentRows[i].setGravity(Gravity.CENTER);
                studentRows[i].setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor));
                nameViews[i] = new TextView(this);
                nameViews[i].setWidth(nameWidth);
                nameViews[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setTextSize(textSize + 4);
                nameViews[i].setPadding(padding, padding, padding, padding);
                nameViews[i].setBackgroundResource(selectableBackground.resourceId);

                // Listeners capture the index, not the student, so after the roster changes they
                // act on whoever now sits at that index.
                final int rowIndex = i;

                nameViews[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent myIntent = new Intent(LogOverallUI.this, LogUI.class);
                        // The target activity gets the student's index in this class's roster plus
                        // the display and purchase settings this screen received.
                        myIntent.putExtra("i", rowIndex);
                        myIntent.putExtra("scale", scale);
                        myIntent.putExtra("deviceType", deviceType);
                        myIntent.putExtra("market", market);
                        myIntent.putExtra("hasPremium", hasPremium);
                        myIntent.putExtra("byPassIAP", byPassIAP);
                        myIntent.putExtra("darkMode", darkMode);
                        LogOverallUI.this.startActivity(myIntent);
                    }
                });
                happyButtons[i] = new ImageView(this);
                happyButtons[i].setImageResource(R.drawable.vector_happy_face);
                happyButtons[i].setPadding(padding * 2, padding, padding * 2, padding);
                happyButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                happyButtons[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        // The menu opens only when quick notes exist and the student is below the
                        // note limit. The count comes from the stored list after trimming the
                        // surrounding spaces.
                        if (positiveQuickNoteCount > 0) {
                            String gradeKey = studentFirstNames[rowIndex] + studentLastNames[rowIndex] + studentIds[rowIndex];
                            String notesList = prefs.getString("sNotes" + currentClass + gradeKey, " , ");
                            String[] parsedNotes = notesList.trim().split(",");
                            int totalNotes = (parsedNotes.length - 2) / 3;
                            // With the default limit of 100, a new note is refused once the
                            // derived count reaches 99. Premium raises the limit to 200.
                            if (totalNotes < maxNotesPerStudent - 1) {
                                showPositiveQuickNoteMenu(happyButtons[rowIndex], rowIndex);
                            } else {
                                showAlert(getString(R.string.Alert), getString(R.string.MaxNotesAlert));
                            }
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.NoQuickNotesAvailable));
                        }
                    }
                });
                neutralButtons[i] = new ImageView(this);
                neutralButtons[i].setImageResource(R.drawable.vector_neutral_face);
                neutralButtons[i].setPadding(padding * 2, padding, padding * 2, padding);
                neutralButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                neutralButtons[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        if (neutralQuickNoteCount > 0) {
                            String gradeKey = studentFirstNames[rowIndex] + studentLastNames[rowIndex] + studentIds[rowIndex];
                            String notesList = prefs.getString("sNotes" + currentClass + gradeKey, " , ");
                            String[] parsedNotes = notesList.trim().split(",");
                            int totalNotes = (parsedNotes.length - 2) / 3;
                            if (totalNotes < maxNotesPerStudent - 1) {
                                showNeutralQuickNoteMenu(neutralButtons[rowIndex], rowIndex);
                            } else {
                                showAlert(getString(R.string.Alert), getString(R.string.MaxNotesAlert));
                            }
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.NoQuickNotesAvailable));
                        }
                    }
                });
                sadButtons[i] = new ImageView(this);
                sadButtons[i].setImageResource(R.drawable.vector_sad_face);
                sadButtons[i].setPadding(padding * 2, padding, padding * 2, padding);
                sadButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                sadButtons[i].setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        if (negativeQuickNoteCount > 0) {
                            String gradeKey = studentFirstNames[rowIndex] + studentLastNames[rowIndex] + studentIds[rowIndex];
                            String notesList = prefs.getString("sNotes" + currentClass + gradeKey, " , ");
                            String[] parsedNotes = notesList.trim().split(",");
                            int totalNotes = (parsedNotes.length - 2) / 3;
                            if (totalNotes < maxNotesPerStudent - 1) {
                                showNegativeQuickNoteMenu(sadButtons[rowIndex], rowIndex);
                            } else {
                                showAlert(getString(R.string.Alert), getString(R.string.MaxNotesAlert));
                            }
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.NoQuickNotesAvailable));
                        }
                    }
                });
                editButtons[i] = new ImageView(this);
                editButtons[i].setImageResource(R.drawable.vector_edit);
                editButtons[i].setPadding(padding * 2, padding, padding * 2, padding);
                editButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                editButtons[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String gradeKey = studentFirstNames[rowIndex] + studentLastNames[rowIndex] + studentIds[rowIndex];
                        String notesList = prefs.getString("sNotes" + currentClass + gradeKey, " , ");
                        String[] parsedNotes = notesList.trim().split(",");
                        int totalNotes = (parsedNotes.length - 2) / 3;
                        if (totalNotes < maxNotesPerStudent - 1) {
                            showNoteEntryDialog(rowIndex);
                        } else {
                            showAlert(getString(R.string.Alert), getString(R.string.MaxNotesAlert));
                        }

                    }
                });

                studentRows[i].addView(nameViews[i]);
                studentRows[i].addView(happyButtons[i]);
                studentRows[i].addView(neutralButtons[i]);
                studentRows[i].addView(sadButtons[i]);
                studentRows[i].addView(editButtons[i]);
                // Counted only after the whole header row exists, so a later call treats this
                // index as already built and skips both creation blocks.
                createdRowCount++;
            }

            // Set on every refresh because reused rows may now stand for a different student after
            // a roster change.
            nameViews[i].setText(" " + studentFirstNames[i] + " " + studentLastNames[i]);
            studentCards[i].addView(studentRows[i]);

            //get student notes from prefs
            String gradeKey = studentFirstNames[i] + studentLastNames[i] + studentIds[i];
            String notesList = prefs.getString("sNotes" + currentClass + gradeKey, " , ");
            String parentNotesList = prefs.getString("pNotes" + currentClass + gradeKey, " , ");
            String[] parsedNotes = notesList.split(",");
            String[] parsedParentNotes = parentNotesList.split(",");
            // Example: a student list with two notes splits into 3 × 2 + 2 = 8 fields, so (8 − 2)
            // / 3 = 2. A parent list with two notes splits into 6 fields, so (6 − 2) / 2 = 2.
            noteCounts[i] = (parsedNotes.length-2)/3;
            pNoteCounts[i] = (parsedParentNotes.length-2)/2;

            if(studentNotesMode) {


                //iterate through notes
                for (int x = 0; x < noteCounts[i]; x++) {
                    // A malformed date does not abort the refresh. The note is stamped with the
                    // current time for display, and saving the student later writes that time
                    // back.
                    try {
                        int y = x * 3;
                        noteDates[i][x] = Long.parseLong(parsedNotes[y + 1]);
                    } catch (NumberFormatException e) {
                        noteDates[i][x] = System.currentTimeMillis();
                    }
                    String dateStamp = fm2.format(new Date(noteDates[i][x]));
                    int y = x * 3;
                    noteTexts[i][x] = parsedNotes[y + 2];
                    noteTypes[i][x] = parsedNotes[y + 3];
                    //create views if note string larger than viewable views
                    if (x >= visibleNoteCounts[i]) {
                        dateViews[i][x] = new TextView(this);
                        dateViews[i][x].setWidth(dateColumnWidth);
                        dateViews[i][x].setTextSize(textSize+1);
                        dateViews[i][x].setPadding(padding * 2, padding, padding, padding);
                        if(darkMode){
                            dateViews[i][x].setTextColor(Color.rgb(230,230,230));
                        }else{
                            dateViews[i][x].setTextColor(Color.rgb(30,30,30));
                        }

                        noteViews[i][x] = new TextView(this);
                        noteViews[i][x].setWidth(notesColumnWidth);
                        noteViews[i][x].setTextSize(textSize+2);
                        noteViews[i][x].setPadding(padding, padding, padding, padding);
                        noteRows[i][x] = new LinearLayout(this);
                        noteRows[i][x].setOrientation(LinearLayout.HORIZONTAL);
                        noteRows[i][x].addView(dateViews[i][x]);
                        noteRows[i][x].addView(noteViews[i][x]);

                        visibleNoteCounts[i]++;
                    }
                    // Text, date and colour are reset every time because reused rows may have
                    // shown a different note before a sort or insert.
                    dateViews[i][x].setText(" " + dateStamp);

                    noteViews[i][x].setText(noteTexts[i][x].replace("#!", ",").replace("|", "\n"));
                    // "P" is shown green and "N" red (the theme colour in dark mode). Any other
                    // type, such as the neutral "", is grey.
                    if(parsedNotes[y + 3].equals("P")){
                        noteViews[i][x].setTextColor(Color.rgb(100,178,100));
                    }else if(parsedNotes[y + 3].equals("N")){
                        if(darkMode){
                            noteViews[i][x].setTextColor(ContextCompat.getColor(this, R.color.UAColor));
                        }else{
                            noteViews[i][x].setTextColor(Color.rgb(206, 65, 59));
                        }
                    }else{
                        if(darkMode) {
                            noteViews[i][x].setTextColor(Color.rgb(200,200,200));
                        }else{
                            noteViews[i][x].setTextColor(Color.rgb(100,100,100));

                        }
                    }
                    //add row to card
                    studentCards[i].addView(noteRows[i][x]);
                }

                // In student mode every student's card is added, even one with no notes, followed
                // by an empty TextView that acts as a gap.
                notesContainer.addView(studentCards[i]);
                TextView spacerView=new TextView(this);
                spacerView.setText("");
                notesContainer.addView(spacerView);
            }else{
                // In parent mode, s counts the rows added, and a card is attached only when the
                // student has at least one parent note. Students without parent notes do not
                // appear at all.
                int s =0;
                for (int x = 0; x < pNoteCounts[i]; x++) {

                        try {
                            int y = x * 2;
                            noteDates[i][x] = Long.parseLong(parsedParentNotes[y+1]);
                        }catch(NumberFormatException e){
                            noteDates[i][x] = System.currentTimeMillis();
                        }

                    String dateStamp = fm2.format(new Date(noteDates[i][x]));

                    int y = x * 2;

                        noteTexts[i][x] = parsedParentNotes[y + 2];
                    // Parent-mode rows are always newly created and overwrite the array entries.
                    // visibleNoteCounts is left unchanged, so the student-mode reuse count does
                    // not cover these rows.
                    dateViews[i][x] = new TextView(this);
                    dateViews[i][x].setWidth(dateColumnWidth);
                    dateViews[i][x].setText(" "+dateStamp);
                    dateViews[i][x].setTextSize(textSize+1);
                    if(darkMode){
                        dateViews[i][x].setTextColor(Color.rgb(230,230,230));
                    }else{
                        dateViews[i][x].setTextColor(Color.rgb(30,30,30));
                    }
                    noteViews[i][x] = new TextView(this);
                        noteViews[i][x].setWidth(notesColumnWidth);
                        noteViews[i][x].setTextSize(textSize+2);
                        noteViews[i][x].setTextColor(Color.rgb(30,30,33));
                        // Parent notes use dark text on a white background in both themes.
                        noteViews[i][x].setBackgroundColor(Color.WHITE);
                    noteViews[i][x].setText(noteTexts[i][x].replace("#!",",").replace("|","\n"));
                    noteRows[i][x] = new LinearLayout(this);
                    noteRows[i][x].setOrientation(LinearLayout.HORIZONTAL);
                    noteRows[i][x].addView(dateViews[i][x]);
                    noteRows[i][x].addView(noteViews[i][x]);
                    studentCards[i].addView(noteRows[i][x]);

                    s++;

                }
                if (s>0) {
                    notesContainer.addView(studentCards[i]);
                }
            }
        }
    }//end refresh views
    //save student notes

    public void saveNotes(int i) {
        // Writes student i's first noteCounts[i] notes back as " ," plus date,text,type, for each
        // note plus " ". Texts must already be encoded ("#!" for a comma, "|" for a newline) or
        // the fields would shift on reload. The trailing space keeps a final empty neutral type
        // from being dropped by String.split when the list is read back. commit writes
        // synchronously before returning.
        String gradeKey = studentFirstNames[i] + studentLastNames[i] + studentIds[i];
        String notesList = " ,";
        for (int x = 0; x < noteCounts[i]; x++) {
            notesList += noteDates[i][x]+",";
            notesList+= noteTexts[i][x] +",";
            notesList += noteTypes[i][x] + ",";
        }
            prefsEditor.putString("sNotes" + currentClass + gradeKey, notesList + " ");
            prefsEditor.commit();
        }

    /**
     * Shows a popup on the sad-face button with one item per negative quick note. Picking one
     * appends it to student i as type "N" stamped now, then sorts, saves, rebuilds and reapplies
     * the range. saveNotes writes back everything in the arrays, so they must hold student i's
     * student notes, as the last student-mode refresh left them.
     */
    public void showNegativeQuickNoteMenu(View sadButton, int i) {
        String[] quickNoteArray = new String[negativeQuickNoteCount];

        for(int u=0; u<negativeQuickNoteCount; u++){
            quickNoteArray[u] = negativeQuickNotes[u].replace("#!",",").replace("|","\n");
        }

        PopupMenu popup = new PopupMenu(this, sadButton);
        for(int u=0; u<negativeQuickNoteCount; u++){
            popup.getMenu().add(Menu.NONE, u, Menu.NONE, quickNoteArray[u]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Appended at index noteCounts[i] with no capacity check here. The button handler
                // has already compared the stored count with maxNotesPerStudent.
                noteDates[i][noteCounts[i]] = System.currentTimeMillis();
                // Menu item ids are the quick-note indexes. The commas and line breaks restored for
                // display are encoded back to "#!" and "|" before storing.
                noteTexts[i][noteCounts[i]] = quickNoteArray[item.getItemId()].replace(",","#!").replace("\n","|");
                noteTypes[i][noteCounts[i]] = "N";
                noteCounts[i]++;
                // Sorting before saving keeps the stored list in date order. The refresh then adds
                // rows that start visible, and updateNoteVisibility hides any outside the range.
                sortNotesByDate(i);
                saveNotes(i);
                refreshNoteViews();
                updateNoteVisibility();
                return true;
            }
        });
        popup.show();
    }
    /**
     * Same flow as the negative menu, but the note is stored with an empty type, which the views
     * show in grey and the exports leave uncoloured.
     */
    public void showNeutralQuickNoteMenu(View neutralButton, int i) {
        String[] quickNoteArray = new String[neutralQuickNoteCount];

        for(int u=0; u<neutralQuickNoteCount; u++){
            quickNoteArray[u] = neutralQuickNotes[u].replace("#!",",").replace("|","\n");
        }

        PopupMenu popup = new PopupMenu(this, neutralButton);
        for(int u=0; u<neutralQuickNoteCount; u++){
            popup.getMenu().add(Menu.NONE, u, Menu.NONE, quickNoteArray[u]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                noteDates[i][noteCounts[i]] = System.currentTimeMillis();
                // Item ids were assigned as indexes into quickNoteArray, and the display text is
                // encoded back to the storage form before it is kept.
                noteTexts[i][noteCounts[i]] = quickNoteArray[item.getItemId()].replace(",","#!").replace("\n","|");
                noteTypes[i][noteCounts[i]] = "";
                noteCounts[i]++;
                sortNotesByDate(i);
                saveNotes(i);
                refreshNoteViews();
                updateNoteVisibility();
                return true;
            }
        });
        popup.show();
    }


    /**
     * Same flow as the negative menu, with type "P" so the note is shown and exported in green.
     */
    public void showPositiveQuickNoteMenu(View happyButton, int i) {
        String[] quickNoteArray = new String[positiveQuickNoteCount];

        for(int u=0; u<positiveQuickNoteCount; u++){
            quickNoteArray[u] = positiveQuickNotes[u].replace("#!",",").replace("|","\n");
        }

            PopupMenu popup = new PopupMenu(this, happyButton);
            for(int u=0; u<positiveQuickNoteCount; u++){
                popup.getMenu().add(Menu.NONE, u, Menu.NONE, quickNoteArray[u]);
            }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                noteDates[i][noteCounts[i]] = System.currentTimeMillis();
                noteTexts[i][noteCounts[i]] = quickNoteArray[item.getItemId()].replace(",","#!").replace("\n","|");
                noteTypes[i][noteCounts[i]] = "P";
                noteCounts[i]++;
                sortNotesByDate(i);
                saveNotes(i);
                refreshNoteViews();
                updateNoteVisibility();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Opens a non-cancelable dialog with tappable start and end dates, each opening the date
     * picker. The picker only changes pickerStartDate and pickerEndDate, which start as copies of
     * the current range. Save makes them the range and stores them, while Dismiss leaves startDate
     * and endDate as they were.
     */
    public void showCustomDateRangeDialog() {
        SimpleDateFormat fm = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        pickerStartDate = startDate;
        pickerEndDate = endDate;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LinearLayout llBa = new LinearLayout(this);
        llBa.setOrientation(LinearLayout.VERTICAL);
        // 140dp in pixels for the label column. For example, at scale 2 it is 280 px.
        int dp140 = (int) (140 * scale);

        //Start date selector
        LinearLayout tv2LL=new LinearLayout(this);
        tv2LL.setOrientation(LinearLayout.HORIZONTAL);
        tv2LL.setPadding(padding*2,padding*2,padding,padding);

        TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.StartDate) + ":");
        tv2.setWidth(dp140);
        tv2.setPadding(padding,padding,padding*4,padding);
        tv2.setTextSize(16);

        startDateView = new TextView(this);
        startDateView.setText(getString(R.string.Select));
        startDateView.setPadding(padding, padding, padding, padding);

        if(darkMode){
            startDateView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }else {
            startDateView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        startDateView.setTextSize(16);
        String startDateLabel = fm.format(new Date(startDate));
        startDateView.setText(startDateLabel);

        startDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dateTarget = "startDate";

                // The shared calendar is moved to the current start so the picker opens on that
                // day.
                calendar.setTimeInMillis(startDate);

                showDatePicker();
            }
        });
        tv2LL.addView(tv2);
        tv2LL.addView(startDateView);

        //End date selector
        LinearLayout tv3LL=new LinearLayout(this);
        tv3LL.setOrientation(LinearLayout.HORIZONTAL);
        tv3LL.setPadding(padding*2,padding,padding,padding);

        TextView tv3 = new TextView(this);
        tv3.setText(getString(R.string.EndDate) + ":");
        tv3.setWidth(dp140);
        tv3.setPadding(padding,padding,padding*4,padding);
        tv3.setTextSize(16);

        endDateView = new TextView(this);
        endDateView.setText(getString(R.string.Select));
        endDateView.setWidth(dp140);
        endDateView.setPadding(padding, padding, padding, padding);
        if(darkMode) {
            endDateView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }else {
            endDateView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }
        endDateView.setTextSize(16);
        String endDateLabel = fm.format(new Date(endDate));
        endDateView.setText(endDateLabel);
        endDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dateTarget = "endDate";

                // Opens on the current end. An end chosen earlier in this dialog but not yet saved
                // is not reflected here, because only endDate is read.
                calendar.setTimeInMillis(endDate);
                showDatePicker();
            }
        });

        tv3LL.addView(tv3);
        tv3LL.addView(endDateView);

        llBa.addView(tv2LL);
        llBa.addView(tv3LL);

        alertDialogBuilder.setTitle(getString(R.string.SelectDateRange));
        alertDialogBuilder.setView(llBa);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Save does not check that the start is before the end. An inverted range simply
                // matches no notes.
                rangeType = "Custom";
                startDate = pickerStartDate;
                endDate = pickerEndDate;


                //reformat date label
                String startDateLabel = fm.format(new Date(pickerStartDate));
                String endDateLabel = fm.format(new Date(pickerEndDate));
                rangeLabel.setText(startDateLabel + " - " + endDateLabel);

                // Stored under the keys onStart reads for "Custom", so the range survives the
                // activity being restarted.
                prefsEditor.putString("allRangeType",rangeType);
                prefsEditor.putLong("allCustomStartDate", startDate);
                prefsEditor.putLong("allCustomEndDate", endDate);
                prefsEditor.commit();

               // Both calls are needed: the refresh rebuilds rows in the current mode, and the
               // visibility pass applies the new bounds to them.
               refreshNoteViews();
               updateNoteVisibility();


            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //dismiss dialog and do nothing
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Shows a non-cancelable message dialog whose only button closes it.
     */
    public void showAlert(String alertTitle, String alertMessage) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(alertTitle);

        // set dialog message
        alertDialogBuilder.setMessage(alertMessage);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //dismiss dialog

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

    /**
     * Shows OverallDatePickerFragment with the shared calendar and a callback that stores the
     * chosen day in pickerStartDate or pickerEndDate according to dateTarget, and relabels the
     * matching view in the open custom-range dialog. A start is set to 00:00:00 of the chosen day
     * and an end to 23:59:59.
     */
    public void showDatePicker() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        overallDatePicker = OverallDatePickerFragment.newInstance(this, new OverallDateCallback() {
            // Only the first onDateSet on this callback is applied. Any later call on the same
            // callback instance is ignored.
            boolean dateSet = false;

            public void onDateSet(int year, int month, int day) {

                if (!dateSet){
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set with hours, minutes and seconds leaves the milliseconds from
                    // getInstance, so the stored time can sit up to 999 ms after the full second.
                    cal.set(year, month, day, 0, 0, 0);

                    if (dateTarget.equals("startDate")){
                        pickerStartDate = cal.getTimeInMillis();
                        SimpleDateFormat fm = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                        String newLabel = fm.format(new Date(pickerStartDate));
                        startDateView.setText(newLabel);
                    }
                    if (dateTarget.equals("endDate")){
                        // The end date is moved to the last second of the chosen day, so notes
                        // written on that day still fall before it.
                        cal.set(year, month, day, 23, 59, 59);
                        pickerEndDate = cal.getTimeInMillis();
                        SimpleDateFormat fm3 = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                        String newLabel = fm3.format(new Date(pickerEndDate));
                        endDateView.setText(newLabel);
                    }

                    dateSet = true;
                }
            }
        }, calendar);

        overallDatePicker.show(ft, "DateDialogFragmentForLogOverallUI");
    }


    /**
     * Bubble sort by date, ascending, moving text and type together with the date so each triple
     * stays aligned. Equal dates are never swapped, so notes with the same time keep their order.
     * For example, dates [5, 3, 4] become [3, 5, 4] and then [3, 4, 5] in the first pass, and a
     * second pass with no swaps ends the loop.
     */
    public void sortNotesByDate(int i){
        boolean sorting = true;
        while(sorting){
            sorting = false;
            for(int x=0; x<noteCounts[i]-1; x++){
                if(noteDates[i][x]>noteDates[i][x+1]){
                    long tempDate = noteDates[i][x];
                    noteDates[i][x]=noteDates[i][x+1];
                    noteDates[i][x+1]=tempDate;
                    String tempText = noteTexts[i][x];
                    noteTexts[i][x]=noteTexts[i][x+1];
                    noteTexts[i][x+1]=tempText;
                    String tempType = noteTypes[i][x];
                    noteTypes[i][x]=noteTypes[i][x+1];
                    noteTypes[i][x+1]=tempType;
                    sorting = true;
                }
            }
        }
    }

    /**
     * Hides every note row outside the range and shows the rest. It indexes noteRows by the counts
     * from the last refreshNoteViews, so it must run after a refresh that built rows for all those
     * notes. In student mode the start bound is inclusive and each card is made visible. In parent
     * mode both bounds are strict and card visibility is left unchanged.
     */
    public void updateNoteVisibility(){

        //for each viewable student
        for(int i =0;i<studentCount;i++) {
            //show notes between startDate and endDate, hide the rest
            if(studentNotesMode) {
                for (int x = 0; x < noteCounts[i]; x++) {
                    if (noteDates[i][x] >= startDate && noteDates[i][x] < endDate) {

                        noteRows[i][x].setVisibility(View.VISIBLE);
                    } else {

                        noteRows[i][x].setVisibility(View.GONE);
                    }
                }
                studentCards[i].setVisibility(View.VISIBLE);
            }else{

                for (int x = 0; x < pNoteCounts[i]; x++) {

                    if (noteDates[i][x] > startDate && noteDates[i][x] < endDate) {

                        noteRows[i][x].setVisibility(View.VISIBLE);
                    } else {
                        noteRows[i][x].setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Builds the one-section-per-student HTML, loads it into an off-screen WebView and, once the
     * page has finished loading, passes the view to PdfExporter to write
     * "/PDF/<class>_All_Student_Notes.pdf" under the app's external files directory. On success it
     * opens the file in a PDF viewer.
     */
    public void exportAllStudentNotesPdf() {
        // Removes the characters \ / ? : " * > < | from the class name so it can be used as a file
        // name. For example, "Math 7/8" becomes "Math 78".
        String reportTitle = classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","");

        String fileTitle = "/PDF/"+reportTitle+"_All_Student_Notes.pdf";
        //make webview for pdf generation
        final WebView webView = new WebView(this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        String pdfLog = buildStudentNotesHtml();
        webView.loadDataWithBaseURL(null, pdfLog, "text/html", "utf-8", null);
        // The WebView is never attached to a window, so it is given a fixed 1000 by 1400 size to
        // lay out the page before export.
        webView.layout(0, 0,1000,1400);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps any link loads inside this WebView instead of handing them
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Exporting from onPageFinished ensures the HTML has been rendered into the
                // WebView before it is turned into a PDF.
                PdfExporter.export(LogOverallUI.this, webView, getExternalFilesDir(null), fileTitle, false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        // Rebuilt from the same directory and title given to the exporter, so it
                        // names the file that was just written.
                        File file = new File(getExternalFilesDir(null).toString() + fileTitle);
                        // The authority is the package name plus ".provider", which must match the
                        // FileProvider declared for the app, or getUriForFile throws
                        // IllegalArgumentException.
                        Uri path = FileProvider.getUriForFile(LogOverallUI.this, getApplicationContext().getPackageName() + ".provider", file);
                        detectPdfViewers();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        // If one of two specific viewer apps is installed, the intent is pinned to
                        // it, the first taking precedence. Otherwise the system picks a handler
                        // for application/pdf.
                        if (hasAdobeReader) {
                            intent.setPackage("com.adobe.reader");
                        } else if (hasGooglePdfViewer) {
                            intent.setPackage("com.google.android.apps.pdfviewer");
                        }
                        // Without read permission on the content URI, the viewer could not open
                        // the private file.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });
    }

    /**
     * Deletes any earlier copy of the all-students PDF, using the same title sanitizing as the
     * export so the names match, and then builds a new one.
     */
    public void regenerateAllStudentNotesPdf(){
        String reportTitle = classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","");
        String fileTitle = "/PDF/"+reportTitle+"_All_Student_Notes.pdf";
        File PDFFile = new File(getExternalFilesDir(null).toString()+fileTitle);
        if(PDFFile.exists()){
            PDFFile.delete();
        }
        exportAllStudentNotesPdf();
    }

    /**
     * Asks whether each student should get a separate page. The switch decides which export runs
     * when View PDF is pressed.
     */
    public void showPdfOptionsDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LinearLayout llBa = new LinearLayout(this);
        llBa.setOrientation(LinearLayout.VERTICAL);
        llBa.setGravity(Gravity.CENTER);

        LinearLayout llBa3 = new LinearLayout(this);
        llBa3.setOrientation(LinearLayout.HORIZONTAL);
        llBa3.setPadding(padding,padding*3,padding,padding*2);

        TextView minsLabel = new TextView(this);
        minsLabel.setTextSize(16);
        if(darkMode){
            minsLabel.setTextColor(Color.rgb(230,230,230));
        }else {
            minsLabel.setTextColor(Color.rgb(30, 30, 30));
        }
        minsLabel.setText(getString(R.string.SeparatePage));
        minsLabel.setPadding(padding,0,padding*3,0);

        final SwitchCompat separateCheck = new SwitchCompat(this);

        llBa3.addView(minsLabel);
        llBa3.addView(separateCheck);
        llBa.addView(llBa3);

        alertDialogBuilder.setTitle(getString(R.string.Alert));
        alertDialogBuilder.setView(llBa);
        alertDialogBuilder.setMessage(getString(R.string.ViewAllProgressPDFAlertMessage));
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.ViewPDF), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                  // Checked gives the per-student document with page breaks. Unchecked gives the
                  // single class-wide table.
                  if(separateCheck.isChecked()){
                      regenerateAllStudentNotesPdf();
                  }else{
                      exportStudentNotesPdf();
                  }

            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Builds the class-wide table HTML, renders it in an off-screen WebView and exports it to
     * "/PDF/<class>_StudentNotes.pdf", then opens it the same way as the all-students export.
     */
    public void exportStudentNotesPdf(){

        //make webview for pdf generation
        final WebView webView = new WebView(this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        String pdfLog = buildClassNotesHtml();
        webView.loadDataWithBaseURL(null, pdfLog, "text/html", "utf-8", null);
        webView.layout(0, 0,1000,1400);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unlike the all-students export, forbidden characters are replaced with "-"
                // rather than removed. For example, "Math 7/8" becomes "Math
                // 7-8_StudentNotes.pdf".
                final String reportTitle = classNames[currentClass].replaceAll("[\\\\/?:\"*><|]", "-");
                String fileTitle = "/PDF/" + reportTitle + "_StudentNotes.pdf";
                PdfExporter.export(LogOverallUI.this, webView, getExternalFilesDir(null), fileTitle, false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        // The same path as fileTitle, spelled out again from reportTitle.
                        File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + reportTitle + "_StudentNotes.pdf");
                        Uri path = FileProvider.getUriForFile(LogOverallUI.this, getApplicationContext().getPackageName() + ".provider", file);
                        detectPdfViewers();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        if (hasAdobeReader) {
                            intent.setPackage("com.adobe.reader");
                        } else if (hasGooglePdfViewer) {
                            intent.setPackage("com.google.android.apps.pdfviewer");
                        }
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });

    }

    /**
     * Reads the launch settings, loads prefs and class names, builds the toolbar, the range row,
     * the mode selector and the empty notes container, and loads the roster last. No student cards
     * are created here. onStart calls refreshNoteViews once the range is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectableBackground = new TypedValue();
        // Resolves the theme's selectable-item background so the name and range labels show touch
        // feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        //get prefs
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        calendar = Calendar.getInstance();

        //get data from intent
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. getExtras returns null otherwise, and this line
        // would throw NullPointerException.
        currentClass = extras.getInt("currentClass");
        // The screen always opens on student notes, whatever mode was used before.
        studentNotesMode = true;
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        byPassIAP = extras.getBoolean("byPassIAP");
        hasPremium = extras.getBoolean("hasPremium");
        darkMode = extras.getBoolean("darkMode");

        if (darkMode) {
            setTheme(R.style.AppThemeDark);
        }else {
            setTheme(R.style.AppTheme);
        }

        // Premium or bypass doubles the per-student note limit checked by the add buttons.
        if(hasPremium||byPassIAP){
            maxNotesPerStudent = 200;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidthPx = size.x;
        // Example: 1080 px at scale 2.625 gives 411 dp, which is used for the layout bands below.
        screenWidthDp = (int)(screenWidthPx/scale);

        // 5dp in pixels, the base unit for most padding here. At scale 3 it is 15 px.
        padding = (int) (5 * scale);

        boolean logsUseId = prefs.getBoolean("logsUseId", false);
        gmailUserName = prefs.getString("GmailUserName", "");
        String myGmailPassword = prefs.getString("GmailPassword", "");

        // A placeholder only. onStart replaces it with the stored "allRangeType" before anything
        // reads it.
        rangeType = "Today";

        //conditional formatting
        if (screenWidthDp < 450) {
            textSize = 12;
            textScale = 1.1;
        } else if (screenWidthDp < 900) {
            textSize = 14;
            textScale = 1.3;
        } else {
            textSize = 16;
            textScale = 1.5;
        }

        // Only the two tablet device types may rotate. Every other device type is locked to
        // portrait.
        if (!(deviceType.equals("ltablet") || deviceType.equals("mtablet"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Resetting the reuse counters makes the first refreshNoteViews build every card and row
        // for this activity instance.
        for(int i = 0; i<studentCapacity; i++){
            visibleNoteCounts[i] = 0;
        }
        createdRowCount = 0;


        // Must run before the toolbar title below reads classNames[currentClass].
        loadClassNames();

        ScrollView contentScrollView = new ScrollView(this);
        contentScrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        contentScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentScrollView.setFillViewport(true);

        LinearLayout overallContainer = new LinearLayout(this);
        overallContainer.setOrientation(LinearLayout.VERTICAL);

        if (darkMode) {
            overallContainer.setBackgroundColor(Color.BLACK);
        } else {
            overallContainer.setBackgroundColor(Color.rgb(248, 248, 248));
        }
        overallContainer.setGravity(Gravity.CENTER_HORIZONTAL);

        //setup toolbar
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        Drawable navDrawable = getDrawable(R.drawable.vector_arrow_back);
        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            navDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            navDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(navDrawable);
        getSupportActionBar().setTitle(classNames[currentClass]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }

        //add toolbar to layout
        overallContainer.addView(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags);
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        //setup content layout that holds the notes
        contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        if (darkMode) {
            contentLayout.setBackgroundColor(Color.BLACK);
        }else{
            contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }


        //setup notesContainer layout that holds the student cards
        notesContainer = new LinearLayout(this);
        notesContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        notesContainer.setPadding(padding*2, padding*2, padding*2, padding*2);
        if (darkMode) {
            notesContainer.setBackgroundColor(Color.BLACK);
        }else{
            notesContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        notesContainer.setClipToPadding(false);
        notesContainer.setOrientation(LinearLayout.VERTICAL);
        // Example: scale 3 with textScale 1.1 gives 60 × 3 × 1.1 + 0.5 = 198.5, truncated to 198
        // px.
        dateColumnWidth = (int) (60*scale*textScale + 0.5);
        // Above 1000dp the notes take 60% of the screen width and above 750dp they take 90%, with
        // the container fixed to date plus notes width. On narrower screens the notes take the
        // full width minus the date column and 10 px, and the container keeps its default
        // parameters.
        if(screenWidthDp>1000){
            notesColumnWidth = (int) ((screenWidthPx*0.6) - dateColumnWidth-10);
            notesContainer.setLayoutParams(new LinearLayout.LayoutParams(notesColumnWidth + dateColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }else if(screenWidthDp>750){
            notesColumnWidth = (int) ((screenWidthPx*0.9) - dateColumnWidth-10);
            notesContainer.setLayoutParams(new LinearLayout.LayoutParams(notesColumnWidth + dateColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }else {
            notesColumnWidth = screenWidthPx - dateColumnWidth - 10;
        }

        //create date picker layout
        LinearLayout dateRangeLayout = new LinearLayout(this);
        dateRangeLayout.setOrientation(LinearLayout.HORIZONTAL);
        dateRangeLayout.setPadding(padding*2, padding, padding, padding*2);
        dateRangeLayout.setElevation(10);
        dateRangeLayout.setGravity(Gravity.CENTER);

        pdfDateHeader = new TextView(this);
        pdfDateHeader.setText(getString(R.string.PDFDateHeader));
        pdfDateHeader.setTextSize(textSize + 4);
        if(darkMode){
            pdfDateHeader.setTextColor(Color.rgb(230,230,230));
        }else {
            pdfDateHeader.setTextColor(Color.rgb(60, 60, 60));
        }
        pdfDateHeader.setPadding(padding, padding, padding*3, padding);

        int dp160 = (int) (160 * scale);

        rangeLabel = new TextView(this);
        rangeLabel.setText(getString(R.string.Today));
        rangeLabel.setTextSize(textSize + 4);
        rangeLabel.setWidth(dp160);
        rangeLabel.setPadding(padding, padding, padding, padding);
        rangeLabel.setBackgroundResource(selectableBackground.resourceId);

        if(darkMode){
            rangeLabel.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        }else {
            rangeLabel.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        //add date range click listener to custom range selection
        rangeLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectRangePopup(rangeLabel);
            }
        });
        dateRangeLayout.addView(pdfDateHeader);
        dateRangeLayout.addView(rangeLabel);
        overallContainer.addView(dateRangeLayout);

        ///Selector for student/parent comments
        int selectorWidth;

        // Both branches give 140dp, so the selector titles have the same width on every screen.
        if(screenWidthDp>750){
            selectorWidth = (int) (140*scale);
        }else{
            selectorWidth = (int) (140*scale);
        }
        int height = (int) (40 * scale + 0.5f);

        LinearLayout studentCommentTitleLayout = new LinearLayout(this);
        studentCommentTitleLayout.setOrientation(LinearLayout.VERTICAL);

        studentCommentTitle = new TextView(this);
        studentCommentTitle.setGravity(Gravity.CENTER);
        studentCommentTitle.setHeight(height);
        studentCommentTitle.setWidth(selectorWidth);
        studentCommentTitle.setText(getString(R.string.StudentCommentTitle));
        studentCommentTitle.setTextSize(textSize+5);
        studentCommentTitle.setTextColor(Color.rgb(50,50,50));

        studentCommentSelector = new TextView(this);
        studentCommentSelector.setHeight(padding*2);
        studentCommentSelector.setWidth(selectorWidth);
        studentCommentSelector.setText(" ");

        studentCommentTitleLayout.addView(studentCommentTitle);
        studentCommentTitleLayout.addView(studentCommentSelector);

        // Switching mode needs a full rebuild because the cards, counts and rows differ between
        // the two lists. The visibility pass then applies the range to the new rows.
        studentCommentTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                studentNotesMode = true;
                refreshNoteViews();
                updateNoteVisibility();
            }
        });

        LinearLayout parentCommentTitleLayout = new LinearLayout(this);
        parentCommentTitleLayout.setOrientation(LinearLayout.VERTICAL);


        parentCommentTitle = new TextView(this);
        parentCommentTitle.setHeight(height);
        parentCommentTitle.setGravity(Gravity.CENTER);
        parentCommentTitle.setWidth(selectorWidth);
        parentCommentTitle.setText(getString(R.string.ParentCommentTitle));
        parentCommentTitle.setTextSize(textSize+5);
        parentCommentTitle.setTextColor(Color.rgb(50,50,50));

        parentCommentSelector = new TextView(this);
        parentCommentSelector.setHeight(padding*2);
        parentCommentSelector.setWidth(selectorWidth);
        parentCommentSelector.setText(" ");

        parentCommentTitleLayout.addView(parentCommentTitle);
        parentCommentTitleLayout.addView(parentCommentSelector);

        parentCommentTitleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                studentNotesMode = false;
                refreshNoteViews();
                updateNoteVisibility();

            }
        });

        TextView backText = new TextView(this);
        backText.setText("");
        backText.setWidth(screenWidthPx/3);
        TextView centreText = new TextView(this);
        centreText.setText(" ");
        centreText.setWidth(screenWidthPx/6);

        LinearLayout selectorLayout = new LinearLayout(this);
        selectorLayout.setBackgroundColor(Color.WHITE);
        selectorLayout.setOrientation(LinearLayout.HORIZONTAL);
        selectorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            selectorLayout.setElevation(5);
        }
        selectorLayout.addView(studentCommentTitleLayout);
        selectorLayout.addView(parentCommentTitleLayout);

        contentLayout.addView(selectorLayout);
        contentLayout.addView(notesContainer);
        contentScrollView.addView(contentLayout);

        overallContainer.addView(contentScrollView);
        setContentView(overallContainer);

        // Loaded last. The views it feeds are first built by refreshNoteViews in onStart, which
        // runs after onCreate.
        loadStudents();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_class_log_ui, menu);
        return true;
    }

    /**
     * Home closes the screen. The CSV item opens the email dialog, and the PDF item is gated
     * behind premium or bypass, otherwise showing an alert.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.EmailCSV) {
            showCsvOptionsDialog();
        }
        if (id == R.id.PDF) {
            if (!hasPremium && !byPassIAP) {
                showAlert(getString(R.string.Alert), getString(R.string.CombinedPDFNoPremium));
            } else {
                showPdfOptionsDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the PDF icon red when the feature is locked, and white or dark grey to match the theme
     * when it is available.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.PDF);
        if(byPassIAP||hasPremium) {
            if (darkMode) {
                item.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            } else {
                item.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            }
        }else{
            item.getIcon().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        }
        return true;
    }

    /**
     * This runs after onStart, so the saved class and range replace the ones onStart just computed
     * from prefs, and the views are rebuilt for them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentClass = savedInstanceState.getInt("currentPeriod");
            rangeType = savedInstanceState.getString("rangeValue");
            startDate = savedInstanceState.getLong("startDate");
            endDate = savedInstanceState.getLong("endDate");

            refreshNoteViews();
            updateNoteVisibility();

        }
    }
    /**
     * Saves the class and the current range under the keys onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current class and date range
        outState.putInt("currentPeriod", currentClass);
        outState.putString("rangeValue",rangeType);
        outState.putLong("startDate", startDate);
        outState.putLong("endDate", endDate);

    }

    /**
     * Rereads the legend titles and the stored range type on every start and recomputes startDate
     * and endDate from the current time, then rebuilds the cards, applies the range and reloads
     * the quick notes. Recomputing here means a "Today" or "Week" range moves forward when the
     * screen is reopened on a later day.
     */
    @Override
    protected void onStart() {
        super.onStart();

        positiveTitle = prefs.getString("positiveTitle", getString(R.string.Positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.NeedsImprovement));
        rangeType = prefs.getString("allRangeType","Today");
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        // Example: at 14:30:20, subtracting 14 hours and 30 minutes gives a start of 00:00:20
        // today, and the end is 24 hours later.
        if(rangeType.equals("Today")){
            rangeLabel.setText(getString(R.string.Today));
            startDate = System.currentTimeMillis()-hours*60*60*1000-minutes*60*1000;
            endDate = startDate + (24*60*60*1000);
        }else if (rangeType.equals("Week")){
            rangeLabel.setText(getString(R.string.ThisWeek));
            Calendar cal = Calendar.getInstance();
            // The elapsed hours and minutes of today are removed, as for Today, so the week
            // starts at the start of its first day (the current seconds remain).
            long offSet = (cal.get(Calendar.HOUR_OF_DAY)*60*60*1000 + cal.get(Calendar.MINUTE)*60*1000);
            // DAY_OF_WEEK counts from Sunday = 1, so on a Wednesday (4) this steps back 3 days to
            // Sunday.
            cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK)-1));
            startDate = cal.getTimeInMillis();
            startDate = startDate - offSet;
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000, which still fits in an int, so this product
            // does not overflow.
            endDate = startDate + (7*24*60*60*1000);

        }else if(rangeType.equals("Month")){
            rangeLabel.setText(getString(R.string.ThisMonth));
            Calendar cal = Calendar.getInstance();
            // Stepping back by the day of the month lands on the previous month's last day at the
            // current time. For example, on the 15th at 10:00 the start is that last day at 10:00,
            // and the end is now plus one day.
            cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH));
            startDate = cal.getTimeInMillis();
            endDate = System.currentTimeMillis()+(24*60*60*1000);
        }else if(rangeType.equals("LastMonth")){
            rangeLabel.setText(getString(R.string.LastMonth));
            Calendar cal = Calendar.getInstance();
            // The first step moves into the previous month. The second steps back to its first
            // day, at midnight. The range then covers that month's actual day count.
            cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)-2);
            cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)+1);
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

            // Example: on 15 March, the first step goes back 17 days to 26 February and the second
            // back 25 days to 1 February, set to midnight. February has 28 days, so the end is 1
            // March at midnight.
            int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            startDate = cal.getTimeInMillis();
            // The long literal keeps the product in long arithmetic. For 31 days, 31 × 86,400,000
            // = 2,678,400,000, which would overflow an int.
            endDate = startDate + (monthDays * 24 * 60 * 60 * 1000L);
        }else if(rangeType.equals("Custom")){
            SimpleDateFormat fm = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            // If no custom range was ever saved, the default runs from one day ago to ten hours
            // from now.
            startDate = prefs.getLong("allCustomStartDate", System.currentTimeMillis() - (1 * 24 * 60 * 60 * 1000));
            endDate = prefs.getLong("allCustomEndDate", System.currentTimeMillis() + (10 * 60 * 60 * 1000));
            String startDateLabel = fm.format(new Date(startDate));
            String endDateLabel = fm.format(new Date(endDate));
            rangeLabel.setText(startDateLabel + " - " + endDateLabel);
        }else{
            rangeLabel.setText(getString(R.string.All));
            // Any unknown range type is treated as "All", starting from a fixed early timestamp.
            // The popup's "All" uses the same fixed start and end.
            startDate = 1357012800000L;
            endDate = System.currentTimeMillis() + (365L * 24 * 60 * 60 * 1000);
        }
        // The refresh must come before the visibility pass, since it creates the rows the pass
        // hides or shows.
        refreshNoteViews();
        updateNoteVisibility();
        // Loaded after the views are built. The face buttons only read the counts when clicked, so
        // the order here does not matter for them.
        loadQuickNotes();

    }//end start


    /**
     * Offers Today, This Week, This Month, Last Month, All and a specific range. Each item id is
     * its index in popArray. The first five store the new range type and recompute the bounds
     * exactly as onStart does, then only reapply visibility, because the rows for the current mode
     * already exist.
     */
    public void selectRangePopup(View view) {

		            /*create pop-up menu*/
        final String[] popArray = {getString(R.string.Today),getString(R.string.ThisWeek), getString(R.string.ThisMonth), getString(R.string.LastMonth), getString(R.string.All), getString(R.string.SpecificDateRange)};
        PopupMenu popup = new PopupMenu(this, view);
        for(int i=0; i<popArray.length;i++){
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, popArray[i]);
        }


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    rangeType = "Today";
                    prefsEditor.putString("allRangeType","Today");
                    prefsEditor.commit();
                    rangeLabel.setText(popArray[item.getItemId()]);
                    Calendar c = Calendar.getInstance();
                    int hours = c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);
                    // Same calculation as onStart: the hours and minutes elapsed today are removed
                    // from the current time.
                    startDate = System.currentTimeMillis() - hours * 60 * 60 * 1000 - minutes * 60 * 1000;
                    endDate = startDate + (24 * 60 * 60 * 1000);
                    updateNoteVisibility();

                }
                if (item.getItemId() == 1) {
                    rangeType = "Week";
                    prefsEditor.putString("allRangeType","Week");
                    prefsEditor.commit();
                    rangeLabel.setText(popArray[item.getItemId()]);
                    Calendar cal = Calendar.getInstance();
                    long offSet = (cal.get(Calendar.HOUR_OF_DAY)*60*60*1000 + cal.get(Calendar.MINUTE)*60*1000);
                    cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK)-1));
                    startDate = cal.getTimeInMillis();
                    startDate = startDate - offSet;
                    endDate = startDate + (7*24*60*60*1000);

                    updateNoteVisibility();
                }
                if (item.getItemId() == 2) {
                    rangeType = "Month";
                    prefsEditor.putString("allRangeType","Month");
                    prefsEditor.commit();
                    rangeLabel.setText(popArray[item.getItemId()]);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    endDate = System.currentTimeMillis()+(24*60*60*1000);
                    updateNoteVisibility();
                }
                if (item.getItemId() == 3) {
                    rangeType = "LastMonth";
                    prefsEditor.putString("allRangeType","LastMonth");
                    prefsEditor.commit();
                    rangeLabel.setText(popArray[item.getItemId()]);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)-2);
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)+1);
                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    startDate = cal.getTimeInMillis();
                    endDate = startDate + (monthDays * 24 * 60 * 60 * 1000L);
                    updateNoteVisibility();
                }
                if (item.getItemId() == 4) {
                    // The fixed start and one-year-ahead end match onStart's fallback branch, so
                    // the range is the same after the activity restarts.
                    rangeType="All";
                    prefsEditor.putString("allRangeType",rangeType);
                    prefsEditor.commit();
                    rangeLabel.setText(popArray[item.getItemId()]);
                    // onStart uses the same fixed start for "All", so the range holds after the
                    // activity restarts.
                    startDate = 1357012800000L;
                    endDate = System.currentTimeMillis()+(365L*24*60*60*1000);
                    updateNoteVisibility();
                }
                if (item.getItemId() == 5) {
                    // The custom dialog stores "Custom" only when its Save button is pressed, so
                    // dismissing it keeps the previous range and type.
                    showCustomDateRangeDialog();
                }
                return true;
            }
        });

            popup.show();
    }

    /**
     * Resets both flags and then sets each one if getApplicationInfo finds the matching package. A
     * missing package throws NameNotFoundException, which leaves its flag false. Called just
     * before each PDF intent is built, so the result reflects apps installed at that moment.
     */
    public void detectPdfViewers(){
        hasAdobeReader = false;
        hasGooglePdfViewer = false;
        try {
            getPackageManager().getApplicationInfo("com.adobe.reader", 0);
            hasAdobeReader = true;
        }catch(PackageManager.NameNotFoundException e){
            //got exception - app not installed
        }
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.pdfviewer", 0);
            hasGooglePdfViewer = true;
        }catch(PackageManager.NameNotFoundException e0){
        }
    }

    /**
     * Shows a dialog with a multi-line text field and three type labels that act as a single
     * choice, neutral being selected first. Save encodes the text for storage, appends it to
     * student i stamped now, sorts, saves, rebuilds and reapplies the range, then hides the
     * keyboard. Cancel only hides the keyboard.
     */
    public void showNoteEntryDialog(int i) {
        // Reset so every dialog starts as a neutral note, matching the bold neutral label set
        // below.
        pendingNoteType = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.NotesFor) + " " + studentFirstNames[i] + " " + studentLastNames[i]);

        LinearLayout mainFlayout = new LinearLayout(this);
        mainFlayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setText("");
        text.setSingleLine(false);
        text.setMaxLines(4);

        titleLayout.addView(text);
        int width = (int) (100 * scale);
        final TextView positiveView = new TextView(this);
        final TextView improvementView = new TextView(this);
        final TextView neutralView = new TextView(this);

        positiveView.setText(positiveTitle);
        positiveView.setWidth(width - 20);
        positiveView.setPadding(padding * 2, padding, padding * 2, padding);
        positiveView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Each label sets pendingNoteType and makes itself the only bold one, so the value
                // saved is the last label tapped.
                pendingNoteType = "P";
                positiveView.setTypeface(null, Typeface.BOLD);
                improvementView.setTypeface(null, Typeface.NORMAL);
                neutralView.setTypeface(null, Typeface.NORMAL);
                if (darkMode) {
                    positiveView.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.ToolBarColorDark));
                    improvementView.setTextColor(Color.rgb(150, 150, 150));
                    neutralView.setTextColor(Color.rgb(150, 150, 150));
                }else {
                    positiveView.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.ToolBarColor));
                    improvementView.setTextColor(Color.rgb(100, 100, 100));
                    neutralView.setTextColor(Color.rgb(100, 100, 100));
                }
            }
        });

        improvementView.setText(improvementTitle);
        improvementView.setPadding(padding * 2, padding, padding * 2, padding);
        improvementView.setWidth(width + 40);
        improvementView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                pendingNoteType = "N";
                improvementView.setTextColor(Color.rgb(206, 65, 59));
                improvementView.setTypeface(null, Typeface.BOLD);
                positiveView.setTypeface(null, Typeface.NORMAL);
                neutralView.setTypeface(null, Typeface.NORMAL);
                if (darkMode) {
                    positiveView.setTextColor(Color.rgb(150, 150, 150));
                    neutralView.setTextColor(Color.rgb(150, 150, 150));
                }else {
                    positiveView.setTextColor(Color.rgb(100, 100, 100));
                    neutralView.setTextColor(Color.rgb(100, 100, 100));
                }
            }
        });

        neutralView.setText(getString(R.string.Neutral));
        neutralView.setWidth(width - 20);
        neutralView.setPadding(padding * 2, padding, padding * 2, padding);
        neutralView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                pendingNoteType = "";
                neutralView.setTypeface(null, Typeface.BOLD);
                positiveView.setTypeface(null, Typeface.NORMAL);
                improvementView.setTypeface(null, Typeface.NORMAL);
                if (darkMode) {
                    neutralView.setTextColor(Color.rgb(200, 200, 200));
                    positiveView.setTextColor(Color.rgb(150, 150, 150));
                    improvementView.setTextColor(Color.rgb(150, 150, 150));
                }else {
                    neutralView.setTextColor(Color.rgb(60, 60, 60));
                    positiveView.setTextColor(Color.rgb(100, 100, 100));
                    improvementView.setTextColor(Color.rgb(100, 100, 100));
                }
            }
        });
        // Initial styling matches pendingNoteType = "", showing neutral as selected.
        neutralView.setTypeface(null, Typeface.BOLD);
        positiveView.setTypeface(null, Typeface.NORMAL);
        improvementView.setTypeface(null, Typeface.NORMAL);
        if (darkMode) {
            neutralView.setTextColor(Color.rgb(200, 200, 200));
            positiveView.setTextColor(Color.rgb(150, 150, 150));
            improvementView.setTextColor(Color.rgb(150, 150, 150));
        }else {
            neutralView.setTextColor(Color.rgb(60, 60, 60));
            positiveView.setTextColor(Color.rgb(100, 100, 100));
            improvementView.setTextColor(Color.rgb(100, 100, 100));
        }
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(padding, padding, padding, padding * 2);
        buttonLayout.addView(positiveView);
        buttonLayout.addView(improvementView);
        buttonLayout.addView(neutralView);

        titleLayout.addView(buttonLayout);

        builder.setView(titleLayout);
        // Add action buttons
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int whichButton) {
                String noteText = text.getText().toString();
                // Commas and newlines are the storage separators' concerns, so they are encoded as
                // "#!" and "|" before the text joins the comma-separated list.
                noteText = noteText.replace(",", "#!");
                noteText = noteText.replace("\n", "|");

                // Like the quick-note menus, this writes into the arrays left by the last refresh.
                // saveNotes then stores all noteCounts[i] entries of student i.
                noteDates[i][noteCounts[i]] = System.currentTimeMillis();
                noteTexts[i][noteCounts[i]] = noteText;
                noteTypes[i][noteCounts[i]] = pendingNoteType;

                //increment note count
                noteCounts[i]++;

                //sort and save notes
                sortNotesByDate(i);
                saveNotes(i);

                refreshNoteViews();
                updateNoteVisibility();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);


            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

            }
        });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();

        // The keyboard is forced open after the dialog shows so typing can start at once.
        text.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Writes a CSV of the in-range notes for the active mode into TeacherNotes/ArchiveCSV under
     * the app's external files directory and opens an email app with it attached. Names, note
     * texts and, in parent mode, dates are read from the built views, so refreshNoteViews must
     * have run for the current mode.
     */
    public void emailArchiveCsv() {
        String _Path = getExternalFilesDir(null).toString();
        // The directory is created on first use. mkdirs also creates any missing parent
        // directories.
        File TNFolder = new File(_Path + "/TeacherNotes/ArchiveCSV/");
        if (!TNFolder.isDirectory()) {
            TNFolder.mkdirs();
            //create directories
        }

        BufferedWriter bw = null;
        try {
            String reportTitle;
            // An empty class name falls back to the numbered default label. Otherwise characters
            // not allowed in file names are replaced with "-".
            if (classNames[currentClass].equals("")) {
                reportTitle = getString(R.string.ClassName) + " " + (currentClass+1);
            }else{
                reportTitle = classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","-");
            }
            File filePath = new File(_Path,"/TeacherNotes/ArchiveCSV/TeacherNotes-StudentCSV_" + reportTitle + ".csv");
            bw = new BufferedWriter(new FileWriter(filePath));

            SimpleDateFormat fm3 = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

            bw.write(reportTitle + "\n\n");
            for (int i = 0; i < studentCount; i++) {
                // Each student starts a new block with the name from its header row followed by a
                // trailing comma.
                bw.write("\n" + nameViews[i].getText().toString() + ",\n");
                if(studentNotesMode) {
                    for (int x = 0; x < noteCounts[i]; x++) {
                        // Strict bounds, like the PDF builders. Each line is a quoted "MMM d,
                        // yyyy" date and the quoted note, with newlines replaced by two spaces so
                        // each note stays on one CSV line.
                        if (noteDates[i][x] > startDate && noteDates[i][x] < endDate) {

                            String temp = fm3.format(new Date(noteDates[i][x]));

                            bw.write("\"" + temp + "\",\"" + noteViews[i][x].getText().toString().replace("\n", "  ") + "\"\n");
                        }
                    }
                }else{
                    for (int x = 0; x < pNoteCounts[i]; x++) {
                        if (noteDates[i][x] > startDate && noteDates[i][x] < endDate) {
                            // Parent mode writes the date view's "MMM d" label without quotes, and
                            // the note quoted as in student mode.
                            bw.write(dateViews[i][x].getText().toString()+ "," + "\"" + noteViews[i][x].getText().toString().replace("\n", "  ") + "\"\n");
                        }
                    }
                }
            }

            // The file is closed before the intent is built, so the attachment is complete when
            // the email app reads it.
            bw.flush();
            bw.close();

            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The recipient is the account name stored in prefs, which is "" when none was
                // saved.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{gmailUserName});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ArchiveEmailSubject) + reportTitle);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.ArchiveEmailBody));
                // Shared through the same FileProvider authority as the PDFs. This intent does not
                // add a read-permission flag.
                Uri outFileUri = FileProvider.getUriForFile(LogOverallUI.this, getApplicationContext().getPackageName() + ".provider", filePath);
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, outFileUri);
                emailIntent.setType("plain/text");

                startActivity(emailIntent);
            } catch (ActivityNotFoundException anfe) {
                //if there is no email account set up or no emailing app
                showToast("Feature not available until email account set up on device");
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
            if (bw != null) try { bw.close(); } catch (IOException e2) { }
        }

    }
    /**
     * Explains the CSV export in a scrollable dialog. Its Email button runs emailArchiveCsv.
     */
    public void showCsvOptionsDialog(){
        AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);

        ScrollView scrollView = new ScrollView(this);

        LinearLayout llBa = new LinearLayout(this);
        llBa.setOrientation(LinearLayout.VERTICAL);

        // A local copy computed with the same 5dp formula as the padding field.
        int padding = (int)(5*scale);

        TextView messageText = new TextView(this);
        messageText.setText(getString(R.string.LogsCSVMessage));
        messageText.setTextSize(textSize+2);
        messageText.setPadding(4*padding,padding,4*padding,padding*3);
        llBa.addView(messageText);

        scrollView.addView(llBa);

        alertDialogBuilder.setTitle(getString(R.string.MenuSettings));
        alertDialogBuilder.setView(scrollView);

        alertDialogBuilder.setPositiveButton(getString(R.string.Email), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                emailArchiveCsv();
            }
        });

        //defining cancel button
        alertDialogBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }


        });

        alertDialogBuilder.show();


    }



    /**
     * Returns the CSS placed in the head of both HTML builders. The roundLeft and roundRight
     * classes round the outer top corners of the green header row.
     */
    public String buildPdfStyleHeader(){
        String style = "<style>\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}</style>\n" +
                "\n";

        return style;
    }
}
