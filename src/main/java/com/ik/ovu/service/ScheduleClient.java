/*
 * Gives callers a handle on ScheduleService for scheduling alarms: doBindService asks the system
 * to bind, the connection callback stores the service reference when binding completes and clears
 * it on disconnect, and setAlarmForNotification forwards a date and notify type to that reference.
 * doUnbindService releases the binding only if doBindService set mIsBound.
 */
package com.ik.ovu.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Binds to the ScheduleService and uses it to schedule notifications
 */
public class ScheduleClient {

    private ScheduleService mBoundService;
    private Context mContext;
    private boolean mIsBound;

    public ScheduleClient(Context context) {
        this.mContext = context;
    }

    /**
     * Create our own service connection to deal with binding and unbinding to our service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((ScheduleService.ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    public void doBindService() {
        mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void setAlarmForNotification(Calendar calendar, int notifyType) {
        // Works only after onServiceConnected has run; before that, or after a disconnect,
        // mBoundService is null.
        mBoundService.setAlarm(calendar, notifyType);
    }

    public void doUnbindService() {
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
