package com.ik.ovu.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ik.ovu.service.task.AlarmTask;

import java.util.Calendar;

/**
 * Service that a ScheduleClient binds to in order to schedule notification alarms.
 */
public class ScheduleService extends Service {


    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class ServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package, such as ScheduleClient, can reach the
         * service instance.
         */
        ScheduleService getService() {
            return ScheduleService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; no work is done
        // here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new ServiceBinder();



    /**
     * When this function is called we can set a new alarm
     */
    public void setAlarm(Calendar date, int notifyType) {
        // run() is called directly, so the alarm is scheduled on the caller's thread.
        new AlarmTask(this, date, notifyType).run();
    }

}
