/*
 * Shows a scrollable list of five tappable tiles: share the app, rate it, and open a Facebook
 * page, a Google+ page and a Google Drive document. onCreate reads market, lite and deviceType
 * from the launching intent. It measures the display and builds every tile in code, then stacks
 * them in one column when the screen is taller than wide, or in two columns otherwise. Each tile's
 * touch listener swaps the pressed background and calls performClick, which runs that tile's click
 * listener. Those listeners build intents from market and lite, or from whether a given app is
 * installed. The action bar up button finishes the activity.
 */
package com.apps.ips.teachernotes3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public class SocialMedia extends Activity {
    /**
     * Store name from the intent; it selects the share text and which store link the rate tile
     * opens.
     */
    String market;
    /**
     * Selects the demo package id instead of the full one in the rate tile's links.
     */
    boolean lite;
    String deviceType;
    /**
     * Multiplier from dp to pixels, used for padding and text-width limits.
     */
    float density;
    int screenWidth;
    int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //unpack intent
        Bundle extras = this.getIntent().getExtras();
        market = extras.getString("market");
        lite = extras.getBoolean("lite");
        deviceType = extras.getString("deviceType");
        //set the orientation
        if(deviceType.equals("ltablet") || deviceType.equals("mtablet")){
        } else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //get screen density
        density = getResources().getDisplayMetrics().density;
        Point size = new Point();
        // Display size in pixels; comparing width with height decides portrait or landscape here,
        // for both text width and tile arrangement.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        //create the layout
        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setBackgroundColor(Color.rgb(237, 237, 237));

        LinearLayout horizontal = new LinearLayout(this);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setGravity(Gravity.CENTER_HORIZONTAL);
        horizontal.setBackgroundColor(Color.rgb(237, 237, 237));

        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setBackgroundColor(Color.rgb(237, 237, 237));

        // Sized 8, but only indices 0 to 4 are built and used below; the rest stay null. The array
        // is final so the touch listeners can reach it.
        final LinearLayout[] mediaItemLayouts = new LinearLayout[8];
        LinearLayout[] mediaItemTextLayouts = new LinearLayout[8];

        TextView[] mediaItemHeader = new TextView[8];
        TextView[] mediaItemDescription = new TextView[8];

        ImageView[] mediaItemIcon = new ImageView[8];

        //set definitions for tiles
        int iconPadding = (int)(density*10);
        int maxTextWidth;
        if(screenWidth < screenHeight){ //portrait
            // Portrait example: width 1080 at density 3.0 gives 1080 - 300 = 780 pixels.
            maxTextWidth = (int)(screenWidth - (density*100));
        } else{
            // Landscape, two columns: width 1920 at density 3.0 gives 960 - 330 = 630 pixels.
            maxTextWidth = (int)(screenWidth/2 - (density*110));
        }
        for(int x=0; x < 5; x++){
            // A final copy of the loop index, so each listener changes only its own tile.
            final int tileIndex = x;
            mediaItemLayouts[x] = new LinearLayout(this);
            mediaItemLayouts[x].setOrientation(LinearLayout.HORIZONTAL);
            mediaItemLayouts[x].setGravity(Gravity.CENTER_VERTICAL);
            mediaItemLayouts[x].setBackgroundResource(R.drawable.background_white_square_with_shadow);
            mediaItemLayouts[x].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // DOWN shows the pressed background, UP restores it and calls performClick so
                    // the click listener set below runs, and CANCEL restores it without a click.
                    switch(ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mediaItemLayouts[tileIndex].setBackgroundResource(R.drawable.background_white_square_with_shadow_selected);
                            break;
                        case MotionEvent.ACTION_UP:
                            mediaItemLayouts[tileIndex].setBackgroundResource(R.drawable.background_white_square_with_shadow);
                            v.performClick();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mediaItemLayouts[tileIndex].setBackgroundResource(R.drawable.background_white_square_with_shadow);
                            break;
                    }
                    // Returning true consumes every event, so the view's own click handling does
                    // not run; clicks reach the listeners only through performClick.
                    return true;
                }
            });

            mediaItemTextLayouts[x] = new LinearLayout(this);
            mediaItemTextLayouts[x].setOrientation(LinearLayout.VERTICAL);
            mediaItemTextLayouts[x].setGravity(Gravity.CENTER_VERTICAL);

            mediaItemHeader[x] = new TextView(this);
            mediaItemHeader[x].setTextSize(20);
            mediaItemHeader[x].setTextColor(Color.rgb(50, 50, 50));

            mediaItemDescription[x] = new TextView(this);
            mediaItemDescription[x].setTextSize(14);
            mediaItemDescription[x].setTextColor(Color.rgb(100, 100, 100));
            mediaItemDescription[x].setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            mediaItemDescription[x].setMaxWidth(maxTextWidth);

            mediaItemIcon[x] = new ImageView(this);
            mediaItemIcon[x].setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            // Each tile has an icon on the left and a text column on the right, with the header
            // above the description.
            mediaItemLayouts[x].addView(mediaItemIcon[x]);
            mediaItemLayouts[x].addView(mediaItemTextLayouts[x]);
            mediaItemTextLayouts[x].addView(mediaItemHeader[x]);
            mediaItemTextLayouts[x].addView(mediaItemDescription[x]);
        }

        //share app
        mediaItemLayouts[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Sends plain text with a subject, a market-specific body and the image below as a
            // stream, through a chooser.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The Google body is the default, kept for any market value not matched below.
                String shareString = getString(R.string.ShareAppBodyGoogle);

                // The share attaches this file whether or not it exists; it is passed as a content
                // Uri from the FileProvider.
                File f = new File(Environment.getExternalStorageDirectory().toString(), "StudentLogs2/sharegraphic.jpg");
                if (market.equals("Nook")){
                    shareString = getString(R.string.ShareAppBodyNook);
                } else if (market.equals("Google")){
                    shareString = getString(R.string.ShareAppBodyGoogle);
                } else if (market.equals("Amazon")){
                    shareString = getString(R.string.ShareAppBodyAmazon);
                } else if (market.equals("SS") || market.equals("SSTrial")){
                    shareString = getString(R.string.ShareAppBodySS) + "http://www.samsungapps.com/topApps/topAppsDetail.as?categoryId=G000010584&contentId=000000500994";
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ShareAppTitle));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                // The authority is the package name plus ".provider"; FileProvider throws
                // IllegalArgumentException if no such provider is declared or its paths do not
                // cover the file.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SocialMedia.this, getApplicationContext().getPackageName() + ".provider", f));
                // The grant lets the receiving app read the content Uri.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser makes the user pick a target on every share.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareViaText)));
            }
        });

        //rate app
        mediaItemLayouts[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reviewString;
                if (market.equals("Nook")){
                    // For Nook the store's own action is used with a product extra, and no Uri is
                    // needed.
                    Intent bNook = new Intent();
                    bNook.setAction("com.bn.sdk.shop.details");
                    String eanNumber = "2940147168653";
                    bNook.putExtra( "product_details_ean", eanNumber );
                    startActivity(bNook);
                }  else {
                    // If the market is not matched, reviewString stays empty and ACTION_VIEW is
                    // started with an empty Uri, which no app opens. The full SSTrial variant has
                    // no branch, so it falls into that path too.
                    reviewString = "";
                    // lite chooses the demo package id and otherwise the full one; market chooses
                    // the store's Uri scheme.
                    if(lite){
                        if (market.equals("Google")){
                            reviewString = "market://details?id=com.apps.ips.studentlogs2demo";
                        }
                        else if (market.equals("Amazon")){
                            reviewString = "amzn://apps/android?p=com.apps.ips.studentlogs2demo";
                        }
                        else if (market.equals("SS") || market.equals("SSTrial")){
                            reviewString = "samsungapps://ProductDetail/com.apps.ips.studentlogs2demo";
                        }
                    } else{
                        if (market.equals("Google")){
                            reviewString = "market://details?id=com.apps.ips.studentlogs2";
                        }
                        else if (market.equals("Amazon")){
                            reviewString = "amzn://apps/android?p=com.apps.ips.studentlogs2";
                        }

                        else if (market.equals("SS")){
                            reviewString = "samsungapps://ProductDetail/com.apps.ips.studentlogs2";
                        }
                    }
                    Uri uri = Uri.parse(reviewString);
                    Intent gotoPlayStore = new Intent(Intent.ACTION_VIEW, uri);
                    // The catch keeps a missing store app from crashing the screen.
                    try {
                        startActivity(gotoPlayStore);
                    } catch (ActivityNotFoundException e) {
                        // No store app to open the link.
                    }
                }
            }
        });

        //facebook
        mediaItemLayouts[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean facebookInstalled;
                try{
                    // getApplicationInfo throws NameNotFoundException when the package is absent;
                    // that is how installation is detected.
                    getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    facebookInstalled = true;
                } catch(PackageManager.NameNotFoundException e){
                    facebookInstalled = false;
                }
                // When installed, a page deep link is opened in the app; otherwise the web page
                // opens in a browser.
                if(facebookInstalled){
                    //open the facebook app page
                    Uri uri = Uri.parse("fb://page/100000000000000");
                    Intent facebookLaunch = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(facebookLaunch);
                } else{
                    //open the browser version
                    Uri webpage = Uri.parse("http://www.facebook.com/ExampleDeveloper");
                    Intent webLaunch = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webLaunch);
                }
            }
        });

        //googleplus
        mediaItemLayouts[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean googlePlusInstalled;
                try{
                    // Same installation check as the Facebook tile, against the Google+ package.
                    getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
                    googlePlusInstalled = true;
                } catch(PackageManager.NameNotFoundException e){
                    googlePlusInstalled = false;
                }
                if(googlePlusInstalled){
                    try{
                        Uri uri = Uri.parse("https://plus.google.com/u/0/+ExampleDeveloper");
                        Intent gPlusLaunch = new Intent(Intent.ACTION_VIEW, uri);
                        // setPackage restricts the intent to the Google+ app; if that app cannot
                        // handle it, ActivityNotFoundException sends the user to the posts page in
                        // a browser.
                        gPlusLaunch.setPackage("com.google.android.apps.plus");
                        startActivity(gPlusLaunch);
                    } catch (ActivityNotFoundException e){
                        Uri webpage = Uri.parse("https://plus.google.com/100000000000000000000/posts");
                        Intent webLaunch = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(webLaunch);
                    }
                } else{
                    // When not installed, the profile page is opened with no package set, so any
                    // browser can take it.
                    Uri webpage = Uri.parse("https://plus.google.com/100000000000000000000/");
                    Intent webLaunch = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webLaunch);
                }
            }
        });

        //googledrive
        mediaItemLayouts[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean googleDriveInstalled;
                try{
                    // Same installation check, against the Google Drive package.
                    getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
                    googleDriveInstalled = true;
                } catch(PackageManager.NameNotFoundException e){
                    googleDriveInstalled = false;
                }
                if(googleDriveInstalled){
                    // No setPackage here, so the system chooses which app handles the document
                    // link even when Drive is installed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://docs.google.com/file/d/EXAMPLE_DOCUMENT_ID"));
                    startActivity(intent);
                } else{
                    // Uses a different document link form for the browser path.
                    Uri webpage = Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/");
                    Intent webLaunch = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webLaunch);
                }
            }
        });



        mediaItemIcon[0].setImageResource(R.drawable.socialmedia_share);
        // The two leading spaces separate the header from the icon.
        mediaItemHeader[0].setText("  " + getString(R.string.MenuShare));
        mediaItemDescription[0].setText(getString(R.string.ShareAppDescription));

        mediaItemIcon[1].setImageResource(R.drawable.socialmedia_reviewapp);
        mediaItemHeader[1].setText("  " + getString(R.string.MenuRateApp));
        mediaItemDescription[1].setText(getString(R.string.RateappDescription));

        mediaItemIcon[2].setImageResource(R.drawable.socialmedia_facebook);
        mediaItemHeader[2].setText("  " + getString(R.string.Facebook));
        mediaItemDescription[2].setText(getString(R.string.FacebookDescription));

        mediaItemIcon[3].setImageResource(R.drawable.socialmedia_googleplus);
        mediaItemHeader[3].setText("  " + getString(R.string.GooglePlus));
        mediaItemDescription[3].setText(getString(R.string.GPlusDescription));

        mediaItemIcon[4].setImageResource(R.drawable.socialmedia_drive);
        mediaItemHeader[4].setText("  " + getString(R.string.DriveTitle));
        mediaItemDescription[4].setText(getString(R.string.DriveDescription));

        //reorder tiles if landscape

        int landHorizontal = (int)(10*density);

        LinearLayout leftData = new LinearLayout(this);
        leftData.setOrientation(LinearLayout.VERTICAL);
        leftData.setPadding(landHorizontal, landHorizontal, landHorizontal, landHorizontal);

        LinearLayout rightData = new LinearLayout(this);
        rightData.setOrientation(LinearLayout.VERTICAL);
        // The right column gets double left padding, 20 dp against 10, to separate it from the
        // left column, and double bottom padding.
        rightData.setPadding(landHorizontal*2, landHorizontal, landHorizontal, landHorizontal*2);

        LinearLayout splitLayout = new LinearLayout(this);
        // splitLayout joins the tree only in the landscape branch below.
        splitLayout.setOrientation(LinearLayout.HORIZONTAL);
        splitLayout.addView(leftData);
        splitLayout.addView(rightData);

        // Same test as for maxTextWidth, so the text width and the arrangement agree; landscape
        // puts tiles 0 to 2 on the left and 3 and 4 on the right.
        if(screenWidth < screenHeight){ //portrait
            vertical.addView(mediaItemLayouts[0]);
            vertical.addView(mediaItemLayouts[1]);
            vertical.addView(mediaItemLayouts[2]);
            vertical.addView(mediaItemLayouts[3]);
            vertical.addView(mediaItemLayouts[4]);
        }else{ //landscape
            leftData.addView(mediaItemLayouts[0]);
            leftData.addView(mediaItemLayouts[1]);
            leftData.addView(mediaItemLayouts[2]);

            rightData.addView(mediaItemLayouts[3]);
            rightData.addView(mediaItemLayouts[4]);

            vertical.addView(splitLayout);
        }


        // The nesting runs from the scroll view to horizontal, which centres the content, to
        // vertical, which holds the tiles.
        horizontal.addView(vertical);
        scrollView.addView(horizontal);
        setContentView(scrollView);

        //set up the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Closes the screen; the call still falls through to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
