/*
 * Drives the game level screen. onCreateView inflates the layout, styles its labels with one asset
 * typeface and keeps the views in fields, and onResume repaints them from stored state on every
 * return. onResume compares the category before and after BadgeStore awards badges from the saved
 * trip stats, shows a reward dialog when it moved, then fills both checklists, the five-step
 * progress bar, the level cards and the odometer, day and score figures. A tap on the trophies
 * opens a badges dialog whose title views sit in static fields only while it is open.
 */
package app.game.level;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.help.GameLevelHelpActivity;
import com.prinovia.trekken.gui.route.RouteCardsActivity;
import common.ui.ViewColorHelper;
import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.dialogs.VoucherDialog;
import app.score.TripScore;

/**
 * onCreateView fills the view fields once, and onResume reads them on every return. The fragment
 * lifecycle runs onCreateView before onResume, so no field is read before the lookups that set it.
 */
public class GameLevelFragment extends Fragment {

    /*
     * M E M B E R S
     */
    public TextView percent20;
    /**
     * percent20 through percent100 label the five 20 percent steps; after each refresh only the
     * step holding the current progress shows text.
     */
    public TextView percent40;
    public TextView percent60;
    public TextView percent80;
    public TextView percent100;
    /**
     * One bar segment per step. onResume paints every segment up to the current step and leaves
     * the rest transparent.
     */
    public LinearLayout barProfessional20;
    public LinearLayout bar40;
    public LinearLayout bar60;
    public LinearLayout bar80;
    public LinearLayout bar100;
    public TextView mainTitleCategory;
    public TextView professionalLabel;
    public TextView expertLabel;
    public TextView scoreValue;
    public TextView odometerValue;
    public TextView dateValue;
    public TextView dateTitle;

    public TextView professionalOdometerValue;
    public TextView expertOdometerValue;

    /**
     * Each icon shows check or uncheck for one requirement of a level. onResume sets each one from
     * a separate BadgeStore test.
     */
    public ImageView checklistProfessionalScore;
    public ImageView checklistProfessionalOdometer;
    public ImageView checklistProfessionalTime;
    public ImageView checklistExpertScore;
    public ImageView checklistExpertOdometer;
    public ImageView checklistExpertTime;

    public ImageView avatarIcon;
    public LinearLayout cardProfessional;
    public LinearLayout cardExpert;
    public ImageView giftIconProfessional;
    public ImageView giftIconExpert;
    public TextView completeProfessional;
    public TextView completeExpert;

    /**
     * Taken from the App instance in onCreateView and used to report this screen as viewed.
     */
    public Tracker tracker;
    /**
     * The inflated layout, also passed to RewardDialog.createRewardDialog when the level changes.
     */
    public View rootView;

    /**
     * The layout's own texts for these labels, captured in onCreateView. onResume puts them back
     * when a level is not complete or the day count is not exactly one.
     */
    private CharSequence defaultCompleteProfessional;
    private CharSequence defaultCompleteExpert;
    private CharSequence defaultDateTitle;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public GameLevelFragment() {

    }

    /**
     * Title views of the badges dialog, set by showBadgesDialog.
     */
    public static class BadgeTitleViews {
        public static TextView professionalTitle;
        public static TextView expertTitle;
        public static TextView powerHorseTitle;
        public static TextView title100km;
        public static TextView title250km;
        public static TextView title500km;
        public static TextView title1000km;
        public static TextView economicTitle;
        public static TextView lightAccelerateTitle;
        public static TextView lightCornerTitle;
    }

    /**
     * Builds and shows a title-less dialog with ten badges. Each badge is dimmed to 40 percent
     * opacity unless BadgeStore reports it earned, and each gets a listener that toasts its
     * description. The fragment must be attached, since getActivity is dereferenced at once.
     */
    public static void showBadgesDialog(final GameLevelFragment fragment) {

        final Activity activity = fragment.getActivity();
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_badges_level);

        final AssetManager assets = activity.getAssets();
        final String fontName = "fonts/Montserrat_Regular.ttf";
        // The typeface is created anew from the assets each time the dialog opens.
        final Typeface typeface = Typeface.createFromAsset(assets, fontName);
        final TextView titleBadges = (TextView) dialog.findViewById(R.id.level_dialog_badges_title);
        titleBadges.setTypeface(typeface);

