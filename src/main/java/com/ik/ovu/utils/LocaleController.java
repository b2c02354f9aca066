/*
 * Keeps the app language and colour theme in step with saved settings. A numeric language index
 * from the "Language" setting, with 0 as the English fallback and 1–25 for specific languages, is
 * mapped by changeLocalization to a Locale. That Locale becomes the JVM default and is pushed into
 * the application Resources. The static currLocale and localization hold that state for all
 * callers. An instance is bound to one activity, which must be a BaseFragmentActivity because
 * onResume casts it. onResume compares the saved language and scheme with what that activity last
 * applied, and on a change re-applies them and relaunches the activity. Static helpers build count
 * phrases with Russian plural forms when localization is 1, and pick the style resource for
 * BaseFragmentActivity.myTheme.
 */
package com.ik.ovu.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.activities.BaseFragmentActivity;
import com.ik.ovu.settings.SettingsDataHelper;

import java.util.Locale;

public class LocaleController
{
    /**
     * Values compared with BaseFragmentActivity.myTheme in onActivityCreateSetTheme; any other
     * value, including 0, falls back to the magenta style.
     */
    public static final int THEME_BLUE = 1;
    public static final int THEME_ORANGE = 2;
    public static final int THEME_GREEN = 3;
    /**
     * Null until init() or changeLocalization() has run, so getLocale() returns null before then.
     */
    private static Locale currLocale;
    /**
     * Shared language index. init() sets it from the system locale, while changeLocalization() and
     * onResume() set it from the stored setting; the plural helpers branch on it.
     */
    private static int localization = 0;
    private Activity mActivity;
    /**
     * The language setting this activity last applied, compared with the live setting in onResume
     * to detect a change.
     */
    private int activityLanguage;

    public LocaleController(final Activity activity)
    {
        mActivity = activity;
        // Recorded before changeLocalization so that a later onResume compares against exactly the
        // value applied here.
        activityLanguage = getLanguage();
        changeLocalization();
    }

    private static int getLanguage()
    {
        // A missing key yields 0, which changeLocalization treats as English.
        return SettingsDataHelper.getSharedSettings().getInt("Language", 0);
    }

    public static Locale getLocale()
    {
        return currLocale;
    }

    /**
     * Maps a language code, plus the country for Chinese, to the same indexes changeLocalization
     * uses, so a system locale can be turned into a setting value. Unknown codes give 0, and both
     * arguments must be non-null because equals is called on them.
     */
    public static int getLocaleIndex(final String lang, final String country)
    {
        int code;
        if (lang.equals("ru")) {
            code = 1;
        } else if (lang.equals("fr")) {
            code = 2;
        } else if (lang.equals("es")) {
            code = 3;
        } else if (lang.equals("it")) {
            code = 4;
        } else if (lang.equals("de")) {
            code = 5;
        } else if (lang.equals("nl")) {
            code = 6;
        } else if (lang.equals("ko")) {
            code = 7;
        } else if (lang.equals("zh")) {
            // Only country "TW" gives 9; "CN", an empty country or any other region gives 8.
            if (!country.equals("CN") && country.equals("TW")) {
                code = 9;
            } else {
                code = 8;
            }
        } else if (lang.equals("pl")) {
            code = 10;
        } else if (lang.equals("cs")) {
            code = 11;
        } else if (lang.equals("pt")) {
            code = 12;
        } else if (lang.equals("lt")) {
            code = 13;
        } else if (lang.equals("bg")) {
            code = 14;
        } else if (lang.equals("sr")) {
            code = 15;
        } else if (lang.equals("ro")) {
            code = 16;
        } else if (lang.equals("el")) {
            code = 17;
        } else if (lang.equals("hr")) {
            code = 18;
        } else if (lang.equals("sv")) {
            code = 19;
        } else if (lang.equals("tr")) {
            code = 20;
        } else if (lang.equals("vi")) {
            code = 21;
        } else if (lang.equals("ms")) {
            code = 22;
        } else if (lang.equals("in")) {
            code = 23;
        } else if (lang.equals("is")) {
            code = 24;
        } else if (lang.equals("nb")) {
            code = 25;
        } else {
            code = 0;
        }

        return code;
    }

    public static void init()
    {
        // Reads the system configuration's locale, not the stored setting, so localization
        // reflects the device language until changeLocalization runs.
        currLocale = PeriodTracker.getInstance().getResources().getConfiguration().locale;

        localization = LocaleController
                .getLocaleIndex(currLocale.getLanguage(), currLocale.getCountry());
    }

