package com.ik.ovu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ik.ovu.adapters.CalendarAdapter;
import com.ik.ovu.utils.CalendarDatePick;

import java.util.Calendar;

/**
 * One page of the month calendar: a seven-column grid of the 42 day cells of a CalendarAdapter.
 * The month is kept exactly as given, day of month included.
 */
public class CalendarMonthView extends LinearLayout {

    private final GridView grid;
    private CalendarAdapter adapter;
    private Calendar month;

    public CalendarMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The adapter is created with the first month; later months rebuild its cells.
     */
    public void setMonth(Calendar month) {
        this.month = month;
        if (adapter == null) {
            adapter = new CalendarAdapter(getContext(), month);
            grid.setAdapter(adapter);
        } else {
            adapter.setMonth(month);
            adapter.refreshDays();
            adapter.notifyDataSetChanged();
        }
    }

    public Calendar getMonth() {
        return month;
    }

    /**
     * The selected day is drawn marked; the cells stay the same.
     */
    public void setCurrentDay(Calendar day) {
        adapter.setCurrentDay(day);
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap on a cell passes that cell, read from the cell view's holder, to the observer.
     */
    public void registerCalendarDatePickObserver(final CalendarDatePick calendarDatePick) {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                calendarDatePick.onDatePicked(((CalendarAdapter.ViewHolder) view.getTag()).getDayCell());
            }
        });
    }

    /**
     * Rebuilds the cells so new days and day types are drawn.
     */
    public void refreshCalendar() {
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
    }
}
