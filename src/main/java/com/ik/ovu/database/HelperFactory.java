/*
 * Holds the process-wide database helpers and the Azure helper in static fields and picks which
 * database is active. setHelper must run first: it builds both helpers and chooses one by whether
 * the stored uid is still "undefined". resetHelper switches the active helper after that value
 * changes and copies data between the two databases. releaseHelper drops the references.
 */
package com.ik.ovu.database;

import android.content.Context;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.utils.L;

import java.sql.SQLException;

// HelperFactory предоставляет helper, который будет предоставлен для создания DAOs и управления соединением базы данных.
public class HelperFactory {
    /**
     * The active helper returned by getHelper; it is one of the two helpers below.
     */
    private static DatabaseHelper databaseHelper;
    private static DatabaseHelperLogin databaseHelperLogin;
    private static DatabaseHelperUnknown databaseHelperUnknown;
    private static AzureHelper azureHelper;

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(Context context) {
        databaseHelperLogin = new DatabaseHelperLogin(context);
        databaseHelperUnknown = new DatabaseHelperUnknown(context);
        // A missing uid reads as "undefined", so with no stored user the anonymous database is
        // chosen.
        if (PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("uid", "undefined").equals("undefined"))
            databaseHelper = databaseHelperUnknown;
        else
            databaseHelper = databaseHelperLogin;
        azureHelper = new AzureHelper(context);
    }

    public static AzureHelper getAzureHelper() {
        return azureHelper;
    }

    public static void resetHelper() {
        String userId = PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE).getString("uid", "undefined");
        L.log("userId.equals(\"undefined\")", userId.equals("undefined"));
        if (userId.equals("undefined")) {
            L.log("resetHelper", "Unknown");
            databaseHelper = databaseHelperUnknown;
            try {
                // Logged out: data is copied back from the login database only when the anonymous
                // one has no setup row, so existing local data is kept.
                if (databaseHelperUnknown.getSetupDAO().getFirstPeriod() == null) {
                    databaseHelperUnknown.getDaysDAO().createOrUpdate(databaseHelperLogin.getDaysDAO().getAllDays());
                    databaseHelperUnknown.getSetupDAO().createOrUpdate(databaseHelperLogin.getSetupDAO().getFirstPeriod());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            L.log("resetHelper", "Login");
            databaseHelper = databaseHelperLogin;
            //переносим значения из локальной базы
            databaseHelperLogin.clearDaysTable();
            databaseHelperLogin.clearSetupTable();
            try {
                databaseHelperLogin.getDaysDAO().createOrUpdateWithoutAzure(databaseHelperUnknown.getDaysDAO().getAllDays());
                databaseHelperLogin.getSetupDAO().createOrUpdateWithoutAzure(databaseHelperUnknown.getSetupDAO().getFirstPeriod());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    // releas DB helper
    public static void releaseHelper() {
        databaseHelper = null;
        databaseHelperLogin = null;
        azureHelper = null;
    }
}
