/*
 * Statistics screen: shows average cycle, period and fertile-window lengths, and three entries
 * that open flow, temperature and mucus detail fragments in one container. The averages come from
 * PeriodHelper.getStatistic, which is given a two-int array and a callback that reads it. A
 * progress dialog covers the wait and is dismissed in that callback. Back hides the container and
 * restores the title before the default handling. Bus registration and the ad helper's lifecycle
 * follow the activity's lifecycle.
 */
package com.ik.ovu.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.advertize.AdmobAdvertiseHelper;
import com.ik.ovu.advertize.AdvertiseHelper;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.fragments.SmoothStatisticFragment;
import com.ik.ovu.fragments.TemperatureFragment;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

public class StatisticActivity extends BaseFragmentActivity {

    LinearLayout itemFlow;
    LinearLayout itemTemperature;
    LinearLayout itemMucus;
    private FrameLayout fragmentLayout;
    private ProgressDialog progressDialog;
    private AdvertiseHelper advertiseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusProvider.getInstance().register(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The progress dialog gets no dimming and a blur-behind flag. The attributes are set back
        // on the window so the dimAmount change applies.
        progressDialog = new com.ik.ovu.dialogs.ProgressDialog(getContext());
        progressDialog.getWindow().getAttributes().dimAmount = 0.0f;
        progressDialog.getWindow().
                setAttributes(progressDialog.getWindow().getAttributes());
        progressDialog.getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        advertiseHelper = new AdmobAdvertiseHelper();
        setContentView(advertiseHelper.createContentView(this, R.layout.activity_statistic));
        ViewGroup adLayout = advertiseHelper.findAdvertiseHolder(this);
        advertiseHelper.inflateAdd(adLayout);
        if (PeriodTracker.isDeviceTablet()){
            advertiseHelper.inflateAdd(adLayout);
            advertiseHelper.inflateAdd(adLayout);
        }
        setTitle(R.string.statistic);
        init();
    }

    public void init() {
        // Flow and mucus keep one fragment instance each across clicks, told apart by
        // BUNDLE_STATISTIC_TYPE. Temperature gets a new fragment on every click.
        final Fragment flowFragment = new SmoothStatisticFragment();
        final Fragment mucusFragment = new SmoothStatisticFragment();
        fragmentLayout = (FrameLayout) findViewById(R.id.fragmentLayoutStatistic);
        itemFlow = (LinearLayout) findViewById(R.id.statistic_flow);
        itemTemperature = (LinearLayout) findViewById(R.id.statistic_temperature);
        itemMucus = (LinearLayout) findViewById(R.id.statistic_mucus);

        Bundle args = new Bundle();
        args.putInt(SmoothStatisticFragment.BUNDLE_STATISTIC_TYPE, R.string.flow);
        flowFragment.setArguments(args);

        // A fresh Bundle, so the flow fragment's arguments are not overwritten with the mucus
        // type.
        args = new Bundle();
        args.putInt(SmoothStatisticFragment.BUNDLE_STATISTIC_TYPE, R.string.mucus);
        mucusFragment.setArguments(args);

        itemFlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(flowFragment, R.string.flow);
            }
        });

        itemTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(new TemperatureFragment(), R.string.temperature);
            }
        });

        itemMucus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(mucusFragment, R.string.mucus);
            }
        });

        initAvgLayout();
    }

    private void initAvgLayout(){
        // Stays null if the setup query throws SQLException.
        SetupCycle setupCycle = null;
        try {
            setupCycle = HelperFactory.getHelper().getSetupDAO().getFirstPeriod();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // getStatistic fills this array: index 0 is read as the cycle length and index 1 as the
        // period length.
        final int statistics[] = new int[2];
        progressDialog.show();
        final SetupCycle setup = setupCycle;
        PeriodHelper.getStatistic(new Runnable() {
            @Override
            public void run() {
                int period = statistics[1];
                int cycle = statistics[0];

                // With hormonal contraception, the fixed contraception cycle length replaces the
                // computed one.
                if (setup.hormonalContraception > 0){
                    cycle = PeriodHelper.CYCLE_LEN_WITH_CONTRACEPTION;
                }
                int fertileStart = 0, fertileEnd = 0;
                // With more than two periods recorded, the cycle fault comes from settings;
                // otherwise from the setup. For example, cycle 28 and fault 2 give start = 26 -
                // FERTILE_START_OFFSET and end = 30 - FERTILE_END_OFFSET.
                if (SettingsDataHelper.getCountPeriodForSettings() > 2){
                    fertileStart = (int)Math.round(cycle - SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_START_OFFSET);
                    fertileEnd = (int)Math.round(cycle + SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_END_OFFSET);
                } else {
                    fertileStart = (int)Math.round(cycle - setup.cycleFault - PeriodHelper.FERTILE_START_OFFSET);
                    fertileEnd = (int)Math.round(cycle + setup.cycleFault - PeriodHelper.FERTILE_END_OFFSET);
                }
                // fall back to the values entered at setup when the statistic gives no usable window
                if (fertileStart <= 0 || fertileEnd <= 0){
                    // This fallback also replaces the period length with the setup value, not just
                    // the cycle.
                    period = setup.periodLength;
                    cycle = setup.cycleLength;
                    fertileStart = (int)Math.round(cycle - setup.cycleFault - PeriodHelper.FERTILE_START_OFFSET);
                    fertileEnd = (int)Math.round(cycle + setup.cycleFault - PeriodHelper.FERTILE_END_OFFSET);
                }
                // Both ends count, so a window from day 10 to day 15 is 6 days.
                int fertileDays = fertileEnd - fertileStart + 1;
                ((TextView)findViewById(R.id.avg_cycle_len)).setText(cycle + "");
                ((TextView)findViewById(R.id.avg_period_len)).setText(period + "");
                TextView tvFL = (TextView)findViewById(R.id.avg_fertile_len);
                tvFL.setText(fertileDays + "");
                // The fertile length shows "-" under hormonal contraception or with forecasting
                // off, even though it was computed.
                if (setup != null && (setup.hormonalContraception > 0 || !SettingsDataHelper.isForecastEnabled())){
                    tvFL.setText("-");
                }
                progressDialog.dismiss();
            }
        }, statistics);
    }

    /**
     * Shows the container and replaces its fragment on the back stack, so Back pops it. The title
     * follows the chosen statistic.
     */
    private void addFragment(Fragment fragment, int title){
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentLayout.setVisibility(View.VISIBLE);
        fragmentManager.beginTransaction().replace(R.id.fragmentLayoutStatistic, fragment).addToBackStack(null).commit();
        setTitle(title);
    }

    @Subscribe
    public void onNotifyEvent(NotifyShowEvent event) {
        if (!event.activityName.equals(getClass().getName()))
            return;
        try {
            showInfoDialog(event.text);
        } catch (WindowManager.BadTokenException e) {
            L.log("WindowManager.BadTokenException", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Every Back hides the container and restores the title. The default handling then pops a
        // fragment or finishes the activity.
        fragmentLayout.setVisibility(View.GONE);
        setTitle(R.string.statistic);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        advertiseHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        advertiseHelper.resume();
    }

    @Override
    protected void onDestroy() {
        advertiseHelper.destroy();
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the activity itself; used as the progress dialog's context.
     */
    public Context getContext() {
        return this;
    }
}
