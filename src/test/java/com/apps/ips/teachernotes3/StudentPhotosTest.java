/*
 * Drives the StudentPhotos screen under Robolectric with real graphics. open seeds the UserDB
 * preferences with classes and students, clicks the StudentPhotos button of TeacherNotes, and
 * builds the screen from the intent that click started. The camera and gallery helpers play the
 * other app: they write small JPEGs, red on the left and blue on the right, and feed results back.
 * Saved photos are checked by their size and by where the red half ends up, which shows scaling
 * and EXIF rotation. Crop, delete, class switching with and without premium, and PDF export are
 * covered too.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/** StudentPhotos, opened from TeacherNotes for class 0 ("Math"); class 1 is "Art" with Cy Dee. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentPhotosTest {
    /**
     * FileProvider authority used to build the content URIs the tests expect the screen to send.
     */
    static final String PROVIDER = "com.apps.ips.teachernotes3.provider";

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically, but Robolectric gives each test new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection has to open it. Clearing the map makes the next
        // getUriForFile read its roots from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static StudentPhotos open(String students, boolean premium) {
        // Student lists are comma-separated triples of first name, last name and number, between a
        // leading " ," and a trailing " ", as in " ,Ann,Lee,1, ". The class-name string splits
        // into 22 entries: Math and Art, then 18 empty slots, between the leading and trailing
        // entries.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0).edit()
                .putString("classNames", " ,Math,Art," + ",".repeat(18) + " ")
                .putString("classStudentNames0", students)
                .putString("classStudentNames1", " ,Cy,Dee,3, ")
                .putBoolean("hasPremium", premium).commit();
        // Robolectric's package manager reports no camera unless this feature is set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.camera.any", true);
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        // Only the button whose text is the StudentPhotos string is clicked, so the next started
        // intent is the one for this screen.
        for (Button b : TeacherNotesTest.buttons(main.findViewById(android.R.id.content), new ArrayList<>())) {
            if (b.getText().toString().equals(main.getString(R.string.StudentPhotos))) b.performClick();
        }
        return Robolectric.buildActivity(StudentPhotos.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static File photo(Activity a, String name) {
        return new File(a.getExternalFilesDir(null), "Photos/" + name);
    }

    /** A JPEG, red in its left half and blue in its right, with an EXIF orientation (0: none). */
    static void jpeg(File file, int w, int h, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fill with a red rectangle from x 0 to w/2, so red marks where the picture's left
        // half lands after any turn.
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, w / 2f, h, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is added to the finished file. An orientation of 0 leaves the file
        // with no tag.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
    }

    static boolean red(Bitmap b, float x, float y) {
        // Coordinates are fractions of the size, so one call works on any scaled or turned result.
        // For example, x 0.1 on a 40-wide image reads column 4. A pixel counts as red when its red
        // is above 180 and its blue below 80, which a blue pixel fails.
        int c = b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()));
        return Color.red(c) > 180 && Color.blue(c) < 80;
    }

    static boolean placeholder(StudentPhotos a, int i) {
        Bitmap shown = ((RoundedBitmapDrawable) a.photoViews[i].getDrawable()).getBitmap();
        // A student without a photo shows a bitmap whose pixel (1,1) is the toolbar color. A
        // loaded test photo is red there, because of its left half.
        return shown.getPixel(1, 1) == a.getColor(R.color.ToolBarColor);
    }

    /** Taps student i's cell and then the given item of the photo menu. */
    static void menu(StudentPhotos a, int i, int itemId) {
        a.cellLayouts[i].performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the item is hidden, since calling the listener directly would otherwise reach
        // an item the user could not tap.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static int cells(StudentPhotos a) {
        int n = 0;
        // The grid holds rows, and each row is a ViewGroup of cells, so cells are summed over the
        // rows.
        for (int r = 0; r < a.gridLayout.getChildCount(); r++) {
            n += ((ViewGroup) a.gridLayout.getChildAt(r)).getChildCount();
        }
        return n;
    }

    /** The camera app writes the JPEG where the intent says and returns RESULT_OK. */
    static void camera(StudentPhotos a, int i, int orientation) throws Exception {
        menu(a, i, R.id.Camera);
        // The screen starts the capture for a result. The test then plays the camera: it writes
        // TempPhoto.jpg, the file behind EXTRA_OUTPUT, and returns RESULT_OK with no data.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File temp = photo(a, "TempPhoto.jpg");
        assertEquals(FileProvider.getUriForFile(a, PROVIDER, temp), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 160 by 80 capture, which the screen is expected to save at a quarter of each side.
        jpeg(temp, 160, 80, orientation);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    static void gallery(StudentPhotos a, int i, int orientation) throws Exception {
        menu(a, i, R.id.Gallery);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The gallery pick goes through a chooser that wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(a.getCacheDir(), "picked.jpg");
        jpeg(picked, 40, 20, orientation);
        // The picked file lives in the cache folder and comes back as a file URI in the result
        // data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void gridShowsEachStudentWithPhotoOrPlaceholder() throws Exception {
        // The photo is written before open so the grid finds it when first built. The name follows
        // first_last_number.jpg.
        File photos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Photos");
        photos.mkdirs();
        jpeg(new File(photos, "Ann_Lee_1.jpg"), 60, 60, 0);
        StudentPhotos a = open(" ,Ann,Lee,1,Bo,Ray,2,Cy,Dee,3, ", false);
        // Three students give three cells, and only Ann has a file, so only cell 0 shows a
        // picture.
        assertEquals(3, cells(a));
        assertEquals("Ann Lee", a.nameViews[0].getText().toString());
        assertEquals("Cy Dee", a.nameViews[2].getText().toString());
        assertFalse(placeholder(a, 0));
        assertTrue(placeholder(a, 1));
        assertTrue(placeholder(a, 2));
    }

    @Test
    public void cameraPhotoIsSavedAsTheStudentsFile() throws Exception {
        StudentPhotos a = open(" ,Ann,Lee,1,Bo,Ray,2, ", false);
        camera(a, 1, 0);
        // The capture is decoded at a quarter of its size and saved as it was taken.
        Bitmap saved = BitmapFactory.decodeFile(photo(a, "Bo_Ray_2.jpg").getPath());
        // 160 by 80 at a quarter of each side gives 40 by 20.
        assertEquals(40, saved.getWidth());
        assertEquals(20, saved.getHeight());
        assertTrue(red(saved, 0.1f, 0.5f));
        assertFalse(placeholder(a, 1));
        assertTrue(placeholder(a, 0));
    }

    @Test
    public void galleryPhotoIsScaledAndSaved() throws Exception {
        StudentPhotos a = open(" ,Ann,Lee,1, ", false);
        gallery(a, 0, 0);
        Bitmap saved = BitmapFactory.decodeFile(photo(a, "Ann_Lee_1.jpg").getPath());
        // The 40 by 20 pick is saved at 2000 by 1000, fifty times larger, with its 2:1 shape kept.
        assertEquals(2000, saved.getWidth());
        assertEquals(1000, saved.getHeight());
        assertTrue(red(saved, 0.1f, 0.5f));
        assertFalse(placeholder(a, 0));
    }

    /** Orientation 3 turns by 180, 6 by 90 clockwise, 8 by 270, from the camera and the gallery. */
    @Test
    public void photosAreTurnedByTheirExifOrientation() throws Exception {
        StudentPhotos a = open(" ,Ann,Lee,1, ", false);
        File saved = photo(a, "Ann_Lee_1.jpg");
        // Every pass overwrites the same file, so each decode reads the latest save.
        for (int source = 0; source < 2; source++) {
            for (int orientation : new int[] {3, 6, 8}) {
                if (source == 0) camera(a, 0, orientation); else gallery(a, 0, orientation);
                Bitmap b = BitmapFactory.decodeFile(saved.getPath());
                String at = "source " + source + ", orientation " + orientation;
                // Only the 180-degree turn keeps the picture wider than tall; turns of 90 and 270
                // make it taller than wide.
                assertEquals(at, orientation == 3, b.getWidth() > b.getHeight());
                // Where the red left half of the picture has gone.
                assertEquals(at, orientation == 3, red(b, 0.9f, 0.5f));
                // Turned 90 clockwise, the left half ends up on top, so y 0.1 is red. Turned 270,
                // it ends up at the bottom, so y 0.9 is red.
                assertEquals(at, orientation == 6, red(b, 0.5f, 0.1f));
                assertEquals(at, orientation == 8, red(b, 0.5f, 0.9f));
            }
        }
    }

    /** The name holds characters every writer of a photo file replaces with '-'. */
    @Test
    public void cropAndDeleteFindThePhotoOfANameWithReplacedCharacters() throws Exception {
        // In the Java source, "Jo\\Ann" is the name Jo\Ann. The backslash, slash and question mark
        // each become '-', giving Jo-Ann_O-Neil-_7.jpg.
        StudentPhotos a = open(" ,Jo\\Ann,O/Neil?,7, ", false);
        a.cellLayouts[0].performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Before there is a photo, Crop and Delete are hidden.
        assertFalse(popup.getMenu().findItem(R.id.Crop).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.Delete).isVisible());

        gallery(a, 0, 0);
        File file = photo(a, "Jo-Ann_O-Neil-_7.jpg");
        assertTrue(file.exists());
        menu(a, 0, R.id.Crop);
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is started with request code 103 and the same content URI as both data and the
        // output extra, so the result goes back into the student's file.
        assertEquals(103, crop.requestCode);
        Uri uri = FileProvider.getUriForFile(a, PROVIDER, file);
        assertEquals(uri, crop.intent.getData());
        assertEquals(uri, crop.intent.getParcelableExtra("output"));
        // With no app for the crop action, Crop says so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(a, 0, R.id.Crop);
        assertEquals(a.getString(R.string.NoCropApp), ShadowToast.getTextOfLatestToast());

        // Delete removes the file, and the cell falls back to the placeholder.
        menu(a, 0, R.id.Delete);
        assertFalse(file.exists());
        assertTrue(placeholder(a, 0));
    }

    @Test
    public void classButtonSwitchesClassWithPremiumAndOffersThePurchaseWithout() {
        StudentPhotos a = open(" ,Ann,Lee,1,Bo,Ray,2, ", true);
        assertTrue(a.classButton.isEnabled());
        a.classButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With premium, the class menu has 10 items. Item id 1 is Art, which matches its class
        // index.
        assertEquals(10, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals("Art", a.classButton.getText().toString());
        // The switch reloads the grid from classStudentNames1, which holds only Cy Dee.
        assertEquals(1, cells(a));
        assertEquals("Cy Dee", a.nameViews[0].getText().toString());

        StudentPhotos free = open(" ,Ann,Lee,1, ", false);
        // Without premium the button stays enabled, but a tap shows a dialog instead of the menu.
        assertTrue(free.classButton.isEnabled());
        free.classButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsInAppPurchase.class.getName(),
                shadowOf(free).getNextStartedActivity().getComponent().getClassName());
        // Opening the purchase screen leaves the class at Math.
        assertEquals("Math", free.classButton.getText().toString());
    }

    @Test
    public void pdfIsWrittenForTheClassAndOpened() throws Exception {
        StudentPhotos a = open(" ,Ann,Lee,1,Bo,Ray,2, ", false);
        // performIdentifierAction fires the toolbar's PDF item as a tap would; idling then lets
        // any posted work finish.
        a.toolbar.getMenu().performIdentifierAction(R.id.PDF, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The file is named after the class, as Math_Student_Photos.pdf, under the external PDF
        // folder.
        File pdf = new File(a.getExternalFilesDir(null), "PDF/Math_Student_Photos.pdf");
        // Only the %PDF header is checked, not the pages.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer is given a FileProvider content URI, not a file path.
        assertEquals(FileProvider.getUriForFile(a, PROVIDER, pdf), view.getData());
    }
}
