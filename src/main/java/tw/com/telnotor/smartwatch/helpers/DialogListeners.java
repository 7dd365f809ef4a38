/*
 * Wires up the hour and minute fields of a time-entry dialog when it is shown, then lets the
 * caller's own show listener run. Typing two hour digits moves focus to the minute field, and
 * clearing the minute field moves it back. Afterwards every ancestor of the message view is set to
 * wrap its content, so the dialog resizes to fit.
 */
package tw.com.telnotor.smartwatch.helpers;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import junit.framework.Assert;

import tw.com.telnotor.smartwatch.foxter.R;

public interface DialogListeners {
    class TimeInputShowListener implements android.content.DialogInterface.OnShowListener {
        private final android.support.v7.app.AlertDialog dialog;
        private final int messageRes;
        private final android.content.DialogInterface.OnShowListener userListener;

        public TimeInputShowListener(android.support.v7.app.AlertDialog dialog,
                                     int messageRes,
                                     android.content.DialogInterface.OnShowListener userListener) {
            super();

            this.dialog = dialog;
            this.messageRes = messageRes;
            this.userListener = userListener;
        }

        @Override
        public void onShow(android.content.DialogInterface dialogInterface) {
            AppCompatTextView message = dialog.findViewById(R.id.message);
            AppCompatEditText hourInput = dialog.findViewById(R.id.input_hour);
            AppCompatEditText minuteInput = dialog.findViewById(R.id.input_minute);

            // The layout must contain these three ids; junit's Assert throws if any of them is
            // missing.
            Assert.assertNotNull(message);
            Assert.assertNotNull(hourInput);
            Assert.assertNotNull(minuteInput);

            message.setText(messageRes);

            hourInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Two hour digits move focus on, and on every change the minute field's cursor
                    // is placed at its end.
                    if (editable.length() == 2)
                        minuteInput.requestFocus();

                    minuteInput.setSelection(minuteInput.getText().length());
                }
            });
            minuteInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Emptying the minute field hands focus back to the hour field, with its
                    // cursor at the end.
                    if (editable.length() == 0)
                        hourInput.requestFocus();

                    hourInput.setSelection(hourInput.getText().length());
                }
            });

            // Runs after the watchers are attached and must not be null.
            userListener.onShow(dialog);

            Assert.assertNotNull(message);
            View current = message;
            // Climbs from the message view toward the root, setting each ancestor's height to
            // WRAP_CONTENT. The root view's parent is not a View, so the cast fails there and the
            // loop stops at the topmost View, which then gets requestLayout.
            while (true) {
                ViewParent parent = current.getParent();
                if (parent == null)
                    break;

                try {
                    current = (View) parent;
                } catch (ClassCastException e) {
                    break;
                }

                current.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                if (current.getParent() == null)
                    break;
            }
            current.requestLayout();
        }
    }
}
