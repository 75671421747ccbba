/*
 * Imports a student roster, either from tab-separated clipboard text or from comma-separated text
 * passed in by another app, and shows it as a scrollable grid. The user tags each column with a
 * student field, and the tagged rows are then written into SharedPreferences. Either loader fills
 * csvData, with grid row i stored at csvData row i+1, and updates rowCount and columnCount while
 * keeping the old counts in previousRowCount and previousColumnCount. Next, createCells builds
 * only the views the new counts need, rebuildTable re-attaches them, and syncColumnWidths matches
 * header widths once layout is done. On save, readColumnMapping turns header texts into
 * columnMapped and columnIndex, showClassSelector picks a target class, and saveStudents merges
 * the rows into the stored lists.
 */
package com.apps.ips.teachernotes3;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ImportCSVView extends AppCompatActivity {

    /**
     * The same "UserDB" preferences hold the roster, the class names and the premium flag, and the
     * single editor stages every write until saveStudents commits.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;

    float screenScale;
    boolean darkMode = false;
    int screenWidth;
    int screenWidthDp;
    int paddingUnit;
    double sizeMultiplier;
    boolean hasPremium;
    boolean bypassIap;
    String deviceType;
    String market;
    /**
     * Class index chosen in showClassSelector; it becomes part of the key
     * "classStudentNames"+currentPeriod, and -1 means the master-list entry was picked.
     */
    int currentPeriod;

    /**
     * When true, saveStudents updates only the master list and leaves every class list untouched.
     */
    boolean masterListSelected;

    String studentEmail;
    String parentEmail1;
    String parentEmail2;

    LinearLayout headerLayout;
    TableLayout leftColumnTable;
    TableLayout dataTable;
    TextView spacerView;

    /**
     * These capacities size every array below once; both loaders clamp their counts to them.
     */
    int maxLabelCount = 400;
    int maxColumnCount = 50;
    int maxRowCount = 400;
    /**
     * Indexed by field slot: 0 first name, 1 last name, 2 ID, 3 student email, 4 and 5 parent
     * emails; columnIndex holds the grid column feeding that slot.
     */
    boolean[] columnMapped = new boolean[maxColumnCount];
    int[] columnIndex = new int[maxColumnCount];
    /**
     * readColumnMapping sets this false as soon as any shown header still has empty text.
     */
    boolean allHeadersSelected = false;
    boolean dataLoaded = false;

    TextView tutorialView;

    LinearLayout step1Layout;
    LinearLayout step2Layout;

    TextView descriptionView;
    TextView loadButton;
    TextView saveButton;

    /**
     * Indexed [grid row][column] from zero, while the matching text sits at
     * csvData[row+1][column].
     */
    TextView[][] cellViews = new TextView[maxRowCount][maxColumnCount];
    TextView[] rowLabelViews = new TextView[maxLabelCount];
    TextView[] headerViews = new TextView[maxColumnCount];
    TextView selectionInfoView;

    /**
     * The previous counts describe the views built for the last load, so createCells builds only
     * the extra views and rebuildTable knows which old rows to empty.
     */
    int rowCount = 0;
    int columnCount = 0;
    int previousRowCount = 0;
    int previousColumnCount = 0;

    private ObservableHorizontalScrollView headerScrollView = null;
    private ObservableHorizontalScrollView dataScrollView = null;

    TableRow[] labelRows = new TableRow[maxRowCount];
    TableRow[] dataRows = new TableRow[maxRowCount];
    TableRow headerRow;

    /**
     * Both loaders start writing at row 1, so row 0 is never filled by them.
     */
    String[][] csvData = new String[maxRowCount][maxColumnCount];

    /**
     * Set from the launching intent; when true, otherAppData carries the comma-separated text that
     * parseCsvData reads.
     */
    boolean fromAnotherApp = false;
    String otherAppData = "";

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits otherAppData on newlines and commas, and drops the first and last field of each line,
     * so field j lands in column j-1. Example: the line "x,Ann,Lee,y" gives 4 fields, columnCount
     * 2, and stores Ann and Lee. Quotes get no special handling here.
     */
    public void parseCsvData(){

        String[] dataRowStrings = otherAppData.split("\n");
        previousRowCount = rowCount;
        previousColumnCount = columnCount;
        // Capped at maxRowCount-1 (399) because line z is stored at index z+1, and 399 is the last
        // row csvData has.
        rowCount = Math.min(dataRowStrings.length, maxRowCount - 1);
        // The width comes from the first line only, minus its two dropped fields; cells past
        // columnCount on longer lines are stored but never shown.
        columnCount = Math.min(dataRowStrings[0].split(",").length - 2, maxColumnCount);

        for(int z=0; z<rowCount; z++){

            String[] tempCells = dataRowStrings[z].split(",");

            for(int j=1; j<tempCells.length-1 && j-1<maxColumnCount; j++){

                csvData[z+1][j-1] = tempCells[j];

            }
        }
    }

    /**
     * Reads only the first clip item, clears csvData, splits the text into rows and tab-separated
     * cells, then reveals step 2 and builds the grid. A missing clip opens the tutorial dialog,
     * and a clip without text shows an alert.
     */
    public void loadFromClipboard(){

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // copy cell data to csvData array

        if(clipboard.hasPrimaryClip()) {

            // Clearing every slot keeps cells from an earlier, larger load from showing up, since
            // rebuildTable reads csvData directly.
            for(int i=0; i<maxRowCount; i++){
                for(int j=0; j<maxColumnCount; j++){
                    csvData[i][j] = "";
                }
            }

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

            if(item.getText()!=null) {

                // split clipboard text into rows, ignoring line breaks inside quotes

                String[] dataRowStrings = item.getText().toString().split("\n(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

                int tempRowCount = Math.min(dataRowStrings.length, maxRowCount - 1);
                // Java's split drops trailing empty strings, so a first row ending in blank tab
                // cells yields fewer columns than it visually has.
                int tempColumnCount = Math.min(dataRowStrings[0].split("\t").length, maxColumnCount);

                // The old counts must be saved before overwriting, because createCells compares
                // against them to build only the new views, and rebuildTable uses them to empty
                // the old rows.
                previousRowCount = rowCount;
                previousColumnCount = columnCount;
                columnCount = tempColumnCount;
                rowCount = tempRowCount;

                for(int z=0; z<rowCount; z++){

                    String[] tempCells = dataRowStrings[z].split("\t");

                    for(int j = 0; j< tempCells.length && j<maxColumnCount; j++){
                        csvData[z+1][j] = tempCells[j];
                    }
                }

                dataLoaded = true;

                descriptionView.setVisibility(View.GONE);
                selectionInfoView.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.VISIBLE);
                // The order matters: rebuildTable attaches views that createCells must have made,
                // and syncColumnWidths reads widths that exist only after layout.
                createCells();
                rebuildTable();
                syncColumnWidths();

            } else{

                showAlert(getString(R.string.Alert), getString(R.string.ClipboardNoString));
            }

        } else {

            showNoClipboardDialog();
        }
    }

    /**
     * Both horizontal scroll views share this listener, so scrolling either one moves the other to
     * the same offset and keeps the header strip over its data columns.
     */
    private ScrollViewListener scrollListener = new ScrollViewListener() {
        @Override
        public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

            // dynamically synchronize the scrolling of two HorizontalScrollView widgets

            if(scrollView == headerScrollView){
                dataScrollView.scrollTo(x,y);
            } else if(scrollView == dataScrollView){
                headerScrollView.scrollTo(x,y);
            }

        }
    };

    /**
     * Detaches everything, then re-adds labels, headers and cells for the current counts. An
     * Android view can have only one parent, so each view must leave its old row before addView is
     * called again.
     */
    public void rebuildTable(){

        TableRow.LayoutParams textViewParams = new TableRow.LayoutParams();
        // With the tables' black background, these small margins show as grid lines between cells.
        textViewParams.setMargins(2, 1, 2, 1);

        // clear outdated table views

        leftColumnTable.removeAllViews();
        headerRow.removeAllViews();
        dataTable.removeAllViews();
        headerLayout.removeAllViews();

        // Rows left from the last load let go of their label and cell views so those same views
        // can be added again below.
        for(int i=0; i<previousRowCount; i++){
            labelRows[i].removeAllViews();
        }

        for(int i=0; i<previousColumnCount && i<previousRowCount; i++){
            dataRows[i].removeAllViews();
        }

        for(int i=0; i<previousRowCount; i++){
            dataRows[i].removeAllViews();
        }

        for(int i=0; i< rowCount; i++){
            labelRows[i].addView(rowLabelViews[i], textViewParams);
            leftColumnTable.addView(labelRows[i], new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        for(int i=0; i< columnCount; i++){
            headerRow.addView(headerViews[i], textViewParams);
        }

        headerLayout.addView(headerRow);

        for(int i=0; i< rowCount; i++){
            for(int j=0; j< columnCount; j++){
                // Cells never written, for example on a line shorter than the first one, are
                // turned into "" so setText gets a non-null value.
                if(csvData[i+1][j]==null){csvData[i+1][j]="";}
                cellViews[i][j].setText(csvData[i+1][j]);
                dataRows[i].addView(cellViews[i][j], textViewParams);
            }
            dataTable.addView(dataRows[i],new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * The view id is the column index given by setId in createCells, so it indexes headerViews
     * directly.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int id = v.getId();

            showColumnPicker(id);
        }
    };

    /**
     * Offers Ignore plus each of the six fields that no header shows yet. For example, if column 0
     * already reads first name, the list is Ignore, last name, ID and the three emails. The labels
     * are joined with commas and split again, which sets the option order.
     */
    public void showColumnPicker(final int headerIndex){

        String[] options;

        String importFirstName = getString(R.string.importStudentFirstName);
        String importLastName = getString(R.string.importStudentLastName);
        String importStudentID = getString(R.string.importStudentID);
        String studentEmail = getString(R.string.semail_text);
        String parentEmail1 = getString(R.string.pemail_text);
        String parentEmail2 = getString(R.string.pemail2_text);

        String importIgnore = getString(R.string.importIgnore)+",";

        String[] studentDetails = {importFirstName, importLastName, importStudentID, studentEmail, parentEmail1, parentEmail2};

        for(int i=0; i<6; i++){

            boolean optionIsUsed = false;

            // The clicked header counts too, so the field it already shows is not offered again.
            for(int j=0; j<columnCount; j++){

                if(headerViews[j].getText().toString().equals(studentDetails[i])){ optionIsUsed = true; }
            }

            if(!optionIsUsed){
                importIgnore += studentDetails[i]+",";
            }
        }

        options = importIgnore.split(",");

        final String[] items = options;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Select));
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                headerViews[headerIndex].setText(items[which]);
                // Green marks a decided column; createCells starts every header red.
                headerViews[headerIndex].setBackgroundColor(Color.rgb(197, 226, 109));

            }
        });
        alertDialog.show();

    }

    /**
     * A long press sets Ignore directly, without the dialog; returning true consumes the event, so
     * the normal click does not fire as well.
     */
    View.OnLongClickListener headerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            final int id = v.getId();

            headerViews[id].setText(getString(R.string.importIgnore));
            headerViews[id].setBackgroundColor(Color.rgb(197, 226, 109));

            return true;
        }
    };

    /**
     * Lists "master list only" first and then the classes, and on selection sets currentPeriod,
     * saves, and closes. Without premium or the bypass flag, only the first class is offered.
     */
    public void showClassSelector() {

        int numberClassesVisible = prefs.getInt("numberClassesVisible", 10);

        // Stored class names begin with a blank entry, so class i is at index i+1. A "*!" inside a
        // name stands for a comma and is turned back into one for display.
        String temp =  prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");

        String[] classNameList = temp.split(",");

        final String[] classNames;

        if(hasPremium || bypassIap) {
            classNames = new String[numberClassesVisible + 1];
        } else {
            classNames = new String[2];
        }

        classNames[0] = getString(R.string.MasterListOnly);

        if (hasPremium || bypassIap) {

            for (int i = 0; i < numberClassesVisible; i++) {

                // An empty stored name is shown as "Class n", with n counting from 1.
                if (classNameList[i + 1].equals("")) {
                    classNames[i + 1] = getString(R.string.Class) + " " + (i + 1);
                } else {
                    classNames[i + 1] = classNameList[i+1].replace("*!",",");
                }
            }

        } else {

            if (classNameList[1].equals("")) {
                classNames[1] = getString(R.string.Class) + " 1";
            } else {
                classNames[1] = classNameList[1].replace("*!",",");
            }
        }

        masterListSelected = false;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ImportAddOnStudents));
        alertDialog.setItems(classNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Entry 0 gives -1, meaning the master list; entry n gives class n-1.
                currentPeriod = which - 1;
                if(currentPeriod>=0) {
                    // Only staged here; the commit inside saveStudents writes it.
                    prefsEditor.putInt("currentPeriod", currentPeriod);
                } else{
                    masterListSelected = true;
                }
                saveStudents();

                // When started by another app, this app's own launch intent is opened after
                // finishing, instead of returning to the caller.
                if(fromAnotherApp){
                    finish();
                    Intent i = getPackageManager().getLaunchIntentForPackage("com.apps.ips.teachernotes3");
                    startActivity(i);
                }else{
                    finish();
                }
            }
        });

        alertDialog.show();

    }

    /**
     * Runs after 250 ms so the cells have been measured, since getWidth is 0 before layout. Each
     * header then takes the width of the row-0 cell in its column, which TableLayout has already
     * widened to fit that column's widest cell.
     */
    public void syncColumnWidths(){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int j = 0; j < columnCount; j++) {
                    headerViews[j].setWidth(cellViews[0][j].getWidth());

                }
            }
        }, 250);

    }

    public void showAlert(String title, String message){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();

    }

    /**
     * The positive button opens the tutorial video with ACTION_VIEW; the negative button only
     * closes the dialog.
     */
    public void showNoClipboardDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.Alert));
        alertDialog.setMessage(getString(R.string.NoClipboardDataMessage));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(getString(R.string.Tutorial), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM?t=1m35s")));

            }
        });
        alertDialog.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.create().show();

    }

    /**
     * "allStudentsList" is one string: a blank, then first,last,id triples each ending in a comma,
     * then a blank. The count is (fields-2)/3. Example: " , " splits into 2 fields, so 0 students;
     * after adding Ann Lee 7 it reads " ,Ann,Lee,7, ", which has 5 fields and gives 1 student.
     */
    public void saveStudents(){

        String key;

        String lastName;
        String firstName;
        String studentID;
        String sInfo;

        String temp;
        int numberStudents;

        temp =  prefs.getString("allStudentsList", " , ");
        String[] masterList = temp.split(",");
        numberStudents = (masterList.length-2)/3;
        // Trimming removes the edge blanks, so the string starts with a comma, new triples attach
        // right after the last comma, and the contains check can also match the first student.
        temp = temp.trim();
        String masterListString = temp;

        // A class list uses the same triple format; the " , " default means an empty class.
        temp =  prefs.getString("classStudentNames"+currentPeriod, " , ");
        String[] studentList = temp.split(",");
        int numberStudentsInClass = (studentList.length-2)/3;
        temp = temp.trim();
        String studentListString = temp;

// add all students in table

        for(int i=0; i<rowCount; i++){

            // Commas are stripped from every value because they separate the stored fields.
            if(columnMapped[0]){
                firstName = csvData[i+1][columnIndex[0]];
                firstName = firstName.replace(",", "");
                firstName = firstName.trim();
            } else{
                firstName = "";
            }

            if(columnMapped[1]){
                lastName = csvData[i+1][columnIndex[1]];
                lastName = lastName.replace(",", "");
                lastName = lastName.trim();
            } else{
                lastName = "";
            }

            if(columnMapped[2]){
                studentID = csvData[i+1][columnIndex[2]];
                studentID = studentID.replace(",", "");
                studentID = studentID.trim();
            } else{
                studentID = "";
            }

            // The name and ID joined together form the per-student key "sInfo"+key; a row where
            // all three are empty is skipped.
            key = firstName+lastName+studentID;

            if(!key.equals("")) {

                // The match needs first, last and ID all equal, each bounded by commas, so a
                // student matches only on an exact triple.
                String firstEntry = firstName+","+lastName+","+ studentID+",";

                // An existing student is detected by a substring match of ",first,last,id," in the
                // master list string.
                boolean studentAlreadyExists = masterListString.contains(","+firstEntry);

                if(columnMapped[3]){
                    studentEmail = csvData[i+1][columnIndex[3]];
                    studentEmail = studentEmail.replace(",", "");
                    studentEmail = studentEmail.trim();
                } else{
                    studentEmail = "";
                }

                if(columnMapped[4]){
                    parentEmail1 = csvData[i+1][columnIndex[4]];
                    parentEmail1 = parentEmail1.replace(",", "");
                    parentEmail1 = parentEmail1.trim();
                } else{
                    parentEmail1 = "";
                }

                if(columnMapped[5]){
                    parentEmail2 = csvData[i+1][columnIndex[5]];
                    parentEmail2 = parentEmail2.replace(",", "");
                    parentEmail2 = parentEmail2.trim();
                } else{
                    parentEmail2 = "";
                }


// if student already exists, update contact info

                if (studentAlreadyExists) {

                    // Record layout after the split is: 0 blank, 1 first, 2 last, 3 ID, 4 student
                    // email, 5 and 6 parent emails, 7 one more field, then a closing blank.
                    String prevInfo = prefs.getString("sInfo"+key, " ,,,,,,,, ");

                    String[] studentInfo = prevInfo.split(",");

                    sInfo = " ,";
                    sInfo += firstName+",";
                    sInfo += lastName+",";
                    sInfo += studentID+",";
                    // An empty imported email keeps the stored one, so an import without email
                    // columns leaves earlier contacts in place.
                    if(!studentEmail.equals("")) {sInfo += studentEmail + ",";}else{sInfo += studentInfo[4] + ",";}
                    if(!parentEmail1.equals("")) {sInfo += parentEmail1 + ",";}else{sInfo += studentInfo[5] + ",";}
                    if(!parentEmail2.equals("")) {sInfo += parentEmail2 + ",";}else{sInfo += studentInfo[6] + ",";}
                    // Field 7 is carried over unchanged from the stored record.
                    sInfo += studentInfo[7] + ", ";

                    prefsEditor.putString("sInfo"+key, sInfo);

                } else if(numberStudents < 1999) {

                    sInfo = " ,";

                    sInfo += firstName+",";
                    sInfo += lastName+",";
                    sInfo += studentID+",";
                    sInfo += studentEmail+",";
                    sInfo += parentEmail1+",";
                    // The double comma leaves field 7 empty for a new student.
                    sInfo += parentEmail2+",,";

                    sInfo += " ";

                    masterListString += firstName+",";
                    masterListString += lastName+",";
                    masterListString += studentID+",";

                    prefsEditor.putString("sInfo"+key, sInfo);

                    numberStudents++;

                }

                // Independently of the master list, the triple joins the chosen class unless it is
                // already there or the class holds maxRowCount students.
                if (!masterListSelected && !studentListString.contains(","+firstEntry) && numberStudentsInClass < maxRowCount) {

                    studentListString += firstName+",";
                    studentListString += lastName+",";
                    studentListString += studentID+",";

                    numberStudentsInClass++;
                }
            }
            // Written and committed after each row, with a blank on both sides to keep the format
            // the count formula expects; this commit also writes the staged currentPeriod.
            prefsEditor.putString("allStudentsList", " "+masterListString+" ");

            if(!masterListSelected) {
                prefsEditor.putString("classStudentNames" + currentPeriod, " " + studentListString + " ");
            }

            prefsEditor.commit();
        }
    }

    /**
     * Builds the whole layout in code. The launching intent must supply the extras, because
     * deviceType and market are compared with equals.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        screenScale = extras.getFloat("scale");
        darkMode = extras.getBoolean("darkMode");
        deviceType = extras.getString("deviceType");
        bypassIap = extras.getBoolean("byPassIAP");
        market = extras.getString("market");
        fromAnotherApp = extras.getBoolean("fromAnotherApp");
        otherAppData = extras.getString("otherAppData");

        hasPremium = prefs.getBoolean("hasPremium", false);

        prefs.getString("cloudService", "none");

        // Five density-independent units in pixels, since screenScale converts dp to px.
        paddingUnit = (int)(screenScale*5);
        sizeMultiplier = 1.2;

        if(darkMode) {
            setTheme(R.style.AppThemeDark);
        } else{
            setTheme(R.style.AppTheme);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // The width in dp chooses between the narrow and wide layouts further down.
        screenWidthDp = (int)(screenWidth/screenScale);

        // Phones and small tablets are held in portrait; the two tablet types are locked to
        // whatever orientation they are in now.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        leftColumnTable = new TableLayout(this);
        leftColumnTable.setBackgroundColor(Color.BLACK);

        dataTable = new TableLayout(this);
        dataTable.setBackgroundColor(Color.BLACK);

        LinearLayout screenLayout = new LinearLayout(this);
        screenLayout.setOrientation(LinearLayout.VERTICAL);

        if(darkMode){
            screenLayout.setBackgroundColor(Color.BLACK);
        } else{
            screenLayout.setBackgroundColor(Color.rgb(240,240,240));
        }

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        final Drawable upArrow = getDrawable(R.drawable.vector_arrow_back);

        if(darkMode){
            toolbar.setBackgroundColor(Color.BLACK);
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        } else{
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            upArrow.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        if(fromAnotherApp){
            getSupportActionBar().setTitle(getString(R.string.TeacherNotesRosterImport));
        } else{
            getSupportActionBar().setTitle(getString(R.string.TitleImportCSV));
        }

        toolbar.setElevation(10f);

        screenLayout.addView(toolbar);

        if(!darkMode) {
            // change statusbar text and icon color to black
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            // The light-status-bar flag draws dark icons on the light bar colour set below.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // add SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to flag
            getWindow().getDecorView().setSystemUiVisibility(flags);

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }else{
            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            getWindow().getDecorView().setSystemUiVisibility(flags);

            getWindow().setStatusBarColor(Color.BLACK);
        }

        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout headerAndSpacerLayout = new LinearLayout(this);
        headerAndSpacerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout dataTableScrollViewContainer = new LinearLayout(this);
        dataTableScrollViewContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);

        ScrollView verticalScrollView = new ScrollView(this);
        verticalScrollView.setScrollbarFadingEnabled(false);
        verticalScrollView.setHorizontalFadingEdgeEnabled(false);

        headerScrollView = new ObservableHorizontalScrollView(this);
        headerScrollView.setScrollbarFadingEnabled(false);

        dataScrollView = new ObservableHorizontalScrollView(this);
        dataScrollView.setScrollbarFadingEnabled(false);

        headerScrollView.setScrollViewListener(scrollListener);
        dataScrollView.setScrollViewListener(scrollListener);

        spacerView = new TextView(this);
        // The spacer sits above the row-number column, so the header strip starts at the same x as
        // the data columns.
        spacerView.setWidth((int) (23 * screenScale * sizeMultiplier + 0.5f));
        spacerView.setHeight((int) (30 * screenScale * sizeMultiplier + 0.5f));

        if(darkMode){
            spacerView.setBackgroundColor(Color.BLACK);
        } else{
            spacerView.setBackgroundColor(Color.rgb(240,240,240));
        }

        headerRow = new TableRow(this);

        headerAndSpacerLayout.addView(spacerView);
        headerAndSpacerLayout.addView(headerScrollView);

        // Headers scroll only sideways. The data table scrolls sideways inside a vertical scroll
        // that also holds the row labels, so labels follow the data up and down but stay put
        // sideways.
        headerScrollView.addView(headerLayout);
        dataScrollView.addView(dataTable);

        dataTableScrollViewContainer.addView(dataScrollView);

        mainLayout.addView(leftColumnTable);
        mainLayout.addView(dataTableScrollViewContainer);

        verticalScrollView.addView(mainLayout);

        tutorialView = new TextView(this);
        tutorialView.setText(getString(R.string.YouTubeTutorial));
        tutorialView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tutorialView.setPadding(paddingUnit*2, 0, paddingUnit*2, 0);
        if(darkMode){
            tutorialView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColorDark));
        } else{
            tutorialView.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        }

        tutorialView.setGravity(Gravity.CENTER_HORIZONTAL);
        tutorialView.setPadding(0,paddingUnit*3,0,0);

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=sLYsW150BFQ")));
            }
        });

        descriptionView = new TextView(this);
        descriptionView.setPadding(paddingUnit*2,paddingUnit*2,paddingUnit*2,paddingUnit);
        if(darkMode){
            descriptionView.setTextColor(Color.rgb(200,200,200));
        } else{
            descriptionView.setTextColor(Color.rgb(60,60,60));
        }
        if(market.equals("Amazon")){
            descriptionView.setText(getString(R.string.ImportAmazonSpreadsheetDetails));
        } else{
            descriptionView.setText(getString(R.string.PasteDataDescription));
        }

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            descriptionView.setTextSize(15);
        } else {
            descriptionView.setTextSize(16);
        }

        int uiPaddingUnitInPixels = (int)(screenScale*5);

        LinearLayout subTitleLayout = new LinearLayout(this);
        subTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
        subTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subTitleLayout.setBackgroundResource(R.drawable.white_rectangle_with_corners);
        if(darkMode){
            subTitleLayout.getBackground().setColorFilter(Color.rgb(30, 30, 30), PorterDuff.Mode.MULTIPLY);
        }
        subTitleLayout.setGravity(Gravity.CENTER);
        subTitleLayout.setElevation(5.0f);

        step1Layout = new LinearLayout(this);
        step1Layout.setOrientation(LinearLayout.HORIZONTAL);
        step1Layout.setPadding(uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels);

        TextView step1Text = new TextView(this);
        step1Text.setText(getString(R.string.Step) + " 1: ");
        step1Text.setTextSize(15);

        loadButton = new TextView(this);
        loadButton.setTextSize(15);
        loadButton.setTextColor(Color.WHITE);
        loadButton.setTypeface(null, Typeface.BOLD);
        loadButton.setText(" "+getString(R.string.LoadData).toUpperCase()+" "); // make ALL CAPS

        loadButton.setBackgroundColor(Color.rgb(150, 150, 150));
        loadButton.setPadding(uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels);

        // Loading can be repeated; each press replaces the grid with the current clipboard.
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadFromClipboard();

            }
        });

        selectionInfoView = new TextView(this);
        if(darkMode){
            selectionInfoView.setTextColor(Color.rgb(240,240,240));
        } else{
            selectionInfoView.setTextColor(Color.rgb(60,60,60));
        }
        selectionInfoView.setText(getString(R.string.ImportInfoCSVSelection));

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            selectionInfoView.setTextSize(15);
        } else {
            selectionInfoView.setTextSize(16);
        }

        step1Layout.addView(step1Text);
        step1Layout.addView(loadButton);

        step2Layout = new LinearLayout(this);
        step2Layout.setOrientation(LinearLayout.HORIZONTAL);
        step2Layout.setPadding(uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels);

        TextView step2Text = new TextView(this);
        step2Text.setText(getString(R.string.Step) + " 2: ");
        step2Text.setTextSize(15);

        saveButton = new TextView(this);
        saveButton.setTextSize(15);
        saveButton.setTextColor(Color.WHITE);
        saveButton.setTypeface(null, Typeface.BOLD);
        saveButton.setText(" "+getString(R.string.SaveTo).toUpperCase()); // make ALL CAPS
        saveButton.setBackgroundColor(Color.rgb(150, 150, 150));
        saveButton.setPadding(uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels, uiPaddingUnitInPixels);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mapping is read first so the checks below see the current header texts.
                // Saving needs loaded data, every header decided, and at least one of first name,
                // last name or ID, since those form the student key.
                readColumnMapping();

                if (!dataLoaded){
                    showToast(getString(R.string.firstImportDataMessage));
                }
                else if (allHeadersSelected) {
                    if(columnMapped[0] || columnMapped[1] || columnMapped[2]) {
                        showClassSelector();
                    }else{
                        showAlert(getString(R.string.Alert), getString(R.string.NameOrIDMustBePresent));
                    }
                } else {
                    showAlert(getString(R.string.Alert), getString(R.string.importSelectAllHeaders));
                }
            }
        });

        step2Layout.addView(step2Text);
        step2Layout.addView(saveButton);

        // Step 2 and the column hint stay hidden until data is loaded.
        step2Layout.setVisibility(View.GONE);
        selectionInfoView.setVisibility(View.GONE);

        int paddingUnitInPixels = (int)(screenScale*4);

        ScrollView leftTextViewScroll = new ScrollView(this);
        leftTextViewScroll.setScrollbarFadingEnabled(false);

        LinearLayout leftTextViewLayout = new LinearLayout(this);
        leftTextViewLayout.setOrientation(LinearLayout.VERTICAL);
        // In the wide layout the instruction pane takes two fifths of the screen width, and the
        // table gets the rest.
        leftTextViewLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth*2/5, LinearLayout.LayoutParams.WRAP_CONTENT));
        leftTextViewLayout.setPadding(paddingUnitInPixels, paddingUnitInPixels, paddingUnitInPixels, paddingUnitInPixels);

        LinearLayout rightTableLayout = new LinearLayout(this);
        rightTableLayout.setOrientation(LinearLayout.VERTICAL);
        rightTableLayout.setPadding(paddingUnitInPixels, paddingUnitInPixels, paddingUnitInPixels, paddingUnitInPixels);

        LinearLayout landscapeLayout = new LinearLayout(this);
        landscapeLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftTextViewScroll.addView(leftTextViewLayout);

        landscapeLayout.addView(leftTextViewScroll);
        landscapeLayout.addView(rightTableLayout);

        // Below 900 dp everything stacks in one column; wider screens put the instructions on the
        // left and the table on the right.
        if(screenWidthDp<900) {

            screenLayout.addView(tutorialView);
            screenLayout.addView(descriptionView);
            screenLayout.addView(step1Layout);
            screenLayout.addView(selectionInfoView);
            screenLayout.addView(step2Layout);

            screenLayout.addView(headerAndSpacerLayout);
            screenLayout.addView(verticalScrollView);

        } else{

            leftTextViewLayout.addView(descriptionView);
            leftTextViewLayout.addView(tutorialView);
            leftTextViewLayout.addView(step1Layout);
            leftTextViewLayout.addView(selectionInfoView);
            leftTextViewLayout.addView(step2Layout);

            rightTableLayout.addView(headerAndSpacerLayout);
            rightTableLayout.addView(verticalScrollView);

            screenLayout.addView(landscapeLayout);

        }

        // Data from another app is parsed at once, so the clipboard step is hidden and the user
        // goes straight to mapping.
        if(fromAnotherApp){

            parseCsvData();
            dataLoaded = true;

            tutorialView.setVisibility(View.GONE);
            step1Layout.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            selectionInfoView.setVisibility(View.VISIBLE);
            step2Layout.setVisibility(View.VISIBLE);

            createCells();
            rebuildTable();
            syncColumnWidths();

        } else {
            // Both counts are still zero here, so no cell views are built; they are made after a
            // load.
            createCells();
        }
        setContentView(screenLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_blank, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes the screen; the call still falls through to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The widths are synced again whenever focus changes, for example after a dialog closes.
        syncColumnWidths();
    }

    /**
     * Turns header texts into slot flags: options[j+1] is the label for slot j. A header reading
     * student ID sets columnMapped[2] and stores its column in columnIndex[2]. If two headers
     * carry the same label, the later column wins.
     */
    public void readColumnMapping(){

        String[] options;

        String importStudentFirstName = getString(R.string.importStudentFirstName);
        String importStudentLastName = getString(R.string.importStudentLastName);
        String importStudentID = getString(R.string.importStudentID);
        String importStudentEmail = getString(R.string.semail_text);
        String importParent1Email = getString(R.string.pemail_text);
        String importParent2Email = getString(R.string.pemail2_text);
        String importIgnore = getString(R.string.importIgnore);

        int numberStudentHeaders = 6;

        options = new String[numberStudentHeaders+1];

        options[0] = importIgnore;
        options[1] = importStudentFirstName;
        options[2] = importStudentLastName;
        options[3] = importStudentID;
        options[4] = importStudentEmail;
        options[5] = importParent1Email;
        options[6] = importParent2Email;

        // Flags are reset before scanning, so a field that no header shows any longer stops
        // counting as mapped.
        for(int i=0; i<29; i++){
            columnMapped[i] = false;
        }

        allHeadersSelected = true;

        for(int i=0; i<columnCount; i++){

            if(headerViews[i].getText().toString().equals("")){
                allHeadersSelected = false;

            } else if(!headerViews[i].getText().toString().equals(importIgnore)){

                for(int j=0; j<numberStudentHeaders; j++){
                    if(headerViews[i].getText().toString().equals(options[j+1])){
                        columnMapped[j] = true;
                        columnIndex[j] = i;
                    }
                }
            }
        }
    }

    /**
     * Sizes are dp times screenScale times 1.2, rounded by adding 0.5 before truncating. At
     * screenScale 2 the minimum cell width is (int)192.5 = 192 px, the header height is 108 px,
     * and the label width is 48 px.
     */
    public void createCells(){

        int cellMinWidth = (int) (80 * screenScale * sizeMultiplier + 0.5f);
        int headerHeight = (int) (45 * screenScale * sizeMultiplier + 0.5f);
        int labelWidth = (int) (20 * screenScale * sizeMultiplier + 0.5f);


        // create header labels

        if(columnCount>previousColumnCount){
            for(int i=0; i<columnCount; i++){
                headerViews[i] = new TextView(this);
                headerViews[i].setBackgroundColor(Color.WHITE);
                headerViews[i].setTextColor(Color.BLACK);
                headerViews[i].setHeight(headerHeight);
                headerViews[i].setGravity(Gravity.CENTER);
                headerViews[i].setHint(getString(R.string.selectImportCategory));
                headerViews[i].setTypeface(null, Typeface.BOLD);
                headerViews[i].setBackgroundColor(Color.rgb(248, 120, 120));
                headerViews[i].setTextColor(Color.BLACK);
                headerViews[i].setHintTextColor(Color.BLACK);
                // The id doubles as the column index read by both header listeners.
                headerViews[i].setId(i);
                headerViews[i].setOnClickListener(headerClickListener);
                headerViews[i].setOnLongClickListener(headerLongClickListener);

            }
        }

        // create row number labels

        if(rowCount>previousRowCount){
            for(int i = previousRowCount; i<rowCount; i++){
                rowLabelViews[i] = new TextView(this);
                rowLabelViews[i].setTextColor(Color.BLACK);
                rowLabelViews[i].setBackgroundColor(Color.WHITE);
                rowLabelViews[i].setWidth(labelWidth);
                rowLabelViews[i].setText("" +(i+1));
                rowLabelViews[i].setTypeface(null, Typeface.BOLD);
                rowLabelViews[i].setGravity(Gravity.CENTER);
                labelRows[i] = new TableRow(this);

            }
        }

        // create data rows and cells for new rows

        if(rowCount>previousRowCount){
            for(int i = previousRowCount; i<rowCount; i++){
                dataRows[i] = new TableRow(this);
                for(int j=0; j<columnCount;j++){
                    cellViews[i][j] = new TextView(this);
                    cellViews[i][j].setTextColor(Color.BLACK);
                    cellViews[i][j].setBackgroundColor(0xFF99CCFF);
                    cellViews[i][j].setMinWidth(cellMinWidth);
                    cellViews[i][j].setGravity(Gravity.CENTER);
                }
            }
        }

        // create cells for new columns

        if(columnCount>previousColumnCount){
            for(int i = 0; i<rowCount; i++){
                // A new TableRow is made for every row, because new cells are appended to all rows
                // when columns are added. The old row lets go of its cells first.
                dataRows[i].removeAllViews();
                dataRows[i] = new TableRow(this);
                for(int j=previousColumnCount; j<columnCount;j++){
                    cellViews[i][j] = new TextView(this);
                    cellViews[i][j].setTextColor(Color.BLACK);
                    cellViews[i][j].setBackgroundColor(0xFF99CCFF);
                    cellViews[i][j].setMinWidth(cellMinWidth);
                    cellViews[i][j].setGravity(Gravity.CENTER);
                }
            }
        }
    }
}
