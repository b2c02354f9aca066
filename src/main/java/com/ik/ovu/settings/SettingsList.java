/*
 * Settings list fragment built from either a resource array id or a string array, stored in its
 * arguments under separate keys, with a click handler attached to the instance. When it stops, it
 * asks the hosting activity to refresh the displayed settings values.
 */
package com.ik.ovu.settings;

import android.os.Bundle;

import com.ik.ovu.activities.SettingsActivity;
import com.ik.ovu.views.SimpleSettingsList;

public class SettingsList extends SimpleSettingsList {

    public static SettingsList newInstance(int arrayID, CustomItemClick customItemClick) {
        SettingsList settingsListFragment = new SettingsList();
        Bundle args = new Bundle();
        args.putInt("bundle_arrayid", arrayID);
        settingsListFragment.setArguments(args);
        settingsListFragment.setCustomItemClick(customItemClick);
        return settingsListFragment;
    }

    public static SettingsList newInstance(String[] items, CustomItemClick customItemClick) {
        SettingsList settingsListFragment = new SettingsList();
        Bundle args = new Bundle();
        args.putStringArray("bundle_stringarr", items);
        settingsListFragment.setArguments(args);
        settingsListFragment.setCustomItemClick(customItemClick);
        return settingsListFragment;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Requires the host to be a SettingsActivity; any other host makes the cast below throw.
        super.onStop();
        ((SettingsActivity)getActivity()).updateSettingsUIValues();
    }
}
