/*
 * Formatting and conversion helpers. The date-format factories return a new SimpleDateFormat on
 * every call, so callers never share one mutable, non-thread-safe instance. All of them use the
 * default locale except newFormat, which fixes English. The dp/px/sp conversions read display
 * metrics from the resources of PeriodTracker.getInstance(). RandPin and RandPass build random
 * strings with SecureRandom, and round does decimal rounding through a power-of-ten factor.
 */
package com.ik.ovu.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ik.ovu.PeriodTracker;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LightConvertor {
    public static SimpleDateFormat newSimpleDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");

        return dateFormat;
    }

    public static SimpleDateFormat newStatisticFullFormat() {
        // The doubled quote is an escaped literal apostrophe, printed between the short month name
        // and the two-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM''yy");

        return dateFormat;
    }

    public static SimpleDateFormat newShortDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");

        return dateFormat;
    }

    public static SimpleDateFormat newDayFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd");

        return dateFormat;
    }

    public static SimpleDateFormat newDayOfWeekFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");

        return dateFormat;
    }

    public static SimpleDateFormat newMonthFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM");

        return dateFormat;
    }

    public static SimpleDateFormat newHeaderFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");

        return dateFormat;
    }

    public static SimpleDateFormat newFormat() {
        // hh is a 12-hour hour (01–12) with no AM/PM field in the pattern; the output ends with a
        // trailing space and always uses English month names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy hh:mm ",
                Locale.ENGLISH);

        return dateFormat;
    }

    public static float convertDpToPixel(float dp) {
        Resources resources = PeriodTracker.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by the display density, so 16dp at density 2.0 gives 32px.
        float px = dp * metrics.density;
        return px;
    }

    public static float convertPixelsToDp(int px) {
        Resources resources = PeriodTracker.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The int is divided by a float, so the result keeps fractions: 30px at density 1.5 gives
        // 20.0dp, and 25px gives about 16.67dp.
        float dp = px / metrics.density;
        return dp;
    }

    public static float convertPixelsToSp(float px) {
        Resources resources = PeriodTracker.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, so the same px value maps to a
        // different sp when that setting changes.
        float sp = px / (metrics.scaledDensity);
        return sp;
    }
    public static float convertSpToPixels(float sp) {
        Resources resources = PeriodTracker.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = sp * (metrics.scaledDensity);
        return px;
    }
    /**
     * Returns 4 characters, each drawn uniformly from the 10 digits, so leading zeros can occur
     * and the result must be kept as a String.
     */
    public static String RandPin() {
        String a[] = new String[10];
        a[0] = "1";
        a[1] = "2";
        a[2] = "3";
        a[3] = "4";
        a[4] = "5";
        a[5] = "6";
        a[6] = "7";
        a[7] = "8";
        a[8] = "9";
        a[9] = "0";
        String letter = "";
        for (int i = 0; i < 4; i++) {
            letter = letter
                    + a[new SecureRandom().nextInt(a.length)];
        }

        return letter;
    }
    /**
     * Returns 6 characters, each drawn uniformly from 10 digits and 26 lowercase letters; no
     * uppercase characters are produced.
     */
    public static String RandPass() {
        String a[] = new String[36];
        a[0] = "1";
        a[1] = "2";
        a[2] = "3";
        a[3] = "4";
        a[4] = "5";
        a[5] = "6";
        a[6] = "7";
        a[7] = "8";
        a[8] = "9";
        a[9] = "0";
        a[10] = "q";
        a[11] = "w";
        a[12] = "e";
        a[13] = "r";
        a[14] = "t";
        a[15] = "y";
        a[16] = "u";
        a[17] = "i";
        a[18] = "o";
        a[19] = "p";
        a[20] = "a";
        a[21] = "s";
        a[22] = "d";
        a[23] = "f";
        a[24] = "g";
        a[25] = "h";
        a[26] = "j";
        a[27] = "k";
        a[28] = "l";
        a[29] = "z";
        a[30] = "x";
        a[31] = "c";
        a[32] = "v";
        a[33] = "b";
        a[34] = "n";
        a[35] = "m";

        String letter = "";
        for (int i = 0; i < 6; i++) {
            letter = letter
                    + a[new SecureRandom().nextInt(a.length)];
        }
        return letter;
    }
    /**
     * Scales by 10^places, rounds half up with Math.round and scales back. round(1.2367, 2) gives
     * 123.67, which rounds to 124 and returns 1.24.
     */
    public static double round(double value, int places) {
        // Negative places are rejected, because a factor of (long) 10^-n would truncate to 0 and
        // the division would be meaningless.
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
