/*
 * Runs a seven-page help tour in a ViewPager, styling each page with the bundled Montserrat font
 * and wiring some of its controls. onCreate attaches the adapter, and each goToSlide method jumps
 * the pager to a fixed index. goBackStart writes pref_first_time as false to preferences and then
 * closes. On each call, instantiateItem reloads the shared typeface field and then inflates the
 * layout for the requested position. Page 3 opens the advice help activity, and page 6 binds two
 * checkboxes directly to stored notification settings.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.badge.AppPreferences;

import com.prinovia.trekken.R;

/***************************************************************
 * Activity que exibe o painel de ajuda
 **************************************************************/


public class HelpActivity extends Activity {
    /**
     * Set in onCreate and read by the goToSlide methods, so those methods must not run before
     * onCreate.
     */
    public ViewPager helpPager;
    /**
     * Shared with the adapter, which overwrites it with a freshly loaded font at the start of
     * every instantiateItem call, before any page reads it.
     */
    public Typeface typeface;

    /**
     * Each goToSlideN moves to index N-1: goToSlide2 goes to 1, and goToSlide7 goes to 6, the last
     * of the seven pages. The View argument is not read.
     */
    public void goToSlide2 (View view){
        helpPager.setCurrentItem(1);
    }

    public void goToSlide3 (View view){
        helpPager.setCurrentItem(2);
    }

    public void goToSlide4 (View view){
        helpPager.setCurrentItem(3);
    }

    public void goToSlide5 (View view){
        helpPager.setCurrentItem(4);
    }

    public void goToSlide6 (View view){
        helpPager.setCurrentItem(5);
    }

    public void goToSlide7 (View view){
        helpPager.setCurrentItem(6);
    }


