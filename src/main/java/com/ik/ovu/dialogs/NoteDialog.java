/*
 * Edits a note in a ProEditText that starts with the given text, with the cursor at its end. The
 * keyboard Done action and the add button both hide the keyboard and pass the current text to the
 * listener without closing the dialog. Clear empties the field and reports "" the same way.
 * Cancel, and any touch that reaches the dialog itself, hide the keyboard and dismiss without
 * reporting. onCreate toggles the keyboard when the dialog is created.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.views.ProEditText;

public class NoteDialog extends Dialog {

	ProEditText mEdit;
	Context mContext;

	public NoteDialog(Context context, String text,
			final NoteDialogListener dayListener) {
		super(context, R.style.Dialog);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_note);

		mEdit = (ProEditText) findViewById(R.id.note_text);
		mEdit.setText(text);
		// text must be non-null, since its length is read here; an empty note puts the cursor at
		// 0.
		mEdit.setSelection(text.length());
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager input = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
					dayListener.onNoteSet(NoteDialog.this, mEdit.getText()
							.toString());
				}
				// Returning false leaves the action unconsumed, so the editor still applies its
				// default handling.
				return false;
			}
		});

		findViewById(R.id.note_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InputMethodManager input = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
						dismiss();
					}
				});

		findViewById(R.id.note_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager input = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
				// The dialog stays open after a save; closing it is left to the listener.
				dayListener.onNoteSet(NoteDialog.this, mEdit.getText()
						.toString());
			}
		});

		findViewById(R.id.note_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						InputMethodManager input = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);

						// Reports "" through the same listener call that a save uses.
						mEdit.setText("");
						dayListener.onNoteSet(NoteDialog.this, mEdit.getText()
								.toString());
					}

				});

	}

	/**
	 * Receives touches that no view inside the dialog handled. Any such touch hides the keyboard
	 * and dismisses the dialog, and returning true marks the event as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager input = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		dismiss();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdit, 0);
		// toggleSoftInput flips the keyboard state, using SHOW_FORCED when it opens the keyboard.
		// It runs before super.onCreate.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		super.onCreate(savedInstanceState);
	}

	public interface NoteDialogListener {
		void onNoteSet(Dialog dialog, String text);

	}

}
