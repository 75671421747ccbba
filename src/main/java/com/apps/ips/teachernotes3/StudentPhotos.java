/*
 * Shows one class's students as a grid of circular photo thumbnails and manages each student's
 * photo file. Student names come from SharedPreferences, and each photo is a JPEG under the app's
 * external Photos folder, named from the student's sanitized first, last and middle names. Tapping
 * a cell stores selectedIndex and opens a menu to pick, shoot, crop or delete the photo. The
 * gallery, camera and crop results return through onActivityResult by request code; it rewrites
 * the file, may start a Dropbox upload, and redraws that one thumbnail. onCreate builds the views
 * for all maxStudents up front, onStart fills them, and the class popup swaps currentPeriod and
 * reloads. PDF export renders an HTML table in an off-screen WebView, and a picture listener draws
 * it onto a single page.
 */
package com.apps.ips.teachernotes3;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StudentPhotos extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * Passed to getSharedPreferences in onCreate to open the "UserDB" store that holds class
     * names, student lists, the premium flag and the Dropbox token.
     */
    int prefsMode = MODE_PRIVATE;

    String market;
    /**
     * Pixels per dp, received from the launching intent; it converts the 5 dp padding to pixels
     * and the screen width to dp for the column choice.
     */
    float scale;
    /**
     * Set once in onCreate to 2, 3, 4 or 6 from the screen width in dp; layoutPhotoGrid uses it as
     * the number of cells per row.
     */
    int columns;
    /**
     * Pixel size of one thumbnail; onCreate sets photoHeight equal to photoWidth, so every
     * thumbnail and placeholder is square.
     */
    int photoWidth, photoHeight;
    int screenWidth, screenHeight;
    String deviceType;

    int screenDpWidth;

    /**
     * Capacity of every per-student array and view array below; the stored student list for a
     * class is expected to hold no more than this many students.
     */
    int maxStudents = 200;
    /**
     * Position of the last tapped cell. The photo actions and the result handler read it after the
     * other activity returns, so the same student is meant to be targeted from tap to save.
     */
    int selectedIndex;
    /**
     * Recomputed from preferences by both layoutPhotoGrid and loadPhotoThumbnails, so either
     * method can run first.
     */
    int studentCount;
    /**
     * Number of classes offered in the class popup, read from "numberClassesVisible" with a
     * default of 10.
     */
    int visibleClassCount;

    /**
     * Parallel arrays indexed by the student's position in the current class; the name arrays are
     * overwritten whenever thumbnails are reloaded.
     */
    ImageView[] photoViews = new ImageView[maxStudents];
    String[] firstNames = new String[maxStudents];
    String[] lastNames = new String[maxStudents];
    String[] middleNames = new String[maxStudents];
    TextView[] nameViews = new TextView[maxStudents];

    /**
     * Filled by loadClassNames with exactly maxClasses entries; currentPeriod indexes it.
     */
    String[] classNames;
    int maxClasses = 20;

    TextView classButton;

    int padding;

    boolean hasPremium;
    boolean bypassIap;

    boolean darkMode = false;

    Toolbar toolbar;
    LinearLayout rootLayout, gridLayout;
    /**
     * Each cell holds a photo above its caption and each row holds up to columns cells. These
     * views are created once and re-parented on every layout.
     */
    LinearLayout[] cellLayouts = new LinearLayout[maxStudents];
    LinearLayout[] rowLayouts = new LinearLayout[maxStudents];
    LinearLayout[] captionLayouts = new LinearLayout[maxStudents];
    ScrollView scrollView;

    /**
     * Index of the shown class; it selects both the class name and the "classStudentNames"
     * preference key suffix.
     */
    int currentPeriod = 0;

    /**
     * Set by checkPdfViewers just before the PDF viewing intent is built.
     */
    boolean adobeReaderInstalled, googlePdfViewerInstalled;

    /**
     * A null token means no uploads; onStart builds dropboxClient only when a token is stored.
     */
    String dropboxToken;
    com.dropbox.core.v2.DbxClientV2 dropboxClient;


    /**
     * Rotates clockwise by the given degrees. Bitmap.createBitmap with a matrix sizes the result
     * to the rotated bounds, so 90 or 270 swaps width and height, and the filter flag smooths the
     * resampling.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes the picked image at a reduced power-of-two size. A bounds-only pass reads the
     * dimensions, then the sample size doubles while both halved sides stay at least 300. A
     * 4000x3000 image goes 2000x1500, 1000x750, 500x375 and stops before 250, giving sampleSize 8.
     */
    private Bitmap decodeSampledBitmap(Uri uri) throws IOException {

        final int minSize = 300;
        int sampleSize = 1;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Each decode pass consumes its stream, so the URI is opened once for the bounds and again
        // for the pixels.
        try (InputStream boundsStream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(boundsStream, null, options);
        }

        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        while (true) {
            // Stops before either side would fall under minSize; an image under 600 pixels on
            // either side keeps sampleSize 1.
            if (imgWidth / 2 < minSize || imgHeight / 2 < minSize) break;
            imgWidth /= 2;
            imgHeight /= 2;
            sampleSize *= 2;
        }

        // Decode bitmap with sampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        try (InputStream imageStream = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(imageStream, null, options);
        }

    }

    /**
     * Builds the HTML for the PDF export: the class title, then a table of 130x130 images with
     * captions. Each image is embedded as a base64 PNG data URI, so the WebView needs no file
     * access, and students without a photo get a square in the toolbar color with the profile
     * vector.
     */
    public String buildHtmlGallery() {
        Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);
        Bitmap genericPhotoBitmap = Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888);
        Canvas genericPhotoCanvas = new Canvas(genericPhotoBitmap);

        genericPhotoCanvas.drawColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        genericStudentProfile.setBounds(0, 0, 130, 130);
        genericStudentProfile.draw(genericPhotoCanvas);

        String html = "<body style='margin:60;'>" + classNames[currentPeriod] + " " + getString(R.string.StudentPhotoGalleryText) + "<br><br>";

        html = html + "<TABLE BORDER=\"1\" style=\"border-collapse:collapse;\">";
        for (int i = 0; i < studentCount; i++) {

            // Rows open at every multiple of six and close after the sixth cell. With 8 students,
            // cells 0 to 5 form a closed row and cells 6 and 7 start a second row.
            if (i % 6 == 0)
                html = html + "<TR><TD align=\"center\">";
            else
                html = html + "<TD align=\"center\">";

            // Characters not allowed in file names become "-". Every method that builds a photo
            // path applies this same pattern, so a changed pattern would stop existing files from
            // being found.
            String firstName = firstNames[i].replaceAll("[\\\\/?:\"*><|]", "-");
            String lastName = lastNames[i].replaceAll("[\\\\/?:\"*><|]", "-");
            String middleName = middleNames[i].replaceAll("[\\\\/?:\"*><|]", "-");

            // Photo files are named first_last_middle.jpg in the Photos folder under the app's
            // external files directory.
            String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + firstName +
                    "_" + lastName + "_" + middleName + ".jpg";

            File tempFile = new File(filePath);

            if (tempFile.exists()) {

                BitmapDrawable photoDrawable = new BitmapDrawable(getResources(), filePath);
                Bitmap smallPhotoBitmap = photoDrawable.getBitmap();
                // extractThumbnail scales and center-crops to the square size, so non-square
                // photos lose their edges rather than being stretched.
                Bitmap extractedSmallPhotoBitmap = ThumbnailUtils.extractThumbnail(smallPhotoBitmap, 130, 130);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                extractedSmallPhotoBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                String encodedImage = BaseEncoding.base64().encode(byteArray);
                // The caption uses the unsanitized names, so it shows exactly what was stored.
                html = html + "<img src='data:image/png;base64," + encodedImage + "' width=\"130\" height=\"130\"><BR><BR>" + firstNames[i] + "<BR>" + lastNames[i] + "</TD>";
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                genericPhotoBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                String encodedImage = BaseEncoding.base64().encode(byteArray);
                html = html + "<img src='data:image/png;base64," + encodedImage + "' width=\"130\" height=\"130\"><BR><BR>" + firstNames[i] + "<BR>" + lastNames[i] + "</TD>";
            }

            if (i % 6 == 5)
                html = html + "</TR>";

        }
        html = html + "</TABLE>";

        return html;
    }

    /**
     * Parses the comma-separated "classNames" preference. Entry i+1 is class i, and the check
     * length > i+2 requires an entry after it. With " ,Math,,Art, ", class 0 is Math, class 1 is
     * empty and falls back to the localized name with number 2, class 2 is Art, and class 3 onward
     * use the fallback. The sequence "*!" inside a name is turned back into a comma.
     */
    public void loadClassNames() {

        classNames = new String[maxClasses];

        String classNamesStr = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        String[] classNamesStrArray = classNamesStr.split(",");

        for (int i = 0; i < maxClasses; i++) {
            if (classNamesStrArray.length > i + 2) {
                if (classNamesStrArray[i + 1].equals(""))
                    classNames[i] = getString(R.string.ClassName) + " " + (i + 1);
                else
                    classNames[i] = classNamesStrArray[i + 1].replace("*!", ",");
            } else {
                classNames[i] = getString(R.string.ClassName) + " " + (i + 1);
            }
        }
    }

    /**
     * Reads the current class's student list, fills the name arrays and captions, and sets a
     * circular thumbnail on each photo view. The preference holds a leading filler entry, then
     * first, last and middle name triples, then a trailing filler, so the count is (parts - 2) /
     * 3. For example, " ,Ann,Lee,J,Bo,Kim,, " splits into 8 parts, giving 2 students; the default
     * " , " gives 0.
     */
    public void loadPhotoThumbnails() {

        Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);
        Bitmap genericPhotoBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        Canvas genericPhotoCanvas = new Canvas(genericPhotoBitmap);

        genericPhotoCanvas.drawColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        // Insets the profile vector by 10% on every side of the placeholder square; because the
        // bitmap is square, using photoWidth for the top edge gives the same result as
        // photoHeight.
        genericStudentProfile.setBounds(photoWidth / 10, photoWidth / 10, photoWidth * 9 / 10, photoHeight * 9 / 10);
        genericStudentProfile.draw(genericPhotoCanvas);

        String tempStr = prefs.getString("classStudentNames" + currentPeriod, " , ");
        String[] tempStrArray = tempStr.split(",");
        studentCount = (tempStrArray.length - 2) / 3;

        for (int i = 0; i < studentCount; i++) {
            firstNames[i] = tempStrArray[i * 3 + 1];
            lastNames[i] = tempStrArray[i * 3 + 2];
            middleNames[i] = tempStrArray[i * 3 + 3];
            nameViews[i].setText(firstNames[i] + " " + lastNames[i]);

            String firstName = firstNames[i].replaceAll("[\\\\/?:\"*><|]", "-");
            String lastName = lastNames[i].replaceAll("[\\\\/?:\"*><|]", "-");
            String middleName = middleNames[i].replaceAll("[\\\\/?:\"*><|]", "-");

            String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + firstName +
                    "_" + lastName + "_" + middleName + ".jpg";

            File tempFile = new File(filePath);

            // Without a file the placeholder is used directly. With a file, any exception while
            // decoding or cropping also falls back to the placeholder, so one unreadable photo
            // does not stop the loop.
            if (tempFile.exists()) {
                Bitmap scaledPhotoBitmap;
                try {
                    BitmapDrawable photoDrawable = new BitmapDrawable(getResources(), filePath);
                    Bitmap inputBitmap = photoDrawable.getBitmap();
                    scaledPhotoBitmap = ThumbnailUtils.extractThumbnail(inputBitmap, photoWidth, photoHeight);
                    RoundedBitmapDrawable roundedPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), scaledPhotoBitmap);
                    roundedPhotoBitmapDrawable.setCircular(true);
                    photoViews[i].setImageDrawable(roundedPhotoBitmapDrawable);
                } catch (Exception e) {
                    RoundedBitmapDrawable roundedGenericPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), genericPhotoBitmap);
                    roundedGenericPhotoBitmapDrawable.setCircular(true);
                    photoViews[i].setImageDrawable(roundedGenericPhotoBitmapDrawable);
                }
            } else {
                RoundedBitmapDrawable roundedPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), genericPhotoBitmap);
                roundedPhotoBitmapDrawable.setCircular(true);
                photoViews[i].setImageDrawable(roundedPhotoBitmapDrawable);
            }
        }

    }

    /**
     * Rebuilds the grid for the current class. Every row and cell is emptied first because a view
     * can have only one parent, and re-adding an attached view would throw. Full rows are filled,
     * then the remainder goes into one more row. With 7 students and 3 columns, rows 0 and 1 get
     * cells 0 to 5 and row 2 gets cell 6; with 6 students, row 2 is still added, but with no
     * cells.
     */
    public void layoutPhotoGrid() {

        String tempStr = prefs.getString("classStudentNames" + currentPeriod, " , ");
        String[] tempStrArray = tempStr.split(",");
        studentCount = (tempStrArray.length - 2) / 3;

        gridLayout.removeAllViews();

        for (int i = 0; i < maxStudents; i++) rowLayouts[i].removeAllViews();
        for (int i = 0; i < maxStudents; i++) cellLayouts[i].removeAllViews();

        // Cell j*columns+k pairs with photo and caption views of the same index, so grid position
        // matches student position and the click tag.
        for (int j = 0; j < studentCount / columns; j++) {
            for (int k = 0; k < columns; k++) {
                cellLayouts[j * columns + k].addView(photoViews[j * columns + k]);
                cellLayouts[j * columns + k].addView(captionLayouts[j * columns + k]);
                rowLayouts[j].addView(cellLayouts[j * columns + k]);
            }
            gridLayout.addView(rowLayouts[j]);
        }

        for (int k = 0; k < studentCount % columns; k++) {
            cellLayouts[(studentCount / columns) * columns + k].addView(photoViews[(studentCount / columns) * columns + k]);
            cellLayouts[(studentCount / columns) * columns + k].addView(captionLayouts[(studentCount / columns) * columns + k]);
            rowLayouts[(studentCount / columns)].addView(cellLayouts[(studentCount / columns) * columns + k]);
        }
        gridLayout.addView(rowLayouts[(studentCount / columns)]);
    }

    /**
     * Opens the image picker; its result returns under request code 101, and a failure to launch
     * is ignored.
     */
    public void pickPhotoFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.SelectNewPhoto)), 101);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a cancelable alert. The positive button opens SettingsInAppPurchase and forwards the
     * scale, deviceType, market and byPassIAP values this activity received; the negative button
     * only dismisses.
     */
    public void showPremiumDialog(String titleText, String messageText) {

        AlertDialog.Builder premiumDialogBuilder = new AlertDialog.Builder(StudentPhotos.this);
        premiumDialogBuilder.setTitle(titleText);
        premiumDialogBuilder.setMessage(messageText);
        premiumDialogBuilder.setCancelable(true);
        premiumDialogBuilder.setPositiveButton(getString(R.string.GoToIAP), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(StudentPhotos.this, SettingsInAppPurchase.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("byPassIAP", bypassIap);
                startActivity(intent);
            }
        });
        premiumDialogBuilder.setNegativeButton(getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog premiumDialog = premiumDialogBuilder.create();
        premiumDialog.show();

    }

    /**
     * Asks a camera app to write the full-size shot to Photos/TempPhoto.jpg through a FileProvider
     * URI. Because EXTRA_OUTPUT is set, the result is read from that file under request code 100
     * rather than from the returned intent.
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String tempFilePath = getExternalFilesDir(null) + File.separator + "Photos" + "/" + "TempPhoto.jpg";
        File tempFile = new File(tempFilePath);
        Uri uriToImage = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriToImage);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Grants read and write access on the URI to every activity that can handle the capture
        // intent, so whichever camera app is chosen can write the file.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uriToImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            startActivityForResult(takePictureIntent, 100);
        } catch (Exception ignored) {
        }

    }

    /**
     * Redraws only the thumbnail at selectedIndex from its file, after a save, crop or upload
     * trigger. There is no existence check here; if loading or cropping throws, the catch shows
     * the placeholder.
     */
    public void refreshPhotoThumbnail() {

        Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);
        Bitmap genericPhotoBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
        Canvas genericPhotoCanvas = new Canvas(genericPhotoBitmap);

        genericPhotoCanvas.drawColor(ContextCompat.getColor(this, R.color.ToolBarColor));
        genericStudentProfile.setBounds(photoWidth / 10, photoWidth / 10, photoWidth * 9 / 10, photoHeight * 9 / 10);
        genericStudentProfile.draw(genericPhotoCanvas);

        String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");

        String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + firstName +
                "_" + lastName + "_" + middleName + ".jpg";

        Bitmap scaledPhotoBitmap;
        try {
            BitmapDrawable photoDrawable = new BitmapDrawable(getResources(), filePath);
            Bitmap inputBitmap = photoDrawable.getBitmap();
            scaledPhotoBitmap = ThumbnailUtils.extractThumbnail(inputBitmap, photoWidth, photoHeight);
            RoundedBitmapDrawable roundedPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), scaledPhotoBitmap);
            roundedPhotoBitmapDrawable.setCircular(true);
            photoViews[selectedIndex].setImageDrawable(roundedPhotoBitmapDrawable);
        } catch (Exception e) {
            RoundedBitmapDrawable roundedGenericPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), genericPhotoBitmap);
            roundedGenericPhotoBitmapDrawable.setCircular(true);
            photoViews[selectedIndex].setImageDrawable(roundedGenericPhotoBitmapDrawable);
        }
    }

    /**
     * Sizes an off-screen WebView to 1000x1400, matching the PDF page, and loads the gallery HTML.
     * The page is drawn later, once content is ready, by MyPictureListener. The base URL only
     * gives the inline document an origin.
     */
    public void exportPdf() {

        WebView pdfWebView = new WebView(StudentPhotos.this);
        pdfWebView.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        pdfWebView.layout(0, 0, 1000, 1400);

        pdfWebView.getSettings().setLoadWithOverviewMode(true);
        pdfWebView.getSettings().setUseWideViewPort(true);

        pdfWebView.loadDataWithBaseURL("http://www.classroom-gallery.example", buildHtmlGallery(), "text/html", "utf-8", null);

        pdfWebView.setPictureListener(new MyPictureListener());

    }

    /**
     * Handles three request codes: 100 for the camera, 101 for the gallery picker and 103 for the
     * crop app. Each path writes or reuses the selected student's JPEG, then uploads it if a token
     * exists and refreshes the thumbnail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // The camera branch runs only on RESULT_OK; cancelling leaves the student's existing photo
        // untouched.
        if (requestCode == 100 && resultCode == RESULT_OK) {

            File imgFile;

            String mediaDir = getExternalFilesDir(null).toString();
            String tempFilePath = getExternalFilesDir(null) + File.separator + "Photos" + "/" + "TempPhoto.jpg";
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 4000x3000 shot becomes 1000x750
            // before it is saved.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(tempFilePath, options);
            // A null bitmap means the temp file is missing or unreadable, so the user is told and
            // nothing is overwritten.
            if (bitmap == null) {
                showToast(getString(R.string.PhotoNotSaved));
                return;
            }

            Bitmap imageBitmap = Bitmap.createBitmap(photoHeight, photoHeight, Bitmap.Config.ARGB_8888);
            Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);

            Canvas genericPhotoCanvas = new Canvas(imageBitmap);
            genericPhotoCanvas.drawColor(Color.rgb(80, 80, 80));
            genericStudentProfile.setBounds(0, 0, photoHeight, photoHeight);
            genericStudentProfile.draw(genericPhotoCanvas);

            RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
            mDrawable.setCircular(true);

            try {

                String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");

                // The target is the selected student's photo file; writing replaces any earlier
                // photo for that name.
                imgFile = new File(mediaDir + "/Photos/" + firstName + "_" + lastName + "_" + middleName + ".jpg");
                OutputStream output;
                try {
                    output = new FileOutputStream(imgFile);
                    // The first write stores the unrotated, downsampled image. It is then read
                    // back from disk and rotated according to the orientation tag in the camera's
                    // temp file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    output.flush();
                    output.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                BitmapDrawable bmpFromSDCard = new BitmapDrawable(getResources(), mediaDir + "/Photos/" + firstName + "_" + lastName + "_" + middleName + ".jpg");
                Bitmap largeBitmap = bmpFromSDCard.getBitmap();
                Bitmap rotatedBitmap;

                // Orientation is read from TempPhoto.jpg, the file the camera wrote, rather than
                // from the file just saved.
                ExifInterface exif = new ExifInterface(tempFilePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Maps the three EXIF rotation cases to clockwise degrees; mirrored orientations
                // and an undefined tag fall to the default and keep the image as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotatedBitmap = rotateBitmap(largeBitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotatedBitmap = rotateBitmap(largeBitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotatedBitmap = rotateBitmap(largeBitmap, 270);
                        break;
                    default:
                        rotatedBitmap = largeBitmap;
                        break;
                }

                OutputStream output2;
                try {
                    // The second write replaces the first file with the rotated image, so the file
                    // on disk ends upright.
                    output2 = new FileOutputStream(imgFile);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output2);
                    output2.flush();
                    output2.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

                // The upload task takes selectedIndex when it is made, so it uploads this
                // student's file.
                if (dropboxToken != null) new PhotoUploadTask().execute("hi", null, null);
                // Reloads the circular thumbnail from the saved file so the grid shows the new
                // photo without a full reload.
                refreshPhotoThumbnail();


            } catch (Exception ignored) {
            }

        }

        // The gallery branch does not check resultCode. If the pick is cancelled and
        // returnedIntent is null, the exception is swallowed by the outer catch, and the upload
        // and refresh below still run.
        if (requestCode == 101) {

            Bitmap bitmap;

            try {
                Uri uri = returnedIntent.getData();
                // Gets a downsampled bitmap first, which keeps the later scaling and rotating
                // small; see decodeSampledBitmap.
                bitmap = decodeSampledBitmap(uri);

                File imgFile;
                String mediaDir = getExternalFilesDir(null).toString();

                // Scales to 1000 pixels tall with the width following the aspect ratio, using
                // integer division. A 500x375 sample becomes 1333x1000, so small samples are
                // enlarged.
                int newHeight = 1000;
                int newWidth = 1000 * bitmap.getWidth() / bitmap.getHeight();

                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                Bitmap imageBitmap = Bitmap.createBitmap(photoHeight, photoHeight, Bitmap.Config.ARGB_8888);
                Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);

                Canvas genericPhotoCanvas = new Canvas(imageBitmap);
                genericPhotoCanvas.drawColor(Color.rgb(80, 80, 80));
                genericStudentProfile.setBounds(0, 0, photoHeight, photoHeight);
                genericStudentProfile.draw(genericPhotoCanvas);

                RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
                mDrawable.setCircular(true);

                String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
                String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");

                imgFile = new File(mediaDir + "/Photos/" + firstName + "_" + lastName + "_" + middleName + ".jpg");
                FileOutputStream output;
                try {
                    output = new FileOutputStream(imgFile);
                    // The first write stores the scaled but unrotated image; on newer versions the
                    // block below may overwrite it with a rotated copy.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    output.flush();
                    output.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

                // Only newer versions read the EXIF orientation of the picked image and rewrite it rotated
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // Opens the picked URI a third time because the orientation tag must come from
                    // the original image, not from the re-encoded file.
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        ExifInterface exif = new ExifInterface(inputStream);

                        BitmapDrawable bmpFromSDCard = new BitmapDrawable(getResources(), mediaDir + "/Photos/" + firstName + "_" + lastName + "_" + middleName + ".jpg");
                        Bitmap largeBitmap = bmpFromSDCard.getBitmap();

                        // EXIF orientation values 6, 8 and 3 mean rotate 90, 270 and 180 degrees
                        // clockwise. If the tag is absent, getAttribute returns null and the
                        // exception reaches the outer catch, leaving the unrotated file from the
                        // first write.
                        if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                            bitmap = rotateBitmap(largeBitmap, 90);
                        } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                            bitmap = rotateBitmap(largeBitmap, 270);
                        } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                            bitmap = rotateBitmap(largeBitmap, 180);
                        } else {
                            bitmap = largeBitmap;
                        }

                        OutputStream output2;
                        try {
                            // Overwrites the saved file with the rotated, or unchanged, bitmap
                            // reread from disk.
                            output2 = new FileOutputStream(imgFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output2);
                            output2.flush();
                            output2.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception ignored) {
            }

            // Runs after the try block, so the upload and refresh happen even when reading or
            // saving the picked image failed.
            if (dropboxToken != null) new PhotoUploadTask().execute("hi", null, null);
            refreshPhotoThumbnail();
        }

        // The crop app wrote straight into the student's file through the "output" URI given in
        // cropPhoto, so only the upload and refresh are needed.
        if (requestCode == 103 && resultCode == RESULT_OK) {

            if (dropboxToken != null) new PhotoUploadTask().execute("hi", null, null);
            refreshPhotoThumbnail();

        }

    }

    /**
     * Reads the launch extras and expects them to be present, including deviceType and market. It
     * chooses the theme, computes grid sizes from the display, and builds the toolbar, the class
     * button and every per-student view up front. Filling the views is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the preference store before loadClassNames, which reads from it.
        prefs = getSharedPreferences("UserDB", prefsMode);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        Bundle extras = getIntent().getExtras();
        currentPeriod = extras.getInt("currentPeriod");
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        bypassIap = extras.getBoolean("byPassIAP");
        market = extras.getString("market");
        darkMode = extras.getBoolean("darkMode");

        if (darkMode) {
            this.setTheme(R.style.AppThemeDark);
        } else {
            this.setTheme(R.style.AppTheme);
        }

        // Converts 5 dp of padding to whole pixels; with scale 2.625 this is 13.
        padding = (int) (5 * scale);

        loadClassNames();
        visibleClassCount = prefs.getInt("numberClassesVisible", 10);

        // Only deviceType values "ltablet" and "mtablet" may rotate; any other device is locked to
        // portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenDpWidth = (int) (screenWidth / scale);

        // Chooses the columns from the width in dp and splits the pixel width evenly, minus
        // padding on both sides. A 1080 px screen at scale 2.625 is 411 dp, so it gets 2 columns
        // and photoWidth 540 - 26 = 514.
        if (screenDpWidth < 420) {
            columns = 2;
            photoWidth = screenWidth / columns - padding * 2;
        } else if (screenDpWidth < 720) {
            columns = 3;
            photoWidth = screenWidth / columns - padding * 2;
        } else if (screenDpWidth < 1000) {
            columns = 4;
            photoWidth = screenWidth / columns - padding * 2;
        } else {
            columns = 6;
            photoWidth = screenWidth / columns - padding * 2;
        }
        photoHeight = photoWidth;

        rootLayout = new LinearLayout(this);

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        if (darkMode)
            rootLayout.setBackgroundColor(Color.BLACK);
        else
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));

        toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);

        Drawable backDrawable = getDrawable(R.drawable.vector_arrow_back);

        if (darkMode) {
            toolbar.setBackgroundColor(Color.BLACK);
            backDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.WHITE);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            backDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(Color.DKGRAY);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

        toolbar.setElevation(10);

        rootLayout.addView(toolbar);

        // On API 23 and up, the light theme asks for dark status bar icons on the light status bar
        // color; the dark theme writes the flags back unchanged and uses a black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!darkMode) {

                int flags = this.getWindow().getDecorView().getSystemUiVisibility(); // get current flag
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add LIGHT_STATUS_BAR to flag
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
            } else {
                int flags = this.getWindow().getDecorView().getSystemUiVisibility();
                this.getWindow().getDecorView().setSystemUiVisibility(flags);
                this.getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        topBar.setPadding(0, 0, 0, padding);
        if (darkMode) {
            topBar.setBackgroundColor(Color.BLACK);
        } else {
            topBar.setBackgroundColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        }
        topBar.setElevation(10);

        classButton = new TextView(this);
        classButton.setTextSize(18);
        classButton.setPadding(3 * padding, padding, padding, padding);
        // The class button takes half the screen width and shows the current class name; its click
        // path depends on bypassIap and hasPremium.
        classButton.setWidth(screenWidth / 2);

        // hasPremium is still false here, because it is first read in onStart, so the button
        // starts in its greyed style. It stays enabled: without premium a tap offers the purchase.
        if (hasPremium) {
            classButton.setTextColor(ContextCompat.getColor(this, R.color.ToolBarColor2));
        } else {

            if (darkMode) {
                classButton.setTextColor(Color.rgb(200, 200, 200));
            } else {
                classButton.setTextColor(Color.rgb(50, 50, 50));
            }
        }

        classButton.setText(classNames[currentPeriod]);
        classButton.setBackgroundResource(outValue.resourceId);
        classButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // bypassIap skips the premium check entirely; otherwise the class list opens only
                // with premium, and the purchase dialog is offered instead.
                if (!bypassIap) {
                    if (!hasPremium) {
                        showPremiumDialog(getString(R.string.Alert), getString(R.string.PremiumNeededForMoreClassses));
                    } else {
                        selectClassPopup(classButton);
                    }
                } else {
                    selectClassPopup(classButton);
                }
            }
        });
        topBar.addView(classButton);

        rootLayout.addView(topBar);

        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport lets the grid stretch to the full height even when there are few students.
        scrollView.setFillViewport(true);

        LinearLayout scrollInsideLayout = new LinearLayout(this);
        scrollInsideLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollInsideLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        gridLayout.setGravity(Gravity.TOP);
        // Elevation is added to the grid only on screens wider than 1000 dp.
        if (screenDpWidth > 1000) {
            gridLayout.setElevation(10);
        }
        getSupportActionBar().setTitle(getString(R.string.StudentPhotoGalleryText));

        // All maxStudents rows, cells and captions are created once here, so layoutPhotoGrid and
        // loadPhotoThumbnails only re-parent and refill them.
        for (int i = 0; i < maxStudents; i++) {
            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            rowLayouts[i].setPadding(0, padding, 0, padding);
            rowLayouts[i].setGravity(Gravity.START);
        }

        for (int i = 0; i < maxStudents; i++) {
            cellLayouts[i] = new LinearLayout(this);
            cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
            cellLayouts[i].setPadding(padding, padding, padding, padding);
            // The tag is the cell index plus 100; photoClickListener subtracts 100 to recover the
            // student position.
            cellLayouts[i].setTag(i + 100);
            cellLayouts[i].setOnClickListener(photoClickListener);
        }

        for (int i = 0; i < maxStudents; i++) {

            // The caption fills the cell below the photo and keeps the name centered at the
            // bottom.
            captionLayouts[i] = new LinearLayout(this);
            captionLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            captionLayouts[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            captionLayouts[i].setOrientation(LinearLayout.VERTICAL);

            nameViews[i] = new TextView(this);
            if (darkMode) {
                nameViews[i].setTextColor(Color.rgb(220, 220, 220));
            } else {
                nameViews[i].setTextColor(Color.rgb(30, 30, 30));
            }
            // The caption width equals the photo width, so long names wrap under the image instead
            // of widening the column.
            nameViews[i].setWidth(photoWidth);
            nameViews[i].setTextSize(20);
            nameViews[i].setGravity(Gravity.CENTER);
            captionLayouts[i].addView(nameViews[i]);

            photoViews[i] = new ImageView(this);

        }

        // The grid goes inside the ScrollView, so long classes scroll vertically beneath the fixed
        // toolbar and class bar.
        scrollView.addView(gridLayout);
        rootLayout.addView(scrollView);
        setContentView(rootLayout);

    }

    /**
     * Shared by every cell. It records the tapped student in selectedIndex before opening the
     * photo menu, and every photo action reads that value.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            selectedIndex = (Integer) view.getTag() - 100;
            showPhotoMenu(photoViews[selectedIndex]);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_student_gallery, menu);
        return true;
    }

    /**
     * The home arrow closes the activity and the PDF item starts the export; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.PDF:
                exportPdf();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the PDF icon to match the toolbar text color: white in dark mode, dark gray otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem pdfItem = menu.findItem(R.id.PDF);

        if (darkMode) pdfItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        else
            pdfItem.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This runs after onStart, so it re-lays out the grid and reloads thumbnails for the saved
     * class, replacing the class onCreate read from the launch extras.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentPeriod = savedInstanceState.getInt("currentPeriod");
            classButton.setText(classNames[currentPeriod]);
            layoutPhotoGrid();
            loadPhotoThumbnails();
        }
    }

    /**
     * Only the class index is saved; names and views are rebuilt from preferences on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPeriod", currentPeriod);

    }

    /**
     * Re-reads the premium flag and the Dropbox token each time the activity becomes visible, so
     * returning from the purchase or cloud settings screens takes effect. It then lays out and
     * fills the grid.
     */
    @Override
    public void onStart() {
        super.onStart();
        hasPremium = prefs.getBoolean("hasPremium", false);
        dropboxToken = prefs.getString("dropboxToken", null);
        if (dropboxToken != null) {
            DbxRequestConfig config = CloudSettings.dropboxConfig("TeacherNotes3");
            dropboxClient = new DbxClientV2(config, dropboxToken);
        }
        layoutPhotoGrid();
        loadPhotoThumbnails();
    }

    /**
     * Lists the first visibleClassCount class names and uses each item id as the class index.
     * Choosing one switches currentPeriod and reloads names, thumbnails and layout.
     */
    public void selectClassPopup(View v) {

        PopupMenu popup = new PopupMenu(this, v);
        for (int i = 0; i < visibleClassCount; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, classNames[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                currentPeriod = item.getItemId();
                classButton.setText(classNames[currentPeriod]);
                loadPhotoThumbnails();
                layoutPhotoGrid();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Builds the photo action menu for the selected student. The camera item is hidden when the
     * device has no camera, and crop and delete are hidden when the student has no photo file yet.
     */
    public void showPhotoMenu(View v) {

        String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String filename = firstName + "_" + lastName + "_" + middleName + ".jpg";

        String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + filename;
        File testFile = new File(filePath);

        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.menu_simple_photo_options);
        Menu photoPopupMenu = popup.getMenu();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            photoPopupMenu.findItem(R.id.Camera).setVisible(false);

        if (!testFile.exists()) {
            photoPopupMenu.findItem(R.id.Crop).setVisible(false);
            photoPopupMenu.findItem(R.id.Delete).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.Gallery:
                        pickPhotoFromGallery();
                        return true;
                    case R.id.Camera:
                        takePhoto();
                        return true;
                    case R.id.Crop:
                        cropPhoto();
                        return true;
                    case R.id.Delete:
                        deletePhoto();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Waits for the export WebView to finish and then writes the PDF. Pages taller than 1400 are
     * first shrunk once, and the next picture is drawn. The listener is then removed, so later
     * redraws do not produce more files.
     */
    class MyPictureListener implements WebView.PictureListener {

        boolean scaledOnce = false;

        @Override
        public void onNewPicture(WebView webView, Picture picture) {

            // Both checks wait for the load to complete and for a non-empty layout before any
            // measuring or drawing.
            if (webView.getProgress() == 100 && webView.getContentHeight() > 0) {

                if (webView.getContentHeight() > 1400 && !scaledOnce) {
                    // The initial scale is a percentage that fits the content height into 1400;
                    // content 2800 tall gives 140000 / 2800 - 1 = 49, or 49%. scaledOnce stops a
                    // still-tall measurement from rescaling again.
                    webView.setInitialScale((int) (((double) 140000 / (double) webView.getContentHeight()) - 1.0));
                    webView.getSettings().setLoadWithOverviewMode(false);
                    webView.getSettings().setUseWideViewPort(false);
                    webView.invalidate();
                    scaledOnce = true;
                } else {

                    webView.setPictureListener(null);

                    try {

                        // A single 1000x1400 page, matching the WebView layout size, so the whole
                        // view fits on page 1.
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1000, 1400, 1).create();
                        PdfDocument document = new PdfDocument();
                        PdfDocument.Page page1 = document.startPage(pageInfo);

                        Canvas canvas = page1.getCanvas();
                        webView.draw(canvas);
                        document.finishPage(page1);

                        // The file name drops the "*!" comma marker and replaces characters not
                        // allowed in file names.
                        String pdfFileName = classNames[currentPeriod].replace("*!", "").replaceAll("[\\\\/?:\"*><|]", "-");

                        // Writes into the PDF folder under the app's external files directory; if
                        // that folder cannot be written, the IOException is shown as a toast.
                        File myPdfFile = new File(getExternalFilesDir(null).toString() + "/PDF" + "/" + pdfFileName + "_Student_Photos.pdf");

                        try (FileOutputStream pdfOutput = new FileOutputStream(myPdfFile)) {
                            document.writeTo(pdfOutput);
                        } catch (IOException e) {
                            showToast(e.toString());
                        } finally {
                            // The document is closed whether or not the write succeeded.
                            document.close();
                        }

                        // Uses a fixed provider authority string, while takePhoto builds its
                        // authority from the package name; both name the same provider only while
                        // the package name matches.
                        Uri path = FileProvider.getUriForFile(StudentPhotos.this, "com.apps.ips.teachernotes3.provider", myPdfFile);

                        checkPdfViewers();

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(path, "application/pdf");

                        // Targets the first viewer package found by checkPdfViewers, else the
                        // second; with neither, the intent is left open to any PDF viewer.
                        if (adobeReaderInstalled) {
                            pdfIntent.setPackage("com.adobe.reader");
                        } else if (googlePdfViewerInstalled) {
                            pdfIntent.setPackage("com.google.android.apps.pdfviewer");
                        }

                        // setFlags replaces any flags with read permission alone, which the viewer
                        // needs to open the content URI.
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(pdfIntent);

                    } catch (ActivityNotFoundException e) {

                    }
                }
            }
        }
    }

    /**
     * Resets both flags, then probes each viewer package by name; a NameNotFoundException means
     * that package is absent, so an uninstall since the last export is seen.
     */
    public void checkPdfViewers() {
        adobeReaderInstalled = false;
        googlePdfViewerInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.adobe.reader", 0);
            adobeReaderInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.pdfviewer", 0);
            googlePdfViewerInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Asks a crop app to edit the selected student's photo in place: the input and output are the
     * same content URI, with a 1:1 aspect and a 256x256 output. The result returns under request
     * code 103; if no app handles the action, a toast is shown.
     */
    public void cropPhoto() {

        String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String filename = firstName + "_" + lastName + "_" + middleName + ".jpg";

        String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + filename;
        File tempFile = new File(filePath);

        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        Uri contentUri = FileProvider.getUriForFile(this, "com.apps.ips.teachernotes3.provider", tempFile);

        cropIntent.setDataAndType(contentUri, "image/*");
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        cropIntent.putExtra("output", contentUri);
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 256);
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("return-data", true);
        try {
            startActivityForResult(cropIntent, 103);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.NoCropApp));
        }

    }

    /**
     * Removes only the local photo file for the selected student and shows the placeholder in its
     * cell. No upload task is started here.
     */
    public void deletePhoto() {

        String firstName = firstNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String lastName = lastNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = middleNames[selectedIndex].replaceAll("[\\\\/?:\"*><|]", "-");
        String filename = firstName + "_" + lastName + "_" + middleName + ".jpg";

        String filePath = getExternalFilesDir(null).toString() + "/Photos" + "/" + filename;
        File tempFile = new File(filePath);

        if (tempFile.exists()) {
            tempFile.delete();
            Drawable genericStudentProfile = getDrawable(R.drawable.vector_student_profile);
            Bitmap genericPhotoBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            Canvas genericPhotoCanvas = new Canvas(genericPhotoBitmap);

            genericPhotoCanvas.drawColor(ContextCompat.getColor(this, R.color.ToolBarColor));
            genericStudentProfile.setBounds(photoWidth / 10, photoWidth / 10, photoWidth * 9 / 10, photoHeight * 9 / 10);
            genericStudentProfile.draw(genericPhotoCanvas);

            RoundedBitmapDrawable roundedPhotoBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), genericPhotoBitmap);
            roundedPhotoBitmapDrawable.setCircular(true);
            photoViews[selectedIndex].setImageDrawable(roundedPhotoBitmapDrawable);
        }

    }

    /**
     * Uploads one student's photo to "/Photos/" in Dropbox under the same file name, replacing any
     * existing copy. It uses dropboxClient, which exists only when onStart found a token, and
     * every caller checks the token before starting it.
     */
    private class PhotoUploadTask extends AsyncTask<String, String, String> {

        File photoFile;
        // The student is taken when the task is made, so a later tap or class change does not
        // change whose photo is uploaded.
        String[] names = {firstNames[selectedIndex], lastNames[selectedIndex], middleNames[selectedIndex]};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. The path is rebuilt from the names captured when the task was
         * made, using the same sanitizing as the rest of the activity.
         */
        @Override
        protected String doInBackground(String... params) {

            String firstName = names[0].replaceAll("[\\\\/?:\"*><|]", "-");
            String lastName = names[1].replaceAll("[\\\\/?:\"*><|]", "-");
            String middleName = names[2].replaceAll("[\\\\/?:\"*><|]", "-");

            String mediaDir = getExternalFilesDir(null).toString() + "/Photos/";

            photoFile = new File(mediaDir, firstName + "_" + lastName + "_" + middleName + ".jpg");

            // The stream is closed by try-with-resources. A missing file or a failed upload is
            // swallowed, so the user gets no feedback either way.
            try (InputStream inputStream = new FileInputStream(photoFile)) {
                dropboxClient.files().uploadBuilder("/Photos/" + firstName + "_" + lastName + "_" + middleName + ".jpg")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } catch (DbxException | IOException ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

}
