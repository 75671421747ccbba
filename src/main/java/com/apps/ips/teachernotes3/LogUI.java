/*
 * Finds the student in the class list by the extra "i", then loads the chosen list into three
 * parallel arrays with loadNotes, draws them in refreshNotes, and lets showNoteDialog change the
 * arrays before saveNotes sorts and commits them. refreshNotes reloads from prefs each time, so
 * what is shown is what was stored. The two selector views flip studentNotesMode, which picks both
 * the key and whether each note has a third, type part. The pending date, type and date view are
 * fields shared by the open dialog and its date picker.
 */
package com.apps.ips.teachernotes3;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One student's log for the current class (pref "currentPeriod"): lists the student notes of
 * "sNotes" + class + key (date, text, type) or the parent notes of "pNotes" + class + key (date,
 * text), and adds, edits and deletes them in the formats LogOverallUI reads.
 */
public class LogUI extends AppCompatActivity {
    int privateMode = MODE_PRIVATE;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    float scale;
    /**
     * pendingType is "P", "N" or "" for the note in the open dialog.
     */
    String deviceType, market, studentKey, firstName, lastName, positiveTitle, improvementTitle, pendingType;
    /**
     * studentNotesMode starts true, so the student notes are shown first.
     */
    boolean hasPremium, byPassIAP, darkMode, studentNotesMode = true;
    /**
     * maxNotes is 100, or 200 with premium or byPassIAP, and is checked only when adding.
     */
    int currentClass, paddingUnit, noteCount, maxNotes = 100;
    /**
     * Sized for the largest maxNotes; only the first noteCount entries are in use.
     */
    long[] noteDates = new long[200];
    String[] noteTexts = new String[200], noteTypes = new String[200];
    LinearLayout notesLayout;
    TextView studentSelector, parentSelector, pendingDateView;
    Calendar pendingDate;

    // Month is zero-based, as LogDatePickerFragment reports it.
    public interface LogDateCallback {
        void onDateSelected(int year, int month, int day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        int studentIndex = extras.getInt("i");
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        hasPremium = extras.getBoolean("hasPremium");
        byPassIAP = extras.getBoolean("byPassIAP");
        darkMode = extras.getBoolean("darkMode");
        if(hasPremium || byPassIAP){
            maxNotes = 200;
        }
        paddingUnit = (int) (scale * 5);

        currentClass = prefs.getInt("currentPeriod", 0);
        String[] parsedNames = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
        // Student i takes parts 3i+1 to 3i+3; index 1 in " ,Ann,Lee,7,Bo,Kim,8, " gives Bo, Kim
        // and key "BoKim8", the same key EditStudent builds.
        firstName = parsedNames[studentIndex * 3 + 1];
        lastName = parsedNames[studentIndex * 3 + 2];
        studentKey = firstName + lastName + parsedNames[studentIndex * 3 + 3];
        // User-chosen labels for the P and N types, with built-in defaults.
        positiveTitle = prefs.getString("positiveTitle", getString(R.string.Positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.NeedsImprovement));

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, firstName + " " + lastName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Colours the status bar like the ScreenFrame background.
            getWindow().setStatusBarColor(darkMode ? Color.BLACK : ContextCompat.getColor(this, R.color.ToolBarColor2));
        }

        LinearLayout selectorLayout = new LinearLayout(this);
        selectorLayout.setOrientation(LinearLayout.HORIZONTAL);
        studentSelector = selectorView(getString(R.string.StudentNotes), true);
        parentSelector = selectorView(getString(R.string.ParentNotes), false);
        selectorLayout.addView(studentSelector);
        selectorLayout.addView(parentSelector);
        baseLayout.addView(selectorLayout);

