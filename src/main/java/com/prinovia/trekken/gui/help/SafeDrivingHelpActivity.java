/*
 * Runs a five-page safe-driving help sequence in a ViewPager, with forward jumps and a close
 * action. onCreate attaches the adapter. goTwo through goFive jump straight to a fixed page, and
 * goClose finishes the activity. For each position the adapter inflates that page's slide and adds
 * it to the pager. It then loads the bundled Montserrat font from the inflater's context and sets
 * it on the slide's button and text views. Pages are keyed by their own views, so instantiateItem
 * and destroyItem add and remove the same object.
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

public class SafeDrivingHelpActivity extends Activity {
    /**
     * Assigned in onCreate; the navigation methods need it to be set.
     */
    public ViewPager helpPager;


    /**
     * goTwo to goFive move to indices 1 to 4. For example, goFive sets 4, the last of the five
     * pages. The View argument is not read.
     */
    public void goTwo (View view){
        helpPager.setCurrentItem(1);
    }
    public void goThree (View view){
        helpPager.setCurrentItem(2);
    }
    public void goFour (View view){
        helpPager.setCurrentItem(3);
    }
    public void goFive (View view){
        helpPager.setCurrentItem(4);
    }

    /**
     * Ends the activity from any page. The View argument is not read.
     */
    public void goClose (View view){
        finish();
    }

@Override
public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help_safedriving);

        // setContentView has already run, so findViewById can find the pager.
        SafeDrivingHelpPagerAdapter helpPagerAdapter = new SafeDrivingHelpPagerAdapter();
        helpPager = (ViewPager) findViewById(R.id.safedrive_help);
        helpPager.setAdapter(helpPagerAdapter);
        helpPager.setCurrentItem(0);
        helpPager.setPageMargin(0);
        }

public class SafeDrivingHelpPagerAdapter extends PagerAdapter {
    @Override
    public int getCount(){
        // Five pages, positions 0 to 4, matching the switch cases and the target of goFive.
        return 5;
    }

    /**
     * A page is keyed by its own view, so it matches only the object instantiateItem returned.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1){
        return arg0 == (View) (arg1);
    }

    /**
     * Inflates the slide for the position with a null parent, so its root layout attributes are
     * not applied. It then inserts the slide at child index 0 of the pager and returns the view as
     * its key.
     */
    @Override
    public Object instantiateItem(View collection, int position){
        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position){
            case 0:
                // The inflater's context, taken from the pager, supplies the assets that the font
                // is loaded from.
                final Context context = inflater.getContext();
                View help1 = inflater.inflate(R.layout.fragment_safedriving_slide1, null);
                ((ViewPager) collection).addView(help1,0);
                // The font is loaded again for each page built. Page 0 styles its button, a title
                // and one text view.
                Typeface type1_slide1 = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
                Button safedrive_bt1 = (Button)help1.findViewById(R.id.help_safedrive_bt1);
                safedrive_bt1.setTypeface(type1_slide1);

                TextView type1_title = (TextView)help1.findViewById(R.id.help_safedrive_title);
                type1_title.setTypeface(type1_slide1);

                TextView type1_txt = (TextView)help1.findViewById(R.id.help_safedrive_txt1);
                type1_txt.setTypeface(type1_slide1);

                return help1;

            case 1:
                // Cases 1 to 4 follow one pattern: a fresh context and font, then the page's own
                // button and text ids, numbered one above the position. For example, position 1
                // uses help_safedrive_bt2 and help_safedrive_txt2.
                final Context context2 = inflater.getContext();
                View help2 = inflater.inflate(R.layout.fragment_safedriving_slide2, null);
                ((ViewPager) collection).addView(help2,0);
                Typeface type1_slide2 = Typeface.createFromAsset(context2.getAssets(), "fonts/Montserrat_Regular.ttf");
                Button safedrive_bt2 = (Button)help2.findViewById(R.id.help_safedrive_bt2);
                safedrive_bt2.setTypeface(type1_slide2);

                TextView type2_title = (TextView)help2.findViewById(R.id.help_safedrive_txt2);
                type2_title.setTypeface(type1_slide2);

                return help2;

            case 2:
                final Context context3 = inflater.getContext();
                View help3 = inflater.inflate(R.layout.fragment_safedriving_slide3, null);
                ((ViewPager) collection).addView(help3,0);
                Typeface type1_slide3 = Typeface.createFromAsset(context3.getAssets(), "fonts/Montserrat_Regular.ttf");
                Button safedrive_bt3 = (Button)help3.findViewById(R.id.help_safedrive_bt3);
                safedrive_bt3.setTypeface(type1_slide3);

               TextView type3_title = (TextView)help3.findViewById(R.id.help_safedrive_txt3);
                type3_title.setTypeface(type1_slide3);

                return help3;

            case 3:
                final Context context4 = inflater.getContext();
                View help4 = inflater.inflate(R.layout.fragment_safedriving_slide4, null);
                ((ViewPager) collection).addView(help4,0);
                Typeface type1_slide4 = Typeface.createFromAsset(context4.getAssets(), "fonts/Montserrat_Regular.ttf");
                Button safedrive_bt4 = (Button)help4.findViewById(R.id.help_safedrive_bt4);
                safedrive_bt4.setTypeface(type1_slide4);

                TextView type4_title = (TextView)help4.findViewById(R.id.help_safedrive_txt4);
                type4_title.setTypeface(type1_slide4);

                return help4;

            case 4:
                final Context context5 = inflater.getContext();
                View help5 = inflater.inflate(R.layout.fragment_safedriving_slide5, null);
                ((ViewPager) collection).addView(help5,0);
                Typeface type1_slide5 = Typeface.createFromAsset(context5.getAssets(), "fonts/Montserrat_Regular.ttf");
                Button safedrive_bt5 = (Button)help5.findViewById(R.id.help_safedrive_bt5);
                safedrive_bt5.setTypeface(type1_slide5);

                TextView type5_title = (TextView)help5.findViewById(R.id.help_safedrive_txt5);
                type5_title.setTypeface(type1_slide5);

                return help5;
        }

        // Fallback for any position the switch does not match. It rebuilds the first slide with
        // the same styling as position 0.
        final Context context6 = inflater.getContext();
        View help6 = inflater.inflate(R.layout.fragment_safedriving_slide1, null);
        ((ViewPager) collection).addView(help6,0);
        Typeface type1_slide6 = Typeface.createFromAsset(context6.getAssets(), "fonts/Montserrat_Regular.ttf");
        Button safedrive_bt6 = (Button)help6.findViewById(R.id.help_safedrive_bt1);
        safedrive_bt6.setTypeface(type1_slide6);

        TextView type6_title = (TextView)help6.findViewById(R.id.help_safedrive_title);
        type6_title.setTypeface(type1_slide6);

        TextView type6_txt = (TextView)help6.findViewById(R.id.help_safedrive_txt1);
        type6_txt.setTypeface(type1_slide6);

        return help6;
    }

    /**
     * Undoes instantiateItem: the key is cast back to the page view and removed from the pager.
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
        // No adapter state is saved, so restoreState has nothing to apply and pages are rebuilt
        // from their position.
        return null;
    }

    @Override
    public void finishUpdate(View v){}

}
}
