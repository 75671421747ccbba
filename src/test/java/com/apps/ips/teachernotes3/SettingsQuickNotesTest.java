/*
 * Checks the quick-notes screen opened from SettingsMain's row 3: editing the two titles and, for
 * positive, negative and neutral notes, moving, editing, deleting and adding through each note's
 * popup menu and the add dialog. Results are read back from UserDB. Lists are stored as " ,a,b, ",
 * and a comma typed in a note is stored as "#!". The limit tests check that a full list refuses
 * another note with a message and leaves the stored value unchanged.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.SettingsMainTest.open;
import static com.apps.ips.teachernotes3.SettingsMainTest.openSettings;
import static com.apps.ips.teachernotes3.SettingsMainTest.prefs;
import static com.apps.ips.teachernotes3.SettingsMainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsQuickNotesTest {
    static SettingsQuickNotes openQuickNotes() {
        SettingsMain settings = openSettings();
        return open(settings, rows(settings).get(3), SettingsQuickNotes.class);
    }

    static EditText editText(View view) {
        // The search is depth-first and returns the first EditText found, which save() takes to be
        // the dialog's input.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text into the open dialog and presses Save. */
    static void save(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the latest dialog is used, so the edit or add click must have opened it just
        // before.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a note's menu and picks 0 edit, 1 move up, 2 move down or 3 delete. */
    static void menu(View icon, int item) {
        icon.performClick();
        // The item number is passed as the menu item id, with no flags.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titlesAndEveryKindOfQuickNoteAreEdited() {
        String[] keys = {"quickPNotes", "quickNNotes", "quickNeuNotes"};
        for (String key : keys) prefs().edit().putString(key, " ,A,B,C, ").commit();
        SettingsQuickNotes quick = openQuickNotes();

        quick.positiveEditIcon.performClick();
        save("Stars");
        quick.improvementEditIcon.performClick();
        save("Next, steps");
        assertEquals("Stars", prefs().getString("positiveTitle", ""));
        // A title keeps no comma: "Next, steps" is stored as "Next steps", while a note keeps its
        // comma encoded.
        assertEquals("Next steps", prefs().getString("improvementTitle", ""));

        View[][] icons = {quick.positiveNoteEditIcons, quick.negativeNoteEditIcons, quick.neutralNoteEditIcons};
        View[] adders = {quick.positiveContainer, quick.negativeContainer, quick.neutralContainer};
        for (int i = 0; i < 3; i++) {
            menu(icons[i][0], 2);          // B,A,C
            // icons[i][k] is taken as the icon at position k of the current order, so index 2 is C
            // after the first move.
            menu(icons[i][2], 1);          // B,C,A
            menu(icons[i][0], 0);
            save("Kind, calm");            // Kind, calm,C,A
            menu(icons[i][1], 3);          // Kind, calm,A
            quick.mainFab.performClick();
            adders[i].performClick();
            save("D");
            // Expected: the edited note with its comma encoded as "#!", then A, then the added D.
            assertEquals(" ,Kind#! calm,A,D, ", prefs().getString(keys[i], ""));
        }
    }

    @Test
    public void tenNotesAreTheLimitWithoutPremium() {
        String ten = " ,1,2,3,4,5,6,7,8,9,10, ";
        prefs().edit().putString("quickPNotes", ten).commit();
        SettingsQuickNotes quick = openQuickNotes();
        quick.mainFab.performClick();
        quick.positiveContainer.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(quick.getString(R.string.Maximum10QuickNotes),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(ten, prefs().getString("quickPNotes", ""));

        prefs().edit().putBoolean("hasPremium", true).commit();
        // The screen is opened again after hasPremium is set, so the new instance sees the flag;
        // the eleventh note is then appended.
        quick = openQuickNotes();
        quick.mainFab.performClick();
        quick.positiveContainer.performClick();
        save("11");
        assertEquals(" ,1,2,3,4,5,6,7,8,9,10,11, ", prefs().getString("quickPNotes", ""));
    }

    @Test
    public void fiftyNotesAreTheLimitWithPremium() {
        // " ," then "n," fifty times then " " gives fifty entries in the usual " ,n,...,n, "
        // framing.
        String fifty = " ," + "n,".repeat(50) + " ";
        prefs().edit().putString("quickNNotes", fifty).putBoolean("hasPremium", true).commit();
        SettingsQuickNotes quick = openQuickNotes();
        quick.mainFab.performClick();
        quick.negativeContainer.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(quick.getString(R.string.Maximum50QuickNotes),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(fifty, prefs().getString("quickNNotes", ""));
    }
}
