/*
 * Shows a picker of four color schemes numbered 0 to 3 and labels each option from the colors
 * string array. It checks the option matching the stored setting and reports each click through
 * ColorDialogListener; Cancel dismisses without reporting.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.settings.SettingsDataHelper;
import com.rey.material.widget.RadioButton;

public class ColorSchemeDialog extends Dialog {

    /**
     * Four option buttons, kept in the same 0 to 3 order as their index in R.array.colors, the
     * switch below and the listener calls.
     */
    RadioButton magenta, blue, orange, green;

    public ColorSchemeDialog(Context context, final ColorDialogListener colorDialogListener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_scheme);

        magenta = (RadioButton) findViewById(R.id.rb_magenta);
        blue = (RadioButton) findViewById(R.id.rb_blue);
        orange = (RadioButton) findViewById(R.id.rb_orange);
        green = (RadioButton) findViewById(R.id.rb_green);

        // Each label reads the array again by index, so R.array.colors must have at least four
        // entries or this throws ArrayIndexOutOfBoundsException.
        magenta.setText(context.getResources().getStringArray(R.array.colors)[0]);
        blue.setText(context.getResources().getStringArray(R.array.colors)[1]);
        orange.setText(context.getResources().getStringArray(R.array.colors)[2]);
        green.setText(context.getResources().getStringArray(R.array.colors)[3]);

        // Any stored value outside 0 to 3 falls to default and checks magenta, the same as 0.
        switch (SettingsDataHelper.getColorScheme()){
            case 0:
                magenta.setChecked(true);
                break;
            case 1:
                blue.setChecked(true);
                break;
            case 2:
                orange.setChecked(true);
                break;
            case 3:
                green.setChecked(true);
                break;
            default:
                magenta.setChecked(true);
                break;
        }

        magenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler unchecks the other three itself, keeping one option checked without
                // relying on any grouping of the buttons.
                blue.setChecked(false);
                orange.setChecked(false);
                green.setChecked(false);

                // Reports the choice without dismissing the dialog or saving the value; the
                // listener gets the dialog and scheme number 0.
                colorDialogListener.onColorSchemeSet(ColorSchemeDialog.this, 0);
            }
        });

        blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                magenta.setChecked(false);
                orange.setChecked(false);
                green.setChecked(false);

                colorDialogListener.onColorSchemeSet(ColorSchemeDialog.this, 1);
            }
        });

        orange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                magenta.setChecked(false);
                blue.setChecked(false);
                green.setChecked(false);

                colorDialogListener.onColorSchemeSet(ColorSchemeDialog.this, 2);
            }
        });

        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                magenta.setChecked(false);
                blue.setChecked(false);
                orange.setChecked(false);

                colorDialogListener.onColorSchemeSet(ColorSchemeDialog.this, 3);
            }
        });

        findViewById(R.id.cancel_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without calling the listener, so no choice is reported.
                dismiss();
            }
        });
    }

    /**
     * Receives the dialog and the picked scheme number: 0 magenta, 1 blue, 2 orange, 3 green, as
     * sent by the handlers above.
     */
    public interface ColorDialogListener{
        void onColorSchemeSet(Dialog dialog, int colorScheme);
    }
}
