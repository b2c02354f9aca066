/*
 * Schedules reminder alarms for the next forecast period, the start and end of the fertile window,
 * ovulation, and the start, middle and end days of hormonal contraception, all read from the day
 * list that PeriodHelper keeps. Each public setter checks the setup and settings and uses a finder
 * that walks PeriodHelper.asList() from its first entry to locate a target Days entry. It then
 * turns that entry into a Calendar at the user's chosen hour and minute and hands it to the
 * schedule client with an AlarmTask code. The period, fertility and ovulation setters can add a
 * second alarm a set number of days earlier. Most paths end by calling
 * PeriodHelper.startExpandListTask for the same date.
 */
package com.ik.ovu.service;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.service.task.AlarmTask;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no state of its own: every method is static and reads the shared setup, settings and day
 * list through PeriodHelper and SettingsDataHelper, so each result depends on that list covering
 * the requested date.
 */
public class NotifyHelper {

    /**
     * Sets an alarm on the first day of the next forecast period and, if notify_period_days is
     * positive, an earlier one that many days before it, both at the configured notification time.
     */
    public static void setPeriodNotification(Calendar date) {
        L.log("setPeriodNotification", "");

        // Any of these conditions returns before the list expansion at the end; unlike the fertile
        // and ovulation setters, a disabled period reminder also skips that expansion.
        if (!SettingsDataHelper.isNotifyPeriodEnabled() || PeriodHelper.getSetup() == null || PeriodHelper.getSetup().pregnancyMode
            || !SettingsDataHelper.isForecastEnabled()) {
            return;
        }


        // Null when the date has no Days entry or no later period start is in the list; the alarms
        // are then skipped, but the list expansion below still runs.
        Days day = getNextPeriodDay(date);
        if (day != null) {

            Calendar calendar = Calendar.getInstance();
            // dateNow acts as an integer day key into PeriodHelper's sparse day map; the alarm
            // takes that day's stored millis, and its clock fields are then overwritten.
            calendar.setTimeInMillis(PeriodHelper.getDayFromSparseArray(day.dateNow).dateNowInMils);
            int hours = SettingsDataHelper.getData("notify_period_hours");
            int minutes = SettingsDataHelper.getData("notify_period_minutes");
            // An hour of 0 counts as unset and becomes 8, so a stored 0:30 fires at 8:30; the
            // minute test only maps negative values to 0. The same defaults recur in every setter
            // below.
            calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
            calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
            calendar.set(Calendar.SECOND, 0);
            L.log("setPeriodNotification", calendar.getTime());
            PeriodTracker.getInstance().getScheduleClient().setAlarmForNotification(calendar,
                AlarmTask.PERIOD_NOTIFY);

            // A value of zero or less turns the early reminder off.
            int delta = SettingsDataHelper.getData("notify_period_days");
            if (delta > 0) {

                // Early reminder: with the period starting at day key 100 and a delta of 2, this
                // alarm uses the map entry for key 98 at the same hour and minute. It relies on
                // the map holding that earlier key.
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(
                    PeriodHelper.getDayFromSparseArray(day.dateNow - delta).dateNowInMils);
                calendar2.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar2.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar2.set(Calendar.SECOND, 0);
                L.log("setPeriodNotification Additional", calendar2.getTime());
                PeriodTracker.getInstance().getScheduleClient().setAlarmForNotification(calendar2,
                    AlarmTask.ADDITIONAL_PERIOD_NOTIFY);
            }

        }
        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Returns the first PERIOD or BASE_PERIOD day, on or after the given date, whose list
     * predecessor is NORMAL; returns null if the date has no Days entry or no such day exists.
     */
    private static Days getNextPeriodDay(Calendar date) {
        Days result = null;
        Days dayNow = PeriodHelper.getDay(date);
        if (dayNow != null) {
            List<Days> list = PeriodHelper.asList();

            // first period day that directly follows a normal day
            Days.DayType dayTypePrev = Days.DayType.NORMAL;
            // The predecessor type is tracked from the start of the list, including days before
            // the date, so a date inside a running period skips that period. For example, with
            // keys 10 to 14 marked PERIOD and the date at 12, key 12 follows a PERIOD day and is
            // passed over, and the next period after a NORMAL day is chosen. A period preceded by
            // any other type, such as FERTILE, never matches.
            for (Days day : list) {
                if ((dayTypePrev == Days.DayType.NORMAL) && (day.dayType == Days.DayType.PERIOD
                    || day.dayType == Days.DayType.BASE_PERIOD) && day.dateNow >= dayNow.dateNow) {
                    result = day;
                    break;
                }
                dayTypePrev = day.dayType;
            }
        }

        if (result != null) {
            L.log("day", result);
        }

        return result;
    }

    /**
     * Sets an alarm on the first day of the next fertile window and an optional early one
     * notify_fertile_days before it.
     */
    public static void setFertileNotification(Calendar date) {
        L.log("setFertileNotification", "");

        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode || !SettingsDataHelper.isForecastEnabled()) {
            return;
        }

        // Disabled fertile reminders and any non-zero contraception setting still expand the list
        // before returning.
        if (!SettingsDataHelper.isNotifyFertileEnabled()
            || PeriodHelper.getSetup().hormonalContraception != 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        // The finder returns a FERTILE day whose predecessor is neither FERTILE nor OVULATION,
        // which is the first day of the window.
        Days days = getNextFertileDay(date);
        if (days != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(PeriodHelper.getDayFromSparseArray(days.dateNow).dateNowInMils);
            int hours = SettingsDataHelper.getData("notify_fertile_hours");
            int minutes = SettingsDataHelper.getData("notify_fertile_minutes");
            calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
            calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
            calendar.set(Calendar.SECOND, 0);
            L.log("setFertileNotification", calendar.getTime());
            PeriodTracker.getInstance().getScheduleClient()
                         .setAlarmForNotification(calendar, AlarmTask.FERTILE_NOTIFY);

            int delta = SettingsDataHelper.getData("notify_fertile_days");
            if (delta > 0) {

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(PeriodHelper.getDayFromSparseArray(days.dateNow - delta).dateNowInMils);
                calendar2.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar2.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar2.set(Calendar.SECOND, 0);
                L.log("setFertileNotification Additional", calendar2.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar2, AlarmTask.ADDITIONAL_FERTILE_NOTIFY);
            }
        }
        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Schedules a reminder on the last day of the next fertile window, plus an early one that
     * never lands before that window's first fertile day when the day map holds that day.
     */
    public static void setFertileEndNotification(Calendar date) {
        L.log("setFertileEndNotification", "");

        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode || !SettingsDataHelper.isForecastEnabled()) {
            return;
        }

        if (!SettingsDataHelper.isNotifyFertileEnabled()
            || PeriodHelper.getSetup().hormonalContraception != 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        // getEndFertileDay returns the first day after the window, so the alarm below targets key
        // dateNow - 1, the window's last day. For example, a window ending on key 50 gives an end
        // day of 51 and an alarm on 50.
        Days days = getEndFertileDay(date);
        if (days != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(
                    PeriodHelper.getDayFromSparseArray(days.dateNow - 1).dateNowInMils);
            int hours = SettingsDataHelper.getData("notify_fertile_hours");
            int minutes = SettingsDataHelper.getData("notify_fertile_minutes");
            calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
            calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
            calendar.set(Calendar.SECOND, 0);
            L.log("setFertileEndNotification", calendar.getTime());
            PeriodTracker.getInstance().getScheduleClient()
                    .setAlarmForNotification(calendar, AlarmTask.FERTILE_END_NOTIFY);

            // The early end reminder shares notify_fertile_days and the fertile hour and minute
            // with the start reminder.
            int delta = SettingsDataHelper.getData("notify_fertile_days");
            if (delta > 0) {

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(PeriodHelper.getDayFromSparseArray(days.dateNow - 1 - delta).dateNowInMils);
                calendar2.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar2.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar2.set(Calendar.SECOND, 0);

                // keep the early reminder from falling before the start of the fertile window;
                // a window whose start the day map does not hold leaves it where it is
                Days firstFertile = getFirstFertileInPeriod(calendar);
                if (firstFertile != null) {
                    Calendar firstFertileCalendar = Calendar.getInstance();
                    firstFertileCalendar.setTimeInMillis(PeriodHelper.getDayFromSparseArray(firstFertile.dateNow).dateNowInMils);
                    // dif counts the days from the window's first fertile day to the end alarm's
                    // day. Trace: end alarm on key 50, first fertile day on 47, delta 5. calendar2
                    // starts at key 45, dif is 3, and adding 5 - 3 = 2 days moves it to 47. When
                    // dif is at least delta, nothing moves.
                    int dif = PeriodHelper.millisToDays(calendar) - PeriodHelper.millisToDays(firstFertileCalendar);
                    if (dif < delta) {
                        calendar2.add(Calendar.DATE, delta - dif);
                    }

                    // Repeats the lookup only to log its date; scheduling uses firstFertile.
                    L.log("getFirstFertileInPeriod", getFirstFertileInPeriod(calendar).getDate());
                }
                L.log("setFertileNotification Additional", calendar2.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                        .setAlarmForNotification(calendar2, AlarmTask.ADDITIONAL_FERTILE_END_NOTIFY);
            }

        }
        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Finds the start of the latest fertile run strictly before the given date: the FERTILE day
     * whose list predecessor is neither FERTILE nor OVULATION. Returns null if the date has no
     * Days entry or no such day is found.
     */
    public static Days getFirstFertileInPeriod(Calendar date) {
        Days dayNow = PeriodHelper.getDay(date);
        if (dayNow != null) {
            List<Days> list = PeriodHelper.asList();
            // Walks backwards from the end of the list, so the first hit is the qualifying day
            // closest before the date. Index i - 1 must exist, and the loop stops at index 2, so
            // the first two entries are never candidates.
            for (int i = list.size() - 1; i > 1; i--) {
                if ((list.get(i).dateNow < dayNow.dateNow) && list.get(i).dayType == Days.DayType.FERTILE) {
                    if (list.get(i - 1).dayType != Days.DayType.FERTILE && list.get(i - 1).dayType != Days.DayType.OVULATION) {
                        return list.get(i);
                    }
                }
            }


        }
        return null;
    }

    /**
     * Computes the fertile window length as end - start + 1. Before rounding this equals 2 * fault
     * + FERTILE_START_OFFSET - FERTILE_END_OFFSET + 1, whatever the base value is. Returns 0 when
     * there is no setup.
     */
    private static int fertileLength() {
        if (PeriodHelper.getSetup() == null) {
            return 0;
        }

        // Base offset: CYCLE_LEN_WITH_CONTRACEPTION when any positive contraception value is set,
        // otherwise 0.
        int ignoringFault = PeriodHelper.getSetup().hormonalContraception > 0 ? PeriodHelper.CYCLE_LEN_WITH_CONTRACEPTION : 0;

        int start, end;
        // With more than two recorded periods the fault comes from settings; otherwise it comes
        // from the setup.
        if (SettingsDataHelper.getCountPeriodForSettings() > 2) {
            start = Math.round(ignoringFault - SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_START_OFFSET);
            end = Math.round(ignoringFault + SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_END_OFFSET);
        } else {
            start = Math.round(ignoringFault - PeriodHelper.getSetup().cycleFault - PeriodHelper.FERTILE_START_OFFSET);
            end = Math.round(ignoringFault + PeriodHelper.getSetup().cycleFault - PeriodHelper.FERTILE_END_OFFSET);
        }

        // If either bound is zero or less, both are recomputed from the setup's fault. The result
        // can again be zero or less, and no further check follows.
        if (start <= 0 || end <= 0) {
            start = Math.round(ignoringFault - PeriodHelper.getSetup().cycleFault - PeriodHelper.FERTILE_START_OFFSET);
            end = Math.round(ignoringFault + PeriodHelper.getSetup().cycleFault - PeriodHelper.FERTILE_END_OFFSET);
        }

        return end - start + 1;
    }

    /**
     * Returns the first FERTILE day on or after the date whose predecessor is neither FERTILE nor
     * OVULATION. The predecessor starts as the date's own type, so when the date itself is
     * fertile, a FERTILE first entry in the list is not taken as a window start.
     */
    private static Days getNextFertileDay(Calendar date) {
        Days result = null;
        Days dayNow = PeriodHelper.getDay(date);
        if (dayNow != null) {
            List<Days> list = PeriodHelper.asList();
            Days.DayType dayTypePrev = dayNow.dayType;
            for (Days day : list) {
                if ((dayTypePrev != Days.DayType.FERTILE && dayTypePrev != Days.DayType.OVULATION)
                    && (day.dayType == Days.DayType.FERTILE) && day.dateNow >= dayNow.dateNow) {
                    result = day;
                    break;
                }
                dayTypePrev = day.dayType;
            }
        }

        return result;
    }

    /**
     * Returns the first day on or after the date that is neither FERTILE nor OVULATION and
     * directly follows a FERTILE day, which is the day after the window closes. A window whose
     * last day is OVULATION gives no match at its close, because the predecessor must be exactly
     * FERTILE.
     */
    public static Days getEndFertileDay(Calendar date) {
        Days result = null;
        Days dayNow = PeriodHelper.getDay(date);
        if (dayNow != null) {
            List<Days> list = PeriodHelper.asList();
            Days.DayType dayTypePrev = dayNow.dayType;
            for (Days day : list) {
                if ((dayTypePrev == Days.DayType.FERTILE)
                    && (day.dayType != Days.DayType.FERTILE && day.dayType != Days.DayType.OVULATION)
                    && day.dateNow >= dayNow.dateNow) {
                    result = day;
                    break;
                }

                dayTypePrev = day.dayType;
            }
        }

        return result;
    }

    /**
     * Sets an alarm on the next OVULATION day and an optional early one notify_ovulation_days
     * before it; it uses the same guards and time defaults as the fertile setter.
     */
    public static void setOvulationNotification(Calendar date) {
        L.log("setOvulationNotification", "");
        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode || !SettingsDataHelper.isForecastEnabled()) {
            return;
        }


        if (!SettingsDataHelper.isNotifyOvulationEnabled()
            || PeriodHelper.getSetup().hormonalContraception != 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        Days days = getNextOvulationDay(date);
        if (days != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(PeriodHelper.getDayFromSparseArray(days.dateNow).dateNowInMils);
            int hours = SettingsDataHelper.getData("notify_ovulation_hours");
            int minutes = SettingsDataHelper.getData("notify_ovulation_minutes");
            calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
            calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
            calendar.set(Calendar.SECOND, 0);
            L.log("setOvulationNotification", calendar.getTime());
            PeriodTracker.getInstance().getScheduleClient()
                         .setAlarmForNotification(calendar, AlarmTask.OVULATION_NOTIFY);

            int delta = SettingsDataHelper.getData("notify_ovulation_days");
            if (delta > 0) {

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(PeriodHelper.getDayFromSparseArray(days.dateNow - delta).dateNowInMils);
                calendar2.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar2.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar2.set(Calendar.SECOND, 0);
                L.log("setOvulationNotification Additional", calendar2.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar2, AlarmTask.ADDITIONAL_OVULATION_NOTIFY);
            }
        }
        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Unlike the other finders, this one has no predecessor check: any OVULATION day on or after
     * the date is taken, including the date itself.
     */
    private static Days getNextOvulationDay(Calendar date) {
        Days result = null;
        Days dayNow = PeriodHelper.getDay(date);
        if (dayNow != null) {
            List<Days> list = PeriodHelper.asList();
            for (Days day : list) {
                if (day.dayType == Days.DayType.OVULATION && day.dateNow >= dayNow.dateNow) {
                    result = day;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Schedules the end-of-cycle contraception reminder. Setup values 1, 2 and 3 each select a
     * finder and an AlarmTask code; any other positive value schedules nothing but still expands
     * the list.
     */
    public static void setContraceptionNotificationEnd(Calendar date) {
        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode) {
            return;
        }

        // This log runs before the enable check, so it appears even when contraception reminders
        // are off.
        L.log("setContraceptionNotificationEnd",
            PeriodHelper.getSetup().hormonalContraception == 1);

        // A value of zero or less means no hormonal contraception; that case and disabled
        // reminders both expand the list and return.
        if (!SettingsDataHelper.isNotifyContraceptionEnabled()
            || PeriodHelper.getSetup().hormonalContraception <= 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        if (PeriodHelper.getSetup().hormonalContraception == 1) {
            Days day = getNextContraceptivePillsEndDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                // Contraception alarms take the found day's own millis instead of looking its key
                // up in the sparse map.
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationEnd", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_PILLS_END);
            }
        } else if (PeriodHelper.getSetup().hormonalContraception == 2) {
            Days day = getNextContraceptiveRingEndDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationEnd", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_RING_END);
            }
        } else if (PeriodHelper.getSetup().hormonalContraception == 3) {
            Days day = getNextContraceptivePatchEndDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationEnd", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_PATCH_END);
            }
        }

        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Schedules the start-of-cycle contraception reminder, choosing the finder by setup value 1, 2
     * or 3. date is final because the pills finder captures it in a retry callback.
     */
    public static void setContraceptionNotificationStart(final Calendar date) {
        L.log("setContraceptionNotificationStart", "");

        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode) {
            return;
        }

        if (!SettingsDataHelper.isNotifyContraceptionEnabled() || PeriodHelper.getSetup().hormonalContraception <= 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        L.log("PeriodHelper.getSetup().hormonalContraception ", PeriodHelper
            .getSetup().hormonalContraception);
        if (PeriodHelper.getSetup().hormonalContraception == 1) {
            Days day = getNextContraceptivePillsDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                // getNextContraceptivePillsDay only returns days with dayOfCycle from 0 to 19, so
                // this check passes for any day it finds.
                if (day.dayOfCycle < 20) {
                    L.log("setContraceptionNotificationStart", calendar.getTime());
                    PeriodTracker.getInstance().getScheduleClient()
                                 .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_PILLS_START);
                }
            }
        } else if (PeriodHelper.getSetup().hormonalContraception == 2) {
            Days day = getNextContraceptiveRingStartDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationStart", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_RING_START);
            }
        } else if (PeriodHelper.getSetup().hormonalContraception == 3) {
            Days day = getNextContraceptivePatchStartDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationStart", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_PATCH_START);
            }
        }
        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Only setup value 3 has a middle reminder; other positive values just expand the list.
     */
    public static void setContraceptionNotificationMiddle(Calendar date) {
        L.log("setContraceptionNotificationMiddle", "");

        if (PeriodHelper.getSetup() == null) {
            return;
        }

        if (PeriodHelper.getSetup().pregnancyMode) {
            return;
        }

        if (!SettingsDataHelper.isNotifyContraceptionEnabled() || PeriodHelper.getSetup().hormonalContraception <= 0) {
            PeriodHelper.startExpandListTask(date, null, null);
            return;
        }

        if (PeriodHelper.getSetup().hormonalContraception == 3) {
            Days day = getNextContraceptivePatchChangeDay(date, PeriodHelper.getSetup());
            if (day != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(day.dateNowInMils);
                int hours = SettingsDataHelper.getData("notify_contraception_hours");
                int minutes = SettingsDataHelper.getData("notify_contraception_minutes");
                calendar.set(Calendar.HOUR_OF_DAY, hours > 0 ? hours : 8);
                calendar.set(Calendar.MINUTE, minutes > 0 ? minutes : 0);
                calendar.set(Calendar.SECOND, 0);
                L.log("setContraceptionNotificationMiddle", calendar.getTime());
                PeriodTracker.getInstance().getScheduleClient()
                             .setAlarmForNotification(calendar, AlarmTask.CONTRACEPTION_NOTIFY_PATCH_CHANGE);
            }
        }

        PeriodHelper.startExpandListTask(date, null, null);
    }

    /**
     * Returns the first day on or after the date with dayOfCycle from 0 to 19 and no contraception
     * recorded, and writes that Days row back through the DAO. An SQLException is only logged, and
     * the day is still returned. Returns null for any setup value other than 1.
     */
    private static Days getNextContraceptivePillsDay(final Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 1) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle >= 0 && d.dayOfCycle < 20)
                        && (d.contraception == Days.ContraceptionType.NONE)) {
                        result = d;
                        try {
                            HelperFactory.getHelper().getDaysDAO().createOrUpdate(d);
                        } catch (SQLException e) {
                            L.logE(e);
                        }
                        break;
                    }
                }

            } else {
                // the day list does not reach this date yet; retry once it has been expanded
                PeriodHelper.startExpandListTask(date, new Runnable() {
                    @Override
                    public void run() {
                        // The callback reruns the whole start setter for the same date; meanwhile
                        // this call returns null, so the current pass schedules nothing.
                        NotifyHelper.setContraceptionNotificationStart(date);
                    }
                }, null);
            }

