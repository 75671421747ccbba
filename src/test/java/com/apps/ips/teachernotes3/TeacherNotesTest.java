/*
 * Checks the TeacherNotes home screen. Every button, found by walking the view tree, must start a
 * screen that builds from the intent it was given and stays open. The class picker must change the
 * saved current class only once premium is set. buttons is also used by StudentPhotosTest to find
 * the entries of the home screen.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeacherNotesTest {
    /**
     * Walks depth-first in child order, so the list follows the layout order. A Button's own
     * children are not searched.
     */
    static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Each entry starts its screen, and the screen starts with the extras it was given. */
    @Test
    public void eachEntryOpensItsScreenWithTheExtrasItReads() throws Exception {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        List<String> opened = new ArrayList<>();
        for (Button button : buttons(main.findViewById(android.R.id.content), new ArrayList<>())) {
            button.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Short class names such as ".LogOverallUI" keep the expected list readable.
            opened.add(intent.getComponent().getShortClassName());
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Each screen is built from the very intent its button sent, so it must accept those
            // extras. isFinishing being false means the screen did not close on them.
            Activity started = Robolectric.buildActivity(screen, intent).setup().get();
            assertFalse(started.isFinishing());
        }
        assertEquals(List.of(".LogOverallUI", ".ManageStudents", ".StudentPhotos", ".SettingsMain", ".SocialMedia"), opened);
    }

    /** Without premium a pick of another class keeps the current one and shows the premium prompt. */
    @Test
    public void classPickerSwitchesTheClassOnlyWithPremium() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        // The picker is child 1 of the first child of the content view, so a change to that layout
        // breaks this lookup.
        Spinner picker = (Spinner) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Position 2 is the third class. Idling the looper runs the selection listener.
        picker.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.prefs.getInt("currentPeriod", 0));
        // Without premium the picker goes back to 0 and the saved currentPeriod stays 0.
        assertEquals(0, picker.getSelectedItemPosition());
        assertEquals(main.getString(R.string.PremiumNeededForMoreClassses),
                LogOverallUITest.alertMessage());

        // commit writes the flag at once, so the next selection sees it.
        main.prefs.edit().putBoolean("hasPremium", true).commit();
        picker.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.prefs.getInt("currentPeriod", 0));
        // screenIntent carries the chosen class to the screens it starts as the currentPeriod
        // extra.
        assertEquals(2, main.screenIntent(LogOverallUI.class).getIntExtra("currentPeriod", 0));
    }
}
