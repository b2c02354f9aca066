/*
 * Builds and serves an in-memory calendar of cycle days. calculateListOfDay predicts each day as
 * base period, fertile, ovulation or normal from the stored cycle setup, then overlays the days
 * saved in the database. The resulting map is keyed by whole days since the epoch and is shared
 * static state, together with the selected day and the list of days in the selected cycle, all
 * guarded by SPARSEARRAY_LOCKER. The map starts empty, so selection lookups find nothing until
 * firstInitDays, reInitDays or expandList fills it. Changing the selection rebuilds the cycle list
 * when needed and notifies status listeners, while background tasks widen the map a month at a
 * time or recompute averages that calculateListOfDay reads back in average mode. getSetup loads
 * and caches the setup row, and resetSetup clears it.
 */
package com.ik.ovu;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class PeriodHelper {
    /**
     * Offsets in days, counted back from the cycle length, that place the fertile window and
     * ovulation. With a 28-day cycle and a fault of 2, calculateListOfDay gets fertileStart =
     * 28-2-18 = 8, fertileEnd = 28+2-11 = 19 and ovulation at 28-14 = 14. The zero-based day
     * counter then marks days 7 to 18 as fertile and day 13 as ovulation.
     */
    public static int FERTILE_START_OFFSET = 18;
    public static int FERTILE_END_OFFSET = 11;
    public static int OVULATION_OFFSET = 14;
    /**
     * Cycle length that calculateListOfDay forces whenever the setup reports hormonal
     * contraception, overriding both the setup length and the averaged length.
     */
    public static int CYCLE_LEN_WITH_CONTRACEPTION = 28;
    /**
     * Threshold on the zero-based cycle day. Beyond it, a stored PERIOD day restarts the count in
     * calculateListOfDay. When averaging, cycles longer than this are left out of the cycle-length
     * sum but still count toward period days and the minimum and maximum length.
     */
    public static int MAX_CYCLE = 40;
    /**
     * REFRESH_LOCKER serialises refreshPeriod and REFRESH_PERIOD_LOCKER serialises refresh.
     * SPARSEARRAY_LOCKER guards the day map, the cycle list and the selection, and it is still
     * held while setSelectedDayPosition runs the listeners.
     */
    private static final Object REFRESH_LOCKER = new Object();
    private static final Object REFRESH_PERIOD_LOCKER = new Object();
    private static final Object SPARSEARRAY_LOCKER = new Object();
    /**
     * Listener registries; Vector synchronises add and remove, and each refresh method iterates
     * its registry under its own lock.
     */
    private static final Vector<OnStatusChangeListener> LISTENERS = new Vector<>();
    private static final Vector<OnPeriodChangeListener> LISTENERS_PERIOD = new Vector<>();
    /**
     * Day map keyed by millisToDays, so neighbouring keys are neighbouring dates and a missing key
     * ends every forward or backward walk in this class. firstInitDays and reInitDays replace it
     * wholesale; expandList grows it.
     */
    private static volatile SparseArray<Days> sparseArray = new SparseArray<>();
    /**
     * Days of the cycle that contains the selected day, as built by getPeriodList. It is cleared
     * and refilled in place, so a reference returned by getPeriod sees later rebuilds.
     */
    private static volatile Vector<Days> period = new Vector<>();
    /**
     * Map key of the selected day, or -1 when nothing is selected; firstInitDays turns a negative
     * value into 1.
     */
    private static int selectedDayPosition = -1;
    /**
     * Index of the selected day inside period, or -1 when it is not there; recomputed by
     * resetIfNeededPeriod.
     */
    private static int selectedDayOfPeriod = -1;

    PeriodHelper() {
    }

    public static void addOnStatusChangeListener(OnStatusChangeListener l) {
        LISTENERS.add(l);
    }

    public static void removeOnStatusChangeListener(OnStatusChangeListener l) {
        LISTENERS.remove(l);
    }

    public static void addOnPeriodChangeListener(OnPeriodChangeListener l) {
        LISTENERS_PERIOD.add(l);
    }

    public static void removeOnPeriodChangeListener(OnPeriodChangeListener l) {
        LISTENERS_PERIOD.remove(l);
    }

    /**
     * Returns the shared vector itself rather than a copy; the lock only covers reading the field.
     */
    public static List<Days> getPeriod() {
        synchronized (SPARSEARRAY_LOCKER) {
            return period;
        }
    }

    public static int getSelectedDayOfPeriod() {
        return selectedDayOfPeriod;
    }

    /**
     * Looks up the selected key in the day map; null when nothing is selected or the key lies
     * outside the loaded months.
     */
    public static Days getSelectedDay() {
        synchronized (SPARSEARRAY_LOCKER) {
            return PeriodHelper.sparseArray.get(PeriodHelper.selectedDayPosition);
        }
    }

    public static int getSelectedDayPosition() {
        return PeriodHelper.selectedDayPosition;
    }

    /**
     * Acts only on a real change. It rebuilds the cycle list when the new day lies outside it,
     * then notifies every status listener with the new key while SPARSEARRAY_LOCKER is held.
     */
    public static void setSelectedDayPosition(int p) {
        synchronized (SPARSEARRAY_LOCKER) {
            if (PeriodHelper.selectedDayPosition != p) {
                PeriodHelper.selectedDayPosition = p;
                resetIfNeededPeriod(false);
                refresh();
            }
        }
    }

    /**
     * Keeps the current key but always re-runs the cycle check and the notification, so listeners
     * hear about the selection even when the key is unchanged.
     */
    public static void setSelectedDayPosition() {
        synchronized (SPARSEARRAY_LOCKER) {
            PeriodHelper.selectedDayPosition = getSelectedDayPosition();
            resetIfNeededPeriod(false);
            refresh();

        }
    }

    /**
     * Compares day numbers: the selected key against today's key from getTodayUTC, which shifts
     * the clock by the local offset so that the key matches the local date.
     */
    public static boolean isFuture() {
        return getSelectedDay() != null && getSelectedDay().dateNow > millisToDays(getTodayUTC());
    }

    /**
     * Notifies every period listener; nothing here rebuilds the cycle list first.
     */
    public static void refreshPeriod() {
        synchronized (REFRESH_LOCKER) {
            for (OnPeriodChangeListener mOnPeriodChangeListener : LISTENERS_PERIOD) {
                mOnPeriodChangeListener.onPeriodChange();
            }
        }
    }

    /**
     * Passes the selected key, not the day object, to each status listener.
     */
    public static void refresh() {
        synchronized (REFRESH_PERIOD_LOCKER) {
            for (OnStatusChangeListener mOnStatusChangeListener : LISTENERS) {
                mOnStatusChangeListener.onDataChange(PeriodHelper.selectedDayPosition);
            }
        }
    }

    /**
     * Starts from the earliest loaded day as a fallback, then scans the chronological list from
     * its end for the latest PERIOD day. The map must hold at least one day, because the first
     * element is read before the scan.
     */
    public static Calendar getLastPeriodDate() {
        List<Days> pp = asList();
        Calendar future = Calendar.getInstance();

        future.setTimeInMillis(pp.get(0).dateNowInMils);

        for (int i = pp.size() - 1; i >= 0; i--) {
            if (pp.get(i).dayType == Days.DayType.PERIOD) {
                future.setTimeInMillis(pp.get(i).dateNowInMils);
                break;
            }
        }
        return future;
    }

    public static void resetPeriod() {
        synchronized (SPARSEARRAY_LOCKER) {
            PeriodHelper.resetIfNeededPeriod(true);
        }
    }

    /**
     * Must run with SPARSEARRAY_LOCKER held, as both callers do. Without a setup, or in pregnancy
     * mode, it returns at once and leaves the cycle list and its index unchanged.
     */
    private static void resetIfNeededPeriod(boolean force) {
        if (getSetup() == null) return;
        if (getSetup().pregnancyMode) return;
        PeriodHelper.selectedDayOfPeriod = PeriodHelper.periodIndexOf(getSelectedDay());

        // The list is rebuilt only when the selected day fell outside it or a rebuild is forced.
        // Moving within one cycle keeps the list and only updates the index.
        if ((PeriodHelper.selectedDayOfPeriod < 0 || force)) {
            Days selectedDay = PeriodHelper.sparseArray.get(PeriodHelper.selectedDayPosition);
            // A selection outside the loaded map causes no rebuild, so the previous list stays.
            if (selectedDay == null) return;

            PeriodHelper.period.clear();
            PeriodHelper.period.addAll(PeriodHelper.getPeriodList(selectedDay, PeriodHelper.sparseArray));
            PeriodHelper.selectedDayOfPeriod = PeriodHelper.periodIndexOf(getSelectedDay());
        }
    }

    /**
     * Runs the same cycle computation for any given day and returns a fresh list, leaving the
     * shared cycle list and the selection untouched.
     */
    public static List<Days> getPeriodForWidget(Days selectedDay) {
        SparseArray<Days> sparseArray;

        synchronized (SPARSEARRAY_LOCKER) {
            sparseArray = PeriodHelper.sparseArray;

            return PeriodHelper.getPeriodList(selectedDay, sparseArray);
        }
    }

    /**
     * Collects the days of the cycle around the selected day, from its first period day
     * up to the first period day of the following cycle.
     */
    private static List<Days> getPeriodList(Days selectedDay, SparseArray<Days> sparseArray) {
        int startPeriod, cursorOvulation;
        Days periodCandidate = null, ovulation;
        Days lastDayPeriod = null;
        Days firstDayPeriod = null;
        boolean correctCycle = false;
        List<Days> pp = new ArrayList<>();
        // An empty result means no cycle could be bounded inside the loaded map.
        if (selectedDay == null) return pp;
        startPeriod = selectedDay.dateNow;
        // Step 1: walk forward from the selected day to the first OVULATION day. If the map ends
        // first, firstDayPeriod stays null and the result is empty.
        for (int i = startPeriod; ; i++) {
            ovulation = sparseArray.get(i);
            if (ovulation == null)
                break;
            if (ovulation.dayType != Days.DayType.OVULATION)
                continue;
            cursorOvulation = ovulation.dateNow - 1;
            // Step 2: walk back from the day before that ovulation, over this cycle's fertile and
            // normal days, to its period block. Each period-type day overwrites the candidate, so
            // the earliest one wins. Once a recorded PERIOD day is held, a predicted BASE_PERIOD
            // day cannot replace it. The first FERTILE day met after a candidate belongs to the
            // previous cycle and stops the walk.
            for (int f = cursorOvulation; ; f--) {
                Days day = sparseArray.get(f);
                if (day == null || firstDayPeriod != null && day.dayType == Days.DayType.FERTILE)
                    break;
                if (day.dayType == Days.DayType.PERIOD || day.dayType == Days.DayType.BASE_PERIOD) {
                    if (day.dayType != Days.DayType.PERIOD && firstDayPeriod != null && firstDayPeriod.dayType == Days.DayType.PERIOD)
                        continue;
                    firstDayPeriod = day;
                }
            }
            // Only the first ovulation after the selected day is used.
            break;
        }
        if (firstDayPeriod == null)
            return pp;

        // Step 3a: the selected day lies before that period start, in the tail of the previous
        // cycle. Walking back past the previous ovulation finds the previous period block under
        // the same preference rules. The result then runs from there up to the period start found
        // in step 2.
        if (startPeriod < firstDayPeriod.dateNow) {
            for (int i = firstDayPeriod.dateNow - 1; ; i--) {
                Days day = sparseArray.get(i);
                if (day == null)
                    break;
                if (day.dayType == Days.DayType.OVULATION) {
                    correctCycle = true;
                }
                if (correctCycle && periodCandidate != null) {
                    if (day.dayType == Days.DayType.FERTILE)
                        break;
                }
                // Period days count only after the previous cycle's ovulation has been passed, so
                // the tail days between the two cycles are ignored.
                if (correctCycle) {
                    if (day.dayType == Days.DayType.PERIOD || day.dayType == Days.DayType.BASE_PERIOD) {
                        if (day.dayType == Days.DayType.PERIOD || periodCandidate == null || periodCandidate.dayType != Days.DayType.PERIOD)
                            periodCandidate = day;
                    }
                }
            }
            lastDayPeriod = firstDayPeriod;
            firstDayPeriod = periodCandidate;
        } else {
            // 1: the ovulation directly follows period days, 2: searching for the next period
            int cycleState = 0;
            // Step 3b: the selected day is inside or after the period block. Walk forward past
            // this cycle's ovulation and stop at the next period start. That is the first recorded
            // PERIOD day, or a predicted BASE_PERIOD day once a FERTILE day follows it with no
            // PERIOD in between. Example: period 1000-1004, ovulation 1013, next predicted period
            // 1028-1032, fertile again from 1035. Day 1028 becomes the candidate, day 1035 closes
            // the cycle, and the result is 1000 to 1027.
            for (int i = firstDayPeriod.dateNow; ; i++) {
                Days day = sparseArray.get(i);
                if (day == null) {
                    // At the map's end the cycle closes at the predicted candidate. When there is
                    // no candidate the end stays null and the result is empty.
                    lastDayPeriod = periodCandidate;
                    break;
                }
                // When the period block runs right up to ovulation (state 1), the rest of that
                // block is skipped so it is not taken for the next period.
                if (day.dayType == Days.DayType.OVULATION) {
                    Days beforeOvulation = sparseArray.get(i - 1);
                    if (beforeOvulation.dayType == Days.DayType.PERIOD || beforeOvulation.dayType == Days.DayType.BASE_PERIOD)
                        cycleState = 1;
                    else cycleState = 2;
                    continue;
                }
                if (cycleState == 1 && day.dayType != Days.DayType.PERIOD && day.dayType != Days.DayType.BASE_PERIOD) {
                    cycleState = 2;
                    continue;
                }
                if (cycleState != 2)
                    continue;
                // Before a candidate is found, fertile days are simply passed. After one is found,
                // the first FERTILE day confirms it as the next cycle's start.
                if (periodCandidate == null || day.dayType != Days.DayType.FERTILE) {
                    if (day.dayType == Days.DayType.PERIOD) {
                        lastDayPeriod = day;
                        break;
                    }
                    if (day.dayType == Days.DayType.BASE_PERIOD && periodCandidate == null) {
                        periodCandidate = day;
                    }
                } else {
                    lastDayPeriod = periodCandidate;
                    break;
                }
            }
        }
        // The end day is exclusive, so the list holds exactly one cycle, starting at its first
        // period day.
        if (firstDayPeriod != null && lastDayPeriod != null) {
            for (int i = firstDayPeriod.dateNow; i < lastDayPeriod.dateNow; i++)
                pp.add(sparseArray.get(i));
        }
        return pp;
    }

    /**
     * Bounds the cycle that ends just before the nearest period start at or after the given day,
     * using recorded PERIOD days only. The range runs from the first day of one PERIOD run up to
     * the day before the next run, inclusive. Example: PERIOD runs 1000-1004 and 1030-1033 with
     * day 1010 give 1000 to 1029, thirty days with five PERIOD days. The given day must not be
     * null.
     */
    private static List<Days> getPeriodListForAvg(Days selectedDay, SparseArray<Days> sparseArray) {
        Days nextPeriodStart = null, day;
        Days lastDayPeriod;
        Days firstDayPeriod = null;

        List<Days> pp = new ArrayList<>();
        // A PERIOD day belongs to the cycle its run starts, so the search restarts from the
        // non-PERIOD day just before the run. For day 1031 above this gives 1029, and the result
        // is the same cycle.
        if (selectedDay.dayType == Days.DayType.PERIOD) {
            for (int i = selectedDay.dateNow; ; i--) {
                day = sparseArray.get(i);
                if (day == null)
                    break;
                if (day.dayType != Days.DayType.PERIOD) {
                    selectedDay = day;
                    break;
                }
            }
        }
        // Forward search for the next PERIOD day. The i >= 0 guard only bounds the loop, which
        // ends at the first PERIOD day or at the map's end.
        for (int i = selectedDay.dateNow; i >= 0; i++) {
            nextPeriodStart = sparseArray.get(i);
            if (nextPeriodStart == null) {
                break;
            }
            if (nextPeriodStart.dayType == Days.DayType.PERIOD)
                break;
        }
        // With no later PERIOD day, this falls back to the start of the latest run at or before
        // the selected day; a run that starts on the map's first day has no known start.
        if (nextPeriodStart == null || nextPeriodStart.dayType != Days.DayType.PERIOD) {
            for (int i = selectedDay.dateNow; i >= 0; i--) {
                nextPeriodStart = sparseArray.get(i);
                if (nextPeriodStart == null) {
                    break;
                }
                if (nextPeriodStart.dayType == Days.DayType.PERIOD && sparseArray.get(i - 1) != null
                        && sparseArray.get(i - 1).dayType != Days.DayType.PERIOD)
                    break;
            }
        }
        if (nextPeriodStart == null || nextPeriodStart.dayType != Days.DayType.PERIOD)
            return pp;

        // The cycle ends on the day before the period start found above.
        lastDayPeriod = sparseArray.get(nextPeriodStart.dateNow - 1);

        // Walks back to the first day of the previous PERIOD run, one whose preceding day exists
        // and is not PERIOD. Reaching the map's start leaves this null and yields an empty list.
        for (int i = lastDayPeriod.dateNow; ; i--) {
            firstDayPeriod = sparseArray.get(i);
            if (firstDayPeriod == null)
                break;
            if (firstDayPeriod.dayType == Days.DayType.PERIOD && sparseArray.get(i - 1) != null
                    && sparseArray.get(i - 1).dayType != Days.DayType.PERIOD)
                break;
        }

        if (firstDayPeriod == null || lastDayPeriod == null)
            return pp;

        // A span of a single day is rejected.
        if (firstDayPeriod.dateNow == lastDayPeriod.dateNow)
            return pp;

        for (int i = firstDayPeriod.dateNow; i <= lastDayPeriod.dateNow; i++)
            pp.add(sparseArray.get(i));
        return pp;
    }

    /**
     * Matches by day number, not by identity; a null element stops the search with -1.
     */
    private static int periodIndexOf(Days day) {
        if (day == null)
            return -1;
        for (int i = 0; i < PeriodHelper.period.size(); i++) {
            if (PeriodHelper.period.get(i) == null)
                return -1;
            if (PeriodHelper.period.get(i).dateNow == day.dateNow)
                return i;
        }
        return -1;
    }

    /**
     * Runs expandList off the main thread for the first calendar passed to execute.
     */
    static class ExpandListTask extends AsyncTask<Calendar, Void, Void> {

        @Override
        protected Void doInBackground(Calendar... calendars) {
            PeriodHelper.expandList(calendars[0]);
            return null;
        }
    }

    /**
     * Cached setup row filled by getSetup. calculateListOfDay and updateFirstDayOfLastPeriod read
     * this field directly, after a getSetup null check has loaded it.
     */
    private static SetupCycle setupCycle;

    /**
     * Last started task of each kind; starting a new one cancels the previous one.
     */
    private static AsyncTask expandListTask = new ExpandListTask();
    private static AsyncTask statisticTask;
    private static AsyncTask updateAvgDataTask;

    /**
     * Calculates the days between the two calendars and merges them with the days stored in the database.
     */
    protected static SparseArray calculateListOfDay(Calendar startCal, Calendar endCal) {
        SparseArray<Days> calculateDays = new SparseArray<>();

        // Without a setup the result is empty. This call also loads setupCycle, which the length
        // lookups below read directly.
        if (getSetup() == null) return calculateDays;

        /**
         * CALCULATE LENGTH AND START FERTILE TIME
         */
        int periodLength;
        int cycleLength;
        int fertileStart;
        int fertileEnd;

        // In average mode the lengths and the fault come from settings, otherwise from the setup.
        // Hormonal contraception then fixes the cycle length at CYCLE_LEN_WITH_CONTRACEPTION.
        if (SettingsDataHelper.isAverageEnabled()) {
            periodLength = SettingsDataHelper.getPeriodLen();
            cycleLength = SettingsDataHelper.getCycleLen();
        } else {
            periodLength = setupCycle.periodLength;
            cycleLength = setupCycle.cycleLength;
        }

        if (setupCycle.hormonalContraception > 0) {
            cycleLength = CYCLE_LEN_WITH_CONTRACEPTION;
        }

        if (SettingsDataHelper.isAverageEnabled()) {
            fertileStart = (int) Math.round((double) cycleLength - SettingsDataHelper.getCycleFault() - FERTILE_START_OFFSET);
            fertileEnd = (int) Math.round((double) cycleLength + SettingsDataHelper.getCycleFault() - FERTILE_END_OFFSET);
        } else {
            fertileStart = (int) Math.round((double) cycleLength - setupCycle.cycleFault - FERTILE_START_OFFSET);
            fertileEnd = (int) Math.round((double) cycleLength + setupCycle.cycleFault - FERTILE_END_OFFSET);
        }

        // Fall back to the setup values when the fertile window is not positive
        if (fertileStart <= 0 || fertileEnd <= 0) {
            periodLength = setupCycle.periodLength;
            cycleLength = setupCycle.cycleLength;
            fertileStart = (int) Math.round((double) cycleLength - setupCycle.cycleFault - FERTILE_START_OFFSET);
            fertileEnd = (int) Math.round((double) cycleLength + setupCycle.cycleFault - FERTILE_END_OFFSET);
        }

        int dayCycle;
        Date lastPeriodUTC;
        int cursorPeriod, dayNow;
        // calendar is the later of the two bounds and marks the last generated day; compareTo
        // returns 1 only when startCal is later.
        Calendar calendar = (startCal.compareTo(endCal) == 1) ? startCal : endCal;

        // Each generated day's millisecond stamp comes from a copy of startCal. The copy carries
        // the hour and minute of the anchoring period date, read in UTC, and advances by one
        // calendar day per step.
        Calendar calendarStart = (Calendar) startCal.clone();

        setupCycle = getSetup();

        // The anchor is the user-confirmed period start when present, otherwise the setup's last
        // period start. cursorPeriod is the signed day distance from the first generated day to
        // that anchor.
        if (setupCycle.lastPeriodUser != null) {
            lastPeriodUTC = setupCycle.lastPeriodUser;
            Calendar lastPeriodCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastPeriodCal.setTime(lastPeriodUTC);
            calendarStart.set(Calendar.HOUR_OF_DAY, lastPeriodCal.get(Calendar.HOUR_OF_DAY));
            calendarStart.set(Calendar.MINUTE, lastPeriodCal.get(Calendar.MINUTE));
            cursorPeriod = millisToDays(setupCycle.lastPeriodUser.getTime()) - millisToDays(startCal);
        } else {
            lastPeriodUTC = setupCycle.lastPeriodStart;
            Calendar lastPeriodCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastPeriodCal.setTime(lastPeriodUTC);
            calendarStart.set(Calendar.HOUR_OF_DAY, lastPeriodCal.get(Calendar.HOUR_OF_DAY));
            calendarStart.set(Calendar.MINUTE, lastPeriodCal.get(Calendar.MINUTE));
            cursorPeriod = millisToDays(setupCycle.lastPeriodStart.getTime()) - millisToDays(startCal);
        }

        L.log("calendarStart", calendarStart);
        L.log("calendarStart getTime", calendarStart.getTime());
        // dayCycle is the zero-based cycle day of the first generated day. With a 28-day cycle, an
        // anchor 30 days earlier gives a cursor of -30, and -30 % 28 = -2, so day 2. An anchor 10
        // days later gives 28 - 10 = 18, which counts up to 28 and wraps to 0 exactly on the
        // anchor.
        dayCycle = Math.abs(cursorPeriod % cycleLength);
        if (cursorPeriod > 0) {
            dayCycle = cycleLength - dayCycle;
        }

        // dayNow is the key of the first generated day and advances with the loop; y only counts
        // iterations.
        dayNow = millisToDays((startCal));

        List<Days> dd = new ArrayList<>();
        try {
            // Stored days inside the generated range. A database error leaves the list empty, and
            // then only predicted days are returned.
            dd = HelperFactory.getHelper().getDaysDAO().getPeriod(dayNow, millisToDays(calendar));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // ovulationDay is one-based; the loop compares it minus one because dayCycle counts from
        // 0.
        int ovulationDay = cycleLength - OVULATION_OFFSET;

        if (dayNow <= millisToDays(calendar)) {
            for (int y = dayNow; y <= millisToDays(calendar); y++) {
                // Wraps the counter. It also turns the value cycleLength, produced when the anchor
                // lies a whole number of cycles after the start, into 0.
                if (dayCycle >= cycleLength) {
                    dayCycle = 0;
                }

                Days make = new Days();
                make.dayOfCycle = dayCycle;
                make.dateNow = dayNow;
                make.dateNowInMils = (calendarStart.getTimeInMillis());


                // Past MAX_CYCLE, a stored PERIOD day on this date restarts the cycle at 0 unless
                // the previous generated day was BASE_PERIOD. That stored day is then written back
                // through createOrUpdate.
                if (dayCycle > MAX_CYCLE) {
                    for (Days period : dd) {
                        if (period.dateNow == make.dateNow && period.dayType == Days.DayType.PERIOD) {
                            if (calculateDays.get(dayNow - 1) == null || calculateDays.get(dayNow - 1).dayType != Days.DayType.BASE_PERIOD) {
                                make.dayOfCycle = 0;
                                dayCycle = 0;
                                try {
                                    HelperFactory.getHelper().getDaysDAO().createOrUpdate(period, false);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Period days are classified first, then the fertile window, then normal days; the
                // ovulation check below overrides whichever was chosen. Example with cycle 28,
                // period 5 and window 8 to 19: days 0-4 are BASE_PERIOD, 7-18 FERTILE, 13
                // OVULATION, and the rest NORMAL.
                if (dayCycle < periodLength) {
                    make.dayType = Days.DayType.BASE_PERIOD;
                    calculateDays.put(make.dateNow, make);
                } else if (dayCycle >= fertileStart - 1 && dayCycle <= fertileEnd - 1) {
                    make.dayType = Days.DayType.FERTILE;
                    calculateDays.put(make.dateNow, make);
                } else {
                    make.dayType = Days.DayType.NORMAL;
                    calculateDays.put(make.dateNow, make);
                }

                if (dayCycle == ovulationDay - 1) {
                    make.dayType = Days.DayType.OVULATION;
                    calculateDays.put(make.dateNow, make);
                }
                dayCycle++;
                dayNow++;
                calendarStart.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        Days lastPeriod = null;

        // Overlay pass: only a stored PERIOD type replaces the computed type here, and every
        // stored day is then merged into its computed cell. Each stored date needs a computed
        // cell, which holds because both come from the same date range.
        for (Days period : dd) {
            Days cell = calculateDays.get(period.dateNow);
            if (cell.dayType != period.dayType) {
                if (period.dayType == Days.DayType.PERIOD) {

                    // A one-day hole between two stored PERIOD days is filled when the computed
                    // gap day is BASE_PERIOD. Example: stored PERIOD on 1000 and 1002, with 1001
                    // predicted BASE_PERIOD, turns 1001 into PERIOD. lastPeriod only tracks stored
                    // PERIOD days whose computed type differed.
                    if (lastPeriod != null && period.dateNow - lastPeriod.dateNow == 2) {
                        Days base = calculateDays.get(period.dateNow - 1);
                        if (base.dayType == Days.DayType.BASE_PERIOD)
                            base.dayType = Days.DayType.PERIOD;
                    }

                    cell.dayType = period.dayType;
                    lastPeriod = period;
                }
            }
            cell.mergeDay(period);
        }

        return calculateDays;
    }

    /**
     * Sets the setup's user period anchor to the first day of the latest run of stored PERIOD days
     * and saves it with the setup. The index walk treats getAllDays as ordered by date, and it
     * needs at least one stored day because the first element is read.
     */
    public static void updateFirstDayOfLastPeriod() {
        if (getSetup() == null) return;

        List<Days> dd = new ArrayList<>();
        try {
            dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Without any PERIOD day the index stays 0 and the first stored day is picked; the type
        // check below then clears the anchor.
        int lastPeriodIndex = 0;
        Days firstDay;
        int offset = 1;

        for (int i = dd.size() - 1; i >= 0; i--) {
            if (dd.get(i).dayType == Days.DayType.PERIOD) {
                lastPeriodIndex = i;
                break;
            }
        }

        firstDay = dd.get(lastPeriodIndex);
        // Walks back while entries are PERIOD and each lies at most one day before the last
        // accepted one, so a missing day ends the run. Example: PERIOD on 1028, 1030 and 1031
        // gives 1030.
        for (int i = lastPeriodIndex; i >= 0 && dd.get(i).dayType == Days.DayType.PERIOD
                && firstDay.dateNow - dd.get(i).dateNow <= offset; i--) {
            firstDay = dd.get(i);
        }

        if (firstDay == null || firstDay.dayType != Days.DayType.PERIOD) {
            setupCycle.lastPeriodUser = null;

        } else {
            Calendar today = Calendar.getInstance();
            Calendar firstDayPeriod = Calendar.getInstance();
            today.setTime(setupCycle.lastPeriodStart);
            firstDayPeriod.setTimeInMillis(firstDay.dateNowInMils);

            // The user anchor is kept only when the run starts after the setup's lastPeriodStart.
            // Otherwise it is cleared, and calculateListOfDay falls back to lastPeriodStart.
            if (today.compareTo(firstDayPeriod) < 0)
                setupCycle.lastPeriodUser = firstDayPeriod.getTime();
            else setupCycle.lastPeriodUser = null;
        }


        try {
            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes average period length, cycle length and cycle fault from roughly the last year
     * and saves them to settings. It returns without saving when today is missing from the main
     * map or from the freshly built year map, which is empty without a setup.
     */
    public static void updateAvgCycleLen() {

        // Builds a separate map from the first of the month twelve months back to the end of next
        // month; the main map is not replaced.
        SparseArray<Days> year = initYear();
        if (year == null) return;
        if (PeriodHelper.getDay(Calendar.getInstance()) == null)
            return;

        int dayNow;
        int cycleDaysSum = 0;
        int periodDaysSum = 0;
        int periodsCount = 0;
        int cyclesCount = 0;
        int minCL = 100;
        int maxCL = 0;

        // Today's key comes from the main map, so the walk starts only when today is loaded both
        // there and in the year map.
        Days day = year.get(PeriodHelper.getDay(Calendar.getInstance()).dateNow);

        if (day == null) return;

        // Walks back cycle by cycle. Each pass takes the cycle ending before the nearest period
        // start, until a bound cannot be found.
        do {
            List<Days> pp = getPeriodListForAvg(day, year);
            if (pp.isEmpty())
                break;
            int period = 0;
            for (Days dd : pp) {
                if (dd.dayType == Days.DayType.PERIOD)
                    period++;
            }
            if (period > 0) {
                // Only cycles with at least one PERIOD day contribute. Their length enters the
                // cycle sum only up to MAX_CYCLE days, but always counts toward the period sum,
                // the minimum and the maximum.
                if (pp.size() <= MAX_CYCLE) {
                    cycleDaysSum = cycleDaysSum + pp.size();
                    cyclesCount++;
                }
                periodDaysSum = periodDaysSum + period;
                periodsCount++;

                if (minCL > pp.size())
                    minCL = pp.size();
                if (maxCL < pp.size())
                    maxCL = pp.size();
            }
            // The next pass starts from the day before this cycle's first day.
            day = year.get(pp.get(0).dateNow - 1);
            if (day == null)
                break;
        } while (true);


        // Length of the last recorded period
        List<Days> dd = new ArrayList<>();
        try {
            dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Days lastPeriod = null;
        for (int i = dd.size() - 1; i >= 0; i--) {
            if (dd.get(i).dayType == Days.DayType.PERIOD) {
                lastPeriod = dd.get(i);
                break;
            }
        }
        // The latest recorded period adds one more sample, counted by walking back over
        // consecutive PERIOD days in the year map (the shown months may not hold it).
        if (lastPeriod != null && year.get(lastPeriod.dateNow) != null) {
            dayNow = lastPeriod.dateNow;
            int countDayPeriod = 0;
            do {
                // Example: PERIOD on 1030-1033 with 1029 NORMAL. Four increments step dayNow down
                // to 1029, whose non-PERIOD type lands in the last branch, which adds 4 as one
                // more period.
                if (year.get(dayNow).dayType == Days.DayType.PERIOD && year.get(dayNow - 1) != null && year.get(dayNow - 1).dayType == Days.DayType.PERIOD) {
                    countDayPeriod++;
                    dayNow--;
                } else if (year.get(dayNow).dayType == Days.DayType.PERIOD && year.get(dayNow - 1) != null && year.get(dayNow - 1).dayType != Days.DayType.PERIOD) {
                    countDayPeriod++;
                    dayNow--;
                } else {
                    periodDaysSum = periodDaysSum + countDayPeriod;
                    periodsCount++;
                    break;
                }
            } while (true);
        }


        // Number of periods sampled, including the latest recorded run.
        SettingsDataHelper.saveSettingsData("count_period", periodsCount);


        int avgCycle, avgPeriod, cycleFault;
        // Every non-zero branch computes the same value: the setup length and the rounded sample
        // mean, averaged and rounded again. Example: setup 5 and 21 PERIOD days over 3 periods
        // give (5 + 7) / 2 = 6.
        if (periodsCount == 0)
            avgPeriod = getSetup().periodLength;
        else {
            if (periodsCount == 1)
                avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
            else if (periodsCount == 2)
                avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
            else
                avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
        }

        if (cyclesCount == 0) {
            avgCycle = getSetup().cycleLength;
            cycleFault = getSetup().cycleFault;
        } else {
            // With one cycle, the sum is that cycle's length, blended half and half with the
            // setup; the fault stays the setup's.
            if (cyclesCount == 1) {
                avgCycle = (int) Math.round(((double) getSetup().cycleLength + cycleDaysSum) / 2);
                cycleFault = getSetup().cycleFault;
            } else {
                avgCycle = (int) Math.round(((double) getSetup().cycleLength + (int) Math.round((double) cycleDaysSum / cyclesCount)) / 2);
                // The avgCycle terms cancel, leaving round((2 * setupFault + maxCL - minCL) / 4).
                // Example: setup 28 with fault 2 and cycles 27, 30 and 33. The mean is 30,
                // avgCycle is round(29) = 29, and the fault is round((4 + 6) / 4) = round(2.5) =
                // 3.
                cycleFault = (int) Math.round((((double) getSetup().cycleFault * 2 + ((avgCycle - minCL) + (maxCL - avgCycle))) / 4));
            }
        }
        /**
         * Averages used by calculateListOfDay when average mode is enabled
         */
        SettingsDataHelper.saveSettingsData("cycle_fault", cycleFault);
        SettingsDataHelper.saveSettingsData("cycle_len", avgCycle);
        SettingsDataHelper.saveSettingsData("period_len", avgPeriod);
    }

    /**
     * Computes average cycle and period length into stat[0] and stat[1] on a background thread,
     * then runs r on the main thread. stat needs at least two slots and starts with the setup
     * values, which remain if the computation returns early. A new call cancels the previous task,
     * and a cancelled AsyncTask never reaches onPostExecute, so its runnable does not run.
     */
    public static void getStatistic(Runnable r, int[] stat) {
        if (statisticTask != null) {
            statisticTask.cancel(true);
            statisticTask = null;
        }
        statisticTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                stat[0] = getSetup().cycleLength;
                stat[1] = getSetup().periodLength;

                List<Days> dd = new ArrayList<>();
                try {
                    dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // When nothing is stored, the loaded map's days bound the range instead, so at
                // least one of the two must hold a day.
                if (dd.isEmpty())
                    dd = asList();

                // The statistics map spans from three months before the first day to three months
                // past the later of the last day and now.
                Calendar startStatCal = Calendar.getInstance();
                startStatCal.setTimeInMillis(dd.get(0).dateNowInMils);
                startStatCal.add(Calendar.MONTH, -3);

                Calendar endStatCal = Calendar.getInstance();
                endStatCal.setTimeInMillis(dd.get(dd.size() - 1).dateNowInMils);
                if (endStatCal.before(Calendar.getInstance()))
                    endStatCal.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                endStatCal.add(Calendar.MONTH, 3);

                // initAll computes under the map lock but leaves the main map unchanged.
                SparseArray<Days> year = initAll(startStatCal, endStatCal);
                if (year == null) return null;
                if (PeriodHelper.getDay(Calendar.getInstance()) == null)
                    return null;

                int dayNow;
                int cycleDaysSum = 0;
                int periodDaysSum = 0;
                int periodsCount = 0;
                int cyclesCount = 0;
                int minCL = 100;
                int maxCL = 0;
                Days day = year.get(PeriodHelper.getDay(Calendar.getInstance()).dateNow);

                if (day == null) return null;

                // Same backward cycle walk and sums as updateAvgCycleLen, over this wider map; no
                // fault is computed here.
                do {
                    List<Days> pp = getPeriodListForAvg(day, year);
                    if (pp.isEmpty())
                        break;
                    int period = 0;
                    for (Days d : pp) {
                        if (d.dayType == Days.DayType.PERIOD)
                            period++;
                    }
                    if (period > 0) {
                        if (pp.size() <= MAX_CYCLE) {
                            cycleDaysSum = cycleDaysSum + pp.size();
                            cyclesCount++;
                        }
                        periodDaysSum = periodDaysSum + period;
                        periodsCount++;

                        if (minCL > pp.size())
                            minCL = pp.size();
                        if (maxCL < pp.size())
                            maxCL = pp.size();
                    }
                    day = year.get(pp.get(0).dateNow - 1);
                    if (day == null)
                        break;
                } while (true);


                Days lastPeriod = null;
                for (int i = dd.size() - 1; i >= 0; i--) {
                    if (dd.get(i).dayType == Days.DayType.PERIOD) {
                        lastPeriod = dd.get(i);
                        break;
                    }
                }
                // Same run count as updateAvgCycleLen, except that the latest PERIOD day and each
                // day before it must be present in the map.
                if (lastPeriod != null) {
                    dayNow = lastPeriod.dateNow;
                    int countDayPeriod = 0;
                    do {
                        if (year.get(dayNow).dayType == Days.DayType.PERIOD && year.get(dayNow - 1).dayType == Days.DayType.PERIOD) {
                            countDayPeriod++;
                            dayNow--;
                        } else if (year.get(dayNow).dayType == Days.DayType.PERIOD && year.get(dayNow - 1).dayType != Days.DayType.PERIOD) {
                            countDayPeriod++;
                            dayNow--;
                        } else {
                            periodDaysSum = periodDaysSum + countDayPeriod;
                            periodsCount++;
                            break;
                        }
                    } while (true);
                }

                int avgCycle, avgPeriod;
                if (periodsCount == 0)
                    avgPeriod = getSetup().periodLength;
                else {
                    if (periodsCount == 1)
                        avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
                    else if (periodsCount == 2)
                        avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
                    else
                        avgPeriod = (int) Math.round(((double) getSetup().periodLength + (int) Math.round((double) periodDaysSum / periodsCount)) / 2);
                }

                if (cyclesCount == 0)
                    avgCycle = getSetup().cycleLength;
                else {
                    if (cyclesCount == 1)
                        avgCycle = (int) Math.round(((double) getSetup().cycleLength + cycleDaysSum) / 2);
                    else
                        avgCycle = (int) Math.round(((double) getSetup().cycleLength + (int) Math.round((double) cycleDaysSum / cyclesCount)) / 2);
                }

                stat[0] = avgCycle;
                stat[1] = avgPeriod;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (r != null)
                    r.run();
            }
        }.execute();

    }

    /**
     * The key is the calendar's instant in whole days since the epoch, whatever its time zone.
     */
    public static Days getDay(Calendar calendar) {
        synchronized (SPARSEARRAY_LOCKER) {
            if (sparseArray != null)
                return sparseArray.get(millisToDays(calendar));
            else
                return null;
        }
    }

    /**
     * Locked wrapper around the private lookup by key.
     */
    public static Days getDayFromSparseArray(int p) {
        synchronized (SPARSEARRAY_LOCKER) {
            return getDay(p);
        }
    }

    /**
     * Lookup by key without the lock; the public wrapper adds it.
     */
    private static Days getDay(int p) {
        if (sparseArray != null)
            return sparseArray.get(p);
        else
            return null;
    }

    /**
     * Copies the map's values in ascending key order, so the list is chronological;
     * getLastPeriodDate relies on that order.
     */
    public static List<Days> asList() {
        synchronized (SPARSEARRAY_LOCKER) {
            if (sparseArray == null)
                return null;
            final List<Days> list = new ArrayList<>(sparseArray.size());
            for (int i = 0; i < sparseArray.size(); i++)
                list.add(sparseArray.valueAt(i));
            return list;
        }
    }

    /**
     * Same chronological copy for any map, without locking; null in gives null out.
     */
    public static List<Days> asList(SparseArray<Days> array) {
        if (array == null)
            return null;
        final List<Days> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++)
            list.add(array.valueAt(i));

        return list;
    }

    /**
     * First of the current UTC month at 12:00 UTC, so millisToDays of it gives exactly that date's
     * key.
     */
    public static Calendar getCalendarWithReset() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        resetCalendar(cal);
        return cal;
    }

    /**
     * Moves cal to noon on the first of its current month in its own zone. The year and month are
     * taken from a clone before the time fields change.
     */
    public static void resetCalendar(Calendar cal) {
        Calendar lastTimeCalendar = (Calendar) cal.clone();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(lastTimeCalendar.get(Calendar.YEAR), lastTimeCalendar.get(Calendar.MONTH), 1);
    }

    /**
     * Today at 12:00 UTC, so the date part stays the UTC date.
     */
    public static Calendar getToday() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        return cal;
    }

    /**
     * Current time shifted by the default zone's offset, so millisToDays yields the local date.
     * Example: at 22:00 UTC in a zone at +3 hours, the shifted instant is 01:00 of the next UTC
     * day, which matches the local date.
     */
    public static Calendar getTodayUTC() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(date.getTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() + offset);
        return cal;
    }

    /**
     * Fills the main map from the first of the month two months back through the last day of the
     * month two ahead, five calendar months in all, replacing any earlier content.
     */
    public static void firstInitDays() {
        synchronized (SPARSEARRAY_LOCKER) {
            Calendar startCal = getCalendarWithReset();
            startCal.add(Calendar.MONTH, -2);

            Calendar endCal = getCalendarWithReset();
            endCal.add(Calendar.MONTH, 2);
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

            sparseArray = calculateListOfDay(startCal, endCal);
            if (PeriodHelper.selectedDayPosition < 0)
                PeriodHelper.selectedDayPosition = 1;
        }
    }

    /**
     * Year map used for averaging, from twelve months back to the end of next month.
     */
    private static SparseArray<Days> initYear() {
        synchronized (SPARSEARRAY_LOCKER) {
            Calendar startCal = getCalendarWithReset();
            startCal.add(Calendar.MONTH, -12);

            Calendar endCal = getCalendarWithReset();
            endCal.add(Calendar.MONTH, 1);
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

            return calculateListOfDay(startCal, endCal);
        }

    }

    /**
     * Computes an arbitrary span under the map lock; the result is returned, not stored.
     */
    private static SparseArray<Days> initAll(Calendar startCal, Calendar endCal) {
        synchronized (SPARSEARRAY_LOCKER) {
            return calculateListOfDay(startCal, endCal);
        }

    }

    /**
     * Recomputes the same key span, keeping the loaded range, so setup or stored-day changes show
     * up; an empty map is left as it is.
     */
    public static void reInitDays() {
        synchronized (SPARSEARRAY_LOCKER) {
            if (sparseArray.size() > 0) {
                Calendar startCal = getCalendarWithReset();
                startCal.setTimeInMillis(sparseArray.valueAt(0).dateNowInMils);

                Calendar endCal = getCalendarWithReset();
                endCal.setTimeInMillis(sparseArray.valueAt(sparseArray.size() - 1).dateNowInMils);
                sparseArray = calculateListOfDay(startCal, endCal);
            }

        }

    }

    /**
     * Forces the next getSetup to reload from the database.
     */
    public static void resetSetup() {
        setupCycle = null;
    }

    /**
     * Loads the first setup row once and refreshes it. A database error is logged and null is
     * returned, and the cache stays empty so the next call retries.
     */
    public static SetupCycle getSetup() {
        if (setupCycle == null)
            try {
                setupCycle = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
                HelperFactory.getHelper().getSetupDAO().refresh(setupCycle);
                return setupCycle;
            } catch (SQLException e) {
                L.logE(e);
            }
        else
            return setupCycle;
        return null;
    }

    /**
     * Adds at most one month to the map around a navigated month. It adds the month two after it
     * if that month's first day is missing, otherwise the month two before it. Example: for March
     * it checks May 1, then January 1. SparseArray.append also handles the earlier month, because
     * it falls back to a normal insert when the key is not the largest.
     */
    public static void expandList(Calendar selectedMonth) {
        L.log("expandList", "call");
        synchronized (SPARSEARRAY_LOCKER) {
            if (PeriodHelper.sparseArray == null) PeriodHelper.sparseArray = new SparseArray<>();
            L.log("sparseArray", PeriodHelper.sparseArray);
            // Both probes use UTC noon on the first of the month, so their keys match how the map
            // was filled.
            Calendar nextMonth = (Calendar) selectedMonth.clone();
            nextMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
            PeriodHelper.resetCalendar(nextMonth);
            nextMonth.add(Calendar.MONTH, 2);
            nextMonth.set(Calendar.DATE, 1);

            Calendar prevMonth = (Calendar) selectedMonth.clone();
            prevMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
            PeriodHelper.resetCalendar(prevMonth);
            prevMonth.add(Calendar.MONTH, -2);
            prevMonth.set(Calendar.DATE, 1);

            if (PeriodHelper.getDay(nextMonth) == null) {
                Calendar end = (Calendar) nextMonth.clone();
                end.set(Calendar.DATE, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                SparseArray<Days> newList = calculateListOfDay(nextMonth, end);
                // Only one month is added per call; reaching further gaps takes repeated calls.
                for (int i = 0; i < newList.size(); i++)
                    PeriodHelper.sparseArray.append(newList.keyAt(i), newList.valueAt(i));
            } else if (PeriodHelper.getDay(prevMonth) == null) {
                Calendar end = (Calendar) prevMonth.clone();
                end.set(Calendar.DATE, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                SparseArray<Days> newList = calculateListOfDay(prevMonth, end);
                for (int i = 0; i < newList.size(); i++)
                    PeriodHelper.sparseArray.append(newList.keyAt(i), newList.valueAt(i));
            }
        }
    }

    /**
     * Cancels any running expansion, expands in the background, and runs r on the main thread when
     * done; a cancelled task skips its runnable.
     */
    public static void startExpandListTask(Calendar calendar, Runnable r, ProgressDialog dialog) {
        if (expandListTask != null) {
            expandListTask.cancel(true);
            expandListTask = null;
        }
        expandListTask = new ExpandListTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (r != null)
                    r.run();
                super.onPostExecute(aVoid);
            }
        }.execute(calendar);
    }

    /**
     * Recomputes the saved averages in the background, cancelling a previous run. Nothing is
     * notified and the main map is not rebuilt afterwards.
     */
    public static void startUpdateAvgDataTask() {

        if (updateAvgDataTask != null) {
            updateAvgDataTask.cancel(true);
            updateAvgDataTask = null;
        }
        updateAvgDataTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                PeriodHelper.updateAvgCycleLen();
                return null;
            }
        }.execute();
    }

    /**
     * Day key of the last OVULATION day in the current cycle list, or 0 when the list has none.
     */
    public static long getOvulation() {
        long ov = 0;
        for (Days d : getPeriod())
            if (d != null && d.dayType == Days.DayType.OVULATION)
                ov = d.dateNow;
        return ov;
    }

    /**
     * Days from one month before now up to now that exist in the map; missing keys are skipped, so
     * the list can have gaps.
     */
    public static List<Days> getMonth() {
        List<Days> dd = new ArrayList<>();
        Calendar startC = Calendar.getInstance(TimeZone.getTimeZone("EDT"));
        startC.add(Calendar.MONTH, -1);

        Calendar endC = Calendar.getInstance(TimeZone.getTimeZone("EDT"));

        for (int n = millisToDays(startC); n <= millisToDays(endC); n++) {
            Days day = PeriodHelper.getDay(n);
            if (day != null) {
                dd.add(day);
            }
        }
        return dd;
    }

    /**
     * Like getMonth over m months, but each missing key gets a placeholder day that carries only
     * the day key and its UTC-midnight millis, so the list has one entry per day.
     */
    public static List<Days> getMonths(int m) {
        List<Days> dd = new ArrayList<>();
        Calendar startC = Calendar.getInstance(TimeZone.getTimeZone("EDT"));
        startC.add(Calendar.MONTH, -m);

        Calendar endC = Calendar.getInstance(TimeZone.getTimeZone("EDT"));

        for (int n = millisToDays(startC); n <= millisToDays(endC); n++) {
            Days day = PeriodHelper.getDay(n);
            if (day != null) {
                dd.add(day);
            } else {
                Days dt = new Days();
                dt.dateNowInMils = PeriodHelper.daysToMillis(n);
                dt.dateNow = n;
                dd.add(dt);
            }
        }
        return dd;
    }

    /**
     * Builds a map over all stored days plus three months on either side. It returns the stretch
     * from the first to the last day with a positive temperature, inclusive, including the days in
     * between that have none. The result is empty when no day has a temperature.
     */
    public static List<Days> getAllTemperature() {

        List<Days> dd = new ArrayList<>();
        try {
            dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (dd.isEmpty())
            dd = asList();

        Calendar startStatCal = Calendar.getInstance();
        startStatCal.setTimeInMillis(dd.get(0).dateNowInMils);
        startStatCal.add(Calendar.MONTH, -3);

        Calendar endStatCal = Calendar.getInstance();
        endStatCal.setTimeInMillis(dd.get(dd.size() - 1).dateNowInMils);
        endStatCal.add(Calendar.MONTH, 3);

        List<Days> days = asList(initAll(startStatCal, endStatCal));
        int first = -1;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).temperature > 0) {
                first = i;
                break;
            }
        }
        int last = -1;
        for (int i = days.size() - 1; i >= 0; i--) {
            if (days.get(i).temperature > 0) {
                last = i;
                break;
            }
        }

        dd = new ArrayList<>();
        if (first >= 0 && last >= 0) {
            for (int i = first; i < last + 1; i++) {
                dd.add(days.get(i));
            }
        }
        return dd;
    }

    /**
     * Same stretch selection as getAllTemperature, bounded by days whose mucus is not NONE.
     */
    public static List<Days> getAllMucus() {
        List<Days> dd = new ArrayList<>();
        try {
            dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (dd.isEmpty())
            dd = asList();

        Calendar startStatCal = Calendar.getInstance();
        startStatCal.setTimeInMillis(dd.get(0).dateNowInMils);
        startStatCal.add(Calendar.MONTH, -3);

        Calendar endStatCal = Calendar.getInstance();
        endStatCal.setTimeInMillis(dd.get(dd.size() - 1).dateNowInMils);
        endStatCal.add(Calendar.MONTH, 3);

        List<Days> days = asList(initAll(startStatCal, endStatCal));
        int first = -1;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).mucus != Days.MucusType.NONE) {
                first = i;
                break;
            }
        }
        int last = -1;
        for (int i = days.size() - 1; i >= 0; i--) {
            if (days.get(i).mucus != Days.MucusType.NONE) {
                last = i;
                break;
            }
        }

        dd = new ArrayList<>();
        if (first >= 0 && last >= 0) {
            for (int i = first; i < last + 1; i++) {
                dd.add(days.get(i));
            }
        }
        return dd;
    }

    /**
     * Same stretch selection as getAllTemperature, bounded by days whose flow is not NONE.
     */
    public static List<Days> getAllFlow() {
        List<Days> dd = new ArrayList<>();
        try {
            dd = HelperFactory.getHelper().getDaysDAO().getAllDays();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (dd.isEmpty())
            dd = asList();

        Calendar startStatCal = Calendar.getInstance();
        startStatCal.setTimeInMillis(dd.get(0).dateNowInMils);
        startStatCal.add(Calendar.MONTH, -3);

        Calendar endStatCal = Calendar.getInstance();
        endStatCal.setTimeInMillis(dd.get(dd.size() - 1).dateNowInMils);
        endStatCal.add(Calendar.MONTH, 3);

        List<Days> days = asList(initAll(startStatCal, endStatCal));
        int first = -1;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).flow != Days.FlowType.NONE) {
                first = i;
                break;
            }
        }
        int last = -1;
        for (int i = days.size() - 1; i >= 0; i--) {
            if (days.get(i).flow != Days.FlowType.NONE) {
                last = i;
                break;
            }
        }

        dd = new ArrayList<>();
        if (first >= 0 && last >= 0) {
            for (int i = first; i < last + 1; i++) {
                dd.add(days.get(i));
            }
        }
        return dd;
    }

    /**
     * Days from January 2 of the current UTC year up to today, with key-only placeholders for
     * dates outside the map.
     */
    public static List<Days> getYDT() {
        List<Days> dd = new ArrayList<>();
        Calendar startC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startC.set(Calendar.MONTH, Calendar.JANUARY);
        startC.set(Calendar.DATE, 2);

        for (int n = millisToDays(startC); n <= millisToDays(Calendar.getInstance()); n++) {
            Days day = PeriodHelper.getDay(n);
            if (day != null) {
                dd.add(day);
            } else {
                Days dt = new Days();
                dt.dateNow = n;
                dd.add(dt);
            }
        }
        return dd;
    }


    /**
     * Mean over the loaded days that have a positive temperature; 0 when there are none.
     */
    public static double getAvgTemperature() {

        int count = 0;
        double avgTemp = 0;
        for (Days d : PeriodHelper.asList())
            if (d.temperature > 0) {
                avgTemp = avgTemp + d.temperature;
                count++;
            }
        if (count > 0)
            avgTemp = avgTemp / count;
        return avgTemp;
    }

    /**
     * Same mean, limited to BASE_PERIOD and PERIOD days.
     */
    public static double getAvgTemperaturePeriod() {
        int count = 0;
        double avgTemp = 0;
        for (Days d : PeriodHelper.asList())
            if (d.dayType == Days.DayType.BASE_PERIOD || d.dayType == Days.DayType.PERIOD) {
                if (d.temperature > 0) {
                    avgTemp = avgTemp + d.temperature;
                    count++;
                }
            }
        if (count > 0)
            avgTemp = avgTemp / count;
        return avgTemp;
    }

    /**
     * Same mean over FERTILE and OVULATION days. The setup check does not depend on the day, so it
     * admits every day or none, and it admits none only when pregnancy mode and hormonal
     * contraception are both set.
     */
    public static double getAvgTemperatureFertile() {
        int count = 0;
        double avgTemp = 0;
        for (Days d : PeriodHelper.asList())
            if (!getSetup().pregnancyMode || getSetup().hormonalContraception == 0) {
                if (d.dayType == Days.DayType.FERTILE || d.dayType == Days.DayType.OVULATION) {
                    if (d.temperature > 0) {
                        avgTemp = avgTemp + d.temperature;
                        count++;
                    }
                }
            }
        if (count > 0)
            avgTemp = avgTemp / count;
        return avgTemp;
    }

    /**
     * Contraception type recorded in the current cycle: the first day in the list with a type
     * other than NONE, or NONE if there is none. Hormonal contraception or pregnancy mode always
     * gives NONE.
     */
    public static Days.ContraceptionType getContraception() {
        if (getSetup().hormonalContraception > 0 || getSetup().pregnancyMode) {
            return Days.ContraceptionType.NONE;
        } else {
            // An empty cycle list triggers a forced rebuild, but this call still answers NONE.
            if (getPeriod().isEmpty()) {
                resetPeriod();
                return Days.ContraceptionType.NONE;
            }
            Days lastDay;
            lastDay = getPeriod().get(0);
            for (Days d : getPeriod())
                if (d.contraception != Days.ContraceptionType.NONE) {
                    lastDay = d;
                    break;
                }
            return lastDay.contraception;
        }
    }

    /**
     * Number of loaded days; 0 before the map exists.
     */
    public static int getSize() {
        if (sparseArray == null)
            return 0;
        return PeriodHelper.sparseArray.size();
    }

    /**
     * Millis of the UTC midnight that starts the given day key.
     */
    public static long daysToMillis(final int days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Whole days since the epoch, truncated toward zero; this is the key used throughout the day
     * map.
     */
    public static int millisToDays(final long millis) {
        return (int) TimeUnit.MILLISECONDS.toDays(millis);
    }

    public static int millisToDays(Calendar calendar) {
        return millisToDays(calendar.getTimeInMillis());
    }

    /**
     * Receives the selected day key from refresh.
     */
    public interface OnStatusChangeListener {
        void onDataChange(int p);
    }

    /**
     * Signalled by refreshPeriod with no arguments.
     */
    public interface OnPeriodChangeListener {
        void onPeriodChange();
    }
}
