/*
 * Days is an ORMLite entity for the "Days" table, with one row per calendar day keyed by a day
 * number. Each row holds the user's entries for that day (contraception, sex, temperature, note,
 * flow, mucus, symptoms, mood) and the computed cycle fields dayType and dayOfCycle. Rows can be
 * built from a Day entity or filled from a DaysAsure record, whose integer codes and JSON strings
 * are mapped onto the enums and the Mood and Symptoms objects. The UI helpers turn dayType into
 * labels, colours and drawables. For that they read the shared setup from PeriodHelper, the
 * forecast setting and pregnancy mode, and period actions also look at neighbouring days in
 * PeriodHelper's sparse array. Search highlighting uses the transient searchText, which must be
 * set through setSearchText before the Spannable builders run.
 */
package com.ik.ovu.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LightConvertor;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Database entity, one entity per day.
 */
@DatabaseTable(tableName = "Days")
public class Days {

    /**
     * Type of Period Days for colors.
     */
    public enum DayType {
        /**
         * The dayType column is ENUM_INTEGER, which ORMLite stores as the constant's ordinal. Keep
         * these constants in this order and add new ones only at the end, or rows already stored
         * will read back as other types.
         */
        PERIOD(R.string.period),
        NORMAL(R.string.infertile),
        FERTILE(R.string.fertile_day),
        OVULATION(R.string.ovulation),
        BASE_PERIOD(R.string.future_period),
        ;
        /**
         * Holds a string resource id, which getName resolves at call time.
         */
        int idName;

        DayType(int d){
            idName = d;
        }

        /**
         * Looks the label up through the application singleton's resources, so the text follows
         * the current locale rather than being fixed when the enum is loaded.
         */
        public String getName(){
            return PeriodTracker.getInstance().getResources().getString(idName);
        }

    }

    public enum MucusType {
        /**
         * Stored by ordinal in an ENUM_INTEGER column, so the order of these constants is part of
         * the saved data. merge maps the integer codes 1 to 3 onto the three non-NONE constants in
         * this same order.
         */
        NONE(R.string.none),
        DRY(R.string.mucus_dry),
        WATERY(R.string.mucus_watery),
        STICLY(R.string.mucus_sticky),
        ;

        int idName;

        MucusType(int id){
            idName = id;
        }

        public String getName(){
            return PeriodTracker.getInstance().getString( idName);
        }
    }

    public enum FlowType {
        /**
         * Stored by ordinal, like the other enums here. merge reads codes 1 to 3 as SLIGHTLY,
         * MODERATE and ABUNDANTLY, and any other code as NONE.
         */
        NONE(R.string.none),
        SLIGHTLY(R.string.flow_slightly),
        MODERATE(R.string.flow_moderate),
        ABUNDANTLY(R.string.flow_abundantly)
        ;

        int idName;

        FlowType(int id){
            idName = id;
        }

        public String getName(){
            return PeriodTracker.getInstance().getResources().getString(idName);
        }
    }

    public enum SexType {
        /**
         * Stored by ordinal. merge maps code 1 to PROTECTED, code 2 to UNPROTECTED and anything
         * else to NONE.
         */
        NONE(R.string.none),
        PROTECTED(R.string.sex_protected),
        UNPROTECTED(R.string.sex_unprotected),
        ;

        int idName;

        SexType(int id){
            idName = id;
        }

        public String getName(){
            return PeriodTracker.getInstance().getResources().getString(idName);
        }
    }

    public enum ContraceptionType {
        /**
         * Stored by ordinal. merge maps the codes 1 to 6 onto the six non-NONE constants in
         * declaration order, so inserting a constant in the middle would break both the stored
         * rows and that mapping.
         */
        NONE(R.string.none),
        PILLS_TACKED(R.string.pills_tacked),
        RING_ADD(R.string.ring_add),
        RING_REMOVE(R.string.ring_remove),
        PATCH_ADD(R.string.patch_add),
        PATCH_REPLACE(R.string.patch_replace),
        PATCH_REMOVE(R.string.patch_remove),
        ;

        int idName;

        ContraceptionType(int id){
            idName = id;
        }

        public String getName(){
            return PeriodTracker.getInstance().getString( idName);
        }
    }

    /**
     * Primary key: one row per day. The colour and period helpers compare it with
     * PeriodHelper.millisToDays and step through neighbours as dateNow plus or minus n, so it
     * counts whole days on that scale.
     */
    @DatabaseField(canBeNull = false, id = true, dataType = DataType.INTEGER)
    public int dateNow;

