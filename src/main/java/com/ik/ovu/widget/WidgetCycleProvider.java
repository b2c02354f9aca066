/*
 * Fills every placed cycle widget with either cycle progress or pregnancy progress, chosen by the
 * setup's pregnancyMode flag, and makes a tap open StartActivity as a launcher start. Outside
 * pregnancy it finds today's position in the period list from PeriodHelper and shows that day
 * number, today's type in its note colour and the days remaining. In pregnancy mode it shows the
 * 1-based week, a pregnancy label and the days to or past the childbirth date. Nothing is drawn
 * until a setup exists.
 */
package com.ik.ovu.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.R;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.objects.Days;
import com.ik.ovu.utils.LocaleController;

import java.util.Calendar;
import java.util.List;

public class WidgetCycleProvider extends MyWidgetProvider {

    /**
     * Runs onUpdate on a fresh instance, which holds no state, so app code can refresh every
     * placed widget of this provider without a system broadcast; skipped when none are placed.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetCycleProvider.class));
        if (appWidgetIds.length > 0)
            new WidgetCycleProvider().onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Without a setup there is nothing to show, so the widgets are left with their previous
        // views.
        if (PeriodHelper.getSetup() == null)
            return;
        if(!PeriodHelper.getSetup().pregnancyMode) {
            List<Days> period = PeriodHelper.getPeriod();
            Days today = PeriodHelper.getDay(PeriodHelper.getTodayUTC());
            // An empty period triggers day initialisation, then today is re-read and the period
            // comes from getPeriodForWidget. A period of another cycle (the day selected in
            // StartActivity lies elsewhere) is replaced by today's cycle too.
            if (period.isEmpty()) {
                PeriodHelper.firstInitDays();
                today = PeriodHelper.getDay(PeriodHelper.getTodayUTC());
                period = PeriodHelper.getPeriodForWidget(today);
            } else if (!period.contains(today)) {
                period = PeriodHelper.getPeriodForWidget(today);
            }
            String daysLeftText;
            // currentDay stays 1 if today is not found in the period; lastDay ends as the count of
            // non-null days.
            int currentDay = 1;
            int lastDay = 0;
            if (period != null && !period.isEmpty()) {
                // Null entries are skipped and not counted, so positions are 1-based among real
                // days. Example: 28 non-null days with today as the 11th gives currentDay 11 and
                // lastDay 28.
                for (Days day : period) {
                    if (day != null) {
                        lastDay++;
                        if (day.dateNow == today.dateNow) {
                            currentDay = lastDay;
                        }
                    }
                }
            }
            // The count includes today: with currentDay 11 and lastDay 28 this is 28 - 11 + 1 =
            // 18, and an empty period gives 0 - 1 + 1 = 0.
            daysLeftText = LocaleController.getLocaleDaysLeft(lastDay - currentDay + 1);
            for (int appWidgetId : appWidgetIds) {
                RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_cycle_layout);
                v.setTextViewText(R.id.period_num, "" + currentDay);
                v.setTextViewText(R.id.day_type, today.getType());
                v.setTextColor(R.id.day_type, today.getNoteColor());
                v.setTextViewText(R.id.days_left, daysLeftText);
                // The same layout serves pregnancy mode, which makes the weeks label visible, so
                // cycle mode hides it explicitly.
                v.setViewVisibility(R.id.weeks, View.GONE);

                Intent intent = new Intent(context, StartActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Request code 0 and no flags; both modes build an equal intent, so they share one
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                v.setOnClickPendingIntent(R.id.widget_main, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetId, v);
            }
        }else{
            // Only the first character of the weeks string is kept, as a short unit label beside
            // the week number.
            String weeksText = context.getResources().getString(R.string.weeks).substring(0, 1);
            String pregText = context.getResources().getString(R.string.pregnancy);
            long endDays = PeriodHelper.millisToDays(PeriodHelper.getSetup().childbirthDate.getTime());
            long startDays = PeriodHelper.millisToDays(PeriodHelper.getSetup().pregnancyDate.getTime());
            // Whole weeks since the pregnancy date by integer division, shown plus one so the
            // first week reads 1. Example: 20 days in gives 20 / 7 = 2, shown as week 3.
            int currentWeek = (int)(PeriodHelper.millisToDays(Calendar.getInstance())-startDays)/7;
            // Positive before the childbirth date, zero on it and negative after it; the branches
            // below pick the wording, using the absolute value once overdue. Example: 5 days past
            // gives -5 and the delay text with 5 days.
            int dayLeft = (int)(endDays - PeriodHelper.millisToDays(Calendar.getInstance()));
            String leftday;
            if (dayLeft > 0){
                leftday = LocaleController.getLocaleDays(dayLeft) + " " + context.getResources().getString(R.string.to_baby);
            }else if(dayLeft == 0) {
                leftday = context.getResources().getString(R.string.birth_date_today);
            }else{
                leftday = LocaleController.getLocaleDays(Math.abs(dayLeft))+ " " + context.getResources().getString(R.string.birth_date_delay);
            }

            for (int appWidgetId:appWidgetIds) {
                RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_cycle_layout);
                v.setTextViewText(R.id.period_num, "" +(currentWeek+1));
                v.setTextViewText(R.id.day_type, pregText);
                v.setTextColor(R.id.day_type, context.getResources().getColor(R.color.brownish_grey));
                v.setTextViewText(R.id.days_left, leftday);
                // Made visible here to undo the GONE that cycle mode sets on the same view.
                v.setViewVisibility(R.id.weeks, View.VISIBLE);
                v.setTextViewText(R.id.weeks, weeksText);

                Intent intent = new Intent(context, StartActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                v.setOnClickPendingIntent(R.id.widget_main, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetId, v);
            }

        }
    }

}
