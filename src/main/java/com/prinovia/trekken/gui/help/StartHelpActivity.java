/*
 * Shows a one-page ViewPager with the usage terms and a privacy checkbox, and leaves first-time
 * mode once the user accepts. The inner adapter inflates the slide and wires its privacy link and
 * start button. It also loads the font into the outer activity's typeface field. The start button
 * shows a warning dialog while the checkbox is unchecked. Otherwise it stores pref_first_time as
 * false, opens HelpActivity and finishes. Every onResume finishes the activity when AppPreferences
 * no longer reports first-time mode.
 */
package com.prinovia.trekken.gui.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.badge.AppPreferences;
import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;

/**
 * Activity for first page for the app with some terms to accept.
 *
 */
public class StartHelpActivity extends Activity {

    public ViewPager pager;
    /**
     * Holds this activity so the adapter's click listener can reach it through outer() when it
     * builds the warning dialog.
     */
    public Activity activity;
    /**
     * Assigned by the adapter each time a page is instantiated, then applied to the slide's title
     * and start button.
     */
    public Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_start);

        getApplicationContext();
        activity = this;

        HelpPagerAdapter adapter = new HelpPagerAdapter();
        pager = (ViewPager) findViewById(R.id.start_help);
        pager.setAdapter(adapter);
        // There is only one page, so the pager opens on index 0 with no margin between pages.
        pager.setCurrentItem(0);
        pager.setPageMargin(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // This runs on every resume, including the first one after onCreate. It closes the terms
        // screen as soon as the stored flag says first-time mode has ended.
        if (!prefs.isFirstTime()) {
            finish();
        }

    }

    /**
     * Custom ViewPager adapter.
     */
    public class HelpPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // With a count of 1, the pager only asks instantiateItem for position 0.
            return 1;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            collection.getContext();
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The font is loaded from assets on each call and stored in the outer activity's
            // field, not in the adapter.
            typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

            switch (position) {
                case 0:
                    // The slide is inflated without a parent and then attached to the pager at
                    // index 0, so the same View object is returned as the page key.
                    final View view0 = inflater.inflate(R.layout.fragment_usage_terms_slide1, null);
                    ((ViewPager) collection).addView(view0, 0);
                    TextView title1 = (TextView) view0.findViewById(R.id.start_title);
                    title1.setTypeface(typeface);


                    TextView privacy_link = (TextView) view0.findViewById(R.id.start_privacy_link);

                    privacy_link.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the privacy page URL in whichever app handles ACTION_VIEW for
                            // it.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/web/privacidade/"));
                            startActivity(i);
                        }
                    });

                    // The checkbox is declared final so the start button's anonymous listener can
                    // read its checked state at click time.
                    final CheckBox privacyCheckbox = (CheckBox) view0.findViewById(R.id.start_privacy_checkbox);
                    Button startButton = (Button) view0.findViewById(R.id.start_button);
                    startButton.setTypeface(typeface);
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // While the terms are unchecked, the user only gets an attention
                            // dialog and stays on this screen.
                            if (!privacyCheckbox.isChecked()) {
                                Activity a = outer().activity;
                                VoucherDialog.showVoucher(a, a.getString(R.string.message_attention),
                                        outer().activity.getString(R.string.message_invalid_usage_terms_check), false).show();
                            } else {

                                // Leave first time mode
                                AppPreferences prefs = new AppPreferences(getApplicationContext());
                                // ensureEditor is called before prefs.editor is used for the
                                // write.
                                prefs.ensureEditor();
                                prefs.editor.putBoolean("pref_first_time", false);
                                // The flag is committed before HelpActivity starts, so the next
                                // isFirstTime check in onResume sees the change.
                                prefs.editor.commit();

                                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                                startActivity(intent);
                                // Finishing removes the terms screen from the back stack, so Back
                                // from HelpActivity does not return here.
                                finish();
                            }
                        }
                    });

                    return view0;
                // Any position other than 0 gets the same slide layout, with no typeface or
                // listeners attached.
                case 1:
                default:
                    final View view1 = inflater.inflate(R.layout.fragment_usage_terms_slide1, null);
                    ((ViewPager) collection).addView(view1, 0);
                    return view1;
            }
        }

        /**
         * This is the inverse of instantiateItem: the pager removes the View that was returned as
         * the page object.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the View itself, so the match is by reference.
            return arg0 == ((View) arg1);
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own, so it saves nothing and restoreState has
            // nothing to apply.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void finishUpdate(View arg0) {

        }

        /**
         * Getter for the parent activity.
         */
        final StartHelpActivity outer() {
            // Returns the enclosing activity instance that the adapter was created in.
            return StartHelpActivity.this;
        }
    }
}
