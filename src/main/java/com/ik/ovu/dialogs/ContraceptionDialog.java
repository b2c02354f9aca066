/*
 * Shows three radio buttons for pills, ring and patch, checks the one matching the given type
 * code, and reports a click to the listener as code 1, 2 or 3. Each click handler unchecks the
 * other two buttons itself. A choice does not close the dialog; only the cancel button calls
 * dismiss here, so closing after a choice is left to the listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.rey.material.widget.RadioButton;

public class ContraceptionDialog extends Dialog {

	/**
	 * Kept as fields so each click handler can uncheck the other two buttons.
	 */
	RadioButton pillsItem;
	RadioButton ringItem;
	RadioButton patchItem;

	public ContraceptionDialog(Context context,
			final ContraceptionDialogListener listener, int contraceptionType) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_contaception);

		pillsItem = (RadioButton) findViewById(R.id.foreground_pills);
		ringItem = (RadioButton) findViewById(R.id.foreground_ring);
		patchItem = (RadioButton) findViewById(R.id.foreground_patch);

		// 0 and 1 both select pills, 2 is the ring, 3 the patch
		switch (contraceptionType) {
		case 0:
		case 1:
			pillsItem.setChecked(true);
			break;

		case 2:
			ringItem.setChecked(true);
			break;

		case 3:
			patchItem.setChecked(true);
			break;
		}

		// Pills report code 1, not 0, even though a code of 0 also preselects pills above.
		pillsItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ringItem.setChecked(false);
				patchItem.setChecked(false);
				listener.onContraceptionSet(ContraceptionDialog.this,
						1);

			}
		});

		ringItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pillsItem.setChecked(false);
				patchItem.setChecked(false);
				listener.onContraceptionSet(ContraceptionDialog.this,
						2);

			}
		});
		patchItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pillsItem.setChecked(false);
				ringItem.setChecked(false);
				listener.onContraceptionSet(ContraceptionDialog.this,
						3);

			}
		});

		findViewById(R.id.cancel_contraception).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

	}

	/**
	 * Receives the dialog along with the chosen code, since choosing an item does not dismiss it.
	 */
	public interface ContraceptionDialogListener {
		public void onContraceptionSet(Dialog dialog, int contraceptionType);
	}

}
