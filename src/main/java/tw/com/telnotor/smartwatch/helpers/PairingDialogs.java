/*
 * Builds the pairing dialog from the dialog_pairing layout with only a Cancel button. It attaches
 * TimeInputShowListener, so the message text and the hour and minute inputs are set up when the
 * dialog shows. The two short overloads only choose which message resource to display.
 */
package tw.com.telnotor.smartwatch.helpers;

import android.content.Context;

import tw.com.telnotor.smartwatch.foxter.R;

public abstract class PairingDialogs {
    public static android.support.v7.app.AlertDialog createPairingDialog(Context context, int theme, int text, android.content.DialogInterface.OnShowListener showListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context, theme)
            .setView(R.layout.dialog_pairing)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // The listener needs the dialog itself to find its views, so it is set after create().
        dialog.setOnShowListener(new DialogListeners.TimeInputShowListener(dialog, text, showListener));
        return dialog;
    }

    public static android.support.v7.app.AlertDialog createPairingDialog(Context context, int theme, android.content.DialogInterface.OnShowListener showListener) {
        return createPairingDialog(context, theme, R.string.dialog_pairing_message, showListener);
    }

    public static android.support.v7.app.AlertDialog createPairingAgainDialog(Context context, int theme, android.content.DialogInterface.OnShowListener showListener) {
        return createPairingDialog(context, theme, R.string.dialog_pairing_again_message, showListener);
    }
}
