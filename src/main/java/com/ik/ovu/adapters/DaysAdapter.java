/*
 * Feeds a sticky-header list of Days records. Each row shows the day number and weekday in the
 * day's text colour over its type background, followed by a column of info lines that appear only
 * when the record holds that value. Headers group rows by calendar month through getHeaderId, and
 * getHeaderView shows a row's header text. The temperature unit is read from settings once in the
 * constructor, while the forecast switch and the pregnancy setup are read again on each getView
 * call. setItemsList refills the list in place, and that list is the same object the caller passed
 * to the constructor.
 */
package com.ik.ovu.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.ItemsProvider;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LightConvertor;

import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DaysAdapter extends BaseAdapter implements StickyListHeadersAdapter, ItemsProvider
{
	class HeaderViewHolder {
		TextView text;
	}
	/**
	 * True when the "units" setting is above zero, in which case temperatures are shown in
	 * Fahrenheit. It is read only once, so a changed setting needs a new adapter.
	 */
	private boolean temperatureSettings;
	protected final Context mContext;
	protected final LayoutInflater lInflater;
	protected List<Days> itemsList;

	public DaysAdapter(Context mContext, List<Days> days)
	{
		this.mContext = mContext;
		// Kept by reference, not copied, so setItemsList also clears and refills the caller's
		// list.
		this.itemsList = days;
		lInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int units = SettingsDataHelper.getData("units");
		temperatureSettings = units > 0;
	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public Object getItem(final int position) {
		return itemsList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup viewGroup) {

		// Every info line below is set to VISIBLE or GONE on each call, because a recycled row
		// still carries the previous day's visibility and text.
		DaysViewHolder holder;
		final Days item = itemsList.get(position);
		View rowView = view;

		if (rowView == null)
		{
			rowView = lInflater.inflate(R.layout.adapter_item_day, null);
			holder = new DaysViewHolder(rowView);
			rowView.setTag(holder);
		}
		else
		{
			holder = (DaysViewHolder) rowView.getTag();
		}

		holder.dayColor.setBackgroundResource(item.getTypeDrawableRes());
		holder.textViewNumDay.setTextColor(item.getDayTextColor());
		holder.textViewDayOfWeek.setTextColor(item.getDayTextColor());
		holder.textViewNumDay.setText(item.getDay());
		holder.textViewDayOfWeek.setText(item.getDayOfWeek().toUpperCase());

		Spannable dayInfo = null;

        // endDate is the day number of the pregnancy due date. It stays 0 outside pregnancy mode,
        // where it is not used.
        SetupCycle setup = PeriodHelper.getSetup();
        int endDate = 0;
        Calendar pregnancyDueDate = Calendar.getInstance();
        if(setup.pregnancyMode) {
            pregnancyDueDate.setTime(setup.pregnancyDate);
            endDate = PeriodHelper.millisToDays(pregnancyDueDate.getTimeInMillis());
        }
        // The type line shows for any day when forecasts are on, and otherwise only for period
        // days. In pregnancy mode both cases are limited to days before the due date: with the due
        // date at day 20000, day 19999 shows its type and day 20000 does not.
        if(SettingsDataHelper.isForecastEnabled() && (!setup.pregnancyMode | (setup.pregnancyMode && item.dateNow < endDate))) {
            dayInfo = item.getSpannableType(mContext);
            holder.textViewDayType.setText(dayInfo);
            holder.textViewDayType.setVisibility(View.VISIBLE);
        }
		else if (item.dayType == Days.DayType.PERIOD)
		{
			if( (!setup.pregnancyMode) | (setup.pregnancyMode && item.dateNow < endDate)) {
				holder.textViewDayType.setVisibility(View.VISIBLE);
				dayInfo = item.getSpannableType(mContext);
				holder.textViewDayType.setText(dayInfo);
			} else {
				holder.textViewDayType.setVisibility(View.GONE);
			}
		} else {
			holder.textViewDayType.setVisibility(View.GONE);
		}


		// NONE and null both mean there is no contraception entry. Pills get the pills label, ring
		// insertion and removal get the ring label, and any other type falls through to the patch
		// label.
		if (item.contraception != Days.ContraceptionType.NONE && item.contraception != null)
		{
			if (item.contraception == Days.ContraceptionType.PILLS_TACKED){
				dayInfo = item.getSpannableItem(
						PeriodTracker.getInstance().getResources().getString(R.string.pills),
						item.contraception.getName(), mContext);
			} else if (item.contraception == Days.ContraceptionType.RING_ADD ||
					item.contraception == Days.ContraceptionType.RING_REMOVE) {
				dayInfo = item.getSpannableItem(
						PeriodTracker.getInstance().getResources().getString(R.string.ring),
						item.contraception.getName(), mContext);
			} else {
				dayInfo = item.getSpannableItem(
						PeriodTracker.getInstance().getResources().getString(R.string.patch),
						item.contraception.getName(), mContext);
			}
			holder.textViewPills.setText(dayInfo);
			holder.textViewPills.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewPills.setVisibility(View.GONE);
		}

		if (item.sex != Days.SexType.NONE)
		{
			dayInfo = item.getSpannableItem(
					PeriodTracker.getInstance().getResources().getString(R.string.sex),
					item.sex.getName(), mContext);
			holder.textViewSex.setText(dayInfo);
			holder.textViewSex.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewSex.setVisibility(View.GONE);
		}

		if (item.flow != Days.FlowType.NONE)
		{
			dayInfo = item.getSpannableItem(
					PeriodTracker.getInstance().getResources().getString(R.string.flow),
					item.flow.getName(), mContext);
			holder.textViewFlow.setText(dayInfo);
			holder.textViewFlow.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewFlow.setVisibility(View.GONE);
		}

		if (!item.mood.isEmpty())
		{
			dayInfo = item.getSpannableItem(
					PeriodTracker.getInstance().getResources().getString(R.string.mood),
					item.mood.getStringMood(), mContext);
			holder.textViewMood.setText(dayInfo);
			holder.textViewMood.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewMood.setVisibility(View.GONE);
		}



		// A temperature of zero or less counts as no reading. In Fahrenheit mode, 36.6 becomes
		// 36.6 * 9 / 5 + 32 = 97.88 before LightConvertor.round with one place. A degree sign is
		// appended in both units.
		if (item.temperature > 0)
		{

			String tempResultString;
			if(temperatureSettings) {
				double dayTemp = LightConvertor.round(item.temperature * 9.0 / 5.0 + 32.0, 1);
				tempResultString = String.valueOf(dayTemp);
			} else {
				double dayTemp = LightConvertor.round(item.temperature, 1);
				tempResultString = String.valueOf(dayTemp);
			}
			dayInfo = item.getSpannableItem(
					PeriodTracker.getInstance().getResources().getString(R.string.temperature),
					tempResultString + (char) 0x00B0, mContext);
			holder.textViewTemperature.setText(dayInfo);
			holder.textViewTemperature.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewTemperature.setVisibility(View.GONE);
		}

		if (item.mucus != Days.MucusType.NONE)
		{
			dayInfo = item.getSpannableItem(
					PeriodTracker.getInstance().getResources().getString(R.string.mucus),
					item.mucus.getName(), mContext);
			holder.textViewMucus.setText(dayInfo);
			holder.textViewMucus.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewMucus.setVisibility(View.GONE);
		}

		// Symptoms use their own coloured Spanned text rather than the label-and-value layout of
		// the other lines.
		if (!item.getSymptomsString().isEmpty())
		{
			Spanned spanned = item.getSymptomsWithColor(mContext);
			holder.textViewSymptoms.setText(spanned, TextView.BufferType.SPANNABLE);
			holder.textViewSymptoms.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewSymptoms.setVisibility(View.GONE);
		}

		// Notes go through getSpannableNote, a different format from the other info lines.
		if (!item.note.isEmpty())
		{
			dayInfo = item.getSpannableNote(
					PeriodTracker.getInstance().getResources().getString(R.string.notes),
					item.note, mContext);
			holder.textViewNote.setText(dayInfo);
			holder.textViewNote.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.textViewNote.setVisibility(View.GONE);
		}

		return rowView;
	}

	/**
	 * Holds every row view, found once at inflation; getView reads it back from the row's tag.
	 */
	public class DaysViewHolder
	{
		public TextView textViewNumDay, textViewDayOfWeek, textViewPills, textViewSex, textViewFlow,  textViewMood,
				textViewTemperature, textViewMucus, textViewSymptoms, textViewNote, textViewDayType;
		public RelativeLayout dayColor;

		public DaysViewHolder(View rowView)
		{
			textViewNumDay = (TextView) rowView.findViewById(R.id.num_day);
			textViewDayOfWeek = (TextView) rowView.findViewById(R.id.day_of_week);
			dayColor = (RelativeLayout) rowView.findViewById(R.id.day_color);
			textViewPills = (TextView) rowView.findViewById(R.id.info_pills);
			textViewSex = (TextView) rowView.findViewById(R.id.info_sex);
			textViewFlow = (TextView) rowView.findViewById(R.id.info_flow);
			textViewMood = (TextView) rowView.findViewById(R.id.info_mood);
			textViewTemperature = (TextView) rowView.findViewById(R.id.info_temperature);
			textViewMucus = (TextView) rowView.findViewById(R.id.info_mucus);
			textViewSymptoms = (TextView) rowView.findViewById(R.id.info_symptoms);
			textViewNote = (TextView) rowView.findViewById(R.id.info_note);
			textViewDayType = (TextView) rowView.findViewById(R.id.type_day);
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Shows the header text of the Days record at the given row position.
		final Days item = itemsList.get(position);
		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = lInflater.inflate(R.layout.item_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		//set header text
		holder.text.setText(item.getHeader());

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		Days item = itemsList.get(position);
		Calendar c = Calendar.getInstance();
		// The record's millisecond date is read in the default calendar and time zone.
		// Calendar.MONTH runs from 0 to 11, so December (Y*12+11) and the following January
		// (Y*12+12) stay consecutive and distinct.
		c.setTimeInMillis(item.dateNowInMils);
		// Counts months since year 0, so all rows with the same month and year share one header.
		long headerId = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
		return headerId;
	}

	@Override
	public List getItemsList()
	{
		return this.itemsList;
	}

	@Override
	public void setItemsList(List items)
	{
		// Clears before copying, so passing this adapter's own list would leave it empty. No
		// change notification is sent here, so callers must call notifyDataSetChanged.
		this.itemsList.clear();
		this.itemsList.addAll(items);
	}
}