    /**
     * The instant of the same day, in epoch milliseconds. Every date formatter below reads this
     * field rather than dateNow.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    public long dateNowInMils;

    /**
     * Not null in the table. For that reason the Day constructor and mergeDay fall back to NONE
     * instead of leaving it null.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public ContraceptionType contraception;

    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public SexType sex = SexType.NONE;

    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    public double temperature = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    public String note = "";

    /**
     * Nullable in the schema. isEmpty and isEmptyForList only treat the exact value NONE as no
     * flow.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.ENUM_INTEGER)
    public FlowType flow = FlowType.NONE;

    @DatabaseField(canBeNull = true, dataType = DataType.ENUM_INTEGER)
    public MucusType mucus = MucusType.NONE;

    /**
     * Computed by the cycle logic, not entered by the user. Every colour, label and drawable
     * helper switches on it, and mergeDay leaves it untouched.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public DayType dayType = DayType.NORMAL;

    /**
     * Computed cycle position. mergeDay does not copy it, but both conversions do.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int dayOfCycle = 0;

    /**
     * Stored through SymptomPersister. merge builds it from JSON with the same persister's
     * singleton.
     */
    @DatabaseField(canBeNull = false, persisterClass = SymptomPersister.class)
    public Symptoms symptoms = new Symptoms();

    /**
     * Stored through MoodPersister. merge parses it from JSON with that persister.
     */
    @DatabaseField(canBeNull = false, persisterClass = MoodPersister.class)
    public Mood mood = new Mood();

    /**
     * Has no DatabaseField annotation, so it is never written to or read from the table.
     */
    public String id;

    /**
     * Lower-case query used to highlight matches. Being transient and unannotated, it is neither
     * persisted nor serialised. An empty value skips highlighting in getSymptomsWithColor.
     */
    transient String searchText = "";

    /**
     * Used by ORMLite when it reads rows, and for new blank days. The field initialisers already
     * give NONE, 0 and empty values, and this sets the non-null contraception.
     */
    public Days(){
        contraception = ContraceptionType.NONE;
        searchText = "";
        dayOfCycle = 0;
    }

    /**
     * Copies a Day field by field. Each enum is matched by constant name, so the two enum sets are
     * kept apart. mood is rebuilt from the underscore-separated code string, and the rest is
     * copied as is.
     */
    public Days(Day day){
        // A Day from a version-1 database has no contraception (the column came with version 2):
        // it becomes NONE, as the Days column takes no null.
        contraception = ContraceptionType.NONE;
        if (day.contraception != null)
            switch (day.contraception){
                case PILLS_TACKED: contraception = ContraceptionType.PILLS_TACKED;
                    break;
                case RING_ADD: contraception = ContraceptionType.RING_ADD;
                    break;
                case RING_REMOVE: contraception = ContraceptionType.RING_REMOVE;
                    break;
                case PATCH_ADD: contraception = ContraceptionType.PATCH_ADD;
                    break;
                case PATCH_REPLACE: contraception = ContraceptionType.PATCH_REPLACE;
                    break;
                case PATCH_REMOVE: contraception = ContraceptionType.PATCH_REMOVE;
                    break;
                case NONE: contraception = ContraceptionType.NONE;
                    break;
                default: contraception = ContraceptionType.NONE;
                    break;

            }
        // sex and dayType columns take no null. flow and mucus may be null (a day without them):
        // like contraception, they then keep NONE.
        switch (day.sex){
            case PROTECTED: sex = SexType.PROTECTED;
                break;
            case UNPROTECTED: sex = SexType.UNPROTECTED;
                break;
            default: sex = SexType.NONE;
                break;
        }
        // Any source value not matched here, PERIOD included, becomes PERIOD, so an unknown type
        // is shown as a period day.
        switch (day.dayType){
            case NORMAL: dayType = DayType.NORMAL;
                break;
            case FERTILE: dayType = DayType.FERTILE;
                break;
            case OVULATION: dayType = DayType.OVULATION;
                break;
            case BASE_PERIOD: dayType = DayType.BASE_PERIOD;
                break;
            default: dayType = DayType.PERIOD;
                break;
        }

        if (day.flow != null)
        switch (day.flow){
            case SLIGHTLY: flow = FlowType.SLIGHTLY;
                break;
            case MODERATE: flow = FlowType.MODERATE;
                break;
            case ABUNDANTLY: flow = FlowType.ABUNDANTLY;
                break;
            default: flow = FlowType.NONE;
                break;
        }

        if (day.mucus != null)
        switch (day.mucus){
            case DRY: mucus = MucusType.DRY;
                break;
            case WATERY: mucus = MucusType.WATERY;
                break;
            case STICLY: mucus = MucusType.STICLY;
                break;
            default: mucus = MucusType.NONE;
                break;
        }
        // Each underscore-separated token sets one flag by its first character. For example "0_4"
        // sets angry and happy. A token like "45" only sets happy, since only its leading digit is
        // checked, and tokens that start with anything other than 0 to 6 are ignored.
        for (String m : day.mood.split("_")){
            if (m.startsWith("0")) mood.angry = true;
            if (m.startsWith("1")) mood.bored = true;
            if (m.startsWith("2")) mood.depressed = true;
            if (m.startsWith("3")) mood.emotional = true;
            if (m.startsWith("4")) mood.happy = true;
            if (m.startsWith("5")) mood.normal = true;
            if (m.startsWith("6")) mood.sad = true;
        }

        temperature = day.temperature;
        // The Symptoms object is assigned, not copied, so this Days and the source Day share it.
        symptoms = day.symptoms;
        note = day.note;
        dayOfCycle = day.dayOfCycle;
        dateNowInMils = day.dateNowInMils;
        dateNow = day.dateNow;

        searchText = "";
    }

