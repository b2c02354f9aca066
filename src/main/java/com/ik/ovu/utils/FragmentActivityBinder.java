/*
 * Contract for a host that receives a result Bundle and adds fragments, with or without stacking.
 */
package com.ik.ovu.utils;

import android.app.Fragment;
import android.os.Bundle;

public interface FragmentActivityBinder {
	public void onFragmentResult(Bundle resultBundle);

	public void addFragment(Fragment fragment, boolean stacking);
}
