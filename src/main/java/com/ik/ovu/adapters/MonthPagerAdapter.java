/*
 * Drives a month-by-month ViewPager with three reused CalendarMonthView pages spread across 998
 * positions, picking the view for a position as the position modulo three. The constructor gives
 * the pages the previous, current and next month. instantiateItem re-labels the neighbours
 * whenever pages are created around the current item, so swiping shifts months without creating
 * new views. destroyItem does nothing, so the three views stay attached once added. setMonth,
 * setCurrentDay, setPickObserver and notifyDate forward to the pages, and getMonth reads the month
 * of the page at the current item.
 */
package com.ik.ovu.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.ik.ovu.R;
import com.ik.ovu.utils.CalendarDatePick;
import com.ik.ovu.utils.DateHelper;
import com.ik.ovu.views.CalendarMonthView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthPagerAdapter extends PagerAdapter {
	/**
	 * Page count reported to the pager; with three views, position p uses pages[p % 3].
	 */
	public static final int INFINITE = 998;
	private List<CalendarMonthView> pages = null;
	/**
	 * Set by the constructor and again by each instantiateItem. setMonth and setCurrentDay return
	 * quietly while it is null, but getMonth does not check it.
	 */
	private ViewPager mPager;

	public MonthPagerAdapter(final LayoutInflater inflater, ViewPager pager) {
		pages = new ArrayList<>();
		mPager = pager;
		Calendar previous = DateHelper.createCurrentBeginDayCalendar();
		Calendar now = DateHelper.createCurrentBeginDayCalendar();
		Calendar next = DateHelper.createCurrentBeginDayCalendar();
		CalendarMonthView previousPage = getView(inflater);
		CalendarMonthView nowPage = getView(inflater);
		CalendarMonthView nextPage = getView(inflater);

		previous.add(Calendar.MONTH, -1);
		now.add(Calendar.MONTH, 0);
		next.add(Calendar.MONTH, 1);

		previousPage.setMonth(previous);
		nowPage.setMonth(now);
		nextPage.setMonth(next);

		pages.add(previousPage);
		pages.add(nowPage);
		pages.add(nextPage);
	}

	public void setCurrentDay(Calendar newDay)
	{
		if(mPager == null) {
			return;
		}
		final int currentPosition = mPager.getCurrentItem();
		// Positions current-1, current and current+1 fall on three different indices modulo three,
		// so every page gets the day.
		final CalendarMonthView previousMonth = pages.get((currentPosition - 1) % pages.size());
		final CalendarMonthView currentMonth = pages.get((currentPosition) % pages.size());
		final CalendarMonthView nextMonth = pages.get((currentPosition + 1) % pages.size());

		previousMonth.setCurrentDay(newDay);
		currentMonth.setCurrentDay(newDay);
		nextMonth.setCurrentDay(newDay);
	}

	public final void setMonth(final Calendar month) {
		if(mPager == null) {
			return;
		}
		Calendar previous = (Calendar)month.clone();
		Calendar now = (Calendar)month.clone();
		Calendar next = (Calendar)month.clone();

		// For current item 5, the views are pages[1], pages[2] and pages[0], which get month-1,
		// month and month+1.
		final int currentPosition = mPager.getCurrentItem();
		final CalendarMonthView previousMonth = pages.get((currentPosition - 1) % pages.size());
		final CalendarMonthView currentMonth = pages.get((currentPosition) % pages.size());
		final CalendarMonthView nextMonth = pages.get((currentPosition + 1) % pages.size());

		previous.add(Calendar.MONTH, -1);
		now.add(Calendar.MONTH, 0);
		next.add(Calendar.MONTH, 1);

		previousMonth.setMonth(previous);
		currentMonth.setMonth(now);
		nextMonth.setMonth(next);
	}

	public final Calendar getMonth()
	{
		final int currentPosition = mPager.getCurrentItem();
		final CalendarMonthView currMonthView = pages.get((currentPosition) % pages.size());
		return currMonthView.getMonth();
	}

	public final void setPickObserver(final CalendarDatePick calendarDatePick)
	{
		for(CalendarMonthView monthview : pages) {
			monthview.registerCalendarDatePickObserver(calendarDatePick);
		}
	}

	private CalendarMonthView getView(LayoutInflater inflater)
	{
		return (CalendarMonthView) inflater.inflate(R.layout.calendar_month, null, false);
	}

	@Override
	public void finishUpdate(final View container) {
	}

	@Override
	public final int getCount() {
		return INFINITE;
	}

	@Override
	public final Object instantiateItem(final View container, final int position) {
		mPager = ((ViewPager)container);
		final int currentPosition = mPager.getCurrentItem();

		final CalendarMonthView calendarMonthView = pages.get((position) % pages.size());

		// Instantiating the current item re-bases both neighbours on its month. Position 4
		// (pages[1]) showing month M sets pages[2] to M+1 and pages[0] to M-1.
		if (position == currentPosition) {
			final Calendar month = calendarMonthView.getMonth();
			final Calendar previous = (Calendar)month.clone();
			final Calendar next = (Calendar)month.clone();
			previous.add(Calendar.MONTH, -1);
			next.add(Calendar.MONTH, 1);

			final CalendarMonthView previousMonth = pages.get((position - 1) % pages.size());
			final CalendarMonthView nextMonth = pages.get((position + 1) % pages.size());

			nextMonth.setMonth(next);
			previousMonth.setMonth(previous);
		}

		// Once all three views are in the pager, a page created to the right of the current item
		// gets the current month plus one, and a page to the left gets minus one.
		if(mPager.getChildCount() == pages.size()) {
			final Calendar month = pages.get(currentPosition % pages.size()).getMonth();
			if(position > currentPosition) {
				final Calendar next = (Calendar)month.clone();
				next.add(Calendar.MONTH, 1);
				final CalendarMonthView nextMonth = pages.get(position % pages.size());
				nextMonth.setMonth(next);
			} else if(position < currentPosition) {
				final Calendar previous = (Calendar)month.clone();
				previous.add(Calendar.MONTH, -1);
				final CalendarMonthView previousMonth = pages.get(position % pages.size());
				previousMonth.setMonth(previous);
			}
		}

		// Views are added only while fewer than three are attached; later positions reuse a view
		// that is already attached.
		if(mPager.getChildCount() < pages.size()) {
			mPager.addView(calendarMonthView, 0);
		}

		return calendarMonthView;
	}

	public void notifyDate() {
		for(CalendarMonthView monthView : pages) {
			monthView.refreshCalendar();
			monthView.refreshCalendar();
		}
	}

	@Override
	public final boolean isViewFromObject(final View view, final Object object) {
		// instantiateItem returns the page view itself, so the key is compared with the view
		// directly.
		return view.equals(object);
	}

	/**
	 * Left empty so the three shared views are never removed from the pager.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) { }

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	/**
	 * No pager state is saved; the constructor rebuilds the months around today.
	 */
	@Override
	public final Parcelable saveState() { return null; }

	@Override
	public void startUpdate(View container) { }
}
