package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Backs up the stored user data to a text file and restores it from one.
 */

public class NotesBackupManager {

    /**
     * The stored user data, and its editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;                                                           //instantiate the SharedPreferences editor object of type SharedPreferences.Editor
    int prefsMode;

    int classCount;                                                                                 //number of class slots.

    String versionTag1;
    String versionTag2, versionTag3, versionTag4;

    public NotesBackupManager() {                                                                   //"default" constructor, where the object is just instantiated.
        this.prefsMode = Context.MODE_PRIVATE;
        this.classCount = 20;

        this.versionTag1 = "Version 1";
        this.versionTag2 = "Version 2";
        this.versionTag3 = "Version 3";
        this.versionTag4 = "Version 4";                                                             //Version 4 added the additional neutral quick notes.
    }

    /**
     * Clears the stored user data.
     *
     * @param context
     */
    public void clearStoredData(Context context) {                                                  //simply clear the data from sharedPref.  Rewriting sharedPref data after calling this function.

        // The preferences and the editor are created once and kept in fields, so every method here
        // shares one editor and its pending edits.
        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("UserDB", prefsMode);
        }                                                              //get the SharedPreference instance as a field variable

        if (prefsEditor == null) {
            prefsEditor = prefs.edit();                                                         //instantiate the editor of type Editor from the SharedPreferences
        }

        // Per-student note keys are this prefix, then the class index, then the student's three
        // list fields joined with no separator.
        String sNotes = "sNotes"; String pNotes="pNotes";

        // Only these fixed keys are removed; any other stored key is left in place.
        prefsEditor.remove("positiveTitle");
        prefsEditor.remove("improvementTitle");
        prefsEditor.remove("quickPNotes");
        prefsEditor.remove("quickNNotes");
        prefsEditor.remove("quickNeuNotes");

        prefsEditor.remove("classNames");
        // Student lists are stored as " ," then three comma-ended fields per student, then " ".
        // For example, " ,A,B,C, " splits into 5 parts and (5-2)/3 gives 1 student. The default "
        // , " splits into 2 parts, which gives 0 students.
        String[] allStudentInfo = prefs.getString("allStudentsList", " , ").split(",");                 //retrieve all student's info, but just to split on commas - we want the initials/names between.
        int sCount = (allStudentInfo.length-2)/3;
        for(int i = 0; i < sCount; i++) {
            // Each student's info key is "sInfo" followed by that student's three fields joined
            // together.
            prefsEditor.remove("sInfo" + allStudentInfo[i*3+1] + allStudentInfo[i*3+2] + allStudentInfo[i*3+3]);
        }

        // Every class slot from 0 to classCount-1 is visited. An unused slot falls back to " , "
        // and has no students.
        for(int i = 0; i < classCount; i++) {
            String[] classStudentInfo = prefs.getString("classStudentNames"+i, " , ").split(",");
            int classSCount = (classStudentInfo.length-2)/3;                                    //just a smaller set then, for this class.

            for(int j = 0; j < classSCount; j++) {
                String initials = classStudentInfo[j*3+1] + classStudentInfo[j*3+2] + classStudentInfo[j*3+3];
                prefsEditor.remove(sNotes+i+initials);
                prefsEditor.remove(pNotes+i+initials);
            }

            // The class list itself is removed only after its note keys are removed, because those
            // keys are built from the list.
            prefsEditor.remove("classStudentNames" + i);
        }

