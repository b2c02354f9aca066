/*
 * Lets the user pick a repeat interval in minutes from six fixed choices: 1, 5, 15, 30, 60 and 90.
 * The constructor labels each radio button, checks the one matching the current value, and wires
 * each button to report its value to the listener and close the dialog. The cancel button closes
 * without reporting, so the caller keeps its previous interval. The title text comes from the
 * caller.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.utils.LocaleController;
import com.rey.material.widget.RadioButton;

public class RepeatIntervalDialog extends Dialog {

    RadioButton rb1;
    RadioButton rb2;
    RadioButton rb3;
    RadioButton rb4;
    RadioButton rb5;
    RadioButton rb6;

    /**
     * Receives the dialog and the chosen interval in minutes, one of 1, 5, 15, 30, 60 or 90.
     */
    public interface DialogListener {
        public void onIntervalSet(Dialog dialog, int value);
    }

    public RepeatIntervalDialog(Context context, final DialogListener listener,
                                int repeatInterval, String title) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_repeat_interval);
        TextView name = (TextView) findViewById(R.id.repeat_title);
        name.setText(title);
        rb1 = (RadioButton) findViewById(R.id.foreground_1);
        rb2 = (RadioButton) findViewById(R.id.foreground_2);
        rb3 = (RadioButton) findViewById(R.id.foreground_3);
        rb4 = (RadioButton) findViewById(R.id.foreground_4);
        rb5 = (RadioButton) findViewById(R.id.foreground_5);
        rb6 = (RadioButton) findViewById(R.id.foreground_6);
        // The hour word comes from the application-wide resources, while the minute labels come
        // from LocaleController.getLocaleMinutes.
        String hour = PeriodTracker.getInstance().getResources().getString(R.string.hour);

        rb1.setText(LocaleController.getLocaleMinutes(1));
        rb2.setText(LocaleController.getLocaleMinutes(5));
        rb3.setText(LocaleController.getLocaleMinutes(15));
        rb4.setText(LocaleController.getLocaleMinutes(30));
        // The labels for 60 and 90 minutes are built from the hour word. 90 reads as "1 ", the
        // hour word, a space, and the 30-minute label.
        rb5.setText("1 " + hour);
        rb6.setText("1 " + hour + " " + LocaleController.getLocaleMinutes(30));

        // Only the six listed values check a button. Any other value, such as 45, opens the dialog
        // with no button checked.
        switch (repeatInterval) {
            case 1:
                rb1.setChecked(true);
                break;
            case 5:
                rb2.setChecked(true);
                break;
            case 15:
                rb3.setChecked(true);
                break;
            case 30:
                rb4.setChecked(true);
                break;
            case 60:
                rb5.setChecked(true);
                break;
            case 90:
                rb6.setChecked(true);
                break;
        }
        // Every button unchecks all six first so that at most one stays checked. It then reports
        // its value and dismisses. listener must not be null.
        rb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb1.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 1);
                dismiss();
            }
        });
        rb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb2.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 5);
                dismiss();
            }
        });
        rb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb3.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 15);
                dismiss();
            }
        });
        rb4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb4.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 30);
                dismiss();
            }
        });
        rb5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb5.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 60);
                dismiss();
            }
        });
        rb6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                rb6.setChecked(true);
                listener.onIntervalSet(RepeatIntervalDialog.this, 90);
                dismiss();
            }
        });

        // Closes without calling the listener, so the current interval is left unchanged.
        findViewById(R.id.cancel_repeat_interval).setOnClickListener(new View.OnClickListener() {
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
        rb1.setChecked(false);
        rb2.setChecked(false);
        rb3.setChecked(false);
        rb4.setChecked(false);
        rb5.setChecked(false);
        rb6.setChecked(false);
    }
}
