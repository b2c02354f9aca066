/*
 * Shows the stored day records as a searchable, sorted list under sticky headers, with ads, a
 * header date, a days-left count and a slide-up animation for the list. onCreate queries the
 * database twice. The first list backs the adapter and the sort task; the second is handed to the
 * search task as its source. Each edit of the search field restarts the search and gives it a
 * callback that restarts the sort. The search text held on the adapter's items is reset on Back
 * and on resume. The activity is on the event bus from onCreate to onDestroy and answers
 * NotifyShowEvents addressed to its class.
 */
package com.ik.ovu.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.adapters.DaysAdapter;
import com.ik.ovu.advertize.AdmobAdvertiseHelper;
import com.ik.ovu.advertize.AdvertiseHelper;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.objects.Days;
import com.ik.ovu.phantoms.DaySearchPhantom;
import com.ik.ovu.phantoms.sort.AbstractSortPhantom;
import com.ik.ovu.phantoms.sort.SortDayPhantom;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.CircleCalendarView;
import com.nhaarman.listviewanimations.appearance.StickyListHeadersAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DaysListActivity extends BaseFragmentActivity {

    private DaysAdapter daysAdapter;
    private DaySearchPhantom searchPhantom;
    private StickyListHeadersListView listView;
    private ImageButton listClose;
    /**
     * Starts as an empty list and is replaced in onCreate by the filtered database list that the
     * adapter displays.
     */
    private List<Days> listDay = new ArrayList<>();
    private EditText searchEditText;
    private AbstractSortPhantom<Days> sortPhantom;
    private AlphaInAnimationAdapter animationAdapter;
    private AdvertiseHelper advertiseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusProvider.getInstance().register(this);
        advertiseHelper = new AdmobAdvertiseHelper();
        // The content view is built by the advertise helper from the layout id, and the ad holder
        // is looked up only after setContentView. Tablets call inflateAdd three times on the same
        // holder; other devices call it once.
        setContentView(advertiseHelper.createContentView(this, R.layout.activity_days_list));
        ViewGroup adLayout = advertiseHelper.findAdvertiseHolder(this);
        advertiseHelper.inflateAdd(adLayout);
        if (PeriodTracker.isDeviceTablet()){
            advertiseHelper.inflateAdd(adLayout);
            advertiseHelper.inflateAdd(adLayout);
        }

        getSupportActionBar().hide();
        Bundle bundle = getIntent().getExtras();
        // The header date and day count are set only when the "DAY" extra is present. Without it
        // the layout's own text stays.
        if (bundle != null && bundle.containsKey("DAY")) {
            String dateNow = bundle.getString("DAY");
            ((TextView) findViewById(R.id.date_now_list)).setText(dateNow.toUpperCase());
            TextView numDayTv = (TextView) findViewById(R.id.num_day);
            if (!PeriodHelper.getSetup().pregnancyMode) {
                numDayTv.setVisibility(View.VISIBLE);
                // Days left is the number of non-null calendar items in the current period minus
                // the selected day of the period. For example, 5 items with day 2 selected shows
                // 3.
                numDayTv.setText(LocaleController.getLocaleDaysLeft(getPeriodList().size() - PeriodHelper.getSelectedDayOfPeriod()));
            } else {
                numDayTv.setVisibility(View.GONE);
            }
        }
        listClose = (ImageButton) findViewById(R.id.list_close);
        listDay = getList();
        // A second query gives the search task its own list, separate from listDay, so it can
        // filter from the full set.
        final List<Days> daysTempList = getList();
        sortPhantom = new SortDayPhantom(this);
        listView = (StickyListHeadersListView) findViewById(R.id.listview);
        listView.setDividerHeight(0);
        searchEditText = (EditText) findViewById(R.id.dialog_days_search_edittext);
        final TextView hint = (TextView) findViewById(R.id.et_hint);
        // With no rows, the no_data view stays visible and the search field cannot take focus.
        if (listDay.size() > 0) {
            findViewById(R.id.no_data).setVisibility(View.GONE);
            searchEditText.setFocusable(true);
        } else {
            searchEditText.setFocusable(false);
        }

        daysAdapter = new DaysAdapter(this, listDay);
        // The sort task is bound to the same adapter that the list shows, so startTask below
        // reorders the displayed rows.
        sortPhantom.setAdapter(daysAdapter);
        animationAdapter = new AlphaInAnimationAdapter(daysAdapter);
        // Adapter chain: DaysAdapter, wrapped by the alpha fade-in animation, wrapped by the
        // sticky-header decorator. The decorator is given the list view before it is set as the
        // list's adapter.
        StickyListHeadersAdapterDecorator stickyListDaysAdapter = new StickyListHeadersAdapterDecorator(animationAdapter);
        stickyListDaysAdapter.setStickyListHeadersListView(listView);
        listView.setAdapter(stickyListDaysAdapter);

        sortPhantom.startTask();

        searchPhantom = new DaySearchPhantom(daysAdapter, daysTempList);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint checks the untrimmed text, so typing only spaces hides the hint while
                // the search runs on an empty trimmed string.
                if (s.toString().length() > 0)
                    hint.setVisibility(View.GONE);
                else
                    hint.setVisibility(View.VISIBLE);

                searchPhantom.startTask(new Runnable() {
                    public void run() {
                        sortPhantom.startTask();
                    }
                }, s.toString().trim(), DaysListActivity.this, listView);
            }
        });
        listClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Resets every adapter item's search text to empty before the default Back handling. The
        // unchecked cast relies on the adapter holding Days.
        for (Days days : (List<Days>) daysAdapter.getItemsList()) {
            days.setSearchText("");
        }
        super.onBackPressed();
    }

    /**
     * Keeps only days for which isEmptyForList is false. If the query throws SQLException, the
     * trace is printed and an empty list is returned, never null.
     */
    private List<Days> getList() {
        List<Days> d = new ArrayList<>();
        try {
            List<Days> daysList = HelperFactory.getHelper().getDaysDAO().getAllDays();
            for (Days days : daysList) {
                if (!days.isEmptyForList()) {
                    d.add(days);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return d;
    }


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        advertiseHelper.resume();
        // The layout listener is added to parent_list's observer, while removal inside the
        // callback goes through the decor view's observer.
        final View view = findViewById(R.id.animation_list);
        findViewById(R.id.parent_list).getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= 16) {
                            getWindow().getDecorView().getViewTreeObserver().
                                    removeOnGlobalLayoutListener(this);
                            int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.list_margin_top);
                            View parent = findViewById(R.id.parent_list);

                            // place the list below the visible area and slide it up into view
                            int heightList = parent.getMeasuredHeight() - actionBarHeight;
                            LinearLayout.LayoutParams itemMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightList);
                            itemMargin.topMargin = heightList;
                            view.setLayoutParams(itemMargin);
                            view.requestLayout();
                            AnimatorSet set = new AnimatorSet();
                            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, -heightList);
                            set.playTogether(animator);
                            set.start();
                        } else {
                            getWindow().getDecorView().getViewTreeObserver().
                                    removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
        // Same reset of search text as on Back, so items return with no search text after the
        // activity resumes.
        if (daysAdapter != null) {
            for (Days days : (List<Days>) daysAdapter.getItemsList()) {
                days.setSearchText("");
            }
        }
    }

    @Subscribe
    public void onNotifyEvent(NotifyShowEvent event) {
        // The bus delivers every NotifyShowEvent, so those naming another activity class are
        // ignored. A BadTokenException from showing the dialog, such as when the window is gone,
        // is logged instead of crashing.
        if (!event.activityName.equals(getClass().getName()))
            return;
        try {
            showInfoDialog(event.text);
        } catch (WindowManager.BadTokenException e) {
            L.log("WindowManager.BadTokenException", e.getMessage());
        }
    }

    /**
     * Wraps each non-null day of the current period as a calendar item, coloured by its day colour
     * and marked filled when the day is not empty. A null or empty period gives an empty list.
     * Here only its size is used.
     */
    private List<CircleCalendarView.CalendarItem> getPeriodList() {
        List<CircleCalendarView.CalendarItem> days = new ArrayList<>();
        List<Days> daysList = PeriodHelper.getPeriod();
        if (daysList != null && !daysList.isEmpty()) {
            for (Days d : daysList) {
                if (d != null) {
                    CircleCalendarView.CalendarItem item = new CircleCalendarView.CalendarItem(d.getDayColor(), !d.isEmpty(), d);
                    days.add(item);
                }
            }
        }
        return days;
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity's own pause.
        advertiseHelper.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        advertiseHelper.destroy();
        // The ad is destroyed, then the bus registration from onCreate is undone.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
}