        prefsEditor.remove("allStudentsList");
        // All removals are written together here. Callers that keep putting values into the same
        // editor also finish with their own commit.
        prefsEditor.commit();
    }//end clearStoredData()

    /**
     * Restores data from a file backup.
     *
     * @param context
     * @param filepath
     */
    public void restoreBackup(Context context, String filepath) {

        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("UserDB", prefsMode);
        }                                                              //get the SharedPreference instance as a field variable

        if (prefsEditor == null) {
            prefsEditor = prefs.edit();                                                         //instantiate the editor of type Editor from the SharedPreferences
        }

        File f = new File(filepath);
        String[] backupLines = new String[0];
        int fileLines = 0;
        // A missing file changes nothing and only shows a message.
        if (f.exists()) {
            try {                                                                                   //try to open BufferedReader
                BufferedReader reader = new BufferedReader(new FileReader(f));                      //set up BufferedReader for the file
                String line;                                                                            //read out the file.

                // The file is read twice: once to count the lines for sizing the array, and once
                // to fill it. If the first read fails, the count becomes 0.
                while ((line = reader.readLine()) != null) {
                    fileLines++;                                                                         //count all the lines.
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                fileLines = 0;
            }

            // The two spare slots stay null.
            backupLines = new String[fileLines + 2];                                                           //array of strings for all the lines in the file, with two spare entries.
            try {
                BufferedReader reader2 = new BufferedReader(new FileReader(f));
                String line2;
                int lineIndex = 0;
                while ((line2 = reader2.readLine()) != null) {
                    backupLines[lineIndex] = line2;
                    lineIndex++;
                }
                reader2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the text before the first comma on the version line is compared with the tags.
            // A file cut short leaves null lines, which end the restore as not a valid backup.
            try {
            String[] versLine = backupLines[1].split(",");

            if (versLine[0].equals(versionTag4)) {          //if it's from v4,
                // Clearing comes before any put, because both go through the shared editor and the
                // restored values must not be removed afterwards.
                clearStoredData(context);

                int ind = 0;                                                                        //class names are on line 2 of the backup file.
                // An empty line leaves the key unset after the clear, so the stored default for
                // that key is used.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("classNames", backupLines[(2 + ind)]);
                }

                ind = 1;                                                                            //next, positive and improvement titles & quickNotes.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("positiveTitle", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("improvementTitle", backupLines[(2 + ind)]);
                }
                ind++;

                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("quickPNotes", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("quickNNotes", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("quickNeuNotes", backupLines[(2 + ind)]);
                }

                int v3StartLine = 2 + ind + 2;
                String studentInfo;

                // This line must hold an integer student count. Parsing fails on anything else.
                int sCount2 = Integer.parseInt(backupLines[2 + ind + 2]);                                 //gives # students
                // The student list is rebuilt in the same " ,a,b,c, " form that the count formula
                // (length-2)/3 expects.
                String allStudentsList2 = " ,";
                for (int j = 0; j < sCount2; j++) {
                    String[] sInitials2 = backupLines[2 + ind + 2 + 1 + j].split(",");           // split by commas, should be initials - check backup file.
                    // Field 0 of each student line is skipped, and fields 1 to 3 form the key.
                    // Fewer than four fields would overrun the array.
                    studentInfo = sInitials2[1] + sInitials2[2] + sInitials2[3];              // join without commas
                    prefsEditor.putString("sInfo" + studentInfo, backupLines[2 + ind + 3 + j]);
                    allStudentsList2 += sInitials2[1] + ',';
                    allStudentsList2 += sInitials2[2] + ',';
                    allStudentsList2 += sInitials2[3] + ',';
                }

                allStudentsList2 += " ";
                prefsEditor.putString("allStudentsList", allStudentsList2);
                v3StartLine += sCount2;

                // Each class block is written as a label line, a list line, two note lines per
                // student, then a blank line.
                v3StartLine += 3;                                                                   //skip the blank line and the class label, to the first class's student list.
                for (int j = 0; j < classCount; j++) {                                              //we've already advance v3StartLine by # of students, so now this for loop can automatically advance it through the class lists, and notes and students lists.

                    // The split must happen before the list is checked, because an empty class
                    // still advances the line position.
                    String[] classAs = backupLines[v3StartLine].split(",");

                    // An empty class is stored as exactly " , " and has no note lines after it.
                    if (!backupLines[v3StartLine].equals(" , ")) {                 //if there is a class there (for our right now iteration)
                        prefsEditor.putString("classStudentNames" + j, backupLines[v3StartLine]);          //store the classes' students' names and initials.
                        sCount2 = (classAs.length - 2) / 3;

                        for (int k = 0; k < sCount2; k++) {                                 //this loop is all about getting sNotes and pNotes as key-value pairs in prefsEditor.
                            // For each student, the notes line comes first and the pNotes line
                            // second, the same order writeBackup uses.
                            v3StartLine++;
                                if (!backupLines[v3StartLine].equals("")) {
                                    // This key uses the class index j, so the same student has
                                    // separate notes in each class.
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("sNotes" + studentId2, backupLines[v3StartLine]);    //if there are student notes,
                                }
                            v3StartLine++;                                                              //advance to the pNotes line
                                if (!backupLines[v3StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("pNotes" + studentId2, backupLines[v3StartLine]);    //if there are pNotes,
                                }
                        }
                        // After the last pNotes line, +3 skips the blank line and the next "Class"
                        // label, landing on the next list line.
                        v3StartLine += 3;                                                          //then advance to the next class.

                    } // end if there are classes
                    else {                                                                  //then just advance to the next class, forget processing this one.
                        // For an empty class, +3 moves from its list line past the blank line and
                        // the next label.
                        v3StartLine += 3;
                    }
                } // end for through classes

                // The clear and all the restored values are written together in a single commit.
                prefsEditor.commit();
            }//end if (versLine[0].equals(versionTag4))
            else if (versLine[0].equals(versionTag3)) {

                clearStoredData(context);

                int ind = 0;                                                                                                         //class names are on line 2 of the backup file.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("classNames", backupLines[(2 + ind)]);
                }

                ind = 1;                                                                                                                //next, positive and improvement titles & quickNotes.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("positiveTitle", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("improvementTitle", backupLines[(2 + ind)]);
                }
                ind++;

                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("quickPNotes", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("quickNNotes", backupLines[(2 + ind)]);
                }

                // This version has no neutral quick notes line, so the student count comes one
                // line earlier than in version 4.
                int v3StartLine = 2 + ind + 2;
                String studentInfo;

                int sCount2 = Integer.parseInt(backupLines[2 + ind + 2]);                                 //gives # students as of v3
                String allStudentsList2 = " ,";
                for (int j = 0; j < sCount2; j++) {
                    String[] sInitials2 = backupLines[2 + ind + 2 + 1 + j].split(",");           // split by commas, should be initials - check backup file.
                    studentInfo = sInitials2[1] + sInitials2[2] + sInitials2[3];              // join without commas
                    prefsEditor.putString("sInfo" + studentInfo, backupLines[2 + ind + 3 + j]);
                    allStudentsList2 += sInitials2[1] + ',';
                    allStudentsList2 += sInitials2[2] + ',';
                    allStudentsList2 += sInitials2[3] + ',';
                }

                allStudentsList2 += " ";
                prefsEditor.putString("allStudentsList", allStudentsList2);
                v3StartLine += sCount2;

                v3StartLine += 3;                                                                   //skip the blank line and the class label, to the first class's student list.
                for (int j = 0; j < classCount; j++) {                                              //we've already advance v3StartLine by # of students, so now this for loop can automatically advance it through the class lists, and notes and students lists.

                    String[] classAs = backupLines[v3StartLine].split(",");

                    if (!backupLines[v3StartLine].equals(" , ")) {                 //if there is a class there (for our right now iteration)
                        prefsEditor.putString("classStudentNames" + j, backupLines[v3StartLine]);          //store the classes' students' names and initials.
                        sCount2 = (classAs.length - 2) / 3;

                        for (int k = 0; k < sCount2; k++) {                                 //this loop is all about getting sNotes and pNotes as key-value pairs in prefsEditor.
                            v3StartLine++;
                                if (!backupLines[v3StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("sNotes" + studentId2, backupLines[v3StartLine]);    //if there are student notes,
                                }
                            v3StartLine++;                                                              //advance to the pNotes line
                                if (!backupLines[v3StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("pNotes" + studentId2, backupLines[v3StartLine]);    //if there are pNotes,
                                }
                        }
                        v3StartLine += 3;                                                          //then advance to the next class.

                    } // end if there are classes
                    else {                                                                  //then just advance to the next class, forget processing this one.
                        v3StartLine += 3;
                    }
                } // end for through classes

                prefsEditor.commit();                                                               //entire thing is committed!  Finished reading when finish reading files.
            }//end if (versLine[0].equals(versionTag3))
            else if (versLine[0].equals(versionTag2)) {
                clearStoredData(context);                                                                 //wipe whatever data was stored.
                int ind = 0;                                                                        //class names are on line 2 of the backup file.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("classNames", backupLines[(2 + ind)]);
                }

                ind = 1;                                                                            //next, positive and improvement titles & quickNotes.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("positiveTitle", backupLines[(2 + ind)]);
                }
                ind++;
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("improvementTitle", backupLines[(2 + ind)]);
                }
                // In this older format, quick notes are ten lines per kind. They are joined into
                // the " ,a,b, " form, and blank lines are dropped. For example, two non-blank
                // lines give " ,x,y, ".
                int qCount = 0;
                String qPNotes = " ,";
                while (qCount < 10) {
                    ind++;
                    if (!backupLines[(2 + ind)].equals("")) {                                       //if this line has something
                        qPNotes += backupLines[(2 + ind)] + ',';                                     //write on something to qPNotes
                    }
                    qCount++;
                }
                qPNotes += " ";
                qCount = 0;
                String qNNotes = " ,";
                while (qCount < 10) {
                    ind++;
                    if (!backupLines[(2 + ind)].equals("")) {                                       //if this line has something
                        qNNotes += backupLines[(2 + ind)] + ',';                                     //write on something to qNNotes
                    }
                    qCount++;
                }
                qNNotes += " ";

                prefsEditor.putString("quickPNotes", qPNotes);                                            //put qPNotes as a whole, singular string into the prefes.
                prefsEditor.putString("quickNNotes", qNNotes);


                // The student count comes on the line right after the twenty quick-note lines.
                int v2StartLine = 2 + ind + 1;
                String studentInfo;

                int sCount2 = Integer.parseInt(backupLines[2 + ind + 1]);                                 //gives # students
                String allStudentsList2 = " ,";
                for (int j = 0; j < sCount2; j++) {
                    String[] sInitials2 = backupLines[2 + ind + 2 + j].split(",");           // split by commas, should be initials - check backup file.
                    studentInfo = sInitials2[1] + sInitials2[2] + sInitials2[3];              // join without commas
                    // Here the student line itself, rather than the next line, is stored as the
                    // info value.
                    prefsEditor.putString("sInfo" + studentInfo, backupLines[2 + ind + 2 + j]);
                    allStudentsList2 += sInitials2[1] + ',';
                    allStudentsList2 += sInitials2[2] + ',';
                    allStudentsList2 += sInitials2[3] + ',';
                }

                allStudentsList2 += " ";
                prefsEditor.putString("allStudentsList", allStudentsList2);
                v2StartLine += sCount2;

                v2StartLine += 3;                                                                   //skip to the first class's student list.
                for (int j = 0; j < classCount; j++) {                                              //we've already advance vStartLine by # of students, so now this for loop can automatically advance it through the class lists, and notes and students lists.

                    String[] classAs = backupLines[v2StartLine].split(",");

                    if (!backupLines[v2StartLine].equals(" , ")) {                 //if there is a class there (for our right now iteration)
                        prefsEditor.putString("classStudentNames" + j, backupLines[v2StartLine]);          //store the classes' students' names and initials.
                        sCount2 = (classAs.length - 2) / 3;

                        for (int k = 0; k < sCount2; k++) {                                 //this loop is all about getting sNotes and pNotes as key-value pairs in prefsEditor.
                            v2StartLine++;
                                if (!backupLines[v2StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("sNotes" + studentId2, backupLines[v2StartLine]);    //if there are student notes,
                                }
                            v2StartLine++;                                                              //advance to the pNotes line
                                if (!backupLines[v2StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("pNotes" + studentId2, backupLines[v2StartLine]);    //if there are pNotes,
                                }
                        }
                        v2StartLine += 3;                                                          //then advance to the next class.

                    } // end if there are classes
                    else {                                                                  //then just advance to the next class, forget processing this one.
                        v2StartLine += 3;
                    }
                } // end for through classes

                prefsEditor.commit();                                                               //entire thing is committed!  Finished reading when finish reading files.

            }//end else if (versLine[0].equals(versionTag2))
            else if (versLine[0].equals(versionTag1)) {
                clearStoredData(context);                                                                 //wipe whatever data was stored.
                int ind = 0;                                                                        //class names are on line 2 of the backup file.
                if (!backupLines[(2 + ind)].equals("")) {
                    prefsEditor.putString("classNames", backupLines[(2 + ind)]);
                }

                // ind jumps to 2, so file lines 3 and 4 are never read.
                ind = 2;                                                                            //lines 3 and 4 are not read; quick notes start at line 5.
                int qCount = 0;
                String qPNotes = " ,";
                while (qCount < 10) {
                    ind++;
                    if (!backupLines[(2 + ind)].equals("")) {                                       //if this line has something
                        qPNotes += backupLines[(2 + ind)] + ',';                                     //write on something to qPNotes
                    }
                    qCount++;
                }
                qPNotes += " ";
                qCount = 0;
                String qNNotes = " ,";
                while (qCount < 10) {
                    ind++;
                    if (!backupLines[(2 + ind)].equals("")) {                                       //if this line has something
                        qNNotes += backupLines[(2 + ind)] + ',';                                     //write on something to qNNotes
                    }
                    qCount++;
                }
                qNNotes += " ";

                prefsEditor.putString("quickPNotes", qPNotes);                                            //put qPNotes as a whole, singular string into the prefes.
                prefsEditor.putString("quickNNotes", qNNotes);


                // As in version 2, the count follows the twenty quick-note lines. After the quick
                // notes, ind is 22, so the count is read from array index 25.
                int v1StartLine = 2 + ind + 1;                                                      //the student count is on line 25.
                String studentInfo;

                int sCount2 = Integer.parseInt(backupLines[2 + ind + 1]);                             //gives # students
                String allStudentsList2 = " ,";
                for (int j = 0; j < sCount2; j++) {
                    String[] sInitials2 = backupLines[2 + ind + 2 + j].split(",");       // split by commas, should be initials - check backup file.
                    studentInfo = sInitials2[1] + sInitials2[2] + sInitials2[3];              // join without commas
                    prefsEditor.putString("sInfo" + studentInfo, backupLines[2 + ind + 2 + j]);
                    allStudentsList2 += sInitials2[1] + ',';
                    allStudentsList2 += sInitials2[2] + ',';
                    allStudentsList2 += sInitials2[3] + ',';
                }

                allStudentsList2 += " ";
                prefsEditor.putString("allStudentsList", allStudentsList2);
                v1StartLine += sCount2;

                v1StartLine += 3;                                                                   //skip to the first class's student list.
                for (int j = 0; j < classCount; j++) {                                              //we've already advance vStartLine by # of students, so now this for loop can automatically advance it through the class lists, and notes and students lists.

                    String[] classAs = backupLines[v1StartLine].split(",");

                    if (!backupLines[v1StartLine].equals(" , ")) {                 //if there is a class there (for our right now iteration)
                        prefsEditor.putString("classStudentNames" + j, backupLines[v1StartLine]);          //store the classes' students' names and initials.
                        sCount2 = (classAs.length - 2) / 3;

                        for (int k = 0; k < sCount2; k++) {                                 //this loop is all about getting sNotes and pNotes as key-value pairs in prefsEditor.
                            v1StartLine++;
                                if (!backupLines[v1StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("sNotes" + studentId2, backupLines[v1StartLine]);    //if there are student notes,
                                }
                            v1StartLine++;                                                              //advance to the pNotes line
                                if (!backupLines[v1StartLine].equals("")) {
                                    String studentId2 = ("" + j) + classAs[1 + k*3] + classAs[2 + k*3] + classAs[3 + k*3];     //first, get studentId, used as key for prefsEditor.
                                    prefsEditor.putString("pNotes" + studentId2, backupLines[v1StartLine]);    //if there are pNotes,
                                }
                        }
                        v1StartLine += 3;                                                          //then advance to the next class.

                    } // end if there are classes
                    else {                                                                  //then just advance to the next class, forget processing this one.
                        v1StartLine += 3;                                                       //skip the blank line and the class label, to the next class's student list.
                    }
                } // end for through classes

                prefsEditor.commit();                                                               //entire thing is committed!  Finished reading when finish reading files.

            }//end else if (versLine[0].equals(versionTag1))
            else{
                // A file with an unknown version tag changes nothing, because the clear only
                // happens inside a recognised branch.
                showToast(context, "Not a valid backup file." );
            }//end else (if not valid backup file).
            } catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
                showToast(context, "Not a valid backup file." );
            }

        }//end if (indicate file found)
        else {
            showToast(context, "File does not exist.");
        }
    }//end restoreBackup


    /**
     * Writes a file backup into the selected destination directory.
     *
     * @param context
     * @param filepath
     */
    public boolean writeBackup(Context context, String filepath){

        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("UserDB", prefsMode);
        }                                                              //get the SharedPreference instance as a field variable

        try { //try to save the current data to the file
            File myFile = new File(filepath);                                                      //make a new file with that filepath.
            try (BufferedWriter wr = new BufferedWriter(new FileWriter(myFile))) {                  //setting up a new bufferedWriter wr, to write to the myFile file.
            // This first line is never read back during a restore.
            wr.write("Teacher Notes (v3)");                                                             //just writing the program title and doing a new line, making pretty writing.
            wr.newLine();
            // This line must stay second. restoreBackup compares backupLines[1] with the version
            // tags.
            wr.write(this.versionTag4);                                                             //write a version tag so we know if we can read this backup file.
            wr.newLine();

            String clsNames = prefs.getString("classNames", "");
            wr.write(clsNames);                                                                     //write the classes' names
            wr.newLine();

            String pTitle = prefs.getString("positiveTitle", "");                                                        //the positive notes title.
            String qTitle = prefs.getString("improvementTitle", "");                                                        //the improvement notes title.
            wr.write(pTitle);                                                                     //write the titles
            wr.newLine();
            wr.write(qTitle);
            wr.newLine();

            String qPNotes = prefs.getString("quickPNotes","");                                             //get all 'em quick plus notes
            String qNNotes = prefs.getString("quickNNotes","");                                             //get all 'em quick negative notes too
            String qNeuNotes = prefs.getString("quickNeuNotes","");                                             //get all 'em quick neutral notes too

            wr.write(qPNotes);                                                                   //write the comma'd string to the file
            wr.newLine();
            wr.write(qNNotes);
            wr.newLine();
            wr.write(qNeuNotes);
            wr.newLine();
            // The blank line separates the quick notes from the student count.
            wr.newLine();

            int classNum;                                                                                //minor loop var
            int sCount;                                                                             //# students.

            String[] allStudentInfo = prefs.getString("allStudentsList", " , ").split(",");                 //retrieve all student's info, but just to split on commas - we want the initials/names between.
            sCount = (allStudentInfo.length-2)/3;

            // The count comes from the stored list, and exactly that many info lines follow, as
            // the restore expects.
            wr.write("" + sCount);
            wr.newLine();

            for(int i = 0; i < sCount; i++) {
                // A student with no stored info gets the placeholder " ,,,,,,, ".
                String sInfo = prefs.getString("sInfo" + allStudentInfo[i*3+1] + allStudentInfo[i*3+2] + allStudentInfo[i*3+3], " ,,,,,,, ");
                wr.write(sInfo);
                wr.newLine();
            }
            wr.newLine();

            for (int i = 0; i < classCount; i++) {                                                 //for each class.

                // An unused slot writes " , ", which the restore treats as an empty class.
                String classAs = prefs.getString("classStudentNames"+i, " , ");                                     //get names and initials (of class).

                String[] sInitials = classAs.split(",");
                sCount = (sInitials.length - 2) / 3;

                // The label only moves the restore's line position forward; its number is never
                // parsed.
                classNum = i + 1;                                                                       //to avoid writing a "Class 0" to the file (but this shouldn't matter for restoring.)
                wr.write("Class " + classNum);                                                                              //write "Class #x" to file.
                wr.newLine();                                                                           //newLine it
                wr.write(classAs);                                                                      //write the comma'd string for that class's students' names and initials.
                wr.newLine();                                                                           //newLine it

                // Two lines are written for every student, even empty ones, so the restore's line
                // counting stays aligned.
                for (int j = 0; j < sCount; j++) {
                    String sNotes = prefs.getString("sNotes" + i + sInitials[1+j*3] + sInitials[2+j*3] + sInitials[3+j*3], "");
                    String pNotes = prefs.getString("pNotes" + i + sInitials[1+j*3] + sInitials[2+j*3] + sInitials[3+j*3], "");
                    wr.write(sNotes);
                    wr.newLine();
                    wr.write(pNotes);
                    wr.newLine();
                }
                wr.newLine();
            }

            wr.flush();                                                                                 //flush the stream.
            wr.close();                                                                                 //close the file.
            }
            return true;

        }catch(IOException e) {
            e.printStackTrace();
            showToast(context, "The backup could not be written.");
            return false;
        }
    }//end writeBackup

    /**
     * The application context is used so the toast does not hold on to the calling screen.
     */
    public void showToast(Context context, String s){
        Context appCon = context.getApplicationContext();
        String text = s;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(appCon, text, duration);
        toast.show();
    }//end showToast

}//end class NotesBackupManager
