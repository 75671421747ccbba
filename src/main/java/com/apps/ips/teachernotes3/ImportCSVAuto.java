/*
 * Shows a CSV file of students, whose path arrives in the intent's EXTRA_TEXT, as a scrollable
 * preview table, then appends its rows to one class stored in the "UserDB" SharedPreferences.
 * onCreate reads the intent extras and prefs, builds the layout, and then calls loadCsv,
 * createCells, populateTable and syncHeaderWidths in that order. loadCsv fills data and the
 * counts, createCells builds views for those counts, populateTable attaches them, and
 * syncHeaderWidths later copies the measured column widths onto the header. Row 0 of data is the
 * CSV header line, so student rows are read from data[row + 1]. Step 1 (showClassPicker) sets
 * selectedClassIndex and reveals step 2, whose button runs saveStudents, finishes, and launches
 * another app package.
 */
package com.apps.ips.teachernotes3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ImportCSVAuto extends Activity {
	int screenWidth;
	int screenHeight;
	boolean freeVersion;
	LinearLayout stepOneLayout;
	LinearLayout stepTwoLayout;
	CheckBox photosCheckBox;

	TextView instructionText;
	TextView classButton;
	TextView saveButton;

	int prefsMode = MODE_PRIVATE;

	float scale;
	double sizeScale;

	/**
	 * maxStudents works out to 225 - 25 = 200, which bounds the lines read and the sizes of rows
	 * and data; maxColumns bounds the fields kept per line.
	 */
	int maxGridRows = 225;
	int maxColumns = 100;
	int maxStudents = maxGridRows - 25;

	LinearLayout headerLayout;
	TableRow headerRow;
	TableLayout tableLayout;

	int selectedClassIndex;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String filePath;
	int numberClassesVisible;

	/**
	 * Cells are indexed [student row][column] and are built by createCells, so an entry stays null
	 * until its row and column exist.
	 */
	TextView[][] cells = new TextView[maxGridRows][maxColumns];
	TextView[] headerCells = new TextView[maxColumns];
	int studentCount = 0;
	int columnCount = 0;
	/**
	 * These hold the counts from before the latest loadCsv, so createCells only builds views for
	 * rows and columns that are new.
	 */
	int previousStudentCount = 0;
	int previousColumnCount = 0;

	/**
	 * The header and table horizontal scrollers mirror each other's position through the listeners
	 * set in onCreate.
	 */
	private ObservableHorizontalScrollView headerScroll = null;
	private ObservableHorizontalScrollView tableScroll = null;

	TableRow[] rows = new TableRow[maxStudents];
	/**
	 * data[0] holds the CSV header line, and data[i] for i >= 1 holds student i - 1.
	 */
	String[][] data = new String[maxStudents][maxColumns];

	String separator = ",";
	/**
	 * Thirty class labels, filled by loadClassNames and offered by showClassPicker.
	 */
	String[] classNames = new String[30];

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Compares canonical paths and appends the separator, so a sibling folder whose name merely
	 * starts with the same text does not count as inside; an IOException gives false.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read reports no more bytes; the nested finally blocks close
	 * the output and then the input even if a write fails.
	 */
	public void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Makes two passes over the file. The first pass rejects files whose first field is "Version
	 * 1" through "Version 6" and warns when a row is wider than maxColumns. The second pass fills
	 * data and sets columnCount and studentCount. If the file is missing or rejected, data and the
	 * counts keep their earlier values.
	 */
	public void loadCsv(String fileName) {
		
		
		File file = new File(fileName);
		boolean isBackupFile=false;
		String line2 = "";
				
	if(file.exists()) 
	{
		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    columnCount = 0;
		    line2=br.readLine();
		    // An empty file yields a null first line; using "" makes split return a single empty
		    // field, so buffer2[0] still exists.
		    if(line2==null) line2="";
		    String[] buffer2 = line2.split(",");
		    if(buffer2[0].equals("Version 1")||buffer2[0].equals("Version 2")||buffer2[0].equals("Version 3")||buffer2[0].equals("Version 4")||buffer2[0].equals("Version 5")||buffer2[0].equals("Version 6"))
		    {
		    	isBackupFile=true;
		    	showToast("You are trying to Import a Backup File.  Exit and load the backup file from Term Menu");
		    }
		    if(isBackupFile==false)
		    {
		    	int widestRow=0;
		    	for (int i = 0; (line2=br.readLine()) != null && i < maxStudents; i++) 
				{
					// The lookahead splits only on separators followed by an even number of quotes
					// up to the end of the line, that is, outside quoted fields. For example,
					// a,"b,c",d gives a, "b,c" and d, and the quotes stay in the text.
					String[] buffer = line2.split(separator
							+ "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
					if(buffer.length>widestRow)
					{
						widestRow=buffer.length;
					}
				} 
				if(widestRow>maxColumns)
				{
					showToast(getString(R.string.ImportMoreThan30));
				}
		    }
		    br.close();
		   
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
			if (file.exists() && (isBackupFile==false)) 
	{
				// The counts are saved before they change so createCells knows where the new rows
				// and columns start.
				previousStudentCount = studentCount;
				previousColumnCount = columnCount;
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));

					String line = "";
					columnCount = 0;
					int i = 0;
					// i counts every line read, header included, and stops at maxStudents lines.
					for (; (line = br.readLine()) != null && i < maxStudents; i++) 
					{
						String[] buffer = line.split(separator
								+ "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
						if (columnCount < buffer.length) {
							// columnCount ends as the widest row seen, capped at maxColumns.
							columnCount = Math.min(buffer.length, maxColumns);
						}
						// Fields past a row's own length are empty, and fields past maxColumns are
						// dropped.
						Arrays.fill(data[i], "");
						for (int j = 0; j < buffer.length && j < maxColumns; j++) {
							data[i][j] = buffer[j];
						}
					} 
					br.close();
					// the first line is the header row
					studentCount = Math.max(i - 1, 0);
					if(studentCount>200)
					{
						studentCount=200;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
	
	}
	
	/**
	 * Sizes are in pixels. With scale 2.0 and sizeScale 1.5, the cell width is 80*2*1.5 + 0.5 =
	 * 240, the header height is 135 and the padding is 8.
	 */
	public void createCells() {
		int cellWidth = (int) ((80 * scale * sizeScale) + 0.5f);
		int headerHeight = (int) ((45 * scale * sizeScale) + 0.5f);
		int cellPadding = (int) (4 * scale);

		// Extra rows get a new TableRow and cells for every current column.
		if (studentCount > previousStudentCount) {
			for (int i = previousStudentCount; i < studentCount; i++) {
				rows[i] = new TableRow(this);
				for (int j = 0; j < columnCount; j++) {
					cells[i][j] = new TextView(this);
					cells[i][j].setTextColor(Color.BLACK);
					cells[i][j].setBackgroundColor(0xFF99CCFF);
					cells[i][j].setMinWidth(cellWidth);
					cells[i][j].setTextSize(18);
					cells[i][j].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					cells[i][j].setPadding(cellPadding, cellPadding,
							cellPadding, cellPadding);
				}
			}
		}
		// Extra columns get header cells, and then every row gets a fresh TableRow plus cells for
		// the new columns only; each header's view id equals its column index.
		if (columnCount > previousColumnCount) {
			for (int j = previousColumnCount; j < columnCount; j++) {
				headerCells[j] = new TextView(this);
				headerCells[j].setBackgroundColor(Color.WHITE);
				headerCells[j].setTextSize(16);
				headerCells[j].setHeight(headerHeight);
				headerCells[j].setMinimumWidth(100);
				headerCells[j].setGravity(Gravity.CENTER);
				headerCells[j].setTypeface(null,Typeface.BOLD);
				headerCells[j].setTextColor(Color.WHITE);
				headerCells[j].setBackgroundColor(getResources().getColor(R.color.PColor));
				headerCells[j].setId(j);
			}
			for (int i = 0; i < studentCount; i++) {
				rows[i] = new TableRow(this);
				for (int j = previousColumnCount; j < columnCount; j++) {
					cells[i][j] = new TextView(this);
					cells[i][j].setTextColor(Color.BLACK);
					cells[i][j].setBackgroundColor(0xFF99CCFF);
					cells[i][j].setMinWidth(cellWidth);
					cells[i][j].setTextSize(18);
					cells[i][j].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					cells[i][j].setPadding(cellPadding, cellPadding,
							cellPadding, cellPadding);
				}
			}
		}

	}

	/**
	 * Stored entry i + 1 is the label of class i, and an empty entry falls back to the ClassName
	 * string plus the number i + 1. The default value ends in a space because String.split drops
	 * trailing empty strings, and the space keeps the array long enough for index i + 1.
	 */
	public void loadClassNames() {
		String classes = prefs.getString("cn", " ,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,, ");
		String[] splitClasses = classes.split(",");
		for (int i = 0; i < 30; i++) {
			if (splitClasses[i+1].equals("")) {
				classNames[i] = getString(R.string.ClassName) + " " + (i+1);
			} else {
				classNames[i] = splitClasses[i+1];
			}
		}
	}

	/**
	 * Clears both containers, labels the first five header columns with their import meanings, and
	 * fills each cell from the line after the header. The 2/1 margins let the black table
	 * background show between the cells as grid lines.
	 */
	public void populateTable() {
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		lp.setMargins(2, 1, 2, 1);

		
		tableLayout.removeAllViews();
		headerLayout.removeAllViews();
		for (int i = 0; i < columnCount; i++) {
			headerRow.addView(headerCells[i], lp);
		}
		if (columnCount > 0) headerCells[0].setText(getString(R.string.importStudentFirstName));
		if (columnCount > 1) headerCells[1].setText(getString(R.string.importStudentLastName));
		if (columnCount > 2) headerCells[2].setText(getString(R.string.importStudentEmail));
		if (columnCount > 3) headerCells[3].setText(getString(R.string.importParent1Email));
		if (columnCount > 4) headerCells[4].setText(getString(R.string.importParent2Email));
		headerLayout.addView(headerRow);
		

		
		for (int row = 0; row < studentCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				cells[row][col].setText(data[row + 1][col]);
				cells[row][col].setGravity(Gravity.CENTER);
				rows[row].addView(cells[row][col], lp);
			}
			tableLayout.addView(rows[row], new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

	}

		/**
		 * The free version offers only the first class. Otherwise the first numberClassesVisible
		 * names are joined and split on commas, so the chosen index matches the class index used
		 * in the preference keys.
		 */
		public void showClassPicker() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.SaveStudentsTo));

		final CharSequence[] choices;
		if (freeVersion) {
			choices = new String[] { classNames[0] };
		} else {
			String savePrefs = "";
			for (int i = 0; i < numberClassesVisible; i++) {
				savePrefs = savePrefs + classNames[i] + ",";
			}
			choices = savePrefs.split(",");
		}
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedClassIndex = which;
				classButton.setText(choices[which]);
				stepTwoLayout.setVisibility(View.VISIBLE);

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	
		// On this brand the dialog is narrowed to a third of the screen width.
		if (Build.BRAND.equals("chromium")) {
			alert.getWindow().setLayout(screenWidth / 3, LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
			wmlp.gravity = Gravity.CENTER;
		}
	}

	/**
	 * The 300 ms delay gives the table time to be measured before column widths are read from the
	 * first row. When there are no rows, cells[0][0] is null and nothing is copied.
	 */
	public void syncHeaderWidths() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int col = studentCount;
				
				if(cells[0][0]!=null)
				{
					for (col = 0; col < columnCount; col++) {
						headerCells[col].setWidth(cells[0][col].getWidth());
					}
				}
				
			}
		}, 300);

	}

	/**
	 * Reads the chosen class's count, names and emails from keys suffixed with selectedClassIndex,
	 * and caps the total at 200. For example, 190 existing students and 15 imported means only 10
	 * are added.
	 */
	public void saveStudents() {

		int studentNumber = prefs.getInt("studentNumber" + selectedClassIndex, 0);
		String savedNames = prefs.getString("names" + selectedClassIndex, " , ");
		String savedEmails = prefs.getString("emails" + selectedClassIndex, " , ");
		int studentNumberToAdd = studentCount;
		if (studentNumber + studentNumberToAdd > 200) {
			studentNumberToAdd = 200 - studentNumber;
		}
		// Existing text is trimmed and prefixed with one space. For example, the default " , "
		// becomes " ,", and appending Ann and Lee gives " ,Ann,Lee,".
		savedNames = " " + savedNames.trim();
		savedEmails = " " + savedEmails.trim();
		
		String path = Environment.getExternalStorageDirectory().toString();

		for (int i = 0; i < studentNumberToAdd; i++) {
		// Columns 0 to 4 are read as first name, last name, student email and two parent emails.
		// Missing fields hold "" from the Arrays.fill in loadCsv, so trim never sees null for a
		// loaded row.
		savedNames = savedNames + data[i + 1][0].trim() + ","
					+ data[i + 1][1].trim() + ",";
		savedEmails = savedEmails + data[i + 1][2].trim() + "," + data[i + 1][3].trim() + "," + data[i + 1][4].trim() + ",";
			// The photo named First_Last.jpg is copied from one Photos folder to another under
			// external storage. Names whose resolved path falls outside either folder are skipped,
			// and copy failures are ignored.
			if (photosCheckBox.isChecked()) 
			{
				File photoDir = new File(path+"/TAPro2/Photos");
				File photoDir2 = new File(path+"/TeacherNotes/Photos");
				File photo = new File(path+"/TAPro2/Photos/"+data[i + 1][0].trim() + "_"+data[i + 1][1].trim() + ".jpg");
				File photo2 = new File(path+"/TeacherNotes/Photos/"+data[i + 1][0].trim() + "_"+data[i + 1][1].trim() + ".jpg");
				if (isInsideFolder(photoDir, photo) && isInsideFolder(photoDir2, photo2) && photo.exists())
				{
					try {
						copyFile(photo, photo2);
					} catch (IOException e) {
					}
				}
			}
		}
		savedNames = savedNames + " ";
		savedEmails = savedEmails + " ";
		// A restart flag, the new count, both lists and currentPeriod set to the chosen class are
		// written together; commit writes synchronously.
		prefsEditor.putBoolean("restart", true);
		prefsEditor.putInt("studentNumber" + selectedClassIndex, studentNumber + studentNumberToAdd);
		prefsEditor.putString("names" + selectedClassIndex, savedNames);
		prefsEditor.putString("emails" + selectedClassIndex, savedEmails);
		prefsEditor.putInt("currentPeriod", selectedClassIndex);
		prefsEditor.commit();

	}
	
	/**
	 * Back only shows a message, leaving Save or the Cancel menu item as the ways out.
	 */
	public void onBackPressed() {
		showToast(getString(R.string.useExitMessage));
	}
	
	
	
	
	/**
	 * Reads the file path, scale (default 2.0) and free flag from the intent, locks the
	 * orientation to the current screen shape, builds the layout, and then loads and shows the
	 * CSV.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("UserDB", prefsMode);
		prefsEditor = prefs.edit();
		
		Intent intent = getIntent();
		filePath = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
		sizeScale = 1.5;
		scale = intent.getFloatExtra("scale", 2.0f);
		freeVersion = intent.getBooleanExtra("free", false);
		numberClassesVisible = prefs.getInt("numberClassesVisible", 10);
			prefs.getString("cloudService", "none");
		
		int screenSize = getResources().getConfiguration().screenLayout &

		Configuration.SCREENLAYOUT_SIZE_MASK;
	

		// Every listed size does nothing; only an unrecognised size shows a message.
		switch (screenSize) {

		case Configuration.SCREENLAYOUT_SIZE_LARGE:

			break;
		
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:

			break;
		
		case Configuration.SCREENLAYOUT_SIZE_SMALL:

			break;
		
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:

			break;

		default:

			Toast.makeText(this,"Screen size is neither xlarger, large, normal or small",Toast.LENGTH_LONG).show();

		}
		
	    loadClassNames();
		
		
		
		
		Point size = new Point();
		WindowManager w = getWindowManager();
		
		
		w.getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// The orientation is locked to the shape the screen already has, so the layout chosen
		// below fits it.
		if (screenWidth < screenHeight) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		
		tableLayout = new TableLayout(this);
		tableLayout.setBackgroundColor(Color.BLACK);

		final LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.rgb(233, 233, 233));
		
		
		headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout hiddenHeaderLayout = new LinearLayout(this);
		hiddenHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout hiddenTableLayout = new LinearLayout(this);
		hiddenTableLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout hiddenTableLayout2 = new LinearLayout(this);
		hiddenTableLayout2.setOrientation(LinearLayout.HORIZONTAL);
		
		// The table sits in a horizontal scroller inside a vertical ScrollView, so it scrolls both
		// ways while the header scrolls only sideways, kept in line by the mirrored listeners.
		ScrollView tableScrollView = new ScrollView( this );
		tableScrollView.setScrollbarFadingEnabled(false);
		tableScrollView.setHorizontalFadingEdgeEnabled(false);
		
		headerScroll = new ObservableHorizontalScrollView(this);
		headerScroll.setScrollbarFadingEnabled(false);
		
		tableScroll = new ObservableHorizontalScrollView(this);
		tableScroll.setScrollbarFadingEnabled(false);

		
		headerScroll.setScrollViewListener(new ScrollViewListener() {

			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

				tableScroll.scrollTo(x, y);

			}

		});
		tableScroll.setScrollViewListener(new ScrollViewListener() {

			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

				headerScroll.scrollTo(x, y);

			}

		});

		headerRow = new TableRow(this);
		
		int outerPadding = (int) (4 * scale);
		
		hiddenHeaderLayout.addView(headerScroll);
		
		headerScroll.addView(headerLayout);
		tableScroll.addView(tableLayout);
		
		hiddenTableLayout.addView(tableScroll);
		hiddenTableLayout2.addView(hiddenTableLayout);
		tableScrollView.addView(hiddenTableLayout2);
		
		
		int padding = (int) (5 * scale);
		
		instructionText = new TextView(this);
		instructionText.setTextSize(16);
		instructionText.setText(getString(R.string.SaveToClassInstructions));
		instructionText.setBackgroundResource(R.drawable.background_white_square_with_shadow);
		
		
		stepOneLayout = new LinearLayout(this);
		stepOneLayout.setOrientation(LinearLayout.HORIZONTAL);
		stepOneLayout.setPadding(padding, padding, padding, padding);
		
		classButton = new TextView(this);
		classButton.setTextSize(15);
		classButton.setTextColor(Color.WHITE);
		classButton.setTypeface(null, Typeface.BOLD);
		classButton.setText(" " + getString(R.string.SelectClassForImport).toUpperCase() + " ");
		classButton.setPadding(padding, padding, padding, padding);
		classButton.setBackgroundColor(Color.rgb(150,150,150));
		classButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				showClassPicker();
				
			}
		});

		TextView stepOneText = new TextView(this);
		stepOneText.setText(getString(R.string.Step) + " 1: ");
		stepOneText.setTextSize(15);
		
		stepOneLayout.addView(stepOneText);
		stepOneLayout.addView(classButton);
		
		LinearLayout stepPhotosCheckBox = new LinearLayout(this);
		stepPhotosCheckBox.setOrientation(LinearLayout.HORIZONTAL);
		stepPhotosCheckBox.setPadding(padding, padding, padding, padding);
		
		photosCheckBox = new CheckBox(this);
		TextView photosTextBox = new TextView(this);
		photosTextBox.setText(getString(R.string.ImportStudentPhotos));
		photosTextBox.setTextSize(16);
		
		stepPhotosCheckBox.addView(photosCheckBox);
		stepPhotosCheckBox.addView(photosTextBox);
		
		
		stepTwoLayout = new LinearLayout(this);
		stepTwoLayout.setOrientation(LinearLayout.HORIZONTAL);
		stepTwoLayout.setPadding(padding, padding, padding, padding);
		
		saveButton = new TextView(this);
		saveButton.setTextSize(15);
		saveButton.setTextColor(Color.WHITE);
		saveButton.setTypeface(null, Typeface.BOLD);
		saveButton.setText(" " + getString(R.string.Save).toUpperCase() + " ");
		saveButton.setPadding(padding, padding, padding, padding);
		saveButton.setBackgroundColor(Color.rgb(150,150,150));
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			// Saves, closes this screen, and then launches the free or full package, as chosen by
			// the intent's "free" extra.
			public void onClick(View v) {
				saveStudents();
				ImportCSVAuto.this.finish();
				if (freeVersion) {
					Intent LaunchIntent = getPackageManager()
							.getLaunchIntentForPackage(
									"com.apps.ips.studentlogsdemo2");
					startActivity(LaunchIntent);

				} else {
					Intent LaunchIntent = getPackageManager()
							.getLaunchIntentForPackage(
									"com.apps.ips.studentlogs2");
					startActivity(LaunchIntent);

				}
				
				
			}
		});

		TextView stepTwoText = new TextView(this);
		stepTwoText.setText(getString(R.string.Step) + " 2: ");
		stepTwoText.setTextSize(15);
		
		stepTwoLayout.addView(stepTwoText);
		stepTwoLayout.addView(saveButton);
		
		// Step 2 stays hidden until a class is picked in showClassPicker.
		stepTwoLayout.setVisibility(View.GONE);
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams leftHeader = new LinearLayout.LayoutParams(
				screenWidth / 3, LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(leftHeader);
		header.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
		
		LinearLayout footer = new LinearLayout(this);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
		
		LinearLayout wholeScreen = new LinearLayout(this);
		wholeScreen.setOrientation(LinearLayout.HORIZONTAL);
		wholeScreen.addView(header);
		wholeScreen.addView(footer);
		
		// Portrait stacks everything in one column. Landscape puts the controls in a left column
		// one third of the screen wide and the table on the right.
		if (screenWidth < screenHeight) {
			container.addView(instructionText);
			container.addView(stepOneLayout);
			container.addView(stepPhotosCheckBox);
			container.addView(stepTwoLayout);
			container.addView(hiddenHeaderLayout);
			container.addView(tableScrollView);
		} else {
			header.addView(instructionText);
			header.addView(stepOneLayout);
			header.addView(stepPhotosCheckBox);
			header.addView(stepTwoLayout);
			footer.addView(hiddenHeaderLayout);
			footer.addView(tableScrollView);

			container.addView(wholeScreen);

		}
		
		
			setContentView(container);
			getActionBar().setDisplayShowHomeEnabled(false);
		
		// The order matters: createCells needs the counts from loadCsv, and populateTable needs
		// the cells.
		loadCsv(filePath);
		createCells();
		populateTable();
		syncHeaderWidths();
	}
	

	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_autoimport_csv, menu);
		return true;
	}
	
	/**
	 * Cancel closes the screen without saving.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.Cancel) {
			
			ImportCSVAuto.this.finish();
		} 
		return super.onOptionsItemSelected(item);
	}

}
