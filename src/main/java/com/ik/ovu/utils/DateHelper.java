package com.ik.ovu.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateHelper {
    private DateHelper() {
        // Intentionally hidden constructor
    }

    /**
     * Returns midnight of today's UTC date. Near midnight this can differ from the device's local
     * date.
     */
    public static Calendar createCurrentBeginDayCalendar() {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Moves the calendar forward one day in place. Month and year roll over, e.g. 31 Dec becomes 1
     * Jan.
     */
    public static void increment(final Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Проверяет первый день недели, Понедельник или Воскресенье?
     *
     * @return true - если Понедельник, false - если Воскресенье
     */
    public static boolean isMondayFirst() {
        // Uses the default locale, so any first day other than Monday returns false, not only
        // Sunday.
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
    }

    /**
     * Добавляет единицу времени к дате
     *
     * @param date Дата
     * @param unit Единица измерения времени см. {@link java.util.Calendar#DAY_OF_MONTH}
     * @param value Сколько единиц добавить
     *
     * @return Отредактированная дата
     */
    public static Date add(Date date, int unit, int value) {
        // Uses the default time zone, unlike the UTC calendar above. A negative value subtracts,
        // and the passed Date is not modified.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        calendar.add(unit, value);
        return calendar.getTime();
    }
}