            return result;
        }

        return null;
    }

    /**
     * Pill end: the first day on or after the date with dayOfCycle exactly 20 and no contraception
     * recorded. Unlike the start finder, it neither writes the day back nor retries when the date
     * is missing from the list.
     */
    private static Days getNextContraceptivePillsEndDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 1) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 20) && (d.contraception
                        == Days.ContraceptionType.NONE)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Ring start: the first day on or after the date with dayOfCycle 0; the contraception field is
     * not checked.
     */
    private static Days getNextContraceptiveRingStartDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 2) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 0)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Ring end: the first day on or after the date with dayOfCycle 21, returned only for setup
     * value 2.
     */
    private static Days getNextContraceptiveRingEndDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 2) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 21)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Patch start: the same rule as the ring start finder, dayOfCycle 0, but returned only for
     * setup value 3.
     */
    private static Days getNextContraceptivePatchStartDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 3) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 0)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Patch change: the first list entry on or after the date whose dayOfCycle is 7 or 14, so
     * either change day can be returned depending on where the date falls.
     */
    private static Days getNextContraceptivePatchChangeDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 3) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 7 || d.dayOfCycle == 14)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Patch end: the first day on or after the date with dayOfCycle 21, the same rule as the ring
     * end finder but gated on setup value 3.
     */
    private static Days getNextContraceptivePatchEndDay(Calendar date, SetupCycle setup) {

        if (setup.hormonalContraception == 3) {
            Days result = null;

            Days day = PeriodHelper.getDay(date);
            if (day != null) {

                List<Days> list = PeriodHelper.asList();
                for (Days d : list) {
                    if ((d.dateNow >= day.dateNow) && (d.dayOfCycle == 21)) {
                        result = d;
                        break;
                    }
                }
            }

            return result;
        }

        return null;
    }

}
