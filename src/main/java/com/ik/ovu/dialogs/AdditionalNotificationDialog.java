/*
 * Shows a picker of six fixed lead times (0, 1, 2, 3, 5 or 8 days) and reports the chosen count to
 * a listener. The constructor inflates the layout, labels the five nonzero options from a
 * localized format string, pre-checks the option matching the incoming value, then gives each
 * option its own click handler. Each handler clears all six buttons through unCheckAll, checks its
 * own, passes its day count to the listener and dismisses the dialog. The cancel view only
 * dismisses, so the listener is not called.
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

public class AdditionalNotificationDialog extends Dialog {

    /**
     * Receives the dialog and the chosen number of days, where 0 means the none option; it is
     * called once per option click, before the dialog is dismissed.
     */
    public interface ContraceptionDialogListener{
        public void onContraceptionSet(Dialog dialog, int days);
    }

    /**
     * Each click handler clears all six of these and then checks its own, so after any click only
     * the clicked one is checked.
     */
    RadioButton none;
    RadioButton day1;
    RadioButton day2;
    RadioButton day3;
    RadioButton day5;
    RadioButton day8;

    public AdditionalNotificationDialog(Context context, final AdditionalNotificationDialog.ContraceptionDialogListener listener, int daysBefore) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_additional_notification);

        none = (RadioButton) findViewById(R.id.foreground_none);
        day1 = (RadioButton) findViewById(R.id.foreground_1);
        day2 = (RadioButton) findViewById(R.id.foreground_2);
        day3 = (RadioButton) findViewById(R.id.foreground_3);
        day5 = (RadioButton) findViewById(R.id.foreground_5);
        day8 = (RadioButton) findViewById(R.id.foreground_8);
        // The day_before resource is used as a format pattern; each label passes the localized
        // form of its day count as the single argument.
        String before = PeriodTracker.getInstance().getResources().getString(R.string.day_before);
        day1.setText(String.format(before, LocaleController.getLocaleDays(1)));
        day2.setText(String.format(before, LocaleController.getLocaleDays(2)));
        day3.setText(String.format(before, LocaleController.getLocaleDays(3)));
        day5.setText(String.format(before, LocaleController.getLocaleDays(5)));
        day8.setText(String.format(before, LocaleController.getLocaleDays(8)));
        // Only 0, 1, 2, 3, 5 and 8 map to a button; default falls through into case 0, so any
        // other value, for example 4 or -1, pre-checks none.
        switch (daysBefore){
            default:
            case 0:
                none.setChecked(true);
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
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps a previously checked option from staying checked alongside
                // the new one, since the check state is set in code here.
                unCheckAll();
                none.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 0);
                dismiss();
            }
        });
        day1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day1.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 1);
                dismiss();
            }
        });
        day2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day2.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 2);
                dismiss();
            }
        });
        day3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day3.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 3);
                dismiss();
            }
        });
        day5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day5.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 5);
                dismiss();
            }
        });
        day8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAll();
                day8.setChecked(true);
                listener.onContraceptionSet(AdditionalNotificationDialog.this, 8);
                dismiss();
            }
        });
        // Cancel leaves the selection unreported: the listener is not called, so the value the
        // caller already holds stays in effect.
        findViewById(R.id.cancel_adnotif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Unchecks all six buttons; every option handler calls it right before checking the clicked
     * option.
     */
    private void unCheckAll(){
        none.setChecked(false);
        day1.setChecked(false);
        day2.setChecked(false);
        day3.setChecked(false);
        day5.setChecked(false);
        day8.setChecked(false);
    }
}
