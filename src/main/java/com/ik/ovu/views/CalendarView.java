/*
 * Month calendar widget: a ViewPager backed by MonthPagerAdapter, inflated from calendar_view.
 * Each page selection reports the adapter's month to an optional MonthSelected listener and then
 * starts PeriodHelper's expand task with an undimmed progress dialog, whose runnable calls
 * adapter.notifyDate. The month and day setters and getters delegate to the adapter, which is the
 * state the pager, listener and task share.
 */
package com.ik.ovu.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.R;
import com.ik.ovu.adapters.MonthPagerAdapter;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.utils.CalendarDatePick;

import java.util.Calendar;

public class CalendarView extends LinearLayout implements ViewPager.OnPageChangeListener {


    /**
     * Callback fired from onPageSelected with the month the adapter reports after the page
     * changes.
     */
    public interface MonthSelected {
        void onMonthSelected(Calendar month);
    }

    public MonthPagerAdapter adapter;
    private ViewPager pager;
    /**
     * May be null; onPageSelected then skips the callback.
     */
    private MonthSelected monthSelectedlistener;

    public MonthSelected getMonthSelected(){
        return monthSelectedlistener;
    }

    public void setMonthSelected(MonthSelected mSelected){
        monthSelectedlistener = mSelected;
    }

    public CalendarView(final Context context) {
        this(context, null);
    }


    public CalendarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the layout's views children of this LinearLayout, so
        // findViewById below can find the pager.
        inflater.inflate(R.layout.calendar_view, this, true);

        pager = (ViewPager) findViewById(R.id.calendar_view_pager);
        adapter = new MonthPagerAdapter(inflater, pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // Opens on page index 499; the listener is attached first, so page changes from here on
        // reach onPageSelected.
        pager.setCurrentItem(499);
    }

    /**
     * Goes through the pager's adapter, the same MonthPagerAdapter held in the adapter field.
     */
    public final void registerCalendarDatePickObserver(final CalendarDatePick calendarDatePick) {
        ((MonthPagerAdapter) pager.getAdapter()).setPickObserver(calendarDatePick);
    }

    public final void setCurrentDay(final Calendar calendar) {
        adapter.setCurrentDay(calendar);
    }

    public final void setMonth(final Calendar calendar) {
        adapter.setMonth(calendar);
    }

    public final Calendar getMonth() {
        return adapter.getMonth();
    }

    /**
     * Runs on every page selection, so each swipe creates a new dialog and starts a new task for
     * the month getMonth returns.
     */
    public void expandCalendar(){
        ProgressDialog pDialog = new ProgressDialog(getContext());
        WindowManager.LayoutParams lp = pDialog.getWindow().getAttributes();
        // dimAmount 0 keeps the screen behind the dialog undimmed while the blur flag is added.
        lp.dimAmount = 0f;
        pDialog.getWindow().setAttributes(lp);
        pDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        PeriodHelper.startExpandListTask(getMonth(), new Runnable() {
            @Override
            public void run() {
                // Given to the task so it can refresh the pages through notifyDate.
                adapter.notifyDate();
            }
        }, pDialog);
    }

    /**
     * Scroll state and offsets are unused; only a page selection does work.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The listener is told first, then the expand task runs, both using the month getMonth
        // returns.
        if(monthSelectedlistener != null){
            monthSelectedlistener.onMonthSelected(getMonth());
        }
        expandCalendar();



    }

}
