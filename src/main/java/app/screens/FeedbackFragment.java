/*
 * Shows a feedback screen whose texts and two buttons use the shared font; each button opens a web
 * address from string resources in whichever app handles ACTION_VIEW for it. onCreateView inflates
 * the layout, wires the buttons to the two static helpers and reports a screen view named
 * "Image/Feedback" through the tracker held by the App application object.
 */
package app.screens;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;

public class FeedbackFragment extends Fragment {
    public Tracker mTracker;

    /**
     * The framework needs this public no-argument constructor to re-create the fragment.
     */
    public FeedbackFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        final Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        TextView tv = (TextView) rootView.findViewById(R.id.feedback_fragment_txt1);
        tv.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.feedback_fragment_txt2);
        tv.setTypeface(tf);

        Button btn = (Button) rootView.findViewById(R.id.feedback_fragment_button1);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedbackUrl(FeedbackFragment.this);
            }
        });
        btn = (Button) rootView.findViewById(R.id.feedback_fragment_button2);
        btn.setTypeface(tf);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSecondFeedbackUrl(FeedbackFragment.this);
            }
        });

        mTracker = ((App) getActivity().getApplication()).getTracker();
        mTracker.setScreenName("Image/Feedback");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    /**
     * The fragment must be attached to an activity, since getString and startActivity both go
     * through its host; if no installed app can handle the address, startActivity throws
     * ActivityNotFoundException.
     */
    public static void openFeedbackUrl(final FeedbackFragment fragment) {
        final String url = fragment.getString(R.string.url_feedback);
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivity(i);
    }

    /**
     * Same steps as openFeedbackUrl, but reads the address from url_feedback2.
     */
    public static void openSecondFeedbackUrl(final FeedbackFragment fragment) {
        final String url = fragment.getString(R.string.url_feedback2);
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivity(i);
    }
}
