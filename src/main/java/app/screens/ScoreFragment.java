/*
 * Shows the current trip's driving-score dashboard. onCreateView inflates the layout, binds and
 * styles the text views, and wires taps to the help, route, map and dashboard screens. onResume
 * builds a TripScore and fills the views through updateDashboard, which reads every figure from
 * TripScore after loadCurrentTrip, so both onCreateView (views) and onResume (stats) must have run
 * first. The register code from AppPreferences drives behaviour: when it is empty, route and map
 * navigation and the consumer help are available; when it is not, the map title is hidden and
 * score taps go to the business help. updateIncidentCount separately replaces the incident count
 * with today's rows from IncidentDatabase.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.MapViewActivity;
import com.prinovia.trekken.gui.help.AdviceBusinessHelpActivity;
import com.prinovia.trekken.gui.help.AdviceHelpActivity;
import com.prinovia.trekken.gui.route.RouteCardsActivity;

import app.badge.AppPreferences;
import app.score.TripScore;
import driving.events.storage.IncidentDatabase;

import java.sql.SQLException;
import java.util.Calendar;

public class ScoreFragment extends Fragment {
    public TextView scoreText;
    public LinearLayout timeLayout, incidentsLayout;
    public TextView incidentsText, totalTimeText, maxSpeedText;
    public TextView cornerMiddleText;
    public TextView cornerHighText;
    public TextView cornerTotalText;
    public TextView accelMiddleText;
    public TextView accelHighText;
    public TextView accelTotalText;
    public TextView speedMiddleText;
    public TextView speedHighText;
    public TextView speedTotalText;
    public TextView drivingMiddleText;
    public TextView drivingHighText;
    public TextView drivingTotalText;
    public TextView cornerText;
    public TextView accText;
    public TextView speedText;
    public TextView useWhileDrivingText;
    public TextView odometerText;
    public TextView scoreDescText;
    /**
     * Created anew on every onResume and null until then, so updateDashboard and refreshTask
     * depend on at least one resume having happened.
     */
    public TripScore stats;

    public Tracker tracker;

    public Handler handler;

    /**
     * Reruns updateDashboard, then re-posts itself on handler with a 20000 ms delay, giving a
     * 20-second refresh loop that lasts as long as the runnable stays posted.
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            updateDashboard();
            handler.postDelayed(refreshTask, 20000);
        }
    };

    public ScoreFragment() {
        // Refreshes the incident count when a broadcast arrives
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateIncidentCount();
            }
        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score, container, false);

        // One Montserrat typeface loaded from assets is applied to the score, description, speed,
        // time, incident, map and odometer views; the breakdown cells bound further down keep the
        // layout's font.
        Typeface typeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
        final AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());

        scoreText = (TextView) rootView.findViewById(R.id.dashboard_number_score);
        scoreText.setTypeface(typeface);
        TextView score_title = (TextView) rootView.findViewById(R.id.dashboard_title_score);
        score_title.setTypeface(typeface);
        scoreDescText = (TextView) rootView.findViewById(R.id.dashboard_score_desc);
        scoreDescText.setTypeface(typeface);
        maxSpeedText = (TextView) rootView.findViewById(R.id.score_txt_max_speed);
        maxSpeedText.setTypeface(typeface);
        TextView maxSpeedTitle = (TextView) rootView.findViewById(R.id.score_title_max_speed);
        maxSpeedTitle.setTypeface(typeface);

        timeLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bt_linearlayout_time);
        totalTimeText = (TextView) rootView.findViewById(R.id.dashboard_txt_total_time);
        totalTimeText.setTypeface(typeface);
        TextView totalTimeTitle = (TextView) rootView.findViewById(R.id.dashboard_title_time);
        totalTimeTitle.setTypeface(typeface);

        incidentsLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bt_linearlayout_incidents);
        incidentsText = (TextView) rootView.findViewById(R.id.dashboard_number_incidents);
        incidentsText.setTypeface(typeface);
        TextView incidentsTitle = (TextView) rootView.findViewById(R.id.dashboard_title_incidents);
        incidentsTitle.setTypeface(typeface);

        TextView mapTitle = (TextView) rootView.findViewById(R.id.dashboard_title_map);
        mapTitle.setTypeface(typeface);
        // A non-empty register code hides the map title, and the same test in the listeners below
        // makes the time and incident taps do nothing.
        if (!(appPreferences.getRegisterCode().equals("")))
            mapTitle.setVisibility(View.GONE);
        odometerText = (TextView) rootView.findViewById(R.id.score_txt_odometer);
        odometerText.setTypeface(typeface);
        TextView odometerTitle = (TextView) rootView.findViewById(R.id.score_title_odometer);
        odometerTitle.setTypeface(typeface);
        cornerMiddleText = (TextView) rootView.findViewById(R.id.score_tv_corner_middle);
        cornerHighText = (TextView) rootView.findViewById(R.id.score_tv_corner_high);
        cornerTotalText = (TextView) rootView.findViewById(R.id.score_tv_corner_total);
        accelMiddleText = (TextView) rootView.findViewById(R.id.score_tv_acceleration_middle);
        accelHighText = (TextView) rootView.findViewById(R.id.score_tv_acceleration_high);
        accelTotalText = (TextView) rootView.findViewById(R.id.score_tv_acceleration_total);
        speedMiddleText = (TextView) rootView.findViewById(R.id.score_tv_speed_middle);
        speedHighText = (TextView) rootView.findViewById(R.id.score_tv_speed_high);
        speedTotalText = (TextView) rootView.findViewById(R.id.score_tv_speed_total);
        drivingMiddleText = (TextView) rootView.findViewById(R.id.score_tv_driving_middle);
        drivingHighText = (TextView) rootView.findViewById(R.id.score_tv_driving_high);
        drivingTotalText = (TextView) rootView.findViewById(R.id.score_tv_driving_total);

        cornerText = (TextView) rootView.findViewById(R.id.score_txt_corner);
        accText = (TextView) rootView.findViewById(R.id.score_txt_acc);
        speedText = (TextView) rootView.findViewById(R.id.score_txt_speed);
        useWhileDrivingText = (TextView) rootView.findViewById(R.id.score_txt_usewhiledriving);

        // Must come before the next line, which reads appPreferences.preferences directly.
        appPreferences.ensurePreferences();

        Boolean.parseBoolean(appPreferences.preferences.getString("pref_login_baixa_on_time", ""));

        // The register code is re-read at tap time rather than captured here, so a code stored
        // after the view was built changes what the tap does; with an empty code this tile opens
        // the route cards.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appPreferences.getRegisterCode().equals("")) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), RouteCardsActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        incidentsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appPreferences.getRegisterCode().equals("")) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), MapViewActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        // Score taps always open a help screen: consumer help when the register code is empty,
        // business help otherwise.
        scoreText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (appPreferences.getRegisterCode().equals("")) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), AdviceHelpActivity.class);
                    startActivity(myIntent);
                } else {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), AdviceBusinessHelpActivity.class);
                    startActivity(myIntent);
                }


            }
        });

        // Closing the score screen shows a new DashboardFragment in frame_container. Below API 16
        // this is a plain replace with no back-stack entry. From 16 on, the current back-stack
        // entry is popped first, then the replace is animated with slide_up/slide_down and
        // recorded on the back stack.
        LinearLayout exitScore = (LinearLayout) rootView.findViewById(R.id.grid_bottom);
        exitScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager mFragmentManager;

                DashboardFragment dashboardFragment = new DashboardFragment();
                mFragmentManager = getFragmentManager();
                if (Build.VERSION.SDK_INT < 16) {
                    mFragmentManager.beginTransaction().replace(R.id.frame_container, dashboardFragment).commit();
                } else {
                    mFragmentManager.popBackStack();
                    mFragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_up, R.animator.slide_down,
                            R.animator.slide_up, R.animator.slide_down).replace(
                            R.id.frame_container, dashboardFragment).addToBackStack(null).commit();
                }
            }
        });
        // Dims the bottom bar to half opacity while it is pressed and restores it on release or
        // cancel; returning false leaves the event unconsumed, so the click listener above still
        // fires.
        exitScore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        // Sends a screen view named Image/Score to the application's analytics tracker each time
        // the view is created.
        App application = (App) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Image/Score");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh TripScore is built on every resume, before updateDashboard reads from it.
        stats = new TripScore(getActivity().getApplicationContext());

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        String driverId = appPreferences.getName();
        if (driverId.length() > 25)
            driverId = driverId.substring(0, 25);

        updateDashboard();
    }

    /**
     * Sets the incident count to the number of rows queryByDate returns for the current calendar
     * time. The cursor is closed inside the try block, and the finally block closes both the
     * database handle and the helper whether or not the query threw. A SQLException is printed and
     * leaves the text unchanged. updateDashboard writes the same view from stats.totalIncidents,
     * so whichever of the two runs last decides what is shown.
     */
    public final void updateIncidentCount() {
        IncidentDatabase db = null;
        db = new IncidentDatabase(getActivity().getApplicationContext());
        db.openReadable();
        try {
            Cursor cursor = db.queryByDate(Calendar.getInstance());
            incidentsText.setText(Integer.toString(cursor.getCount()));
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.database.close();
            db.close();
        }
    }

    /**
     * loadCurrentTrip runs first so that every field read below reflects the current trip. The
     * SuppressLint covers the String.format calls, which use the default locale, so the decimal
     * separator follows the device, for example 7,5 instead of 7.5.
     */
    @SuppressLint("DefaultLocale")
    public final void updateDashboard() {
        stats.loadCurrentTrip();

        // Max speed is truncated to int before conversion and again after it; for example, 88.9
        // becomes 88, and the converted result is then cut to a whole number as well.
        int maxSpeed = (int) stats.maxSpeed;
        String maxSpeedInMph;
        maxSpeedInMph = Integer.toString((int) AppPreferences.convertSpeedToMph(maxSpeed));
        maxSpeedText.setText(maxSpeedInMph);

        String mScoreLegend = stats.getScoreLegend();

        float mScore = stats.weightedAvg;
        float mCornerIncidents = stats.cornerIncidents;
        float mAccelerationIncidents = stats.accelerationIncidents;
        float mSpeedIncidents = stats.speedIncidents;
        float mUseWhileDrivingIncidents = stats.useWhileDrivingIncidents;
        float mOdometer = stats.odometer;
        long mTimeBlue = stats.timeBlue;
        long mTimeGreen = stats.timeGreen;
        long mTimeYellow = stats.timeYellow;
        long mTimeRed = stats.timeRed;
        long mTotalTimeInSec;
        // A score is shown only when the odometer exceeds 1 and weightedAvg is positive; otherwise
        // a dash is shown. getScore values below 0 are clamped to 0 and printed with one decimal,
        // so 7.46 shows as 7.5 and -2 as 0.0. The same test is repeated below, where the score
        // text is written again together with the legend and the breakdown.
        if (mOdometer > 1 && mScore > 0) {
            float val = stats.getScore();
            if (val < 0)
                val = 0;

            String formatted = String.format("%.1f", val);
            scoreText.setText(formatted);
        } else {
            scoreText.setText("-");
        }

        odometerText.setText(Integer.toString((int) AppPreferences.convertKmToMiles(mOdometer)));

        // Total time is the sum of the four colour buckets in seconds. Integer division keeps
        // minutes whole: 5939 s gives 98 min and is shown in minutes, while 5940 s gives 99 min
        // and switches to hours, 5940/3600 = 1 hour. A zero total shows the literal 00 min.
        if (mTimeBlue + mTimeGreen + mTimeYellow + mTimeRed > 0) {
            mTotalTimeInSec = mTimeBlue + mTimeGreen + mTimeYellow + mTimeRed;
            double mTimeInMin = (double) (mTotalTimeInSec / 60);
            if (mTimeInMin < 99) {
                totalTimeText.setText((int) mTimeInMin + getActivity().getString(R.string.dashboard_driver_time_unit_min));
            } else {
                double mTimeInHr = (double) (mTotalTimeInSec / 3600);
                totalTimeText.setText((int) mTimeInHr + getActivity().getString(R.string.dashboard_driver_time_unit_hour));
            }

        } else {
            totalTimeText.setText("00 min");

        }

        String description = "";
        // The breakdown cells are written only in this branch; when the score is hidden they keep
        // whatever they showed before, and only the score and legend are cleared.
        if (mOdometer > 1 && mScore > 0) {

            float val = stats.getScore();
            if (val < 0)
                val = 0;

            description = mScoreLegend;
            scoreDescText.setText(description);

            String formatted = String.format("%.1f", val);
            scoreText.setText(formatted);
            cornerHighText.setText(Integer.toString(stats.cornerHigh));
            cornerMiddleText.setText(Integer.toString(stats.cornerMiddle));
            cornerTotalText.setText(Integer.toString(stats.cornerCount));
            accelHighText.setText(Integer.toString(stats.accelerationHigh));
            accelMiddleText.setText(Integer.toString(stats.accelerationMiddle));
            accelTotalText.setText(Integer.toString(stats.accelerationCount));
            speedHighText.setText(Integer.toString(stats.speedHigh));
            speedMiddleText.setText(Integer.toString(stats.speedMiddle));
            speedTotalText.setText(Integer.toString(stats.speedCount));
            // The use-while-driving row has no middle level: middle is fixed at 0, and high and
            // total both show useWhileDrivingCount.
            drivingMiddleText.setText("0");
            drivingHighText.setText(Integer.toString(stats.useWhileDrivingCount));
            drivingTotalText.setText(Integer.toString(stats.useWhileDrivingCount));


        } else {
            scoreText.setText("-");
            scoreDescText.setText("");
        }

        // Category incident values are divided by 10 as floats and shown with one decimal, so 23
        // becomes 2.3; these values and the total count are written whether or not the score is
        // shown.
        cornerText.setText(String.format("%.1f", mCornerIncidents / 10));
        accText.setText(String.format("%.1f", mAccelerationIncidents / 10));
        speedText.setText(String.format("%.1f", mSpeedIncidents / 10));
        useWhileDrivingText.setText(String.format("%.1f", (mUseWhileDrivingIncidents / 10)));
        incidentsText.setText(Integer.toString(stats.totalIncidents));
    }
}
