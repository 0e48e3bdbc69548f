/*
 * Runs a two-page help pager built from two static layouts. Its buttons move to the second page,
 * open InstallCipaActivity, or open the web address stored in a string resource. Both launching
 * handlers finish this activity, so Back does not return to the help pages. The activity layout
 * and pager id are the same ones FleetHelpActivity uses.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.InstallCipaActivity;

public class CipaHelpActivity extends Activity {
    public ViewPager pager;

    public void goToSlide2(View view) {
        pager.setCurrentItem(1);
    }

    public void goToInstall(View view) {
        // The intent names its target class only; the application context is used just to resolve
        // the package.
        Intent intent = new Intent(this.getApplicationContext(), InstallCipaActivity.class);
        this.startActivity(intent);
        finish();
    }

    public void goToWebSite(View view) {
        // The URL comes from a string resource and is handed to whatever app handles ACTION_VIEW.
        // startActivity throws ActivityNotFoundException if no app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString((R.string.url_cipa))));
        this.startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_fleet);
        PagerAdapter adapter = new CipaHelpPagerAdapter();
        pager = (ViewPager) findViewById(R.id.myfivepanelpager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
    }

    public class CipaHelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // resId stays 0 for any position outside 0..1, and inflating id 0 would throw
            // Resources.NotFoundException. getCount limits positions to 0 and 1.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.fragment_help_cipa_slide1;
                    break;
                case 1:
                    resId = R.layout.fragment_help_cipa_slide2;
                    break;
            }
            // The page is inflated without a parent, added to the pager so it becomes visible, and
            // then returned as the key that isViewFromObject compares.
            View view = inflater.inflate(resId, null);

            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View view, int i, Object o) {
            ((ViewPager)view).removeView((View)o);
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
            // Returning null means the pager saves no state of its own, and pages are rebuilt from
            // position alone.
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
