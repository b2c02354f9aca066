package com.ik.ovu;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.User;
import com.ik.ovu.purchase.util.IabHelper;
import com.ik.ovu.service.ScheduleClient;
import com.ik.ovu.service.StartService;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.Utils;

/**
 * The application: the one context every class reaches through getInstance(), the current user,
 * and the flags that tell a returning screen whether to show the PIN dialog.
 */
public class PeriodTracker extends Application {

    private static PeriodTracker instance;
    private static User user = new User();
    private static IabHelper iabHelper;
    private static boolean localizationChange;
    private static boolean themeChange;
    private static boolean socialChange;

    private String activityName = "";
    private ScheduleClient scheduleClient;

    public static PeriodTracker getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Settings first: the activities' field initialisers and LocaleController read them.
        SettingsDataHelper.initData(this);
        LocaleController.init();
        // The only persisted piece of the user is its id, "undefined" while nobody is logged in;
        // the rest of the account is fetched from the backend.
        String uid = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("uid", "undefined");
        user.id = uid.equals("undefined") ? null : uid;
        HelperFactory.setHelper(this);
        if (user.id != null) HelperFactory.getAzureHelper().getUserById(user);
        initScheduleClient();
        iabHelper = new IabHelper(this);
        startService(new Intent(this, StartService.class));
    }

    /**
     * Binds the process's one ScheduleClient. StartService asks again when it starts; a second
     * client would be unbound while its task already schedules, so the bound one stays.
     */
    public void initScheduleClient() {
        if (scheduleClient != null) {
            return;
        }
        scheduleClient = new ScheduleClient(this);
        scheduleClient.doBindService();
    }

    public ScheduleClient getScheduleClient() {
        return scheduleClient;
    }

    public static IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * The current user, never null. (Not named getUser(): a static getUser() would clash with
     * Context.getUser() of the newer SDKs.)
     */
    public static User getCurrentUser() {
        return user;
    }

    /**
     * A login hands in a user with an id: that id is stored and the account database becomes
     * current (with the local data copied in) before the restore writes into it.
     */
    public static void setCurrentUser(User newUser) {
        user = newUser;
        String uid = instance.getSharedPreferences(instance.getPackageName(), MODE_PRIVATE).getString("uid", "undefined");
        if (newUser.id != null && !newUser.id.equals("undefined") && !newUser.id.equals(uid)) {
            Utils.cacheUser(newUser.id);
            HelperFactory.resetHelper();
            // The cached setup is the other database's row: the next read takes this one's.
            PeriodHelper.resetSetup();
        }
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String name) {
        activityName = name;
    }

    public static boolean isLocalizationChange() {
        return localizationChange;
    }

    /**
     * The first call after a language change raises the flag, the next one lowers it.
     */
    public static void toggleLocalizationChange() {
        localizationChange = !localizationChange;
    }

    public static boolean isThemeChange() {
        return themeChange;
    }

    public static void setThemeChange(int change) {
        themeChange = change > 0;
    }

    public static void clearThemeChange() {
        themeChange = false;
    }

    public void resetCounters() {
        localizationChange = false;
        themeChange = false;
    }

    public static boolean isSocialChange() {
        return socialChange;
    }

    public static void setIsSocialChange(boolean change) {
        socialChange = change;
    }

    public static boolean isDeviceTablet() {
        return (instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public Point getDisplaySize() {
        Point size = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The height in pixels of the banner holder: a smart banner is 32, 50 or 90 dp high by the
     * screen height, and nothing while ads are disabled.
     */
    public int getAdHeight() {
        if (SettingsDataHelper.isAdsDisabled()) {
            return 0;
        }
        float density = getResources().getDisplayMetrics().density;
        float heightDp = getDisplaySize().y / density;
        int bannerDp = heightDp <= 400 ? 32 : heightDp <= 720 ? 50 : 90;
        return Math.round(bannerDp * density);
    }
}
