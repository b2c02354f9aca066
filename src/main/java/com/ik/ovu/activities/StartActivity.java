/*
 * Runs the app's main screen. The upper half shows either a circular view of the current period or
 * a pregnancy countdown, a month calendar slides over it on demand, and a notes view and a period
 * action button sit below. The selected day lives in PeriodHelper's static state. Swipes, date
 * picks, the today buttons and incoming intents all change it through setSelectedDayPosition, and
 * the status and period listeners registered in onCreate redraw labels, buttons and both calendars
 * from it. Heavier rebuilds go through startInitOrReInitTask, which rebuilds the days and
 * schedules notifications off the main thread, then runs a follow-up Runnable on the main thread.
 * Otto subscriptions react to settings, login, pregnancy, notification and ad events, and
 * onDestroy undoes every registration made in onCreate.
 */
package com.ik.ovu.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.adapters.CalendarAdapter;
import com.ik.ovu.advertize.AdmobAdvertiseHelper;
import com.ik.ovu.advertize.AdvertiseHelper;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.MergePeriodDialog;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.events.AdmobEvent;
import com.ik.ovu.events.LoginSuccessEvent;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.events.PregnancyModeEvent;
import com.ik.ovu.events.SettingChangeEvent;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.service.NotifyHelper;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.CalendarDatePick;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.PeriodTrackerBackup;
import com.ik.ovu.utils.Utils;
import com.ik.ovu.views.CalendarView;
import com.ik.ovu.views.CircleCalendarView;
import com.ik.ovu.views.NotesView;
import com.ik.ovu.widget.WidgetCycleProvider;
import com.ik.ovu.widget.WidgetNotesProvider;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements CalendarDatePick so the month calendar reports picked cells to onDatePicked once
 * onCreate registers the activity as its observer.
 */
public class StartActivity extends BaseFragmentActivity implements CalendarDatePick{

    private static final int MY_PERMISSIONS_REQUEST = 123;
    /**
     * Holds the last toast shown so showToast can cancel it before showing the next one.
     */
    private Toast toast;
    private CalendarView monthCalendar;
    private CircleCalendarView circleCalendarView;
    private NotesView notesView;
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate; its onResume is called both from this activity's onResume and from
     * onBackPressed.
     */
    private LocaleController configController;
    /**
     * The single background init task; starting another one through startInitOrReInitTask cancels
     * this one first.
     */
    private AsyncTask initTask;
    private TextView today;
    private TextView daysLeft;
    /**
     * Static counter shared by every instance, bumped once per trip to the statistic, settings or
     * list screen.
     */
    public static int admobIter;
    /**
     * True while the month calendar is slid open; the status listener and onBackPressed use it to
     * decide whether to update the month calendar or the circular view.
     */
    boolean isCalendarVisible = false;
    /**
     * Review banner, hidden in init and shown from animationOpen when Utils allows a review
     * prompt.
     */
    View review;
    /**
     * Text and buttons of the review banner; showSecond and showThird replace their texts and
     * click handlers for each step.
     */
    TextView content, cancel, ok;
    /**
     * Used as the subject line of the feedback mail sent from showThird.
     */
    public static final String EMAIL_SUBJECT = "MobileApp";
    boolean merge = false;
    /**
     * Set by onIntent when the intent carries a positive DATE_IN_MILLIS; the init task reads it to
     * keep that selection and to skip contraception scheduling.
     */
    private boolean isNewIntent = false;
    /**
     * Created in onCreate and then resumed, paused and destroyed along with the activity
     * lifecycle.
     */
    private AdvertiseHelper advertiseHelper;
    /**
     * Both listener references are kept so onDestroy can remove the same instances from
     * PeriodHelper.
     */
    private PeriodHelper.OnStatusChangeListener onStatusChangeListener;
    private PeriodHelper.OnPeriodChangeListener onPeriodChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the base class having set up the activity, including the
        // support action bar used further down.
        super.onCreate(savedInstanceState);
        // From here every @Subscribe method receives bus events; onDestroy unregisters to stop
        // them.
        BusProvider.getInstance().register(this);

