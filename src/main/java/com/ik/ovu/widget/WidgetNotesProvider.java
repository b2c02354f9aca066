/*
 * Fills every placed notes widget with shortcut buttons that open StartActivity on a chosen note
 * category, each intent carrying the APPWIDGET_OPEN_NOTE action and one NOTE_* value under
 * NOTE_TYPE. Which buttons show depends on the setup and today's day type: pills only with
 * hormonal contraception outside pregnancy mode, mucus only off period days, and symptoms only
 * when one of those is hidden. updateAllWidgets refreshes all placed instances on demand, and
 * nothing is drawn until a setup exists.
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

public class WidgetNotesProvider extends MyWidgetProvider {


    /**
     * Action marking each button intent as a note shortcut, distinct from the launcher start used
     * by the cycle widget.
     */
    public static final String APPWIDGET_OPEN_NOTE = "appwidget_open_note";
    /**
     * Extra key whose value is one of the seven NOTE_* category strings below.
     */
    public static final String NOTE_TYPE = "note_type";
    public static final String NOTE_PILLS = "note_pills";
    public static final String NOTE_SEX = "note_sex";
    public static final String NOTE_FLOW = "note_flow";
    public static final String NOTE_MOOD = "note_mood";
    public static final String NOTE_TEMPERATURE = "note_temperature";
    public static final String NOTE_MUCUS = "note_mucus";
    public static final String NOTE_SYMPTOMS = "note_symptoms";

    /**
     * Calls onUpdate directly on a fresh, stateless instance with all placed ids; skipped when
     * none exist.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetNotesProvider.class));
        if (appWidgetIds.length > 0)
            new WidgetNotesProvider().onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(PeriodHelper.getSetup() == null)
            return;

//      Начальное значение кол-во элементов, которые не показываются.
        int hidden = 0;

        // If today's day has not been created yet, days are initialised first and today is read
        // again.
        Days today = PeriodHelper.getDay(PeriodHelper.getTodayUTC());
        if (today == null) {
            PeriodHelper.firstInitDays();
            today = PeriodHelper.getDay(PeriodHelper.getTodayUTC());
        }
        // hidden is declared outside this loop, so counts from earlier widget ids carry into later
        // ones in the same call.
        for (int appWidgetId: appWidgetIds) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_notes_layout);
//            Таблетки
            if(PeriodHelper.getSetup().hormonalContraception > 0) {
                // Pregnancy mode hides the pills button even when hormonal contraception is set.
                if(PeriodHelper.getSetup().pregnancyMode){
                    v.setViewVisibility(R.id.wg_pills, View.GONE);
                    hidden ++;
                }else{
                    v.setViewVisibility(R.id.wg_pills, View.VISIBLE);
                }
            }else {
                // Each button hidden here adds one to hidden, which decides the symptoms button
                // below.
                v.setViewVisibility(R.id.wg_pills,View.GONE);
                hidden ++;
            }
//            Слизь
            if (today.dayType != Days.DayType.PERIOD) {
                // Mucus is offered on any day except those typed PERIOD.
                v.setViewVisibility(R.id.wg_mucus, View.VISIBLE);
            } else {
                v.setViewVisibility(R.id.wg_mucus, View.GONE);
                hidden ++;
            }

            // Symptoms shows only when pills or mucus is hidden and is removed when both are
            // visible. Example: contraception off on a period day gives hidden 2, so symptoms
            // appears.
            if(hidden == 0){
                v.setViewVisibility(R.id.wg_symptoms, View.GONE);
            }else {
                v.setViewVisibility(R.id.wg_symptoms, View.VISIBLE);
            }

//            Заносится первое значение кнопки таблеток
            Intent notesStart = new Intent(context, StartActivity.class);
            // Every button is wired even when hidden, so changing visibility needs no change to
            // the intents.
            notesStart.putExtra(NOTE_TYPE, NOTE_PILLS);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            // Request codes 0 to 6 differ per button because PendingIntents with the same
            // component and action match regardless of extras; a shared code with flags 0 would
            // return the first one, making every button open pills.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_pills, pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_SEX);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 1, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_sex, pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_FLOW);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 2, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_flow,pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_MOOD);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 3, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_mood,pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_TEMPERATURE);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 4, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_temperature,pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_MUCUS);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 5, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_mucus,pendingIntent);

            notesStart = new Intent(context, StartActivity.class);
            notesStart.putExtra(NOTE_TYPE, NOTE_SYMPTOMS);
            notesStart.setAction(APPWIDGET_OPEN_NOTE);
            pendingIntent = PendingIntent.getActivity(context, 6, notesStart, 0);
            v.setOnClickPendingIntent(R.id.wg_symptoms,pendingIntent);

            // The full RemoteViews replaces this widget's previous view, so every visibility and
            // click target must be set on each update.
            appWidgetManager.updateAppWidget(appWidgetId, v);
        }
    }
}
