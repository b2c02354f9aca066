/*
 * Shows the notes for one selected day as a grid of tiles and turns a tap on a tile into the
 * matching chooser dialog. setSelectedDay must run first. It builds the NoteItem list from the
 * day's fields and the contraception setup, then installs a new NoteAdapter and the click
 * listener, and the public open* methods rely on both. Each dialog callback writes the chosen
 * value into the shared Days object, saves it with the days DAO's createOrUpdate and dismisses the
 * dialog. An update* method then rewrites the tile at the same grid position and calls
 * PeriodHelper.refreshPeriod. A gesture listener moves the selected day by one on a horizontal
 * swipe and starts a reload when the month changes.
 */
package com.ik.ovu.views;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.adapters.NoteAdapter;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ChooseDialogFlow;
import com.ik.ovu.dialogs.ChooseDialogMood;
import com.ik.ovu.dialogs.ChooseDialogMucus;
import com.ik.ovu.dialogs.ChooseDialogPatch;
import com.ik.ovu.dialogs.ChooseDialogRing;
import com.ik.ovu.dialogs.ChooseDialogSex;
import com.ik.ovu.dialogs.ChooseDialogSymptoms;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.dialogs.NoteDialog;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.dialogs.TemperatureDialog;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.Days.ContraceptionType;
import com.ik.ovu.objects.Days.DayType;
import com.ik.ovu.objects.Days.FlowType;
import com.ik.ovu.objects.Days.MucusType;
import com.ik.ovu.objects.Days.SexType;
import com.ik.ovu.objects.Mood;
import com.ik.ovu.objects.NoteItem;
import com.ik.ovu.objects.NoteItem.NoteType;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.Symptoms;
import com.ik.ovu.service.NotifyHelper;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * FrameLayout that inflates item_day_pager into itself; adapter and selectedDay stay null until
 * setSelectedDay is called.
 */
public class NotesView extends FrameLayout {

	private Context mContext;

	private NoteAdapter adapter;
	/**
	 * True when the "units" setting is above zero, which this class treats as Fahrenheit display;
	 * recomputed on each setSelectedDay call.
	 */
	private boolean temperatureSettings;
	/**
	 * Shared with GestureListener: onDown clears it, and onUp sets it after moving the day so the
	 * same gesture cannot move it twice.
	 */
	boolean isCurrentPositionFixed;
	/**
	 * Count of horizontal scroll steps; onUp only checks whether a counter is non-zero, not how
	 * large it is.
	 */
	double currentDegreeToRight;
	double currentDegreeToLeft;

	/**
	 * Last toast shown, kept so showToast can cancel it and a fast series of taps does not queue
	 * several messages.
	 */
	private Toast toast;

	/**
	 * Day whose notes are shown; dialogs change and save this same object, so the tiles and the
	 * stored row stay in step.
	 */
	private Days selectedDay;
	private GridView gridview;

	/**
	 * Passed to PeriodHelper.startExpandListTask when a swipe crosses into another month.
	 */
	private ProgressDialog progressDialog;

	public NotesView(Context context) {
		super(context);

		mContext = context;

		init();
	}

