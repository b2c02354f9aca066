/*
 * Static helpers around one SharedPreferences file, named after the package and opened in private
 * mode, plus network, MD5, email and time-format utilities. Most of the code drives a review
 * prompt: setDateReview seeds a start time and a threshold of three opens, setCountOpenApp counts
 * launches, and canShowReview combines the stored time, the open count, the in-memory
 * countReviewDialog counter and reviewTime. setReviewShown stamps reviewTime and stores the
 * ignored flag. Every preference write here goes through commit(), which writes synchronously on
 * the calling thread.
 */
package com.ik.ovu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.purchase.util.RandomString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final int MAX_IMAGE_WIDTH_OR_HEIGHT = 410;
    /**
     * Keys into the shared preferences file; changing a value orphans data already stored under
     * the old key.
     */
    public static final String USERIDPREF = "uid";
    public static final String DEVELOPER_PAYLOAD = "developer_payload";
    public static final String SHOW_REVIEW_DIALOG = "show_review_dialog";
    public static final String OPEN_APP = "open_app";
    public static final String MAX_OPEN_APP = "max_open_app";
    public static final String IS_FIRST_START = "is_first_start";
    public static final String TIME_REVIEW = "time_review";
    public static final String REVIEW_IGNORED = "ignored";

    /**
     * Cache of the SHOW_REVIEW_DIALOG preference; null means not yet read, so getShowReview loads
     * it once and setShowReviewDialog keeps it in step with storage.
     */
    private static Boolean showReviewDialog;

    /**
     * Must reach 10 before canShowReview can return true; it is held only in memory, so it
     * restarts at 0 in each new process.
     */
    public static int countReviewDialog = 0;
    /**
     * Time the review was first marked shown in this process; canShowReview allows the prompt only
     * within 30 minutes after it, and being static it is lost when the process ends.
     */
    public static Calendar reviewTime;

    public static boolean isNetworkAvailable() {
        // Returns false rather than throwing when the connectivity service is absent.
        ConnectivityManager connectivityManager = (ConnectivityManager)  PeriodTracker.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // An active network must be connected and available; one still connecting fails the
        // isConnected check below.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
            return false;
        } else if (!activeNetworkInfo.isConnected()) {
            return false;
        } else if (!activeNetworkInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    public static Boolean getShowReview(){
        if(showReviewDialog == null){
            // Defaults to true when the key was never written.
            showReviewDialog = PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE).getBoolean(SHOW_REVIEW_DIALOG, true);
        }
        return showReviewDialog;
    }

    public static void setShowReviewDialog(Boolean showDialog){
        showReviewDialog = showDialog;
        PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(SHOW_REVIEW_DIALOG, showDialog).commit();
    }

    public static  void setCountOpenApp(){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // Read, increment, write with no locking: a stored 2 becomes 3, which meets the default
        // threshold of 3 in canShowReview.
        int countOpenApp = prefs.getInt(OPEN_APP, 0);
        countOpenApp++;
        prefs.edit().putInt(OPEN_APP, countOpenApp).commit();
    }

    public static  void setCountOpenApp(int count){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putInt(OPEN_APP, count).commit();
    }

    public static void setMaxCountOpen(int count){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putInt(MAX_OPEN_APP, count).commit();
    }



    public static void setDateReview(Calendar calendar, boolean updatedCalendar){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // IS_FIRST_START flips to false on the first call, so the review time and the threshold of
        // 3 opens are seeded only once; later calls change the time only when updatedCalendar is
        // true.
        boolean isFirstStart = prefs.getBoolean(IS_FIRST_START, true);
        if(isFirstStart){
            prefs.edit().putBoolean(IS_FIRST_START, false).commit();
            prefs.edit().putLong(TIME_REVIEW, calendar.getTimeInMillis()).commit();
            setMaxCountOpen(3);
        }
        if(updatedCalendar){
            prefs.edit().putLong(TIME_REVIEW, calendar.getTimeInMillis()).commit();
        }
    }

    /**
     * Stamps reviewTime only on the first call per process, so repeated calls do not push the
     * 30-minute window forward.
     */
    public static void setReviewShown(){
        if(reviewTime == null){
            reviewTime = Calendar.getInstance();
        }
        setReviewIgnored(true);
    }

    public static boolean getReviewIgnored(){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(REVIEW_IGNORED, false);
    }

    public static void setReviewIgnored(boolean isShown){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(REVIEW_IGNORED, isShown).commit();
    }

    /**
     * Requires all of: now after the stored review time, which defaults to the read time when
     * unset; at least maxOpenApp opens, default 3; and countReviewDialog of 10 or more.
     */
    public static boolean canShowReview(){
        SharedPreferences prefs =  PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        Calendar calendarReview = Calendar.getInstance();
        calendarReview.setTimeInMillis(prefs.getLong(TIME_REVIEW, Calendar.getInstance().getTimeInMillis()));
        int openApp = prefs.getInt(OPEN_APP, 0);
        int maxOpenApp = prefs.getInt(MAX_OPEN_APP, 3);
        L.log("calendarReview", calendarReview.getTime());
        L.log("openApp = " + openApp, "maxOpenApp = " + maxOpenApp);
        L.log("countReviewDialog",countReviewDialog);
        if(Calendar.getInstance().after(calendarReview) && openApp >= maxOpenApp && countReviewDialog >= 10){
            // With no reviewTime yet the prompt may show; after setReviewShown it stays allowed
            // only until reviewTime plus 30 minutes, so stamped at 10:00 it is allowed up to 10:30
            // and refused after.
            if(reviewTime == null){
                L.log("reviewTime", null);
                return true;
            } else {
                Calendar temp = (Calendar) reviewTime.clone();
                temp.add(Calendar.MINUTE, 30);
                L.log("temp", temp.getTime());
                if(temp.after(Calendar.getInstance())){
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    public static boolean isValidEmail(String target) {
        String pattern = ".+@.+\\.[a-z]+";
        Pattern emailPattern = Pattern.compile(pattern);
        Matcher matcher = emailPattern.matcher(target);
        return matcher.matches();
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns signed bytes into 0..255, so -1 becomes ff, and the loop
                // pads single digits such as a to 0a, giving 32 hex characters for the 16-byte
                // digest.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, yielding an empty string instead of a hash.
        return "";
    }

    public static void cacheUser(String user_id) {
        SharedPreferences prefs = PeriodTracker.getInstance().getSharedPreferences(
                PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(USERIDPREF, user_id);
        edit.commit();
    }

    public static void saveDeveloperPayload(String payload) {

        SharedPreferences prefs = PeriodTracker.getInstance().getSharedPreferences(
                PeriodTracker.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // A payload is stored only while none, or an empty one, is stored, so the first non-empty
        // value sticks and later calls leave it unchanged.
        String payload_prefs = prefs.getString(DEVELOPER_PAYLOAD, "");
        if(TextUtils.isEmpty(payload_prefs)){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(DEVELOPER_PAYLOAD, payload);
            edit.commit();
        }



    }

    public String createDeveloperPayload() {
        RandomString sn2 = new RandomString(36);
        System.out.println("RandomString>>>>" + sn2.nextString());
        return sn2.nextString();
    }

    public static String getFormatedTime(int hour, int minute) {
        DateFormat format = new SimpleDateFormat("hh:mm aa");
        DateFormat format24 = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        // Only hour, minute and second are set on today's date and the patterns omit the date; 13
        // and 5 give 13:05 in 24-hour mode, else 01:05 with the locale's PM marker.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        Date time = calendar.getTime();
        if (time != null) {
            // The pattern is chosen from the device's 24-hour setting at each call.
            return android.text.format.DateFormat.is24HourFormat(PeriodTracker.getInstance()) ? format24.format(time) : format.format(time);
        }
        return "";
    }

}
