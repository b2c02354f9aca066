/*
 * Keeps every integer setting in a static map of Setting objects, mirrored in the private
 * SharedPreferences file named by SETTINGS. initData must run before any other call: it rebuilds
 * the map with defaults, opens the preferences, writes defaults on the first start, then loads
 * each value from preferences. Reads come from the map and return -1 for anything unknown or
 * unset, while saveSettingsData writes preferences first, then the map, and asks for a backup.
 * toJson and fromJson move the whole map to and from JSON with Jackson, and most typed accessors
 * treat a value above zero as enabled.
 */
package com.ik.ovu.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.events.AdmobEvent;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.PeriodTrackerBackup;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Class for getting and saving settings data.
 */
public class SettingsDataHelper {

    /**
     * Maps each key constant to its Setting; cleared and refilled by fill, and replaced as a whole
     * by fromJson.
     */
    private static Hashtable<String, Setting> settings = new Hashtable<>();

    /**
     * Null until initData; saveSettingsData, isFirstStart and setDefaultSettings dereference it.
     */
    private static SharedPreferences sharedSettings;
    /**
     * Private key, read and written only through isAdsDisabled and savePurchase.
     */
    private static final String DISABLED_ADS = "disabled_ads";

    public static final String LANGUAGE = "Language";
    public static final int DEFAULT_LANGUAGE = 0;;
    public static final String UNITS = "units";
    public static final String COLOR_SCHEME = "color_scheme";

    public static final String NOTIFY_PERIOD = "notify_period";
    public static final String NOTIFY_PERIOD_DAYS = "notify_period_days";
    public static final String NOTIFY_PERIOD_HOURS = "notify_period_hours";
    public static final String NOTIFY_PERIOD_MINUTES = "notify_period_minutes";

    public static final String NOTIFY_OVULATION = "notify_ovulation";
    public static final String NOTIFY_OVULATION_DAYS = "notify_ovulation_days";
    public static final String NOTIFY_OVULATION_HOURS = "notify_ovulation_hours";
    public static final String NOTIFY_OVULATION_MINUTES = "notify_ovulation_minutes";

    public static final String NOTIFY_CONTRACEPTION = "notify_contraception";
    public static final String NOTIFY_CONTRACEPTION_TYPE = "notify_contraception_type";
    public static final String NOTIFY_CONTRACEPTION_HOURS = "notify_contraception_hours";
    public static final String NOTIFY_CONTRACEPTION_MINUTES = "notify_contraception_minutes";
    public static final String NOTIFY_CONTRACEPTION_REPEAT_COUNT = "notify_contraception_repeat_count";
    public static final String NOTIFY_CONTRACEPTION_REPEAT = "notify_contraception_repeat";
    public static final String NOTIFY_CONTRACEPTION_REPEAT_INTERVAL = "notify_contraception_repeat_interval";
    public static final String NOTIFY_CONTRACEPTION_SNOOZE = "notify_contraception_snooze";
    public static final String NOTIFY_CONTRACEPTION_SCREEN = "notify_contraception_screen";

    public static final String NOTIFY_FERTILE = "notify_fertile";
    public static final String NOTIFY_FERTILE_DAYS = "notify_fertile_days";
    public static final String NOTIFY_FERTILE_HOURS = "notify_fertile_hours";
    public static final String NOTIFY_FERTILE_MINUTES = "notify_fertile_minutes";


    public static final String AVERAGE = "average";
    public static final String FORECAST = "forecast";
    public static final String PIN = "pin";

    public static final String PERIOD_LEN = "period_len";
    public static final String CYCLE_LEN = "cycle_len";
    public static final String CYCLE_FAULT = "cycle_fault";
    public static final String COUNT_PERIOD = "count_period";

    public static final String SETTINGS = "settings";

    public static SharedPreferences getSharedSettings() {
        return sharedSettings;
    }

