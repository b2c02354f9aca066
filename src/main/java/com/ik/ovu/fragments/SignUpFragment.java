/*
 * Registers a new account from an email and password form. newInstance stores an IS_SETTINGS flag
 * that onCreate reads back. onCreateView inflates the form, prepares a progress dialog and wires
 * the sign-up button. The click handler checks the network, empty fields, email format and
 * password length, then passes a User holding the MD5 digest of the password to insertNewUser.
 * That call's callback sets the current user, may copy the email into the stored setup, posts
 * LoginSuccessEvent, and then either navigates back or finishes the activity, depending on the
 * flag.
 */
package com.ik.ovu.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.activities.BaseFragmentActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.events.LoginSuccessEvent;
import com.ik.ovu.objects.User;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.Utils;

import java.sql.SQLException;

public class SignUpFragment extends BaseFragment {

    private View myFragmentView;
    private ProgressDialog progressDialog;
    /**
     * Chooses how the screen closes after a successful sign-up: back navigation when true,
     * finishing the host activity when false. It stays false when no arguments were supplied.
     */
    private boolean isSettings = false;

    /**
     * The flag travels in the arguments bundle, so it is still available to onCreate when the
     * system recreates the fragment with the empty constructor.
     */
    public static SignUpFragment newInstance(boolean is_settings) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_SETTINGS", is_settings);
        fragment.setArguments(args);
        return fragment;
    }

    public SignUpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isSettings = args.getBoolean("IS_SETTINGS", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // A dim amount of 0 stops the window behind from darkening, while FLAG_BLUR_BEHIND
        // requests a blur instead.
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.dimAmount = 0;
        progressDialog.getWindow().setAttributes(params);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        final EditText emailEt = (EditText) myFragmentView.findViewById(R.id.email_sign_up);
        final EditText passEt = (EditText) myFragmentView.findViewById(R.id.password_sign_up);
        myFragmentView.findViewById(R.id.sing_up_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Casts the host to BaseFragmentActivity because showToast and the later
                // back/finish calls come from it.
                final BaseFragmentActivity parentActivity = (BaseFragmentActivity) getActivity();
                if (!Utils.isNetworkAvailable()) {
                    parentActivity.showToast(R.string.inet_off, Toast.LENGTH_SHORT);
                } else {
                    // The dialog is shown before validation runs, so every failing branch below
                    // has to dismiss it again.
                    progressDialog.show();
                    final String email = emailEt.getText().toString();
                    String password = passEt.getText().toString();
                    if (email.isEmpty() || password.isEmpty()) {
                        progressDialog.dismiss();
                        parentActivity.showToast(R.string.fields_empty, Toast.LENGTH_SHORT);
                    } else if (!Utils.isValidEmail(email)) {
                        progressDialog.dismiss();
                        parentActivity.showToast(R.string.email_not_valid, Toast.LENGTH_SHORT);
                    } else if (password.length() > 5) {
                        final User tempUser = new User();
                        tempUser.email = email;
                        // The User sent to insertNewUser carries the MD5 digest rather than the
                        // typed password.
                        tempUser.password = Utils.md5(password);
                        HelperFactory.getAzureHelper().insertNewUser(tempUser, new Runnable() {
                            @Override
                            public void run() {
                                // The current user is set before the result is checked, so it is
                                // replaced even when registration fails. An empty user after the
                                // insert is reported as an email that is already registered.
                                PeriodTracker.setCurrentUser(tempUser);
                                if (!tempUser.isEmpty()) {
                                    // Only when the PIN is enabled and the setup has no email yet
                                    // is the new email stored and the setup row updated. A
                                    // SQLException is only printed, and sign-up still completes.
                                    if (SettingsDataHelper.isPinEnabled() && PeriodHelper.getSetup().email.isEmpty()) {
                                        PeriodHelper.getSetup().email = tempUser.email;
                                        try {
                                            HelperFactory.getHelper().getSetupDAO().update(PeriodHelper.getSetup());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The event is posted before the screen closes, so subscribers
                                    // learn of the login first.
                                    BusProvider.getInstance().post(new LoginSuccessEvent());
                                    if (isSettings) {
                                        progressDialog.dismiss();
                                        parentActivity.onBackPressed();
                                    } else {
                                        progressDialog.dismiss();
                                        parentActivity.finish();
                                    }
                                } else {
                                    progressDialog.dismiss();
                                    parentActivity.showToast(R.string.email_already_reg, Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        parentActivity.showToast(R.string.short_pass, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        return myFragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Get the item id which was selected.
        int id = item.getItemId();

        // The toolbar home button goes through onBackPressed so the title reset below also happens
        // there.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        //Finally; return the superclass method.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Puts the login title back on the activity before leaving this screen.
        getActivity().setTitle(R.string.login);
        return super.onBackPressed();
    }


}