    /**
     * Fills this row from a DaysAsure record. Each integer code is mapped through a switch whose
     * default is NONE, so 0 and any unknown value both mean no entry. mood and symptoms are
     * decoded from JSON strings.
     */
    public void merge(DaysAsure daysAsure){
        dateNow = daysAsure.dateNow;
        dateNowInMils = daysAsure.dateNowInMils;
        switch (daysAsure.contraception){
            case 1: contraception = ContraceptionType.PILLS_TACKED;
                break;
            case 2: contraception = ContraceptionType.RING_ADD;
                break;
            case 3: contraception = ContraceptionType.RING_REMOVE;
                break;
            case 4: contraception = ContraceptionType.PATCH_ADD;
                break;
            case 5: contraception = ContraceptionType.PATCH_REPLACE;
                break;
            case 6: contraception = ContraceptionType.PATCH_REMOVE;
                break;
            default: contraception = ContraceptionType.NONE;
                break;

        }
        switch (daysAsure.sex){
            case 1: sex = SexType.PROTECTED;
                break;
            case 2: sex = SexType.UNPROTECTED;
                break;
            default: sex = SexType.NONE;
                break;
        }
        switch (daysAsure.flow){
            case 1: flow = FlowType.SLIGHTLY;
                break;
            case 2: flow = FlowType.MODERATE;
                break;
            case 3: flow = FlowType.ABUNDANTLY;
                break;
            default: flow = FlowType.NONE;
                break;
        }

        switch (daysAsure.mucus){
            case 1: mucus = MucusType.DRY;
                break;
            case 2: mucus = MucusType.WATERY;
                break;
            case 3: mucus = MucusType.STICLY;
                break;
            default: mucus = MucusType.NONE;
                break;
        }

        // dayType codes run from 1 to 4 for NORMAL, FERTILE, OVULATION and BASE_PERIOD. Any other
        // code, 0 included, becomes PERIOD, as in the Day constructor.
        switch (daysAsure.dayType){
            case 1: dayType = DayType.NORMAL;
                break;
            case 2: dayType = DayType.FERTILE;
                break;
            case 3: dayType = DayType.OVULATION;
                break;
            case 4: dayType = DayType.BASE_PERIOD;
                break;
            default: dayType = DayType.PERIOD;
                break;
        }
        temperature = daysAsure.temperature;
        note = daysAsure.note;
        dayOfCycle = daysAsure.dayOfCycle;
        // Both persister singletons parse the stored JSON into fresh objects, replacing the ones
        // created by the field initialisers.
        mood = MoodPersister.getSingleton().getMoodClassFromJson(daysAsure.mood);
        symptoms = SymptomPersister.getSingleton().getSymptomsClassFromJson(daysAsure.symptoms);
    }

    /**
     * Indexed by symptom severity, 0 to 3. Index 0 is empty for "no symptom". Each other level
     * wraps the name, as the %1s argument, in its own font colour, then adds a comma separator in
     * a fixed colour and a trailing space.
     */
    public static final List<String> SYMPTOMS_RANGE = new ArrayList<String>();
    static
    {
        // The empty entry keeps severity values usable directly as list indices.
        // getSymptomsWithColor only formats levels 1 to 3.
        SYMPTOMS_RANGE.add("");
        SYMPTOMS_RANGE.add("<font color='#79d063'>%1s</font><font color='#4d4d4d'>, </font> ");
        SYMPTOMS_RANGE.add("<font color='#d7a100'>%1s</font><font color='#4d4d4d'>, </font> ");
        // The end of every entry, the separator font tag plus one space, must stay identical.
        // getSymptomsWithColor cuts exactly that many characters off the joined text.
        SYMPTOMS_RANGE.add("<font color='#e9534b'>%1s</font><font color='#4d4d4d'>, </font> ");
    }

    /**
     * Orders days ascending by their day number. For example, day 18001 compared with day 18003
     * gives -2, so 18001 sorts first.
     */
    static final private Comparator<Days> comparatorDate = new Comparator<Days>() {

        @Override
        public int compare(Days lhs, Days rhs) {
            return lhs.dateNow - rhs.dateNow;
        }
    };

    /**
     * Return comparator for objects type of {@code Days} by dateNow
     */
    public static Comparator<Days> getComparator(){
        return comparatorDate;
    }


    /* Methods for UI
    **/
    public void setSearchText(String text){
        // Call this before building any Spannable so that matches of the query are highlighted.
        // The value is compared against lower-cased text, so it should already be lower case.
        searchText = text;
    }

    public long getTimeInMils(){
        return dateNowInMils;
    }

    /**
     * getDate, getStatisticFullDate, getShortDate, getHeader and getDayOfWeek each format
     * dateNowInMils with a different LightConvertor pattern.
     */
    public String getDate(){
        return LightConvertor.newSimpleDateFormat().format(dateNowInMils);
    }

