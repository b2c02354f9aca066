/*
 * Welcome screen for the first run. onCreate decides whether to go straight to StartActivity and
 * whether to offer AccountActivity, based on the "no_longer_offer" and "no_offer_account"
 * preferences, the current user and the stored setup. When it stays, it shows a two-word title, a
 * tutorial dialog while "no_longer_offer" is unset, and a button that opens SetupCycleFragment.
 * onResume skips to StartActivity once the current user has a setup id and a setup exists, and
 * saves "no_longer_offer".
 */
package com.ik.ovu.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.dialogs.TutorialDialog;
import com.ik.ovu.fragments.SetupCycleFragment;
import com.ik.ovu.utils.BusProvider;

public class WelcomeActivity extends BaseFragmentActivity {

    View btn_set_cycle;
    private TutorialDialog mInfoDialog;

    /**
     * One fragment instance for the screen's lifetime, so addFragment's isAdded check stops
     * repeated taps from adding it twice.
     */
    private final Fragment setupFragment = new SetupCycleFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);

        // "no_longer_offer" set: with a current user, go to StartActivity; else with a stored
        // setup, go to StartActivity and maybe AccountActivity; otherwise stay here.
        // AccountActivity is offered unless "no_offer_account" is set.
        if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_longer_offer", false)) {
            if (!PeriodTracker.getCurrentUser().isEmpty()) {
                Intent i = new Intent(getBaseContext(), StartActivity.class);
                startActivity(i);
                finish();
            } else if (PeriodHelper.getSetup() != null) {
                Intent i = new Intent(getBaseContext(), StartActivity.class);
                startActivity(i);
                if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_offer_account", false)){
                    i = new Intent(getBaseContext(), AccountActivity.class);
                    startActivity(i);
                }
                finish();
            } else {
                if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_offer_account", false)){
                    Intent i = new Intent(getBaseContext(), AccountActivity.class);
                    startActivity(i);
                }
            }
        } else {
            if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_offer_account", false)){
                Intent i = new Intent(getBaseContext(), AccountActivity.class);
                startActivity(i);
            }
        }
        // finish() does not end onCreate, so the layout and title are still built on the branches
        // that leave.
        setContentView(R.layout.activity_welcome);
        getSupportActionBar().hide();
        if (!getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("no_longer_offer", false)) {
            mInfoDialog = new TutorialDialog(WelcomeActivity.this, new TutorialDialog.WelcomeListener() {
                @Override
                public void onSet(boolean checked) {
                    // A checked confirmation leaves the user here. An unchecked one saves the flag
                    // with a synchronous commit and moves on to StartActivity.
                    if (!checked) {
                        // The application's preferences file has the same package-name key as the
                        // one read in onCreate, so the flag is seen on the next launch.
                        SharedPreferences sharedPreferences = PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), PeriodTracker.getInstance().MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("no_longer_offer", true);
                        editor.commit();
                        Intent i = new Intent(WelcomeActivity.this, StartActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            });
            mInfoDialog.show();
        }

        TextView titleHelloWelcome =(TextView) findViewById(R.id.title_hello);
        Spannable spanTitle = new SpannableString(getString(R.string.welcome_hello).toUpperCase() +" "+getString(R.string.welcome_welcome).toUpperCase());
        // Colours from the end of "hello" to the end, so the space and the welcome word are grey.
        // For example, "Hello" and "Welcome" give the span 5–13.
        spanTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#4d4d4d")), getString(R.string.welcome_hello).length(), (getString(R.string.welcome_hello)+ " "+ getString(R.string.welcome_welcome)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleHelloWelcome.setText(spanTitle);
        btn_set_cycle = findViewById(R.id.setup);
        btn_set_cycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(setupFragment);
            }
        });
    }

    public void addFragment(Fragment fragment) {
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_content, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so a user who finishes setup in the fragment moves on as
        // soon as this screen resumes.
        if (!PeriodTracker.getCurrentUser().isEmpty() && PeriodTracker.getCurrentUser().setupId != null
                && PeriodHelper.getSetup() != null) {
            SharedPreferences sharedPreferences = PeriodTracker.getInstance().getSharedPreferences(PeriodTracker.getInstance().getPackageName(), PeriodTracker.getInstance().MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("no_longer_offer", true);
            editor.commit();
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the tutorial if it was shown, so it does not outlive the activity's window.
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
