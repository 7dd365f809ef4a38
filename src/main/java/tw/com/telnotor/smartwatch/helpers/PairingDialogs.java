package tw.com.telnotor.smartwatch.helpers;

import android.content.Context;

import tw.com.telnotor.smartwatch.foxter.R;

public abstract class PairingDialogs {
    public static android.support.v7.app.b_2 createPairingDialog(Context context, int theme, int text, android.content.DialogInterface.OnShowListener showListener) {
        final android.support.v7.app.b_2 dialog = new android.support.v7.app.b_2.a_2(context, theme)
            .c(R.layout.dialog_pairing)
            .b(android.R.string.cancel, null)
            .b();
        dialog.setOnShowListener(new DialogListeners.TimeInputShowListener(dialog, text, showListener));
        return dialog;
    }

    public static android.support.v7.app.b_2 createPairingDialog(Context context, int theme, android.content.DialogInterface.OnShowListener showListener) {
        return createPairingDialog(context, theme, R.string.dialog_pairing_message, showListener);
    }

    public static android.support.v7.app.b_2 createPairingAgainDialog(Context context, int theme, android.content.DialogInterface.OnShowListener showListener) {
        return createPairingDialog(context, theme, R.string.dialog_pairing_again_message, showListener);
    }
}
