package com.ik.ovu.views;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A settings screen that is a plain list. The items come from the arguments, either a string-array
 * resource id ("bundle_arrayid") or the strings themselves ("bundle_stringarr"); the choice mode,
 * the checked items and the click handling belong to the CustomItemClick handler.
 */
public class SimpleSettingsList extends ListFragment {

    private CustomItemClick customItemClick;

    public interface CustomItemClick extends Parcelable {
        int getChoiceMode();

        void saveMultiChoiceListViewValues(ListView listView);

        void onListItemClickCustom(ListView listView, View view, int position, long id);

        void setListViewValues(ListView listView);
    }

    public SimpleSettingsList() {
    }

    public void setCustomItemClick(CustomItemClick customItemClick) {
        this.customItemClick = customItemClick;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the handler saved in onSaveInstanceState after the fragment is recreated.
        if (savedInstanceState != null) {
            customItemClick = savedInstanceState.getParcelable("listener");
        }

        Bundle args = getArguments();
        String[] items;
        if (args.containsKey("bundle_stringarr")) {
            items = args.getStringArray("bundle_stringarr");
        } else {
            items = getResources().getStringArray(args.getInt("bundle_arrayid"));
        }

        int choiceMode = customItemClick.getChoiceMode();
        int itemLayout;
        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            itemLayout = android.R.layout.simple_list_item_single_choice;
        } else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            itemLayout = android.R.layout.simple_list_item_multiple_choice;
        } else {
            itemLayout = android.R.layout.simple_list_item_1;
        }
        ListView listView = getListView();
        listView.setChoiceMode(choiceMode);
        setListAdapter(new ArrayAdapter<String>(getActivity(), itemLayout, items));
        // The checked items are set only once the adapter holds the rows.
        customItemClick.setListViewValues(listView);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        customItemClick.onListItemClickCustom(l, v, position, id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("listener", customItemClick);
    }

    /**
     * A multiple-choice list saves its checked items when the screen is left, before the host
     * refreshes the values it shows.
     */
    @Override
    public void onStop() {
        customItemClick.saveMultiChoiceListViewValues(getListView());
        super.onStop();
    }
}
