/*
 * Acts as an ORMLite persister that stores Symptoms as a JSON array string of eight integers.
 * Writing puts the fields in a fixed order, and reading restores them by position. A single shared
 * instance is exposed through getSingleton, and DaysAsure reuses it for the symptoms string it
 * sends.
 */
package com.ik.ovu.objects;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.json.JSONArray;
import org.json.JSONException;

public class SymptomPersister extends StringType {

    private static final SymptomPersister INSTANCE = new SymptomPersister();

    private SymptomPersister() {
        // Registers Symptoms as the handled Java class, with a string column in SQL.
        super(SqlType.STRING, new Class[]{Symptoms.class});
    }

    public static SymptomPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        Symptoms s = (Symptoms) javaObject;
        // A null Symptoms is stored as SQL null.
        return s != null ? getJsonFromSymptomsClass(s) : null;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return sqlArg != null ? getSymptomsClassFromJson((String) sqlArg) : null;
    }

    /**
     * The order is acne, cramps, headaches, backaches, bloating, bodyaches, nausea, neckaches,
     * which matches the indices in Symptoms.getSymptom and the positions read back below. With
     * only cramps at 2, the result is [0,2,0,0,0,0,0,0].
     */
    public String getJsonFromSymptomsClass(Symptoms s) {
        JSONArray jsSymptoms = new JSONArray();
        jsSymptoms.put(s.acne);
        jsSymptoms.put(s.cramps);
        jsSymptoms.put(s.headaches);
        jsSymptoms.put(s.backaches);
        jsSymptoms.put(s.bloating);
        jsSymptoms.put(s.bodyaches);
        jsSymptoms.put(s.nausea);
        jsSymptoms.put(s.neckaches);
        return jsSymptoms.toString();
    }

    public Symptoms getSymptomsClassFromJson(String string) {
        Symptoms smp = new Symptoms();
        try {
            JSONArray jsSymptoms = new JSONArray(string);
            smp.acne = jsSymptoms.getInt(0);
            smp.cramps = jsSymptoms.getInt(1);
            smp.headaches = jsSymptoms.getInt(2);
            smp.backaches = jsSymptoms.getInt(3);
            smp.bloating = jsSymptoms.getInt(4);
            smp.bodyaches = jsSymptoms.getInt(5);
            smp.nausea = jsSymptoms.getInt(6);
            smp.neckaches = jsSymptoms.getInt(7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return smp;
    }
}
