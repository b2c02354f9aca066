/*
 * Shows a swipeable smoothed line chart of either mucus or flow records. The type is chosen by the
 * string-resource id passed under BUNDLE_STATISTIC_TYPE, which also becomes the activity title.
 * When the chosen record list is empty, an empty-state view is shown. Otherwise a five-page
 * ViewPager (1, 3, 6 and 12 months, then all records) is kept in sync with a row of labels:
 * tapping a label moves the pager, and a page change selects its label. Each page builds its days
 * from PeriodHelper and converts them with makeMucusChartLineObj or makeFlowChartLineObj. These
 * pad the list backwards in time and map each day to a date label and a level from 0 to 3.
 */
package com.ik.ovu.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.objects.ChartLineObj;
import com.ik.ovu.objects.Days;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.LineChartSmooth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmoothStatisticFragment extends BaseFragment {

    /**
     * Captured in onAttach and later used to construct the chart and container views inside the
     * adapter.
     */
    private Context mContext;
    public static final String BUNDLE_STATISTIC_TYPE = "settings_type";
    private View myFragmentView;
    private ViewPager pager;
    private smoothControls controls;
    private StatisticsmoothPagerAdapter adapter;
    /**
     * Holds a string resource id. Only R.string.mucus selects mucus data; any other value,
     * including the default 0, selects flow data.
     */
    private int statisticType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(BUNDLE_STATISTIC_TYPE)) {
            statisticType = args.getInt(BUNDLE_STATISTIC_TYPE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(statisticType);
        myFragmentView = inflater.inflate(R.layout.fragment_statistic_smooth, container, false);
        // The size of the full record list for the chosen type decides between the empty state and
        // the charts.
        int size = 0;
        if (statisticType == R.string.mucus) {
            size = PeriodHelper.getAllMucus().size();
        } else {
            size = PeriodHelper.getAllFlow().size();
        }
        if (size == 0) {
            // In the empty case no adapter or controls are created, so those fields stay null.
            myFragmentView.findViewById(R.id.smooth_data).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.no_data_smooth).setVisibility(View.VISIBLE);
            ((TextView) myFragmentView.findViewById(R.id.text_empty)).setText(
                    statisticType == R.string.mucus ? getString(R.string.no_data) : getString(R.string.no_data));
        } else {
            myFragmentView.findViewById(R.id.no_data_smooth).setVisibility(View.GONE);
            adapter = new StatisticsmoothPagerAdapter();
            pager = (ViewPager) myFragmentView.findViewById(R.id.view_pager_smooth);
            controls = new smoothControls((LinearLayout) myFragmentView.findViewById(R.id.smooth_block));
            // The position-to-label mapping must match the indices the label click listeners pass
            // to setCurrentItem. Positions outside 0–4 fall back to the 1M label.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            controls.set1MActive();
                            break;
                        case 1:
                            controls.set3MActive();
                            break;
                        case 2:
                            controls.set6MActive();
                            break;
                        case 3:
                            controls.set1YActive();
                            break;
                        case 4:
                            controls.setAllActive();
                            break;
                        default:
                            controls.set1MActive();
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            pager.setAdapter(adapter);
            // Marks the 1M label to match the pager's starting page 0.
            controls.set1MActive();
        }
        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // controls and pager are created together in the non-empty branch, so a null check on
        // controls also covers pager. On every resume the view returns to the first page.
        if (controls != null) {
            pager.setCurrentItem(0);
            controls.set1MActive();
        }
    }

    /**
     * Holds the five range labels. Selection is exclusive because each setter first calls clear().
     */
    private class smoothControls {

        public smoothControls(LinearLayout smoothBlock) {
            this.smoothBlock = smoothBlock;
            icon1m = (TextView) this.smoothBlock.findViewById(R.id.smooth_item_1m);
            // The month labels are built as a count followed by the localized month string. The 1y
            // and all labels keep their layout text.
            icon1m.setText("1" + getString(R.string.statistic_month));
            icon3m = (TextView) this.smoothBlock.findViewById(R.id.smooth_item_3m);
            icon3m.setText("3" + getString(R.string.statistic_month));
            icon6m = (TextView) this.smoothBlock.findViewById(R.id.smooth_item_6m);
            icon6m.setText("6" + getString(R.string.statistic_month));
            icon1y = (TextView) this.smoothBlock.findViewById(R.id.smooth_item_1y);
            iconAll = (TextView) this.smoothBlock.findViewById(R.id.smooth_item_all);
            // Label indices 0–4 must stay in the same order as the adapter's page switch and
            // onPageSelected.
            icon1m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(0);
                }
            });
            icon3m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(1);
                }
            });
            icon6m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(2);
                }
            });
            icon1y.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(3);
                }
            });
            iconAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(4);
                }
            });
        }

        private void clear() {
            icon1m.setSelected(false);
            icon3m.setSelected(false);
            icon6m.setSelected(false);
            icon1y.setSelected(false);
            iconAll.setSelected(false);
        }

        public void set1MActive() {
            clear();
            icon1m.setSelected(true);
        }

        public void set3MActive() {
            clear();
            icon3m.setSelected(true);
        }

        public void set6MActive() {
            clear();
            icon6m.setSelected(true);
        }

        public void set1YActive() {
            clear();
            icon1y.setSelected(true);
        }

        public void setAllActive() {
            clear();
            iconAll.setSelected(true);
        }

        LinearLayout smoothBlock;
        TextView icon1m;
        TextView icon3m;
        TextView icon6m;
        TextView icon1y;
        TextView iconAll;

    }

    /**
     * Builds each page afresh when the pager asks for it. instantiateItem returns the page
     * container itself, so isViewFromObject is an identity check and destroyItem removes that same
     * view.
     */
    private class StatisticsmoothPagerAdapter extends PagerAdapter {

        /**
         * chartDays is a new local list. The padding the converters insert into it does not change
         * the lists PeriodHelper returned, although the Days objects themselves are shared.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            List<Days> chartDays = new ArrayList<>();
            LineChartSmooth chart = null;
            switch (position) {
                case 0:
                    chartDays.clear();
                    chartDays.addAll(PeriodHelper.getMonth());
                    chart = statisticType == R.string.mucus ? new LineChartSmooth(mContext,
                                    makeMucusChartLineObj(chartDays), chartDays.size()) :
                            new LineChartSmooth(mContext, makeFlowChartLineObj(chartDays), chartDays.size());
                    break;
                case 1:
                    chartDays.clear();
                    chartDays.addAll(PeriodHelper.getMonths(3));
                    chart = statisticType == R.string.mucus ? new LineChartSmooth(mContext,
                                    makeMucusChartLineObj(chartDays), chartDays.size()) :
                            new LineChartSmooth(mContext, makeFlowChartLineObj(chartDays), chartDays.size());
                    break;
                case 2:
                    chartDays.clear();
                    chartDays.addAll(PeriodHelper.getMonths(6));
                    chart = statisticType == R.string.mucus ? new LineChartSmooth(mContext,
                                    makeMucusChartLineObj(chartDays), chartDays.size()) :
                            new LineChartSmooth(mContext, makeFlowChartLineObj(chartDays), chartDays.size());
                    break;
                case 3:
                    chartDays.clear();
                    chartDays.addAll(PeriodHelper.getMonths(12));
                    chart = statisticType == R.string.mucus ? new LineChartSmooth(mContext,
                                    makeMucusChartLineObj(chartDays), chartDays.size()) :
                            new LineChartSmooth(mContext, makeFlowChartLineObj(chartDays), chartDays.size());
                    break;
                // The all-records page uses the same per-type list that decided the empty state in
                // onCreateView.
                case 4:
                    chartDays.clear();
                    if (statisticType == R.string.mucus) {
                        chartDays.addAll(PeriodHelper.getAllMucus());
                        chart = new LineChartSmooth(mContext,
                                makeMucusChartLineObj(chartDays), chartDays.size());
                    } else {
                        chartDays.addAll(PeriodHelper.getAllFlow());
                        chart = new LineChartSmooth(mContext,
                                makeFlowChartLineObj(chartDays), chartDays.size());
                    }
                    break;
            }
            // Wraps the chart in a full-size RelativeLayout with 10-pixel side and bottom margins,
            // and inserts it at index 0 of the pager.
            RelativeLayout v = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 0, 10, 10);
            v.setLayoutParams(params);
            v.addView(chart);
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((ViewPager) collection).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Five pages, matching the five labels in smoothControls.
            return 5;
        }

    }


    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Rounds listSize up to the next multiple of dayOnDisplay. For example, (10, 7) gives 14, and
     * (14, 7) stays 14.
     */
    private int getListSize(int listSize, int dayOnDisplay) {
        if (listSize % dayOnDisplay > 0) {
            while (listSize % dayOnDisplay > 0) {
                listSize++;
            }
        }
        return listSize;
    }

    /**
     * daysOnDisplay is the screen width in pixels divided by the converted division dimension. A
     * separate dimension is used when densityDpi is at most DENSITY_HIGH and getLocalization
     * returns 1.
     */
    private ChartLineObj makeMucusChartLineObj(List<Days> days) {
        int daysOnDisplay;
        int displayWidth = PeriodTracker.getInstance().getDisplaySize().x;
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH && LocaleController.getLocalization() == 1) {
            daysOnDisplay = (int) (displayWidth / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources()
                    .getDimension(R.dimen.statistic_division_min_ru)));
        } else {
            daysOnDisplay = (int) (displayWidth / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources()
                    .getDimension(R.dimen.statistic_division)));
        }
        int listSize = getListSize(days.size(), daysOnDisplay);
        // firstDay is read before any insertion, so each step counts back from the original
        // earliest day: i=1 is the day before it, i=2 two days before, and so on.
        Days firstDay = days.get(0);
        if (listSize >= days.size()) {
            // The loop keeps prepending while the size is at most listSize. With 10 days and 7 per
            // screen, listSize is 14 and the list ends at 15 entries. A recorded day from
            // getDayFromSparseArray is used when one exists; otherwise a blank Days with only its
            // date fields set fills the gap.
            for (int i = 1; days.size() <= listSize; i++) {
                Days d = PeriodHelper.getDayFromSparseArray(firstDay.dateNow - i);
                if (d != null) {
                    days.add(0, d);
                } else {
                    Days add = new Days();
                    add.dateNow = firstDay.dateNow - i;
                    add.dateNowInMils = PeriodHelper.daysToMillis(add.dateNow);
                    days.add(0, add);
                }
            }
        }


        // The arrays are sized after padding, so every prepended day gets a label and a value.
        String[] labels = new String[days.size()];
        float[] values = new float[days.size()];
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(days.get(0).dateNowInMils);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(days.get(days.size() - 1).dateNowInMils);
        for (int i = 0; i < days.size(); i++) {
            // When the first and last days fall in the same calendar year, short dates are used as
            // labels; otherwise the full statistic date is used.
            if (first.get(Calendar.YEAR) == last.get(Calendar.YEAR))
                labels[i] = days.get(i).getShortDate();
            else
                labels[i] = days.get(i).getStatisticFullDate();
            // Mucus levels map as NONE 0, DRY 1, WATERY 2, STICLY 3. Any other value keeps the
            // array default of 0.
            if (days.get(i).mucus == Days.MucusType.NONE) {
                values[i] = 0;
            } else if (days.get(i).mucus == Days.MucusType.DRY) {
                values[i] = 1;
            } else if (days.get(i).mucus == Days.MucusType.WATERY) {
                values[i] = 2;
            } else if (days.get(i).mucus == Days.MucusType.STICLY) {
                values[i] = 3;
            }

        }
        // The line colour comes from the theme's secondaryColor attribute, resolved to a resource
        // id and then to a colour.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.secondaryColor, typedValue, true);
        return new ChartLineObj(getResources().getColor(typedValue.resourceId), values, labels);
    }

    /**
     * Follows the same screen-width padding and labelling steps as makeMucusChartLineObj, but
     * plots the flow level of each day.
     */
    private ChartLineObj makeFlowChartLineObj(List<Days> days) {
        int daysOnDisplay;
        int displayWidth = PeriodTracker.getInstance().getDisplaySize().x;
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH && LocaleController.getLocalization() == 1) {
            daysOnDisplay = (int) (displayWidth / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources()
                    .getDimension(R.dimen.statistic_division_min_ru)));
        } else {
            daysOnDisplay = (int) (displayWidth / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources()
                    .getDimension(R.dimen.statistic_division)));
        }
        // With 20 days and 7 per screen, listSize becomes 21, and the loop prepends days back from
        // the original first day until the list holds 22.
        int listSize = getListSize(days.size(), daysOnDisplay);
        Days firstDay = days.get(0);
        if (listSize >= days.size()) {
            for (int i = 1; days.size() <= listSize; i++) {
                Days d = PeriodHelper.getDayFromSparseArray(firstDay.dateNow - i);
                if (d != null) {
                    days.add(0, d);
                } else {
                    Days add = new Days();
                    add.dateNow = firstDay.dateNow - i;
                    add.dateNowInMils = PeriodHelper.daysToMillis(add.dateNow);
                    days.add(0, add);
                }
            }
        }
        String[] labels = new String[days.size()];
        float[] values = new float[days.size()];
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(days.get(0).dateNowInMils);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(days.get(days.size() - 1).dateNowInMils);
        for (int i = 0; i < days.size(); i++) {
            if (first.get(Calendar.YEAR) == last.get(Calendar.YEAR))
                labels[i] = days.get(i).getShortDate();
            else
                labels[i] = days.get(i).getStatisticFullDate();

            // Flow levels map as NONE 0, SLIGHTLY 1, MODERATE 2, ABUNDANTLY 3. Any other value
            // keeps the array default of 0.
            if (days.get(i).flow == Days.FlowType.NONE) {
                values[i] = 0;
            } else if (days.get(i).flow == Days.FlowType.SLIGHTLY) {
                values[i] = 1;
            } else if (days.get(i).flow == Days.FlowType.MODERATE) {
                values[i] = 2;
            } else if (days.get(i).flow == Days.FlowType.ABUNDANTLY) {
                values[i] = 3;
            }

        }
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.secondaryColor, typedValue, true);
        return new ChartLineObj(getResources().getColor(typedValue.resourceId), values, labels);
    }
}
