/*
 * Filters a list of Days on a background thread by a text query and puts the matches into the
 * adapter. startTask cancels any earlier search, then an AsyncTask checks each day's fields in a
 * fixed order against the lowercased query: type, sex, flow, mucus, symptoms, mood, note and
 * temperature. Once a field matches, the later checks for that day are skipped. Matched days are
 * tagged with the query and collected. On the UI thread, onPostExecute replaces the adapter's
 * items and runs the optional callback. The days list is the caller's own list, read from the
 * background thread.
 */
package com.ik.ovu.phantoms;

import android.app.Activity;
import android.os.AsyncTask;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.adapters.DaysAdapter;
import com.ik.ovu.objects.Days;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LightConvertor;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DaySearchPhantom {
    /**
     * Latest search task. finishTask cancels it, and a cancelled AsyncTask does not call
     * onPostExecute, so only the most recent search can publish its results.
     */
    protected AsyncTask asyncTask;
    protected DaysAdapter adapter;
    protected List<Days> days = new ArrayList<>();
    private boolean temperatureSettings;

    public DaySearchPhantom(DaysAdapter adapter, List<Days> days) {
        this.adapter = adapter;
        this.days = days;
        // The temperature unit is read once, here, so a change of the "units" setting takes effect
        // only for a new instance.
        temperatureSettings = SettingsDataHelper.getData("units") > 0;
    }

    public void startTask(final Runnable run, String query, Activity context, final StickyListHeadersListView listView) {
        // With no adapter or no days, nothing is searched and the adapter's items stay as they
        // were. A null days list throws here.
        if (adapter == null || days.isEmpty())
            return;
        // Cancelling first keeps a slower, earlier query from overwriting the results of this one.
        finishTask();
        asyncTask = new AsyncTask<String, Void, Void>() {
            // Matches go into a separate list so the adapter's list is changed only on the UI
            // thread.
            final List<Days> newItems = new ArrayList<>();

            @Override
            protected Void doInBackground(String[] params) {
                String searchNext;
                // The query is lowercased once and each candidate text is lowercased too, so
                // matching ignores case.
                String text = params[0].toLowerCase();

                for (Days day : days) {
                    // searchNext is used only as a found flag; each later check runs only while it
                    // is still empty.
                    searchNext = "";

                    if (day.getTypeForList().toLowerCase().contains(text))
                        searchNext = day.getTypeForList();

                    if (searchNext.isEmpty()) {
                        // The text checked comes from getNoteItem with the localized label and the
                        // value. The NONE condition keeps a day with no sex recorded from
                        // matching.
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.sex), day.sex.getName()).toLowerCase().contains(text)
                                && day.sex != Days.SexType.NONE)
                            searchNext = day.sex.getName();
                    }
                    if (searchNext.isEmpty()) {
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.flow), day.flow.getName()).toLowerCase().contains(text)
                                && day.flow != Days.FlowType.NONE)
                            searchNext = day.flow.getName();
                    }
                    if (searchNext.isEmpty()) {
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.mucus), day.mucus.getName()).toLowerCase().contains(text)
                                && day.mucus != Days.MucusType.NONE)
                            searchNext = day.mucus.getName();
                    }
                    if (searchNext.isEmpty()) {
                        // Symptoms must be non-empty, the same rule the NONE checks apply above.
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.symptoms), day.getSymptomsString()).toLowerCase().contains(text)
                                && !day.getSymptomsString().isEmpty())
                            searchNext = day.getSymptomsString();
                    }
                    if (searchNext.isEmpty()) {
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.mood), day.mood.getStringMood()).toLowerCase().contains(text)
                                && !day.mood.isEmpty())
                            searchNext = day.mood.getStringMood();
                    }
                    if (searchNext.isEmpty()) {
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.notes), day.note).toLowerCase().contains(text)
                                && !day.note.isEmpty())
                            searchNext = day.note;
                    }
                    String temperature;
                    if (searchNext.isEmpty()) {
                        if (temperatureSettings) {
                            // Values are rounded to one decimal as the list rounds them (DaysAdapter).
                            // For example, 36.15 becomes "36.2", and 35 in Fahrenheit becomes "95.0".
                            temperature = "" + LightConvertor.round((9d * day.temperature) / 5 + 32, 1);
                        } else {
                            temperature = "" + LightConvertor.round(day.temperature, 1);
                        }
                        // The condition day.temperature > 0 keeps days whose temperature is zero
                        // or below from matching in either unit.
                        if (day.getNoteItem(PeriodTracker.getInstance().getResources().getString(R.string.temperature), temperature)
                                .toLowerCase().contains(text)
                                && day.temperature > 0)
                            searchNext = temperature;
                    }
                    if (!searchNext.isEmpty()) {
                        // Stores the lowercased query, not the matched text, on the Days object
                        // itself, so every holder of that instance sees it.
                        day.setSearchText(text);
                        newItems.add(day);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Replaces the adapter's list in place without notifying the adapter; run is the
                // hook for refreshing the view afterwards.
                adapter.getItemsList().clear();
                adapter.getItemsList().addAll(newItems);
                if (run != null)
                    run.run();
                super.onPostExecute(aVoid);
            }
        }.execute(query);
    }


    /**
     * cancel(true) may interrupt the worker thread. The search loop never checks isCancelled and
     * may finish its pass, but its results are dropped.
     */
    protected void finishTask() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    /**
     * Cancels a search that is still referenced when the garbage collector finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable {
        finishTask();
        super.finalize();
    }
}