    /**
     * Clearing first means a repeated initData starts from fresh Setting objects; each value stays
     * 0 here until initData loads it. The second constructor argument is the default that
     * setDefaultSettings writes.
     */
    private static void fill() {
        settings.clear();
        settings.put(LANGUAGE, new Setting(LANGUAGE, DEFAULT_LANGUAGE));
        settings.put(UNITS, new Setting(UNITS, 0));
        settings.put(COLOR_SCHEME, new Setting(COLOR_SCHEME, 0));

        settings.put(NOTIFY_PERIOD, new Setting(NOTIFY_PERIOD, 0));
        settings.put(NOTIFY_PERIOD_DAYS, new Setting(NOTIFY_PERIOD_DAYS, 1));
        settings.put(NOTIFY_PERIOD_HOURS, new Setting(NOTIFY_PERIOD_HOURS, 8));
        settings.put(NOTIFY_PERIOD_MINUTES, new Setting(NOTIFY_PERIOD_MINUTES, 0));

        settings.put(NOTIFY_OVULATION, new Setting(NOTIFY_OVULATION, 0));
        settings.put(NOTIFY_OVULATION_DAYS, new Setting(NOTIFY_OVULATION_DAYS, 1));
        settings.put(NOTIFY_OVULATION_HOURS, new Setting(NOTIFY_OVULATION_HOURS, 8));
        settings.put(NOTIFY_OVULATION_MINUTES, new Setting(NOTIFY_OVULATION_MINUTES, 0));

        settings.put(NOTIFY_CONTRACEPTION, new Setting(NOTIFY_CONTRACEPTION, 0));
        // Default type 1 makes AlarmTask schedule contraception reminders as repeating alarms.
        settings.put(NOTIFY_CONTRACEPTION_TYPE, new Setting(NOTIFY_CONTRACEPTION_TYPE, 1));
        settings.put(NOTIFY_CONTRACEPTION_HOURS, new Setting(NOTIFY_CONTRACEPTION_HOURS, 8));
        settings.put(NOTIFY_CONTRACEPTION_MINUTES, new Setting(NOTIFY_CONTRACEPTION_MINUTES, 0));
        settings.put(NOTIFY_CONTRACEPTION_REPEAT, new Setting(NOTIFY_CONTRACEPTION_REPEAT, 2));
        settings.put(NOTIFY_CONTRACEPTION_REPEAT_COUNT, new Setting(NOTIFY_CONTRACEPTION_REPEAT_COUNT, 1));
        // Minutes between repeats in AlarmTask; the default 5 gives 300000 ms.
        settings.put(NOTIFY_CONTRACEPTION_REPEAT_INTERVAL, new Setting(NOTIFY_CONTRACEPTION_REPEAT_INTERVAL, 5));
        settings.put(NOTIFY_CONTRACEPTION_SNOOZE, new Setting(NOTIFY_CONTRACEPTION_SNOOZE, 5));
        settings.put(NOTIFY_CONTRACEPTION_SCREEN, new Setting(NOTIFY_CONTRACEPTION_SCREEN, 0));

        settings.put(NOTIFY_FERTILE, new Setting(NOTIFY_FERTILE, 0));
        settings.put(NOTIFY_FERTILE_DAYS, new Setting(NOTIFY_FERTILE_DAYS, 1));
        settings.put(NOTIFY_FERTILE_HOURS, new Setting(NOTIFY_FERTILE_HOURS, 8));
        settings.put(NOTIFY_FERTILE_MINUTES, new Setting(NOTIFY_FERTILE_MINUTES, 0));

        settings.put(AVERAGE, new Setting(AVERAGE, 0));
        settings.put(FORECAST, new Setting(FORECAST, 1));
        settings.put(PERIOD_LEN, new Setting(PERIOD_LEN, 5));
        settings.put(CYCLE_LEN, new Setting(CYCLE_LEN, 28));
        settings.put(CYCLE_FAULT, new Setting(CYCLE_FAULT, 5));
        settings.put(PIN, new Setting(PIN, 0));
        settings.put(COUNT_PERIOD, new Setting(COUNT_PERIOD, 0));

        settings.put(DISABLED_ADS, new Setting(DISABLED_ADS, 0));

    }

    /**
     * fill must precede setDefaultSettings, which iterates the map, and the preferences must be
     * open before isFirstStart reads them; loading comes last so defaults just written are read
     * back.
     */
    public static void initData(Context context) {
        fill();
        sharedSettings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // isFirstStart clears its flag as it reads it, so defaults are written on the very first
        // initData only; a key added to fill later is not given its default here.
        if (isFirstStart()) {
            setDefaultSettings(context);
        }
        for (Setting s : settings.values()) {
            // Keys absent from preferences load as -1, which the boolean accessors read as off.
            s.value = sharedSettings.getInt(s.key, -1);
        }
    }

    /**
     * Returns -1 both for a key not in the map and for one whose stored value was absent at load.
     */
    public static int getData(String key) {
        if (settings.get(key) != null) {
            return settings.get(key).value;
        }
        return -1;
    }

    /**
     * Treats the value as a bit set: with value 6 (binary 110), index 0 checks mask 2 and index 1
     * checks mask 4, both true, while index 2 checks mask 8 and is false. Unknown keys give false.
     */
    public static boolean isMultiData(String key, int index) {
        boolean result = false;
        int multiIndex = getIndexForMultiDataFromSimpleIndex(index);
        if (settings.get(key) != null) {
            result = (settings.get(key).value & multiIndex) == multiIndex;
        }
        return result;
    }

    /**
     * Index 0 gives 2 and index 3 gives 16; from index 30 on, the double exceeds int range and the
     * cast saturates at Integer.MAX_VALUE.
     */
    public static int getIndexForMultiDataFromSimpleIndex(int index) {
        // bit mask for the index, starting from bit 1
        return (int) Math.pow(2, index + 1);
    }

