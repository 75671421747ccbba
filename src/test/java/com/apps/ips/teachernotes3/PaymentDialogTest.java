/*
 * Checks a PaymentDialog built from the application context, and the generated resource classes:
 * one test records which button ids reach the listener, the other compares a color, a string and a
 * raw id's entry name against R.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import payment.dialog.PaymentDialog;
import payment.resources.ColorResources;
import payment.resources.StringResources;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogTest {
    @Test
    public void reportsPositiveAndNegativeButtons() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> results = new ArrayList<>();
        PaymentDialog dialog = PaymentDialog.create(context)
                .setPositiveButtonResource(StringResources.dlg_msg_payment_success)
                .setListener(results::add);
        // The dialog is passed as its own click listener for the negative button, so a negative
        // click reaches setListener the same way the positive one does; results must end up
        // holding the positive id, then the negative id.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", dialog);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any click handling posted there before the dialog is shown
        // again for the second click.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), results);
    }

    @Test
    public void numberedResourceIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getColor(R.color.text_accent), context.getColor(ColorResources.text_accent));
        assertEquals("text_accent", context.getResources().getResourceEntryName(2131099872));
        assertEquals(context.getString(R.string.dlg_msg_payment_success),
                context.getString(StringResources.dlg_msg_payment_success));
    }
}
