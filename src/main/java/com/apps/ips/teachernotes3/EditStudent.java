/*
 * Builds a six-field form from the extras, fills it for an edit from the class list and the
 * student's "sInfo" value, and on Save writes every change through the one shared editor with a
 * single commit before finishing. Stored lists are comma-joined strings that begin with " ," and
 * end with ", ", so a split gives a blank first and last part and each student takes three parts
 * between them. The oldKey and oldEntry loaded in onCreate are what saveStudent later matches and
 * replaces, so they must stay as loaded.
 */
package com.apps.ips.teachernotes3;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a student to the master roster and the class classInt, or edits one (loadNameString is the
 * key first+last+id). A changed name or id renames the entry in the master list and in every class
 * list, and moves the "sInfo", "sNotes" and "pNotes" keys. ManageStudents reloads in onStart.
 */
public class EditStudent extends AppCompatActivity {
    int privateMode = MODE_PRIVATE;
    /**
     * Renames check classStudentNames0 to classStudentNames19.
     */
    int maxClasses = 20;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    boolean darkMode = false;
    boolean newStudent;
    int classInt;
    /**
     * Key first+last+id of the student opened for editing; saveStudent moves the notes and sInfo
     * away from it when the key changes.
     */
    String oldKey;
    String oldEntry = "";   // "first,last,id," of the student being edited
    float scale;
    /**
     * Five scaled pixels; every padding here is a multiple of it.
     */
    int paddingUnit;
    // first name, last name, id, student email, parent email 1, parent email 2
    EditText[] fields = new EditText[6];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        Bundle extras = this.getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        darkMode = extras.getBoolean("darkMode");
        newStudent = extras.getBoolean("newStudent");
        classInt = extras.getInt("classInt");
        oldKey = extras.getString("loadNameString");
        paddingUnit = (int) (scale * 5);

        LinearLayout baseLayout = ScreenFrame.create(this, darkMode, deviceType, getString(newStudent ? R.string.NewStudent : R.string.EditStudentInfo));
        int textColor = ScreenFrame.textColor(darkMode);

        String[] values = {"", "", "", "", "", ""};
        if(!newStudent){
            // Names and id come from the class list entry whose parts make up the key.
            String[] classAtoms = prefs.getString("classStudentNames" + classInt, " , ").split(",");
            // Three parts per student: " ,Ann,Lee,7, " splits into 5 parts, (5 - 2) / 3 = 1
            // student at indexes 1 to 3. If no entry matches, the names stay empty and oldEntry
            // becomes ",,,".
            for(int i = 0; i < (classAtoms.length - 2) / 3; i++){
                if((classAtoms[i*3+1] + classAtoms[i*3+2] + classAtoms[i*3+3]).equals(oldKey)){
                    values[0] = classAtoms[i*3+1];
                    values[1] = classAtoms[i*3+2];
                    values[2] = classAtoms[i*3+3];
                }
            }
            // Built with the same trailing comma as a stored entry, so the contains and replace
            // calls in saveStudent match whole entries.
            oldEntry = values[0] + "," + values[1] + "," + values[2] + ",";
            // sInfo is " ,first,last,id,studentEmail,parentEmail,parentEmail2,, " so the e-mails
            // are parts 4 to 6; the default splits into nine parts with empty e-mails, and the
            // closing space keeps split from dropping empty trailing parts.
            String[] info = prefs.getString("sInfo" + oldKey, " ,,,,,,,, ").split(",");
            for(int i = 3; i < 6; i++){
                values[i] = info[i + 1];
            }
        }

        int[] labels = {R.string.importStudentFirstName, R.string.importStudentLastName, R.string.importStudentID,
                R.string.semail_text, R.string.pemail_text, R.string.pemail2_text};
        LinearLayout fieldLayout = new LinearLayout(this);
        fieldLayout.setOrientation(LinearLayout.VERTICAL);
        fieldLayout.setPadding(paddingUnit * 3, paddingUnit * 2, paddingUnit * 3, paddingUnit * 2);
        // Labels, values and fields share indexes, so field i shows values[i].
        for(int i = 0; i < 6; i++){
            TextView label = new TextView(this);
            label.setText(getString(labels[i]));
            label.setTextColor(textColor);
            fieldLayout.addView(label);
            fields[i] = new EditText(this);
            fields[i].setSingleLine(true);
            fields[i].setTextColor(darkMode ? Color.WHITE : Color.BLACK);
            fields[i].setText(values[i]);
            fieldLayout.addView(fields[i]);
        }

