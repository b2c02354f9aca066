/*
 * Sorts an adapter's items off the UI thread with the current SortItem and writes the sorted copy
 * back. A subclass must set currentSort, and callers must call setAdapter before startTask.
 * startTask cancels any earlier sort and starts a Sorting task, which copies the items when it is
 * built, sorts the copy in the background, and on the UI thread replaces the adapter's list and
 * notifies it. setEnabled(false) makes startTask do nothing.
 */
package com.ik.ovu.phantoms.sort;

import android.content.Context;
import android.os.AsyncTask;

import com.ik.ovu.objects.ItemsProvider;
import com.ik.ovu.objects.SortItem;
import com.ik.ovu.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class AbstractSortPhantom<T> {

    protected SortItem<T> currentSort;
    protected AsyncTask<Void, Void, Void> sortTask;
    public Context context;
    public static final int MIN_ITEMS_COUNT = 3;
    protected ItemsProvider adapter;
    protected boolean isEnabled = true;

    public void startTask() {
        if (adapter == null || getCurrentSort() == null) {
            L.log("sorting", "you must set adapter and define start position first");
            return;
        }
        if(!isEnabled)
            return;
        finishTask();
        // An empty list skips the task but still notifies the adapter; a null list does nothing.
        if (adapter.getItemsList() != null && !adapter.getItemsList().isEmpty())
            sortTask = new Sorting().execute();
        else if (adapter.getItemsList() != null)
            adapter.notifyDataSetChanged();
    }

    protected class Sorting extends AsyncTask<Void, Void, Void> {
        final List<T> items;

        Sorting() {
            super();
            // The copy is taken on the calling thread, so the background sort never touches the
            // adapter's live list.
            items = new ArrayList<>(adapter.getItemsList());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // With a reverse comparator and FILTER_UP, that comparator sorts directly. Otherwise
            // the items are sorted with comparator and, for FILTER_UP, reversed afterwards. For
            // example, with an ascending comparator, [3,1,2] becomes [1,2,3] and then [3,2,1].
            if (getCurrentSort().comparatorReverse == null || getCurrentSort().direction != SortItem.FILTER_UP) {
                try {
                    // An exception from the comparator is only logged, and the items are written
                    // back in whatever order they were left.
                    Collections.sort(items, getCurrentSort().comparator);
                } catch (Exception e) {
                    L.logE(e);
                }

                if (getCurrentSort().direction == SortItem.FILTER_UP)
                    Collections.reverse(items);
            } else {
                Collections.sort(items, getCurrentSort().comparatorReverse);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            adapter.getItemsList().clear();
            adapter.getItemsList().addAll(items);
            adapter.notifyDataSetChanged();
            // The task has finished by now; clearing the field lets a later finishTask skip it.
            if (sortTask != null) {
                sortTask.cancel(true);
                sortTask = null;
            }
            super.onPostExecute(aVoid);
        }
    }


    protected void finishTask() {
        if (sortTask != null) {
            sortTask.cancel(true);
            sortTask = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        finishTask();
        super.finalize();
    }

    public SortItem<T> getCurrentSort() {
        return currentSort;
    }

    public void setAdapter(ItemsProvider adapter) {
        this.adapter = adapter;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