        TextView addNote = new TextView(this);
        addNote.setText(getString(R.string.AddNote));
        addNote.setTextSize(18);
        addNote.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        addNote.setPadding(paddingUnit * 3, paddingUnit * 2, paddingUnit * 3, paddingUnit * 2);
        addNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit blocks only adding; notes can still be edited or deleted at the limit.
                if(noteCount < maxNotes){
                    showNoteDialog(-1);
                } else {
                    showAlert(getString(R.string.MaxNotesAlert));
                }
            }
        });
        baseLayout.addView(addNote);

        ScrollView scrollView = new ScrollView(this);
        notesLayout = new LinearLayout(this);
        notesLayout.setOrientation(LinearLayout.VERTICAL);
        notesLayout.setPadding(paddingUnit * 2, 0, paddingUnit * 2, paddingUnit * 2);
        scrollView.addView(notesLayout);
        baseLayout.addView(scrollView);

        setContentView(baseLayout);
        refreshNotes();
    }

    /**
     * Each selector fixes the mode it stands for when created; a tap reloads the list under the
     * new key.
     */
    TextView selectorView(String label, final boolean studentMode) {
        TextView selector = new TextView(this);
        selector.setText(label);
        selector.setTextSize(16);
        selector.setPadding(paddingUnit * 3, paddingUnit * 2, paddingUnit * 3, paddingUnit * 2);
        selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                studentNotesMode = studentMode;
                refreshNotes();
            }
        });
        return selector;
    }

    /**
     * Class 2 and key "AnnLee7" give "sNotes2AnnLee7" or "pNotes2AnnLee7".
     */
    String notesKey() {
        return (studentNotesMode ? "sNotes" : "pNotes") + currentClass + studentKey;
    }

    void loadNotes() {
        // Student notes are date,text,type triples and parent notes date,text pairs; " ,1000,Hi,,
        // " splits into five parts, (5 - 2) / 3 = 1 note with an empty type, and the default " , "
        // gives 2 parts and 0 notes.
        String[] parsedNotes = prefs.getString(notesKey(), " , ").split(",");
        int fields = studentNotesMode ? 3 : 2;
        noteCount = (parsedNotes.length - 2) / fields;
        for (int x = 0; x < noteCount; x++) {
            // Dates are stored as milliseconds since the epoch.
            noteDates[x] = Long.parseLong(parsedNotes[x * fields + 1]);
            noteTexts[x] = parsedNotes[x * fields + 2];
            // Parent notes get an empty type, so refreshNotes draws them in the neutral colour.
            noteTypes[x] = studentNotesMode ? parsedNotes[x * fields + 3] : "";
        }
    }

    // Sorts by date, as every reader expects, then stores the list.
    void saveNotes() {
        // Insertion sort on the date, moving text and type along; the strict > keeps notes of
        // equal date in their existing order.
        for (int x = 1; x < noteCount; x++) {
            for (int y = x; y > 0 && noteDates[y - 1] > noteDates[y]; y--) {
                long tempDate = noteDates[y]; noteDates[y] = noteDates[y - 1]; noteDates[y - 1] = tempDate;
                String tempText = noteTexts[y]; noteTexts[y] = noteTexts[y - 1]; noteTexts[y - 1] = tempText;
                String tempType = noteTypes[y]; noteTypes[y] = noteTypes[y - 1]; noteTypes[y - 1] = tempType;
            }
        }
        // Same layout loadNotes parses; parent lists leave out the type part.
        StringBuilder notesList = new StringBuilder(" ,");
        for (int x = 0; x < noteCount; x++) {
            notesList.append(noteDates[x]).append(",").append(noteTexts[x]).append(",");
            if(studentNotesMode){
                notesList.append(noteTypes[x]).append(",");
            }
        }
        prefsEditor.putString(notesKey(), notesList + " ");
        // Committed before refreshNotes reloads, since that reads prefs rather than the arrays.
        prefsEditor.commit();
    }

    void refreshNotes() {
        int selected = ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor);
        // The selector of the current mode takes the toolbar colour, the other one grey.
        int unselected = darkMode ? Color.rgb(150, 150, 150) : Color.rgb(100, 100, 100);
        studentSelector.setTextColor(studentNotesMode ? selected : unselected);
        parentSelector.setTextColor(studentNotesMode ? unselected : selected);

        loadNotes();
        // Rows are rebuilt from the reloaded arrays on every refresh.
        notesLayout.removeAllViews();
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d, yyyy", Locale.getDefault());
        for (int x = 0; x < noteCount; x++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);

            TextView dateView = new TextView(this);
            dateView.setText(dateFormat.format(new Date(noteDates[x])));
            dateView.setTextColor(darkMode ? Color.rgb(230, 230, 230) : Color.rgb(30, 30, 30));

            TextView noteView = new TextView(this);
            // Undoes the encoding made on Save: "#!" back to commas and "|" back to line breaks.
            noteView.setText(noteTexts[x].replace("#!", ",").replace("|", "\n"));
            noteView.setTextSize(16);
            // P is drawn green, N red (UAColor in dark mode), anything else grey.
            if(noteTypes[x].equals("P")){
                noteView.setTextColor(Color.rgb(100, 178, 100));
            } else if(noteTypes[x].equals("N")){
                noteView.setTextColor(darkMode ? ContextCompat.getColor(this, R.color.UAColor) : Color.rgb(206, 65, 59));
            } else {
                noteView.setTextColor(darkMode ? Color.rgb(200, 200, 200) : Color.rgb(100, 100, 100));
            }

            // Copied into a final local so each row's listener keeps its own index.
            final int noteIndex = x;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNoteDialog(noteIndex);
                }
            });
            row.addView(dateView);
            row.addView(noteView);
            notesLayout.addView(row);
        }
    }

    /** Adds a note (noteIndex -1) or edits, or deletes, the note at noteIndex. */
    void showNoteDialog(final int noteIndex) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        // A new note starts at the current moment, time of day included.
        pendingDate = Calendar.getInstance();
        pendingType = "";
        if(noteIndex >= 0){
            pendingDate.setTimeInMillis(noteDates[noteIndex]);
            pendingType = noteTypes[noteIndex];
        }

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(paddingUnit * 4, paddingUnit * 2, paddingUnit * 4, paddingUnit * 2);

        pendingDateView = new TextView(this);
        pendingDateView.setText(dateFormat.format(pendingDate.getTime()));
        pendingDateView.setTextSize(16);
        pendingDateView.setTextColor(ContextCompat.getColor(this, darkMode ? R.color.ToolBarColorDark : R.color.ToolBarColor));
        pendingDateView.setPadding(0, paddingUnit, 0, paddingUnit * 2);
        pendingDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time of day is kept; only the day changes.
                LogDatePickerFragment.newInstance(LogUI.this, new LogDateCallback() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        pendingDate.set(year, month, day);
                        pendingDateView.setText(dateFormat.format(pendingDate.getTime()));
                    }
                }, pendingDate).show(getFragmentManager(), "DateDialogFragmentForLogUI");
            }
        });
        dialogLayout.addView(pendingDateView);

        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setSingleLine(false);
        text.setMaxLines(4);
        if(noteIndex >= 0){
            // Editing shows the decoded text; Save encodes it again.
            text.setText(noteTexts[noteIndex].replace("#!", ",").replace("|", "\n"));
        }
        dialogLayout.addView(text);

        // Only student notes get the P, N or neutral choice; parent notes keep the type "".
        if(studentNotesMode){
            LinearLayout typeLayout = new LinearLayout(this);
            typeLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView[] typeViews = {new TextView(this), new TextView(this), new TextView(this)};
            final String[] types = {"P", "N", ""};
            String[] labels = {positiveTitle, improvementTitle, getString(R.string.Neutral)};
            for (int t = 0; t < 3; t++) {
                final String type = types[t];
                typeViews[t].setText(labels[t]);
                typeViews[t].setPadding(paddingUnit * 2, paddingUnit * 2, paddingUnit * 2, paddingUnit);
                // The label of the current type starts bold, and a tap moves the bold to the
                // tapped label.
                typeViews[t].setTypeface(null, type.equals(pendingType) ? Typeface.BOLD : Typeface.NORMAL);
                typeViews[t].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingType = type;
                        for (TextView typeView : typeViews) {
                            typeView.setTypeface(null, typeView == view ? Typeface.BOLD : Typeface.NORMAL);
                        }
                    }
                });
                typeLayout.addView(typeViews[t]);
            }
            dialogLayout.addView(typeLayout);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(noteIndex >= 0 ? R.string.EditNote : R.string.AddNote));
        builder.setView(dialogLayout);
        // Not cancelable, so it closes only through its buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For a new note the post-increment uses the old count as the free slot: with 3
                // notes it writes index 3 and noteCount becomes 4.
                int x = noteIndex >= 0 ? noteIndex : noteCount++;
                noteDates[x] = pendingDate.getTimeInMillis();
                // Commas separate the stored fields and line breaks are kept as "|".
                noteTexts[x] = text.getText().toString().replace(",", "#!").replace("\n", "|");
                // saveNotes may move this note to another index when it sorts by date.
                noteTypes[x] = pendingType;
                saveNotes();
                refreshNotes();
            }
        });
        if(noteIndex >= 0){
            builder.setNeutralButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Shifts each later note down one over the deleted one before the count drops;
                    // deleting index 1 of 3 moves note 2 to index 1.
                    for (int x = noteIndex; x < noteCount - 1; x++) {
                        noteDates[x] = noteDates[x + 1];
                        noteTexts[x] = noteTexts[x + 1];
                        noteTypes[x] = noteTypes[x + 1];
                    }
                    noteCount--;
                    saveNotes();
                    refreshNotes();
                }
            });
        }
        // Cancel leaves the arrays and prefs as they were.
        builder.setNegativeButton(getString(R.string.Cancel), null);
        builder.create().show();
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.Dismiss), null);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Toolbar back arrow set up by ScreenFrame.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
