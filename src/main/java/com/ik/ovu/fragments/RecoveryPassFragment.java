/*
 * Resets a password by email. The entry is checked for emptiness, format and network access, then
 * the user is looked up by email through the remote helper from HelperFactory. When a user is
 * found, its password is set to empty and the user is updated while a progress dialog is shown.
 * Afterwards a toast names the email and the fragment is popped. Each failed check, and an unknown
 * email, ends in a toast on the host activity.
 */
package com.ik.ovu.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ik.ovu.R;
import com.ik.ovu.activities.BaseFragmentActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.objects.User;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.Utils;

public class RecoveryPassFragment extends BaseFragment {

    private View myFragmentView;
    private EditText emailEt;
    private ProgressDialog progressDialog;

    /**
     * Bus registration lasts only while the fragment is resumed.
     */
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
        myFragmentView = inflater.inflate(R.layout.fragment_forgot_pass, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // The progress dialog has no dimming, and the blur-behind window flag is added instead.
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        lp.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(lp);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        emailEt = (EditText) myFragmentView.findViewById(R.id.email_recovery);

        myFragmentView.findViewById(R.id.recovery_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity is captured here, so the callbacks below use the same activity
                // for their toasts and strings.
                final BaseFragmentActivity parentActivity = (BaseFragmentActivity) getActivity();
                String emailString = emailEt.getText().toString();
                // The checks run in order: empty field, then email format, then network; only the
                // first failure is reported.
                if (emailString.isEmpty()) {
                    parentActivity.showToast(R.string.fields_empty, Toast.LENGTH_SHORT);
                } else {
                    if (!Utils.isValidEmail(emailString)) {
                        parentActivity.showToast(R.string.email_not_valid, Toast.LENGTH_SHORT);
                    } else {
                        if (!Utils.isNetworkAvailable()) {
                            parentActivity.showToast(R.string.inet_off, Toast.LENGTH_LONG);
                        } else {
                            final User tempUser = new User();
                            tempUser.email = emailString;
                            HelperFactory.getAzureHelper().getUserByEmail(tempUser, true, new Runnable() {
                                @Override
                                public void run() {
                                    // This callback runs after the lookup; if tempUser is still
                                    // empty, no account matched the email.
                                    if (!tempUser.isEmpty()) {
                                        // The password is cleared to an empty string and written
                                        // back with updateUser while the progress dialog is
                                        // visible.
                                        tempUser.password = "";
                                        progressDialog.show();
                                        HelperFactory.getAzureHelper().updateUser(tempUser, new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                final String passwordRecovery = parentActivity.getString(R.string.recovery_password)+ " " + tempUser.email;
                                                parentActivity.showToast(passwordRecovery, Toast.LENGTH_LONG);
                                                // The pop happens only while the fragment is
                                                // resumed, so a reply that arrives after the user
                                                // has left does not change the back stack.
                                                if (isResumed()) getActivity().getSupportFragmentManager().popBackStack();
                                            }
                                        });
                                    } else {
                                        parentActivity.showToast(R.string.email_not_reg, Toast.LENGTH_LONG);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        return myFragmentView;
    }

    @Override
    public boolean onBackPressed() {
        // Restores the login title on the activity before the default back handling runs.
        getActivity().setTitle(R.string.login);
        return super.onBackPressed();
    }
}
