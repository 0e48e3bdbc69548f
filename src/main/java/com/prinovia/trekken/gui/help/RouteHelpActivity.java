/*
 * Shows a one-page route help panel, built from the score slide of the advice help, and closes on
 * request. onCreate loads the same pager layout as the main help tour and attaches a one-page
 * adapter. When the page is built, its button gets the bundled font and the close label and its
 * slide title is cleared. The general score title and texts get the same font.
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

/***************************************************************
 * Activity que exibe o painel de ajuda
 **************************************************************/


public class RouteHelpActivity extends Activity {
    /**
     * Assigned in onCreate from the shared advice pager layout.
     */
    public ViewPager helpPager;

    /**
     * Ends the activity. The View argument is not read.
     */
    public void close(View view){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Uses the same layout and pager id as the main help tour, so both screens use the same
        // container.
        setContentView(R.layout.fragment_help_advice);

        RouteHelpPagerAdapter routeHelpPagerAdapter = new RouteHelpPagerAdapter();

        helpPager = (ViewPager) findViewById(R.id.advice_help);

        helpPager.setAdapter(routeHelpPagerAdapter);
        helpPager.setCurrentItem(0);

        helpPager.setPageMargin(0);

    }






    public class RouteHelpPagerAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            // There is one page, so only position 0 is requested.
            return 1;
        }

        /**
         * A page is keyed by its own view, so identity is the only match.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1){
            return arg0 == (View) (arg1);
        }

        /**
         * Builds the page for a position with a null parent, inserts it at child index 0 of the
         * pager and returns the view as its key.
         */
        @Override
        public Object instantiateItem(View collection, int position){
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Typeface typeface;
            // Loaded from the application's assets each time the page is built.
            typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

            switch (position){
                case 0:
                    View help1 = inflater.inflate(R.layout.fragment_help_advice_score_slide3, null);
                    ((ViewPager) collection).addView(help1,0);
                    Button help1_continue = (Button)help1.findViewById(R.id.help_button_score_close2);
                    help1_continue.setTypeface(typeface);
                    // The slide's button is relabelled with the close string resource, on top of
                    // the font set above.
                    help1_continue.setText(R.string.txt_close);

                    TextView helptxt1_slide1 = (TextView)help1.findViewById(R.id.advice_score3_title);
                    // The slide's title text is cleared. The general score title and texts below
                    // keep their content and only receive the font.
                    helptxt1_slide1.setText("");

                    TextView helptxt2_slide1 = (TextView)help1.findViewById(R.id.advice_score_general_text);
                    helptxt2_slide1.setTypeface(typeface);

                    TextView helptxt3_slide1 = (TextView)help1.findViewById(R.id.advice_score_general_title);
                    helptxt3_slide1.setTypeface(typeface);

                    TextView helptxt4_slide1 = (TextView)help1.findViewById(R.id.advice_score_general_example);
                    helptxt4_slide1.setTypeface(typeface);

                    TextView helptxt5_slide1 = (TextView)help1.findViewById(R.id.advice_score_general_result_final);
                    helptxt5_slide1.setTypeface(typeface);

                    return help1;

            }


            // Fallback for any position not matched above. It inflates a different layout from
            // position 0 and applies no font.
            View help1 = inflater.inflate(R.layout.fragment_help_slide5_club, null);
            ((ViewPager) collection).addView(help1,0);

            return help1;
        }

        /**
         * The key is the page view, so it is cast back and removed from the pager.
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
            // No adapter state is saved, so restoreState has nothing to apply and the page is
            // rebuilt from position 0.
            return null;
        }

        @Override
        public void finishUpdate(View v){}

    }
}
