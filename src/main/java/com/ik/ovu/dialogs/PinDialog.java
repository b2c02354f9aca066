/*
 * Locks the screen behind a four-digit PIN and offers recovery by mail. The constructor loads the
 * stored setup, and a text watcher on the entry field compares each four-character input with the
 * saved PIN. A match notifies the listener, hides the keyboard, dismisses and posts a
 * SetupPinEvent; a mismatch clears the field. When the setup has an email, a recovery link starts
 * sendMessageTask with a new random PIN, and only after a successful send does the task store that
 * PIN and start a two-minute countdown that hides the link. onSaveInstanceState resets the field
 * and texts and decides again whether the link is shown.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.events.SetupPinEvent;
import com.ik.ovu.gmailsender.GMailSender;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.utils.Utils;
import com.ik.ovu.views.ProTextView;

import java.sql.SQLException;

public class PinDialog extends Dialog {
    private Context mContext;
    private EditText mEdit;

    TextView hint;
    TextView forgotPass;

    /**
     * Cancelled before a new one is created, so at most one countdown writes to the timer view at
     * a time.
     */
    CountDownTimer countDownTimer = null;
    private SetupCycle setupCycle;
    private ProgressDialog progressDialog;
    /**
     * Latest mail task. A new request cancels the previous one, and a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so an older random PIN cannot be saved after a newer
     * request.
     */
    private AsyncTask sendMail;
    /**
     * False while the two-minute countdown runs. onSaveInstanceState reads it to keep the recovery
     * link hidden until onFinish sets it back to true.
     */
    private boolean isReestablishEnabled = true;
    /**
     * Kept so that showToast can cancel the toast still on screen before showing the next one.
     */
    private Toast toast;
    /**
     * When true, Back also sends the user to the home screen.
     */
    private boolean isCloseAll;

    public PinDialog(Context context, int theme, boolean isCloseAll, final PinDialogListener listener) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);

        // Colors the status and navigation bars from the theme's statusBarColor attribute.
        // resolveAttribute follows references, and resourceId is then passed to getColor, so the
        // attribute must point to a color resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.statusBarColor, typedValue, true);
            window.setStatusBarColor(ContextCompat.getColor(getContext(), typedValue.resourceId));
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), typedValue.resourceId));
        }

        mContext = context;
        this.isCloseAll = isCloseAll;

        // May be null. In that case the constructor returns at the check below, before the
        // recovery link or the entry field's listeners are set up.
        setupCycle = PeriodHelper.getSetup();

        progressDialog = new ProgressDialog(getContext());
        hint = (TextView) findViewById(R.id.hint);
        forgotPass = (TextView) findViewById(R.id.recovery_hint);
        forgotPass.setPaintFlags(forgotPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The window of the progress dialog shown during sending gets no dimming and the
        // blur-behind flag.
        Window window = progressDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.dimAmount = 0.0f;
        progressDialog.getWindow().setAttributes(wlp);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // This early return leaves mEdit null and the field without its watcher.
        // onSaveInstanceState looks the views up again when they are null.
        if (setupCycle == null) return;

        if (!setupCycle.email.isEmpty()) {
            forgotPass.setVisibility(View.VISIBLE);
            forgotPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the setupCycle field at click time, and onSaveInstanceState may have
                    // replaced it with a freshly loaded setup.
                    if (setupCycle.email.isEmpty()) {
                        showToast(getContext().getString(R.string.recovery_error) + " " + getContext().getString(R.string.pin_recovery));
                    } else {
                        if (!Utils.isNetworkAvailable()) {
                            showToast(getContext().getString(R.string.inet_off));
                        } else {
                            // Each tap makes a new random PIN. It becomes the PIN only if its mail
                            // is sent.
                            String randomPin = LightConvertor.RandPin();
                            if (sendMail != null) {
                                sendMail.cancel(true);
                                sendMail = null;
                            }
                            sendMail = new sendMessageTask().execute(randomPin);

                        }
                    }
                }
            });
        } else {
            forgotPass.setVisibility(View.GONE);
        }


        mEdit = (EditText) findViewById(R.id.edit_text_pin);


        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard shown whenever the PIN field gains focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                }
            }
        });

        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Read on every change, so a PIN stored by a successful recovery is accepted at
                // once.
                String password = setupCycle.pin;

                // Example: with a stored PIN of 1234, typing 1, 12 and 123 does nothing. Typing
                // 1234 unlocks, and 1235 clears the field and shows the incorrect-PIN toast.
                if (s.length() == 4 && password.equals(s.toString())) {
                    if (listener != null)
                        listener.onPinSet(PinDialog.this);

                    // Hides the keyboard that the focus listener keeps visible.
                    InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
                    dismiss();
                    BusProvider.getInstance().post(new SetupPinEvent());
                } else if (s.length() > 4) {
                    // The cut text re-enters this watcher, which checks those four characters.
                    mEdit.setText(s.toString().substring(0, 4));
                } else if (s.length() == 4 && !password.equals(s.toString())) {
                    // Clearing re-enters this watcher with length 0, and no branch handles that
                    // length.
                    mEdit.setText("");
                    Toast.makeText(context, context.getString(R.string.pin_incorrect), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Cancels any toast still showing, so quick repeated taps replace long toasts instead of
     * queueing them. The new toast is centered on screen.
     */
    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Opens the home screen. FLAG_ACTIVITY_NEW_TASK is needed when the context is not an
        // Activity. super then applies the normal Back handling.
        if (isCloseAll) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Mails the random PIN to the setup's address. The send runs on a worker thread, and the views
     * are touched only in onPreExecute and onPostExecute, which run on the main thread.
     */
    class sendMessageTask extends AsyncTask<String, Void, Void> {

        /**
         * Kept from doInBackground so that onPostExecute can store it as the new PIN.
         */
        String randomPin;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the write visible
         * to the main thread.
         */
        boolean isMsgSent;


        @Override
        protected void onPreExecute() {
            isMsgSent = false;
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            randomPin = params[0];
            String emailTo = setupCycle.email;
            String emailFrom = "recovery@app-mail.example";
            String passwordFrom = "PASSWORD_PLACEHOLDER";
            // A send is attempted only when both sender strings are non-empty. Otherwise isMsgSent
            // stays false and the failure toast is shown.
            if (!TextUtils.isEmpty(emailFrom) && !TextUtils.isEmpty(passwordFrom)) {
                try {
                    GMailSender sender = new GMailSender(emailFrom, passwordFrom);

                    String message = getContext().getString(R.string.email_text) + " " + randomPin;
                    sender.sendMail("Ovu - Period Tracker", message, emailFrom, emailTo);
                    isMsgSent = true;
                } catch (Exception e) {
                    Log.e("SendMail", e.getMessage(), e);
                    isMsgSent = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isMsgSent) {

                String msg = getContext().getString(R.string.recovery_start) + " " + setupCycle.email;
                showToast(msg);

                final ProTextView infoPin = (ProTextView) findViewById(R.id.timer_pin);

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                // Runs for 120000 ms (2 × 60 × 1000) with a tick every 1000 ms, each showing the
                // seconds left through timeCalculate. For example, 95000 ms left shows "01 : 35".
                countDownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        infoPin.setText(timeCalculate(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // When time runs out, the link comes back as a send-again prompt, and
                        // recovery is enabled again for onSaveInstanceState.
                        forgotPass.setText(R.string.send_again);
                        forgotPass.setPaintFlags(forgotPass.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        forgotPass.setVisibility(View.VISIBLE);
                        isReestablishEnabled = true;
                        infoPin.setVisibility(View.GONE);
                    }
                }.start();
                // The link stays hidden during the countdown, so no second mail can be requested
                // until onFinish.
                isReestablishEnabled = false;
                forgotPass.setVisibility(View.GONE);
                infoPin.setVisibility(View.VISIBLE);
                // The mailed PIN replaces the stored one. The in-memory setup changes even if the
                // database write below fails, so this dialog still accepts the new PIN.
                setupCycle.pin = randomPin;
                try {
                    HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            } else {
                showToast(getContext().getString(R.string.email_sending_faild));
                progressDialog.dismiss();
            }
        }
    }

    // Formats a number of seconds as "mm : ss"
    public String timeCalculate(long totalSecs) {
        // Minutes leave out whole hours and days, so any hours are dropped from the text. 119
        // gives "01 : 59", while 3725 (1 h 2 min 5 s) gives "02 : 05".
        long days = Math.round(totalSecs) / 86400;
        long hours = Math.round(totalSecs) / 3600 - (days * 24);
        long mins = Math.round(totalSecs) / 60 - (days * 1440) - (hours * 60);
        long secs = Math.round(totalSecs) % 60;
        return String.format("%02d : %02d", mins, secs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * Besides returning the base state, this resets the dialog for its next display. It clears the
     * entry, asks for the keyboard, reloads the setup and restores the default link and hint
     * texts. It then shows the recovery link only when the setup has an email and no countdown is
     * running.
     */
    @Override
    public Bundle onSaveInstanceState() {
        if (mEdit == null)
            mEdit = (EditText) findViewById(R.id.edit_text_pin);
        if (forgotPass == null)
            forgotPass = (TextView) findViewById(R.id.recovery_hint);
        if (hint == null)
            hint = (TextView) findViewById(R.id.hint);
        // Clearing re-enters the text watcher, if one is attached, with length 0, and the watcher
        // ignores that length.
        mEdit.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mEdit, 0);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        setupCycle = PeriodHelper.getSetup();
        forgotPass.setText(PeriodTracker.getInstance().getResources().getString(R.string.forgot_pin));
        hint.setText(PeriodTracker.getInstance().getResources().getString(R.string.enter_your_pin));
        if (setupCycle != null && !setupCycle.email.isEmpty() && isReestablishEnabled) {
            forgotPass.setVisibility(View.VISIBLE);
            // Attaches the same recovery handler as the constructor, so the link also works when
            // the constructor returned early.
            forgotPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (setupCycle.email.isEmpty()) {
                        showToast(getContext().getString(R.string.recovery_error) + " " + getContext().getString(R.string.pin_recovery));
                    } else {
                        if (!Utils.isNetworkAvailable()) {
                            showToast(getContext().getString(R.string.inet_off));
                        } else {
                            String randomPin = LightConvertor.RandPin();
                            if (sendMail != null) {
                                sendMail.cancel(true);
                                sendMail = null;
                            }
                            sendMail = new sendMessageTask().execute(randomPin);
                        }
                    }
                }
            });
        } else {
            forgotPass.setVisibility(View.GONE);
        }
        return super.onSaveInstanceState();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * onPinSet is called with this dialog when the correct PIN is typed, just before the dialog
     * hides the keyboard and dismisses.
     */
    public interface PinDialogListener {

        void onPinSet(Dialog dialog);
    }


}
