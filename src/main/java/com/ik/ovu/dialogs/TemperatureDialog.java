/*
 * Shows a two-wheel picker for a body temperature given in Celsius, one wheel for whole degrees
 * and one for tenths, and reports the chosen value through TemperatureDialogListener. When the
 * stored "units" setting is above zero, the start value is converted to Fahrenheit and the degree
 * wheel shows 104 down to 95 instead of 40 down to 35. The wheel indexes are mapped back to text
 * through the same string arrays used for display, so the wheels and getInd must keep those arrays
 * in matching descending order.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.views.NumberPicker;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TemperatureDialog extends Dialog {
    public interface TemperatureDialogListener {
        void onTemperatureSet(Dialog dialog, double temp);
    }

    TextView title;
    /**
     * Read once when the dialog is built, so a change to the setting only affects dialogs created
     * afterwards.
     */
    boolean isFahrenheit = SettingsDataHelper.getData("units") > 0;

    public TemperatureDialog(Context context, double temp, final TemperatureDialogListener dayListener) {
        super(context, R.style.Dialog);
        // The start value must be in Celsius; 35 and 41 are accepted, but 41 has no entry on the
        // Celsius wheel and ends up at 40.
        if (temp < 35 || temp > 41) {
            throw new IllegalArgumentException();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_temperature_picker);
        title = (TextView) findViewById(R.id.temperature_title);
        title.setText(R.string.temperature);
        final String[] degreeValues;
        final NumberPicker npDegrees = (NumberPicker) findViewById(R.id.numberPicker);
        if (isFahrenheit) {
            // Worked example: 37.0 °C gives 32 + 66.6 = 98.6, which is then kept at two decimals,
            // rounding up, and passed to LightConvertor.round with 1.
            temp = LightConvertor.round(new BigDecimal(32 + temp * 9 / 5).setScale(2, RoundingMode.UP).doubleValue(), 1);

            degreeValues = new String[10];
            for (int i = 104, j = 0; i > 94; i--, j++) {
                degreeValues[j] = Integer.toString(i);
            }
           npDegrees.setDisplayedValues(degreeValues);

        } else {
            degreeValues = new String[6];
            for (int i = 40, j = 0; i > 34; i--, j++) {
                degreeValues[j] = Integer.toString(i);
            }
            npDegrees.setDisplayedValues(degreeValues);
        }
        npDegrees.setMinValue(0);
        npDegrees.setMaxValue(degreeValues.length - 1);
        // Whole degrees are truncated, so 36.6 gives "36", which is index 4 in
        // {40,39,38,37,36,35}; a value with no entry falls back to index 0.
        npDegrees.setValue(getInd((int) temp, degreeValues));
        npDegrees.setFocusable(true);
        npDegrees.setFocusableInTouchMode(true);
        final NumberPicker npTenths = (NumberPicker) findViewById(R.id.numberPicker1);

        final String[] tenthValues = new String[10];
        for (int i = 9, j = 0; i >= 0; i--, j++) {
            tenthValues[j] = Integer.toString(i);
        }
        npTenths.setDisplayedValues(tenthValues);
        npTenths.setMinValue(0);
        npTenths.setMaxValue(tenthValues.length - 1);
        // For 36.6 the tenths are Math.round(0.6 * 10) = 6, which is index 3 because the wheel
        // runs from 9 down to 0.
        npTenths.setValue(getInd((int) Math.round(temp % 1 * 10), tenthValues));
        npTenths.setFocusable(true);
        npTenths.setFocusableInTouchMode(true);

        findViewById(R.id.temperature_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Built from the displayed strings, so the value is in the displayed unit,
                // Fahrenheit when isFahrenheit. The dialog stays open after this.
                String res = degreeValues[npDegrees.getValue()] + "." + tenthValues[npTenths.getValue()];
                dayListener.onTemperatureSet(TemperatureDialog.this, Double.parseDouble(res));
            }
        });

        findViewById(R.id.temperature_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                TemperatureDialog.this.dismiss();
            }
        });
        findViewById(R.id.temperature_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 0 stands for a cleared value here, and unlike the add button this one also
                // closes the dialog.
                dayListener.onTemperatureSet(TemperatureDialog.this, 0);
                TemperatureDialog.this.dismiss();
            }
        });
    }


    /**
     * Matches on the decimal string form of value and returns the first matching index, or 0 when
     * no entry matches.
     */
    private int getInd(int value, String[] array) {
        for (int i = 0; i < array.length; i++)
            if (array[i].equals("" + value)) return i;
        return 0;
    }

}
