/*
 * Shows a two-page login help pager and then passes control to the login screen. onCreate attaches
 * an adapter that inflates one layout per page, then sets the bundled font on the platform action
 * bar title when that view exists. goToSlide2 moves to the second page. goToSlide3 starts
 * LoginActivity and finishes this one.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.LoginActivity;

/***************************************************************
 * Activity que exibe o painel de ajuda
 **************************************************************/


public class LoginHelpActivity extends Activity {
    /**
     * Set in onCreate; goToSlide2 needs it to be assigned.
     */
    public ViewPager helpPager;

    public void goToSlide2 (View view){

        // Index 1 is the second and last page.
        helpPager.setCurrentItem(1);
    }


    /**
     * Starts the login screen and finishes this activity, so pressing Back from the login screen
     * does not return to these help pages.
     */
    public void goToSlide3 (View view){
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
        finish();
    }



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_login);

        LoginHelpPagerAdapter helpPagerAdapter = new LoginHelpPagerAdapter();

        helpPager = (ViewPager) findViewById(R.id.painel_help);

        helpPager.setAdapter(helpPagerAdapter);
        helpPager.setCurrentItem(0);



        CharSequence actionbarTitle = getTitle();
        // The platform's action_bar_title id is looked up by name at runtime. When the window
        // holds no such view, findViewById yields null and the check below skips the font.
        int actionbarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) getWindow().findViewById(actionbarTitleId);
        Typeface action_fonte = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (actionBarTitle!=null) {
            actionBarTitle.setTypeface(action_fonte);
        }

    }


    public class LoginHelpPagerAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            // Two pages: index 0 and index 1, which is the target of goToSlide2.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1){
            return arg0 == (View) (arg1);
        }

        /**
         * Inflates the layout for the position with a null parent, inserts it at child index 0 of
         * the pager and returns the view as its key.
         */
        @Override
        public Object instantiateItem(View collection, int position){
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Typeface typeface;
            typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

            switch (position){
                case 0:
                    View help1 = inflater.inflate(R.layout.fragment_help_login_slide1, null);
                    ((ViewPager) collection).addView(help1,0);
                    return help1;
                case 1:
                    // The second page reuses the second slide layout of the main help tour.
                    View help2 = inflater.inflate(R.layout.fragment_help_slide2, null);
                    ((ViewPager) collection).addView(help2,0);
                    return help2;

            }

            // Fallback for any position the switch does not match, built like position 1.
            View help1 = inflater.inflate(R.layout.fragment_help_slide2, null);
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
            // No adapter state is saved, so restoreState has nothing to apply.
            return null;
        }

        @Override
        public void finishUpdate(View v){}

    }
}
