/*
 * Builds a six-week month grid for a grid view: refreshDays turns the stored month into 42 DayCell
 * entries that start on the first day of the week, and getView binds each cell to a DayView and a
 * number label. A cell's day number is used to look up that day's record through PeriodHelper.
 * Cells without a record show only the number, and the day matching mCurrentDay is drawn with the
 * selected flag. Cell height is worked out once in the constructor from the screen height less the
 * ad height. setMonth and setCurrentDay only store values, so refreshDays and a data-set change
 * must follow for the grid to show them.
 */
package com.ik.ovu.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.objects.Days;
import com.ik.ovu.utils.DateHelper;
import com.ik.ovu.views.DayView;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Pixel height of one cell. It is applied only when a cell view is inflated, and recycled
     * views keep it.
     */
    private final int heightItem;
    private Context mContext;
    private Calendar mCurrentDay;
    private Calendar mCurrentMonth;
    private DayCell[] days;

    public CalendarAdapter(Context context, Calendar month) {
        mCurrentMonth = (Calendar) month.clone();
        mContext = context;

        // Half of the free window height holds the grid. In a small window of 700 px with a 60 px
        // header, the base is 350, the margin 10, the days area 280, and each cell 40 px.
        // Otherwise the weeks_pregnancy dimension is taken off instead: 1200 px with a 60 px
        // dimension gives 540 / 7 = 77 px after integer division.
        float heightWindow = PeriodTracker.getInstance().getDisplaySize().y - PeriodTracker.getInstance().getAdHeight();
        if (heightWindow < 800.0F) {
            float baseSize = heightWindow / 2;
            int headerSize = mContext.getResources().getDimensionPixelOffset(R.dimen.main_datetitle_height);
            int daysMargin = headerSize / 6;
            int daysSize = (int) baseSize - headerSize - daysMargin;
            heightItem = daysSize / 7;
        } else {
            float baseSize = heightWindow / 2;
            int dateSize = (int) baseSize - mContext.getResources().getDimensionPixelOffset(R.dimen.weeks_pregnancy);
            heightItem = dateSize / 7;
        }

        // Pins the stored month to its first day; refreshDays does the same on its own copy.
        mCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentDay = PeriodHelper.getToday();
        refreshDays();
    }

    public void setCurrentDay(Calendar day) {
        mCurrentDay = day;
    }

    public final void setMonth(Calendar month) {
        // Only stores a copy; days still holds the old month until refreshDays runs.
        mCurrentMonth = (Calendar) month.clone();
    }

    /**
     * проверяем, не с воскресенья ли начинается неделя. Если да, то корректируем значение.
     * если нет, то находим кол-во дней, до понедельника
     */
    public final void refreshDays() {
        // Works on a clone set to midnight, so mCurrentMonth is left untouched and every cell's
        // Calendar has a zeroed time.
        Calendar cal = (Calendar) mCurrentMonth.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        //устанавливаем день в месяце на первый
        cal.set(Calendar.DAY_OF_MONTH, 1);

        //разбираемся, в какой день недели начинается месяц
        int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK);

        int offset;
        // offset is the number of previous-month days that lead the grid. With Monday first, a
        // month starting on Wednesday (4) gives 4 - MONDAY (2) = 2, and a Sunday start gives 6.
        // With Sunday first, it is the day of week minus SUNDAY (1), so 0 to 6.
        if (DateHelper.isMondayFirst()) {
            if (firstDayOfMonth == Calendar.SUNDAY) {
                offset = 6;
            } else {
                offset = firstDayOfMonth - Calendar.MONDAY;
            }
        } else {
            offset = firstDayOfMonth - Calendar.SUNDAY;
        }
        cal.add(Calendar.DAY_OF_MONTH, -offset);

        // 42 cells are six rows of seven, which fits any month after the offset. Each DayCell
        // clones cal, so advancing cal afterwards does not change cells already built.
        days = new DayCell[42];
        for (int i = 0; i < days.length; i++) {
            days[i] = new DayCell(cal, "" + cal.get(Calendar.DAY_OF_MONTH));
            DateHelper.increment(cal);
        }
    }

    @Override
    public int getCount() {
        return days.length;
    }

    /**
     * Returns no item; callers read the bound cell through getDayCell on the view's ViewHolder tag
     * instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.calendar_item, null);
            holder = new ViewHolder(convertView);
            // Heights are forced only on first inflation. The holder is kept in the tag so that
            // recycled views skip findViewById.
            holder.dayView.getLayoutParams().height = heightItem;
            holder.dayViewTextView.getLayoutParams().height = heightItem;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DayCell cellNow = days[position];
        DayView dayView = holder.dayView;
        Days dayNow = PeriodHelper.getDayFromSparseArray(cellNow.dayNow);
        // Stores the cell on the holder so code holding the view can find which date it shows.
        holder.dayCell = cellNow;
        // With no record for the day, a recycled view too shows only the number, without a day
        // mark and in the text colour the cell was inflated with.
        dayView.setVisibility(dayNow != null ? View.VISIBLE : View.INVISIBLE);
        if (dayNow != null) {

            // mCurrentDay is passed through PeriodHelper.millisToDays so it can be compared with
            // the record's dateNow; a match draws the day with the selected flag.
            if (PeriodHelper.millisToDays(mCurrentDay) == dayNow.dateNow) {
                dayView.setDay(dayNow, true);
            } else {
                dayView.setDay(dayNow, false);
            }

            holder.dayViewTextView.setTextColor(dayNow.getDayTextColor());
        } else {
            holder.dayViewTextView.setTextColor(holder.textColors);
        }
        holder.dayViewTextView.setText(cellNow.getDescr());

        return convertView;
    }

    /**
     * ячейка дня в календаре
     */
    public class DayCell {

        /////////////////////////////////////////////////////////////////////
        // Private members
        /////////////////////////////////////////////////////////////////////

        private String mDescription;
        private int dayNow;
        private Calendar mDate;

        public DayCell(Calendar date, String description) {
            this.mDescription = description;
            mDate = (Calendar) date.clone();
            // dayNow is the key that getView passes to PeriodHelper.getDayFromSparseArray to find
            // the day's record.
            dayNow = PeriodHelper.millisToDays(mDate);
        }

        public long getDayNow() {
            return dayNow;
        }

        /////////////////////////////////////////////////////////////////////
        // Public methods
        /////////////////////////////////////////////////////////////////////

        public final String getDescr() {
            return mDescription;
        }

        public final Calendar getDate() {
            return mDate;
        }

        /////////////////////////////////////////////////////////////////////
        // Overrides
        /////////////////////////////////////////////////////////////////////

        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DayCell)) {
                return false;
            }
            final DayCell casted = (DayCell) o;
            return mDate.equals(casted.mDate) &&
                    ((mDate == null) ? casted.mDate == null : mDate.equals(casted.mDate));
        }
    }

    public class ViewHolder {
        DayView dayView;
        TextView dayViewTextView;
        DayCell dayCell;
        ColorStateList textColors;

        public DayCell getDayCell() {
            return dayCell;
        }

        ViewHolder(View v) {
            dayView = (DayView) v.findViewById(R.id.calendar_day_gridcell);
            dayViewTextView = (TextView) v.findViewById(R.id.calendar_day_text);
            // Read right after inflation, before getView sets any colour, so it holds the layout's
            // own colours to restore on cells without a record.
            textColors = dayViewTextView.getTextColors();
        }
    }
}
