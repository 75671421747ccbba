/*
 * Checks the launch path in one test. SplashActivity must start TeacherNotes and finish itself.
 * The intent it sent is then used to build TeacherNotes, whose window is laid out at a fixed 1080
 * by 1920, drawn into a bitmap and saved as a PNG. TeacherNotes is also expected to have created
 * the external Photos folder by the time it is set up.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: SplashActivity forwards to TeacherNotes, whose screen is drawn to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
    @Test
    public void splashOpensTeacherNotesAndItsScreenIsDrawn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the intent the splash started during setup, so the splash
        // must start TeacherNotes straight from its own lifecycle.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TeacherNotes.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building TeacherNotes from the splash's own intent runs it with whatever extras the
        // splash passed.
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class, next).setup().visible().get();
        View decor = main.getWindow().getDecorView();
        // The decor view is measured and laid out by hand so that draw has a real size; with
        // NATIVE graphics mode the canvas gets real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A nonzero length only shows that a PNG was written, not what it looks like.
        assertTrue(png.length() > 0);
        assertTrue(new File(main.getExternalFilesDir(null), "Photos").isDirectory());
    }
}
