/*
 * Serves as the database helper used once a user id is stored, kept in its own file so its Days
 * and SetupCycle rows are separate from the anonymous database. It repeats the parent's table
 * creation and DAO caching with its own name, version 1 and tag. It adds clearSetupTable so
 * HelperFactory can empty both tables before copying local data in.
 */
package com.ik.ovu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.MoodPersister;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.SymptomPersister;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelperLogin extends DatabaseHelper {
    //имя файла базы данных который будет храниться в /data/data/APPNAME/databases/DATABASE_NAME.db
    public static final String DATABASE_NAME = "periodtracker.databaselogin";

    private static final int DATABASE_VERSION = 1;

    private static final String TAG = "DatabaseHelperLogin";

    /**
     * These fields shadow the parent's, and the overridden getters and close use only these.
     */
    private DaysDAO daysDAO = null;
    private SetupCycleDAO setupDAO = null;


    public DatabaseHelperLogin(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, TAG);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Days.class);
            TableUtils.createTable(connectionSource, SetupCycle.class);
            DataPersisterManager.registerDataPersisters(SymptomPersister.getSingleton());
            DataPersisterManager.registerDataPersisters(MoodPersister.getSingleton());

        } catch (SQLException e) {
            // Logs with this class's own tag and name, not the parent's statics.
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }
    }

    /**
     * At version 1 there is no upgrade step, so the schema is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    @Override
    public void clearDaysTable() {
        try {
            TableUtils.clearTable(getConnectionSource(), Days.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearSetupTable() {
        try {
            // Empties SetupCycle the same way clearDaysTable empties Days: failures are printed
            // and swallowed.
            TableUtils.clearTable(getConnectionSource(), SetupCycle.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Create the getDao methods of all database tables to access those tables
    @Override
    public DaysDAO getDaysDAO() throws SQLException {
        if (daysDAO == null) {
            daysDAO = new DaysDAO(getConnectionSource(), Days.class);
        }
        return daysDAO;
    }

    @Override
    public SetupCycleDAO getSetupDAO() throws SQLException {
        if (setupDAO == null) {
            setupDAO = new SetupCycleDAO(getConnectionSource(), SetupCycle.class);
        }
        return setupDAO;
    }

    @Override
    public void close() {
        // The parent's close runs first, and then both DAO caches held here are dropped.
        super.close();
        daysDAO = null;
        setupDAO = null;
    }

}