        Button saveButton = new Button(this);
        saveButton.setText(getString(R.string.Save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStudent();
            }
        });
        fieldLayout.addView(saveButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(fieldLayout);
        baseLayout.addView(scrollView);
        setContentView(baseLayout);
    }

    public void saveStudent() {
        // Commas separate the stored fields, so they are taken out of every entry.
        String[] v = new String[6];
        for(int i = 0; i < 6; i++){
            v[i] = fields[i].getText().toString().replace(",", "").trim();
        }
        // Only a missing first and last name is refused; an empty id is allowed.
        if(v[0].equals("") && v[1].equals("")){
            Toast.makeText(this, getString(R.string.StudentNameNeeded), Toast.LENGTH_LONG).show();
            return;
        }
        // Ann, Lee, 7 gives key "AnnLee7" and entry "Ann,Lee,7,".
        String key = v[0] + v[1] + v[2];
        String entry = v[0] + "," + v[1] + "," + v[2] + ",";
        // An entry equal to oldEntry skips the roster check below, so saving an edit without
        // changing the name or id is allowed.
        String allStudentsList = prefs.getString("allStudentsList", " , ");
        // The leading comma keeps "Ann,Lee,," from matching inside "JoAnn,Lee,,".
        if(!entry.equals(oldEntry) && allStudentsList.contains("," + entry)){
            Toast.makeText(this, getString(R.string.StudentAlreadyInRoster), Toast.LENGTH_LONG).show();
            return;
        }

        if(newStudent){
            // Trims before appending: " , " becomes "," and then " ,Ann,Lee,7, ", keeping the
            // blank first and last parts.
            prefsEditor.putString("allStudentsList", " " + allStudentsList.trim() + entry + " ");
            String classList = prefs.getString("classStudentNames" + classInt, " , ");
            prefsEditor.putString("classStudentNames" + classInt, " " + classList.trim() + entry + " ");
        } else if(!entry.equals(oldEntry)){
            // Name or id changed: the old entry is replaced in the master list, then in each class
            // list that holds it.
            prefsEditor.putString("allStudentsList", allStudentsList.replace("," + oldEntry, "," + entry));
            for(int c = 0; c < maxClasses; c++){
                // Reads come from the committed prefs, not the pending editor, so each list is
                // still the old one here.
                String classList = prefs.getString("classStudentNames" + c, " , ");
                if(classList.contains("," + oldEntry)){
                    prefsEditor.putString("classStudentNames" + c, classList.replace("," + oldEntry, "," + entry));
                    // Names can change while the key stays the same, e.g. Ann/Lee to An/nLee both
                    // give "AnnLee", and then the notes stay where they are.
                    if(!key.equals(oldKey)){
                        moveKey("sNotes" + c + oldKey, "sNotes" + c + key);
                        moveKey("pNotes" + c + oldKey, "pNotes" + c + key);
                    }
                }
            }
            // When the key is unchanged, the putString below on the same key is made later on this
            // editor and replaces this removal.
            prefsEditor.remove("sInfo" + oldKey);
        }
        // The e-mails follow the entry, and the closing ",, " gives the nine-part layout onCreate
        // reads.
        prefsEditor.putString("sInfo" + key, " ," + entry + v[3] + "," + v[4] + "," + v[5] + ",, ");
        // commit writes synchronously, so the data are stored before finish returns to the
        // previous screen.
        prefsEditor.commit();
        finish();
    }

    /**
     * Copies a value to a new key and removes the old one in the pending edit; a missing key is
     * left alone, so the default is never written.
     */
    void moveKey(String from, String to) {
        if(prefs.contains(from)){
            prefsEditor.putString(to, prefs.getString(from, " , "));
            prefsEditor.remove(from);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the back arrow that ScreenFrame puts in the Toolbar.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
