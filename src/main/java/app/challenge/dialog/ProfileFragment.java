/*
 * Drives the profile screen. It shows the driver's name, coin balance, badge progress, today's and
 * overall score, nearby rank and car avatar, and it lets the user start or stop the location
 * service, toggle notifications and open other screens. onCreateView looks up views and attaches
 * handlers. onResume creates the score calculator, builds the avatar dialog, syncs the toggles and
 * starts refreshTask, which calls refreshPlayButton and refreshStats every ten seconds until
 * onPause removes it. Every refresh reads fresh values from preferences, BadgeStore, TripScore and
 * the contacts database, and relies on fields that only onResume sets.
 */
package app.challenge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.MapViewActivity;
import com.prinovia.trekken.gui.help.AdviceHelpActivity;
import com.prinovia.trekken.gui.help.GameLevelHelpActivity;
import com.prinovia.trekken.location.service.LocationService;
import com.prinovia.trekken.network.challenge.service.RegisterRefreshService;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.badge.SnoozeUtils;
import app.contacts.db.ContactDao;
import app.challenge.list.ChallengeFragment;
import app.club.card.ClubMissionFragment;
import app.game.level.GameLevelFragment;
import app.score.TripScore;
import app.dialogs.VoucherDialog;
import app.screens.DashboardFragment;

import java.sql.SQLException;

public class ProfileFragment extends Fragment {

    /**
     * Drawer titles loaded in onCreateView. Indexes 0, 1, 4 and 6 are used as action bar titles,
     * so the array needs at least seven entries.
     */
    public String[] navTitles;
    /**
     * A new instance is created in each onResume. refreshStats and onResume read its odometer and
     * score, so it is null before the first resume.
     */
    public TripScore scoreCalculator;


    /**
     * Passed to the coins dialog. No code in this class changes it from 0.
     */
    public int level = 0;

    public TextView tournamentStatusView;
    public TextView rankingStatusView;
    public TextView coinsView;
    public TextView nameView;
    public TextView todayScoreView;
    public TextView generalScoreView;

    public Button editButton;

    public LinearLayout rankingLayout;
    public LinearLayout tournamentLayout;

    public ToggleButton playToggle;
    public TextView playTextView;
    public ImageView avatarView;
    public ToggleButton warningToggle;
    public TextView warningTitleView;

