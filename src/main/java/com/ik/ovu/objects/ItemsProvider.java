package com.ik.ovu.objects;

import java.util.List;

/**
 * Contract for a holder of an untyped item list that can replace the list and announce that its
 * contents changed.
 */
public interface ItemsProvider {
    List getItemsList();
    void setItemsList(List lsItems);
    void notifyDataSetChanged();
}
