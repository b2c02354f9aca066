/*
 * Acts as an ORMLite persister that stores a Mood as a JSON array string of seven booleans.
 * Conversion to SQL writes the flags in a fixed order, and reading parses them back by position. A
 * single shared instance is exposed through getSingleton, and DaysAsure reuses it to build the
 * mood string it sends.
 */
package com.ik.ovu.objects;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.json.JSONArray;
import org.json.JSONException;

public class MoodPersister extends StringType {

    private static final MoodPersister INSTANCE = new MoodPersister();

    private MoodPersister() {
        // Registers Mood as the Java class this persister handles, with a string column in SQL.
        super(SqlType.STRING, new Class[]{Mood.class});
    }

    public static MoodPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        Mood mMood = (Mood) javaObject;
        // A null Mood is stored as SQL null rather than as an array.
        return mMood != null ? getJsonFromMoodClass(mMood) : null;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return sqlArg != null ? getMoodClassFromJson((String) sqlArg) : null;
    }

    /**
     * Position order is angry, bored, depressed, emotional, happy, normal, sad, and
     * getMoodClassFromJson reads by the same indices, so both must change together. With only
     * happy set, the result is [false,false,false,false,true,false,false].
     */
    public String getJsonFromMoodClass(Mood mood) {
        JSONArray jsMood = new JSONArray();
        jsMood.put(mood.angry);
        jsMood.put(mood.bored);
        jsMood.put(mood.depressed);
        jsMood.put(mood.emotional);
        jsMood.put(mood.happy);
        jsMood.put(mood.normal);
        jsMood.put(mood.sad);
        return jsMood.toString();
    }

    public Mood getMoodClassFromJson(String string) {
        Mood mood = new Mood();
        try {
            JSONArray jsMood = new JSONArray(string);
            mood.angry = jsMood.getBoolean(0);
            mood.bored = jsMood.getBoolean(1);
            mood.depressed = jsMood.getBoolean(2);
            mood.emotional = jsMood.getBoolean(3);
            mood.happy = jsMood.getBoolean(4);
            mood.normal = jsMood.getBoolean(5);
            mood.sad = jsMood.getBoolean(6);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mood;
    }
}