    public static int getLocalization()
    {
        return localization;
    }

    /**
     * In Russian, 5–20 and counts ending in 0 or 5–9 take the "many" form, counts ending in 1 the
     * singular and counts ending in 2–4 the "few" form. So 21 is singular, 12 is many and 23 is
     * few. Other languages append the localized string after a space, whatever the count.
     */
    public static String getLocaleWeeks(final int count)
    {
        String str;
        String countStr = "" + count;
        if (localization == 1) {
            if (count > 4 && count < 21) {
                str = countStr + " недель";
            } else {
                // For a negative count the remainder is zero or negative, so it falls through to
                // the "many" form.
                int last = count % 10;
                if (last == 1) {
                    str = countStr + " неделя";
                } else if (last > 1 && last < 5) {
                    str = countStr + " недели";
                } else {
                    str = countStr + " недель";
                }
            }
        } else {
            str = countStr + " " +
                    PeriodTracker.getInstance().getResources()
                            .getString(R.string.weeks);
        }

        return str;
    }

    public static String getLocaleDays(final int count)
    {
        String str;
        String countStr = "" + count;
        if (localization == 1) {
            if (count > 4 && count < 21) {
                str = countStr + " дней";
            } else {
                int last = count % 10;
                if (last == 1) {
                    str = countStr + " день";
                } else if (last > 1 && last < 5) {
                    str = countStr + " дня";
                } else {
                    str = countStr + " дней";
                }
            }
        } else {
            str = countStr + " " +
                    PeriodTracker.getInstance().getResources()
                            .getString(R.string.days);
        }

        return str;
    }

    /**
     * Here the singular and "many" forms are the same word, so only counts ending in 2–4 outside
     * 5–20 change the ending.
     */
    public static String getLocaleTimes(final int count)
    {
        String str;
        String countStr = "" + count;
        if (localization == 1) {
            if (count > 4 && count < 21) {
                str = countStr + " раз";
            } else {
                int last = count % 10;
                if (last == 1) {
                    str = countStr + " раз";
                } else if (last > 1 && last < 5) {
                    str = countStr + " раза";
                } else {
                    str = countStr + " раз";
                }
            }
        } else {
            str = countStr + " " +
                    PeriodTracker.getInstance().getResources()
                            .getString(R.string.times);
        }

        return str;
    }

    public static String getLocaleMinutes(final int count)
    {
        String str;
        String countStr = "" + count;
        if (localization == 1) {
            if (count > 4 && count < 21) {
                str = countStr + " минут";
            } else {
                int last = count % 10;
                if (last == 1) {
                    str = countStr + " минута";
                } else if (last > 1 && last < 5) {
                    str = countStr + " минуты";
                } else {
                    str = countStr + " минут";
                }
            }
        } else {
            str = countStr + " " +
                    PeriodTracker.getInstance().getResources()
                            .getString(R.string.minutes);
        }

        return str;
    }

    /**
     * The verb agrees with the count as well as the noun: the singular form uses a different verb
     * ending from the plural ones.
     */
    public static String getLocaleDaysLeft(final int count)
    {
        String str;
        String countStr = "" + count;
        if (localization == 1) {
            if (count > 4 && count < 21) {
                str = countStr + " дней осталось";
            } else {
                int last = count % 10;
                if (last == 1) {
                    str = countStr + " день остался";
                } else if (last > 1 && last < 5) {
                    str = countStr + " дня осталось";
                } else {
                    str = countStr + " дней осталось";
                }
            }
        } else {
            str = countStr + " " +
                    PeriodTracker.getInstance().getResources()
                            .getString(R.string.days_left);
        }

        return str;
    }