        // Finishes the activity when a back stack change leaves no entries; it fires only on
        // changes, so it has no effect if no fragment transaction is ever pushed.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if(getFragmentManager().getBackStackEntryCount() == 0){
                    StartActivity.this.finish();
                }
            }
        });

        // создаем контроллер
        configController = new LocaleController(this);

        advertiseHelper = new AdmobAdvertiseHelper();

        // The advertise helper wraps activity_main into the content view it returns, so every
        // later findViewById assumes that view contains the main layout.
        setContentView(advertiseHelper.createContentView(this, R.layout.activity_main));

        ViewGroup adsHolder = advertiseHelper.findAdvertiseHolder(this);
        // One ad slot is inflated on every device; tablets get two more, three in all.
        advertiseHelper.inflateAdd(adsHolder);

        if (PeriodTracker.isDeviceTablet()) {
            advertiseHelper.inflateAdd(adsHolder);
            advertiseHelper.inflateAdd(adsHolder);
        }

        // увеличиваем счетчик запусков
        Utils.setCountOpenApp();


        // A review date three days ahead is stored without a forced flag, and the in-memory review
        // time is cleared. Example: opening the app at 10:00 stores 10:00 three days later.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 72);

        Utils.setDateReview(calendar, false);
        Utils.reviewTime = null;

        // обрабатываем интент
        onIntent(getIntent());

        // инициализация кнопок
        init();

        // Fills the pregnancy texts when pregnancy mode is on; otherwise it returns before
        // touching the buttons.
        initPregnancy();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is configured and then hidden, so this screen draws its own header.
        getSupportActionBar().hide();

        // Must exist before the swipe listener and startInitTask use it.
        progressDialog = new ProgressDialog(getContext());

        // A dim amount of zero leaves the screen behind the progress dialog undarkened, with the
        // blur flag added on top.
        WindowManager.LayoutParams wlp = progressDialog.getWindow().getAttributes();
        wlp.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(wlp);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // today_l and today_r are the jump-to-today controls of the month calendar; which one
        // shows depends on whether the selected day lies after or before today.
        final TextView today_l = (TextView) findViewById(R.id.bt_today_l);
        today_l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickToday(today_l);
            }
        });

        final TextView today_r = (TextView) findViewById(R.id.bt_today_r);
        today_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickToday(today_r);
            }
        });

        // установка ноутса
        notesView = (NotesView) findViewById(R.id.notes);
        // Opens the month calendar, positions it on the selected day and hides the list and
        // statistic buttons until it closes.
        findViewById(R.id.base_menu_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                animationOpen();

                isCalendarVisible = true;
                // The month calendar view itself stops taking clicks while open.
                monthCalendar.setClickable(false);

                Days selectedDay = PeriodHelper.getSelectedDay();
                if(selectedDay != null){
                    // Moves the month calendar to the selected day's instant before choosing which
                    // today button to show.
                    Calendar calendar = PeriodHelper.getToday();
                    calendar.setTimeInMillis(selectedDay.dateNowInMils);

                    updateDate(calendar);

                    // dateNow is a day count since the epoch, compared with today's UTC millis
                    // converted to whole days. Example: if today converts to day 19000, a
                    // selection at 19003 shows today_l, one at 18990 shows today_r, and 19000
                    // hides both.
                    if(selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                        today_r.setVisibility(View.GONE);
                        today_l.setVisibility(View.VISIBLE);
                    } else if(selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                        today_l.setVisibility(View.GONE);
                        today_r.setVisibility(View.VISIBLE);
                    } else {
                        today_r.setVisibility(View.GONE);
                        today_l.setVisibility(View.GONE);
                    }
                    // Redraws the month cells after the month and current day have been set.
                    monthCalendar.adapter.notifyDate();
                }
                // Hidden while the calendar is open; calendar_close and onBackPressed make them
                // visible again.
                findViewById(R.id.base_menu_list).setVisibility(View.GONE);
                findViewById(R.id.base_menu_statistic).setVisibility(View.GONE);
            }
        });

        // Initial visibility of the pregnancy block; it is set again below together with the
        // circular view.
        findViewById(R.id.circle_pregnancy).setVisibility(PeriodHelper.getSetup().pregnancyMode ? View.VISIBLE : View.GONE);

        // Each of the three menu buttons routes to a method that also counts review triggers and
        // may show an interstitial ad.
        findViewById(R.id.base_menu_statistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStatistic(v);
            }
        });

        findViewById(R.id.base_menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(v);
            }
        });
        findViewById(R.id.base_menu_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(v);
            }
        });

        // Closes the month calendar and brings the circular view back in line with the selection;
        // it does nothing when the calendar is already closed.
        findViewById(R.id.calendar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCalendarVisible) {

                    animationClose();

                    Days selectedDay = PeriodHelper.getSelectedDay();
                    // With no selected day the method returns after the close animation, before
                    // the list and statistic buttons are restored.
                    if(selectedDay == null ) return;

                    PeriodHelper.getTodayUTC().setTimeInMillis(selectedDay.dateNowInMils);

                    Button left = (Button) findViewById(R.id.bt_today_left);
                    Button right = (Button) findViewById(R.id.bt_today_right);


                    // In pregnancy mode the circular view and its today buttons stay hidden, so
                    // only the menu buttons are restored.
                    if(!PeriodHelper.getSetup().pregnancyMode) {
                        if(selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                            right.setVisibility(View.GONE);
                            left.setVisibility(View.VISIBLE);
                        } else if(selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                            right.setVisibility(View.VISIBLE);
                            left.setVisibility(View.GONE);
                        } else {
                            right.setVisibility(View.GONE);
                            left.setVisibility(View.GONE);
                        }

                        // getPeriodList reuses the view's current items when they still start on
                        // the same day as the period.
                        circleCalendarView.setCalendarData(getPeriodList());
                        circleCalendarView.setSelectedDayItem(PeriodHelper.getSelectedDayOfPeriod());
                    }

                    findViewById(R.id.base_menu_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.base_menu_statistic).setVisibility(View.VISIBLE);
                }
            }
        });

        // These are the today buttons of the circular view, a separate pair from today_l and
        // today_r of the month calendar.
        final Button todayLeft = (Button) findViewById(R.id.bt_today_left);
        final TextView todayRight = (TextView) findViewById(R.id.bt_today_right);
        // Assigned here, after initPregnancy has already run once; that is why initPregnancy looks
        // daysLeft up itself when it is still null.
        today = (TextView) findViewById(R.id.date_now);
        daysLeft = (TextView) findViewById(R.id.days_left);


        // инициализация календаря
        monthCalendar = (CalendarView) findViewById(R.id.calendar);
        // Routes date taps in the month calendar to onDatePicked, which moves the selection.
        monthCalendar.registerCalendarDatePickObserver(this);

        // Paging the month calendar updates only the month-calendar today buttons, by comparing
        // the shown month's day index with today's; the selection itself is not changed.
        monthCalendar.setMonthSelected(new CalendarView.MonthSelected() {
            @Override
            public void onMonthSelected(Calendar cal) {
                if(PeriodHelper.millisToDays(cal) > PeriodHelper.millisToDays(PeriodHelper.getTodayUTC())){
                    today_r.setVisibility(View.GONE);
                    today_l.setVisibility(View.VISIBLE);
                } else if (PeriodHelper.millisToDays(cal) < PeriodHelper.millisToDays(PeriodHelper.getTodayUTC())){
                    today_r.setVisibility(View.VISIBLE);
                    today_l.setVisibility(View.GONE);
                } else {
                    today_r.setVisibility(View.GONE);
                    today_l.setVisibility(View.GONE);
                }
            }
        });
        circleCalendarView = (CircleCalendarView) findViewById(R.id.circle_calendar);

        // Swipes and item taps on the circular view are turned into selection changes in
        // PeriodHelper, which then fires the status listener registered below.
        circleCalendarView.setOnSwipeListener(new CircleCalendarView.OnSwipeListener() {
            @Override
            public void onCalendarItemSelected(CircleCalendarView.CalendarItem item, int position) {
                // The item's day number is used directly as the new selected position.
                PeriodHelper.setSelectedDayPosition((int)item.getDayNow());
            }

            @Override
            public void onSlideOverItems(boolean isSlideRight, int currentPos) {
                // Each swipe moves the selection by exactly one day, whatever currentPos is.
                // The period list is then expanded around the new day, and the period is refreshed
                // when that finishes.
                PeriodHelper.setSelectedDayPosition(isSlideRight ? PeriodHelper.getSelectedDayPosition() + 1 : PeriodHelper.getSelectedDayPosition() - 1);
                // The period list is expanded only when the new position maps to a loaded day.
                if(PeriodHelper.getSelectedDay() != null) {
                    Calendar cal = PeriodHelper.getToday();
                    cal.setTimeInMillis(PeriodHelper.getSelectedDay().dateNowInMils);
                    // The progress dialog is handed over, and refreshPeriod runs only after the
                    // expansion finishes.
                    PeriodHelper.startExpandListTask(cal, new Runnable() {
                        @Override
                        public void run() {
                            PeriodHelper.refreshPeriod();
                        }
                    }, progressDialog);
                }
            }
        });

        /**
         * Обновляем интерфейс если изменилось три статуса
         * 1) Беременность
         * 2) Один день
         * 3) Период
         */

        if (!PeriodHelper.getSetup().pregnancyMode) {
            // Only one of the circular view and the pregnancy block is shown, depending on
            // pregnancy mode.
            circleCalendarView.setVisibility(View.VISIBLE);
            findViewById(R.id.circle_pregnancy).setVisibility(View.GONE);
        } else {
            circleCalendarView.setVisibility(View.GONE);
            findViewById(R.id.circle_pregnancy).setVisibility(View.VISIBLE);
            initPregnancy();
        }

        /**
         * текущий день получен и установлен
         */
        PeriodHelper.addOnStatusChangeListener(onStatusChangeListener = new PeriodHelper.OnStatusChangeListener() {
            // Called when the selection changes; it redraws the date label, the days-left count,
            // the notes and whichever calendar is on screen.
            @Override
            public void onDataChange(int newPos) {
                // Runs before the null check, so the period button is refreshed even when there is
                // no selected day; updateButtons checks for null itself.
                updateButtons();

                Days selectedDay = PeriodHelper.getSelectedDay();

                if(selectedDay == null ) return;


                // The day's instant is read in UTC, but its year is compared with the local
                // current year. Days in the current year get the short date and all others the
                // full date.
                final Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                tmpCal.setTimeInMillis(selectedDay.dateNowInMils);
                if(tmpCal.get(Calendar.YEAR) ==  Calendar.getInstance().get(Calendar.YEAR)) {
                    today.setText(selectedDay.getShortDate().toUpperCase());
                } else {
                    today.setText(selectedDay.getDate().toUpperCase());
                }

                // Days left are the period list length minus the selected day's place in it.
                // Example: a 28-item list with day 10 selected shows 18.
                daysLeft.setText(LocaleController.getLocaleDaysLeft(getPeriodList().size() - PeriodHelper.getSelectedDayOfPeriod()));
                notesView.setSelectedDay(selectedDay);

                // With the month calendar open, only the calendar and its today buttons are
                // updated, and the calendar is expanded; the circular view is left alone until the
                // calendar closes.
                if (isCalendarVisible) {

                    updateDate(tmpCal);

                    if (selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                        today_r.setVisibility(View.GONE);
                        today_l.setVisibility(View.VISIBLE);
                    } else if (selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                        today_r.setVisibility(View.VISIBLE);
                        today_l.setVisibility(View.GONE);
                    } else if (selectedDay.dateNow == TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                        today_r.setVisibility(View.GONE);
                        today_l.setVisibility(View.GONE);
                    }
                    monthCalendar.expandCalendar();
                } else {
                    // With the calendar closed and pregnancy mode off, the circular view's today
                    // buttons and items follow the new selection.
                    if(!PeriodHelper.getSetup().pregnancyMode) {
                        if (selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                            todayRight.setVisibility(View.GONE);
                            todayLeft.setVisibility(View.VISIBLE);
                        } else if (selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                            todayRight.setVisibility(View.VISIBLE);
                            todayLeft.setVisibility(View.GONE);
                        } else {
                            todayRight.setVisibility(View.GONE);
                            todayLeft.setVisibility(View.GONE);
                        }

                        circleCalendarView.setCalendarData(getPeriodList());
                        circleCalendarView.setSelectedDayItem(PeriodHelper.getSelectedDayOfPeriod());
                    }
                }
            }
        });

        // Called when the period itself changes. Unlike the status listener, it updates the month
        // calendar and the circular view together and calls updateButtons last.
        PeriodHelper.addOnPeriodChangeListener(onPeriodChangeListener = new PeriodHelper.OnPeriodChangeListener() {
            @Override
            public void onPeriodChange() {
                Days selectedDay = PeriodHelper.getSelectedDay();

                if(selectedDay == null ) return;

                final Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                tmpCal.setTimeInMillis(selectedDay.dateNowInMils);
                if(tmpCal.get(Calendar.YEAR) ==  Calendar.getInstance().get(Calendar.YEAR)) {
                    today.setText(selectedDay.getShortDate().toUpperCase());
                } else {
                    today.setText(selectedDay.getDate().toUpperCase());
                }
                // getNewPeriodList always rebuilds the items, so the count reflects the new period
                // rather than the circular view's cached data.
                daysLeft.setText(LocaleController.getLocaleDaysLeft(getNewPeriodList().size() - PeriodHelper.getSelectedDayOfPeriod()));
                notesView.setSelectedDay(selectedDay);

                // The month calendar is moved to the selected day whether or not it is open.
                updateDate(tmpCal);

                if (selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                    today_r.setVisibility(View.GONE);
                    today_l.setVisibility(View.VISIBLE);
                } else if (selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                    today_r.setVisibility(View.VISIBLE);
                    today_l.setVisibility(View.GONE);
                } else if (selectedDay.dateNow == TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                    today_r.setVisibility(View.GONE);
                    today_l.setVisibility(View.GONE);
                }
                // Redraws the month cells so changed day types show.
                monthCalendar.adapter.notifyDate();

                if(!PeriodHelper.getSetup().pregnancyMode) {
                    if (selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                        todayRight.setVisibility(View.GONE);
                        todayLeft.setVisibility(View.VISIBLE);
                    } else if (selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                        todayRight.setVisibility(View.VISIBLE);
                        todayLeft.setVisibility(View.GONE);
                    } else {
                        todayRight.setVisibility(View.GONE);
                        todayLeft.setVisibility(View.GONE);
                    }

                    // Fresh items are passed so changed day colours and fill states reach the
                    // circular view.
                    circleCalendarView.setCalendarData(getNewPeriodList());
                    circleCalendarView.setSelectedDayItem(PeriodHelper.getSelectedDayOfPeriod());
                }

                updateButtons();
            }
        });

        // подгоняем размеры блоков под высоту экрана

        findViewById(R.id.parent).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Sizes the screen blocks from the parent's measured height, which is known only after
            // layout, and asks the decor view's observer to drop this listener on the first call.
            @Override
            public void onGlobalLayout() {
                int parent_h = findViewById(R.id.parent).getMeasuredHeight();
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int dayHeight = getResources().getDimensionPixelOffset(R.dimen.main_datetitle_height);
                // The top block takes half the parent; the animation block is as tall as the
                // parent and starts half-way down; the month calendar gets half plus 100 px.
                // Example: a 1600 px parent gives 800, 1600 at margin 800, and 900.
                findViewById(R.id.top_layout).getLayoutParams().height = parent_h / 2;
                ((FrameLayout.LayoutParams)(findViewById(R.id.animation_block).getLayoutParams())).height = parent_h;
                ((FrameLayout.LayoutParams)(findViewById(R.id.animation_block).getLayoutParams())).topMargin = parent_h / 2;
                monthCalendar.getLayoutParams().height = parent_h / 2 + 100;
                monthCalendar.requestLayout();


                if(!PeriodHelper.getSetup().pregnancyMode) {
                    CircleCalendarView calendarView = (CircleCalendarView) findViewById(R.id.circle_calendar);
                    // The circular view is a square of half the parent minus one and a third
                    // date-title heights. Example: parent 1600 and dayHeight 120 give 800 - 120 -
                    // 40 = 640 px.
                    calendarView.getLayoutParams().height = parent_h / 2 - dayHeight - dayHeight / 3;
                    calendarView.getLayoutParams().width = parent_h / 2 - dayHeight - dayHeight / 3;
                    calendarView.requestLayout();
                } else {

                    FrameLayout frameLayout = (FrameLayout) findViewById(R.id.circle_pregnancy);
                    final float density = getResources().getDisplayMetrics().densityDpi;
                    // Above high density the pregnancy block loses two date-title heights and
                    // regains a third; otherwise it loses one and a sixth. Example: parent 1600
                    // and dayHeight 120 give 600 px in the first case and 660 px in the second.
                    if ((density > DisplayMetrics.DENSITY_HIGH)) {
                        frameLayout.getLayoutParams().height = (parent_h / 2 - dayHeight * 2) + (dayHeight / 3);
                        frameLayout.getLayoutParams().width = (parent_h / 2 - dayHeight * 2) + (dayHeight / 3);
                    } else {
                        frameLayout.getLayoutParams().height = (parent_h / 2 - dayHeight) - dayHeight / 6;
                        frameLayout.getLayoutParams().width = (parent_h / 2 - dayHeight) - dayHeight / 6;
                    }

                    frameLayout.requestLayout();
                }

            }
        });

        // The first full build of days runs with the progress dialog; the Runnable then picks the
        // starting day and handles widget note shortcuts on the main thread.
        startInitTask(new Runnable() {
            @Override
            public void run() {
                L.log("startInitTask isNewIntent", isNewIntent);
                // Without a date from the intent, today is selected: current UTC millis plus the
                // local zone offset, turned into a day index. Example: 22:00 UTC in a zone three
                // hours ahead is 01:00 local, so the next day is selected.
                if(!isNewIntent) {

                    long mills = System.currentTimeMillis();
                    Date date = new Date(mills);


                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    int offset = TimeZone.getDefault().getOffset(date.getTime());

                    PeriodHelper.setSelectedDayPosition(PeriodHelper.millisToDays(calendar.getTimeInMillis() + offset));
                    // Refreshes PeriodHelper after the selection, which lets the listeners redraw
                    // the screen.
                    PeriodHelper.refresh();
                }


                // открываем заметку, выбранную в виджете

                if(getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())){
                    // A widget tap opens the matching notes section chosen by the note_type extra;
                    // each value is checked separately, and an unmatched type opens nothing.
                    if(getIntent().getAction().equals("appwidget_open_note")){
                        Bundle bundle = getIntent().getExtras();
                        if(bundle.getString("note_type").equals("note_pills")){
                            notesView.openContraception();
                        }
                        if(bundle.getString("note_type").equals("note_sex")){
                            notesView.openSex();
                        }
                        if(bundle.getString("note_type").equals("note_flow")){
                            notesView.openFlow();
                        }
                        if(bundle.getString("note_type").equals("note_mood")){
                            notesView.openMood();
                        }
                        if(bundle.getString("note_type").equals("note_temperature")){
                            notesView.openTemperature();
                        }
                        if(bundle.getString("note_type").equals("note_mucus")){
                            notesView.openMucus();
                        }
                        if(bundle.getString("note_type").equals("note_symptoms")){
                            notesView.openSymptoms();
                        }
                    }
                }

            }
        }, true);
    }

    /**
     * Slides the month calendar up over the top half: the top block fades out while the animation
     * block and bottom calendar move up. Before Jelly Bean, margins are set directly instead of
     * animating.
     */
    private void animationOpen() {
        isCalendarVisible = true;
        // This uses the main_top dimension, while animationClose uses main_datetitle_height for
        // its offsets.
        int dayHeight = getResources().getDimensionPixelOffset(R.dimen.main_top);
        View top_layout = findViewById(R.id.top_layout);
        View bottom_calendar = findViewById(R.id.bottom_calendar);
        View animationBlock = findViewById(R.id.animation_block);
        int parent_h = findViewById(R.id.parent).getMeasuredHeight();
        // The animation block moves up by half its measured height minus dayHeight. Example: a
        // 1600 px block and dayHeight 100 end at -700 px.
        int bottomHeight = animationBlock.getMeasuredHeight();

        // Settings stays unclickable while the calendar is open; animationClose restores it.
        findViewById(R.id.base_menu_settings).setClickable(false);

        // в этом блоке мы будем 3 элемента двигать
        // 1) верхний экран
        // 2) блок анимации
        // 3) нижний календарь
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(top_layout, "alpha", 1.f, 0.f),
                    ObjectAnimator.ofFloat(animationBlock, "translationY", 0.f, (float) (-bottomHeight / 2 + dayHeight)),
                    ObjectAnimator.ofFloat(bottom_calendar, "translationY", 0.f, (float) (-dayHeight))
            );
            animatorSet.start();
        } else {
            top_layout.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) animationBlock.getLayoutParams()).topMargin = dayHeight;
            animationBlock.requestLayout();
            ((LinearLayout.LayoutParams) bottom_calendar.getLayoutParams()).topMargin = -dayHeight;
            bottom_calendar.requestLayout();
        }


        // The notes view shrinks to half the parent minus two dayHeight so it fits under the open
        // calendar.
        notesView.getLayoutParams().height = parent_h / 2 - dayHeight * 2;
        notesView.requestLayout();

        findViewById(R.id.calendar_close).setVisibility(View.VISIBLE);



        // The review banner appears at most as often as Utils allows, and it is marked as shown
        // before it becomes visible.
        if(Utils.canShowReview() && Utils.getShowReview()) {

            Utils.setReviewShown();
            review.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reverses animationOpen: the top block fades in and the other two blocks move back to zero
     * offset, or their margins are reset before Jelly Bean.
     */
    private void animationClose() {
        isCalendarVisible = false;
        // The review banner is hidden whenever the calendar closes, whichever review step it was
        // on.
        review.setVisibility(View.GONE);
        int dayHeight = getResources().getDimensionPixelOffset(R.dimen.main_datetitle_height);
        View topLayout = findViewById(R.id.top_layout);
        View animationBlock = findViewById(R.id.animation_block);
        View bottomCalendar = findViewById(R.id.bottom_calendar);
        View calendarClose = findViewById(R.id.calendar_close);
        int parentHeight = findViewById(R.id.parent).getMeasuredHeight();

        findViewById(R.id.base_menu_settings).setClickable(true);

        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(topLayout, "alpha", 0.f, 1.f),
                        ObjectAnimator.ofFloat(animationBlock, "translationY", (float) -(parentHeight / 2 - dayHeight), 0.f),
                        ObjectAnimator.ofFloat(bottomCalendar, "translationY", (float) -dayHeight, 0.f)
                );
                animatorSet.start();
            } else {
                topLayout.setVisibility(View.VISIBLE);
                ((FrameLayout.LayoutParams) animationBlock.getLayoutParams()).topMargin = parentHeight / 2;
                animationBlock.requestLayout();
                ((LinearLayout.LayoutParams) bottomCalendar.getLayoutParams()).topMargin = dayHeight;
                bottomCalendar.requestLayout();
            }
        }

        // The notes view goes back to wrap-content after the fixed height set in animationOpen.
        notesView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        notesView.requestLayout();
        calendarClose.setVisibility(View.GONE);
    }

    /**
     * показываем сообщение по центру экрана
     */
    private void showToast(final int id) {
        // Cancelling the previous toast keeps repeated taps from queuing one message after
        // another.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * обновляет дату в календаре
     */
    private final void updateDate(final Calendar cal) {
        // The instant is copied into a new UTC calendar, so the caller's calendar object is never
        // handed to the month view.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(cal.getTime());
        monthCalendar.setMonth(calendar);
        monthCalendar.setCurrentDay(calendar);
    }

    /**
     * Wires the review banner's first step, clears locale or theme change flags or shows the PIN
     * dialog, and sets up the period action button.
     */
    private void init() {

        merge = false;

        review = findViewById(R.id.review);
        review.setVisibility(View.GONE);

        content = (TextView)findViewById(R.id.review_content);
        cancel = (TextView)findViewById(R.id.cancel_review);
        ok = (TextView)findViewById(R.id.ok_review);

        // First step: both answers clear the ignored flag; yes moves to the store step and no
        // moves to the feedback step.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.setReviewIgnored(false);

                showSecond();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.setReviewIgnored(false);

                showThird();
            }
        });

        // After a locale or theme change the matching flags are cleared and the PIN dialog is
        // skipped; on any other start showPinDialog runs.
        if(PeriodTracker.isLocalizationChange() || PeriodTracker.isThemeChange()){


            if(PeriodTracker.isLocalizationChange()){


                PeriodTracker.toggleLocalizationChange();

            }


            if(PeriodTracker.isThemeChange()){


                PeriodTracker.clearThemeChange();

            }
        }else{


            showPinDialog();
        }


        // Read once when init runs; the add-period branches use this captured value, while the
        // reduce and remove branches query SettingsDataHelper again on each click.
        final boolean isAverage = SettingsDataHelper.isAverageEnabled();


        final View period_layout = findViewById(R.id.period_layout);
        // Applies the action shown on the period button to the selected day, saves the changed
        // days, rebuilds the period in the background and updates the widgets.
        period_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Future days cannot be edited; the user gets a centred toast and nothing changes.
                if(PeriodHelper.isFuture()){
                    showToast(R.string.edit_future);
                    return;
                }

                Utils.countReviewDialog++;

                final SetupCycle setupCycle = PeriodHelper.getSetup();
                final Days selectedDay = PeriodHelper.getSelectedDay();
                // In pregnancy mode, edits are allowed only for days before pregnancyDate; outside
                // pregnancy mode the condition is always true.
                final Calendar calendar = PeriodHelper.getToday();
                if(setupCycle.pregnancyMode){
                    calendar.setTime(setupCycle.pregnancyDate);
                }

                if ((!setupCycle.pregnancyMode) | (setupCycle.pregnancyMode && selectedDay.dateNow < PeriodHelper.millisToDays(calendar.getTimeInMillis()))) {

                    // The branch is chosen by the tag that updateButtons stores, which is the
                    // period string of the selected day.
                    if(period_layout.getTag(R.id.period) == getString(R.string.add_period)) {

                        // Looks at the day one period length after the selected day; if it is
                        // already a period day, the new period would run into it, so a merge
                        // dialog is offered.
                        if(PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + (isAverage ? SettingsDataHelper.getPeriodLen() :  setupCycle.periodLength)).dayType == Days.DayType.PERIOD){

                            // On merge, the days from the selected one through selected plus
                            // length, length + 1 days in all, become PERIOD and are saved.
                            // Example: length 5 marks six days.
                            MergePeriodDialog mergePeriodDialog = new MergePeriodDialog(getContext(), new MergePeriodDialog.MergePeriodDialogListener() {
                                @Override
                                public void onMerge(Dialog dialog) {
                                    selectedDay.dayType = Days.DayType.PERIOD;
                                    for (int i = 0; i <= (isAverage ? SettingsDataHelper.getPeriodLen() : setupCycle.periodLength); i++) {
                                        final Days day = PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + i);
                                        day.dayType = Days.DayType.PERIOD;

                                        Calendar today = PeriodHelper.getToday();
                                        today.setTimeInMillis(selectedDay.dateNowInMils);
                                        PeriodHelper.updateFirstDayOfLastPeriod();

                                        // Starts a reinit task on every loop pass; each new task
                                        // cancels the one before, so normally only the last one
                                        // finishes and runs its Runnable.
                                        startReInitTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!PeriodHelper.getSetup().pregnancyMode) {
                                                    PeriodHelper.resetPeriod();
                                                }

                                                PeriodHelper.refreshPeriod();
                                            }
                                        }, false);


                                        try {
                                            HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
                                        } catch (SQLException e) {
                                            L.logE(e);
                                        }
                                    }
                                }
                            });
                            mergePeriodDialog.setCanceledOnTouchOutside(true);
                            mergePeriodDialog.show();
                            // Returning here skips the common save, rebuild and widget update
                            // below; the merge callback does its own rebuild.
                            return;

                        } else if(PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + (isAverage ? SettingsDataHelper.getPeriodLen() :  setupCycle.periodLength)).dayType != Days.DayType.PERIOD) {

                            // Marks and saves days from the selected day up to but not including
                            // selected plus length. Example: length 5 marks the selected day and
                            // the next four.
                            selectedDay.dayType = Days.DayType.PERIOD;
                            for (int i = 0; i < (isAverage ? SettingsDataHelper.getPeriodLen() : setupCycle.periodLength); i++) {
                                Days day = PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + i);
                                day.dayType = Days.DayType.PERIOD;

                                try {
                                    HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
                                } catch (SQLException e) {
                                    L.logE(e);
                                }
                            }
                            // Points PeriodHelper's today calendar at the selected day before the
                            // first day of the last period is recomputed.
                            PeriodHelper.getToday().setTimeInMillis(selectedDay.getTimeInMils());
                            PeriodHelper.updateFirstDayOfLastPeriod();

                        }
                    }  else if(period_layout.getTag(R.id.period) == getString(R.string.extend_period)) {

                        // Extends the period backwards: the selected day and up to four earlier
                        // days are marked, stopping at the first day that is already PERIOD.
                        // Example: with the last period ending two days earlier, only the day
                        // before is marked.
                        selectedDay.dayType = Days.DayType.PERIOD;
                        for (int i = 1; i < 5; i++) {
                            if(PeriodHelper.getDayFromSparseArray(selectedDay.dateNow - i).dayType == Days.DayType.PERIOD){
                                break;
                            }

                            Days day = PeriodHelper.getDayFromSparseArray(selectedDay.dateNow - i);
                            day.dayType = Days.DayType.PERIOD;

                            try {
                                HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
                            } catch (SQLException e) {
                                L.logE(e);
                            }

                            // The average cycle length is recomputed after each newly marked day.
                            PeriodHelper.updateAvgCycleLen();
                        }
                    } else if(period_layout.getTag(R.id.period) == getString(R.string.reduce_period)) {

                        // Fertile bounds come from the average or the set cycle length: start =
                        // length - fault - FERTILE_START_OFFSET, end = length + fault -
                        // FERTILE_END_OFFSET, and ovulation is at length - OVULATION_OFFSET.
                        final int cycleLength = SettingsDataHelper.isAverageEnabled() ? SettingsDataHelper.getCycleLen() : setupCycle.cycleLength;
                        final int fertileStartDay = SettingsDataHelper.isAverageEnabled() ? cycleLength - SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_START_OFFSET : cycleLength - setupCycle.cycleFault - PeriodHelper.FERTILE_START_OFFSET;
                        final int fertileEndDay = SettingsDataHelper.isAverageEnabled() ? cycleLength + SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_END_OFFSET : cycleLength + setupCycle.cycleFault - PeriodHelper.FERTILE_END_OFFSET;
                        final int ovulationDay = cycleLength - PeriodHelper.OVULATION_OFFSET;
                        // Walks forward from the selected day while days are PERIOD, at most
                        // cycleLength of them, and gives each the type its dayOfCycle would have:
                        // BASE_PERIOD inside the period length, OVULATION or FERTILE inside the
                        // fertile window, otherwise NORMAL.
                        for (int i = 0; i < setupCycle.cycleLength; i++) {

                            Days day = PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + i);

                            if(day.dayType !=  Days.DayType.PERIOD) {
                                break;
                            }

                            if (day.dayOfCycle < setupCycle.periodLength) {
                                day.dayType = Days.DayType.BASE_PERIOD;
                            } else if (day.dayOfCycle >= fertileStartDay && day.dayOfCycle < fertileEndDay) {
                                day.dayType = day.dayOfCycle == ovulationDay ? Days.DayType.OVULATION : Days.DayType.FERTILE;
                            } else {
                                day.dayType = Days.DayType.NORMAL;
                            }

                            try {
                                HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
                            } catch (SQLException e) {
                                L.logE(e);
                            }
                        }

                    } else if(period_layout.getTag(R.id.period) == getString(R.string.remove_period)) {

                        // Uses the same fertile window and reclassification as the reduce branch,
                        // and then also recomputes the first day of the last period.
                        final int cycleLength = SettingsDataHelper.isAverageEnabled() ? SettingsDataHelper.getCycleLen() : setupCycle.cycleLength;
                        final int fertileStartDay = SettingsDataHelper.isAverageEnabled() ? cycleLength - SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_START_OFFSET : cycleLength - setupCycle.cycleFault - PeriodHelper.FERTILE_START_OFFSET;
                        final int fertileEndDay = SettingsDataHelper.isAverageEnabled() ? cycleLength + SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_END_OFFSET : cycleLength + setupCycle.cycleFault - PeriodHelper.FERTILE_END_OFFSET;
                        final int ovulationDay = cycleLength - PeriodHelper.OVULATION_OFFSET;
                        for (int i = 0; i < setupCycle.cycleLength; i++) {

                            Days day = PeriodHelper.getDayFromSparseArray(selectedDay.dateNow + i);

                            if(day.dayType !=  Days.DayType.PERIOD) {
                                break;
                            }

                            if (day.dayOfCycle < setupCycle.periodLength) {
                                day.dayType = Days.DayType.BASE_PERIOD;
                            } else if (day.dayOfCycle >= fertileStartDay && day.dayOfCycle < fertileEndDay) {
                                day.dayType = day.dayOfCycle == ovulationDay ? Days.DayType.OVULATION : Days.DayType.FERTILE;
                            } else {
                                day.dayType = Days.DayType.NORMAL;
                            }

                            try {
                                HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
                            } catch (SQLException e) {
                                L.logE(e);
                            }
                        }

                        PeriodHelper.updateFirstDayOfLastPeriod();

                    }

                    // The selected day is saved in every branch that gets here, and the button is
                    // then redrawn from its new type.
                    try {
                        HelperFactory.getHelper().getDaysDAO().createOrUpdate(selectedDay);
                    } catch (SQLException e) {
                        L.logE(e);
                    }
                    updateButtons();
                }

                // Runs for every click that passes the future check, including pregnancy-mode
                // clicks that changed nothing.
                PeriodHelper.updateAvgCycleLen();

                // The rebuild shows the progress dialog, resets the period outside pregnancy mode,
                // and then refreshes the period and the average cycle length.
                startReInitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!PeriodHelper.getSetup().pregnancyMode) {
                            PeriodHelper.resetPeriod();
                        }

                        PeriodHelper.refreshPeriod();
                        PeriodHelper.updateAvgCycleLen();
                    }
                }, true);

                // обновляем все виджеты
                WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
                WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());
            }
        });
    }

    /**
     * Shows weeks and days of pregnancy and the days left to childbirth, and hides the cycle-only
     * controls; it does nothing outside pregnancy mode.
     */
    private void initPregnancy() {

        final SetupCycle setupCycle = PeriodHelper.getSetup();
        TextView days_to_baby = (TextView) findViewById(R.id.days_to_baby);
        TextView to_baby_text = (TextView) findViewById(R.id.to_baby_text);
        // The early return leaves every view as it was, so the callers switch the visibilities
        // themselves when leaving pregnancy mode.
        if (!setupCycle.pregnancyMode) {
            return;
        }

        // The circular view's today buttons have no use in pregnancy mode.
        Button left = (Button) findViewById(R.id.bt_today_left);
        Button right = (Button) findViewById(R.id.bt_today_right);
        right.setVisibility(View.GONE);
        left.setVisibility(View.GONE);

        // Both dates become whole day indexes, so the differences below count calendar days.
        long birthDay = PeriodHelper.millisToDays(setupCycle.childbirthDate.getTime());
        long pregnancyDay = PeriodHelper.millisToDays(setupCycle.pregnancyDate.getTime());
        ((TextView) findViewById(R.id.text_preg)).setText(getResources().getString(R.string.pregnancy));
        // Whole days since pregnancyDate are split into weeks plus a 1-based day within the week.
        // For 5 days: weeks 0, extraDays 6. For 13 days: 13 % 7 + 1 = 7, which rolls over to weeks 2,
        // extraDays 0.
        int days = (int) (PeriodHelper.millisToDays(Calendar.getInstance()) - pregnancyDay);
        int weeks = days / 7;
        int extraDays = (int) ((PeriodHelper.millisToDays(Calendar.getInstance()) - pregnancyDay) % 7);
        extraDays += 1;
        if (extraDays == 7) {
            weeks += 1;
            extraDays = 0;
        }
        // daysToBirth is the number of days from today to childbirthDate. It is
        // positive before the date, zero on the day, and negative once the date has passed; for
        // example -3 shows "3 days" with the delay text.
        int daysToBirth = (int) (birthDay - PeriodHelper.millisToDays(Calendar.getInstance()));
        if (daysToBirth > 0) {
            days_to_baby.setText(LocaleController.getLocaleDays(daysToBirth));
            to_baby_text.setText(getString(R.string.to_baby));
            to_baby_text.setVisibility(View.VISIBLE);
        } else if (daysToBirth == 0) {
            days_to_baby.setText(getString(R.string.birth_date_today));
            to_baby_text.setVisibility(View.GONE);
        } else {
            days_to_baby.setText(LocaleController.getLocaleDays(Math.abs(daysToBirth)));
            to_baby_text.setText(getString(R.string.birth_date_delay));
            to_baby_text.setVisibility(View.VISIBLE);
        }

        // Under one week only the day count is shown; otherwise weeks are shown, followed by "and
        // N days" unless the day part rolled over to zero.
        if (weeks == 0) {
            ((TextView) findViewById(R.id.weeks_pregnancy)).setText(LocaleController.getLocaleDays(extraDays));
            findViewById(R.id.days_pregnancy).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.weeks_pregnancy)).setText(LocaleController.getLocaleWeeks(weeks));
            findViewById(R.id.days_pregnancy).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.days_pregnancy)).setText(getResources().getString(R.string.and) + " " + LocaleController.getLocaleDays(extraDays));
            if (extraDays == 0) {
                findViewById(R.id.days_pregnancy).setVisibility(View.GONE);
            } else {
                findViewById(R.id.days_pregnancy).setVisibility(View.VISIBLE);
            }
        }

        // initPregnancy is first called from onCreate before daysLeft is assigned there, so it
        // finds the view itself in that case.
        if(daysLeft == null) {
            daysLeft = (TextView) findViewById(R.id.days_left);
        }

        daysLeft.setVisibility(View.GONE);

    }

    /**
     * setIntent is not called, so getIntent() inside onIntent still returns the intent the
     * activity was started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onIntent(intent);
    }





    /**
     * Handles the extras of the starting or a new intent: INFO text opens an info dialog, and a
     * positive DATE_IN_MILLIS becomes the selected position.
     */
    private void onIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String info = extras.getString("INFO");
            if (info != null && !info.isEmpty()) {
                showInfoDialogFromExtra(info);
            }
            // The value is read as an int with -1 as default, so an absent extra and any value of
            // zero or less are ignored.
            int date = extras.getInt("DATE_IN_MILLIS", -1);
            L.log("DATE_IN_MILLIS", date);
            if (date > 0) {
                // Only an applied selection marks the intent as new. That makes the init task keep
                // the intent's selection instead of jumping to today, and it skips contraception
                // scheduling.
                isNewIntent = true;
                L.log("DATE_IN_MILLIS", date);
                PeriodHelper.setSelectedDayPosition(date);
                // Refreshes PeriodHelper so the listeners redraw the screen for the new selection.
                PeriodHelper.refresh();
            }
        }
        // getExtras() hands out a copy: the handled extras leave the activity's own intent, so a
        // recreation or a restart with this intent does not handle them again.
        getIntent().removeExtra("INFO");
        getIntent().removeExtra("DATE_IN_MILLIS");
    }

    /**
     * Brings both pairs of today buttons in line with the selection, resumes ads and the locale
     * controller, resets the period, redraws the pregnancy texts and refreshes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Button l = (Button) findViewById(R.id.bt_today_left);
        Button r = (Button) findViewById(R.id.bt_today_right);
        TextView bt_today_l = (TextView) findViewById(R.id.bt_today_l);
        TextView bt_today_r = (TextView) findViewById(R.id.bt_today_r);

        // The day is looked up by position here; when that position has no day, the buttons are
        // left unchanged.
        final Days selectedDay = PeriodHelper.getDayFromSparseArray(PeriodHelper.getSelectedDayPosition());
        if(selectedDay != null){
            if (selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                r.setVisibility(View.GONE);
                l.setVisibility(View.VISIBLE);

                bt_today_r.setVisibility(View.GONE);
                bt_today_l.setVisibility(View.VISIBLE);
            } else if (selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                r.setVisibility(View.VISIBLE);
                l.setVisibility(View.GONE);

                bt_today_r.setVisibility(View.VISIBLE);
                bt_today_l.setVisibility(View.GONE);
            } else if (selectedDay.dateNow == TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)) {
                r.setVisibility(View.GONE);
                l.setVisibility(View.GONE);

                bt_today_r.setVisibility(View.GONE);
                bt_today_l.setVisibility(View.GONE);
            }
        }

        // обновляем существующие рекламные баннеры
        advertiseHelper.resume();
        // подписываемся на обновление локализации и темы
        configController.onResume();

        // те же самые параметры которые при старте приложения
        PeriodHelper.resetPeriod();
        // обновляем видимость виджетов
        initPregnancy();

        PeriodHelper.refresh();


    }

    /**
     * Ads are paused and both widget types updated before the base class pauses.
     */
    @Override
    protected void onPause() {
        // останавливаем показ рекламных объявлений
        advertiseHelper.pause();
        // обновляем все виджеты
        WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
        WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());

        super.onPause();
    }

    /**
     * обновляем отображение кнопки
     * всплывающего окна периода
     */
    private void updateButtons() {

        // The period string becomes both the label and the tag that the period button's click
        // handler reads to choose an action, so the two always match.
        if(PeriodHelper.getSelectedDay() != null){
            final String text = PeriodHelper.getSelectedDay().getPeriodString();
            ((TextView)findViewById(R.id.period)).setText(text);
            findViewById(R.id.img_period).setBackgroundResource(PeriodHelper.getSelectedDay().getPeriodResource());
            findViewById(R.id.period_layout).setTag(R.id.period, text);
        }
    }

    /**
     * открываем диаграмы
     */
    private void openStatistic(final View v) {

        // Each trip to another screen counts toward the review prompt, shows any ready
        // interstitial ad and requests the next one.
        Utils.countReviewDialog++;

        admobIter++;

        if(advertiseHelper != null) {
            advertiseHelper.displayInterstitial(this);
            advertiseHelper.requestNewInterstitial();
        }

        startActivity(new Intent(this, StatisticActivity.class));
    }

    /**
     * открываем настройки
     */
    private void openSettings(final View v) {

        Utils.countReviewDialog++;

        admobIter++;

        if(advertiseHelper != null) {
            advertiseHelper.displayInterstitial(this);
            advertiseHelper.requestNewInterstitial();
        }

        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * открываем список
     */
    private void openList(final View v) {
        // The selected day's date string is passed as the DAY extra so the list screen can open at
        // that day.
        Utils.countReviewDialog++;
        admobIter++;
        if(advertiseHelper != null) {
            advertiseHelper.displayInterstitial(this);
            advertiseHelper.requestNewInterstitial();
        }
        final Intent intent = new Intent(this, DaysListActivity.class);
        intent.putExtra("DAY", PeriodHelper.getSelectedDay().getDate());
        startActivity(intent);
    }

    /**
     * устанавливает сегодняшнее число
     * полученное из getTodayUTC()
     */
    public void onClickToday(final View v) {
        // Moves the selection to today's UTC day index. With the month calendar open, its today
        // buttons are hidden and the calendar moves to today; otherwise the status listener
        // updates the circular view.
        PeriodHelper.setSelectedDayPosition(PeriodHelper.millisToDays(PeriodHelper.getTodayUTC().getTimeInMillis()));
        if(isCalendarVisible) {
            findViewById(R.id.bt_today_l).setVisibility(View.GONE);
            findViewById(R.id.bt_today_r).setVisibility(View.GONE);
            updateDate(PeriodHelper.getTodayUTC());
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open month calendar, in the same way as calendar_close, and only
        // leaves the screen when the calendar is already closed.
        configController.onResume();

        if (isCalendarVisible) {

            animationClose();
            isCalendarVisible = false;

            Days selectedDay = PeriodHelper.getSelectedDay();
            if(selectedDay == null ) return;

            Button left = (Button) findViewById(R.id.bt_today_left);
            Button right = (Button) findViewById(R.id.bt_today_right);

            if(!PeriodHelper.getSetup().pregnancyMode) {
                if(selectedDay.dateNow > TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                    right.setVisibility(View.GONE);
                    left.setVisibility(View.VISIBLE);
                } else if(selectedDay.dateNow < TimeUnit.DAYS.convert(PeriodHelper.getTodayUTC().getTimeInMillis(), TimeUnit.MILLISECONDS)){
                    right.setVisibility(View.VISIBLE);
                    left.setVisibility(View.GONE);
                } else {
                    right.setVisibility(View.GONE);
                    left.setVisibility(View.GONE);
                }

                circleCalendarView.setCalendarData(getPeriodList());
                circleCalendarView.setSelectedDayItem(PeriodHelper.getSelectedDayOfPeriod());
            }

            findViewById(R.id.base_menu_list).setVisibility(View.VISIBLE);
            findViewById(R.id.base_menu_statistic).setVisibility(View.VISIBLE);
        } else {
            // When the review was ignored, the prompt is put off for seven days with a forced
            // flag, the launch counter is reset to 0, the launch limit is set to 5, and the
            // ignored flag is cleared.
            if (Utils.getReviewIgnored()) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 7);
                Utils.setDateReview(cal, true);
                Utils.setCountOpenApp(0);
                Utils.setMaxCountOpen(5);
                Utils.setReviewIgnored(false);
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns the circular view's current items when they are not empty and start on the same day
     * as PeriodHelper's period; otherwise it builds new items. Example: items starting at day
     * 19000 are reused while the period starts at 19000, and rebuilt once it starts at 19028.
     */
    private List<CircleCalendarView.CalendarItem> getPeriodList() {

        if(!(circleCalendarView.getCalendarData().isEmpty() || PeriodHelper.getPeriod().isEmpty() || PeriodHelper.getPeriod().get(0).dateNow != circleCalendarView.getCalendarData().get(0).getDayNow())) {
            return circleCalendarView.getCalendarData();
        }

        final List<CircleCalendarView.CalendarItem> data = new ArrayList<>();



        final List<Days> list = PeriodHelper.getPeriod();
        if(list != null) {
            if(!list.isEmpty()) {
                for (Days days : list) {
                    // Null days are skipped; each item carries the day's colour, a flag that is
                    // true when the day is not empty, and the day itself.
                    if(days != null) {
                        data.add(new CircleCalendarView.CalendarItem(days.getDayColor(), !days.isEmpty(), days));
                    }
                }
            }
        }
        return data;
    }

    /**
     * Always builds new items from the current period, for callers that know the period has
     * changed.
     */
    private List<CircleCalendarView.CalendarItem> getNewPeriodList() {
        final List<CircleCalendarView.CalendarItem> data = new ArrayList<>();

        final List<Days> list = PeriodHelper.getPeriod();
        if(list != null) {
            if(!list.isEmpty()) {
                for (Days days : list) {
                    if(days != null) {
                        data.add(new CircleCalendarView.CalendarItem(days.getDayColor(), !days.isEmpty(), days));
                    }
                }
            }
        }
        return data;
    }

    /**
     * Requests a data backup, then undoes what onCreate set up: ads, bus registration and both
     * PeriodHelper listeners, and finally dismisses any open dialog.
     */
    @Override
    protected void onDestroy() {


        // делаем бекап данных при уничтожении Activity
        PeriodTrackerBackup.requestBackup(PeriodTracker.getInstance());


        advertiseHelper.destroy();
        BusProvider.getInstance().unregister(this);
        PeriodHelper.removeOnStatusChangeListener(onStatusChangeListener);
        PeriodHelper.removeOnPeriodChangeListener(onPeriodChangeListener);
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDatePicked(final CalendarAdapter.DayCell dayCell) {
        // The cell's day number becomes the selected position, which fires the status listener.
        PeriodHelper.setSelectedDayPosition((int)dayCell.getDayNow());
    }

    @Subscribe
    public void updateActivity(final AdmobEvent update){
        // When the ad event reports an update, the activity finishes and starts again with its
        // current intent, so the layout is built anew.
        if(update.isUpdated){
            finish();
            startActivity(getIntent());
        }
    }

    @Subscribe
    public void onSettingsChange(final SettingChangeEvent event){
        // Setup is reloaded before the rebuild so the Runnable reads the new pregnancy mode;
        // afterwards the no-argument setSelectedDayPosition picks the position again.
        PeriodHelper.resetSetup();
        startReInitTask(new Runnable() {
            @Override
            public void run() {
                if (!PeriodHelper.getSetup().pregnancyMode) {
                    PeriodHelper.resetPeriod();
                }
                PeriodHelper.refreshPeriod();
                PeriodHelper.setSelectedDayPosition();
            }
        }, true);
    }

    @Subscribe
    public void onNotifyEvent(final NotifyShowEvent event){
        // Notification events name their target activity; events for other activities are ignored.
        if (!event.activityName.equals(getClass().getName())) return;

        try {
            showInfoDialog(event.text);
        } catch (WindowManager.BadTokenException e) {
            L.log("WindowManager.BadTokenException", e.getMessage());
        }
    }
    /**
     * Applies the same block sizes as the first layout pass, using the parent's current measured
     * height, and then switches between the circular view and the pregnancy block for the current
     * mode.
     */
    @Subscribe
    public void onPregnancyChanged(PregnancyModeEvent event){
        // подгоняем размеры блоков под высоту экрана
        int parent_h = findViewById(R.id.parent).getMeasuredHeight();
        int dayHeight = getResources().getDimensionPixelOffset(R.dimen.main_datetitle_height);
        findViewById(R.id.top_layout).getLayoutParams().height = parent_h / 2;
        ((FrameLayout.LayoutParams)(findViewById(R.id.animation_block).getLayoutParams())).height = parent_h;
        ((FrameLayout.LayoutParams)(findViewById(R.id.animation_block).getLayoutParams())).topMargin = parent_h / 2;
        monthCalendar.getLayoutParams().height = parent_h / 2 + 100;
        monthCalendar.requestLayout();

        if(!PeriodHelper.getSetup().pregnancyMode){
            CircleCalendarView calendarView = (CircleCalendarView) findViewById(R.id.circle_calendar);
            calendarView.getLayoutParams().height = parent_h / 2 - dayHeight - dayHeight / 3;
            calendarView.getLayoutParams().width = parent_h / 2 - dayHeight - dayHeight / 3;
            calendarView.requestLayout();
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.circle_pregnancy);
            final float density = metrics.densityDpi;
            if ((density > DisplayMetrics.DENSITY_HIGH)) {
                frameLayout.getLayoutParams().height = (parent_h / 2 - dayHeight*2) + (dayHeight / 3);
                frameLayout.getLayoutParams().width = (parent_h / 2 - dayHeight*2) + (dayHeight / 3);
            } else {
                frameLayout.getLayoutParams().height = (parent_h / 2 - dayHeight) - dayHeight/6;
                frameLayout.getLayoutParams().width = (parent_h / 2 - dayHeight)- dayHeight/6;
            }

            frameLayout.requestLayout();
        }

        final SetupCycle setupCycle = PeriodHelper.getSetup();
        ((CircleCalendarView) findViewById(R.id.circle_calendar)).setVisibility(setupCycle.pregnancyMode ? View.GONE : View.VISIBLE);
        if( daysLeft != null) {
            daysLeft.setVisibility(setupCycle.pregnancyMode ? View.GONE : View.VISIBLE);
        }
        // Both today buttons are shown outside pregnancy mode, whatever the selection; the next
        // status or period update narrows them down again.
        findViewById(R.id.bt_today_left).setVisibility(setupCycle.pregnancyMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.bt_today_right).setVisibility(setupCycle.pregnancyMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.circle_pregnancy).setVisibility(setupCycle.pregnancyMode ? View.VISIBLE : View.GONE);
        initPregnancy();
    }

    /**
     * Full first build of the days.
     */
    private void startInitTask(final Runnable runnable, boolean showDialog) {
        startInitOrReInitTask(runnable, showDialog, true);
    }
    /**
     * Rebuild after data or settings change.
     */
    private void startReInitTask(final Runnable runnable, boolean showDialog) {
        startInitOrReInitTask(runnable, showDialog, false);
    }

    /**
     * Runs a day build and notification scheduling in the background, then the Runnable on the
     * main thread. A cancelled task never runs its Runnable, because AsyncTask then calls
     * onCancelled instead of onPostExecute.
     */
    private void startInitOrReInitTask(final Runnable runnable, final boolean showDialog, final boolean isFirstInit) {
        if(initTask != null){
            initTask.cancel(true);
            initTask = null;
        }
        initTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is shown only while the activity is not finishing, so no window is
                // added to a closing activity.
                if(showDialog) {
                    if (!((Activity) getContext()).isFinishing()) {
                        progressDialog.show();
                    }
                }

            }

            @Override
            protected Void doInBackground(Void... params) {
                // firstInitDays or reInitDays must finish before notifications are scheduled,
                // since they are based on the rebuilt days.
                if(isFirstInit) {
                    PeriodHelper.firstInitDays();
                } else {
                    PeriodHelper.reInitDays();
                }
                // Notifications are based on today, or on tomorrow from 08:00 local time on.
                // Example: 07:59 uses today and 08:00 uses tomorrow.
                Calendar cal = Calendar.getInstance();
                if (cal.get(Calendar.HOUR_OF_DAY) >= 8) {
                    cal.add(Calendar.DATE, 1);
                }

                L.log("isNewIntent", isNewIntent);
                L.log("SettingsDataHelper.getData(SettingsDataHelper.NOTIFY_CONTRACEPTION_SCREEN)", SettingsDataHelper.getData("notify_contraception_screen"));
                try {
                    // && binds tighter than ||, so contraception reminders are set when no intent
                    // date was applied and either the type is above zero, or both type and screen
                    // settings are zero.
                    if (!isNewIntent && (SettingsDataHelper.getData("notify_contraception_type") > 0 || (SettingsDataHelper.getData("notify_contraception_type") == 0) && (SettingsDataHelper.getData("notify_contraception_screen") == 0))) {
                        L.log("contraception", "call");
                        NotifyHelper.setContraceptionNotificationStart(cal);
                        NotifyHelper.setContraceptionNotificationMiddle(cal);
                        NotifyHelper.setContraceptionNotificationEnd(cal);
                    }

                    // The period, fertile, ovulation and fertile-end notifications are scheduled
                    // on every run, also when an intent date was applied.
                    NotifyHelper.setPeriodNotification(cal);
                    NotifyHelper.setFertileNotification(cal);
                    NotifyHelper.setOvulationNotification(cal);
                    NotifyHelper.setFertileEndNotification(cal);
                } catch (Exception e) {
                    L.logE(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, so the Runnable can touch views and fire
                // PeriodHelper listeners.
                if(runnable != null) {
                    runnable.run();
                }
                if(showDialog || progressDialog.isShowing() && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    /**
     * Returns the activity itself, which the task and dialogs use as their context.
     */
    private Context getContext() {
        return this;
    }

    @Subscribe
    public void onLoginComplete(LoginSuccessEvent event){
        // After login the setup is reloaded and a PregnancyModeEvent is posted, which this
        // activity also handles in onPregnancyChanged, before the days are rebuilt and the
        // position is picked again.
        PeriodHelper.resetSetup();
        L.log("onLoginComplete", PeriodHelper.getSetup());
        BusProvider.getInstance().post(new PregnancyModeEvent());
        startReInitTask(new Runnable() {
            @Override
            public void run() {
                if (!PeriodHelper.getSetup().pregnancyMode) {
                    PeriodHelper.resetPeriod();
                }
                PeriodHelper.refreshPeriod();
                PeriodHelper.setSelectedDayPosition();
            }
        }, true);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showSecond() {

        content.setText(R.string.review_text2);
        ok.setText(R.string.fine);
        cancel.setText(R.string.no_thanks);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                review.setVisibility(View.GONE);
                final String appPackageName = PeriodTracker.getInstance().getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                Utils.setShowReviewDialog(false);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    L.logE(e);
                }

            }});


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThird();
            }
        });
    }


    /**
     * Feedback step: yes puts the prompt off for three months and opens a mail chooser; no hides
     * the banner and puts it off for two months.
     */
    private void showThird() {

        content.setText(R.string.review_text3);
        ok.setText(R.string.fine);
        cancel.setText(R.string.no_thanks);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                review.setVisibility(View.GONE);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 3);
                Utils.setDateReview(cal, true);


                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle mail.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException e) {
                    L.logE(e);
                }


            }});

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                review.setVisibility(View.GONE);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 2);
                Utils.setDateReview(cal, true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
