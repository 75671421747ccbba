/*
 * Wraps an AlertDialog in chainable setup calls and reports the user's choice through one
 * ResultCallback as an int, reusing the dialog's own button constants. The dialog is its own click
 * and cancel listener. The positive button dismisses the dialog and reports BUTTON_POSITIVE, while
 * any cancel reports BUTTON_NEGATIVE. Set the listener and button text before the dialog is shown,
 * since onCreate tints the buttons that exist by then.
 */
package payment.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import payment.resources.ColorResources;

public class PaymentDialog extends AlertDialog implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener {

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    private ResultCallback listener = null;

    public PaymentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static PaymentDialog create(Context context) {
        return new PaymentDialog(context,  android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
    }

    public PaymentDialog withCancelable(boolean cancelable) {
        super.setCancelable(cancelable);

        return this;
    }

    public PaymentDialog setListener(ResultCallback listener) {
        this.listener = listener;

        return this;
    }

    public PaymentDialog setPositiveButtonResource(int resourcesId) {
        String title = (String) getContext().getText(resourcesId);
        return setPositiveButtonText(title);
    }

    public PaymentDialog setPositiveButtonText(String text) {
        // A null text leaves the positive button unset, so the dialog shows no positive button.
        if (text != null) {
            setButton(BUTTON_POSITIVE, text, this);
        }

        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null) {
            listener.onResult(BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case BUTTON_POSITIVE:
                // Without a listener, a positive click does nothing here; with one, the dialog is
                // dismissed before the callback runs.
                if(listener != null) {
                    dismiss();
                    listener.onResult(BUTTON_POSITIVE);
                }
                break;
            case BUTTON_NEGATIVE:
                // cancel() fires onCancel, which passes BUTTON_NEGATIVE to the listener, so both
                // cancel paths report the same code.
                cancel();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The buttons are built in super.onCreate, so tinting them has to come after that call.
        int color = getContext().getResources().getColor(ColorResources.text_accent);
        getButton(BUTTON_POSITIVE).setTextColor(color);
        getButton(BUTTON_NEGATIVE).setTextColor(color);

        // Registering here sends every cancel event to onCancel and on to the listener.
        setOnCancelListener(this);
    }
}