    /**
     * Re-applies currLocale without reading the setting, so it depends on init() or
     * changeLocalization() having set a locale first.
     */
    public static void updateLocale()
    {
        Locale.setDefault(getLocale());
        Configuration config = new Configuration();
        config.locale = getLocale();
        Resources res = PeriodTracker.getInstance().getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void changeToTheme(Activity activity)
    {
        // Throws ClassCastException if the activity is not a BaseFragmentActivity.
        BaseFragmentActivity baseActivity = (BaseFragmentActivity) activity;
        int theme = SettingsDataHelper.getColorScheme();
        // The activity is relaunched only when the saved scheme differs from the one it was built
        // with; finishing it and starting its own intent recreates it with the new style.
        if (baseActivity.myTheme != theme) {
            baseActivity.myTheme = theme;
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
    }

    /**
     * setTheme only affects views inflated after it, so this must run before the activity builds
     * its layout.
     */
    public static void onActivityCreateSetTheme(BaseFragmentActivity activity)
    {
        switch (activity.myTheme) {
            case THEME_BLUE: {
                activity.setTheme(R.style.Theme_Blue);
                break;
            }
            case THEME_ORANGE: {
                activity.setTheme(R.style.Theme_Orange);
                break;
            }
            case THEME_GREEN: {
                activity.setTheme(R.style.Theme_Green);
                break;
            }
            default: {
                activity.setTheme(R.style.Theme_Magenta);
                break;
            }
        }
    }

    /**
     * Returns true when the activity was finished and relaunched, and false when nothing changed
     * and the activity continues as is.
     */
    public boolean onResume()
    {
        boolean changed = (activityLanguage != getLanguage() ||
                ((BaseFragmentActivity) mActivity).myTheme !=
                        SettingsDataHelper.getColorScheme());

        L.log("locale", changed);
        L.log("activityLanguage != getLanguage()", activityLanguage != getLanguage());
        L.log("((BaseFragmentActivity) mActivity).myTheme != SettingsDataHelper.getColorScheme()",
                ((BaseFragmentActivity) mActivity).myTheme !=
                        SettingsDataHelper.getColorScheme());

        if (!changed) {
            return false;
        }
        // Re-applies the Locale first, then stores the new setting as this activity's baseline and
        // as the shared index.
        if (activityLanguage != getLanguage()) {
            changeLocalization();
            activityLanguage = getLanguage();
            localization = activityLanguage;
        }

        // Records the new scheme on the activity before it is finished.
        if (((BaseFragmentActivity) mActivity).myTheme != SettingsDataHelper.getColorScheme()) {
            ((BaseFragmentActivity) mActivity).myTheme = SettingsDataHelper.getColorScheme();
        }
        // Runs whenever either language or scheme changed, after both updates, so the relaunched
        // activity is rebuilt with the new resources.
        mActivity.finish();
        mActivity.startActivity(mActivity.getIntent());

        return true;
    }

    /**
     * Reads the setting, stores it in localization and maps it to a language code; only indexes 8
     * and 9 also set a country, and any unmapped index, including 0, becomes "en".
     */
    public void changeLocalization()
    {
        String languageName = "";
        String country = "";
        localization = getLanguage();
        switch (localization) {
            case 1:
                languageName = "ru";
                break;
            case 2:
                languageName = "fr";
                break;
            case 3:
                languageName = "es";
                break;
            case 4:
                languageName = "it";
                break;
            case 5:
                languageName = "de";
                break;
            case 6:
                languageName = "nl";
                break;
            case 7:
                languageName = "ko";
                break;
            case 8:
                languageName = "zh";
                country = "CN";
                break;
            case 9:
                languageName = "zh";
                country = "TW";
                break;
            case 10:
                languageName = "pl";
                break;
            case 11:
                languageName = "cs";
                break;
            case 12:
                languageName = "pt";
                break;
            case 13:
                languageName = "lt";
                break;
            case 14:
                languageName = "bg";
                break;
            case 15:
                languageName = "sr";
                break;
            case 16:
                languageName = "ro";
                break;
            case 17:
                languageName = "el";
                break;
            case 18:
                languageName = "hr";
                break;
            case 19:
                languageName = "sv";
                break;
            case 20:
                languageName = "tr";
                break;
            case 21:
                languageName = "vi";
                break;
            case 22:
                languageName = "ms";
                break;
            case 23:
                languageName = "in";
                break;
            case 24:
                languageName = "is";
                break;
            case 25:
                languageName = "nb";
                break;
            default:
                languageName = "en";
                break;
        }

        // Every switch branch assigns a non-empty code, so this block runs on every call.
        if (!TextUtils.isEmpty(languageName)) {
            currLocale = new Locale(languageName, country);
            // Setting the JVM default also changes the locale used by SimpleDateFormat instances
            // created without an explicit Locale, such as most of LightConvertor's factories.
            Locale.setDefault(currLocale);
            Configuration config = new Configuration();
            config.locale = currLocale;
            Resources res = PeriodTracker.getInstance().getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

}
