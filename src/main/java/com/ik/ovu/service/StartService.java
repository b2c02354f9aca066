/*
 * Foreground service that, on each start, prepares the database helper and schedule client, then
 * runs one-off background work that initialises day data and schedules the period, fertile,
 * contraception, ovulation and fertile-end reminders from a base day. The service enters the
 * foreground in onCreate and leaves it, removing the notification, once that background work
 * finishes. It does not support binding.
 */
package com.ik.ovu.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.database.HelperFactory;

import java.util.Calendar;

public class StartService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1234, new Notification());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set up on the calling thread before the background task starts, so both are in place
        // ahead of doInBackground.
        HelperFactory.setHelper(PeriodTracker.getInstance()
                .getApplicationContext());
        PeriodTracker.getInstance().initScheduleClient();
        startInitTask();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startInitTask() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... objects) {
                PeriodHelper.firstInitDays();
                Calendar now = Calendar.getInstance();
                // From 08:00 on, today's reminders are past: the base day moves to tomorrow.
                if (now.get(Calendar.HOUR_OF_DAY) >= 8) {
                    // Only the date moves and the time of day is kept: 21:30 on the 5th becomes
                    // 21:30 on the 6th.
                    now.add(Calendar.DAY_OF_MONTH, 1);
                }
                NotifyHelper.setPeriodNotification(now);
                NotifyHelper.setFertileNotification(now);
                NotifyHelper.setContraceptionNotificationStart(now);
                NotifyHelper.setContraceptionNotificationMiddle(now);
                NotifyHelper.setContraceptionNotificationEnd(now);

                NotifyHelper.setOvulationNotification(now);
                NotifyHelper.setFertileEndNotification(now);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                StartService.this.stopForeground(true);
            }

        }.execute();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
