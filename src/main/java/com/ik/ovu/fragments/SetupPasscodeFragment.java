/*
 * Shows the PIN lock settings during setup: a switch that mirrors
 * SettingsDataHelper.isPinEnabled() and a recovery e-mail row usable only while a PIN is set.
 * Turning the switch on pushes a PinFragment onto the back stack; turning it off asks for the
 * current PIN through PinDialog and saves 0 under "pin" once it is accepted. The recovery row also
 * demands the PIN before opening an EmailDialog, whose address is stored on the setup from
 * PeriodHelper.getSetup() via createOrUpdate. The switch is re-read from settings in onResume and
 * on each SetupPinEvent, received only between onResume and onPause.
 */
package com.ik.ovu.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.R;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.EmailDialog;
import com.ik.ovu.dialogs.EmailDialog.EmailDialogListener;
import com.ik.ovu.dialogs.PinDialog;
import com.ik.ovu.dialogs.PinDialog.PinDialogListener;
import com.ik.ovu.events.SetupPinEvent;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.views.ProTextView;
import com.ik.ovu.views.Switch;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

public class SetupPasscodeFragment extends BaseFragment {

	private Activity mParentActivity;

	private View myFragmentView;
	/**
	 * Shared setup record loaded in onCreate; the e-mail flow writes its address into it and
	 * persists it.
	 */
	private SetupCycle setupCycle;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupCycle = PeriodHelper.getSetup();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.fragment_passcode, container, false);

		final Switch sw_pin = (Switch) myFragmentView.findViewById(R.id.sw_pin);

		// The switch starts from the stored setting, not from the layout's default state.
		setCheckedPin(sw_pin);

		sw_pin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPinClicked(sw_pin);
			}
		});

		myFragmentView.findViewById(R.id.foreground_pin).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the row flips the switch by hand and then runs the same handler as a
				// direct switch click.
				sw_pin.setChecked(sw_pin.isChecked() ? false : true);
				onPinClicked(sw_pin);
			}
		});

		myFragmentView.findViewById(R.id.foreground_recovery).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Recovery can only be edited while a PIN exists, and only after the current PIN
				// is entered.
				if (SettingsDataHelper.isPinEnabled()) {

					PinDialog settingsPinDialog = new PinDialog(mParentActivity, android.R.style.Theme_Light, false, new PinDialogListener() {

						@Override
						public void onPinSet(Dialog dialog) {

							onRecoveryClick();
						}
					});

					settingsPinDialog.show();

					settingsPinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
				}
			}
		});

		return myFragmentView;
	}

	private void onPinClicked(Switch pin) {
		// An unchecked switch here means the user has just turned it off.
		if (!pin.isChecked()) {

			if (SettingsDataHelper.isPinEnabled()) {

				PinDialog settingsPinDialog = new PinDialog(mParentActivity, android.R.style.Theme_Light, false, new PinDialogListener() {

					@Override
					public void onPinSet(Dialog dialog) {
						SettingsDataHelper.saveSettingsData("pin", 0);
						Toast.makeText(mParentActivity, getString(R.string.pin_reset), Toast.LENGTH_SHORT).show();

					}
				});

				settingsPinDialog.show();
			}

		} else {

			// Turning on opens PinFragment over the container; the switch only stays on once the
			// stored setting reports a PIN.
			getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, new PinFragment()).addToBackStack(null).commit();
		}

		// The dialog or fragment has only been shown at this point, so the switch is put back to
		// the stored setting until the PIN flow changes it.
		setCheckedPin(pin);
	}

	private void setEmailEnabled(boolean enabled) {

		TextView pin_recovery = (TextView) myFragmentView.findViewById(R.id.pin_recovery);

		if (enabled) {

			pin_recovery.setTextColor(getResources().getColor(R.color.tut_text_color));
			myFragmentView.findViewById(R.id.foreground_recovery).setClickable(true);

		} else {
			myFragmentView.findViewById(R.id.foreground_recovery).setClickable(false);
			pin_recovery.setTextColor(getResources().getColor(R.color.tut_value_color));

			// Disabling clears the e-mail in memory and on screen only; nothing is written to the
			// database here.
			setupCycle.email = "";
			((TextView) myFragmentView.findViewById(R.id.email)).setText("");

		}

		L.log("setupCycle.email", setupCycle.email);
		((TextView) myFragmentView.findViewById(R.id.email)).setText(setupCycle.email);
	}

	private void setCheckedPin(Switch pin) {

		ProTextView pin_value = (ProTextView) myFragmentView.findViewById(R.id.pin_value);

		L.log("SettingsDataHelper.isPinEnabled()", SettingsDataHelper.isPinEnabled());

		if (SettingsDataHelper.isPinEnabled()) {

			pin.setChecked(true);
			pin_value.setText(getResources().getStringArray(R.array.switch_values)[1]);
			setEmailEnabled(true);
		} else {
			pin.setChecked(false);
			pin_value.setText(getResources().getStringArray(R.array.switch_values)[0]);
			setEmailEnabled(false);
		}
	}

	private void onRecoveryClick() {

		TextView pin_recovery = (TextView) myFragmentView.findViewById(R.id.pin_recovery);
		pin_recovery.setTextColor(getResources().getColor(R.color.tut_text_color));

		final EmailDialog dialog = new EmailDialog(mParentActivity, new EmailDialogListener() {

			@Override
			public void onEmailSet(Dialog dialog, String email) {
				L.log("email", email);
				// An empty string or "CLOSE_DIALOG" means no address was given; only other values
				// are saved and shown.
				if (email.length() > 0) {
					L.log("email.length() > 0", email.length() > 0);
					if (!email.equals("CLOSE_DIALOG")) {
						L.log("email.equals(CLOSE_DIALOG)", (!email.equals("CLOSE_DIALOG")));
						setupCycle.email = email;

						try {
							// createOrUpdate updates the existing setup row with the new address
							// or inserts one.
							HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
						} catch (SQLException e) {
							e.printStackTrace();
						}

						((TextView) myFragmentView.findViewById(R.id.email)).setText(email);

					}
				}
			}

		});
		dialog.setCanceledOnTouchOutside(true);

		// The dialog's window attributes are copied and widened to the full width, then applied
		// after show().
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;

		dialog.show();
		dialog.getWindow().setAttributes(params);

	}

	/**
	 * Bus callback that resyncs the switch when PIN settings change elsewhere; delivered only
	 * while registered in onResume.
	 */
	@Subscribe
	public void onPinSettingsChange(SetupPinEvent event) {
		setCheckedPin((Switch) myFragmentView.findViewById(R.id.sw_pin));
	}

	@Override
	public void onResume() {
		setCheckedPin((Switch) myFragmentView.findViewById(R.id.sw_pin));
		BusProvider.getInstance().register(this);
		super.onResume();

	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the register in onResume, so events never reach a paused
		// fragment.
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

}
