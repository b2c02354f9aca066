// Stand-in for ListViewAnimations' com.nhaarman.listviewanimations.appearance
// .StickyListHeadersAdapterDecorator (its StickyListHeaders module): lets a decorated adapter
// (e.g. an AnimationAdapter) serve a StickyListHeadersListView. List calls go through the
// decorators, header calls to the innermost decorated adapter that has headers.
package com.nhaarman.listviewanimations.appearance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyListHeadersAdapterDecorator extends BaseAdapterDecorator implements StickyListHeadersAdapter {
    private final StickyListHeadersAdapter headersAdapter;

    public StickyListHeadersAdapterDecorator(BaseAdapter baseAdapter) {
        super(baseAdapter);
        StickyListHeadersAdapter innermost = null;
        BaseAdapter adapter = baseAdapter;
        while (adapter != null) {
            if (adapter instanceof StickyListHeadersAdapter) {
                innermost = (StickyListHeadersAdapter) adapter;
            }
            adapter = adapter instanceof BaseAdapterDecorator
                    ? ((BaseAdapterDecorator) adapter).getDecoratedBaseAdapter() : null;
        }
        headersAdapter = innermost;
    }

    /**
     * Hands the sticky list's inner ListView down the decorators, so that an AnimationAdapter
     * among them can animate its rows.
     */
    public void setStickyListHeadersListView(StickyListHeadersListView listView) {
        setAbsListView(listView.getWrappedList());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return headersAdapter.getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return headersAdapter.getHeaderId(position);
    }
}