        //CLOSE BUTTON
        final Button closeButton = (Button) dialog.findViewById(R.id.level_dialog_badges_button_close);
        closeButton.setTypeface(typeface);
        // The close button goes through dismiss, so the dismiss listener set below still clears
        // the static title views.
        closeButton.setOnClickListener(new DismissDialogListener(dialog));

        // These static fields are set each time the dialog opens and cleared when it is
        // dismissed.
        BadgeTitleViews.professionalTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_professional);
        BadgeTitleViews.professionalTitle.setTypeface(typeface);

        BadgeTitleViews.expertTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_expert);
        BadgeTitleViews.expertTitle.setTypeface(typeface);

        BadgeTitleViews.powerHorseTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_power_horse);
        BadgeTitleViews.powerHorseTitle.setTypeface(typeface);

        BadgeTitleViews.title100km = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_100km);
        BadgeTitleViews.title100km.setTypeface(typeface);

        BadgeTitleViews.title250km = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_250km);
        BadgeTitleViews.title250km.setTypeface(typeface);

        BadgeTitleViews.title500km = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_500km);
        BadgeTitleViews.title500km.setTypeface(typeface);

        BadgeTitleViews.title1000km = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_1000km);
        BadgeTitleViews.title1000km.setTypeface(typeface);

        BadgeTitleViews.economicTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_economic);
        BadgeTitleViews.economicTitle.setTypeface(typeface);

        BadgeTitleViews.lightAccelerateTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_light_accelerate);
        BadgeTitleViews.lightAccelerateTitle.setTypeface(typeface);

        BadgeTitleViews.lightCornerTitle = (TextView) dialog.findViewById(R.id.dialog_level_title_badge_light_corner);
        BadgeTitleViews.lightCornerTitle.setTypeface(typeface);

        final Context context = activity.getApplicationContext();
        // A fresh BadgeStore is queried once per badge while the dialog is built. The alphas are
        // not revisited while the dialog stays open.
        final BadgeStore badgeStore = new BadgeStore(context);

        final ImageView badgeProfessional;
        badgeProfessional = (ImageView) dialog.findViewById(R.id.dialog_badge_professional);

        // The professional badge stays at full opacity when the user is professional or expert, so
        // reaching expert keeps it lit even if isProfessional returns false.
        if (!badgeStore.isProfessional() && !badgeStore.isExpert()) {

            badgeProfessional.setAlpha(0.4f);
        }

        badgeProfessional.setOnClickListener(new ProfessionalBadgeListener(activity));

        //BADGE EXPERT
        final ImageView badgeExpert;
        badgeExpert = (ImageView) dialog.findViewById(R.id.dialog_badge_expert);

        if (!badgeStore.isExpert()) {

            badgeExpert.setAlpha(0.4f);
        }

        badgeExpert.setOnClickListener(new ExpertBadgeListener(activity));

        //BADGE MUSTANG
        final ImageView badgeMustang;
        badgeMustang = (ImageView) dialog.findViewById(R.id.dialog_badge_mustang);
        // This badge is dimmed without any BadgeStore check, whatever the stored state.
        badgeMustang.setAlpha(0.4f);
        badgeMustang.setOnClickListener(new PowerHorseBadgeListener(activity));

        //BADGE 100KM
        final ImageView badge100km;
        badge100km = (ImageView) dialog.findViewById(R.id.dialog_badge_100km);

        if (!badgeStore.hasOdometer100Badge()) {

            badge100km.setAlpha(0.4f);
        }

        badge100km.setOnClickListener(new Badge100kmListener(activity));

        //BADGE 250KM
        final ImageView badge250km;
        badge250km = (ImageView) dialog.findViewById(R.id.dialog_badge_250km);

        if (!badgeStore.hasOdometer250Badge()) {

            badge250km.setAlpha(0.4f);
        }

        badge250km.setOnClickListener(new Badge250kmListener(activity));

        //BADGE 500KM
        final ImageView badge500km;
        badge500km = (ImageView) dialog.findViewById(R.id.dialog_badge_500km);

        if (!badgeStore.hasOdometer500Badge()) {

            badge500km.setAlpha(0.4f);
        }

        badge500km.setOnClickListener(new Badge500kmListener(activity));

        //BADGE 1000KM
        final ImageView badge1000km;
        badge1000km = (ImageView) dialog.findViewById(R.id.dialog_badge_1000km);

        if (!badgeStore.hasOdometer1000Badge()) {

            badge1000km.setAlpha(0.4f);
        }

        badge1000km.setOnClickListener(new Badge1000kmListener(activity));

        //BADGE ACC
        final ImageView badgeAcc;
        badgeAcc = (ImageView) dialog.findViewById(R.id.dialog_badge_acc);

        if (!badgeStore.hasAccelerationBadge()) {

            badgeAcc.setAlpha(0.4f);
        }

        badgeAcc.setOnClickListener(new LightAccelerateBadgeListener(activity));

        //BADGE CORNER
        final ImageView badgeCorner;
        badgeCorner = (ImageView) dialog.findViewById(R.id.dialog_badge_corner);

        if (!badgeStore.hasCornerBadge()) {

            badgeCorner.setAlpha(0.4f);
        }

        badgeCorner.setOnClickListener(new LightCornerBadgeListener(activity));

        //BADGE ECONOMIC
        final ImageView badgeEconomic;
        badgeEconomic = (ImageView) dialog.findViewById(R.id.dialog_badge_economic);

        if (!badgeStore.hasEconomicBadge()) {

            badgeEconomic.setAlpha(0.4f);
        }

        badgeEconomic.setOnClickListener(new EconomicBadgeListener(activity));

        // Static fields outlive the dialog. Nulling them on dismiss means the class no longer
        // refers to the closed dialog's views.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {

                BadgeTitleViews.professionalTitle = null;
                BadgeTitleViews.expertTitle = null;
                BadgeTitleViews.powerHorseTitle = null;
                BadgeTitleViews.title100km = null;
                BadgeTitleViews.title250km = null;
                BadgeTitleViews.title500km = null;
                BadgeTitleViews.title1000km = null;
                BadgeTitleViews.economicTitle = null;
                BadgeTitleViews.lightAccelerateTitle = null;
                BadgeTitleViews.lightCornerTitle = null;
            }
        });

        dialog.show();
    }

    /**
     * Inflates with attachToRoot false, because the framework adds the returned view to the
     * container itself. It then looks up and styles each view kept in the fields, wires the
     * trophy, tips and history taps, and reports a screen view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_game_level, container,
                false);

        final Activity activity = getActivity();
        final Context context = activity.getApplicationContext();
        final AssetManager assets = context.getAssets();
        final String fontName = "fonts/Montserrat_Regular.ttf";
        // One typeface serves every label on this screen and is created from the application's
        // assets on each inflation.
        final Typeface typeface = Typeface.createFromAsset(assets, fontName);

        //TITLE ODOMETER
        final TextView titleKm = (TextView) view.findViewById(R.id.level_title_odometer);
        titleKm.setTypeface(typeface);

        //MAIN BAR
        barProfessional20 = (LinearLayout) view.findViewById(R.id.level_bar20);

        //TITLE 20%
        percent20 = (TextView) view.findViewById(R.id.level_title_percent20);
        percent20.setTypeface(typeface);

        bar40 = (LinearLayout) view.findViewById(R.id.level_bar40);

        //TITLE 40%
        percent40 = (TextView) view.findViewById(R.id.level_title_percent40);
        percent40.setTypeface(typeface);

        bar60 = (LinearLayout) view.findViewById(R.id.level_bar60);

        //TITLE 60%
        percent60 = (TextView) view.findViewById(R.id.level_title_percent60);
        percent60.setTypeface(typeface);

        bar80 = (LinearLayout) view.findViewById(R.id.level_bar80);

        //TITLE 80%
        percent80 = (TextView) view.findViewById(R.id.level_title_percent80);
        percent80.setTypeface(typeface);

        bar100 = (LinearLayout) view.findViewById(R.id.level_bar100);

        //TITLE 100%
        percent100 = (TextView) view.findViewById(R.id.level_title_percent100);
        percent100.setTypeface(typeface);

        //MAIN TITLE CATEGORY
        mainTitleCategory = (TextView) view.findViewById(R.id.level_main_title_category);
        mainTitleCategory.setTypeface(typeface);

        //PROFESSIONAL LABEL
        professionalLabel = (TextView) view.findViewById(R.id.level_professional);
        professionalLabel.setTypeface(typeface);

        expertLabel = (TextView) view.findViewById(R.id.level_expert);
        expertLabel.setTypeface(typeface);

        //SCORE VALUE
        scoreValue = (TextView) view.findViewById(R.id.level_value_score);
        scoreValue.setTypeface(typeface);

        //COMPLETE PROFESSIONAL
        completeProfessional = (TextView) view.findViewById(R.id.level_complete_professional);
        completeProfessional.setTypeface(typeface);

        completeExpert = (TextView) view.findViewById(R.id.level_complete_expert);
        completeExpert.setTypeface(typeface);
        // Read right after lookup and before onResume first writes these labels, so they hold the
        // layout's texts.
        defaultCompleteProfessional = completeProfessional.getText();
        defaultCompleteExpert = completeExpert.getText();

        //EXPERT CHECKLIST
        checklistExpertScore = (ImageView) view.findViewById(R.id.level_expert_checklist_score);
        checklistExpertOdometer = (ImageView) view.findViewById(R.id.level_expert_checklist_odometer);
        checklistExpertTime = (ImageView) view.findViewById(R.id.level_expert_checklist_time);

        expertOdometerValue = (TextView) view.findViewById(R.id.level_expert_checklist_odometer_value);
        expertOdometerValue.setTypeface(typeface);

        //PROFESSIONAL CHECKLIST
        checklistProfessionalScore = (ImageView) view.findViewById(R.id.level_professional_checklist_score);
        checklistProfessionalOdometer = (ImageView) view.findViewById(R.id.level_professional_checklist_odometer);
        checklistProfessionalTime = (ImageView) view.findViewById(R.id.level_professional_checklist_time);

        professionalOdometerValue = (TextView) view.findViewById(R.id.level_professional_checklist_odometer_value);
        professionalOdometerValue.setTypeface(typeface);

        //PROFESSIONAL CARD
        cardProfessional = (LinearLayout) view.findViewById(R.id.level_card_professional);

        //TROPHY PROFESSIONAL
        final LinearLayout trophyProfessional;
        trophyProfessional = (LinearLayout) view.findViewById(R.id.level_trophy_professional);

        //GIFT IC PROFESSIONAL
        giftIconProfessional = (ImageView) view.findViewById(R.id.level_gift_ic_professional);
        // These are only starting states; onResume sets the final alpha of both cards and both
        // gift icons from the user's level.
        giftIconProfessional.setAlpha(0.4f);

        //EXPERT CARD
        cardExpert = (LinearLayout) view.findViewById(R.id.level_card_expert);
        cardExpert.setAlpha(0.4f);

        //TROPHY EXPERT
        final LinearLayout trophyExpert;
        trophyExpert = (LinearLayout) view.findViewById(R.id.level_trophy_expert);

        //GIFT IC EXPERT
        giftIconExpert = (ImageView) view.findViewById(R.id.level_gift_ic_expert);

        //TROPHIES
        final LinearLayout trophies;
        trophies = (LinearLayout) view.findViewById(R.id.level_trophies);
        // A tap on the trophies area opens the badges dialog for this fragment.
        trophies.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                showBadgesDialog(GameLevelFragment.this);
            }
        });

        //BUTTON TIPS
        final LinearLayout buttonTips;
        buttonTips = (LinearLayout) view.findViewById(R.id.level_tips);
        buttonTips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // Both buttons start their screen from the fragment, with an explicit intent built
                // on the application context that getActivity returns at click time.
                final Context context = getActivity().getApplicationContext();
                final Intent intent = new Intent(context, GameLevelHelpActivity.class);

                startActivity(intent);
            }
        });

        //BUTTON HISTORIC
        final LinearLayout buttonHistoric = (LinearLayout) view.findViewById(R.id.level_historic);
        buttonHistoric.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                final Context context = getActivity().getApplicationContext();
                final Intent intent = new Intent(context, RouteCardsActivity.class);

                startActivity(intent);
            }
        });

        avatarIcon = (ImageView) view.findViewById(R.id.level_ic_avatar);

        //DATE
        dateValue = (TextView) view.findViewById(R.id.level_date);
        dateValue.setTypeface(typeface);

        //TITLE DATE
        dateTitle = (TextView) view.findViewById(R.id.level_title_date);
        dateTitle.setTypeface(typeface);
        defaultDateTitle = dateTitle.getText();

        //ODOMETER
        odometerValue = (TextView) view.findViewById(R.id.level_value_odometer);
        odometerValue.setTypeface(typeface);

        final Activity appActivity = getActivity();
        final Application application = appActivity.getApplication();
        // The cast requires the application class to be App; any other Application makes it throw
        // ClassCastException.
        final App app = (App) application;

        this.tracker = app.getTracker();
        this.tracker.setScreenName("Image/Game");
        // The screen name is set before the hit is built. One screen view is sent each time the
        // view is created, not on each resume.
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        rootView = view;
        return rootView;
    }

    /**
     * Refreshes the screen each time the fragment becomes visible: the action bar title, the
     * challenge gate, the odometer targets, badge awarding with a level-change dialog, both
     * checklists, the progress bar, the level cards and the trip figures.
     */
    @Override
    public void onResume() {

        super.onResume();

        final Activity activity = getActivity();
        final Resources resources = getResources();
        final String[] titles = resources.getStringArray(R.array.nav_drawer_items);
        final ActionBar actionBar = activity.getActionBar();

        //SET THE ACTIONBAR TITLE
        actionBar.setTitle(titles[3]);

        final Context context = activity.getApplicationContext();
        final AppPreferences appPrefs = new AppPreferences(context);

        // Without a challenge token, a voucher dialog is shown and the method returns before any
        // badge or figure is refreshed. The views keep whatever the layout or the previous resume
        // left in them.
        if (!appPrefs.hasChallengeToken()) {

            final Activity voucherActivity = getActivity();
            final String title = getString(R.string.message_attention);
            final String message = getString(R.string.club_card_dialog_message_challenge_tournament);
            final String txtOkey = getString(R.string.txt_ok);
            final boolean disableBackButton = false;
            // The callback's onConfirm opens challenge registration from this fragment.
            final VoucherDialog.VoucherCallback onDismiss = new RegisterChallengeListener(this);
            final Dialog dialog = VoucherDialog.showVoucherWithDismissCallback(voucherActivity, title, message,
                    disableBackButton, onDismiss);

            dialog.show();
            return;
        }

        // The target labels are rewritten only when a Cipa token is stored; otherwise both keep
        // their earlier text.
        if (appPrefs.hasCipaToken()) {

            final Resources txtResources = getResources();
            final String textDrive = txtResources.getString(R.string.txt_drive);
            final String odometerUnit = txtResources.getString(R.string.odometer_unit);

            //PROFESSIONAL ODOMETER TEXT
            final int defaultCipaProfessionalODometer = 800;

            // The default of 800 is used when the preference is absent. The label then reads the
            // drive text, a space, 800, a space and the odometer unit.
            final int cipaOdometer;
            appPrefs.ensurePreferences();
            cipaOdometer = appPrefs.preferences.getInt("pref_cipa_professional_odometer",
                    defaultCipaProfessionalODometer);

            final String strCipaProfessionalOdometer = String.valueOf(cipaOdometer);
            final StringBuilder odometerProfessionalBuilder = new StringBuilder();

            odometerProfessionalBuilder.append(textDrive);
            odometerProfessionalBuilder.append(" ");

            odometerProfessionalBuilder.append(strCipaProfessionalOdometer);
            odometerProfessionalBuilder.append(" ");
            odometerProfessionalBuilder.append(odometerUnit);

            final String strPtoOdometer = odometerProfessionalBuilder.toString();
            professionalOdometerValue.setText(strPtoOdometer);

            //EXPERT ODOMETER TEXT
            final int defaultCipaExpertODometer = 1000;

            // Built the same way as the professional target, but from its own key with a default
            // of 1000.
            final int cipaExpertOdometer;
            appPrefs.ensurePreferences();
            cipaExpertOdometer = appPrefs.preferences.getInt("pref_cipa_expert_odometer",
                    defaultCipaExpertODometer);

            final String strCipaExpertOdometer = String.valueOf(cipaExpertOdometer);
            final StringBuilder odometerExpertBuilder = new StringBuilder();

            odometerExpertBuilder.append(textDrive);
            odometerExpertBuilder.append(" ");

            odometerExpertBuilder.append(strCipaExpertOdometer);
            odometerExpertBuilder.append(" ");
            odometerExpertBuilder.append(odometerUnit);

            final String strExpOdometer = odometerExpertBuilder.toString();
            expertOdometerValue.setText(strExpOdometer);
        }

        // The category is read, badges are awarded from the loaded trip stats, then the category
        // is read again. Reading it only after awardBadges would hide any level change from the
        // comparison below.
        final BadgeStore badgeStore = new BadgeStore(context);

        final int currentCategory;
        currentCategory = badgeStore.getCategory();

        final TripScore gameStats;
        gameStats = badgeStore.loadTripStats();

        badgeStore.awardBadges(gameStats);

        //GET CURRENT CATEGORY FOR COMPARATION WITH CHANGU CATEGORY
        final int newCategory = badgeStore.getCategory();
        final int localIcon;

        localIcon = badgeStore.getCurrentLevelIcon();
        // The avatar icon follows the level as it stands after awarding.
        avatarIcon.setImageResource(localIcon);

        //COMPARE CHANGE CATEGORY
        if (newCategory != currentCategory) {

            // A smaller category number after awarding counts as a drop and uses the poor badge
            // icon; a larger one uses the new level's icon. Both messages add the current level
            // title after a blank line.
            String title;
            String message, message2;
            int eventIcon;

            if (currentCategory > newCategory) {

                //DOWN LEVEL
                title = getString(R.string.level_notification_minus_title);

                final int currentLevelTitle = badgeStore.getCurrentLevelTitle();
                final StringBuilder messageBuilder = new StringBuilder();

                messageBuilder.append(getString(R.string.level_notification_minus_message));
                messageBuilder.append("\n\n");
                messageBuilder.append(getString(currentLevelTitle));
                message = messageBuilder.toString();

                message2 = getString(R.string.level_notification_minus_message2);
                eventIcon = R.drawable.ic_challenge_badge_poor;

            } else {

                //UP LEVEL
                title = getString(R.string.level_notification_plus_title);
                eventIcon = badgeStore.getCurrentLevelIcon();

                final int currentLevelTitle = badgeStore.getCurrentLevelTitle();
                final StringBuilder messageBuilder = new StringBuilder();

                messageBuilder.append(getString(R.string.level_notification_plus_message));
                messageBuilder.append("\n\n");
                messageBuilder.append(getString(currentLevelTitle));
                message = messageBuilder.toString();

                message2 = getString(R.string.level_notification_plus_message2);
            }

            // This dialog appears on every resume where the category changed during awarding; an
            // unchanged category shows none.
            final Dialog notifyDialog = RewardDialog.createRewardDialog(getActivity(), rootView,
                    title, message, message2, eventIcon);

            notifyDialog.show();
        }

        final boolean hasHighScore, reachedProfessionalOdometer, hasEnoughDays;

        // Each of the three professional tests sets its own icon, whether or not the level itself
        // was granted.
        hasHighScore = badgeStore.hasHighScore(gameStats);
        reachedProfessionalOdometer = badgeStore.reachedProfessionalOdometer(gameStats);
        hasEnoughDays = badgeStore.hasEnoughDays(gameStats);

        //INSIGNE PROFESSIONAL CHECKLIST SCORE
        if (hasHighScore) {

            checklistProfessionalScore.setImageResource(R.drawable.ic_checklist_game_check);

        } else {

            checklistProfessionalScore.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        //INSIGNE PROFESSIONAL CHECKLIST ODOMETER
        if (reachedProfessionalOdometer) {

            checklistProfessionalOdometer.setImageResource(R.drawable.ic_checklist_game_check);
        } else {

            checklistProfessionalOdometer.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        //INSIGNE PROFESSIONAL CHECKLIST TIME
        if (hasEnoughDays) {

            checklistProfessionalTime.setImageResource(R.drawable.ic_checklist_game_check);
        } else {

            checklistProfessionalTime.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        // The expert odometer and day icons use their own tests, but the score icon uses the same
        // hasHighScore call on the same stats as the professional one.
        final boolean odometerMinimum = badgeStore.reachedExpertOdometer(gameStats);
        final boolean hasExpertScore = badgeStore.hasHighScore(gameStats);
        final boolean hasExpertDays = badgeStore.hasEnoughDaysForLevel(gameStats);

        //INSIGNE EXPERT CHECKLIST ODOMETER
        if (odometerMinimum) {

            checklistExpertOdometer.setImageResource(R.drawable.ic_checklist_game_check);
        } else {

            checklistExpertOdometer.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        //INSIGNE EXPERT CHECKLIST SCORE
        if (hasExpertScore) {

            checklistExpertScore.setImageResource(R.drawable.ic_checklist_game_check);
        } else {

            checklistExpertScore.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        //INSIGNE EXPERT CHECKLIST TIME
        if (hasExpertDays) {

            checklistExpertTime.setImageResource(R.drawable.ic_checklist_game_check);
        } else {

            checklistExpertTime.setImageResource(R.drawable.ic_checklist_game_uncheck);
        }

        //PROGRESS BAR
        final int progress;
        // Progress is read as a percentage and split below into five steps of 20.
        progress = badgeStore.getProgress();

        //RESET ITEM BAR
        ViewColorHelper.applyColor(this, R.color.c_black_translucent, percent20);
        ViewColorHelper.applyColor(this, R.color.c_black_translucent, percent40);
        ViewColorHelper.applyColor(this, R.color.c_black_translucent, percent60);
        ViewColorHelper.applyColor(this, R.color.c_black_translucent, percent80);
        ViewColorHelper.applyColor(this, R.color.c_black_translucent, percent100);
        percent20.setText("");
        percent40.setText("");
        percent60.setText("");
        percent80.setText("");
        percent100.setText("");
        ViewColorHelper.applyColor(this, R.color.transparent, barProfessional20);
        ViewColorHelper.applyColor(this, R.color.transparent, bar40);
        ViewColorHelper.applyColor(this, R.color.transparent, bar60);
        ViewColorHelper.applyColor(this, R.color.transparent, bar80);
        ViewColorHelper.applyColor(this, R.color.transparent, bar100);

        //ESTABLISH PROGRESS BAR
        if (progress <= 20) {

            // Segments up to the current step turn yellow, and only that step's label shows the
            // value in blue. For example, 55 fails the 20 and 40 tests and lands in the 60 branch.
            // That branch paints segments 20, 40 and 60 and writes 55% under the 60 label. Zero or
            // negative values fall in the first branch, and anything above 80, even past 100,
            // falls in the last.
            barProfessional20.setBackgroundResource(R.drawable.level_bar_left_radius_yellow);

            //TITLE PERCENT 20
            final StringBuilder percentBuilder = new StringBuilder();
            percentBuilder.append(Integer.toString(progress));
            percentBuilder.append("%");

            percent20.setText(percentBuilder.toString());
            ViewColorHelper.applyColor(this, R.color.c_blue, percent20);

        } else if (progress <= 40) {

            barProfessional20.setBackgroundResource(R.drawable.level_bar_left_radius_yellow);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar40);

            //TITLE PERCENT 40
            final StringBuilder percentBuilder = new StringBuilder();
            percentBuilder.append(Integer.toString(progress));
            percentBuilder.append("%");

            percent40.setText(percentBuilder.toString());
            ViewColorHelper.applyColor(this, R.color.c_blue, percent40);

        } else if (progress <= 60) {

            barProfessional20.setBackgroundResource(R.drawable.level_bar_left_radius_yellow);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar40);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar60);

            //TITLE PERCENT 60
            final StringBuilder percentBuilder = new StringBuilder();
            percentBuilder.append(Integer.toString(progress));
            percentBuilder.append("%");

            percent60.setText(percentBuilder.toString());
            ViewColorHelper.applyColor(this, R.color.c_blue, percent60);

        } else if (progress <= 80) {

            barProfessional20.setBackgroundResource(R.drawable.level_bar_left_radius_yellow);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar40);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar60);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar80);

            //TITLE PERCENT 80
            final StringBuilder percentBuilder = new StringBuilder();
            percentBuilder.append(Integer.toString(progress));
            percentBuilder.append("%");

            percent80.setText(percentBuilder.toString());
            ViewColorHelper.applyColor(this, R.color.c_blue, percent80);

        } else {

            barProfessional20.setBackgroundResource(R.drawable.level_bar_left_radius_yellow);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar40);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar60);
            ViewColorHelper.applyColor(this, R.color.c_yellow, bar80);
            // The two end segments take rounded drawables as backgrounds, while the middle ones
            // only get a colour through ViewColorHelper.
            bar100.setBackgroundResource(R.drawable.level_bar_right_radius_yellow);

            //TITLE PERCENT 100
            final StringBuilder percentBuilder = new StringBuilder();
            percentBuilder.append(Integer.toString(progress));
            percentBuilder.append("%");

            percent100.setText(percentBuilder.toString());
            ViewColorHelper.applyColor(this, R.color.c_blue, percent100);
        }

        //PROFESSIONAL-EXPERT LEVEL GLOBAL PROGRESSION
        if (badgeStore.isExpert()) {

            //EXPERT COMPLETE
            cardExpert.setAlpha(1f);

            //PROFESSIONAL COMPLETE
            cardProfessional.setAlpha(1f);
            // Expert is tested before professional, so an expert sees both cards, both gifts and
            // both completed labels whatever isProfessional returns.
            giftIconExpert.setAlpha(1f);
            giftIconProfessional.setAlpha(1f);
            completeExpert.setText(R.string.level_completed);
            completeProfessional.setText(R.string.level_completed);

        } else if (badgeStore.isProfessional()) {

            //EXPERT
            cardExpert.setAlpha(1f);

            //PROFESSIONAL COMPLETE
            cardProfessional.setAlpha(1f);
            // Professional only: both cards are opaque, but the expert gift stays dimmed and the
            // expert label returns to the layout text.
            giftIconExpert.setAlpha(0.4f);
            giftIconProfessional.setAlpha(1f);
            completeProfessional.setText(R.string.level_completed);
            completeExpert.setText(defaultCompleteExpert);

        } else {

            //EXPERT
            cardExpert.setAlpha(0.4f);

            //PROFESSIONAL
            cardProfessional.setAlpha(1f);
            // Neither level: only the professional card is opaque, both gifts are dimmed and both
            // labels return to the texts captured in onCreateView.
            giftIconExpert.setAlpha(0.4f);
            giftIconProfessional.setAlpha(0.4f);
            completeExpert.setText(defaultCompleteExpert);
            completeProfessional.setText(defaultCompleteProfessional);
        }

        //GAME LEVEL: STATS
        final float odometer = gameStats.odometer;
        // Rounded to whole units in the default locale, for example 123.6 shows as 124.
        final String formatedOdometer = String.format("%.0f", odometer);

        odometerValue.setText(formatedOdometer);

        //GAME LEVEL: DATE
        final int days = gameStats.daysSinceFirst;

        dateValue.setText(String.valueOf(days));

        //GAME LEVEL: DAY-DAYS
        if (days == 1) {

            //SINGLE FORM
            dateTitle.setText(R.string.txt_day);
        } else {

            // Any count other than exactly one, including zero, restores the date title text
            // captured in onCreateView.
            dateTitle.setText(defaultDateTitle);
        }

        final float currentScore = gameStats.getScore();
        // One decimal place in the default locale, for example a score of 8.44 shows as 8.4.
        final String formatedScore = String.format("%.1f", currentScore);

        scoreValue.setText(formatedScore);

        final int categoryTitle = badgeStore.getCurrentLevelTitle();

        // A resource id for the level title, read after awarding so it matches the avatar set
        // above.
        mainTitleCategory.setText(categoryTitle);
    }
}
