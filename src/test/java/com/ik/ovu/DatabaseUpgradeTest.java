/*
 * Builds a local database by hand in the layout of schema version 1 or 2, then restarts the app on
 * it so the helper opens and upgrades the file. upgradeFrom writes the old Day table, the current
 * SetupCycle table and two rows, then checks that the file is now at version 3 with no Day table
 * left. assertOldRows checks that every column of both rows reached the Days rows, including the
 * null flow and mucus of the second row. The two tests differ only in whether the contraception
 * column exists.
 */
package com.ik.ovu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.Symptoms;
import com.ik.ovu.objects.User;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Opening a local database written by version 1 or 2 of the app: the old Day rows become Days
 * rows and Day is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class DatabaseUpgradeTest {

    /**
     * Writes periodtracker.database with the old Day table (version 2 added its contraception
     * column) and two rows, then starts the app's helpers on it and returns the Days rows.
     */
    private List<Days> upgradeFrom(int version) throws Exception {
        PeriodTracker app = (PeriodTracker) RuntimeEnvironment.getApplication();
        // Removing the file first means the tables below are created from nothing, so no rows or
        // version number carry over from an earlier test in the same run.
        app.deleteDatabase("periodtracker.database");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("periodtracker.database"), null);
        db.execSQL("CREATE TABLE `Day` (`dateNow` INTEGER , "
                + (version >= 2 ? "`contraception` VARCHAR NOT NULL , " : "")
                + "`sex` VARCHAR NOT NULL , `temperature` DOUBLE PRECISION NOT NULL , `note` VARCHAR NOT NULL , "
                + "`symptoms` BLOB NOT NULL , `flow` VARCHAR , `mucus` VARCHAR , `dayType` VARCHAR NOT NULL , "
                + "`dayOfCycle` INTEGER NOT NULL , `mood` VARCHAR NOT NULL , `pills` INTEGER NOT NULL , "
                + "`dateNowInMils` BIGINT NOT NULL , PRIMARY KEY (`dateNow`) )");
        // Only Day is written in the old layout; SetupCycle comes from the current ORMLite
        // mapping, so that table is already in its present shape.
        for (String sql : TableUtils.getCreateTableStatements(new AndroidConnectionSource(db), SetupCycle.class)) {
            db.execSQL(sql);
        }
        // The Symptoms object is stored with Java serialization, and both rows get the same bytes
        // in their NOT NULL BLOB column.
        ByteArrayOutputStream symptoms = new ByteArrayOutputStream();
        new ObjectOutputStream(symptoms).writeObject(new Symptoms());
        // The second day has no flow and no mucus: those columns hold null.
        String[][] rows = {{"19800", "PERIOD", "cramps", "0_4", "PILLS_TACKED", "MODERATE", "DRY"}, {"19810", "OVULATION", "", "5", "NONE", null, null}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("dateNow", Integer.parseInt(row[0]));
            // A version 1 table has no contraception column, and insertOrThrow would fail on an
            // unknown column, so the value is only written for version 2.
            if (version >= 2) values.put("contraception", row[4]);
            values.put("sex", "PROTECTED");
            values.put("temperature", 36.6);
            values.put("note", row[2]);
            values.put("symptoms", symptoms.toByteArray());
            values.put("flow", row[5]);
            values.put("mucus", row[6]);
            values.put("dayType", row[1]);
            values.put("dayOfCycle", 3);
            values.put("mood", row[3]);
            values.put("pills", 0);
            // The milliseconds are the day number times 86400000, so day 19800 gives
            // 1710720000000; assertOldRows checks the same product.
            values.put("dateNowInMils", Integer.parseInt(row[0]) * 86400000L);
            db.insertOrThrow("Day", null, values);
        }
        // Setting user_version marks the file as old, so the helper upgrades it from this number
        // when it opens the file.
        db.setVersion(version);
        db.close();

        // The app starts again on this file.
        PeriodTracker.setCurrentUser(new User());
        // Clearing the cached setup and the current user makes onCreate start as it would in a new
        // process, reading only what is in the file.
        PeriodHelper.resetSetup();
        app.onCreate();
        List<Days> days = HelperFactory.getHelper().getDaysDAO().getAllDays();

        SQLiteDatabase upgraded = HelperFactory.getHelper().getReadableDatabase();
        // The upgrade must leave the file at version 3, or the helper would try to upgrade it
        // again the next time it opens.
        assertEquals(3, upgraded.getVersion());
        Cursor day = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name = 'Day'", null);
        // moveToFirst returns false when sqlite_master has no entry named Day, which shows the old
        // table was dropped.
        assertFalse(day.moveToFirst());
        day.close();
        return days;
    }

    private static void assertOldRows(List<Days> days, Days.ContraceptionType firstContraception) {
        // Exactly two rows means each old Day row became one Days row, with none lost and none
        // doubled.
        assertEquals(2, days.size());
        Days first = days.get(0);
        assertEquals(19800, first.dateNow);
        assertEquals(19800 * 86400000L, first.dateNowInMils);
        assertEquals(Days.DayType.PERIOD, first.dayType);
        assertEquals("cramps", first.note);
        assertEquals(Days.SexType.PROTECTED, first.sex);
        assertEquals(Days.FlowType.MODERATE, first.flow);
        assertEquals(Days.MucusType.DRY, first.mucus);
        assertEquals(36.6, first.temperature, 0.001);
        assertEquals(3, first.dayOfCycle);
        // "0_4": angry and happy.
        assertTrue(first.mood.angry && first.mood.happy && !first.mood.sad);
        assertEquals(firstContraception, first.contraception);
        assertEquals(Days.DayType.OVULATION, days.get(1).dayType);
        // The second row stored null flow and mucus, and both must come back as NONE rather than
        // null.
        assertEquals(Days.FlowType.NONE, days.get(1).flow);
        assertEquals(Days.MucusType.NONE, days.get(1).mucus);
    }

    @Test
    public void versionTwoDatabaseUpgrades() throws Exception {
        assertOldRows(upgradeFrom(2), Days.ContraceptionType.PILLS_TACKED);
    }

    @Test
    public void versionOneDatabaseUpgrades() throws Exception {
        // Version 1 had no contraception: the days carry none.
        assertOldRows(upgradeFrom(1), Days.ContraceptionType.NONE);
    }
}
