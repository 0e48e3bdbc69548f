/*
 * Drives the main dashboard screen: it shows a live trip score, GPS signal strength, average
 * speed, distance, an incident count and four coloured bars sized from the stats.speedScoreTime*
 * values, and lets the user start or stop the location service. onCreateView binds the views,
 * applies the shared font and wires the click handlers. onResume builds a TripScore and reads the
 * preferences, then starts updateTask, which calls updateDashboard, updateIncidentCount and
 * syncPlayToggle and re-posts itself every 6 seconds until onPause removes it. Service state is
 * read from static fields of LocationService (isActive, gpsStatus) and the stop request is
 * signalled through LocationService.isClosing. A register code other than the empty string
 * switches the screen to business mode, which changes what several taps do, blanks the incident
 * count and refuses to stop tracking from the toggle.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.MapViewActivity;
import com.prinovia.trekken.gui.help.AdviceBusinessHelpActivity;
import com.prinovia.trekken.gui.help.AdviceHelpActivity;
import com.prinovia.trekken.location.service.LocationService;

import java.util.concurrent.TimeUnit;

import app.badge.AppPreferences;
import app.badge.SnoozeUtils;
import app.challenge.dialog.ProfileFragment;
import app.score.TripScore;

/**
 * Built on the framework android.app.Fragment and its FragmentManager; the click handlers swap
 * other fragments into R.id.frame_container, so the host activity must hold a view with that id.
 */
public class DashboardFragment extends Fragment {
    public Tracker mTracker;
    /**
     * Created fresh in each onResume and used by updateTask to re-post itself and by onPause to
     * cancel it, so it is null until the first resume.
     */
    public Handler handler;
    public TextView scoreNumber;
    /**
     * Replaced with a new TripScore on every resume; updateDashboard calls loadCurrentTrip on it
     * before reading any field and updateIncidentCount reads totalIncidents from it, so neither
     * may run before onResume.
     */
    public TripScore stats;
    public TextView scoreDesc;
    public TextView medSpeedText;
    public TextView odometerText;
    public ImageView avatarScore;
    public TextView incidentsNumber;
    public ImageView blueSpeedometer;
    public ImageView greenSpeedometer;
    public ImageView yellowSpeedometer;
    public ImageView redSpeedometer;
    public TextView blueText;
    public TextView greenText;
    public TextView yellowText;
    public TextView redText;
    public TextView blueBar;
    public TextView greenBar;
    public TextView yellowBar;
    public TextView redBar;
    public ToggleButton playToggle;
    public TextView playText;


    public LinearLayout gpsLayout;
    public LinearLayout timeLayout;
    public LinearLayout incidentsLayout;
    public TextView gpsText;
    /**
     * Started once when the view is built and left looping; updateDashboard only hides or shows
     * the layout around it.
     */
    public AnimationDrawable gpsAnimation;

    /**
     * Set only in onCreateView from the stored register code, whereas the click handlers and
     * onResume read the register code again each time, so a change takes effect there at once but
     * here only when the view is rebuilt.
     */
    public boolean businessMode = false;

    /**
     * The framework calls this public no-argument constructor when it re-creates the fragment, for
     * example after a configuration change.
     */
    public DashboardFragment() {
        // the receiver is created but never registered
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateIncidentCount();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        final Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        // This one instance is captured by the click handlers below, which read the register code
        // from it again on every tap.
        final AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());

        String register_code = prefs.getRegisterCode();
        if (!register_code.equals("")) {
            businessMode = true;
        }

        scoreNumber = (TextView) rootView.findViewById(R.id.dashboard_number_score);
        scoreNumber.setTypeface(tf);

        scoreDesc = (TextView) rootView.findViewById(R.id.dashboard_score_desc);
        scoreDesc.setTypeface(tf);

        TextView tv = (TextView) rootView.findViewById(R.id.dashboard_title_score);
        tv.setTypeface(tf);

        timeLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bt_linearlayout_time);

        gpsLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_gps_layout);

        ImageView gpsIcon = (ImageView) rootView.findViewById(R.id.dashboard_gps_icon);
        gpsIcon.setBackgroundResource(R.drawable.gps);
        // The cast needs the drawable set by setBackgroundResource to be an animation list; the
        // animation then runs for the life of the view.
        gpsAnimation = (AnimationDrawable) gpsIcon.getBackground();
        gpsAnimation.start();

        gpsText = (TextView) rootView.findViewById(R.id.dashboard_gps_text);
        gpsText.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.dashboard_title_profile);
        tv.setTypeface(tf);

        incidentsLayout = (LinearLayout) rootView.findViewById(R.id.dashboard_bt_linearlayout_incidents);
        incidentsNumber = (TextView) rootView.findViewById(R.id.dashboard_number_incidents);
        incidentsNumber.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.dashboard_title_incidents);
        tv.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.dashboard_title_map);
        tv.setTypeface(tf);
        // In business mode the map title is hidden, since the incidents tile then opens the score
        // screen instead of the map.
        if (businessMode == true) tv.setVisibility(View.GONE);

        medSpeedText = (TextView) rootView.findViewById(R.id.dashboard_txt_medspeed);
        medSpeedText.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.dashboard_title_medspeed);
        tv.setTypeface(tf);

        odometerText = (TextView) rootView.findViewById(R.id.dashboard_txt_odometer);
        odometerText.setTypeface(tf);

        tv = (TextView) rootView.findViewById(R.id.dashboard_title_odometer);
        tv.setTypeface(tf);

        blueText = (TextView) rootView.findViewById(R.id.dashboard_blue);
        blueText.setTypeface(tf);

        greenText = (TextView) rootView.findViewById(R.id.dashboard_green);
        greenText.setTypeface(tf);

        yellowText = (TextView) rootView.findViewById(R.id.dashboard_yellow);
        yellowText.setTypeface(tf);

        redText = (TextView) rootView.findViewById(R.id.dashboard_red);
        redText.setTypeface(tf);

        blueBar = (TextView) rootView.findViewById(R.id.dashboard_blue_bar);
        greenBar = (TextView) rootView.findViewById(R.id.dashboard_green_bar);
        yellowBar = (TextView) rootView.findViewById(R.id.dashboard_yellow_bar);
        redBar = (TextView) rootView.findViewById(R.id.dashboard_red_bar);

        blueSpeedometer = (ImageView) rootView.findViewById(R.id.dashboard_speedometer_blue);
        greenSpeedometer = (ImageView) rootView.findViewById(R.id.dashboard_speedometer_green);
        yellowSpeedometer = (ImageView) rootView.findViewById(R.id.dashboard_speedometer_yellow);
        redSpeedometer = (ImageView) rootView.findViewById(R.id.dashboard_speedometer_red);
        avatarScore = (ImageView) rootView.findViewById(R.id.dashboard_avatar_score);

        prefs.isAutoStart();

        Boolean pref_login_baixa_on_time_rad = Boolean.parseBoolean(prefs.preferences.getString("pref_login_baixa_on_time", ""));

        // In business mode this tile does nothing; otherwise it replaces the current screen with
        // ProfileFragment without adding a back-stack entry.
        timeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String register_code = prefs.getRegisterCode();
                if (register_code.equals("")) {
                    FragmentManager fragmentManager = getFragmentManager();
                    ProfileFragment fragment = new ProfileFragment();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        incidentsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String register_code = prefs.getRegisterCode();
                if (register_code.equals("")) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), MapViewActivity.class);
                    startActivity(intent);
                } else {
                    FragmentManager fragmentManager = getFragmentManager();
                    ScoreFragment fragment = new ScoreFragment();
                    // Below API 16 the fragment is swapped plainly; from 16 on, the top back-stack
                    // entry is popped before the animated replace is added to the stack, so
                    // repeated taps keep replacing that entry instead of piling up new ones.
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    } else {
                        fragmentManager.popBackStack();
                        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down).replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                    }
                }
            }
        });

        scoreNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Business users get the business advice help screen, everyone else the general
                // one.
                if (businessMode == true) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AdviceBusinessHelpActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AdviceHelpActivity.class);
                    startActivity(intent);
                }

            }
        });

        // Tapping the bottom strip opens ScoreFragment in either mode, with the same API 16 split
        // as the incidents tile.
        LinearLayout bottomText = (LinearLayout) rootView.findViewById(R.id.grid_bottom);
        bottomText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getFragmentManager();
                ScoreFragment fragment = new ScoreFragment();

                if (android.os.Build.VERSION.SDK_INT < 16) {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else {
                    fragmentManager.popBackStack();
                    fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down).replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                }
            }
        });

        bottomText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dims the strip to half opacity while pressed and restores it on release or
                // cancel.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });

        playText = (TextView) rootView.findViewById(R.id.dashboard_bt_play_text);
        playText.setTypeface(tf);

        playToggle = (ToggleButton) rootView.findViewById(R.id.dashboard_bt_play);
        playToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ToggleButton flips its checked state before this listener runs, so isChecked()
                // already shows the new state: a tap on the checked, stopped toggle arrives here
                // unchecked and starts the service.
                if (!playToggle.isChecked()) {

                    playText.setText(R.string.turn_off);

                    startLocationService();

                    // mTracker is assigned at the end of onCreateView, before any click can reach
                    // this listener.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Start")
                            .build());

                } else {
                    String register_code = prefs.getRegisterCode();
                    // With a register code tracking may not be stopped here: a dialog explains
                    // this and syncPlayToggle puts the toggle back to match the still-running
                    // service.
                    if (!register_code.equals("")){

                        showBusinessFailedDialog();
                        syncPlayToggle();

                    } else {
                        // The caption changes at once, but while LocationService.isActive stays
                        // true the next updateTask run sets the toggle and caption back to the
                        // running state.
                        playText.setText(R.string.turn_on);
                        stopOrSnooze();

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Stop")
                                .build());
                    }
                }

            }
        });

        // Without a register code the four speed-range labels are hidden and the speed-time
        // heading reads as acceleration; with one, the four speedometer icons are hidden instead
        // and onResume fills the range labels.
        String registerCode = prefs.getRegisterCode();
        if (registerCode.equals("")) {
            blueText.setVisibility(View.GONE);
            greenText.setVisibility(View.GONE);
            yellowText.setVisibility(View.GONE);
            redText.setVisibility(View.GONE);
            tv = (TextView) rootView.findViewById(R.id.score_txt_speed_time);
            tv.setText(R.string.txt_acceleration);
        } else {
            blueSpeedometer.setVisibility(View.GONE);
            greenSpeedometer.setVisibility(View.GONE);
            yellowSpeedometer.setVisibility(View.GONE);
            redSpeedometer.setVisibility(View.GONE);
        }

        // The tracker comes from the App application object; a screen view named "Image/Panel" is
        // sent each time the view is created.
        mTracker = ((App) getActivity().getApplication()).getTracker();
        mTracker.setScreenName("Image/Panel");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 6-second refresh while the fragment is paused; handler is set by onResume,
        // which runs before onPause.
        handler.removeCallbacks(updateTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity().getApplicationContext();
        stats = new TripScore(getActivity().getApplicationContext());
        AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
        String companyName = prefs.getCompanyName();
        if (companyName.length() > 25) {
            companyName = companyName.substring(0, 25);
        }
        String name = prefs.getName();
        if (name.length() > 25) {
            name = name.substring(0, 25);
        }
        String registerCode = prefs.getRegisterCode();
        // In business mode the range labels come from the city speed thresholds, each passed
        // through convertSpeedToMph and rounded; if these come to 31, 43 and 56 the labels read
        // "00 - 31", "31 - 43", "43 - 56" and "56++".
        if (!registerCode.equals("")) {
            blueText.setText("00 - " + Math.round(prefs.convertSpeedToMph(prefs.getGreenSpeedCity())));
            greenText.setText(Math.round(prefs.convertSpeedToMph(prefs.getGreenSpeedCity())) + " - " + Math.round(prefs.convertSpeedToMph(prefs.getYellowSpeedCity())));
            yellowText.setText(Math.round(prefs.convertSpeedToMph(prefs.getYellowSpeedCity())) + " - " + Math.round(prefs.convertSpeedToMph(prefs.getRedSpeedCity())));
            redText.setText(Math.round(prefs.convertSpeedToMph(prefs.getRedSpeedCity())) + "++");
        }

        updateDashboard();
        updateIncidentCount();
        syncPlayToggle();

        // Must be assigned before updateTask.run(), which re-posts itself through handler; that
        // first run is synchronous and repeats the three calls above.
        handler = new Handler();
        updateTask.run();
    }

    public final void updateIncidentCount() {
        // Shows stats.totalIncidents outside business mode; in business mode a single space blanks
        // the count.
        if (businessMode == false) {
            incidentsNumber.setText(Integer.toString(stats.totalIncidents));
        } else {
            incidentsNumber.setText(" ");
        }
    }

    /**
     * Each run refreshes the screen and schedules itself again after 6000 ms on handler, so the
     * loop continues until onPause removes it.
     */
    public Runnable updateTask = new Runnable() {
        public void run() {
            updateDashboard();
            updateIncidentCount();
            syncPlayToggle();
            handler.postDelayed(this, 6000);
        }
    };

    @SuppressWarnings("deprecation")
    public void showBusinessFailedDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(getString(R.string.message_failed_play_business_failed));
        alertBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create();
        alertBuilder.show();
    }

    public final void startLocationService() {
        // Does nothing while LocationService.isActive is true; otherwise snoozeUntil is first set
        // to the current time, ending any snooze still pending, and then the service is started.
        if (!LocationService.isActive) {
            new AppPreferences(getActivity().getApplicationContext()).setSnoozeUntil(System.currentTimeMillis());
            Intent service = new Intent(getActivity().getApplicationContext(), LocationService.class);
            // From Android O (API 26) background apps may not start plain services, so
            // startForegroundService is used there, which obliges the service to call
            // startForeground once started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                getActivity().startService(service);
            } else {
                getActivity().startForegroundService(service);
            }
        }
    }

    /**
     * Refreshes every shown value from LocationService.gpsStatus and the current trip in stats;
     * called on resume and every 6 seconds by updateTask.
     */
    public final void updateDashboard() {
        // The percent text is written first and kept for any status of 1 or more; a status of 0
        // replaces it with the no-signal string.
        gpsText.setText(Integer.toString(LocationService.gpsStatus) + "%");
        // Bands: below 0 hides the GPS layout (INVISIBLE keeps its space), 0 is red with no-signal
        // text, 1 to 49 red, 50 to 79 yellow, 80 and up blue; for example 65 reads "65%" in
        // yellow.
        if (LocationService.gpsStatus < 0) {
            if (gpsLayout.getVisibility() == View.VISIBLE) {
                gpsLayout.setVisibility(View.INVISIBLE);
            }
        } else if (LocationService.gpsStatus == 0) {
            if (gpsLayout.getVisibility() != View.VISIBLE) {
                gpsLayout.setVisibility(View.VISIBLE);
            }
            gpsText.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.c_red));
            gpsText.setText(R.string.txt_no_signal);
        } else if (LocationService.gpsStatus >= 1 && LocationService.gpsStatus < 50) {
            if (gpsLayout.getVisibility() != View.VISIBLE) {
                gpsLayout.setVisibility(View.VISIBLE);
            }
            gpsText.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.c_red));
        } else if (LocationService.gpsStatus >= 50 && LocationService.gpsStatus < 80) {
            if (gpsLayout.getVisibility() != View.VISIBLE) {
                gpsLayout.setVisibility(View.VISIBLE);
            }
            gpsText.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.c_yellow));
        } else {
            if (gpsLayout.getVisibility() != View.VISIBLE) {
                gpsLayout.setVisibility(View.VISIBLE);
            }
            gpsText.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.c_blue3));
        }

        // Reloads the trip before any field below is read, so each refresh sees current values.
        stats.loadCurrentTrip();
        float odometer = stats.odometer;
        // The average speed is truncated to an int before the mph conversion and the result is
        // truncated again, so the shown figure drops any fraction.
        int maxSpeed = (int) stats.getAverageSpeed();

        float mph_max_speed = AppPreferences.convertSpeedToMph(maxSpeed);
        medSpeedText.setText(Integer.toString((int) mph_max_speed));

        float avg = stats.weightedAvg;

        String descriptionValue = stats.getScoreLegend();

        long timeBlue =  stats.speedScoreTimeBlue;
        long timeGreen =  stats.speedScoreTimeGreen;
        long timeYellow =  stats.speedScoreTimeYellow;
        long timeRed =  stats.speedScoreTimeRed;

        // A score is shown only once odometer exceeds 1 and the weighted average is positive;
        // otherwise the score reads "-" and the description is cleared. A negative score is
        // clamped to 0 and printed with one decimal in the default locale, which may use a comma,
        // so -0.3 shows as "0.0" and 7.46 as "7.5".
        if (odometer > 1 && avg > 0) {

            float roundedScore = stats.getScore();
            if (roundedScore < 0) roundedScore = 0;

            scoreNumber.setText(String.format("%.1f", roundedScore));
            scoreDesc.setText(descriptionValue);
            avatarScore.setImageResource(stats.getCarIcon());
        } else {
            scoreNumber.setText("-");
            scoreDesc.setText("");
        }
        // The car icon is set from stats.getCarIcon() whether or not a score is shown.
        avatarScore.setImageResource(stats.getCarIcon());

        // The odometer goes through convertKmToMiles and is shown truncated to a whole number.
        odometerText.setText(Integer.toString((int) AppPreferences.convertKmToMiles(odometer)));

        // The four band times share a total width of 300 pixels in proportion: with 2160, 1080,
        // 270 and 90 (total 3600) the widths are 180, 90, 22 and 7, since integer division drops
        // remainders and the sum can fall short of 300.
        long totalTime = timeBlue + timeGreen + timeYellow + timeRed;
        if (totalTime > 0) {

            long maxWidth = 300;

            long blueBarValue = (long) ((timeBlue * maxWidth) / totalTime);
            long greenBarValue = (long) ((timeGreen * maxWidth) / totalTime);
            long yellowBarValue = (long) ((timeYellow * maxWidth) / totalTime);
            long redBarValue = (long) ((timeRed * maxWidth) / totalTime);

            // Each width is turned back into a whole percent of 300: widths 180, 90, 22 and 7 give
            // 60, 30, 7 and 2.
            int percentBlue = (int) ((blueBarValue * 100) / maxWidth);
            int percentGreen = (int) ((greenBarValue * 100) / maxWidth);
            int percentYellow = (int) ((yellowBarValue * 100) / maxWidth);
            int percentRed = (int) ((redBarValue * 100) / maxWidth);

            blueBar.setWidth((int) blueBarValue);
            blueBar.setText("");

            // percent × totalTime / 6000 is the band's share of totalTime divided by 60, shown as
            // minutes: 60 % of 3600 gives 36. The label is written only when this is above 0 and
            // the bar is wider than 20 pixels per character, so "36 min" needs more than 120 and
            // fits the 180-wide blue bar, while green's "18 min" at width 90 stays blank.
            int minutesBlue = (int) (percentBlue * totalTime / 6000.0);
            String remarkTime;
            if (minutesBlue < 99) {
                remarkTime = Integer.toString(minutesBlue) + " min";
                if (minutesBlue > 0) {
                    if (blueBarValue > remarkTime.length() * 20) {
                        blueBar.setText(remarkTime);
                    }
                }
            } else {
                // From 99 minutes up the label switches to whole hours, the share of totalTime
                // divided by 3600 and truncated: 60 % of 15000 is 150 minutes, giving "2 h", which
                // needs a bar wider than 60.
                remarkTime = Integer.toString((int) (percentBlue * totalTime / 360000.0)) + " h";
                if (blueBarValue > remarkTime.length() * 20) {
                    blueBar.setText(remarkTime);
                }
            }


            // Green, yellow and red repeat the blue steps with their own width and percent;
            // clearing the text first keeps an old label from staying on a bar that no longer has
            // room for it.
            greenBar.setWidth((int) greenBarValue);
            greenBar.setText("");

            int minutesGreen = (int) (percentGreen * totalTime / 6000.0);
            if (minutesGreen < 99) {
                remarkTime = Integer.toString(minutesGreen) + " min";
                if (minutesGreen > 0) {
                    if (greenBarValue > remarkTime.length() * 20) {
                        greenBar.setText(remarkTime);
                    }
                }
            } else {
                remarkTime = Integer.toString((int) (percentGreen * totalTime / 360000.0)) + " h";
                if (greenBarValue > remarkTime.length() * 20) {
                    greenBar.setText(remarkTime);
                }
            }

            yellowBar.setWidth((int) yellowBarValue);
            yellowBar.setText("");

            int minutesYellow = (int) (percentYellow * totalTime / 6000.0);
            if (minutesYellow < 99) {
                remarkTime = Integer.toString(minutesYellow) + " min";
                if (minutesYellow > 0) {
                    if (yellowBarValue > remarkTime.length() * 20) {
                        yellowBar.setText(remarkTime);
                    }
                }
            } else {
                remarkTime = Integer.toString((int) (percentYellow * totalTime / 360000.0)) + " h";
                if (yellowBarValue > remarkTime.length() * 20) {
                    yellowBar.setText(remarkTime);
                }
            }

            redBar.setWidth((int) redBarValue);
            redBar.setText("");

            int minutesRed = (int) (percentRed * totalTime / 6000.0);
            if (minutesRed < 99) {
                remarkTime = Integer.toString(minutesRed) + " min";
                if (minutesRed > 0) {
                    if (redBarValue > remarkTime.length() * 20) {
                        redBar.setText(remarkTime);
                    }
                }
            } else {
                remarkTime = Integer.toString((int) (percentRed * totalTime / 360000.0)) + " h";
                if (redBarValue > remarkTime.length() * 20) {
                    redBar.setText(remarkTime);
                }
            }

            int totalMinutes = (int) (totalTime / 60.0);

        } else {

            // With no band time recorded the bars get fixed sample widths of 100, 150, 30 and 20
            // pixels, and their texts are left as they were.
            blueBar.setWidth(100);
            greenBar.setWidth(150);
            yellowBar.setWidth(30);
            redBar.setWidth(20);

        }
    }

    /**
     * Signals a running location service to stop, then offers the snooze choice whether or not the
     * service was running.
     */
    public final void stopOrSnooze() {
        if (LocationService.isActive) {
            // The user cannot cancel this progress dialog; DismissDialogRunnable closes it after
            // 20 seconds, posted on a Handler bound to the calling thread's looper.
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.service_dialog_stop_message));
            pd.setCancelable(false);
            pd.show();

            new android.os.Handler().postDelayed(new DismissDialogRunnable(this, pd), 20000);

            // prepare service to stop
            LocationService.isClosing = true;

            //if it's already snoozed we set it for 5 minutes
            if (SnoozeUtils.isSnoozed(getActivity().getApplicationContext())) {
                // A choice made in the snooze dialog below overwrites this value.
                new AppPreferences(getActivity().getApplicationContext()).setSnoozeUntil(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
            }
        }

        // Taken now so the list callback can build AppPreferences without calling getActivity()
        // later.
        final Context appContext = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_snooze)
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Do nothing
                    }
                })
                .setItems(R.array.pref_snooze_until_entries, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        AppPreferences prefs = new AppPreferences(appContext);
                        // snooze for 1 hour, 1 day, 1 week or 4 weeks; the last item turns auto start off
                        switch (pos) {
                            case 0:
                                // Each of the first four items counts from the moment of the tap
                                // and also turns auto start back on.
                                prefs.setSnoozeUntil(System.currentTimeMillis() + 3600000L);
                                prefs.setAutoStart(true);
                                break;
                            case 1:
                                prefs.setSnoozeUntil(System.currentTimeMillis() + 86400000L);
                                prefs.setAutoStart(true);
                                break;
                            case 2:
                                prefs.setSnoozeUntil(System.currentTimeMillis() + 604800000L);
                                prefs.setAutoStart(true);
                                break;
                            case 3:
                                prefs.setSnoozeUntil((long) System.currentTimeMillis() + 2419200000L);
                                prefs.setAutoStart(true);
                                break;
                            case 4:
                                // The snooze time is left alone here; the case then falls through
                                // to default, which only breaks.
                                prefs.setAutoStart(false);
                            default:
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Makes the toggle and its caption mirror LocationService.isActive; checked means stopped.
     */
    public final void syncPlayToggle() {

        if (LocationService.isActive) {
            playToggle.setChecked(false);
            playText.setText(R.string.turn_off);
        } else {
            playToggle.setChecked(true);
            playText.setText(R.string.turn_on);
        }
    }

}
