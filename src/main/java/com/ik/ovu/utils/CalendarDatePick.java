/*
 * Callback interface that hands one picked CalendarAdapter.DayCell to its implementer.
 */
package com.ik.ovu.utils;

import com.ik.ovu.adapters.CalendarAdapter;

public interface CalendarDatePick {

	void onDatePicked(CalendarAdapter.DayCell dateCell);
}
