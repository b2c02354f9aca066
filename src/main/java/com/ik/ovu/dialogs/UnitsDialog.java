/*
 * Lets the user choose metric (0) or imperial (1) units with two radio buttons, marks the
 * currently stored "units" value on open, and passes each choice to UnitsDialogListener.
 * TemperatureDialog treats any value above zero as Fahrenheit.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.settings.SettingsDataHelper;
import com.rey.material.widget.RadioButton;

public class UnitsDialog extends Dialog {

    public interface UnitsDialogListener {
        void onUnitsSet(Dialog dialog, int units);
    }

    RadioButton metricItem;
    RadioButton imperialItem;

    public UnitsDialog(Context context, final UnitsDialogListener unitsDialogListener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_units);
        metricItem = (RadioButton) findViewById(R.id.foreground_metric);
        imperialItem = (RadioButton) findViewById(R.id.foreground_imperial);

        // Anything other than 0 is shown as imperial.
        if (SettingsDataHelper.getData("units") == 0) {
            metricItem.setChecked(true);
        } else {
            imperialItem.setChecked(true);
        }

        metricItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks the other button here so that only one option shows as chosen. Choosing
                // an option does not close the dialog; the listener is given the dialog along with
                // the value.
                imperialItem.setChecked(false);
                unitsDialogListener.onUnitsSet(UnitsDialog.this, 0);
            }
        });

        imperialItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metricItem.setChecked(false);
                unitsDialogListener.onUnitsSet(UnitsDialog.this, 1);
            }
        });
        // Cancel closes the dialog without calling the listener.
        findViewById(R.id.cancel_units).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
