/*
 * Runs a full-screen, three-page tutorial in a ViewPager, with a page indicator and a single
 * button below it. The button moves to the next page. On the last page it reports to
 * WelcomeListener and closes the dialog. The page indicator relays page changes, and the button
 * label changes from "next" to "let's go" on the last page. The adapter reads the dialog's pager
 * and btn fields, so those fields must be found before the first page is created.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.views.CirclePageIndicator;
import com.ik.ovu.views.ProTextView;

public class TutorialDialog extends Dialog {
    public interface WelcomeListener {
        void onSet(boolean isSet);
    }
    WelcomeListener listener;
    ProTextView tv;

    ViewPager pager;

    RelativeLayout btn;

    /**
     * Set to true when the dialog is built.
     */
    public boolean isShow = false;


    public TutorialDialog(Context context, WelcomeListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        isShow = true;
        this.listener = listener;

        setContentView(R.layout.dialog_tutorial);
        // The status bar and navigation bar can only be coloured on Lollipop and later, and
        // coloring them needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucency cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(ContextCompat.getColor(context, R.color.status_bar_color_magenta));
            w.setNavigationBarColor(ContextCompat.getColor(context, R.color.status_bar_color_magenta));
        }

        // Built before the views are looked up, because the adapter's constructor sets the content
        // view again.
        MyViewPagerAdapter adapter = new MyViewPagerAdapter();

        pager = (ViewPager) findViewById(R.id.info_pager);
        btn = (RelativeLayout)findViewById(R.id.bt_tutorial);
        tv = (ProTextView) findViewById(R.id.next_tut);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.info_indicator);
        indicator.setViewPager(pager);
        // The listener is set on the indicator because the indicator has taken over the pager's
        // page-change callbacks through setViewPager.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            if (btn != null) {
                // Positions match the three layouts in the adapter, so a page added there also
                // needs its label here.
                switch (position) {
                    case 0:
                        tv.setText(PeriodTracker.getInstance().getString(R.string.next));
                        break;
                    case 1:
                        tv.setText(PeriodTracker.getInstance().getString(R.string.next));
                        break;
                    case 2:

                        tv.setText(PeriodTracker.getInstance().getString(R.string.lets_go));
                        break;
                }
            }
            }
        });


    }


    private class MyViewPagerAdapter extends PagerAdapter {


        /**
         * The page order here sets the number of pages and the positions the click handler and
         * label switch expect.
         */
        private int[] layouts = new int[]{R.layout.tutorial1,
                R.layout.tutorial2,R.layout.tutorial3};


        public MyViewPagerAdapter() {
           TutorialDialog.this.setContentView(R.layout.dialog_tutorial);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(container.getContext())
                    .inflate(layouts[position], null);

            container.addView(v);
            // The same handler is attached again each time a page is created. It reads
            // pager.getCurrentItem() when the button is clicked, so it does not matter which page
            // attached it.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (pager.getCurrentItem()) {
                        case 0:
                            pager.setCurrentItem(1);
                            break;
                        case 1:
                            pager.setCurrentItem(2);
                            break;
                        case 2:
                            // Reports true when no setup has been saved yet and false otherwise,
                            // then closes the tutorial.
                            if(PeriodHelper.getSetup() == null){
                                listener.onSet(true);
                            }else{
                                listener.onSet(false);
                            }
                            TutorialDialog.this.dismiss();
                            break;
                    }
                }
            });
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the PagerAdapter default of POSITION_UNCHANGED, so notifyDataSetChanged does
            // not rebuild pages.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            // Works because instantiateItem returns the page view itself as its key object.
            return v == ((View) object);
        }


        @Override
        public Parcelable saveState() {
            // Returning null means the pager stores no adapter state.
            return null;
        }

    }
}
