/*
 * Builds a screen, entirely in code, that lists four other apps as cards. Each card shows an icon,
 * a name and a description, and tapping it opens that app's page in the store chosen by the
 * "market" extra. onCreate first reads the launching intent's extras, because the theme,
 * orientation, toolbar colours and link targets all depend on them. It then builds the four cards
 * in a loop, fills in their icons and text, and arranges them either in two side-by-side columns
 * or in one stacked list, depending on screen width. The toolbar's back arrow is handled in
 * onOptionsItemSelected, which closes the activity.
 */
package com.apps.ips.teachernotes3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class OtherApps extends AppCompatActivity
{

	/**
	 * Read once in onCreate, then checked again by each row's click listener every time the row is
	 * tapped.
	 */
	String market;
	/**
	 * Pixels per dp, used to turn dp sizes into pixels; at density 2.0 the 5 dp padding becomes 10
	 * px.
	 */
	float density;
	String deviceType;
	/**
	 * Defaults to false, and onCreate overwrites it from the extras; Bundle.getBoolean also yields
	 * false when the key is absent.
	 */
	boolean darkMode = false;

	int padding;
	int screenWidth;
	/**
	 * Screen width in dp, compared against 900 to choose between the two-column and single-list
	 * layouts.
	 */
	int screenWidthDp;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TypedValue outValue = new TypedValue();
		// Resolves the theme's borderless selectable background; its resourceId later becomes each
		// clickable row's background, so taps show feedback.
		getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

		// The launching intent is expected to carry extras holding market, deviceType and
		// darkMode; deviceType is dereferenced below.
		Bundle extras = getIntent().getExtras();
		market = extras.getString("market");

		density = getResources().getDisplayMetrics().density;

		deviceType = extras.getString("deviceType");
		darkMode = extras.getBoolean("darkMode");
		// setTheme runs before any view is created, so the widgets built below pick up the chosen
		// theme.
		if(darkMode) {setTheme(R.style.AppThemeDark);}
		else {setTheme(R.style.AppTheme);}

		// Any deviceType other than the two tablet values locks the screen to portrait.
		if(!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
		{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}

		padding = (int) (density * 5);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		// For example, a 1080 px wide screen at density 2.625 gives 411 dp and a single list,
		// while 2560 px at density 2.0 gives 1280 dp and two columns.
		screenWidthDp = (int) (screenWidth / density);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setScrollbarFadingEnabled(false);

		LinearLayout viewLayout = new LinearLayout(this);
		viewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		viewLayout.setOrientation(LinearLayout.VERTICAL);
		viewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		viewLayout.setPadding(padding,padding,padding,padding);
		viewLayout.setClipToPadding(false);

		/*Set and style Toolbar*/
		LinearLayout toolLayout = new LinearLayout(this);
		toolLayout.setOrientation(LinearLayout.VERTICAL);
		if(darkMode) {toolLayout.setBackgroundColor(Color.BLACK);}
		else {toolLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));}

		Toolbar toolbar = new Toolbar(this);
		// Installs the toolbar as the action bar, so the getSupportActionBar calls below act on
		// it; those calls must come after this one.
		setSupportActionBar(toolbar);
		Drawable drawable= getDrawable(R.drawable.vector_arrow_back);
		if(darkMode)
		{
			toolbar.setBackgroundColor(Color.BLACK);
			drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			toolbar.setTitleTextColor(Color.WHITE);
		}
		else
		{
			toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
			drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
		}

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Shows the tinted arrow as the home button; its taps arrive in onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(drawable);
		getSupportActionBar().setTitle(getString(R.string.MenuOtherApps));

		/*Set StatusBar Color*/
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!darkMode)
			{
				int flags = getWindow().getDecorView().getSystemUiVisibility();
				// Asks for dark status bar icons so they stay visible against the light toolbar
				// colour.
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				getWindow().getDecorView().setSystemUiVisibility(flags);
				getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ToolBarColor2));
			}
			else
			{
				int flags = getWindow().getDecorView().getSystemUiVisibility();
				flags |= 0;
				getWindow().getDecorView().setSystemUiVisibility(flags);
				getWindow().setStatusBarColor(Color.BLACK);
			}
		}

		// Toolbar first, then the scroll view, so the toolbar stays fixed while the cards inside
		// viewLayout scroll beneath it.
		toolLayout.addView(toolbar);
		toolLayout.addView(scrollView);
		scrollView.addView(viewLayout);

        /*Build Horizontal Layout Containers*/
		final LinearLayout[] horizLayout = new LinearLayout[6];
		// Each counter rises by one at the end of every loop pass, so in pass i every counter
		// equals i and the views of one card share an index. The arrays hold 6 slots, but the loop
		// fills only 4.
		int horizLayoutCount = 0;
        /*Build Clickable Rows to Go in Horiz Layouts*/
		final LinearLayout[] clickLayout = new LinearLayout[6];
        /*Define Vertical Layout Inside Clickable Row*/
		final LinearLayout[] tnoteVLayout = new LinearLayout[6];
		int tnoteVLcount = 0;
        /*Build Text Views to go in Text Layouts*/
		final TextView[] tnoteText1 = new TextView[6];
		int tnoteText1Count = 0;
		final TextView[] tnoteText2 = new TextView[6];
		int tnoteText2Count = 0;
        /*Build Image Views to Go in Clickable Rows*/
		final ImageView[] subView = new ImageView[6];
		int subViewCount = 0;
		final TextView[] tnoteText3 = new TextView[6];
		int tnoteText3Count = 0;

		int textPadding = (int) (density * 10);
		// Fixed card width: 380 dp, which is 760 px at density 2.0.
		int horizLayoutWidth = (int) (density * 380);

		// One pass per listed app; the listeners and texts below address slots 0 to 3.
		for(int i=0;i<4;i++)
		{
            /*Set and Style Horiz Layouts*/
			horizLayout[horizLayoutCount] = new LinearLayout(this);
			horizLayout[horizLayoutCount].setBackgroundResource(R.drawable.white_rectangle_with_corners);
			// MULTIPLY with rgb(50,50,50) darkens the white rounded rectangle to dark grey for the
			// dark theme.
			if(darkMode) {horizLayout[horizLayoutCount].getBackground().setColorFilter(Color.rgb(50, 50, 50), PorterDuff.Mode.MULTIPLY);}
			horizLayout[horizLayoutCount].setGravity(Gravity.CENTER_VERTICAL);
			horizLayout[horizLayoutCount].setLayoutParams(new LinearLayout.LayoutParams(horizLayoutWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
			horizLayout[horizLayoutCount].setElevation(5);
			// Index of the card being built, used to attach this card's child views.
			int horizLayoutNum = horizLayoutCount;

            /*Make Items - Image and Two Text Views Clickable*/
			clickLayout[horizLayoutNum] = new LinearLayout(this);
			clickLayout[horizLayoutNum].setOrientation(LinearLayout.HORIZONTAL);
			clickLayout[horizLayoutNum].setGravity(Gravity.CENTER_VERTICAL);
			clickLayout[horizLayoutNum].setClickable(true);
			// Applies the ripple background resolved from the theme at the start of onCreate.
			clickLayout[horizLayoutNum].setBackgroundResource(outValue.resourceId);

            /*Set and Style Vertical Layouts that Go Inside the Clickable Row*/
			tnoteVLayout[tnoteVLcount] = new LinearLayout(this);
			tnoteVLayout[tnoteVLcount].setOrientation(LinearLayout.VERTICAL);
			tnoteVLayout[tnoteVLcount].setGravity(Gravity.CENTER_VERTICAL);
			int vertLayoutNum = tnoteVLcount;

            /*Set and Style Text Views*/

            /*Empty Text Views for Even Spacing*/
			tnoteText3[tnoteText3Count] = new TextView(this);
			// A single space at 14 sp acts as a blank spacer line placed between cards in the
			// final layout.
			tnoteText3[tnoteText3Count].setText(" ");
			tnoteText3[tnoteText3Count].setTextSize(14);

            /*Where the App Name Goes*/
			tnoteText1[tnoteText1Count] = new TextView(this);
			tnoteText1[tnoteText1Count].setTextSize(20);
			if(darkMode) {tnoteText1[tnoteText1Count].setTextColor(Color.rgb(230, 230, 230));}
			else {tnoteText1[tnoteText1Count].setTextColor(Color.rgb(50, 50, 50));}

            /*Where the App Description Goes*/
			tnoteText2[tnoteText2Count] = new TextView(this);
			tnoteText2[tnoteText2Count].setTextSize(16);
			if(darkMode) {tnoteText2[tnoteText2Count].setTextColor(Color.rgb(200, 200, 200));}
			else {tnoteText2[tnoteText2Count].setTextColor(Color.rgb(100, 100, 100));}
			// Padding separates the description from the card edges; the name gets no padding and
			// is indented with leading spaces instead.
			tnoteText2[tnoteText2Count].setPadding(textPadding,textPadding,textPadding,textPadding);

            /*Set Image Views*/
			subView[subViewCount] = new ImageView(this);
			subView[subViewCount].setPadding(textPadding,textPadding,textPadding,textPadding);

            /*Add Text and Image Views to Clickable Row, Row to Horizontal Layout*/
			clickLayout[horizLayoutNum].addView(subView[subViewCount]);
			clickLayout[horizLayoutNum].addView(tnoteVLayout[vertLayoutNum]);
			tnoteVLayout[vertLayoutNum].addView(tnoteText1[tnoteText1Count]);
			tnoteVLayout[vertLayoutNum].addView(tnoteText2[tnoteText2Count]);
			// Only the clickable row goes into the card, so the whole card area responds to taps.
			horizLayout[horizLayoutNum].addView(clickLayout[horizLayoutNum]);

            /*Increment Counters*/
			horizLayoutCount++;
			subViewCount++;
			tnoteVLcount++;
			tnoteText1Count++;
			tnoteText2Count++;
			tnoteText3Count++;
		}

		// Each row opens its app's page in the store named by market. Only "Google", "Amazon" and
		// "SS" are recognised; a link no installed app opens does nothing.
		clickLayout[0].setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stays empty if market matches none of the cases below.
				String urlAddress = "";
				switch(market)
				{
					case "Google":
						urlAddress = "market://details?id=com.apps.ips.teacheraidepro3";
						break;
					case "Amazon":
						urlAddress = "amzn://apps/android?p=com.apps.ips.teacheraidepro3";
						break;
						case "SS":
							urlAddress = "samsungapps://ProductDetail/com.apps.ips.teacheraidepro3";
							break;
				}
				Uri url = Uri.parse(urlAddress);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, url));
				} catch (ActivityNotFoundException e) {
					// No store app to open the link.
				}
			}
		});

		// Same store-mapping pattern as row 0, pointing at the package of the second listed app.
		clickLayout[1].setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String urlAddress = "";
				switch(market)
				{
					case "Google":
						urlAddress = "market://details?id=com.apps.ips.rubricscorer2";
						break;
					case "Amazon":
						urlAddress = "amzn://apps/android?p=com.apps.ips.rubricscorer2";
						break;
					case "SS":
						urlAddress = "samsungapps://ProductDetail/com.apps.ips.rubricscorer2";
						break;
				}
				Uri url = Uri.parse(urlAddress);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, url));
				} catch (ActivityNotFoundException e) {
					// No store app to open the link.
				}
			}
		});

		// Third row, same pattern, for the class planner package.
		clickLayout[2].setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String urlAddress = "";
				switch(market)
				{
					case "Google":
						urlAddress = "market://details?id=com.apps.ips.classplanner2";
						break;
					case "Amazon":
						urlAddress = "amzn://apps/android?p=com.apps.ips.classplanner2";
						break;
					case "SS":
						urlAddress = "samsungapps://ProductDetail/com.apps.ips.classplanner2";
						break;
				}
				Uri url = Uri.parse(urlAddress);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, url));
				} catch (ActivityNotFoundException e) {
					// No store app to open the link.
				}
			}
		});

		// Fourth row, same pattern, for the random student package.
		clickLayout[3].setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String urlAddress = "";
				switch(market)
				{
					case "Google":
						urlAddress = "market://details?id=com.apps.ips.randomstudent3";
						break;
					case "Amazon":
						urlAddress = "amzn://apps/android?p=com.apps.ips.randomstudent3";
						break;
					case "SS":
						urlAddress = "samsungapps://ProductDetail/com.apps.ips.randomstudent3";
						break;
				}
				Uri url = Uri.parse(urlAddress);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, url));
				} catch (ActivityNotFoundException e) {
					// No store app to open the link.
				}
			}
		});

		/*Set App Icons, Names and Descriptions*/
		subView[0].setImageResource(R.drawable.icon_teacheraide);
		// The two leading spaces indent the name away from the icon; the indices here must match
		// the package used by the listener on the same row.
		tnoteText1[0].setText("  " + getString(R.string.TeacherAideDemo2));
		tnoteText2[0].setText(getString(R.string.TAdescription));
		subView[1].setImageResource(R.drawable.icon_rubricscorer);
		tnoteText1[1].setText("  " + getString(R.string.MenuRubricScorerFree));
		tnoteText2[1].setText(getString(R.string.RSdescription));
		subView[2].setImageResource(R.drawable.icon_classplanner2);
		tnoteText1[2].setText("  " + getString(R.string.MenuClassCalendar));
		tnoteText2[2].setText(getString(R.string.CCdescription));
		subView[3].setImageResource(R.drawable.icon_randomstudent2);
		tnoteText1[3].setText("  " + getString(R.string.MenuRandomStudent2Demo));
		tnoteText2[3].setText(getString(R.string.RS2description));

		int columnPadding = (int) (density * 10);
		// Each column gets half the physical width; at 2560 px each column is 1280 px, comfortably
		// wider than a 760 px card.
		int sectionWidth = screenWidth/2;

        /*Layout Column 1*/
		LinearLayout column1 = new LinearLayout(this);
		column1.setOrientation(LinearLayout.VERTICAL);
		column1.setGravity(Gravity.CENTER_HORIZONTAL);
		column1.setPadding(columnPadding,columnPadding,columnPadding,columnPadding);
		column1.setLayoutParams(new LinearLayout.LayoutParams(sectionWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		column1.setClipToPadding(false);

        /*Layout Column 2*/
		LinearLayout column2 = new LinearLayout(this);
		column2.setOrientation(LinearLayout.VERTICAL);
		column2.setGravity(Gravity.CENTER_HORIZONTAL);
		// The doubled left padding widens the gap between the two columns, and the doubled bottom
		// padding adds space under the right column.
		column2.setPadding(columnPadding*2,columnPadding,columnPadding,columnPadding*2);
		column2.setLayoutParams(new LinearLayout.LayoutParams(sectionWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		column2.setClipToPadding(false);

        /*Layout Row*/
		LinearLayout columnsRow = new LinearLayout(this);
		columnsRow.setOrientation(LinearLayout.HORIZONTAL);
		columnsRow.setGravity(Gravity.CENTER_HORIZONTAL);
		columnsRow.setPadding(padding,padding,padding,padding);
		columnsRow.setClipToPadding(false);

		columnsRow.addView(column1);
		columnsRow.addView(column2);

		// Wide screens get one spacer above the row of columns. Cards 0 and 1 go in the left
		// column and cards 2 and 3 in the right, with a spacer between each pair. Narrow screens
		// stack all four cards, each preceded by its own spacer.
		if(screenWidthDp>900) {
			viewLayout.addView(tnoteText3[0]);
			column1.addView(horizLayout[0]);
			column1.addView(tnoteText3[1]);
			column1.addView(horizLayout[1]);
			column2.addView(horizLayout[2]);
			column2.addView(tnoteText3[2]);
			column2.addView(horizLayout[3]);
			viewLayout.addView(columnsRow);
		}
		else {
			viewLayout.addView(tnoteText3[0]);
			viewLayout.addView(horizLayout[0]);
			viewLayout.addView(tnoteText3[1]);
			viewLayout.addView(horizLayout[1]);
			viewLayout.addView(tnoteText3[2]);
			viewLayout.addView(horizLayout[2]);
			viewLayout.addView(tnoteText3[3]);
			viewLayout.addView(horizLayout[3]);
		}

		// toolLayout becomes the root view only once the whole tree has been assembled.
		setContentView(toolLayout);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_blank, menu);
		// Returning true lets the action bar show the inflated menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's back arrow finishes this activity, which returns to whichever screen
		// launched it; the item is still passed on to the superclass.
		if(item.getItemId() == android.R.id.home)
		{finish();}
		return super.onOptionsItemSelected(item);
	}

}
