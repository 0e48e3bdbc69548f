/*
 * Shows a single help page, the daily score slide, in a ViewPager. Both button handlers simply
 * finish the activity.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.gui.help.advice.DailyScoreSlide;

import com.prinovia.trekken.R;

public class AdviceBusinessHelpActivity extends Activity {
    public ViewPager pager;

    /**
     * Only closes the activity: the adapter reports a single page, so there is no second slide to
     * move to.
     */
    public void goToSlide2(View view) {
        finish();
    }

    public void goClose(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_advice);
        PagerAdapter adapter = new AdviceBusinessPagerAdapter();
        pager = (ViewPager) findViewById(R.id.advice_help);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.setPageMargin(0);
    }

    /**
     * Implements the View-based PagerAdapter callbacks. The object returned by instantiateItem
     * must be the page View itself, because isViewFromObject compares by identity and destroyItem
     * casts it to View to remove it. saveState returns null, so no pager state is kept across
     * recreation.
     */
    public class AdviceBusinessPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (position) {
                default: {
                    // Every position, including the only valid one, 0, builds a DailyScoreSlide
                    // and returns the view from createView.
                    return new DailyScoreSlide(inflater.getContext(), inflater, collection).createView();
                }
            }
        }

        @Override
        public void destroyItem(View view, int i, Object o) {
            ((ViewPager) view).removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public void finishUpdate(View view) {
        }
    }
}