    /**
     * Created in each onResume on the UI thread. refreshTask reposts itself here, which is why
     * onPause removes its callbacks.
     */
    public Handler handler;
    // Refreshes the play button and the stats every 10 seconds
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPlayButton();
            refreshStats();
            // Reposting after the work leaves a 10,000 ms gap after each run finishes. The loop
            // runs until onPause calls removeCallbacks.
            handler.postDelayed(refreshTask, 10000);
        }
    };



    /**
     * Analytics tracker taken from the App instance in onCreateView. It sends the screen view and
     * the Start and Stop events from the play toggle.
     */
    public Tracker tracker;
    /**
     * Rebuilds every stat view from storage: badge progress, coin balance, today's score, overall
     * score, car icon and nearby rank. It needs scoreCalculator from onResume and the views from
     * onCreateView; calling it before both have run throws NullPointerException.
     */
    public final void refreshStats() {
        BadgeStore badgeStore = new BadgeStore(getActivity().getApplicationContext());
        // Progress is an int shown with a percent sign appended, e.g. 42 becomes "42%".
        String completedStatus = Integer.toString(badgeStore.getProgress());
        tournamentStatusView.setText(completedStatus + "%");

        AppPreferences preferences = new AppPreferences(getActivity().getApplicationContext());
        coinsView.setText(String.valueOf(preferences.getChallengeBalanceTreks()));


        // Loading the current trip first makes the odometer and score read below reflect that
        // trip.
        scoreCalculator.loadCurrentTrip();
        float w = scoreCalculator.odometer;
        TripScore.computeWeightedScore(scoreCalculator.getScore(), w);
        // Today's score is shown only once the odometer exceeds 1. At 1 or below, the today and
        // general views show a dash instead.
        if(w>1)
        {
            float score = scoreCalculator.getScore();
            // Negative scores are clamped to 0 and shown with one decimal in the default locale,
            // e.g. 7.46 is shown as "7.5".
            if(score<0)
                score = 0.0f;
            this.todayScoreView.setText(String.format("%.1f", score));
            avatarView.setImageResource(this.scoreCalculator.getCarIcon());
        }
        else
        {
            this.todayScoreView.setText("-");
            this.generalScoreView.setText("-");
        }


        // The overall score comes from the stored trip stats in BadgeStore, not from the current
        // trip. It gets the same clamping and one-decimal format.
        float score = badgeStore.loadTripStats().getScore();
        if(score<0)
            score=0.0f;
        this.generalScoreView.setText(String.format("%.1f", score));
        avatarView.setImageResource(this.scoreCalculator.getCarIcon());

        ContactDao contactDao = new ContactDao(getActivity().getApplicationContext());

        // The database is opened before the query, and the finally block closes both the database
        // and the DAO even when getNearbyRank throws.
        contactDao.openReadable();
        String[] nearbyRank = null;
        try {
            nearbyRank = contactDao.getNearbyRank(700.00f);

        } catch (SQLException e) {
            e.printStackTrace();

        }
        finally
        {
            contactDao.database.close();
            contactDao.close();
        }
        String rankingTxt = "-";
        if(nearbyRank != null)
        {
            // Only the first element of the result is shown, with an ordinal sign appended, e.g.
            // "3" becomes "3º".
            rankingTxt = nearbyRank[0]+"º";
        }
        rankingStatusView.setText(rankingTxt);
    }

    /**
     * Runs before onResume. It inflates the profile layout, sends a screen-view hit, finds each
     * view, applies the shared font and attaches click and touch handlers. Values that change over
     * time are filled in later by onResume and refreshStats.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_challenge_profile, container, false);
        // The font is loaded once from assets and applied to every text view looked up below.
        final Typeface typefaceLight =Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),"fonts/Montserrat_Regular.ttf");
        navTitles = getResources().getStringArray(R.array.nav_drawer_items);
        tracker = ((App) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Image/Profile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        nameView = (TextView) rootView.findViewById(R.id.challenge_profile_driver_name);
        nameView.setTypeface(typefaceLight);
        // Fills the name right away from preferences, falling back to the name prompt when none is
        // saved.
        updateNameText();
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });


        editButton = (Button)rootView.findViewById(R.id.challenge_profile_driver_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });


        LinearLayout coinsLayout = (LinearLayout)rootView.findViewById(R.id.challenge_profile_driver_coins);
        coinsView = (TextView)rootView.findViewById(R.id.challenge_profile_coins);
        coinsView.setTypeface(typefaceLight);
        TextView coinsTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_coins);
        coinsTitle.setTypeface(typefaceLight);
        coinsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCoinsDialog();
            }
        });

        // Dims the layout to half opacity while it is pressed and restores full opacity on release
        // or cancel. Returning false leaves the event unconsumed, so the click listener still
        // fires.
        coinsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        LinearLayout avatarLayoutToday = (LinearLayout)rootView.findViewById(R.id.challenge_profile_linear_score_today);
        avatarLayoutToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AdviceHelpActivity.class);
                startActivity(intent);
            }
        });

        // Same press-dimming behaviour as the coins layout.
        avatarLayoutToday.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        LinearLayout avatarLayoutGeneral = (LinearLayout)rootView.findViewById(R.id.challenge_profile_linear_score_general);
        avatarLayoutGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), GameLevelHelpActivity.class);
                startActivity(intent);
            }
        });

        // Same press-dimming behaviour as the coins layout.
        avatarLayoutGeneral.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        TextView scoreTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_score);
        scoreTitle.setTypeface(typefaceLight);

        todayScoreView = (TextView)rootView.findViewById(R.id.challenge_profile_score_today);
        todayScoreView.setTypeface(typefaceLight);

        TextView scoreTodayTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_score_today);
        scoreTodayTitle.setTypeface(typefaceLight);

        TextView scoreGeneralTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_score_general);
        scoreGeneralTitle.setTypeface(typefaceLight);

        generalScoreView = (TextView)rootView.findViewById(R.id.challenge_profile_score_general);
        generalScoreView.setTypeface(typefaceLight);

        TextView tournamentTitle = (TextView)rootView.findViewById(R.id.challenge_profile_tournament_title);
        tournamentTitle.setTypeface(typefaceLight);

        tournamentStatusView = (TextView)rootView.findViewById(R.id.challenge_profile_tournament_status);
        tournamentStatusView.setTypeface(typefaceLight);

        tournamentLayout = (LinearLayout)rootView.findViewById(R.id.challenge_profile_tournament);
        tournamentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the shared content frame and adds the change to the back stack under
                // "profile", so Back returns here. The title comes from navTitles[4].
                Fragment fragment = new GameLevelFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("profile").commit();
                getActivity().getActionBar().setTitle(navTitles[4]);

            }
        });

        TextView rankingTitle = (TextView)rootView.findViewById(R.id.challenge_profile_ranking_title);
        rankingTitle.setTypeface(typefaceLight);

        rankingStatusView = (TextView)rootView.findViewById(R.id.challenge_profile_ranking_status);
        rankingStatusView.setTypeface(typefaceLight);

        rankingLayout = (LinearLayout)rootView.findViewById(R.id.challenge_profile_ranking);
        rankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation pattern, with the back-stack entry named "ranking" and the title
                // taken from navTitles[6].
                Fragment fragment = new ChallengeFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("ranking").commit();
                getActivity().getActionBar().setTitle(navTitles[6]);

            }
        });


        playTextView= (TextView)rootView.findViewById(R.id.challenge_profile_bt_play_text);
        playTextView.setTypeface(typefaceLight);
        playToggle = (ToggleButton)rootView.findViewById(R.id.challenge_profile_bt_play);
        playToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
                // isChecked already holds the post-click state, and the toggle is inverted.
                // Unchecked therefore means the user just chose to turn tracking on; checked means
                // they chose to turn it off.
                if(!playToggle.isChecked())
                {
                    playTextView.setText(R.string.turn_off);
                    startLocationService();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Start")
                            .build());
                }
                else
                {
                    // A non-empty register code refuses the stop. The error dialog is shown and
                    // refreshPlayButton resets the toggle to match the service, which is still
                    // running.
                    if(!prefs.getRegisterCode().equals(""))
                    {
                        showPlayError();
                        refreshPlayButton();
                    }
                    else {
                        playTextView.setText(R.string.turn_on);
                        // Passing true shows the blocking 20-second progress dialog while the
                        // service is told to close. The snooze chooser then opens on top of it.
                        stopLocationService(true);
                        final Context context = getActivity().getApplicationContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Cancel only closes the chooser. Picking an item stores the snooze end
                        // time and auto-start flag through SnoozeClickListener, with item indexes
                        // following pref_snooze_until_entries.
                        builder.setTitle(R.string.action_snooze).setNegativeButton(R.string.txt_cancel, new EmptyClickListener(ProfileFragment.this))
                                .setItems(R.array.pref_snooze_until_entries, new SnoozeClickListener(ProfileFragment.this, context));
                        AlertDialog internalDialog = builder.create();
                        internalDialog.show();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Stop")
                                .build());
                    }
                }

            }
        });

        avatarView = (ImageView)rootView.findViewById(R.id.challenge_profile_avatar_score);

        warningTitleView = (TextView)rootView.findViewById(R.id.challenge_profile_title_warning);
        warningTitleView.setTypeface(typefaceLight);


        warningToggle = (ToggleButton)rootView.findViewById(R.id.challenge_profile_button_toggle_warning);
        warningToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Every warning-toggle click first tells a running service to close, without the
                // progress dialog, and only then flips the notification preference.
                stopLocationService(false);

                AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
                // Flips the stored notification flag, updates the label and shows a matching
                // toast. onResume later sets the toggle's checked state from the same flag.
                if(prefs.isNotification())
                {
                    prefs.setNotification(false);
                    warningTitleView.setText(R.string.deactivated);
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_challenge_notification_disabled), Toast.LENGTH_SHORT).show();

                }
                else
                {
                    prefs.setNotification(true);
                    warningTitleView.setText(R.string.activated);
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_challenge_notification_enabled), Toast.LENGTH_SHORT).show();
                }
            }
        });
        LinearLayout mapButton = (LinearLayout)rootView.findViewById(R.id.challenge_layout_button_level);
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Opens the map screen as a separate activity rather than swapping fragments.
                Intent intent = new Intent(getActivity().getApplicationContext(), MapViewActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout dashboardButton = (LinearLayout)rootView.findViewById(R.id.challenge_layout_button_dashboard);
        dashboardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Fragment fragment = new DashboardFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("profile").commit();
                getActivity().getActionBar().setTitle(navTitles[1]);

            }
        });
        LinearLayout clubButton = (LinearLayout)rootView.findViewById(R.id.challenge_layout_button_settings);
        clubButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ClubMissionFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).addToBackStack("profile").commit();
                // Uses the same title index, navTitles[6], as the ranking screen.
                getActivity().getActionBar().setTitle(navTitles[6]);
            }
        });

        TextView mapTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_map);
        mapTitle.setTypeface(typefaceLight);


        TextView dashboardTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_dashboard);
        dashboardTitle.setTypeface(typefaceLight);


        TextView clubTitle = (TextView)rootView.findViewById(R.id.challenge_profile_title_club);
        clubTitle.setTypeface(typefaceLight);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing pending posts stops the ten-second refresh while the fragment is not in the
        // foreground. onResume creates a new handler and restarts the loop.
        handler.removeCallbacks(refreshTask);
    }
    /**
     * Runs after onCreateView, so every view field is already set. It recreates scoreCalculator,
     * the avatar dialog and the handler on each resume, syncs both toggles, and then starts the
     * refresh loop.
     */
    @Override
    public void onResume()
    {
        super.onResume();


        getActivity().getActionBar().setTitle(navTitles[0]);

        scoreCalculator = new TripScore(getActivity().getApplicationContext());


        AppPreferences preferences = new AppPreferences(getActivity().getApplicationContext());
        // The warning toggle mirrors the stored notification flag: checked when notifications are
        // on.
        if(preferences.isNotification())
        {
            warningToggle.setChecked(true);
        }
        else
        {
            warningToggle.setChecked(false);
        }

        String name = preferences.getName();
        // Names longer than 63 characters are cut to the first 63, the same limit showNameDialog
        // puts on input.
        if(name.length() > 63) {
            name = name.substring(0, 63);
        }

        final AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
        BadgeStore badgeStore = new BadgeStore(getActivity().getApplicationContext());

        getString(badgeStore.getCurrentLevelTitle());
        // These two titles are resolved once here and passed to the avatar listeners below. The
        // professional title goes to the yellow through yellow2 avatars and the expert title to
        // black through green3.
        final String expertTitle = getString(badgeStore.getExpertTitle());
        final String professionalTitle = getString(badgeStore.getProfessionalTitle());


        float currentKms = 0;
        if(scoreCalculator.getScore()  >= 8){
            currentKms = scoreCalculator.odometer;
        }

        Context context = getActivity().getApplicationContext();

        // One avatar dialog is built per resume, from a transparent style with no title bar. Each
        // image in it gets its own listener holding this fragment and the dialog, so a pick can
        // refresh the stats and close the dialog.
        View dialogView = View.inflate(context, R.layout.dialog_avatar_choice,null);
        final Dialog avatarDialog = new Dialog(getActivity(),R.style.custom_dialog_timeline_transparent);
        avatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        avatarDialog.setContentView(dialogView);

        final ImageView imageViewGreen = (ImageView)dialogView.findViewById(R.id.avatar_green);

        // The first four avatar listeners get only preferences and the dialog. Most later ones
        // also receive badgeStore and a level title, and the blue one gets no preferences.
        imageViewGreen.setOnClickListener(new AvatarChoiceListener(this, prefs, avatarDialog));

        final ImageView imageViewSilver = (ImageView)dialogView.findViewById(R.id.avatar_silver);
        imageViewSilver.setOnClickListener(new Avatar1ChoiceListener(this, prefs, avatarDialog));

        final ImageView imageViewBlue2 = (ImageView)dialogView.findViewById(R.id.avatar_blue2);
        imageViewBlue2.setOnClickListener(new Avatar2ChoiceListener(this, prefs, avatarDialog));

        final ImageView imageViewRed2 = (ImageView)dialogView.findViewById(R.id.avatar_red2);
        imageViewRed2.setOnClickListener(new Avatar3ChoiceListener(this, prefs, avatarDialog));


        final ImageView imageViewYellow = (ImageView)dialogView.findViewById(R.id.avatar_yellow);
        imageViewYellow.setOnClickListener(new Avatar4ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));

        final ImageView imageViewSilver2 = (ImageView)dialogView.findViewById(R.id.avatar_silver2);
        imageViewSilver2.setOnClickListener(new Avatar5ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));

        final ImageView imageViewRed = (ImageView)dialogView.findViewById(R.id.avatar_red);
        imageViewRed.setOnClickListener(new Avatar6ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));

        final ImageView imageViewBlue3 = (ImageView)dialogView.findViewById(R.id.avatar_blue3);
        imageViewBlue3.setOnClickListener(new Avatar7ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));

        final ImageView imageViewGreen2 = (ImageView)dialogView.findViewById(R.id.avatar_green2);
        imageViewGreen2.setOnClickListener(new Avatar8ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));

        final ImageView imageViewYellow2 = (ImageView)dialogView.findViewById(R.id.avatar_yellow2);
        imageViewYellow2.setOnClickListener(new Avatar9ChoiceListener(this, badgeStore, professionalTitle, avatarDialog, prefs));


        final ImageView imageViewBlack = (ImageView)dialogView.findViewById(R.id.avatar_black);
        imageViewBlack.setOnClickListener(new Avatar10ChoiceListener(this, badgeStore, expertTitle, avatarDialog, prefs));

        final ImageView imageViewPink = (ImageView)dialogView.findViewById(R.id.avatar_pink);
        imageViewPink.setOnClickListener(new Avatar11ChoiceListener(this, badgeStore, expertTitle, avatarDialog, prefs));

        final ImageView imageViewBlue = (ImageView)dialogView.findViewById(R.id.avatar_blue);
        imageViewBlue.setOnClickListener(new Avatar12ChoiceListener(this, badgeStore, expertTitle, avatarDialog));

        final ImageView imageViewOrange = (ImageView)dialogView.findViewById(R.id.avatar_orange);
        imageViewOrange.setOnClickListener(new Avatar13ChoiceListener(this, badgeStore, expertTitle, avatarDialog, prefs));

        final ImageView imageViewOrange2 = (ImageView)dialogView.findViewById(R.id.avatar_orange2);
        imageViewOrange2.setOnClickListener(new Avatar14ChoiceListener(this, badgeStore, expertTitle, avatarDialog, prefs));

        final ImageView imageViewGreen3 = (ImageView)dialogView.findViewById(R.id.avatar_green3);
        imageViewGreen3.setOnClickListener(new Avatar15ChoiceListener(this, badgeStore, expertTitle, avatarDialog, prefs));

        ImageView avatarView = (ImageView)this.avatarView;
        // Tapping the profile avatar image opens the avatar dialog built above.
        avatarView.setOnClickListener(new ShowDialogListener(this, avatarDialog));

        refreshPlayButton();


        // A new Handler is bound to the UI thread's looper. Calling refreshTask.run directly
        // refreshes at once and schedules the next run ten seconds later.
        handler = new Handler();
        refreshTask.run();

        refreshStats();
    }

    /**
     * Shows an input dialog prefilled with the saved name and limited to 63 characters. OK with
     * non-empty text saves the name, starts RegisterRefreshService when a challenge token exists,
     * and redraws the name. Empty text or Cancel leaves everything unchanged.
     */
    public final void showNameDialog() {

        final EditText input = new EditText(getActivity());

        final AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(63) } );

        Typeface typefaceLight =Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),"fonts/Montserrat_Regular.ttf");
        input.setTextColor(getResources().getColor(R.color.c_grey3));
        input.setTypeface(typefaceLight);

        if(!appPreferences.getName().equals("")) {
            input.setText(appPreferences.getName());
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.pref_name))
                .setMessage(getString(R.string.pref_name_summary))
                .setView(input)
                .setPositiveButton(
                        getString(R.string.txt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = input.getText().toString();
                                if(!value.equals(""))
                                {
                                    // The editor field is used directly below, so ensureEditor has
                                    // to run first to make sure it exists.
                                    appPreferences.ensureEditor();
                                    appPreferences.editor.putString("pref_key_name", value);
                                    appPreferences.editor.commit();
                                    if(appPreferences.hasChallengeToken()) {
                                        Intent intent = new Intent(getActivity().getApplicationContext(), RegisterRefreshService.class);
                                        getActivity().startService(intent);
                                    }
                                    updateNameText();

                                }

                            }
                        })
                .setNegativeButton(
                        getString(R.string.txt_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Shows a message-only alert whose OK button closes it. It is used when stopping tracking is
     * refused because a register code is set.
     */
    public void showPlayError()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.message_failed_play_business_failed));

        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the name view to the saved name, or to the name prompt string when the saved name is
     * empty.
     */
    public final void updateNameText() {
        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());

        String notConfiguredTitle = getString(R.string.pref_name_summary);

        String txt = notConfiguredTitle;

        if(!appPreferences.getName().equals("")) {
            txt = appPreferences.getName();
        }
        nameView.setText(txt);
    }

    /**
     * Does nothing unless the service is running. It sets LocationService.isClosing instead of
     * stopping the service directly.
     */
    public final void stopLocationService(boolean lock) {
        if(LocationService.isActive)
        {
            // With lock, a non-cancelable progress dialog blocks the screen, and DismissRunnable
            // closes it after 20,000 ms, which is 20 s.
            if(lock)
            {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.service_dialog_stop_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
                Handler handler = new Handler();
                handler.postDelayed(new DismissRunnable(this, progressDialog), 20000);
            }
            LocationService.isClosing = true;

            // If a snooze is currently active, its end time is reset to five minutes from now:
            // 5*60*1000 = 300,000 ms.
            if(SnoozeUtils.isSnoozed(getActivity().getApplicationContext()))
            {
                AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
                prefs.setSnoozeUntil( System.currentTimeMillis()+(5*60*1000));
            }

        }

    }
    
    private void showCoinsDialog()
    {
        // Builds the coins dialog from the activity and the level field, then shows it.
        CoinsDialogFactory.createCoinsDialog(getActivity(), level).show();
    }

    /**
     * Mirrors LocationService.isActive onto the inverted toggle: checked and "turn on" while the
     * service is not running.
     */
    public final void refreshPlayButton()
    {


        if(!LocationService.isActive)
        {
            playToggle.setChecked(true);
            playTextView.setText(R.string.turn_on);
        }
        else
        {
            playToggle.setChecked(false);
            playTextView.setText(R.string.turn_off);
        }
    }

    /**
     * Joins the prefix, title and suffix with single spaces, e.g. title "Expert" gives "<prefix>
     * Expert <suffix>". The result is shown in a voucher dialog under the level notification
     * title.
     */
    public void showLevelNotification(String title)
    {
        String prefix = getString(R.string.level_dialog_avatar_message_prefix);
        String sufix = getString(R.string.level_dialog_avatar_message_sufix);
        String fullDialog = prefix+" "+title+" "+sufix;
        VoucherDialog.showVoucher(getActivity(), getString(R.string.level_notification_minus_title), fullDialog, false).show();
    }

    public final void startLocationService()
    {
        // Acts only when the service is not active. It first sets the snooze end time to the
        // current moment and then starts LocationService with an explicit intent.
        if (!LocationService.isActive) {
            AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
            prefs.setSnoozeUntil(System.currentTimeMillis());

            Intent intent = new Intent(getActivity().getApplicationContext(), LocationService.class);
            getActivity().startService(intent);
        }
    }
}
