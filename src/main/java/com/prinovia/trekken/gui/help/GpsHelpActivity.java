/*
 * Shows a one-page GPS help panel in a ViewPager and closes the activity on request. onCreate sets
 * the content view and attaches an adapter whose only page comes from one slide layout. That
 * page's title, texts and close button are all given the bundled Montserrat font. The adapter
 * returns the page view itself as the page key, so isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prinovia.trekken.R;

public class GpsHelpActivity extends Activity {
    public ViewPager helpPager;

    /**
     * Ends the activity. The View argument is not read, so any click handler can call it.
     */
    public void goClose (View view){
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help_gps);

        // setContentView has already run, so findViewById can find the pager before the adapter is
        // attached.
        GpsHelpPagerAdapter gpsHelpPagerAdapter = new GpsHelpPagerAdapter();
        helpPager = (ViewPager) findViewById(R.id.gps_help);
        helpPager.setAdapter(gpsHelpPagerAdapter);
        // Index 0 is the only page, since getCount returns 1.
        helpPager.setCurrentItem(0);
        helpPager.setPageMargin(0);
    }

    public class GpsHelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount(){
            // There is one page, so the pager only asks for position 0.
            return 1;
        }

        /**
         * A page is keyed by its own view, so it matches only the exact object that
         * instantiateItem returned for it.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1){
            return arg0 == (View) (arg1);
        }

        /**
         * Builds the page for a position, inserts it at child index 0 of the pager and returns the
         * view as its key. Inflating with a null parent means the slide's root layout attributes
         * are not applied.
         */
        @Override
        public Object instantiateItem(View collection, int position){
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (position){
                case 0:
                    final Context context = inflater.getContext();
                    View help1 = inflater.inflate(R.layout.fragment_help_gps_slide1, null);
                    ((ViewPager) collection).addView(help1,0);
                    // The font is loaded from the assets of the inflater's context each time the
                    // page is built. It is then set on every text-bearing view of the slide.
                    Typeface type1_slide1 = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
                    TextView gps_title = (TextView)help1.findViewById(R.id.help_gps_title);
                    gps_title.setTypeface(type1_slide1);

                    TextView gps_txt = (TextView)help1.findViewById(R.id.help_gps_txt);
                    gps_txt.setTypeface(type1_slide1);

                    TextView gps_ps = (TextView)help1.findViewById(R.id.help_gps_ps);
                    gps_ps.setTypeface(type1_slide1);

                    Button gps_bt = (Button)help1.findViewById(R.id.help_gps_bt_close);
                    gps_bt.setTypeface(type1_slide1);

                    return help1;



            }

            // Fallback for any position the switch does not match. It builds the same slide, with
            // the same styling, as position 0.
            final Context context = inflater.getContext();
            View help1 = inflater.inflate(R.layout.fragment_help_gps_slide1, null);
            ((ViewPager) collection).addView(help1,0);
            Typeface type1_slide1 = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
            TextView gps_title = (TextView)help1.findViewById(R.id.help_gps_title);
            gps_title.setTypeface(type1_slide1);

            TextView gps_txt = (TextView)help1.findViewById(R.id.help_gps_txt);
            gps_txt.setTypeface(type1_slide1);

            TextView gps_ps = (TextView)help1.findViewById(R.id.help_gps_ps);
            gps_ps.setTypeface(type1_slide1);

            Button gps_bt = (Button)help1.findViewById(R.id.help_gps_bt_close);
            gps_bt.setTypeface(type1_slide1);

            return help1;
        }

        /**
         * Undoes instantiateItem: the key is the page view, so it is cast back and removed from
         * the pager.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2){
            ((ViewPager) arg0).removeView((View) arg2);

        }

        @Override
        public void startUpdate(View arg0){}

        @Override
        public void restoreState(Parcelable p,ClassLoader c){}

        @Override
        public Parcelable saveState(){
            // No adapter state is saved, so restoreState has nothing to apply and pages are
            // rebuilt from their position alone.
            return null;
        }

        @Override
        public void finishUpdate(View v){}

    }
}
