/*
 * Full-screen contraception alert: on opening it plays the default notification sound, vibrates
 * for one second and shows the current time, with snooze and stop buttons. Snooze reschedules the
 * alarm a number of minutes ahead and saves 1 under "notify_contraception_screen". Stop and Back
 * move the contraception notification start one day ahead in UTC and save 0. Back also opens
 * Splash.
 */
package com.ik.ovu.activities;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.Splash;
import com.ik.ovu.service.NotifyHelper;
import com.ik.ovu.service.NotifyService;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationActivity extends BaseFragmentActivity {

    /**
     * Taken from the "notify_type" extra and passed back to the scheduler on snooze. It stays 0
     * when the intent has no extras.
     */
    int notifyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().hide();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notifyType = extras.getInt("notify_type");
        }
        initUI();
    }

    private void initUI(){
        // Any failure to get or play the ringtone is caught and printed, so vibration and the
        // buttons are still set up.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1000);

        TextView notifyTime = (TextView) findViewById(R.id.notify_time);
        Calendar calendar = Calendar.getInstance();
        notifyTime.setText(Utils.getFormatedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        findViewById(R.id.bt_snooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative stored value falls back to 5 minutes. For example, a stored 10 sets
                // the alarm for now plus 10 minutes.
                int snoozeTime = SettingsDataHelper.getData("notify_contraception_snooze");
                if (snoozeTime < 0) snoozeTime = 5;

                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, snoozeTime);
                PeriodTracker.getInstance().getScheduleClient().setAlarmForNotification(calendar, notifyType);
                SettingsDataHelper.saveSettingsData("notify_contraception_screen", 1);
                finish();
            }
        });

        findViewById(R.id.bt_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next start is tomorrow on a UTC calendar, not the device's local one.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                NotifyHelper.setContraceptionNotificationStart(calendar);
                SettingsDataHelper.saveSettingsData("notify_contraception_screen", 0);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The alert is over (stop, snooze or Back): the keyguard disabled for it comes back.
        if (NotifyService.keyguardLock != null) NotifyService.keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        NotifyHelper.setContraceptionNotificationStart(calendar);
        SettingsDataHelper.saveSettingsData("notify_contraception_screen", 0);
        // Splash is started before the default Back finishes this activity.
        startActivity(new Intent(this, Splash.class));
        super.onBackPressed();
    }
}
