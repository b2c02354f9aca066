/*
 * Edits the email address held in the setup object. An empty field or the clear button blanks the
 * address and posts a SetupPinEvent on the bus. An unchanged address just closes the dialog. A new
 * valid address is saved and reported, and when the network is up a first message is sent to it in
 * the background through GMailSender. When the window detaches with no stored address, a
 * WarningEmailDialog is shown, and its OK reports the value "CLOSE_DIALOG" to the listener.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.R;
import com.ik.ovu.events.SetupPinEvent;
import com.ik.ovu.gmailsender.GMailSender;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.Utils;

/**
 * dialog for add and delete email
 * 
 */
public class EmailDialog extends Dialog {

	/**
	 * Sender account for the background message; if either value is empty, doInBackground sends
	 * nothing.
	 */
	private static String EMAIL_FROM = "sender@mailer.example";
	private static String PASS_FROM = "YOUR_PASSWORD";

	private Context mContext;
	private EditText mEdit;

	EmailDialogListener listener;
	Context context;

	/**
	 * Last toast shown, kept so showToast can cancel it before showing another.
	 */
	private Toast toast = null;

	/**
	 * Setup object from PeriodHelper; this dialog reads and writes its email field directly.
	 */
	private SetupCycle setupCycle;
	
	/**
	 * Set only when an address is confirmed. It is checked when the window detaches, to decide
	 * whether to warn.
	 */
	private boolean isSaveClicked = false;

	public EmailDialog(Context context, final EmailDialogListener emailListener) {
		super(context, R.style.Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_email);
		mContext = context;
		setupCycle = PeriodHelper.getSetup();

		mEdit = (EditText) findViewById(R.id.email_et);
		listener = emailListener;
		this.context = context;

		if (setupCycle.email.length() > 0) {
			mEdit.setText(setupCycle.email);
		}
		findViewById(R.id.email_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty field removes the stored address: the listener gets "", and a
				// SetupPinEvent is posted on the bus.
				if (mEdit.getText().length() == 0) {
					emailListener.onEmailSet(EmailDialog.this, "");
					setupCycle.email = "";
					BusProvider.getInstance().post(new SetupPinEvent());
					dismiss();
					return;
				}
				// in case when user presses "Done" button with same address
				// just dismiss dialog
				if (setupCycle.email.equals(mEdit.getText().toString())) {
					isSaveClicked = true;
					emailListener.onEmailSet(EmailDialog.this,
							mEdit.getText().toString());
					InputMethodManager input = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
					dismiss();
				} else if (Utils.isValidEmail(mEdit.getText().toString())) {
					setupCycle.email = mEdit.getText().toString();
					L.log("mEdit.getText()", mEdit.getText().toString());
					isSaveClicked = true;
					emailListener.onEmailSet(EmailDialog.this,
							mEdit.getText().toString());
					InputMethodManager input = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
					dismiss();
					// Without a connection the address is still saved; only the message is
					// skipped, and a long toast says so.
					if (!Utils.isNetworkAvailable()) {
						showToast(R.string.inet_off, Toast.LENGTH_LONG);
					} else {
						new sendMessageTask().execute();
					}
				} else {
					// An invalid address leaves the dialog open with the text still in the field.
					showToast(R.string.email_not_valid, Toast.LENGTH_SHORT);
				}

			}
		});

		findViewById(R.id.email_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		findViewById(R.id.email_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mEdit.setText("");
						// If the stored address is empty or a single character, clear only empties
						// the field and keeps the dialog open, because this check needs a length
						// above 1.
						if (setupCycle.email.length() > 1) {
							emailListener.onEmailSet(EmailDialog.this, "");
							setupCycle.email = "";
							BusProvider.getInstance().post(
									new SetupPinEvent());
							InputMethodManager input = (InputMethodManager) mContext
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							input.hideSoftInputFromWindow(
									mEdit.getWindowToken(), 0);
							dismiss();
						}
					}

				});

		findViewById(R.id.bg_email).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	@Override
	public void onDetachedFromWindow() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		// warn only if no email was saved and none was set before
		if (((mEdit.getText().length() == 0) || !isSaveClicked) && (setupCycle.email.isEmpty())) {
			// The warning's OK sends "CLOSE_DIALOG" rather than an address, so the listener gets a
			// value that differs from any address set here.
			WarningEmailDialog warningDialog = new WarningEmailDialog(context,
					new WarningEmailDialog.WarningEmailDialogListener() {
						public void onOkClick() {
							listener.onEmailSet(EmailDialog.this,
									"CLOSE_DIALOG");
							dismiss();
						}
					});
			warningDialog.setCanceledOnTouchOutside(true);
			dismiss();
			warningDialog.show();
		} else {
			dismiss();
		}

		super.onDetachedFromWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The focus listener is attached before super.onCreate. Focusing the field asks the window
		// to keep the soft keyboard visible.
		mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}

		});
		super.onCreate(savedInstanceState);
	}

	public interface EmailDialogListener {
		void onEmailSet(Dialog dialog, String email);
	}

	/**
	 * Cancelling the earlier toast first means repeated taps, such as several invalid addresses in
	 * a row, show one current toast instead of a queue.
	 */
	private void showToast(int message, int length) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(mContext, message, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Sends the first message off the UI thread. The outcome is passed through the two flags to
	 * onPostExecute, which runs on the UI thread and shows the toast.
	 */
	class sendMessageTask extends AsyncTask<Void, Void, Void> {

		boolean isMsgSent;
		boolean isSendFailed;

		@Override
		protected void onPreExecute() {
			isMsgSent = false;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String emailTo = setupCycle.email;
			String emailFrom = EMAIL_FROM;
			String passFrom = PASS_FROM;

			// If either credential is empty, nothing is sent and both flags stay false, so no
			// toast appears.
			if (!TextUtils.isEmpty(emailFrom) && !TextUtils.isEmpty(passFrom)) {
				try {
					GMailSender sender = new GMailSender(emailFrom, passFrom);
					sender.sendMail("Ovu - Period Tracker",
							getContext()
									.getString(R.string.email_text_first),
							emailFrom, emailTo);
					isMsgSent = true;
				} catch (Exception e) {
					Log.e("SendMail", e.getMessage(), e);
					isMsgSent = false;
					// the toast is shown on the UI thread in onPostExecute
					isSendFailed = true;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void message) {
			super.onPostExecute(message);
			// Success shows a confirmation; a caught failure shows the error toast.
			if (isMsgSent)
				showToast(R.string.email_text_toast, Toast.LENGTH_SHORT);
			else if (isSendFailed)
				showToast(R.string.email_sending_faild, Toast.LENGTH_SHORT);
		}

	}

}
