/*
 * Maps one tracked day to the ORMLite table "Day". Each row is keyed by the integer dateNow. It
 * stores the day's choices as enum names, the symptoms as a serialized object, and the mood as a
 * string. Each nested enum pairs its constants with a string resource. getName resolves that
 * resource through the application instance each time it is called.
 */
package com.ik.ovu.objects;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Day")
public class Day {
    /**
     * dateNow is the primary key, so there is one row per distinct value; saving another Day with
     * the same dateNow targets the same row.
     */
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.INTEGER)
    public int dateNow;

    /**
     * ENUM_STRING stores the constant's name, so renaming a constant leaves existing rows
     * unreadable as that enum, while reordering constants does not affect stored data.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public ContraceptionType contraception;

    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public SexType sex;

    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    public double temperature;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    public String note;

    /**
     * SERIALIZABLE stores the whole Symptoms object through Java serialization, which is why
     * Symptoms implements Serializable; the initializer means a new Day never holds null symptoms.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public Symptoms symptoms = new Symptoms();

    /**
     * flow and mucus are the only enum columns allowed to be null.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.ENUM_STRING)
    public FlowType flow;

    @DatabaseField(canBeNull = true, dataType = DataType.ENUM_STRING)
    public MucusType mucus;

    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public DayType dayType;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int dayOfCycle;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    public String mood;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int pills;

    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    public long dateNowInMils;

    /**
     * ORMLite builds rows through this no-argument constructor, so it must stay.
     */
    public Day() {
    }

    public enum ContraceptionType {
        NONE(R.string.none),
        PILLS_TACKED(R.string.pills_tacked),
        RING_ADD(R.string.ring_add),
        RING_REMOVE(R.string.ring_remove),
        PATCH_ADD(R.string.patch_add),
        PATCH_REPLACE(R.string.patch_replace),
        PATCH_REMOVE(R.string.patch_remove);

        int idName;

        ContraceptionType(int id) {
            idName = id;
        }

        /**
         * The text is looked up at call time, so it needs the application instance to exist and
         * follows its current resources.
         */
        public String getName() {
            return PeriodTracker.getInstance().getString(idName);
        }
    }

    public enum MucusType {
        NONE(R.string.none),
        DRY(R.string.mucus_dry),
        WATERY(R.string.mucus_watery),
        STICLY(R.string.mucus_sticky);

        int idName;

        MucusType(int id) {
            idName = id;
        }

        public String getName() {
            return PeriodTracker.getInstance().getString(idName);
        }
    }

    public enum SexType {
        NONE(R.string.none),
        PROTECTED(R.string.sex_protected),
        UNPROTECTED(R.string.sex_unprotected);

        int idName;

        SexType(int id) {
            idName = id;
        }

        public String getName() {
            return PeriodTracker.getInstance().getResources().getString(idName);
        }
    }

    public enum FlowType {
        NONE(R.string.none),
        SLIGHTLY(R.string.flow_slightly),
        MODERATE(R.string.flow_moderate),
        ABUNDANTLY(R.string.flow_abundantly);

        int idName;

        FlowType(int id) {
            idName = id;
        }

        public String getName() {
            return PeriodTracker.getInstance().getResources().getString(idName);
        }
    }

    /**
     * The labels come only from the resource ids given here, so each constant's displayed text may
     * differ from its name.
     */
    public enum DayType {
        PERIOD(R.string.period),
        NORMAL(R.string.infertile),
        FERTILE(R.string.fertile_day),
        OVULATION(R.string.ovulation),
        BASE_PERIOD(R.string.future_period);

        int idName;

        DayType(int id) {
            idName = id;
        }

        public String getName() {
            return PeriodTracker.getInstance().getResources().getString(idName);
        }
    }


}
