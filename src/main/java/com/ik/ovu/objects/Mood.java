/*
 * Keeps seven independent mood flags. It turns the set flags into one comma-separated line of
 * localized labels and reports when no flag is set.
 */
package com.ik.ovu.objects;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;

public class Mood {

    public boolean sad = false;
    public boolean normal = false;
    public boolean happy = false;
    public boolean emotional = false;
    public boolean depressed = false;
    public boolean bored = false;
    public boolean angry = false;

    public Mood() {
    }

    /**
     * Labels are added in the fixed order angry, bored, depressed, emotional, happy, normal, sad,
     * each followed by ", ". The last two characters are then cut, so with angry and sad set the
     * result is the angry label, ", ", then the sad label.
     */
    public String getStringMood() {
        String mood = "";
        if (angry) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_angry) + ", ";
        }
        if (bored) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_bored) + ", ";
        }
        if (depressed) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_depressed) + ", ";
        }
        if (emotional) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_emotional) + ", ";
        }
        if (happy) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_happy) + ", ";
        }
        if (normal) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_normal) + ", ";
        }
        if (sad) {
            mood += PeriodTracker.getInstance().getResources().getString(R.string.mood_sad) + ", ";
        }
        // When no flag is set, the empty string is returned unchanged, which also avoids taking a
        // substring of negative length.
        if (mood.length() > 0) {
            mood = mood.substring(0, mood.length() - 2);
        } else {
            return mood;
        }
        return mood;
    }

    /**
     * Returns true only when all seven flags are false.
     */
    public boolean isEmpty() {
        if (!angry && !bored && !depressed && !emotional && !happy && !normal && !sad) {
            return true;
        } else {
            return false;
        }
    }
}
