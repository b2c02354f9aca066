/*
 * Lets the user pick how many times a notification repeats, from six fixed counts: 0, 1, 2, 3, 5
 * and 8. The constructor labels each radio button, checks the one matching the current count, and
 * wires each button to report its count to the listener and close the dialog. The cancel button
 * closes without reporting, so the caller keeps its previous count.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.utils.LocaleController;
import com.rey.material.widget.RadioButton;

public class RepeatNotificationDialog extends Dialog {

    RadioButton times0;
    RadioButton times1;
    RadioButton times2;
    RadioButton times3;
    RadioButton times5;
    RadioButton times8;

    /**
     * Receives the dialog and the chosen repeat count, one of 0, 1, 2, 3, 5 or 8.
     */
    public interface DialogListener {
        public void onRepeatSet(Dialog dialog, int value);
    }

    public RepeatNotificationDialog(Context context, final DialogListener listener,
                                    int repeatTimes) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_repeat_notification);

        // Field and id suffixes follow the values they stand for, e.g. times5 is foreground_5 and
        // reports 5.
        times0 = (RadioButton) findViewById(R.id.foreground_0);
        times1 = (RadioButton) findViewById(R.id.foreground_1);
        times2 = (RadioButton) findViewById(R.id.foreground_2);
        times3 = (RadioButton) findViewById(R.id.foreground_3);
        times5 = (RadioButton) findViewById(R.id.foreground_5);
        times8 = (RadioButton) findViewById(R.id.foreground_8);

        // Zero is labelled with the app's "no" string from the application-wide resources. The
        // other counts are labelled through LocaleController.getLocaleTimes.
        times0.setText(PeriodTracker.getInstance().getResources().getString(R.string.no));
        times1.setText(LocaleController.getLocaleTimes(1));
        times2.setText(LocaleController.getLocaleTimes(2));
        times3.setText(LocaleController.getLocaleTimes(3));
        times5.setText(LocaleController.getLocaleTimes(5));
        times8.setText(LocaleController.getLocaleTimes(8));


        // Only the six listed counts check a button. Any other value, such as 4, opens the dialog
        // with every button unchecked.
        switch (repeatTimes) {
            case 0:
                times0.setChecked(true);
                break;
            case 1:
                times1.setChecked(true);
                break;
            case 2:
                times2.setChecked(true);
                break;
            case 3:
                times3.setChecked(true);
                break;
            case 5:
                times5.setChecked(true);
                break;
            case 8:
                times8.setChecked(true);
                break;
        }

        // Each button unchecks all six, checks itself, reports its count, then dismisses.
        // listener must not be null.
        times0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times0.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 0);
                dismiss();
            }
        });
        times1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times1.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 1);
                dismiss();
            }
        });
        times2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times2.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 2);
                dismiss();
            }
        });
        times3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times3.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 3);
                dismiss();
            }
        });
        times5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times5.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 5);
                dismiss();
            }
        });
        times8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                times8.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 8);
                dismiss();
            }
        });

        // Closes without calling the listener, so the current repeat count is left unchanged.
        findViewById(R.id.cancel_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Clears all six buttons, so the button a click handler checks right after is the only one
     * left on.
     */
    private void unCheckAll() {
        times0.setChecked(false);
        times1.setChecked(false);
        times2.setChecked(false);
        times3.setChecked(false);
        times5.setChecked(false);
        times8.setChecked(false);
    }
}
