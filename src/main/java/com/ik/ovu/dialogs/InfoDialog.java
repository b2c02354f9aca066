/*
 * Shows the given message in a dialog without a title, with one OK button that dismisses it;
 * nothing is reported back to the caller.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ik.ovu.R;

public class InfoDialog extends Dialog {
	

	public InfoDialog(Context context, final String message) {
		super(context, R.style.Dialog);

		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);
		
		TextView text = (TextView) findViewById(R.id.info_text);
		text.setText(message);

		findViewById(R.id.info_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();		
			}
		});

	}


}