	public NotesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		init();
	}

	/**
	 * Inflating with attachToRoot true puts the layout inside this view, so findViewById can
	 * locate the grid right after.
	 */
	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		li.inflate(R.layout.item_day_pager, this, true);

		progressDialog = new ProgressDialog(getContext());
		// A dim amount of 0 keeps the screen behind the progress dialog from darkening; a
		// blur-behind flag is requested instead.
		WindowManager.LayoutParams windowParams = progressDialog.getWindow().getAttributes();
		windowParams.dimAmount = 0f;
		progressDialog.getWindow().setAttributes(windowParams);
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		gridview = (GridView) findViewById(R.id.notes_grid_view);

	}

	private void showToast(int str_id) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(getContext(), str_id, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	/**
	 * Opens the contraception dialog for the tile of that type, using its list position so the
	 * later update rewrites the right tile. Positions move when optional tiles are missing, so it
	 * searches by type instead of using a fixed index. It needs setSelectedDay to have run, since
	 * adapter is null before that. With no matching tile it does nothing.
	 */
	public void openContraception() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.CONTRACEPTION) {
				openContraception(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search as openContraception, here for the sex tile.
	 */
	public void openSex() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.SEX) {
				openSex(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search, for the flow tile.
	 */
	public void openFlow() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.FLOW) {
				openFlow(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search, for the mood tile.
	 */
	public void openMood() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.MOOD) {
				openMood(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search, for the temperature tile.
	 */
	public void openTemperature() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.TEMPERATURE) {
				openTemperature(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search, for the mucus tile, which setSelectedDay leaves out on period days.
	 */
	public void openMucus() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.MUCUS) {
				openMucus(selectedDay, position, adapter);
			}
			position++;
		}
	}
	/**
	 * Same type search, for the symptoms tile.
	 */
	public void openSymptoms() {
		int position = 0;
		for (NoteItem item : (List<NoteItem>) adapter.getItemsList()) {
			if (item.type == NoteItem.NoteType.SYMPTOMS) {
				openSymptoms(selectedDay, position, adapter);
			}
			position++;
		}
	}

	/**
	 * Edits contraception only outside pregnancy mode, or in pregnancy mode for a day before the
	 * pregnancy date. For example, with a pregnancy date at day 19000, a selected day of 18990 can
	 * be edited and 19000 cannot. The setup value then picks the action. 0 clears the mark, 1
	 * toggles pills taken, 2 opens the ring chooser and 3 opens the patch chooser. Any other value
	 * does nothing.
	 */
	private void openContraception(final Days day, final int position,
			final NoteAdapter adapter) {
		boolean condition;
		SetupCycle setup = PeriodHelper.getSetup();
		// The calendar holds the current time unless pregnancy mode loads the pregnancy date. Its
		// value only matters in pregnancy mode, because the comparison is gated on that flag.
		final Calendar dbCalendar = Calendar.getInstance();
		if (setup.pregnancyMode)
			dbCalendar.setTime(setup.pregnancyDate);
		condition = !setup.pregnancyMode;
		// The test uses the selectedDay field, not the day parameter; both hold the same object
		// when called from this class.
		condition = condition
				| (setup.pregnancyMode && selectedDay.dateNow < PeriodHelper
						.millisToDays(dbCalendar.getTimeInMillis()));

		if (condition) {
			if (PeriodHelper.getSetup().hormonalContraception == 0) {

				// With no hormonal method configured, any stored mark is cleared. updatePills then
				// leaves the icon as it is but unselects the tile and empties its text.
				day.contraception = ContraceptionType.NONE;
				try {
					HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
				} catch (SQLException e) {
					L.logE(e);
				}
				updatePills(day, position, adapter);
			} else if (PeriodHelper.getSetup().hormonalContraception == 1) {

				// A tap on the pills tile flips the mark between NONE and PILLS_TACKED.
				if (day.contraception == ContraceptionType.NONE) {
					day.contraception = ContraceptionType.PILLS_TACKED;
					// Recording a dose resets the contraception reminder repeat counter to 0;
					// clearing the mark does not touch it.
					SettingsDataHelper
							.saveSettingsData(
									"notify_contraception_repeat_count",
									0);
				} else {
					day.contraception = ContraceptionType.NONE;
				}
				try {
					HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
				} catch (SQLException e) {
					L.logE(e);
				}
				updatePills(day, position, adapter);
			} else if (PeriodHelper.getSetup().hormonalContraception == 2) {

				// The ring chooser decides the value. Any choice other than NONE resets the
				// reminder counter, then the day is saved, the dialog closed and the tile
				// refreshed.
				ChooseDialogRing ringDialog = new ChooseDialogRing(mContext,
						new ChooseDialogRing.RingDialogListener() {
							@Override
							public void onRingSet(Dialog dialog,
									ContraceptionType value) {
								day.contraception = value;
								if (day.contraception != ContraceptionType.NONE)
									SettingsDataHelper
											.saveSettingsData(
													"notify_contraception_repeat_count",
													0);

								try {
									HelperFactory.getHelper().getDaysDAO()
											.createOrUpdate(day);
								} catch (SQLException e) {
									L.logE(e);
								}
								dialog.dismiss();

								updatePills(day, position, adapter);
							}
						});
				ringDialog.setCanceledOnTouchOutside(true);
				ringDialog.show();
			} else if (PeriodHelper.getSetup().hormonalContraception == 3) {

				// Same flow as the ring chooser, with patch values.
				ChooseDialogPatch patchDialog = new ChooseDialogPatch(
						mContext, new ChooseDialogPatch.PatchDialogListener() {
							@Override
							public void onPatchSet(Dialog dialog,
									ContraceptionType value) {
								day.contraception = value;
								if (day.contraception != ContraceptionType.NONE)
									SettingsDataHelper
											.saveSettingsData(
													"notify_contraception_repeat_count",
													0);
								try {
									HelperFactory.getHelper().getDaysDAO()
											.createOrUpdate(day);
								} catch (SQLException e) {
									L.logE(e);
								}
								dialog.dismiss();
								updatePills(day, position, adapter);
							}
						});
				patchDialog.setCanceledOnTouchOutside(true);
				patchDialog.show();
			}
		}
	}

	/**
	 * Each tap builds a new flow chooser; the chosen value is saved on the day before the tile
	 * text is refreshed.
	 */
	private void openFlow(final Days day, final int position,
			final NoteAdapter adapter) {
		ChooseDialogFlow flowDialog = new ChooseDialogFlow(mContext,
				new ChooseDialogFlow.FlowDialogListener() {
					@Override
					public void onFlowSet(Dialog dialog, FlowType value) {
						day.flow = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateFlow(day, position, adapter);
					}
				});
		flowDialog.setCanceledOnTouchOutside(true);
		flowDialog.show();
	}

	/**
	 * Same pattern as openFlow, for cervical mucus.
	 */
	private void openMucus(final Days day, final int position,
			final NoteAdapter adapter) {
		ChooseDialogMucus mucusDialog = new ChooseDialogMucus(mContext,
				new ChooseDialogMucus.MucusDialogListener() {
					@Override
					public void onMucusSet(Dialog dialog, MucusType value) {
						day.mucus = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateMucus(day, position, adapter);
					}
				});
		mucusDialog.setCanceledOnTouchOutside(true);
		mucusDialog.show();
	}

	/**
	 * Same pattern as openFlow, for sex entries.
	 */
	private void openSex(final Days day, final int position,
			final NoteAdapter adapter) {
		ChooseDialogSex sexDialog = new ChooseDialogSex(mContext,
				new ChooseDialogSex.SexDialogListener() {
					@Override
					public void onSexSet(Dialog dialog, SexType value) {
						day.sex = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateSex(day, position, adapter);
					}
				});
		sexDialog.setCanceledOnTouchOutside(true);
		sexDialog.show();
	}

	/**
	 * Passes the current note text to the editor as its starting value. This method has no public
	 * type-search wrapper, so within this class it is reached only by tapping the notes tile.
	 */
	private void openNotes(final Days day, final int position,
			final NoteAdapter adapter) {

		NoteDialog newNoteDialog = new NoteDialog(mContext, day.note,
				new NoteDialog.NoteDialogListener() {

					@Override
					public void onNoteSet(Dialog dialog, String value) {

						day.note = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateNote(day, position, adapter);
					}
				});
		newNoteDialog.setCanceledOnTouchOutside(true);
		newNoteDialog.show();
	}

	private void openTemperature(final Days day, final int position,
			final NoteAdapter adapter) {
		// A stored value of 0 or below means no reading, so the dialog starts at 36.6.
		double currTemperature;
		if (day.temperature > 0)
			currTemperature = day.temperature;
		else
			currTemperature = 36.6;
		TemperatureDialog temperatureDialog = new TemperatureDialog(mContext,
				currTemperature,
				new TemperatureDialog.TemperatureDialogListener() {
					@Override
					public void onTemperatureSet(Dialog dialog, double value) {
						// A value of 0 from the dialog clears the reading instead of converting
						// it.
						if (value == 0) {
							day.temperature = 0;
						} else {
							// Fahrenheit input is stored as Celsius
							if (SettingsDataHelper
									.getData("units") > 0.0)
								day.temperature = (value - 32) / 1.8;
							else
								day.temperature = value;
						}
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						// Reads the ovulation-notify setting and the previous day from
						// PeriodHelper's sparse array by day number; beforeDay is null when that
						// day is not loaded.
						boolean enablePushNotify = SettingsDataHelper
								.isNotifyOvulationEnabled();
						Days beforeDay = PeriodHelper
								.getDayFromSparseArray(day.dateNow - 1);

						// Gives the hint only for today's entry, with notifications on, a previous
						// reading above 35.9 and today's Celsius reading below 37.5. For example,
						// 36.4 yesterday and 36.9 today give a delta of 0.5, which lies inside the
						// open range 0.35–0.65 and shows the message.
						if ((day.dateNow == PeriodHelper.millisToDays(PeriodHelper
								.getTodayUTC()))
								&& enablePushNotify
								&& beforeDay != null
								&& beforeDay.temperature > 35.9
								&& day.temperature < 37.5) {

							// A rise over the previous day's temperature hints at ovulation
							double delta = day.temperature
									- beforeDay.temperature;
							if (delta > 0.35 && delta < 0.65) {
								setOvulation(day);
							}
						}
						// The tile is refreshed whether or not the ovulation hint was shown.
						updateTemperature(day, position, adapter);
					}
				});
		temperatureDialog.setCanceledOnTouchOutside(true);
		temperatureDialog.show();
	}

	/**
	 * Shows the ovulation-temperature message in an InfoDialog; nothing is stored or scheduled
	 * here.
	 */
	private void setOvulation(Days day) {
		InfoDialog info = new InfoDialog(getContext(), getResources().getString(
				R.string.notify_ovulation_temperature));
		info.show();
	}

	private void openMood(final Days day, final int position,
			final NoteAdapter adapter) {
		// The current mood is passed to the chooser so it can start from the existing selection.
		ChooseDialogMood moodDialog = new ChooseDialogMood(mContext,
				day.mood, new ChooseDialogMood.MoodDialogListener() {
					@Override
					public void onMoodSet(Dialog dialog, Mood value) {
						day.mood = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateMood(day, position, adapter);
					}
				});
		moodDialog.setCanceledOnTouchOutside(true);
		moodDialog.show();
	}

	private void openSymptoms(final Days day, final int position,
			final NoteAdapter adapter) {
		// The current Symptoms object is passed in; the one the listener returns replaces it on
		// the day.
		ChooseDialogSymptoms symptomsDialog = new ChooseDialogSymptoms(
				mContext, day.symptoms,
				new ChooseDialogSymptoms.SymptomsDialogListener() {
					@Override
					public void onSymptomsSet(Dialog dialog, Symptoms value) {
						day.symptoms = value;
						try {
							HelperFactory.getHelper().getDaysDAO()
									.createOrUpdate(day);
						} catch (SQLException e) {
							L.logE(e);
						}
						dialog.dismiss();
						updateSymptoms(day, position, adapter);
					}
				});
		symptomsDialog.setCanceledOnTouchOutside(true);
		symptomsDialog.show();
	}

	/**
	 * Changes the NoteItem at the given position in place rather than rebuilding the list. NONE
	 * brings back the plain icon of the configured method and clears the text. Each recorded state
	 * shows its own status icon and name.
	 */
	private void updatePills(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);
		SetupCycle setup = PeriodHelper.getSetup();
		if (day.contraception == ContraceptionType.NONE) {
			if (setup.hormonalContraception == 1) {
				item.img = R.drawable.btn_pills;

			} else if (setup.hormonalContraception == 2) {
				item.img = R.drawable.btn_ring;
			} else if (setup.hormonalContraception == 3) {
				item.img = R.drawable.btn_patch;
			}

			item.isSelected = false;
			item.value = "";

		} else if (day.contraception == ContraceptionType.PILLS_TACKED) {
			item.img = R.drawable.btn_pills;
			item.isSelected = true;
			item.value = day.contraception.getName();
		} else if (day.contraception == ContraceptionType.RING_ADD) {
			item.img = R.drawable.status_icon_contraceptive_ring_added;
			item.isSelected = true;
			item.value = day.contraception.getName();
		} else if (day.contraception == ContraceptionType.RING_REMOVE) {
			item.img = R.drawable.status_icon_contraceptive_ring_removed;
			item.isSelected = true;
			item.value = day.contraception.getName();
		} else if (day.contraception == ContraceptionType.PATCH_ADD) {
			item.img = R.drawable.status_icon_contraceptive_patch_added;
			item.isSelected = true;
			item.value = day.contraception.getName();
		} else if (day.contraception == ContraceptionType.PATCH_REPLACE) {
			item.img = R.drawable.status_icon_contraceptive_patch_replaced;
			item.isSelected = true;
			item.value = day.contraception.getName();
		} else if (day.contraception == ContraceptionType.PATCH_REMOVE) {
			item.img = R.drawable.status_icon_contraceptive_patch_removed;
			item.isSelected = true;
			item.value = day.contraception.getName();
		}
		// Each update* method ends by asking PeriodHelper to recompute period data from the
		// changed day.
		PeriodHelper.refreshPeriod();
	}

	/**
	 * NONE means nothing recorded, so the tile is unselected with empty text; any other flow shows
	 * its name.
	 */
	private void updateFlow(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		if (day.flow != FlowType.NONE) {
			item.isSelected = true;
			item.value = day.flow.getName();
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateMucus(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		// Same NONE-means-empty rule as updateFlow.
		if (day.mucus != MucusType.NONE) {
			item.isSelected = true;
			item.value = day.mucus.getName();
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateSex(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		// Same NONE-means-empty rule as updateFlow.
		if (day.sex != SexType.NONE) {
			item.isSelected = true;
			item.value = day.sex.getName();
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateNote(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		// An empty note counts as no note; day.note must not be null here.
		if (!day.note.isEmpty()) {
			item.isSelected = true;
			item.value = day.note;
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateTemperature(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		// A temperature of 0 means no reading. Fahrenheit is converted and rounded to one decimal
		// with no degree sign, so 37.0 °C becomes 98.6. Celsius is shown as stored, followed by a
		// degree sign.
		if (day.temperature != 0) {
			item.isSelected = true;
			if (SettingsDataHelper.getData("units") > 0.0) {
				item.value = String.valueOf(LightConvertor.round(day.temperature * 9.0 / 5.0	+ 32.0, 1));
			} else {
				item.value = day.temperature + "\u00b0";
			}
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateMood(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		// Mood and symptoms use their own isEmpty checks to decide whether the tile counts as
		// selected.
		if (!day.mood.isEmpty()) {
			item.isSelected = true;
			item.value = day.mood.getStringMood();
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	private void updateSymptoms(Days day, int position, NoteAdapter adapter) {
		NoteItem item;
		item = (NoteItem) adapter.getItem(position);

		if (!day.symptoms.isEmpty()) {
			item.isSelected = true;
			item.value = day.getSymptomsString();
		} else {
			item.isSelected = false;
			item.value = "";
		}
		PeriodHelper.refreshPeriod();
	}

	/**
	 * Builds the tiles in a fixed order: contraception (optional), sex, flow, mood, temperature,
	 * mucus (left out on period days), symptoms and notes. The grid position of each later tile
	 * therefore depends on which optional tiles are present.
	 */
	public void setSelectedDay(Days selectedDay) {
		this.selectedDay = selectedDay;
		L.log("selectedDay", this.selectedDay);
		temperatureSettings = SettingsDataHelper.getData("units") > 0;
		final List<NoteItem> noteItems = new ArrayList<NoteItem>();

		SetupCycle setup = PeriodHelper.getSetup();
		int type = setup.hormonalContraception;
		// A contraception tile is considered when a method is configured or PeriodHelper reports a
		// contraception type. If the setup type is 0 and the day has no mark, no branch adds a
		// tile.
		if ((type > 0 || PeriodHelper.getContraception() != ContraceptionType.NONE)) {
			// A day with no mark gets the plain icon of the configured method, unselected and with
			// empty text.
			if (this.selectedDay.contraception == ContraceptionType.NONE) {

				if (type == 1) {
					noteItems.add(new NoteItem(R.drawable.btn_pills, mContext
							.getString(R.string.pills), "",
							NoteItem.NoteType.CONTRACEPTION, false));
				} else if (type == 2) {
					noteItems.add(new NoteItem(R.drawable.btn_ring, mContext
							.getString(R.string.ring), "",
							NoteItem.NoteType.CONTRACEPTION, false));
				} else if (type == 3) {
					noteItems.add(new NoteItem(R.drawable.btn_patch, mContext
							.getString(R.string.patch), "",
							NoteItem.NoteType.CONTRACEPTION, false));
				}
			} else if (this.selectedDay.contraception == ContraceptionType.PILLS_TACKED) {
				noteItems.add(new NoteItem(R.drawable.btn_pills, mContext
						.getString(R.string.pills),
						this.selectedDay.contraception.getName(),
						NoteItem.NoteType.CONTRACEPTION, true));
			} else if (this.selectedDay.contraception == ContraceptionType.RING_ADD) {
				noteItems
						.add(new NoteItem(
								R.drawable.status_icon_contraceptive_ring_added,
								mContext.getString(R.string.ring),
								this.selectedDay.contraception.getName(),
								NoteItem.NoteType.CONTRACEPTION, true));
			} else if (this.selectedDay.contraception == ContraceptionType.RING_REMOVE) {
				noteItems
						.add(new NoteItem(
								R.drawable.status_icon_contraceptive_ring_removed,
								mContext.getString(R.string.ring),
								this.selectedDay.contraception.getName(),
								NoteItem.NoteType.CONTRACEPTION, true));
			} else if (this.selectedDay.contraception == ContraceptionType.PATCH_ADD) {
				noteItems.add(new NoteItem(
						R.drawable.status_icon_contraceptive_patch_added,
						mContext.getString(R.string.patch),
						this.selectedDay.contraception.getName(),
						NoteItem.NoteType.CONTRACEPTION, true));
			} else if (this.selectedDay.contraception == ContraceptionType.PATCH_REPLACE) {
				noteItems
						.add(new NoteItem(
								R.drawable.status_icon_contraceptive_patch_replaced,
								mContext.getString(R.string.patch),
								this.selectedDay.contraception.getName(),
								NoteItem.NoteType.CONTRACEPTION, true));
			} else if (this.selectedDay.contraception == ContraceptionType.PATCH_REMOVE) {
				noteItems
						.add(new NoteItem(
								R.drawable.status_icon_contraceptive_patch_removed,
								mContext.getString(R.string.patch),
								this.selectedDay.contraception.getName(),
								NoteItem.NoteType.CONTRACEPTION, true));
			} else {
				// Any other contraception value shows the plain icon with the method's "tacked"
				// label, left unselected.
				if (type == 1) {
					noteItems.add(new NoteItem(
							R.drawable.btn_pills,
							mContext.getString(R.string.pills),
							mContext.getString(R.string.pills_tacked),
							NoteItem.NoteType.CONTRACEPTION, false));
				} else if (type == 2) {
					noteItems.add(new NoteItem(R.drawable.btn_ring, mContext
							.getString(R.string.ring),
							mContext.getString(R.string.ring_tacked),
							NoteItem.NoteType.CONTRACEPTION, false));
				} else if (type == 3) {
					noteItems.add(new NoteItem(R.drawable.btn_patch, mContext
							.getString(R.string.patch),
							mContext.getString(R.string.patch_tacked),
							NoteItem.NoteType.CONTRACEPTION, false));
				}
			}
		}
		noteItems.add(new NoteItem(R.drawable.btn_sex, mContext
				.getString(R.string.sex),
				this.selectedDay.sex.getName(), NoteItem.NoteType.SEX,
				this.selectedDay.sex != SexType.NONE));
		noteItems.add(new NoteItem(R.drawable.btn_flow, mContext
				.getString(R.string.flow),
				this.selectedDay.flow.getName(), NoteItem.NoteType.FLOW,
				this.selectedDay.flow != FlowType.NONE));
		noteItems.add(new NoteItem(R.drawable.btn_mood, mContext
				.getString(R.string.mood),
				this.selectedDay.mood.getStringMood(), NoteItem.NoteType.MOOD,
				!this.selectedDay.mood.isEmpty()));
		String temp_value;
		// Fahrenheit display converts from stored Celsius, rounds up to two decimals with
		// BigDecimal, then rounds to one decimal. 37.0 °C gives 98.6.
		if (temperatureSettings)
			temp_value = ""
					+ LightConvertor.round(
							(new BigDecimal(this.selectedDay.temperature * 9.0
									/ 5.0 + 32.0).setScale(2, RoundingMode.UP))
									.doubleValue(), 1);
		else
			temp_value = ""
					+ LightConvertor.round(
							(new BigDecimal(this.selectedDay.temperature)
									.setScale(2, RoundingMode.UP))
									.doubleValue(), 1);
		// A Celsius string longer than four characters loses its last character; "36.6" is kept as
		// is. A reading of 0 still gets text but the tile is unselected.
		if (!temperatureSettings && temp_value.length() > 4)
			temp_value = temp_value.substring(0, temp_value.length() - 1);
		noteItems
				.add(new NoteItem(R.drawable.btn_temperature, mContext
						.getString(R.string.temperature),
						temp_value + "\u00b0",
						NoteItem.NoteType.TEMPERATURE,
						this.selectedDay.temperature != 0));
		if (selectedDay.dayType != DayType.PERIOD) {
			noteItems.add(new NoteItem(R.drawable.btn_mucus, mContext
					.getString(R.string.mucus),
					this.selectedDay.mucus.getName(),
					NoteItem.NoteType.MUCUS,
					this.selectedDay.mucus != MucusType.NONE));
		}
		noteItems
				.add(new NoteItem(R.drawable.btn_symptoms, mContext
						.getString(R.string.symptoms),
						this.selectedDay.getSymptomsString(),
						NoteItem.NoteType.SYMPTOMS, !this.selectedDay.symptoms
								.isEmpty()));
		noteItems.add(new NoteItem(R.drawable.btn_note, mContext
				.getString(R.string.notes),
				this.selectedDay.note,
				NoteItem.NoteType.NOTES, !this.selectedDay.note.isEmpty()));

		// A new adapter is made on every call, and the public open* methods use this one. The
		// listener captures noteItems, so a tap position indexes that same list.
		adapter = new NoteAdapter(mContext, noteItems);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Days in the future cannot be edited; the tap only shows a toast.
				if (PeriodHelper.isFuture()) {
					showToast(R.string.edit_future);
					return;
				}

				// Counts taps on editable days in a shared static counter.
				Utils.countReviewDialog++;
				NoteItem item = noteItems.get(position);
				// The contraception tile opens a dialog only when a method is configured. A tile
				// shown only because PeriodHelper reports a contraception type does nothing when
				// tapped.
				if (item.type == NoteType.CONTRACEPTION
						&& PeriodHelper.getSetup().hormonalContraception > 0) {
					openContraception(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.FLOW) {
					openFlow(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.MUCUS) {
					openMucus(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.SEX) {
					openSex(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.NOTES) {
					openNotes(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.TEMPERATURE) {
					openTemperature(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.MOOD) {
					openMood(NotesView.this.selectedDay, position, adapter);
				} else if (item.type == NoteType.SYMPTOMS) {
					openSymptoms(NotesView.this.selectedDay, position, adapter);
				}
			}
		});
	}

	/**
	 * Tells a horizontal swipe from a tap. onUp is not a SimpleOnGestureListener callback, so it
	 * runs only when called directly by the code feeding the touch events.
	 */
	private final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			isCurrentPositionFixed = false;
			return super.onDown(e);
		}

		float diffX, diffY;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// The offsets are measured from the gesture's first down event, not per step. A step
			// counts only when horizontal movement is larger than vertical.
			diffY = e2.getY() - e1.getY();
			diffX = e2.getX() - e1.getX();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (diffX < 0) {
					// A leftward drag adds to the right counter and a rightward drag subtracts
					// from the left one.
					currentDegreeToRight++;

				} else {
					currentDegreeToLeft--;
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public void onUp(MotionEvent e) {

			// A gesture counts as a swipe if it was not handled yet and at least one horizontal
			// step was counted. Anything else is a tap, sent to the grid cell under the finger.
			if (!isCurrentPositionFixed && (currentDegreeToRight != 0
					|| currentDegreeToLeft != 0)) {
				if (Math.abs(diffX) > Math.abs(diffY)) {
					// The old date is read before the position changes so the month check below
					// can compare the two dates.
					final Calendar previousDay = Calendar.getInstance();
					previousDay.setTimeInMillis(PeriodHelper
							.daysToMillis(PeriodHelper.getSelectedDay().dateNow));
					// A leftward drag moves to the next day and a rightward one to the previous
					// day. Only the counter for that direction is reset.
					if (diffX < 0) {
						currentDegreeToRight = 0;
						isCurrentPositionFixed = true;
						PeriodHelper
								.setSelectedDayPosition(PeriodHelper
										.getSelectedDayPosition() + 1);
					} else {
						currentDegreeToLeft = 0;
						isCurrentPositionFixed = true;
						PeriodHelper
								.setSelectedDayPosition(PeriodHelper
										.getSelectedDayPosition() - 1);
					}
					final Calendar nextDay = Calendar.getInstance();

					nextDay.setTimeInMillis(PeriodHelper
							.daysToMillis(PeriodHelper.getSelectedDay().dateNow));
					// A one-day step can only change the month, so comparing MONTH is enough.
					// Going from 31 January to 1 February starts the expand task for the new date.
					if (previousDay.get(Calendar.MONTH) != nextDay
							.get(Calendar.MONTH)) {
						PeriodHelper.startExpandListTask(nextDay, null, progressDialog);
					}
				}
			} else {

				int position = gridview
						.pointToPosition((int) e.getX(), (int) e.getY());
				// Touches outside any cell return INVALID_POSITION and are ignored.
				if (position != GridView.INVALID_POSITION) {
					gridview.performItemClick(gridview, position, -1);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void showNotificationOvulation() {
		// Returns at once when ovulation notifications are turned off.
		if (!SettingsDataHelper.isNotifyOvulationEnabled()) {
			return;
		}
		NotificationManager mNotifyMgr = (NotificationManager) PeriodTracker
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		// Tapping the notification opens StartActivity through an immutable PendingIntent.
		mBuilder.setContentTitle(getResources().getText(R.string.app_name))
				.setContentText(
						getResources().getText(
								R.string.notify_ovulation_temperature))
				.setContentIntent(
						PendingIntent.getActivity(mContext, 0, new Intent(mContext, StartActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.cycle_control_icon_ovulation);
		// The fixed id 1001 makes a new ovulation notification replace an earlier one still
		// showing.
		mNotifyMgr.notify(1001, mBuilder.build());
		// Plans the next ovulation notification for the same time tomorrow, counted in UTC.
		Calendar date = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.DAY_OF_MONTH, 1);
		NotifyHelper.setOvulationNotification(date);
	}

}
