/*
 * Sets up a four-digit PIN: the user types it and confirms it, and on a match it is stored in the
 * setup record, the "pin" setting is turned on and a SetupPinEvent is posted. If a PIN is already
 * enabled, a PinDialog is shown first, and cancelling it leaves the fragment. After saving, an
 * email prompt appears when the setup has no email. The exits from the buttons, the PinDialog and
 * the email prompt all go through onBackPressed, which hides the keyboard and pops the back stack.
 * The event bus registration is held only between onResume and onPause.
 */
package com.ik.ovu.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.EmailDialog;
import com.ik.ovu.dialogs.PinDialog;
import com.ik.ovu.events.SetupPinEvent;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.rey.material.widget.Button;

import java.sql.SQLException;

public class PinFragment extends BaseFragment {

    private TextView hintTextView;
    Activity mParentActivity;
    private EditText pinEditText;
    private Button btOk;
    /**
     * First entry of the PIN; while it is empty the next continue is the first entry, and
     * afterwards it is the confirmation.
     */
    private String pin = "";
    private Toast toast;
    private View myFragmentView;
    /**
     * Setup record fetched in onCreate; the PIN and email are written into it and saved through
     * the setup DAO.
     */
    private SetupCycle setupCycle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mParentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCycle = PeriodHelper.getSetup();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_pin, container, false);
        hintTextView = (TextView) myFragmentView.findViewById(R.id.hint);
        hintTextView.setText(getString(R.string.pin_enter));
        btOk = (Button) myFragmentView.findViewById(R.id.bt_continue);
        // The button stays disabled until the field holds exactly four characters, as enforced by
        // the watcher below.
        btOk.setEnabled(false);
        pinEditText = (EditText) myFragmentView.findViewById(R.id.edit_pin);
        pinEditText.requestFocus();

        // With a PIN already on, a PinDialog is shown over this screen, and cancelling it leaves
        // through onBackPressed.
        if (SettingsDataHelper.isPinEnabled()) {
            final PinDialog pinDialog = new PinDialog(mParentActivity, android.R.style.Theme_Light, false, null);
            pinDialog.show();

            pinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }

        pinEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Five or more characters, such as a pasted "12345", are cut to "1234"; that
                // setText runs this watcher again with length 4.
                if (s.length() == 4) {
                    btOk.setEnabled(true);
                } else {
                    if (s.length() > 4) {
                        pinEditText.setText(s.toString().substring(0, 4));
                        btOk.setEnabled(true);
                    } else {
                        btOk.setEnabled(false);
                    }
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNext();
            }
        });

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the next action with a full PIN proceeds; returning true consumes every
                // action, so the keyboard's default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT && btOk.isEnabled()) {
                    onClickNext();
                }
                return true;
            }
        });

        myFragmentView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling posts the same SetupPinEvent as a successful save, then leaves
                // without storing anything.
                BusProvider.getInstance().post(new SetupPinEvent());
                onBackPressed();
            }
        });

        return myFragmentView;
    }

    private void onClickNext() {
        // The first pass stores the entry, asks for confirmation, clears the field and relabels
        // the button with the platform OK text.
        if (pin.length() == 0) {
            pin = pinEditText.getText().toString();
            hintTextView.setText(getString(R.string.pin_confirm));
            pinEditText.setText("");
            btOk.setText(getString(android.R.string.ok));
        } else {
            // On a mismatch, pin keeps the first entry, so each retry is compared with that first
            // value.
            if (pin.equals(pinEditText.getText().toString())) {
                setupCycle.pin = pin;
                try {
                    // When the current user has an email, it is copied into the setup returned by
                    // PeriodHelper.getSetup() before saving.
                    if (PeriodTracker.getCurrentUser().email != null) {
                        PeriodHelper.getSetup().email = PeriodTracker.getCurrentUser().email;
                    }

                    HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                SettingsDataHelper.saveSettingsData("pin", 1);

                showToast(R.string.pin_saved);
                pinEditText.clearFocus();
                BusProvider.getInstance().post(new SetupPinEvent());

                // With no email in the setup, an email prompt follows; otherwise the fragment
                // closes at once.
                if (PeriodHelper.getSetup().email.isEmpty()) {
                    Dialog emailDialog = new EmailDialog(mParentActivity, new EmailDialog.EmailDialogListener() {
                        @Override
                        public void onEmailSet(Dialog dialog, String newEmail) {
                            // An empty value does nothing here; "CLOSE_DIALOG" leaves without
                            // saving, and any other value is saved as the setup email before
                            // leaving.
                            if (newEmail.length() > 0) {
                                if (newEmail.equals("CLOSE_DIALOG")) {
                                    BusProvider.getInstance().post(new SetupPinEvent());
                                    onBackPressed();
                                } else {
                                    setupCycle.email = newEmail;
                                    try {
                                        HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    BusProvider.getInstance().post(new SetupPinEvent());
                                    onBackPressed();
                                }
                            }
                        }
                    });

                    emailDialog.setCanceledOnTouchOutside(true);
                    // Layout params are copied from the dialog window, the width is set to fill
                    // the parent, and they are applied right after show().
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(emailDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    emailDialog.show();
                    emailDialog.getWindow().setAttributes(lp);
                } else {
                    onBackPressed();
                }
            } else {
                pinEditText.clearFocus();
                showToast(R.string.pin_do_not_match);
            }
        }
    }

    private void showToast(int mes) {
        // The previous toast is cancelled first, so quick messages replace each other instead of
        // queuing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(mParentActivity, mes, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the soft keyboard for the PIN field as soon as the view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEditText, 0);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    @Override
    public boolean onBackPressed() {
        // Hides the keyboard for the PIN field's window, then pops this fragment off the back
        // stack and returns false.
        InputMethodManager imm = (InputMethodManager) mParentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
        getFragmentManager().popBackStack();
        return false;
    }
}
