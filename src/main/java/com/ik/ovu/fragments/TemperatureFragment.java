/*
 * Shows temperature statistics: three averages and a five-page ViewPager of line charts covering
 * 1, 3, 6 and 12 months and all data. onCreateView reads the units setting and shows a no-data
 * view when there are no temperature records. Otherwise it builds the adapter, the pager and
 * TemperatureControls and links them both ways: swiping highlights the matching tab, and tapping a
 * tab moves the pager. Each page gets its chart from makeTemperatureChartLineObj, which pads the
 * day list with earlier days to fill whole screens, scales temperatures by ten and marks days
 * followed by a moderate rise.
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
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.LineChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemperatureFragment extends BaseFragment {

    /**
     * True when the "units" setting is above zero; init and the chart builder then convert Celsius
     * values to Fahrenheit.
     */
    private boolean                        temperatureSettings;
    private TemperatureControls            controls;
    private ViewPager                      pager;
    private StatisticTemperaturePagerAdapter adapter;
    /**
     * Set in onAttach and used by the pager adapter to create chart views.
     */
    private Context                        mContext;
    private View                           myFragmentView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.temperature);
        // Read on every view creation, so a changed unit setting applies the next time the view is
        // built.
        temperatureSettings = SettingsDataHelper.getData("units") > 0 ? true : false;

        myFragmentView = inflater.inflate(R.layout.fragment_statistic_temperature, container, false);

        // The early return leaves adapter, pager and controls unset; nothing else reads them in
        // that case.
        if (PeriodHelper.getAllTemperature().size() == 0){
            myFragmentView.findViewById(R.id.temperature_data).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.no_data_temperature).setVisibility(View.VISIBLE);
            return myFragmentView;
        }else {
            myFragmentView.findViewById(R.id.no_data_temperature).setVisibility(View.GONE);
        }

        adapter  = new StatisticTemperaturePagerAdapter();
        pager    = (ViewPager)myFragmentView.findViewById(R.id.view_pager_temperature);
        // Built before the page listener below, which calls into controls whenever a page is
        // selected.
        controls = new TemperatureControls((LinearLayout)myFragmentView.findViewById(R.id.temperature_block));


        // Page positions follow the adapter's order: 0 one month, 1 three months, 2 six months, 3
        // one year, 4 all data.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                switch (position){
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
            public void onPageScrollStateChanged(int state) {}
        });

        pager.setAdapter(adapter);

        init();

        // The pager opens on page 0, so the one-month tab is highlighted to match.
        controls.set1MActive();

        return myFragmentView;
    }


    /**
     * Each average is converted only when positive, so a zero average stays 0 and shows "-"
     * instead of 32°. Example: 36.6 °C gives 36.6*9/5+32 = 97.88, which is then passed to
     * LightConvertor.round with 1.
     */
    private void init(){

        TextView avgTemperature = (TextView)myFragmentView.findViewById(R.id.avg_temperature);
        double avgT = LightConvertor.round(temperatureSettings ? (PeriodHelper.getAvgTemperature() > 0 ?  (PeriodHelper.getAvgTemperature() *9/5 + 32) : 0) : PeriodHelper.getAvgTemperature(), 1);
        avgTemperature.setText(avgT > 0 ? avgT + "°" : "-");


        TextView avgTemperaturePeriod = (TextView)myFragmentView.findViewById(R.id.avg_period_temperature);
        double avgP = LightConvertor.round(temperatureSettings ? (PeriodHelper.getAvgTemperaturePeriod() > 0 ?  (PeriodHelper.getAvgTemperaturePeriod() *9/5 + 32) : 0) : PeriodHelper.getAvgTemperaturePeriod(), 1);
        avgTemperaturePeriod.setText(avgP > 0 ? avgP + "°" : "-");

        TextView avgTemperatureFertile = (TextView)myFragmentView.findViewById(R.id.avg_fertile_temperature);
        double avgF = LightConvertor.round(temperatureSettings ? (PeriodHelper.getAvgTemperatureFertile() > 0 ?  (PeriodHelper.getAvgTemperatureFertile() *9/5 + 32) : 0) : PeriodHelper.getAvgTemperatureFertile(), 1);
        avgTemperatureFertile.setText(avgF > 0? avgF + "°" :"-");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Returns size rounded up to the next multiple of dayOnDisplay, and never less than size.
     * Examples: (31, 18) gives 36, (5, 7) gives 7, and (36, 18) stays 36. The size == dayOnDisplay
     * case changes nothing, because its remainder is already 0. dayOnDisplay must be non-zero, or
     * the modulo throws ArithmeticException.
     */
    private int getListSize(int size, int dayOnDisplay) {
        if (size % dayOnDisplay > 0 || size == dayOnDisplay) {
            while (size % dayOnDisplay > 0) {
                ++size;
            }
        }
        return size;
    }


    /**
     * Inserts padding days at the front of the given list itself, so callers see the longer list
     * afterwards. Values are returned scaled by FACTOR, with -1 for days that have no temperature.
     * Circle indices refer to positions in the padded list.
     */
    private ChartLineObj makeTemperatureChartLineObj(List<Days> daysList, boolean isFahrenheit){
        // Scales each degree to ten units. This is why the Fahrenheit offset below is 320 (32 *
        // 10).
        int FACTOR =  10;

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's secondaryColor attribute to a resource id, which then gives the
        // line colour.
        getActivity().getTheme().resolveAttribute(R.attr.secondaryColor, typedValue, true);

        String[] temperatureTitleList;
        float[] temperatureValueList;

        // An empty list gives an empty chart with no points, titles or circles.
        if(daysList.isEmpty()){
            return new ChartLineObj(getResources().getColor(typedValue.resourceId), new float[0], new String[0], new ArrayList<Integer>());
        }

        int point;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Points per screen: the display width in pixels divided by one division's width in
        // pixels. The narrower statistic_division_min_ru dimension is used only when the density
        // is at most DENSITY_HIGH and LocaleController.getLocalization() returns 1. Example: a 720
        // px width and 40 px divisions give 18.
        int DAYS_ON_DISPLAY = metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH && LocaleController.getLocalization() == 1 ? (int) (PeriodTracker.getInstance().getDisplaySize().x / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division_min_ru))) : (int) (PeriodTracker.getInstance().getDisplaySize().x / LightConvertor.convertDpToPixel(PeriodTracker.getInstance().getResources().getDimension(R.dimen.statistic_division)));

        // From here on this holds the target list length: the size rounded up to whole screens,
        // e.g. 31 days at 18 per screen becomes 36.
        DAYS_ON_DISPLAY = getListSize(daysList.size(), DAYS_ON_DISPLAY);
        Days topDay = daysList.get(0);

        // Pad the front of the list with earlier days until it fills the chart
        if (DAYS_ON_DISPLAY >=  daysList.size() ) {
            // count is how many days before the first listed day the next padding day lies. The
            // loop runs while size <= target, so the list ends one longer than the target, e.g. 31
            // days grow to 37.
            int count = 1;
            while (daysList.size() <= DAYS_ON_DISPLAY) {
                Days earlierDay = PeriodHelper.getDayFromSparseArray(topDay.dateNow - count);
                if(earlierDay != null){
                    daysList.add(0, earlierDay);
                }else{
                    // No stored record exists for that date, so a bare Days with only its date and
                    // millis fields set is inserted.
                    Days  addedDay = new Days();
                    addedDay.dateNow      = topDay.dateNow - count;
                    addedDay.dateNowInMils = PeriodHelper.daysToMillis(addedDay.dateNow);
                    daysList.add(0, addedDay);
                }
                count++;
            }
        }

        temperatureTitleList = new String[daysList.size()];
        temperatureValueList = new float[daysList.size()];
        List<Integer> circleItemList = new ArrayList<>();



        // If the first and last days fall in different years, every label uses
        // getStatisticFullDate; otherwise each uses the shorter getShortDate.
        Calendar topCalDate = Calendar.getInstance();
        topCalDate.setTimeInMillis(daysList.get(0).dateNowInMils);
        Calendar bottomCalDate = Calendar.getInstance();
        bottomCalDate.setTimeInMillis(daysList.get(daysList.size() - 1).dateNowInMils);

        for (point = 0; point < daysList.size(); ++point) {
            if (topCalDate.get(Calendar.YEAR) == bottomCalDate.get(Calendar.YEAR)) {
                temperatureTitleList[point] = daysList.get(point).getShortDate();
            }else {
                temperatureTitleList[point] = daysList.get(point).getStatisticFullDate();
            }

            // A stored temperature of 0 counts as missing and is plotted as -1.
            if (daysList.get(point).temperature == 0) {
                temperatureValueList[point] = -1;
            } else {
                if (isFahrenheit) {
                    // Example: 36.6 °C becomes 366 * 9 / 5 + 320 = 978.8, which is 97.88 °F times
                    // ten.
                    temperatureValueList[point] = (float) daysList.get(point).temperature * FACTOR * 9 / 5 + 320;
                } else {
                    temperatureValueList[point] = (float) daysList.get(point).temperature * FACTOR;
                }

                // Mark days followed by a temperature rise of 0.35..0.65 degrees
                Days nextDay = PeriodHelper.getDayFromSparseArray(daysList.get(point).dateNow + 1);
                // The next day is looked up by date in PeriodHelper, not taken from the next list
                // item, so even the last point can be marked.
                if (nextDay != null) {
                    double diff = nextDay.temperature - daysList.get(point).temperature;

                    double dayTemperature = daysList.get(point).temperature;

                    // The thresholds compare raw stored values and ignore isFahrenheit. Example:
                    // 36.4 followed by 36.9 gives diff 0.5, so the point is circled. A next day
                    // stored as 0 gives a negative diff and no circle.
                    if (dayTemperature > 35.9 && nextDay.temperature < 37.5) {

                        if (diff > 0.35 && diff < 0.65) {
                            circleItemList.add(point);
                        }
                    }
                }
            }
        }

        return new ChartLineObj(getResources().getColor(typedValue.resourceId), temperatureValueList, temperatureTitleList , circleItemList);
    }


    /**
     * Builds a fresh chart each time a page is instantiated; the page order matches the tabs and
     * the page listener.
     */
    private class StatisticTemperaturePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            LineChart statistic = null;
            switch (position){
                case 0:
                    List<Days> monthList = PeriodHelper.getMonth();
                    // Arguments are evaluated left to right, so size() runs after
                    // makeTemperatureChartLineObj has padded the list and returns the padded
                    // length.
                    statistic  = new LineChart(mContext, makeTemperatureChartLineObj(monthList, temperatureSettings), monthList.size());
                    break;
                case 1:
                    List<Days> threeMonthList = PeriodHelper.getMonths(3);
                    statistic = new LineChart(mContext, makeTemperatureChartLineObj(threeMonthList, temperatureSettings), threeMonthList.size());
                    break;
                case 2:
                    List<Days> sixMonthList = PeriodHelper.getMonths(6);
                    statistic = new LineChart(mContext, makeTemperatureChartLineObj(sixMonthList, temperatureSettings), sixMonthList.size());
                    break;
                case 3:
                    List<Days> yearList = PeriodHelper.getMonths(12);
                    statistic = new LineChart(mContext, makeTemperatureChartLineObj(yearList, temperatureSettings), yearList.size());
                    break;
                case 4:
                    List<Days> allList = PeriodHelper.getAllTemperature();
                    statistic = new LineChart(mContext, makeTemperatureChartLineObj(allList, temperatureSettings), allList.size());
                    break;
            }

            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // These margins are raw pixels, not dp.
            viewParams.setMargins(10, 0, 10, 10);

            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setLayoutParams(viewParams);
            layout.addView(statistic);

            ((ViewPager) collection).addView(layout, 0);
            // The wrapper layout serves as the page key; isViewFromObject matches it by identity,
            // and destroyItem removes it.
            return layout;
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
            // Five pages, matching the cases in instantiateItem and onPageSelected.
            return 5;
        }

    }

    /**
     * Wraps the five period tabs. At most one is selected at a time, because every set*Active
     * method clears all tabs first.
     */
    private class TemperatureControls{
        LinearLayout temperatureBlock;

        TextView     icon1m;
        TextView     icon3m;
        TextView     icon6m;
        TextView     icon1y;
        TextView     iconAll;

        public TemperatureControls(LinearLayout control){
            temperatureBlock = control;

            icon1m = (TextView) temperatureBlock.findViewById(R.id.temperature_item_1m);
            // The month tabs get a numeric prefix on a localized suffix; the 1y and all tabs keep
            // their layout text.
            icon1m.setText("1" + getString(R.string.statistic_month));

            icon3m = (TextView)temperatureBlock.findViewById(R.id.temperature_item_3m);
            icon3m.setText("3" + getString(R.string.statistic_month));

            icon6m = (TextView)temperatureBlock.findViewById(R.id.temperature_item_6m);
            icon6m.setText("6" + getString(R.string.statistic_month));

            icon1y  = (TextView)temperatureBlock.findViewById(R.id.temperature_item_1y);
            iconAll = (TextView)temperatureBlock.findViewById(R.id.temperature_item_all);

            // Each handler reads the outer pager field when clicked. Moving the pager fires
            // onPageSelected, which updates the highlight, so the handlers never touch selection
            // themselves.
            icon1m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(0);
                }
            });

            icon3m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(1);
                }
            });

            icon6m.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(2);
                }
            });

            icon1y.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(3);
                }
            });

            iconAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(4);
                }
            });


        }


        /**
         * Deselects all five tabs; each set*Active method calls this before selecting its own tab.
         */
        private void clear (){
            icon1m.setSelected(false);
            icon3m.setSelected(false);
            icon6m.setSelected(false);
            icon1y.setSelected(false);
            iconAll.setSelected(false);
        }

        public void set1MActive (){
            clear();
            icon1m.setSelected(true);
        }

        public void set3MActive (){
            clear();
            icon3m.setSelected(true);
        }

        public void set6MActive (){
            clear();
            icon6m.setSelected(true);
        }

        public void set1YActive (){
            clear();
            icon1y.setSelected(true);
        }

        public void setAllActive (){
            clear();
            iconAll.setSelected(true);
        }

    }
}
