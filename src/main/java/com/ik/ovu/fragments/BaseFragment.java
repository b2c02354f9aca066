/*
 * Base for the app's fragments: it looks up the host activity as a FragmentActivityBinder and,
 * when the fragment detaches, hands the fragment's arguments bundle back to that binder, tagged
 * with the fragment's class name. On attach it resets isFirstRun and asks the activity to rebuild
 * its options menu.
 */
package com.ik.ovu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ik.ovu.utils.FragmentActivityBinder;

public abstract class BaseFragment extends Fragment {

    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String ADDITIONAL_KEY = "ADDITIONAL_KEY";
    protected boolean isFirstRun = true;

    /**
     * Returns null when the fragment has no activity or the host does not implement
     * FragmentActivityBinder.
     */
    public FragmentActivityBinder getFragmentActivityBinder() {
        FragmentActivity activity = getActivity();

        if (activity instanceof FragmentActivityBinder) {

            return (FragmentActivityBinder) activity;
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        isFirstRun = true;
        super.onAttach(activity);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDetach() {
        FragmentActivityBinder binder = getFragmentActivityBinder();
        if (binder != null) {
            Bundle bundle = getArguments();
            // A fragment without arguments still reaches the binder, with a null bundle and no
            // class name.
            if (bundle != null) {
                bundle.putString(CLASS_NAME, getClass().getName());
            }
            binder.onFragmentResult(bundle);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * By default the back press is reported as not handled; subclasses may override to consume it.
     */
    public boolean onBackPressed() {
        return false;
    }


}
