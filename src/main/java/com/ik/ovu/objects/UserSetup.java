/*
 * Gson-serializable snapshot of the user's cycle setup, built from a SetupCycle and carrying the
 * app settings as a JSON string. Each field's JSON key is one of the public constants, so other
 * code can use the same constants to name those keys. The constructor copies the cycle fields and
 * serializes the settings at that moment. It never sets id, which stays null unless assigned later
 * or filled by deserialization. toString prints every field except settings.
 */
package com.ik.ovu.objects;

import com.google.gson.annotations.SerializedName;
import com.ik.ovu.settings.SettingsDataHelper;

import java.util.Date;

public class UserSetup {
    public static final String SETUP_ID = "id";
    public static final String SETUP_LAST_PERIOD_START = "last_period_start";
    public static final String SETUP_LAST_PERIOD_USER = "last_period_user";
    public static final String SETUP_CYCLE_LENGTH = "cycle_length";
    public static final String SETUP_CYCLE_FAULT = "cycle_fault";
    public static final String SETUP_PERIOD_LENGTH = "period_length";
    public static final String SETUP_HORMONAL_CONTRACEPTION = "hormonal_contraception";
    public static final String SETUP_PREGNANCY_MODE = "pregnancy_mode";
    public static final String SETUP_PREGNANCY_DATE = "pregnancy_date";
    public static final String SETUP_CHILDBIRTH_DATE = "childbirth_date";
    public static final String SETUP_PIN = "pin";
    public static final String SETUP_EMAIL = "email";
    public static final String SETUP_SETTINGS = "settings";

    @SerializedName(SETUP_ID)
    public String id;

    @SerializedName(SETUP_LAST_PERIOD_START)
    public Date lastPeriodStart;

    @SerializedName(SETUP_LAST_PERIOD_USER)
    public Date lastPeriodUser;

    @SerializedName(SETUP_CYCLE_LENGTH)
    public int cycleLength;

    @SerializedName(SETUP_CYCLE_FAULT)
    public int cycleFault;

    @SerializedName(SETUP_PERIOD_LENGTH)
    public int periodLength;

    @SerializedName(SETUP_HORMONAL_CONTRACEPTION)
    public int hormonalContraception;

    @SerializedName(SETUP_PREGNANCY_MODE)
    public boolean pregnancyMode;

    @SerializedName(SETUP_PREGNANCY_DATE)
    public Date pregnancyDate;

    @SerializedName(SETUP_CHILDBIRTH_DATE)
    public Date childbirthDate;

    @SerializedName(SETUP_PIN)
    public String pin;

    @SerializedName(SETUP_EMAIL)
    public String email;

    @SerializedName(SETUP_SETTINGS)
    public String settings;

    /**
     * Copies each cycle field one to one from setupCycle. A null setupCycle throws
     * NullPointerException on the first read.
     */
    public UserSetup(SetupCycle setupCycle) {
        lastPeriodStart = setupCycle.lastPeriodStart;
        lastPeriodUser = setupCycle.lastPeriodUser;
        cycleLength = setupCycle.cycleLength;
        cycleFault = setupCycle.cycleFault;
        periodLength = setupCycle.periodLength;
        hormonalContraception = setupCycle.hormonalContraception;
        pregnancyMode = setupCycle.pregnancyMode;
        pregnancyDate = setupCycle.pregnancyDate;
        childbirthDate = setupCycle.childbirthDate;
        pin = setupCycle.pin;
        email = setupCycle.email;
        // The settings are captured as JSON when the object is built, so changes made to the
        // settings afterwards are not reflected in this object.
        settings = SettingsDataHelper.toJson();
    }

    @Override
    public String toString() {
        // Lists pin and email but leaves out the settings JSON.
        return "UserSetup{" +
                "id='" + id + '\'' +
                ", lastPeriodStart=" + lastPeriodStart +
                ", lastPeriodUser=" + lastPeriodUser +
                ", cycleLength=" + cycleLength +
                ", cycleFault=" + cycleFault +
                ", periodLength=" + periodLength +
                ", hormonalContraception=" + hormonalContraception +
                ", pregnancyMode=" + pregnancyMode +
                ", pregnancyDate=" + pregnancyDate +
                ", childbirthDate=" + childbirthDate +
                ", pin='" + pin + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
