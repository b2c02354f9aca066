package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.utils.LocaleController;
import com.rey.material.widget.RadioButton;

/**
 * Chooses how many times a notification repeats: 0, 1, 2, 3, 5 or 8. 0 is labelled with the "no"
 * string.
 */
public class RepeatNotificationDialog extends Dialog {

    RadioButton day0;
    RadioButton day1;
    RadioButton day2;
    RadioButton day3;
    RadioButton day5;
    RadioButton day8;

    public interface DialogListener {
        public void onRepeatSet(Dialog dialog, int value);
    }

    public RepeatNotificationDialog(Context context, final DialogListener listener,
                                    int repeatTimes) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_repeat_notification);

        // Field and id suffixes follow the values they stand for, e.g. day5 is foreground_5 and
        // reports 5.
        day0 = (RadioButton) findViewById(R.id.foreground_0);
        day1 = (RadioButton) findViewById(R.id.foreground_1);
        day2 = (RadioButton) findViewById(R.id.foreground_2);
        day3 = (RadioButton) findViewById(R.id.foreground_3);
        day5 = (RadioButton) findViewById(R.id.foreground_5);
        day8 = (RadioButton) findViewById(R.id.foreground_8);

        day0.setText(PeriodTracker.getInstance().getResources().getString(R.string.no));
        day1.setText(LocaleController.getLocaleTimes(1));
        day2.setText(LocaleController.getLocaleTimes(2));
        day3.setText(LocaleController.getLocaleTimes(3));
        day5.setText(LocaleController.getLocaleTimes(5));
        day8.setText(LocaleController.getLocaleTimes(8));


        // Preselects the button for repeatTimes; values such as 4 or 6 leave none checked. These
        // cases must match the values the click handlers report.
        switch (repeatTimes) {
            case 0:
                day0.setChecked(true);
                break;
            case 1:
                day1.setChecked(true);
                break;
            case 2:
                day2.setChecked(true);
                break;
            case 3:
                day3.setChecked(true);
                break;
            case 5:
                day5.setChecked(true);
                break;
            case 8:
                day8.setChecked(true);
                break;
        }

        // Each button unchecks all six, checks itself, reports its count, then dismisses.
        // listener must not be null.
        day0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day0.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 0);
                dismiss();
            }
        });
        day1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day1.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 1);
                dismiss();
            }
        });
        day2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day2.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 2);
                dismiss();
            }
        });
        day3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day3.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 3);
                dismiss();
            }
        });
        day5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day5.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 5);
                dismiss();
            }
        });
        day8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day8.setChecked(true);
                listener.onRepeatSet(RepeatNotificationDialog.this, 8);
                dismiss();
            }
        });

        // Cancel closes the dialog without calling the listener, so the caller keeps its previous
        // count.
        findViewById(R.id.cancel_repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Keeps at most one button checked, since every click handler calls it before checking its own
     * button.
     */
    private void unCheckAll() {
        day0.setChecked(false);
        day1.setChecked(false);
        day2.setChecked(false);
        day3.setChecked(false);
        day5.setChecked(false);
        day8.setChecked(false);
    }
}
