/*
 * Serves as the database helper used while no user id is stored, at schema version 3. A fresh
 * install creates the Day, Days, SetupCycle and Symptoms tables. Older files are upgraded step by
 * step: first a contraception column is added to Day, then every Day row is copied into Days and
 * Day is dropped. It keeps its own lazily built DAOs for all four tables, and close discards them.
 */
package com.ik.ovu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ik.ovu.objects.Day;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.MoodPersister;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.SymptomPersister;
import com.ik.ovu.objects.Symptoms;
import com.ik.ovu.utils.L;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelperUnknown extends DatabaseHelper {
    //имя файла базы данных который будет храниться в /data/data/APPNAME/databases/DATABASE_NAME.db
    public static final String DATABASE_NAME = "periodtracker.database";

    /**
     * When this is above an installed file's version, the framework calls onUpgrade with the old
     * number.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String TAG = "DatabaseHelperUnknown";

    private DayDAO dayDAO = null;
    private DaysDAO daysDAO = null;
    private SetupCycleDAO setupDAO = null;
    private SymptomsDAO symptomsDAO = null;


    public DatabaseHelperUnknown(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, TAG);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Day.class);
            TableUtils.createTable(connectionSource, Days.class);
            TableUtils.createTable(connectionSource, SetupCycle.class);
            TableUtils.createTable(connectionSource, Symptoms.class);
            DataPersisterManager.registerDataPersisters(SymptomPersister.getSingleton());
            DataPersisterManager.registerDataPersisters(MoodPersister.getSingleton());

        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        //для версии 3 удалить таблицу Day объекты сохранить в Days

        try {
            // The steps are cumulative: from version 1 both blocks run, and from version 2 only
            // the Days migration runs.
            if (oldVersion < 2) {
                // The column goes through the DAO of whatever helper HelperFactory currently
                // holds, which must be this class or the cast fails.
                String alterTableContraceptionString = "ALTER TABLE `Day` ADD COLUMN contraception ENUM_STRING;";
                ((DatabaseHelperUnknown)HelperFactory.getHelper()).getDayDAO().executeRaw(alterTableContraceptionString);
            }
            if (oldVersion < 3) {
                // Created here so the converted rows have a table to go into.
                TableUtils.createTable(connectionSource, Days.class);
                List<Day> dayList = ((DatabaseHelperUnknown)HelperFactory.getHelper()).getDayDAO().getAllDays();
                List<Days> daysList = new ArrayList<>();
                // Null entries are skipped; each remaining Day is converted through the Days
                // constructor.
                for (Day day : dayList) {
                    if (day != null) daysList.add(new Days(day));
                }
                // This list overload writes each row through createOrUpdate(Days), which passes
                // isOnline true, so each migrated row is also sent to the Azure helper's
                // updateDay.
                HelperFactory.getHelper().getDaysDAO().createOrUpdate(daysList);
                // Day is dropped only after the copy; an SQLException thrown earlier leaves it in
                // place and is rethrown.
                TableUtils.dropTable(connectionSource, Day.class, false);
            }
        } catch (SQLException e) {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVersion + e.getMessage());
            L.logE(e);
            throw new RuntimeException(e);
        }
    }

    // Create the getDao methods of all database tables to access those tables
    public DayDAO getDayDAO() throws SQLException {
        // Still needed by the upgrade, which reads Day before dropping it.
        if (dayDAO == null) {
            dayDAO = new DayDAO(getConnectionSource(), Day.class);
        }
        return dayDAO;
    }

    public SymptomsDAO getSymptomsDAO() throws SQLException {
        if (symptomsDAO == null) {
            symptomsDAO = new SymptomsDAO(getConnectionSource(), Symptoms.class);
        }
        return symptomsDAO;
    }

    @Override
    public void clearDaysTable() {
        try {
            TableUtils.clearTable(getConnectionSource(), Days.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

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
        super.close();
        // All four caches are dropped after the parent closes the connection.
        dayDAO = null;
        daysDAO = null;
        setupDAO = null;
        symptomsDAO = null;
    }

}
