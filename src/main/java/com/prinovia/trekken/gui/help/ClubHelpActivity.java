/*
 * Shows a single club help page. The layout's continue button is relabelled as a close button, and
 * a partner text is made to open the partner web address. Both click handlers finish the activity.
 * openPartnerSite is static and receives the activity explicitly, so the page's listener can call
 * it from inside the inner adapter.
 */
package com.prinovia.trekken.gui.help;

import androidx.viewpager.widget.PagerAdapter;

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
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prinovia.trekken.R;

public class ClubHelpActivity extends Activity {
    public ViewPager pager;

    /**
     * Only closes the activity; the adapter reports one page, so there is no further slide.
     */
    public void goToSlide6(View view) {
        finish();
    }

    public void goBackStart(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_help_advice);
        PagerAdapter adapter = new ClubHelpPagerAdapter();
        pager = (ViewPager) findViewById(R.id.advice_help);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.setPageMargin(0);

    }

    public class ClubHelpPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Only position 0 is ever requested, so the fully styled case below is the page users
            // see.
            return 1;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            Button button;
            // The typeface is loaded from the application's assets on each call, before the
            // switch, and is then applied to the button and text views on the page.
            Typeface robotoTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.fragment_help_slide5_club, null);
                    ((ViewPager) collection).addView(view, 0);

                    button = (Button) view.findViewById(R.id.help_club_button_continue);
                    button.setTypeface(robotoTypeFace);
                    // The button text is replaced from a resource, so the layout's own label is
                    // not shown here.
                    button.setText(R.string.txt_close);

                    TextView txt_discounts = (TextView) view.findViewById(R.id.help_club_txt_discounts);
                    txt_discounts.setTypeface(robotoTypeFace);

                    TextView txt_5 = (TextView) view.findViewById(R.id.help_caption5);
                    // This caption is blanked rather than hidden, so it still takes up its place
                    // in the layout.
                    txt_5.setText("");

                    TextView txt_start = (TextView) view.findViewById(R.id.help_club_txt_start);
                    txt_start.setTypeface(robotoTypeFace);

                    TextView txt_end = (TextView) view.findViewById(R.id.help_club_txt_end);
                    txt_end.setTypeface(robotoTypeFace);

                    TextView txt1 = (TextView) view.findViewById(R.id.help_club_txt1);
                    txt1.setTypeface(robotoTypeFace);

                    TextView txt2 = (TextView) view.findViewById(R.id.help_club_txt2);
                    txt2.setTypeface(robotoTypeFace);

                    TextView txt3 = (TextView) view.findViewById(R.id.help_club_txt3);
                    txt3.setTypeface(robotoTypeFace);

                    TextView txt_partner = (TextView) view.findViewById(R.id.help_club_txt_partner);
                    txt_partner.setTypeface(robotoTypeFace);
                    // The listener uses ClubHelpActivity.this because inside the anonymous class,
                    // this refers to the listener itself.
                    txt_partner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPartnerSite(ClubHelpActivity.this);
                        }
                    });

                    return view;

                default:
                    // For any other position the same layout is added plainly, without the font,
                    // the button label or the partner click handling.
                    view = inflater.inflate(R.layout.fragment_help_slide5_club, null);
                    ((ViewPager) collection).addView(view, 0);

                    return view;
            }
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
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public void finishUpdate(View view) {

        }
    }

    /**
     * Resolves the partner URL from resources and starts an ACTION_VIEW intent for it. It does not
     * finish the activity, so Back returns to the help page. startActivity throws
     * ActivityNotFoundException when no app can open the URI.
     */
    public static void openPartnerSite(ClubHelpActivity activity) {

        String partner_url=activity.getString(R.string.url_partner);

        Uri uri = Uri.parse(partner_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

    }
}