    public String getStatisticFullDate(){
        return LightConvertor.newStatisticFullFormat().format(dateNowInMils);
    }

    public String getShortDate(){
        return LightConvertor.newShortDateFormat().format(dateNowInMils);
    }

    public String getHeader(){
        return LightConvertor.newHeaderFormat().format(dateNowInMils);
    }

    public String getDay(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateNowInMils);
        // Pads single-digit days to two characters: day 7 gives 7/10 == 0 and returns "07", while
        // day 23 gives 2 and returns "23".
        if (cal.get(Calendar.DAY_OF_MONTH)/10 == 0) return "0"+cal.get(Calendar.DAY_OF_MONTH);
        else {
            return cal.get(Calendar.DAY_OF_MONTH) + "";
        }
    }

    public String getDayOfWeek(){
        return LightConvertor.newDayOfWeekFormat().format(dateNowInMils);
    }

    /**
     * Maps dayType to a label. Forecast types fall back to the infertile label when forecasting is
     * off. FERTILE and OVULATION also fall back when hormonal contraception is set (any value
     * above 0). For example, FERTILE with forecast on and hormonalContraception 1 gives the
     * infertile label. PERIOD always returns the period label.
     */
    public String getType(){
        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;
        switch (dayType){
            case NORMAL: return PeriodTracker.getInstance().getResources().getString(R.string.infertile);
            case FERTILE: return isForecastOn && !isPill?PeriodTracker.getInstance().getResources().getString(R.string.fertile_day):PeriodTracker.getInstance().getResources().getString(R.string.infertile);
            case BASE_PERIOD: return isForecastOn?PeriodTracker.getInstance().getResources().getString(R.string.future_period):PeriodTracker.getInstance().getResources().getString(R.string.infertile);
            case OVULATION: return isForecastOn && !isPill?PeriodTracker.getInstance().getResources().getString(R.string.ovulation):PeriodTracker.getInstance().getResources().getString(R.string.infertile);
        }
        return PeriodTracker.getInstance().getResources().getString(R.string.period);
    }

    /**
     * Same decision as getType, but most labels gain the lower-case word for "day". The exceptions
     * are a shown future period, a shown ovulation, and period days, which return the bare label.
     */
    public String getTypeForList(){
        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;
        switch (dayType){
            case NORMAL: return PeriodTracker.getInstance().getResources().getString(R.string.infertile)+ " "+ PeriodTracker.getInstance().getString(R.string.day).toLowerCase();
            case FERTILE: return isForecastOn && !isPill?PeriodTracker.getInstance().getResources().getString(R.string.fertile_day)+" "+PeriodTracker.getInstance().getResources().getString(R.string.day).toLowerCase():PeriodTracker.getInstance().getResources().getString(R.string.infertile)+ " "+ PeriodTracker.getInstance().getResources().getString(R.string.day).toLowerCase();
            case BASE_PERIOD: return isForecastOn?PeriodTracker.getInstance().getResources().getString(R.string.future_period):PeriodTracker.getInstance().getResources().getString(R.string.infertile)+ " "+ PeriodTracker.getInstance().getResources().getString(R.string.day).toLowerCase();
            case OVULATION: return isForecastOn && !isPill?PeriodTracker.getInstance().getResources().getString(R.string.ovulation):PeriodTracker.getInstance().getResources().getString(R.string.infertile)+ " "+ PeriodTracker.getInstance().getResources().getString(R.string.day).toLowerCase();
        }
        return PeriodTracker.getInstance().getResources().getString(R.string.period);
    }

    /**
     * Lists the names of the symptoms whose severity is above 0, in a fixed order. It appends ", "
     * after each and cuts the last two characters. For example, acne and cramps give "<acne>,
     * <cramps>, ", trimmed to "<acne>, <cramps>". With no symptoms it returns "".
     */
    public String getSymptomsString(){
        String text = "";
        if (symptoms.acne>0) text+= PeriodTracker.getInstance().getString(R.string.acne)+", ";
        if (symptoms.cramps>0) text+= PeriodTracker.getInstance().getString(R.string.cramps)+", ";
        if (symptoms.headaches>0) text+= PeriodTracker.getInstance().getString(R.string.headaches)+", ";
        if (symptoms.backaches>0) text+= PeriodTracker.getInstance().getString(R.string.backaches)+", ";
        if (symptoms.bloating>0) text+= PeriodTracker.getInstance().getString(R.string.bloating)+", ";
        if (symptoms.bodyaches>0) text+= PeriodTracker.getInstance().getString(R.string.bodyaches)+", ";
        if (symptoms.nausea>0) text+= PeriodTracker.getInstance().getString(R.string.nausea)+", ";
        if (symptoms.neckaches>0) text+= PeriodTracker.getInstance().getString(R.string.neckaches)+", ";

        return text.length()>0?text.substring(0, text.length()-2):text;
    }

    /**
     * Builds a coloured, HTML-based list of the symptoms. It groups symptoms by severity, putting
     * all level-1 names first, then level 2, then level 3, each keeping the fixed symptom order
     * inside its group. It prefixes a label and highlights searchText. It returns null, not an
     * empty Spanned, when no symptom has a severity from 1 to 3.
     */
    public Spanned getSymptomsWithColor(Context context){
        StringBuilder text = new StringBuilder();
        StringBuilder low = new StringBuilder();
        StringBuilder medium = new StringBuilder();
        StringBuilder high = new StringBuilder();

        // Only the values 1, 2 and 3 are formatted. Any other severity, 0 included, is skipped, so
        // out-of-range values never index SYMPTOMS_RANGE here.
        if (symptoms.acne==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.acne), PeriodTracker.getInstance().getString(R.string.acne)));
        } else if (symptoms.acne==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.acne), PeriodTracker.getInstance().getString(R.string.acne)));
        } else if (symptoms.acne==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.acne), PeriodTracker.getInstance().getString(R.string.acne)));
        }

        if (symptoms.cramps==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.cramps), PeriodTracker.getInstance().getString(R.string.cramps)));
        } else if (symptoms.cramps==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.cramps), PeriodTracker.getInstance().getString(R.string.cramps)));
        } else if (symptoms.cramps==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.cramps), PeriodTracker.getInstance().getString(R.string.cramps)));
        }

        if (symptoms.headaches==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.headaches), PeriodTracker.getInstance().getString(R.string.headaches)));
        } else if (symptoms.headaches==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.headaches), PeriodTracker.getInstance().getString(R.string.headaches)));
        } else if (symptoms.headaches==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.headaches), PeriodTracker.getInstance().getString(R.string.headaches)));
        }

        if (symptoms.backaches==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.backaches), PeriodTracker.getInstance().getString(R.string.backaches)));
        } else if (symptoms.backaches==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.backaches), PeriodTracker.getInstance().getString(R.string.backaches)));
        } else if (symptoms.backaches==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.backaches), PeriodTracker.getInstance().getString(R.string.backaches)));
        }

        if (symptoms.bloating==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.bloating), PeriodTracker.getInstance().getString(R.string.bloating)));
        } else if (symptoms.bloating==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.bloating), PeriodTracker.getInstance().getString(R.string.bloating)));
        } else if (symptoms.bloating==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.bloating), PeriodTracker.getInstance().getString(R.string.bloating)));
        }

        if (symptoms.bodyaches==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.bodyaches), PeriodTracker.getInstance().getString(R.string.bodyaches)));
        } else if (symptoms.bodyaches==2){
            medium .append(String.format(SYMPTOMS_RANGE.get(symptoms.bodyaches), PeriodTracker.getInstance().getString(R.string.bodyaches)));
        } else if (symptoms.bodyaches==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.bodyaches), PeriodTracker.getInstance().getString(R.string.bodyaches)));
        }

        if (symptoms.nausea==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.nausea), PeriodTracker.getInstance().getString(R.string.nausea)));
        } else if (symptoms.nausea==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.nausea), PeriodTracker.getInstance().getString(R.string.nausea)));
        } else if (symptoms.nausea==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.nausea), PeriodTracker.getInstance().getString(R.string.nausea)));
        }

        if (symptoms.neckaches==1){
            low.append(String.format(SYMPTOMS_RANGE.get(symptoms.neckaches), PeriodTracker.getInstance().getString(R.string.neckaches)));
        } else if (symptoms.neckaches==2){
            medium.append(String.format(SYMPTOMS_RANGE.get(symptoms.neckaches), PeriodTracker.getInstance().getString(R.string.neckaches)));
        } else if (symptoms.neckaches==3){
            high.append(String.format(SYMPTOMS_RANGE.get(symptoms.neckaches), PeriodTracker.getInstance().getString(R.string.neckaches)));
        }
        // Appending low, then medium, then high is what puts the mildest symptoms first in the
        // output.
        text.append(low);
        text.append(medium);
        text.append(high);

        // The null return below is the "no symptoms" signal, so callers must check for it.
        if (text.length()>0){
            // drop the trailing separator of the last symptom
            String html = "<font color='#a9a9a9'>" + PeriodTracker.getInstance().getResources().getString(R.string.symptoms)+": "+ "</font>"+text.substring(0, text.length()-"<font color='#4d4d4d'>, </font>".length()-1);
            // The cast relies on Html.fromHtml returning a mutable spannable, so that highlight
            // spans can be added to it.
            Spannable result = (Spannable) Html.fromHtml(html);
            if (searchText.length()>0){
                // The search runs on the plain text parsed from the same HTML, so positions found
                // there line up with the characters in result. Each hit starts the next search one
                // character after the start of that hit.
                for (int pos =0; pos < (""+Html.fromHtml(html)).toLowerCase().length()-1; pos++){
                    pos = (""+Html.fromHtml(html)).toLowerCase().indexOf(searchText, pos);
                    if (pos == -1) break;
                    result.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.search_result)), pos, pos+searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * True when the user entered nothing for this day. Mucus counts as empty on period days,
     * through isEmptyMucus. A null contraception or a null flow makes the day count as not empty.
     */
    public boolean isEmpty() {
        return contraception == ContraceptionType.NONE
               && sex == SexType.NONE
               && mood.isEmpty()
               && flow == FlowType.NONE
               && isEmptyMucus()
               && temperature == 0.0
               && note.isEmpty()
               && symptoms.isEmpty();
    }

    /**
     * List variant. It also treats a null contraception as none, and it counts any mucus other
     * than NONE as an entry, even on period days.
     */
    public boolean isEmptyForList() {
        return (contraception == ContraceptionType.NONE || contraception == null)
                && sex == SexType.NONE
                && mood.isEmpty()
                && flow == FlowType.NONE
                && mucus == MucusType.NONE
                && temperature == 0.0
                && note.isEmpty()
                && symptoms.isEmpty();
    }

    /**
     * Mucus is treated as unset on period days, so a stored mucus value there does not make the
     * day count as having data in isEmpty.
     */
    public boolean isEmptyMucus(){
        if (mucus == MucusType.NONE) return true;
        else if (dayType == DayType.PERIOD) return true;
        else return false;
    }

    /**
     * Copies only the user-entered fields from day. dateNow, dateNowInMils, dayType and dayOfCycle
     * stay as they are on this object. mood and symptoms are shared by reference, so later changes
     * to them show in both objects.
     */
    public void mergeDay(Days day){
        contraception = day.contraception;
        if (contraception == null)
            contraception = ContraceptionType.NONE;
        sex = day.sex;
        mood = day.mood;
        temperature = day.temperature;
        note = day.note;
        symptoms = day.symptoms;
        mucus = day.mucus;
        flow = day.flow;
    }

    /**
     * Uses the list label from getTypeForList, coloured over its whole length with getNoteColor,
     * then highlights each case-insensitive match of searchText.
     */
    public Spannable getSpannableType(Context context){
        String text = getTypeForList();
        Spannable result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(getNoteColor()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // indexOf is called from pos, and after each hit the loop's pos++ resumes the search one
        // character later. An index of -1 ends the loop.
        for (int pos =0; pos < text.length()-1; pos++){
            pos = text.toLowerCase().indexOf(searchText, pos);
            if (pos == -1) break;
            result.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.search_result)), pos, pos+searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Returns "" when there is no value, so empty fields produce no "label: " text.
     */
    public String getNoteItem(String leftText, String rightText){
        return rightText.isEmpty()?"":leftText+": "+rightText;
    }

    /**
     * The text is leftText + ": " + rightText. The grey span starts at leftText.length()+1, the
     * space after the colon, and runs to the end. For example, "Flow" and "Low" give "Flow: Low",
     * and the span covers positions 5 to 9, which is " Low".
     */
    public Spannable getSpannableItem(String leftText, String rightText, Context context){
        String text = leftText+": "+rightText;
        Spannable result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#4d4d4d")), leftText.length()+1, leftText.length()+rightText.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int pos =0; pos < text.length()-1; pos++){
            pos = text.toLowerCase().indexOf(searchText, pos);
            if (pos == -1) break;
            result.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.search_result)), pos, pos+searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Same layout and span range as getSpannableItem, with the value part also set in italics.
     */
    public Spannable getSpannableNote(String leftText, String rightText, Context context){
        String text = leftText+": "+rightText;
        Spannable result = new SpannableString(text);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#4d4d4d")), leftText.length()+1, leftText.length()+rightText.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new StyleSpan(Typeface.ITALIC), leftText.length()+1, leftText.length()+rightText.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int pos =0; pos < text.length()-1; pos++){
            pos = text.toLowerCase().indexOf(searchText, pos);
            if (pos == -1) break;
            result.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.search_result)), pos, pos+searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Background colour of the day cell. NORMAL is transparent. The other types keep their colour
     * only outside pregnancy mode, or in pregnancy mode when the day falls before the pregnancy
     * date. Forecast types also need forecasting on, and FERTILE and OVULATION need hormonal
     * contraception unset.
     */
    public int getDayColor(){
        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        // In pregnancy mode, "today" is replaced by the pregnancy date. Outside it, the left
        // operand of the non-short-circuit | below is already true, so today plays no part in the
        // result.
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        switch (dayType){
            case NORMAL : return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            // Worked case in pregnancy mode, taking the pregnancy date to be day 18000: day 17990
            // passes the test and is coloured, while days 18000 and later go transparent.
            case FERTILE : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return isForecastOn && !isPill ?
                        PeriodTracker.getInstance().getResources().getColor(R.color.fertile_day):
                        PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            } else return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            case OVULATION : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return isForecastOn && !isPill ?
                        PeriodTracker.getInstance().getResources().getColor(R.color.ovulation_day):
                        PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            } else return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            case BASE_PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return isForecastOn ?
                        PeriodTracker.getInstance().getResources().getColor(R.color.f_period_day):
                        PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            } else return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return PeriodTracker.getInstance().getResources().getColor(R.color.period_day);
            } else return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
        }
        return PeriodTracker.getInstance().getResources().getColor(android.R.color.transparent);
    }

    /**
     * Marker colour, following the same decision as getDayColor. Every case that is not shown uses
     * the infertile marker colour instead of transparent.
     */
    public int getMarkerColor(){

        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        switch (dayType) {
            case NORMAL :
                return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
            case FERTILE :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.fertile_day_mark):
                            PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
            case OVULATION :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.ovulation_day_mark):
                            PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);

            case BASE_PERIOD :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.f_period_day_mark):
                            PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return PeriodTracker.getInstance().getResources().getColor(R.color.period_day_mark);
            } else return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
        }
        return PeriodTracker.getInstance().getResources().getColor(R.color.infertile_day_mark);
    }

    /**
     * Text colour for notes and list labels, using the same decision table. Neutral cases use
     * tut_text_color, and shown days reuse the day-type colours of getDayColor.
     */
    public int getNoteColor(){
        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        switch (dayType){
            case NORMAL :
                return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case FERTILE :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.fertile_day):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case OVULATION :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.ovulation_day):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);

            case BASE_PERIOD :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.f_period_day):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return PeriodTracker.getInstance().getResources().getColor(R.color.period_day);
            } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
        }
        return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
    }

    /**
     * Colour for the day number drawn on the cell. It is white on shown fertile, ovulation and
     * period days, a separate colour on shown future-period days, and tut_text_color otherwise.
     */
    public int getDayTextColor(){
        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        switch (dayType){
            case NORMAL :
                return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case FERTILE :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(android.R.color.white):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case OVULATION :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(android.R.color.white):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);

            case BASE_PERIOD :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.future_period_text):
                            PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
                } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return PeriodTracker.getInstance().getResources().getColor(android.R.color.white);
            } else return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
        }
        return PeriodTracker.getInstance().getResources().getColor(R.color.tut_text_color);
    }

    /**
     * Dot colour, using the same decision table. Shown types get white, and every other case gets
     * the theme's action bar colour.
     */
    public int getDotColor(Context context){
        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        // Reads actionBarColor from the given context's theme. The attribute must resolve to a
        // colour resource, because its resourceId is then looked up as a colour.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarColor, typedValue, true);
        int actionBarColor = PeriodTracker.getInstance().getResources().getColor(typedValue.resourceId);

        switch (dayType){
            case NORMAL :
                return actionBarColor;
            case FERTILE :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(android.R.color.white):
                            actionBarColor;
                } else return actionBarColor;
            case OVULATION :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            PeriodTracker.getInstance().getResources().getColor(android.R.color.white):
                            actionBarColor;
                } else return actionBarColor;

            case BASE_PERIOD :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn ?
                            PeriodTracker.getInstance().getResources().getColor(R.color.white):
                            actionBarColor;
                } else return actionBarColor;
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return PeriodTracker.getInstance().getResources().getColor(R.color.white);
            } else return actionBarColor;
        }
        return actionBarColor;
    }

    /**
     * Returns a resource id for the cell background under the same decision table. It is either a
     * drawable or the transparent colour id, so callers must accept both kinds of resource.
     */
    public int getTypeDrawableRes(){
        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);

        boolean isForecastOn = SettingsDataHelper.isForecastEnabled();
        boolean isPill = PeriodHelper.getSetup().hormonalContraception > 0;

        switch (dayType){
            case NORMAL :
                return android.R.color.transparent;
            case FERTILE :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            R.drawable.calendar_fertile:
                            android.R.color.transparent;
                } else return android.R.color.transparent;
            case OVULATION :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn && !isPill ?
                            R.drawable.calendar_ovulation:
                            android.R.color.transparent;
                } else return android.R.color.transparent;

            case BASE_PERIOD :
                if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                    return isForecastOn ?
                            R.drawable.calendar_period_future:
                            android.R.color.transparent;
                } else return android.R.color.transparent;
            case PERIOD : if (!setup.pregnancyMode | (setup.pregnancyMode && dateNow<PeriodHelper.millisToDays(today.getTimeInMillis()))){
                return R.drawable.calendar_ovulation_past;
            } else return android.R.color.transparent;
        }
        return android.R.color.transparent;
    }

    /**
     * Offers the opposite action: the remove icon when the day is already ovulation, the add icon
     * otherwise.
     */
    public int getOvulationResource(){
        return dayType==DayType.OVULATION?R.drawable.cycle_control_icon_remove_ovulation: R.drawable.cycle_control_icon_ovulation;
    }

    /**
     * Label that matches getOvulationResource, chosen by the same test.
     */
    public String getOvulationString(){
        return dayType==DayType.OVULATION?
                PeriodTracker.getInstance().getResources().getString(R.string.delete_ovulation):
                PeriodTracker.getInstance().getResources().getString(R.string.add_ovulation);
    }


    /**
     * Returns the label of the period action offered for this day.
     */
    public String getPeriodString(){
        // add_period is the fallback for every case not decided below.
        String result = PeriodTracker.getInstance().getResources().getString(R.string.add_period);

        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);
        // In pregnancy mode, days on or after the pregnancy date only ever offer "add".
        if (setup.pregnancyMode && dateNow>=PeriodHelper.millisToDays(today.getTimeInMillis())) return result;

        // The first day of a period, where the previous day is present and not a period day,
        // offers "remove". A missing previous day, which comes back as null, skips this case.
        if (PeriodHelper.getDayFromSparseArray(dateNow-1)!=null && PeriodHelper.getDayFromSparseArray(dateNow-1).dayType != DayType.PERIOD
            && dayType == DayType.PERIOD){
            result = PeriodTracker.getInstance().getResources().getString(R.string.remove_period);
        } else  {

            // A non-period day with a period day 1 to 4 days earlier offers "extend". For example,
            // with days 100 to 104 marked as period, day 106 finds day 104 at n = 2.
            for (int n = 1; n < 5; n++) {
                Days lastDay = PeriodHelper.getDayFromSparseArray(dateNow - n);

                if (lastDay != null && lastDay.dayType == DayType.PERIOD && dayType != DayType.PERIOD) {
                    result = PeriodTracker.getInstance().getResources().getString(R.string.extend_period);
                    return result;
                }
            }

            // isLastPeriod stays true only when each of the next five days (dateNow+1 to
            // dateNow+5) is present and marked period. A single missing or non-period day makes it
            // false.
            boolean isLastPeriod = true;
            for (int n=1; n<6; n++){
                Days nextDay = PeriodHelper.getDayFromSparseArray(dateNow + n);
                isLastPeriod = isLastPeriod && (nextDay != null && nextDay.dayType == DayType.PERIOD ? true : false);
            }

            // A non-period day just before five period days offers "add". Otherwise a period day
            // whose previous day is also a period day offers "reduce". For example, with days 100
            // to 104 marked as period, day 102 gives "reduce".
            if (isLastPeriod && dayType != DayType.PERIOD){
                result = PeriodTracker.getInstance().getResources().getString(R.string.add_period);
            } else {
                if (PeriodHelper.getDayFromSparseArray(dateNow - 1)!=null && PeriodHelper.getDayFromSparseArray(dateNow - 1).dayType == DayType.PERIOD && dayType == DayType.PERIOD)
                    result = PeriodTracker.getInstance().getResources().getString(R.string.reduce_period);
                else result = PeriodTracker.getInstance().getResources().getString(R.string.add_period);
            }
        }
        return result;
    }

    /**
     * Icon counterpart of getPeriodString. It goes through the same cases in the same order, so
     * both methods must be changed together or the label and the icon will disagree.
     */
    public int getPeriodResource(){

        SetupCycle setup = PeriodHelper.getSetup();
        Calendar today = Calendar.getInstance();
        if (setup.pregnancyMode) today.setTime(setup.pregnancyDate);
        // In pregnancy mode, days on or after the pregnancy date always show the add icon,
        // matching the label.
        if (setup.pregnancyMode && dateNow>=PeriodHelper.millisToDays(today.getTimeInMillis())) return R.drawable.cycle_control_icon_add_period;

        if (PeriodHelper.getDayFromSparseArray(dateNow-1)!=null && PeriodHelper.getDayFromSparseArray(dateNow-1).dayType != DayType.PERIOD
                && dayType == DayType.PERIOD){
            return R.drawable.cycle_control_icon_remove_period;
        } else  {
            for (int n = 1; n < 5; n++) {
                Days lastDay = PeriodHelper.getDayFromSparseArray(dateNow - n);
                if (lastDay != null && lastDay.dayType == DayType.PERIOD && dayType != DayType.PERIOD) {
                    return R.drawable.cycle_control_icon_extend_period;
                }
            }

            boolean isLastPeriod = true;
            for (int n=1; n<6; n++){
                Days nextDay = PeriodHelper.getDayFromSparseArray(dateNow + n);
                isLastPeriod = isLastPeriod && (nextDay != null && nextDay.dayType == DayType.PERIOD ? true : false);
            }

            if (isLastPeriod && dayType != DayType.PERIOD){
                return R.drawable.cycle_control_icon_add_period;
            } else {
                if (PeriodHelper.getDayFromSparseArray(dateNow - 1) != null && PeriodHelper.getDayFromSparseArray(dateNow - 1).dayType == DayType.PERIOD && dayType == DayType.PERIOD)
                    return R.drawable.cycle_control_icon_reduce_period;
                else return R.drawable.cycle_control_icon_add_period;
            }
        }
    }


    @Override
    public String toString() {
        // Debug text. It includes the transient searchText, and it leaves out id.
        return "Days{" +
                "dateNow=" + dateNow +
                ", dateNowInMils=" + dateNowInMils +
                ", contraception=" + contraception +
                ", sex=" + sex +
                ", temperature=" + temperature +
                ", note='" + note + '\'' +
                ", flow=" + flow +
                ", mucus=" + mucus +
                ", dayType=" + dayType +
                ", dayOfCycle=" + dayOfCycle +
                ", symptoms=" + symptoms +
                ", mood=" + mood +
                ", searchText='" + searchText + '\'' +
                '}';
    }
}