    /**
     * commit writes preferences synchronously for any key, known or not; only keys present in the
     * map update the cache and request a backup.
     */
    public static void saveSettingsData(String key, int data) {
        sharedSettings.edit().putInt(key, data).commit();
        Setting setting = settings.get(key);
        if (setting != null) {
            setting.value = data;
            PeriodTrackerBackup.requestBackup(PeriodTracker.getInstance());
        }
    }


    /**
     * Both branches gather writes in one editor committed at the end. If LANGUAGE was never
     * stored, the language comes from the device locale and every other key gets its default,
     * overwriting stored values; otherwise only keys missing from preferences get defaults.
     */
    private static void setDefaultSettings(Context context) {
        SharedPreferences.Editor edit = getSharedSettings().edit();
        if (getSharedSettings().getInt(LANGUAGE, -1) == -1) {
            int indexLocale = LocaleController.getLocaleIndex(context.getResources().getConfiguration().locale.getLanguage(),
                    context.getResources().getConfiguration().locale.getCountry());
            edit.putInt(LANGUAGE, indexLocale);
            for (Setting setting : settings.values()) {
                if (setting.key.equals(LANGUAGE)) {
                    continue;
                }
                edit.putInt(setting.key, setting.defaultValue);
            }
        }else {
            for (Setting setting : settings.values()) {
                if (getSharedSettings().getInt(setting.key, -1) ==-1) {
                    edit.putInt(setting.key, setting.defaultValue);
                }
            }
        }


        edit.commit();

    }

    /**
     * Acts only on a change: with ads already disabled, savePurchase(true) does nothing. Otherwise
     * it persists 1 or 0 and posts an AdmobEvent on the bus.
     */
    public static void savePurchase(boolean purchased) {
        if (isAdsDisabled() != purchased) {
            saveSettingsData(DISABLED_ADS, purchased ? 1 : 0);
            BusProvider.getInstance().post(new AdmobEvent(true));
        }
    }

    public static boolean isAdsDisabled() {
        L.log("isAdsDisabled", getData(DISABLED_ADS) > 0);
        // A missing value (-1) counts as ads not disabled.
        return getData(DISABLED_ADS) > 0;
    }

    public static boolean isNotifyPeriodEnabled() {
        return getData(NOTIFY_PERIOD) > 0;
    }

    public static boolean isNotifyOvulationEnabled() {
        return getData(NOTIFY_OVULATION) > 0;
    }

    public static boolean isNotifyContraceptionEnabled() {
        return getData(NOTIFY_CONTRACEPTION) > 0;
    }

    public static boolean isNotifyFertileEnabled() {
        return getData(NOTIFY_FERTILE) > 0;
    }

    public static boolean isAverageEnabled() {
        return getData(AVERAGE) > 0;
    }

    public static boolean isForecastEnabled() {
        return getData(FORECAST) > 0;
    }

    public static boolean isPinEnabled() {
        return getData(PIN) > 0;
    }

    public static int getPeriodLen() {
        return getData(PERIOD_LEN);
    }

    public static int getCycleLen() {
        return getData(CYCLE_LEN);
    }

    public static int getCycleFault() {
        return getData(CYCLE_FAULT);
    }

    public static int getCountPeriodForSettings() {
        return getData(COUNT_PERIOD);
    }

    public static int getColorScheme() {
        if (getData(COLOR_SCHEME) < 0) {
            // A negative value, such as -1 for an unset key, is replaced by 0 in preferences and
            // the map before returning.
            saveSettingsData(COLOR_SCHEME, 0);
        }
        return getData(COLOR_SCHEME);
    }

    public static boolean isFirstStart() {
        // A missing flag counts as first start; it is set to false right away, so later calls
        // return false.
        boolean isFirstEverStart = sharedSettings.getBoolean("isFirstEverStart", true);
        if (isFirstEverStart) {
            sharedSettings.edit().putBoolean("isFirstEverStart", false).commit();
        }
        return isFirstEverStart;
    }

    /**
     * Serialises every entry with its key, value and defaultValue; returns an empty string if
     * Jackson fails.
     */
    public static String toJson(){
        String result ="";
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.writeValueAsString(settings);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
       return result;
    }

    public static void fromJson(String json) {
        // A null argument leaves everything unchanged.
        if (json != null) {
            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            TypeReference<Hashtable<String, Setting>> typeRef
                    = new TypeReference<Hashtable<String, Setting>>() {
            };
            try {
                // If parsing throws, the existing map stays in place; on success, keys missing
                // from the JSON drop out of the map until fill runs again.
                settings = mapper.readValue(json, typeRef);
                for (Setting setting : settings.values()) {
                    // The colour scheme keeps its current stored value (0 if unset) instead of the
                    // one in the JSON.
                    if (setting.key.equals("color_scheme")) {
                        saveSettingsData(COLOR_SCHEME, sharedSettings.getInt(COLOR_SCHEME, 0));
                    } else {
                        // Each entry is written to preferences and requests a backup separately.
                        saveSettingsData(setting.key, setting.value);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
