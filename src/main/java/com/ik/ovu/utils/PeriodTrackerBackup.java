package com.ik.ovu.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.ik.ovu.database.DatabaseHelper;

/**
 * Backup agent for the "settings" preferences, the app's own preferences and the database file.
 */
public class PeriodTrackerBackup extends BackupAgentHelper {

    // Key identifying the SharedPreferences backup data in the backup stream.
    static final String BACKUP_KEY_NEW_PREFS = "periodtracker_prefs";

    // Key identifying the database file backup data in the backup stream.
    static final String BACKUP_KEY_NEW_FILES = "periodtracker_files";

    // define which files to back up
    static final String DATABASE_FILE = "../databases/" + DatabaseHelper.DATABASE_NAME;

    /**
     * Only marks the data as changed. The system schedules the actual backup.
     */
    public static void requestBackup(Context context) {
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
    }

    public PeriodTrackerBackup() {
    }

    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this,
                "settings",
                getPackageName());
        // getPackageName() is the file name of the app's own preferences (uid, review counters).
        addHelper(BACKUP_KEY_NEW_PREFS, prefs);
        // FileBackupHelper paths are relative to the app's files directory, so "../databases/"
        // reaches the database file.
        FileBackupHelper files = new FileBackupHelper(this, DATABASE_FILE);
        addHelper(BACKUP_KEY_NEW_FILES, files);
    }
}
