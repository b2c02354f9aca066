/*
 * Builds a flat Gson-serializable copy of a Days record, with JSON keys given by the DAY_
 * constants. The constructor reads the current user's id, turns each enum into its ordinal, and
 * turns mood and symptoms into JSON-array strings. For those strings it uses MoodPersister and
 * SymptomPersister, the same converters used for local storage. SYMPTOMS_RANGE is a static list of
 * HTML format templates.
 */
package com.ik.ovu.objects;

import com.google.gson.annotations.SerializedName;
import com.ik.ovu.PeriodTracker;

import java.util.ArrayList;
import java.util.List;

public class DaysAsure {

    public static final String DAY_ID = "id";
    public static final String DAY_USER_ID = "user_id";
    public static final String DAY_DATE_NOW = "date_now";
    public static final String DAY_CONTRACEPTION = "contraception";
    public static final String DAY_SEX = "sex";
    public static final String DAY_FLOW = "flow";
    public static final String DAY_MUCUS = "mucus";
    public static final String DAY_DAY_TYPE = "day_type";
    public static final String DAY_DAY_CYCLE = "day_cycle";
    public static final String DAY_NOTE = "note";
    public static final String DAY_TEMPERATURE = "temperature";
    public static final String DAY_SYMPTOMS = "symptoms";
    public static final String DAY_MOOD = "mood";
    public static final String DAY_DATE_MILS = "date_mils";

    /**
     * Entry 0 is empty, so index 0 renders nothing. Entries 1 to 3 wrap a %1s value in a colored
     * font tag, then add a gray comma and space. Any caller trimming the list must allow for that
     * trailing separator.
     */
    public static final List<String> SYMPTOMS_RANGE = new ArrayList<>();

    static {
        SYMPTOMS_RANGE.add("");
        SYMPTOMS_RANGE.add("<font color='#79d063'>%1s</font><font color='#4d4d4d'>, </font> ");
        SYMPTOMS_RANGE.add("<font color='#d7a100'>%1s</font><font color='#4d4d4d'>, </font> ");
        SYMPTOMS_RANGE.add("<font color='#e9534b'>%1s</font><font color='#4d4d4d'>, </font> ");
    }

    @SerializedName(DAY_ID)
    public String id;

    @SerializedName(DAY_USER_ID)
    public String idUser;

    @SerializedName(DAY_DATE_NOW)
    public int dateNow;

    @SerializedName(DAY_DATE_MILS)
    public long dateNowInMils;

    @SerializedName(DAY_CONTRACEPTION)
    public int contraception;

    @SerializedName(DAY_SEX)
    public int sex;

    @SerializedName(DAY_TEMPERATURE)
    public double temperature;

    @SerializedName(DAY_NOTE)
    public String note;

    @SerializedName(DAY_FLOW)
    public int flow;

    @SerializedName(DAY_MUCUS)
    public int mucus;

    @SerializedName(DAY_DAY_TYPE)
    public int dayType;

    @SerializedName(DAY_DAY_CYCLE)
    public int dayOfCycle;

    @SerializedName(DAY_MOOD)
    public String mood;

    @SerializedName(DAY_SYMPTOMS)
    public String symptoms;


    /**
     * idUser is set only when the current user has an id other than "undefined"; otherwise it
     * stays null. The current user must exist, because its id is read directly.
     */
    public DaysAsure(Days day) {
        if (PeriodTracker.getCurrentUser().id != null && !PeriodTracker.getCurrentUser().id.equals("undefined")) {
            this.idUser = PeriodTracker.getCurrentUser().id;
        }
        this.id = day.id;
        this.dateNow = day.dateNow;
        this.dateNowInMils = day.dateNowInMils;
        // Ordinals depend on declaration order, so reordering the enum constants changes the
        // numbers sent. contraception, sex, flow, mucus and dayType must all be non-null here,
        // because each is dereferenced.
        this.contraception = day.contraception.ordinal();
        this.sex = day.sex.ordinal();
        this.temperature = day.temperature;
        this.note = day.note;
        this.flow = day.flow.ordinal();
        this.mucus = day.mucus.ordinal();
        this.dayType = day.dayType.ordinal();
        this.dayOfCycle = day.dayOfCycle;
        // mood becomes a string holding a seven-boolean JSON array and symptoms a string holding
        // an eight-integer array. The serialized output therefore carries JSON text in these
        // fields, not nested objects.
        this.mood = MoodPersister.getSingleton().getJsonFromMoodClass(day.mood);
        this.symptoms = SymptomPersister.getSingleton().getJsonFromSymptomsClass(day.symptoms);
    }

    @Override
    public String toString() {
        return "DaysAsure{" +
                "id='" + id + '\'' +
                ", idUser='" + idUser + '\'' +
                ", dateNow=" + dateNow +
                ", dateNowInMils=" + dateNowInMils +
                ", contraception=" + contraception +
                ", sex=" + sex +
                ", temperature=" + temperature +
                ", note='" + note + '\'' +
                ", symptoms='" + symptoms + '\'' +
                ", flow=" + flow +
                ", mucus=" + mucus +
                ", dayType=" + dayType +
                ", dayOfCycle=" + dayOfCycle +
                ", mood='" + mood + '\'' +
                '}';
    }
}