    /**
     * Writes pref_first_time = false through the AppPreferences editor. ensureEditor is called
     * before the editor is touched, and commit runs before finish closes the activity.
     */
    public void goBackStart (View view){
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.ensureEditor();
        appPreferences.editor.putBoolean("pref_first_time", false);
        appPreferences.editor.commit();
        finish();
    }



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_advice);

        // The adapter is attached only after setContentView, so findViewById can find the pager.
        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter();

        helpPager = (ViewPager) findViewById(R.id.advice_help);

        helpPager.setAdapter(helpPagerAdapter);
        // Starts on the first of the seven pages.
        helpPager.setCurrentItem(0);

        helpPager.setPageMargin(0);

    }






    public class HelpPagerAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            // Seven pages, positions 0 to 6, matching both the switch cases in instantiateItem and
            // the targets of the goToSlide methods.
            return 7;
        }

        /**
         * A page is keyed by its own view, so identity is the only match.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1){
            return arg0 == (View) (arg1);
        }

        /**
         * Inflates the slide for the position and inserts it at child index 0 of the pager. It
         * then sets the font on the slide's texts and buttons and returns the view as the page
         * key. Inflating with a null parent means each slide's root layout attributes are not
         * applied.
         */
        @Override
        public Object instantiateItem(View collection, int position){
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reloaded on every page build, so the field holds a font before any case below reads
            // it.
            typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

            switch (position){
                case 0:
                    View help1 = inflater.inflate(R.layout.fragment_help_slide1, null);
                    ((ViewPager) collection).addView(help1,0);
                    Button help1_continue = (Button)help1.findViewById(R.id.help_intro_button_continue);
                    help1_continue.setTypeface(typeface);

                    TextView helptxt1_slide1 = (TextView)help1.findViewById(R.id.help_intro_txt1);
                    helptxt1_slide1.setTypeface(typeface);

                    TextView helptxt2_slide1 = (TextView)help1.findViewById(R.id.help_intro_txt2);
                    helptxt2_slide1.setTypeface(typeface);

                    return help1;

                case 1:
                    View help2 = inflater.inflate(R.layout.fragment_help_slide2, null);
                    ((ViewPager) collection).addView(help2,0);
                    Button help1_continue2 = (Button)help2.findViewById(R.id.help_intro_button_continue2);
                    help1_continue2.setTypeface(typeface);

                    TextView helptxt1_slide2 = (TextView)help2.findViewById(R.id.help_intro_txt1_slide2);
                    helptxt1_slide2.setTypeface(typeface);

                    TextView helptxt2_slide2 = (TextView)help2.findViewById(R.id.help_intro_txt2_slide2);
                    helptxt2_slide2.setTypeface(typeface);
                    return help2;

                case 2:
                    View help3 = inflater.inflate(R.layout.fragment_help_slide3, null);
                    ((ViewPager) collection).addView(help3,0);
                    Button help1_continue3 = (Button)help3.findViewById(R.id.help_intro_button_continue3);
                    help1_continue3.setTypeface(typeface);
                    TextView helptxt1_slide3 = (TextView)help3.findViewById(R.id.help_intro_txt1_slide3);
                    helptxt1_slide3.setTypeface(typeface);

                    return help3;

                case 3:
                    View help4 = inflater.inflate(R.layout.fragment_help_slide4, null);
                    ((ViewPager) collection).addView(help4,0);
                    Button help1_continue4 = (Button)help4.findViewById(R.id.help_intro_button_continue4);
                    help1_continue4.setTypeface(typeface);


                    TextView helptxt1_slide4 = (TextView)help4.findViewById(R.id.help_intro_txt1_slide4);
                    helptxt1_slide4.setTypeface(typeface);

                    Button help1_advices = (Button)help4.findViewById(R.id.help_slide4_button_advices);
                    help1_advices.setTypeface(typeface);
                    // The intent uses the application context only to name the target class.
                    // startActivity is the enclosing activity's method, and this activity is not
                    // finished, so it stays on the back stack beneath the advice screen.
                    help1_advices.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), AdviceHelpActivity.class);
                            startActivity(i);
                        }
                    });

                    return help4;
                // Page 4 sets the same font on a continue button and six text views.
                case 4:
                    View help5 = inflater.inflate(R.layout.fragment_help_slide5, null);
                    ((ViewPager) collection).addView(help5,0);
                    Button help1_continue5 = (Button)help5.findViewById(R.id.help_club_button_continue);
                    help1_continue5.setTypeface(typeface);

                    TextView helptxt_title = (TextView)help5.findViewById(R.id.help_club_txt_discounts);
                    helptxt_title.setTypeface(typeface);

                    TextView helptxt_start = (TextView)help5.findViewById(R.id.help_club_txt_start);
                    helptxt_start.setTypeface(typeface);

                    TextView helptxt_end = (TextView)help5.findViewById(R.id.help_club_txt_end);
                    helptxt_end.setTypeface(typeface);

                    TextView helptxt1_slide5 = (TextView)help5.findViewById(R.id.help_club_txt1);
                    helptxt1_slide5.setTypeface(typeface);

                    TextView helptxt2_slide5 = (TextView)help5.findViewById(R.id.help_club_txt2);
                    helptxt2_slide5.setTypeface(typeface);

                    TextView helptxt3_slide5 = (TextView)help5.findViewById(R.id.help_club_txt3);
                    helptxt3_slide5.setTypeface(typeface);

                    return help5;

                case 5:
                    View help6 = inflater.inflate(R.layout.fragment_help_slide6, null);
                    ((ViewPager) collection).addView(help6,0);
                    Button help1_close6 = (Button)help6.findViewById(R.id.help_button_close_slide6);
                    help1_close6.setTypeface(typeface);

                    TextView helptxt1_slide6 = (TextView)help6.findViewById(R.id.help_txt1_slide6);
                    helptxt1_slide6.setTypeface(typeface);

                    return help6;

                case 6:
                    View help7 = inflater.inflate(R.layout.fragment_help_slide7, null);
                    ((ViewPager) collection).addView(help7,0);
                    Button help1_close7 = (Button)help7.findViewById(R.id.help_button_close_slide7);
                    help1_close7.setTypeface(typeface);

                    TextView helptxt1_slide7 = (TextView)help7.findViewById(R.id.help_title_slide7);
                    helptxt1_slide7.setTypeface(typeface);

                    TextView helptxt2_slide7 = (TextView)help7.findViewById(R.id.help_txt1_slide7);
                    helptxt2_slide7.setTypeface(typeface);

                    TextView helptxt3_slide7 = (TextView)help7.findViewById(R.id.help_txt2_slide7);
                    helptxt3_slide7.setTypeface(typeface);
                    
                    ///Poner Settings

                    final AppPreferences preferences = new AppPreferences(getApplicationContext());

                    // One AppPreferences instance, created when this page is built, is captured by
                    // both listeners below and backs both checkboxes.
                    CheckBox check_sound = (CheckBox)help7.findViewById(R.id.help_slide6_check_notification_sound);

                    // Each box is set from the stored value whenever the page is built. If the
                    // pager destroys and rebuilds the page, the box shows the stored setting, not
                    // its previous on-screen state.
                    check_sound.setChecked(preferences.isNotification());

                    // A click writes the box's new checked state straight back: checked stores
                    // true and unchecked stores false.
                    check_sound.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;

                            if (checkBox.isChecked()) {
                                preferences.setNotification(true);
                            } else {
                                preferences.setNotification(false);
                            }

                        }
                    });




                    final CheckBox check_passenger_seat = (CheckBox) help7.findViewById(R.id.help_slide6_check_notification_passenger_seat);
                    // ensurePreferences is called before the preferences field is read. If
                    // pref_passenger_seat has never been set, it reads as false.
                    preferences.ensurePreferences();
                    check_passenger_seat.setChecked(preferences.preferences.getBoolean("pref_passenger_seat", false));

                    // Writes pref_passenger_seat to match the box and commits at once.
                    // ensureEditor runs before each use of the editor.
                    check_passenger_seat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;

                            if (checkBox.isChecked()) {
                                preferences.ensureEditor();
                                preferences.editor.putBoolean("pref_passenger_seat", true);
                                preferences.editor.commit();
                            } else {
                                preferences.ensureEditor();
                                preferences.editor.putBoolean("pref_passenger_seat", false);
                                preferences.editor.commit();
                            }

                        }
                    });


                    return help7;

            }

            // Fallback for any position the switch does not match. It inflates the first slide
            // with no font applied.
            View help1 = inflater.inflate(R.layout.fragment_help_slide1, null);
            ((ViewPager) collection).addView(help1,0);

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
            // rebuilt from their position.
            return null;
        }

        @Override
        public void finishUpdate(View v){}

    }
}
