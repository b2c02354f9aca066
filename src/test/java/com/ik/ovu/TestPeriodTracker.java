package com.ik.ovu;

import android.content.ComponentName;

import com.ik.ovu.service.ScheduleService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own PeriodTracker, with the host's part that Robolectric leaves to the caller done
 * first: a device would create ScheduleService and hand its binder to the bind in onCreate.
 */
public class TestPeriodTracker extends PeriodTracker {

    @Override
    public void onCreate() {
        ScheduleService service = Robolectric.setupService(ScheduleService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, ScheduleService.class), service.onBind(null));
        super.onCreate();
    }
}
