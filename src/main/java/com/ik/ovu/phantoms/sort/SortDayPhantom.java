/*
 * Day-list sorter whose starting SortItem uses Days.getComparator(), so startTask can run once an
 * adapter is set.
 */
package com.ik.ovu.phantoms.sort;

import android.content.Context;

import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SortItem;

public class SortDayPhantom extends AbstractSortPhantom<Days> {

    public SortDayPhantom(Context context) {
        this.context = context;
        currentSort = new SortItem<Days>(Days.getComparator());
    }
}
