/*
 * Stand-in for the app's mobile backend server (the cloud service behind
 * com.ik.ovu.database.AzureHelper), which cannot be reached from this machine. It keeps the
 * server's three tables (users, setups, days) in a SQLite database of its own on the device and
 * does the real lookups, inserts, updates and deletes on them. Records travel as JSON objects with
 * the keys of objects/User, objects/UserSetup and objects/DaysAsure.
 *
 * Two rules the app leaves to the server are kept for the users table: an update with
 * "updatesocial" = k (0 Twitter, 1 Facebook, 2 Google) moves that social account from any other
 * user to this one, and an update with an empty "password" resets the password and mails the new
 * one to the user's e-mail address.
 */
package mobilebackend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ik.ovu.gmailsender.GMailSender;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MobileBackend extends SQLiteOpenHelper {

    public static final String USERS = "users";
    public static final String SETUPS = "setups";
    public static final String DAYS = "days";

    private static final String DATABASE_NAME = "mobilebackend.db";
    private static final int DATABASE_VERSION = 1;

    private static final String ID = "id";
    /**
     * The whole record as JSON. The lookup columns repeat some of its values.
     */
    private static final String ITEM = "item";

    /**
     * The columns each table can be searched by; they are JSON keys of its records.
     */
    private static final Map<String, List<String>> LOOKUP_COLUMNS = new HashMap<>();

    static {
        LOOKUP_COLUMNS.put(USERS, Arrays.asList("email", "id_fb", "id_tw", "id_gp"));
        LOOKUP_COLUMNS.put(SETUPS, new ArrayList<String>());
        LOOKUP_COLUMNS.put(DAYS, Arrays.asList("user_id", "date_now"));
    }

    /**
     * Social account keys by the code of "updatesocial": 0 Twitter, 1 Facebook, 2 Google.
     */
    private static final String[][] SOCIAL_KEYS = {
            {"id_tw", "name_tw", "token_tw"},
            {"id_fb", "name_fb", "token_fb"},
            {"id_gp", "name_gp", "token_gp"},
    };

    /**
     * The account the server mails new passwords from.
     */
    private static final String MAIL_SENDER = "accounts@mobilebackend.example";
    private static final String MAIL_PASSWORD = "BACKEND_PASSWORD_PLACEHOLDER";
    private static final String PASSWORD_SYMBOLS = "abcdefghijkmnpqrstuvwxyz23456789";
    private static final int PASSWORD_LENGTH = 8;

    public MobileBackend(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, List<String>> table : LOOKUP_COLUMNS.entrySet()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getKey() + " (" + ID + " TEXT PRIMARY KEY, ");
            for (String column : table.getValue()) {
                sql.append(column).append(" TEXT, ");
            }
            sql.append(ITEM).append(" TEXT NOT NULL)");
            db.execSQL(sql.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * The record with this id, or null.
     */
    public JsonObject lookup(String table, String id) {
        List<JsonObject> items = query(table, ID + " = ?", new String[]{id});
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The records whose columns hold the given values (all of them), in insertion order.
     */
    public List<JsonObject> read(String table, String[] columns, String[] values) {
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            if (!lookupColumns(table).contains(column))
                throw new IllegalArgumentException("No lookup column " + column + " in " + table);
            if (where.length() > 0) where.append(" AND ");
            where.append(column).append(" = ?");
        }
        return query(table, where.toString(), values);
    }

    /**
     * Stores a new record. A record without an id gets a new one, which is also put into it.
     */
    public JsonObject insert(String table, JsonObject item) {
        if (!item.has(ID) || item.get(ID).isJsonNull()) {
            item.addProperty(ID, UUID.randomUUID().toString());
        }
        getWritableDatabase().insertOrThrow(table, null, toValues(table, item));
        return item;
    }

    /**
     * Replaces the record with the item's id. Returns false when there is no such record.
     */
    public boolean update(String table, JsonObject item) {
        String id = item.get(ID).getAsString();
        if (table.equals(USERS)) {
            applyUserRules(item);
        }
        return getWritableDatabase().update(table, toValues(table, item), ID + " = ?", new String[]{id}) > 0;
    }

    /**
     * Empties all three tables.
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : LOOKUP_COLUMNS.keySet()) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void applyUserRules(JsonObject item) {
        String id = item.get(ID).getAsString();
        int social = item.has("updatesocial") ? item.get("updatesocial").getAsInt() : -1;
        if (social >= 0 && social < SOCIAL_KEYS.length) {
            String[] keys = SOCIAL_KEYS[social];
            if (item.has(keys[0])) {
                for (JsonObject other : read(USERS, new String[]{keys[0]}, new String[]{item.get(keys[0]).getAsString()})) {
                    if (!other.get(ID).getAsString().equals(id)) {
                        for (String key : keys) {
                            other.remove(key);
                        }
                        getWritableDatabase().update(USERS, toValues(USERS, other), ID + " = ?",
                                new String[]{other.get(ID).getAsString()});
                    }
                }
            }
            item.addProperty("updatesocial", -1);
        }
        if (item.has("password") && item.get("password").getAsString().isEmpty()) {
            JsonObject stored = lookup(USERS, id);
            String newPassword = newPassword();
            try {
                GMailSender sender = new GMailSender(MAIL_SENDER, MAIL_PASSWORD);
                sender.sendMail("Password reset", "Your new password: " + newPassword, MAIL_SENDER,
                        item.get("email").getAsString());
                item.addProperty("password", md5(newPassword));
            } catch (Exception e) {
                Log.e(MobileBackend.class.getName(), "password mail not sent", e);
                // Not mailed: the stored password stays.
                if (stored != null && stored.has("password")) {
                    item.add("password", stored.get("password"));
                } else {
                    item.remove("password");
                }
            }
        }
    }

    private String newPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_SYMBOLS.charAt(random.nextInt(PASSWORD_SYMBOLS.length())));
        }
        return password.toString();
    }

    /**
     * The same form the app stores passwords in: 32 lowercase hex digits.
     */
    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private List<String> lookupColumns(String table) {
        List<String> columns = LOOKUP_COLUMNS.get(table);
        if (columns == null) throw new IllegalArgumentException("No table " + table);
        return columns;
    }

    private List<JsonObject> query(String table, String where, String[] args) {
        lookupColumns(table);
        List<JsonObject> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, new String[]{ITEM}, where, args, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                items.add(JsonParser.parseString(cursor.getString(0)).getAsJsonObject());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private ContentValues toValues(String table, JsonObject item) {
        ContentValues values = new ContentValues();
        values.put(ID, item.get(ID).getAsString());
        for (String column : lookupColumns(table)) {
            JsonElement value = item.get(column);
            if (value == null || value.isJsonNull()) values.putNull(column);
            else values.put(column, value.getAsString());
        }
        values.put(ITEM, item.toString());
        return values;
    }
}
