/*
 * Offers two radio choices, screen (code 0) and notification (code 1), and preselects the one
 * matching the given type. A click unchecks the other button, reports the code to the listener and
 * then dismisses the dialog. Cancel dismisses without reporting.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.rey.material.widget.RadioButton;

public class NotificationTypeDialog extends Dialog {

	RadioButton screenItem;
	RadioButton notifItem;

	public NotificationTypeDialog(Context context, int type,
			final DialogListener dialogListener) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notificayion_type);

		screenItem = (RadioButton) findViewById(R.id.foreground_screen);
		notifItem = (RadioButton) findViewById(R.id.foreground_notif);

		// 0 is the screen type, anything else the notification type
		switch (type) {
		case 0:
			screenItem.setChecked(true);
			break;

		default:
			// Any type other than 0, such as 2 or -1, preselects notification, and clicking it
			// then reports 1.
			notifItem.setChecked(true);
			break;
		}

		screenItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notifItem.setChecked(false);
				// Unlike ContraceptionDialog, a choice here closes the dialog itself once the
				// listener returns.
				dialogListener.onTypeSet(NotificationTypeDialog.this,
						0);
				dismiss();
			}
		});

		notifItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenItem.setChecked(false);
				dialogListener.onTypeSet(NotificationTypeDialog.this,
						1);
				dismiss();
			}
		});

		findViewById(R.id.cancel_notif).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

	}

	public interface DialogListener {
		public void onTypeSet(Dialog dialog, int type);
	}

}
