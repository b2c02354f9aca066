/*
 * Signs a user in with the email and password typed into a form that reuses the sign-up layout. A
 * tap on the button checks the network, shows a progress dialog and validates the fields. It then
 * asks the Azure helper to look up the user, using the email and a Utils.md5 value of the
 * password. The callback makes the result the current user; if that user is not empty, it posts
 * LoginSuccessEvent and closes the screen. The IS_SETTINGS argument decides whether closing means
 * going back or finishing the activity, and a forgot-password link swaps in RecoveryPassFragment.
 */
package com.ik.ovu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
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
import com.rey.material.widget.Button;

import java.sql.SQLException;

public class LoginFragment extends BaseFragment{

    private View myFragmentView;
    /**
     * Set from the arguments. When true (opened from settings), a successful login goes back
     * instead of finishing the host activity.
     */
    private boolean isSettings;
    private EditText passwordEt;
    private ProgressDialog progressDialog;

    public static LoginFragment newInstance(boolean isSettings) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_SETTINGS", isSettings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        // Each return to this screen clears the password field, for example on coming back from
        // password recovery. The field is still null before the first onCreateView.
        super.onResume();
        if (passwordEt != null){
            passwordEt.setText("");
        }
        // Registered only while resumed, and onPause unregisters it, so these two calls must stay
        // paired.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null){
            isSettings = args.getBoolean("IS_SETTINGS");
        } else {
            isSettings = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sign-up layout serves here, with its button relabeled and the forgot-password link
        // made visible.
        myFragmentView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // The progress dialog does not dim the screen; it sets the blur flag for the content
        // behind it instead.
        WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(layoutParams);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        final EditText emailEt = (EditText) myFragmentView.findViewById(R.id.email_sign_up);
        passwordEt = (EditText) myFragmentView.findViewById(R.id.password_sign_up);
        Button nextBt = (Button) myFragmentView.findViewById(R.id.sing_up_bt);
        nextBt.setText(R.string.login);
        TextView forgotPassword = (TextView) myFragmentView.findViewById(R.id.forgot_pass);
        forgotPassword.setVisibility(View.VISIBLE);
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must be a BaseFragmentActivity, or this cast throws.
                final BaseFragmentActivity parentActivity = (BaseFragmentActivity) getActivity();
                // Without a network, only a toast appears and the progress dialog is never shown.
                if (!Utils.isNetworkAvailable()){
                    parentActivity.showToast(R.string.inet_off, Toast.LENGTH_LONG);
                    return;
                }
                // Shown before the fields are checked, so every failing branch below must dismiss
                // it itself.
                progressDialog.show();
                final String email = emailEt.getText().toString();
                String password = passwordEt.getText().toString();
                // Empty fields are rejected first and the email format second, each with its own
                // toast.
                if (!email.isEmpty() && !password.isEmpty()){
                    if (Utils.isValidEmail(email)){
                        final User tempUser = new User();
                        tempUser.email = email;
                        // The password goes through Utils.md5 before the lookup, and the typed
                        // text is not stored on the user.
                        tempUser.password = Utils.md5(password);
                        HelperFactory.getAzureHelper().getUserByEmail(tempUser, false, new Runnable() {
                            @Override
                            public void run() {
                                // The lookup result becomes the current user before it is checked,
                                // so a failed login also leaves an empty user as the current one.
                                PeriodTracker.setCurrentUser(tempUser);
                                if (!tempUser.isEmpty()){
                                    // Both branches post the event and close the screen in the
                                    // same way. Only a user with a setupId may first copy the
                                    // email into the local setup.
                                    if (PeriodTracker.getCurrentUser().setupId != null){
                                        // This happens only when a PIN is enabled and the local
                                        // setup has no email yet. The setup is then saved through
                                        // its DAO; a SQL failure is only printed, and the login
                                        // still goes on.
                                        if (SettingsDataHelper.isPinEnabled() && PeriodHelper.getSetup().email.isEmpty()){
                                            PeriodHelper.getSetup().email = email;
                                            try {
                                                HelperFactory.getHelper().getSetupDAO().update(PeriodHelper.getSetup());
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        BusProvider.getInstance().post(new LoginSuccessEvent());
                                        // Settings mode returns to the previous screen; otherwise
                                        // the whole host activity finishes.
                                        if (isSettings) {
                                            progressDialog.dismiss();
                                            parentActivity.onBackPressed();
                                        } else {
                                            progressDialog.dismiss();
                                            parentActivity.finish();
                                        }
                                    } else {
                                        BusProvider.getInstance().post(new LoginSuccessEvent());
                                        if (isSettings) {
                                            progressDialog.dismiss();
                                            parentActivity.onBackPressed();
                                        } else {
                                            progressDialog.dismiss();
                                            parentActivity.finish();
                                        }
                                    }
                                } else {
                                    // An empty user from the lookup is treated as a wrong email or
                                    // password.
                                    progressDialog.dismiss();
                                    parentActivity.showToast(R.string.invalid_email_pass, Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        parentActivity.showToast(R.string.email_not_valid, Toast.LENGTH_SHORT);
                    }
                } else {
                    progressDialog.dismiss();
                    parentActivity.showToast(R.string.fields_empty, Toast.LENGTH_SHORT);
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(new RecoveryPassFragment(), R.string.restore_pass);
            }
        });

        return myFragmentView;
    }

    /**
     * Replaces whatever is in fragmentLayout and adds an unnamed back stack entry, so back returns
     * to the login form. The title change is not part of the transaction, so popping the entry
     * does not restore the old title.
     */
    private void addFragment(Fragment fragment, int titleId) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentLayout, fragment).addToBackStack(null).commit();
        getActivity().setTitle(titleId);
    }

}
