/*
 * Runs a three-page help pager: a total score slide, an acceleration advice slide, and a general
 * score page that is inflated and given the Montserrat font here. The slide2 and slide3 handlers
 * jump to pages 1 and 2, and close finishes the activity. Pages are created on demand by the
 * adapter and removed again in destroyItem.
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

import app.gui.help.advice.AccelerationAdviceSlide;
import app.gui.help.advice.TotalScoreSlide;

import com.prinovia.trekken.R;

public class GameLevelHelpActivity extends Activity {
    public ViewPager pager;

    /**
     * Indices are zero-based, so slide2 shows the second page and slide3 the third.
     */
    public void slide2(View view) {
        pager.setCurrentItem(1);
    }

    public void slide3(View view) {
        pager.setCurrentItem(2);
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_game_level);
        PagerAdapter adapter = new GameLevelHelpPagerAdapter();
        pager = (ViewPager) findViewById(R.id.game_help);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.setPageMargin(0);
    }

    public class GameLevelHelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Three pages, matching cases 0 to 2 in instantiateItem.
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            View linearLayout;
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Context context;

            switch (position) {
                // The first two pages come from slide classes whose createView returns the page
                // view, which becomes the key the pager tracks.
                case 0:
                    return new TotalScoreSlide(inflater.getContext(), inflater, collection).createView();

                case 1:
                    return new AccelerationAdviceSlide(inflater.getContext(), inflater, collection).createView();

                case 2:
                    context = inflater.getContext();
                    // This page is inflated with no parent and added to the pager by hand, since
                    // the pager shows only its own children. The same view is returned so
                    // isViewFromObject can match it.
                    linearLayout = inflater.inflate(R.layout.fragment_help_advice_score_slide3, null);
                    ((ViewPager) collection).addView(linearLayout,0);
                    // The font asset is loaded on each creation of this page and applied to each
                    // text view and the close button.
                    Typeface robotoTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
                    TextView text = (TextView) linearLayout.findViewById(R.id.advice_score_general_text);
                    text.setTypeface(robotoTypeFace);

                    TextView title = (TextView) linearLayout.findViewById(R.id.advice_score_general_title);
                    title.setTypeface(robotoTypeFace);

                    TextView example = (TextView) linearLayout.findViewById(R.id.advice_score_general_example);
                    example.setTypeface(robotoTypeFace);

                    TextView result_final = (TextView) linearLayout.findViewById(R.id.advice_score_general_result_final);
                    result_final.setTypeface(robotoTypeFace);

                    //Button close
                    Button button = (Button) linearLayout.findViewById(R.id.help_button_score_close2);
                    // Every id looked up here must exist in the slide3 layout; otherwise
                    // findViewById returns null and setTypeface throws NullPointerException.
                    button.setTypeface(robotoTypeFace);
                    return linearLayout;

                default: {
                    // Positions outside 0..2 fall back to the total score slide.
                    return new TotalScoreSlide(inflater.getContext(), inflater, collection).createView();
                }
            }
        }

        @Override
        public void destroyItem(View view, int i, Object o) {
            ((ViewPager) view).removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matching is by reference, so only the exact view returned for a page counts as that
            // page.
            return arg0 == ((View) arg1);
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so after recreation the pages are rebuilt from their
            // positions alone.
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
