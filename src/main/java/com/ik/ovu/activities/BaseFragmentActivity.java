/*
 * Base activity that applies the locale and theme, installs a custom action bar view and, on
 * Lollipop and later, colours the system bars from the theme. It asks for a PIN when the same
 * activity resumes after its own pause: onPause records the class name, and onResume shows the PIN
 * dialog only when the recorded name matches, unless a localization, theme or social-change flag
 * is pending, in which case those flags are cleared instead. It also has helpers for info dialogs,
 * toasts and media path lookup.
 */
package com.ik.ovu.activities;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.dialogs.InfoDialog;
import com.ik.ovu.dialogs.PinDialog;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.views.ProTextView;

public abstract class BaseFragmentActivity extends AppCompatActivity {
	/**
	 * Created once in onCreate and reused by showPinDialog on every resume that needs it.
	 */
	protected PinDialog dialog;
	private static boolean showPinDialog = false;
	/**
	 * Read from settings when the instance is constructed, so a later change of colour scheme does
	 * not affect an activity that already exists.
	 */
	public int myTheme = SettingsDataHelper.getColorScheme();
	private CharSequence mTitle;
	private Toast toast;
	protected ProTextView titleTextView;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the action bar is set up, so the views below use the locale and theme it
		// applies.
		LocaleController.onActivityCreateSetTheme(this);

		// Custom action bar
		LayoutInflater inflater = getLayoutInflater();
		View customView = inflater.inflate(R.layout.actionbar_custom_view, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

		getSupportActionBar().setCustomView(customView, params);

		// Only the custom view's title_main text view is kept; setTitle writes to the action bar
		// title.
		titleTextView = (ProTextView) getSupportActionBar().getCustomView().findViewById(R.id.title_main);

		dialog = new PinDialog(this, android.R.style.Theme_Light, true, null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Create a TypedValue reference
			TypedValue typedValue = new TypedValue();
			// Resolve the theme's status bar color
			getTheme().resolveAttribute(R.attr.statusBarColor, typedValue, true);
			int color = ContextCompat.getColor(this, typedValue.resourceId);
			window.setStatusBarColor(color);
			window.setNavigationBarColor(color);
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;

		getSupportActionBar().setTitle(mTitle);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	protected void showPinDialog() {
		// If the dialog is already showing, only its state is saved, so no second show happens;
		// otherwise it is shown only when a PIN is enabled in settings.
		if (dialog.isShowing()) {
			dialog.onSaveInstanceState();
		} else {
			if (SettingsDataHelper.isPinEnabled()) {
				dialog.show();
				dialog.onSaveInstanceState();
			}

		}
	}

	public void showInfoDialogFromExtra(String message) {
		InfoDialog infoDialog = new InfoDialog(this, message);
		infoDialog.show();
	}

	public void showInfoDialog(String message) {
		InfoDialog infoDialog = new InfoDialog(this, message);
		infoDialog.show();
	}

	public void showInfoDialog(int message) {
		showInfoDialog(getString(message));
	}

	/**
	 * Returns null for a null uri. Otherwise it returns the DATA column of the first row, or the
	 * uri's own path when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return uri.getPath();
	}

	// Pin code support
	@Override
	protected void onResume() {
		// Example: going from A to B records A when A pauses, so B's resume finds no match and
		// shows no PIN. Sending A to the background and back records A and then matches A, so the
		// PIN is shown.
		if (PeriodTracker.getInstance().getActivityName().equals(this.getClass().getName())) {
			// Show PinDialog only if user didn't change settings on this Activity
			if (PeriodTracker.isLocalizationChange() || PeriodTracker.isThemeChange() || PeriodTracker.isSocialChange()) {
				// The localization and theme flags are cleared only when the resuming activity is
				// not SettingsActivity, so they stay set until another activity resumes; the
				// social flag is always cleared.
				if (PeriodTracker.isLocalizationChange() &&
						!PeriodTracker.getInstance().getActivityName().equals(SettingsActivity.class.getName())) {
					PeriodTracker.toggleLocalizationChange();
				}
				if (PeriodTracker.isThemeChange() &&
						!PeriodTracker.getInstance().getActivityName().equals(SettingsActivity.class.getName())) {
					PeriodTracker.clearThemeChange();
				}
				if (PeriodTracker.isSocialChange()) {
					PeriodTracker.setIsSocialChange(false);
				}
			} else {
				showPinDialog();
			}
		}

		super.onResume();

	}

	@Override
	protected void onPause() {
		// Records this class so the next onResume can tell whether the same activity is coming
		// back.
		PeriodTracker.getInstance().setActivityName(this.getClass().getName());
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void showToast(int res, int duration) {
		// Cancels the previous toast before showing a new one, so toasts replace each other
		// instead of queueing.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, getResources().getString(res), duration);
		toast.show();
	}

	public void showToast(String message, int duration) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, message, duration);
		toast.show();
	}

}
