/*
 * Collects the user's first cycle data (last period start, average cycle length with a tolerance,
 * period length and hormonal contraception method) through dialogs, holding every choice in the
 * one setupCycle field. Each row's click handler opens a dialog whose listener writes the result
 * both into setupCycle and into the row's value TextView. onResume redraws every value view from
 * setupCycle, and onDestroyView resets it, so a recreated view starts blank. The start button
 * proceeds only when all three value texts are non-empty, then saves the setup locally, optionally
 * sends a copy remotely, sets a preference flag and replaces the host activity with StartActivity.
 */
package com.ik.ovu.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ContraceptionDialog;
import com.ik.ovu.dialogs.ContraceptionDialog.ContraceptionDialogListener;
import com.ik.ovu.dialogs.CycleDialog;
import com.ik.ovu.dialogs.CycleDialog.CycleDialogListener;
import com.ik.ovu.dialogs.DateDialog;
import com.ik.ovu.dialogs.DateDialog.DateDialogListener;
import com.ik.ovu.dialogs.PeriodDialog;
import com.ik.ovu.dialogs.PeriodDialog.PeriodDialogListener;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.UserSetup;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.Switch;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SetupCycleFragment extends BaseFragment {

	/**
	 * Host activity captured in onAttach; the start handler uses it to build the intent and to
	 * finish the setup screen.
	 */
	private Activity mParentActivity;

	/**
	 * The value views mirror setupCycle, and the start button tests their text length rather than
	 * setupCycle to decide whether the form is complete.
	 */
	TextView periodLengthValue, contraceptiveMethodValue, cycleLengthValue, lastPeriodValue, hormonalContraceptionValue, contraceptiveMethod;
	View contraception;
	private View start;
	Switch sw_contraception;

	private View myFragmentView;

	/**
	 * Single in-memory record edited by every dialog listener and persisted by the start button.
	 */
	private SetupCycle setupCycle = new SetupCycle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		mParentActivity = activity;
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		myFragmentView = inflater.inflate(R.layout.fragment_setup_cycle, container, false);

		final View lastPeriod = myFragmentView.findViewById(R.id.foreground_last_period);
		final View cycleLength = myFragmentView.findViewById(R.id.foreground_cycle_length);
		final View periodLength = myFragmentView.findViewById(R.id.foreground_period_length);
		sw_contraception = (Switch) myFragmentView.findViewById(R.id.sw_contraception);
		contraception = myFragmentView.findViewById(R.id.foreground_contraceptive_method);
		start = myFragmentView.findViewById(R.id.setup_start);

		// -1 means no tolerance chosen yet; the cycle dialog then offers 5 days, and onDestroyView
		// restores the same marker.
		setupCycle.cycleFault = -1;

		TextView title = (TextView) myFragmentView.findViewById(R.id.title_setup);

		SpannableStringBuilder titleText = new SpannableStringBuilder(getString(R.string.setup_title).toUpperCase() + " " + getString(R.string.setup_cycle_title).toUpperCase());
		int titleColor = getResources().getColor(R.color.tut_text_color);
		ForegroundColorSpan titleSpan = new ForegroundColorSpan(titleColor);

		// Only the second word is tinted: the span starts at the length of setup_title and ends at
		// the length of both strings joined by a space, e.g. "Setup" + " " + "Cycle" gives span
		// 5..11, covering " CYCLE".
		titleText.setSpan(titleSpan, getResources().getString(R.string.setup_title).length(), (getResources().getString(R.string.setup_title) + " " + getResources().getString(R.string.setup_cycle_title)).length(), 0);
		title.setText(titleText);

		RelativeLayout hormonalContraceptionContainer = (RelativeLayout) myFragmentView.findViewById(R.id.foreground_hormonal_contraception);

		lastPeriodValue = (TextView) myFragmentView.findViewById(R.id.last_period_value);
		cycleLengthValue = (TextView) myFragmentView.findViewById(R.id.cycle_lenght_value);
		periodLengthValue = (TextView) myFragmentView.findViewById(R.id.period_lenght_value);
		hormonalContraceptionValue = (TextView) myFragmentView.findViewById(R.id.hormonal_contaception_value);
		contraceptiveMethod = (TextView) myFragmentView.findViewById(R.id.contraceptive_method);
		contraceptiveMethodValue = (TextView) myFragmentView.findViewById(R.id.contraceptive_method_value);

		// Index 0 of switch_values is the "off" text and index 1 the "on" text everywhere in this
		// class.
		String[] values = getResources().getStringArray(R.array.switch_values);
		hormonalContraceptionValue.setText(values[0]);
		contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());

		lastPeriod.setOnClickListener(new OnClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)

			@Override
			public void onClick(View v) {
				DateDialog dialog = new DateDialog();
				// A previously chosen date is preselected in the picker; otherwise the dialog
				// opens with its own default.
				if (setupCycle.lastPeriodStart != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(setupCycle.lastPeriodStart);
					dialog = DateDialog.newInstance(cal);
				} else {
					dialog = new DateDialog();
				}
				dialog.show(getChildFragmentManager(), "datePicker");

				dialog.setDayListener(new DateDialogListener() {

					@Override
					public void onDaySet(Date day) {
						Calendar currentCal = Calendar.getInstance();
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calendar.setTime(day);
						Date dayUTC = calendar.getTime();

						// Future days are rejected by comparing with the current time; the stored
						// value and label stay unchanged.
						if (day.after(currentCal.getTime())) {

							Toast t = Toast.makeText(getActivity(), R.string.date_not_valid, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();

						} else {

							// A date in the current year is shown without its year (e.g. "Mon Mar
							// 04"); any other year adds it ("Mon Mar 04 2019").
							if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
								SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd");
								String dateStr = format.format(dayUTC);
								lastPeriodValue.setText(dateStr);
							} else {
								SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy");
								String dateStr = format.format(dayUTC);
								lastPeriodValue.setText(dateStr);
							}

							setupCycle.lastPeriodStart = dayUTC;

						}
					}

					// The listener also carries Parcelable methods; returning 0 and writing
					// nothing means none of its state goes into a parcel.
					@Override
					public int describeContents() {
						return 0;
					}

					@Override
					public void writeToParcel(Parcel dest, int flags) {

					}
				});
			}

		});

		cycleLength.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An unset cycle opens at 28 days with a tolerance of 5 days.
				CycleDialog dialog = new CycleDialog(getActivity(), setupCycle.cycleLength == 0 ? 28 : setupCycle.cycleLength, setupCycle.cycleFault == -1 ? 5 : setupCycle.cycleFault, new CycleDialogListener() {

					@Override
					public void onCycleSet(Dialog dialog, int length, int fault) {

						// Example: length 28, fault 5 gives a start of 23 - FERTILE_START_OFFSET
						// and an end of 33 - FERTILE_END_OFFSET; both must stay above zero.
						int fertile_start = length - fault - PeriodHelper.FERTILE_START_OFFSET;
						int fertile_end = length + fault - PeriodHelper.FERTILE_END_OFFSET;

						// Reject cycles too short to hold a fertile window
						if (fertile_start > 0 && fertile_end > 0) {

							cycleLengthValue.setText(length + " " + getString(R.string.fault) + " " + LocaleController.getLocaleDays(fault));
							setupCycle.cycleLength = length;
							setupCycle.cycleFault = fault;
							// Besides setupCycle, the accepted values go to settings under
							// "cycle_fault" and "cycle_len" before the start button is ever
							// pressed.
							SettingsDataHelper.saveSettingsData("cycle_fault", fault);
							SettingsDataHelper.saveSettingsData("cycle_len", length);
							dialog.dismiss();
						} else {

							// On rejection the dialog stays open so the user can pick another
							// length or tolerance.
							Toast t = Toast.makeText(getActivity(), R.string.avg_cycle_failed, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					}

				});

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		periodLength.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An unset period length opens the dialog at 5 days.
				PeriodDialog dialog = new PeriodDialog(getActivity(), setupCycle.periodLength == 0 ? 5 : setupCycle.periodLength, new PeriodDialogListener() {

					@Override
					public void onPeriodSet(Dialog dialog, int length) {
						periodLengthValue.setText(LocaleController.getLocaleDays(length));
						setupCycle.periodLength = length;
						dialog.dismiss();
					}
				});

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		sw_contraception.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The switch has already toggled itself when this runs, so the branch follows its
				// new state; turning on sets method 1 as the default, turning off sets 0 and
				// disables the method row.
				if (sw_contraception.isChecked()) {

					String[] values = getResources().getStringArray(R.array.switch_values);
					hormonalContraceptionValue.setText(values[1]);
					contraceptiveMethod.setTextColor(getResources().getColor(R.color.tut_text_color));
					contraception.setClickable(true);
					setupCycle.hormonalContraception = 1;
					contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());
				} else {

					String[] values = getResources().getStringArray(R.array.switch_values);
					hormonalContraceptionValue.setText(values[0]);
					contraceptiveMethod.setTextColor(getResources().getColor(R.color.tut_value_color));
					setupCycle.hormonalContraception = 0;
					contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());
					contraception.setClickable(false);
				}
			}
		});

		hormonalContraceptionContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The row toggles the switch by hand and then repeats the switch handler's logic;
				// both blocks must be kept in step.
				sw_contraception.setChecked(!sw_contraception.isChecked());

				if (sw_contraception.isChecked()) {

					String[] values = getResources().getStringArray(R.array.switch_values);
					hormonalContraceptionValue.setText(values[1]);
					contraceptiveMethod.setTextColor(getResources().getColor(R.color.tut_text_color));
					contraception.setClickable(true);
					setupCycle.hormonalContraception = 1;
					contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());
				} else {

					String[] values = getResources().getStringArray(R.array.switch_values);
					hormonalContraceptionValue.setText(values[0]);
					contraceptiveMethod.setTextColor(getResources().getColor(R.color.tut_value_color));
					setupCycle.hormonalContraception = 0;
					contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());
					contraception.setClickable(false);
				}

			}
		});

		contraception.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The method dialog opens only while contraception is on, even if the row's
				// clickable state were wrong.
				if (setupCycle.hormonalContraception > 0) {

					ContraceptionDialog dialog = new ContraceptionDialog(getActivity(), new ContraceptionDialogListener() {

						@Override
						public void onContraceptionSet(Dialog dialog, int method) {
							// The chosen method code replaces the on flag; every check in this
							// class treats any value above 0 as on.
							setupCycle.hormonalContraception = method;
							contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());

							dialog.dismiss();
						}
					}, setupCycle.hormonalContraception);

					dialog.setTitle(R.string.lb_contraception_method);
					dialog.show();

				}
			}
		});

		start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// onResume writes "" for every unset field, so these text checks match zero or
				// null values in setupCycle.
				if (cycleLengthValue.getText().length() > 0 && periodLengthValue.getText().length() > 0 && lastPeriodValue.getText().length() > 0) {

					try {
						// createIfNotExists leaves an already stored row with the same identity
						// untouched.
						HelperFactory.getHelper().getSetupDAO().createIfNotExists(setupCycle);
						// The remote copy is sent only for a user who has an id.
						if(PeriodTracker.getCurrentUser().id != null)
							HelperFactory.getAzureHelper().insertNewSetup(new UserSetup(setupCycle));

						SharedPreferences settings = PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = settings.edit();
						// Marks "no_longer_offer" as true once the setup has been saved.
						edit.putBoolean("no_longer_offer", true);
						edit.commit();

						Intent intent = new Intent(mParentActivity.getBaseContext(), StartActivity.class);
						startActivity(intent);
						// Finishing the host activity keeps the back button from returning to
						// setup.
						mParentActivity.finish();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});

		return myFragmentView;
	}

	@Override
	public void onResume() {

		if (setupCycle != null) {
			
			L.log("onResume", setupCycle);
			
			String[] values = getResources().getStringArray(R.array.switch_values);
			// Example: hormonalContraception 3 checks the switch, shows values[1] and makes the
			// method row clickable.
			hormonalContraceptionValue.setText(setupCycle.hormonalContraception > 0 ? values[1] : values[0]);
			contraceptiveMethodValue.setText(setupCycle.getContraceptionMethod());
			contraception.setClickable(setupCycle.hormonalContraception > 0 ? true : false);
			sw_contraception.setChecked(setupCycle.hormonalContraception > 0 ? true : false);
			
			if(setupCycle.lastPeriodStart != null) {

				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.setTime(setupCycle.lastPeriodStart);

				if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
					SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd");
					String dateStr = format.format(calendar.getTime());
					lastPeriodValue.setText(dateStr);
				} else {
					SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy");
					String dateStr = format.format(calendar.getTime());
					lastPeriodValue.setText(dateStr);
				}

			}else
				lastPeriodValue.setText("");

			// A cycleLength of 0 yields empty text, which keeps the start button blocked.
			cycleLengthValue.setText(setupCycle.cycleLength > 0 ? setupCycle.cycleLength + " " + getString(R.string.fault) + " " + LocaleController.getLocaleDays(setupCycle.cycleFault) : "");
			periodLengthValue.setText(setupCycle.periodLength > 0 ? LocaleController.getLocaleDays(setupCycle.periodLength) : "");

		}

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Restores every field to its unset value (tolerance back to -1) so that a recreated view
		// begins empty.
		if (setupCycle == null)
			setupCycle = new SetupCycle();
		setupCycle.hormonalContraception = 0;
		setupCycle.lastPeriodStart = null;
		setupCycle.periodLength = 0;
		setupCycle.cycleLength = 0;
		setupCycle.cycleFault = -1;
		setupCycle.hormonalContraception = 0;
		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

}
