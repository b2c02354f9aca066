/*
 * Holds eight integer symptom levels that start at 0. The class carries ORMLite table annotations
 * and is Serializable, because Day stores it as a serialized column. getSymptom gives access by
 * position, and isEmpty and clear test and reset all eight values together.
 */
package com.ik.ovu.objects;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "Symptoms")
public class Symptoms implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from deriving one from the class layout;
     * changing this value makes previously stored serialized Symptoms unreadable.
     */
    private static final long serialVersionUID = -7517845870358611097L;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int neckaches = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int nausea = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int bodyaches = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int bloating = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int backaches = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int headaches = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int cramps = 0;

    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int acne = 0;

    public Symptoms() {
    }

    /**
     * Indices 1 to 7 map to cramps through neckaches in the same order SymptomPersister writes
     * them. Any other index, including 0, negatives or values above 7, returns acne, so
     * getSymptom(9) yields acne.
     */
    public int getSymptom(int index) {
        switch (index) {
            case 1:
                return cramps;
            case 2:
                return headaches;
            case 3:
                return backaches;
            case 4:
                return bloating;
            case 5:
                return bodyaches;
            case 6:
                return nausea;
            case 7:
                return neckaches;
            default:
                return acne;
        }
    }

    /**
     * True only when all eight levels are exactly zero; a negative level also counts as not empty.
     */
    public boolean isEmpty() {
        return acne == 0 && cramps == 0 && headaches == 0 && backaches == 0 && bloating == 0 && bodyaches == 0
                && nausea == 0 && neckaches == 0;
    }

    /**
     * Resets all eight levels to zero through one chained assignment.
     */
    public void clear() {
        acne = cramps = headaches = backaches = bloating = bodyaches = nausea = neckaches = 0;
    }
}
