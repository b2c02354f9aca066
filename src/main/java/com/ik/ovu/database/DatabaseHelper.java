/*
 * Acts as an ORMLite SQLite helper that creates the Days and SetupCycle tables and hands out
 * cached DAOs for them. Its constructor takes the file name, version and log tag, so each subclass
 * opens its own database file. The DAO getters build each DAO once per open connection. close
 * discards the cached DAOs so the next getter call builds fresh ones.
 */
package com.ik.ovu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.MoodPersister;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.SymptomPersister;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    //имя файла базы данных который будет храниться в /data/data/APPNAME/databases/DATABASE_NAME.db
    public static String DATABASE_NAME;

    private static int DATABASE_VERSION;

    private static String TAG;

    private DaysDAO daysDAO = null;
    private SetupCycleDAO setupDAO = null;


    public DatabaseHelper(Context context,String databaseName, int databaseVersion, String logIdentifer) {
        super(context, databaseName, null, databaseVersion);
        DATABASE_NAME = databaseName;
        DATABASE_VERSION = databaseVersion;
        TAG = logIdentifer;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Table creation and persister registration share one try; any SQLException is logged
            // and rethrown unchecked, which fails the open.
            TableUtils.createTable(connectionSource, Days.class);
            TableUtils.createTable(connectionSource, SetupCycle.class);
            DataPersisterManager.registerDataPersisters(SymptomPersister.getSingleton());
            DataPersisterManager.registerDataPersisters(MoodPersister.getSingleton());

        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }
    }

    /**
     * A version change is accepted without altering the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public void clearDaysTable() {
        try {
            // Errors are printed and swallowed, so callers cannot tell whether the table was
            // emptied.
            TableUtils.clearTable(getConnectionSource(), Days.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Create the getDao methods of all database tables to access those tables
    public DaysDAO getDaysDAO() throws SQLException {
        // Built lazily and reused until close.
        if (daysDAO == null) {
            daysDAO = new DaysDAO(getConnectionSource(), Days.class);
        }
        return daysDAO;
    }

    public SetupCycleDAO getSetupDAO() throws SQLException {
        if (setupDAO == null) {
            setupDAO = new SetupCycleDAO(getConnectionSource(), SetupCycle.class);
        }
        return setupDAO;
    }

    @Override
    public void close() {
        super.close();
        // Cleared after closing so that a later getter builds a DAO on the current connection
        // source instead of reusing one tied to the closed connection.
        daysDAO = null;
        setupDAO = null;
    }

}
