/*
 * Shows the club mission cards stored in the local mission database and keeps them in step with
 * the server. onResume registers the broadcast receiver and sends users who are not signed up to
 * club registration. For signed-up users it may queue a list refresh through syncChallenges before
 * loadCards fills the list from the database. Results arrive as broadcasts on the
 * CHALLENGE_INTENT_FILTER action, and the receiver closes the progress dialog that syncChallenges
 * opened, reloads the cards, shows errors or offers the feedback prompt. progressDialog is shared
 * between showProgress and the receiver, and listView must be set by onCreateView before loadCards
 * runs.
 */
package app.club.card;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.update.UploadTask;
import app.challenge.network.JsonRequests;
import app.club.db.MissionDao;
import app.dialogs.VoucherDialog;
import app.notification.ClubMissionNotificationHelper;
import app.server.request.ClubListRequest;
import app.server.request.ServerRequest;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.club.gui.ClubPartnersActivity;
import com.prinovia.trekken.club.gui.RegisterClubActivity;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class ClubMissionFragment extends Fragment {

    /**
     * Analytics tracker taken from the App instance in onCreateView and used to record the club
     * screen view.
     */
    public Tracker tracker;
    /**
     * Set by showProgress when the upload service is started; the receiver dismisses it and nulls
     * it on success or failure, and its null checks cover broadcasts that arrive with no dialog
     * open.
     */
    public ProgressDialog progressDialog;
    public ListView listView = null;
    /**
     * Frame animation taken from the loading image's background and started in onCreateView.
     */
    public AnimationDrawable loadingAnimation;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing keys read as false, so a broadcast that carries none of the three flags
                // does nothing.
                boolean failed = extras.getBoolean("KEY_FAILED");
                boolean updated = extras.getBoolean("KEY_UPDATE_GUI_CLUB");
                boolean updateMissionFragment = extras.getBoolean("KEY_MISSION_CLUB_ACCEPTED");

                // The flags are checked in order: an update wins over an accepted mission, and the
                // failure branch runs only when neither is set; the accepted-mission branch leaves
                // the progress dialog as it is.
                if(updated){
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    loadCards();

                } else if(updateMissionFragment){
                    showFeedbackPrompt(ClubMissionFragment.this);
                } else {
                    if(failed){
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // With no message the dialog shows empty text; the cards are then reloaded
                        // so the list reflects whatever the database holds after the failed sync.
                        String msg = extras.getString("KEY_ERROR_MESSAGE", "");
                        showError(msg);
                        loadCards();
                    }
                }
            }
        }
    };

    /**
     * Builds a new indeterminate dialog on each call and stores it in progressDialog, replacing
     * any reference already held there.
     */
    public final void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getText(R.string.message_sending));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Rebuilds the list from the active missions: a fresh adapter is attached to listView first,
     * filled row by row from the cursor, and notified once in the finally block. Because the
     * adapter is replaced on each call, repeated loads do not duplicate cards.
     */
    public final void loadCards() {
        MissionDao missionDao = null;
        Cursor cursor = null;

        Context context = getActivity().getApplicationContext();
        final ArrayList<ClubCard> entries = new ArrayList<>();
        ClubCardAdapter adapter = new ClubCardAdapter(context, getActivity());
        listView.setAdapter(adapter);

        context = getActivity().getApplicationContext();
        missionDao = new MissionDao(context);
        missionDao.openReadableDatabase();
        try {
            cursor = missionDao.queryActiveMissions();

            // Column indexes are looked up once before the loop; getColumnIndexOrThrow fails at
            // once if the query result lacks any of these columns, the partner columns included.
            int mstitle = cursor.getColumnIndexOrThrow("mstitle");
            int msdescription = cursor.getColumnIndexOrThrow("msdescription");
            int msheadline = cursor.getColumnIndexOrThrow("msheadline");
            int mstreks = cursor.getColumnIndexOrThrow("mstreks");
            int msstatus = cursor.getColumnIndexOrThrow("msstatus");
            int mserror = cursor.getColumnIndexOrThrow("mserror");
            int msmission_id = cursor.getColumnIndexOrThrow("msmission_id");
            int msdate_end = cursor.getColumnIndexOrThrow("msdate_end");
            int id = cursor.getColumnIndexOrThrow("_id");
            int msinstructions = cursor.getColumnIndexOrThrow("msinstructions");
            int msurl = cursor.getColumnIndexOrThrow("msurl");
            int mspolicy_url = cursor.getColumnIndexOrThrow("mspolicy_url");
            int mscipa_code = cursor.getColumnIndexOrThrow("mscipa_code");
            int msvalidate_voucher = cursor.getColumnIndexOrThrow("msvalidate_voucher");
            int msuser_category = cursor.getColumnIndexOrThrow("msuser_category");
            int msalpha = cursor.getColumnIndexOrThrow("msalpha");
            int msvalidate_cpf = cursor.getColumnIndexOrThrow("msvalidate_cpf");
            int msupload_profile = cursor.getColumnIndexOrThrow("msupload_profile");
            int mslimit_voucher = cursor.getColumnIndexOrThrow("mslimit_voucher");
            int msvoucher_key = cursor.getColumnIndexOrThrow("msvoucher_key");
            int msgroup = cursor.getColumnIndexOrThrow("msgroup");
            //partner
            int ptpartner_id = cursor.getColumnIndexOrThrow("ptpartner_id");
            int ptlogo_file_path = cursor.getColumnIndexOrThrow("ptlogo_file_path");
            int ptname = cursor.getColumnIndexOrThrow("ptname");

            if (cursor.moveToFirst()) {
                do {
                    String headline = cursor.getString(msheadline);
                    String title = cursor.getString(mstitle);
                    String description = cursor.getString(msdescription);
                    int treks = cursor.getInt(mstreks);
                    int status = cursor.getInt(msstatus);
                    int error = cursor.getInt(mserror);
                    long _id = cursor.getLong(id);
                    long missionId = cursor.getLong(msmission_id);
                    // Flag columns are stored as integers, and only the value 1 counts as true.
                    boolean alpha = cursor.getInt(msalpha) == 1;
                    boolean validateCPF = cursor.getInt(msvalidate_cpf) == 1;
                    boolean uploadProfile = cursor.getInt(msupload_profile) == 1;
                    int userCategory = cursor.getInt(msuser_category);
                    boolean validateVoucher = cursor.getInt(msvalidate_voucher) == 1;
                    boolean limitVoucher = cursor.getInt(mslimit_voucher) == 1;
                    String cipaCode = cursor.getString(mscipa_code);
                    String instructions = cursor.getString(msinstructions);
                    String url = cursor.getString(msurl);
                    String policyUrl = cursor.getString(mspolicy_url);
                    String voucherKey = cursor.getString(msvoucher_key);
                    int group = cursor.getInt(msgroup);
                    String endDateS = null;
                    // Rows with alpha set create no card, because the card is built and added only
                    // in the else branch; only non-alpha missions appear in the list.
                    if (alpha)
                        endDateS = null;
                    else {
                        String endDate = cursor.getString(msdate_end);

                        //partner
                        String partner_name = cursor.getString(ptname);
                        String logo_file = cursor.getString(ptlogo_file_path);
                        long partner_id = cursor.getLong(ptpartner_id);

                        // the raw date is kept when it can't be parsed
                        endDateS = endDate;
                        // The stored yyyy-MM-dd value is rewritten as dd-MM-yyyy, so the year
                        // moves from the front to the end and the day comes first.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date date1 = null;
                        try {
                            date1 = formatter.parse(endDate);
                            DateFormat formatter2 = new SimpleDateFormat("dd-MM-yyyy");

                            endDateS = formatter2.format(date1);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        ClubCard card = new ClubCard();
                        card.endDate = null;
                        card.headline = headline;
                        card.description = description;
                        card.title = title;
                        card.missionId = missionId;
                        card.id = _id;
                        card.treks = treks;
                        card.status = status;
                        card.error = error;
                        card.endDate = endDateS;
                        card.instructions = instructions;
                        card.url = url;
                        card.policyUrl = policyUrl;
                        // The card only records whether a CIPA code exists, true when the stored
                        // code is non-empty; the code itself is not copied.
                        card.hasCipaCode = !cipaCode.equals("");
                        card.validateVoucher = validateVoucher;
                        card.validateCpf = validateCPF;
                        card.limitVoucher = limitVoucher;
                        card.uploadProfile = uploadProfile;
                        card.userCategory = userCategory;
                        card.voucherKey = voucherKey;
                        card.group = group;
                        card.logoPath = logo_file;

                        // Cards are added in cursor order, so the list keeps the order returned by
                        // queryActiveMissions.
                        adapter.add(card);

                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            // A database error leaves the adapter with the cards added before it; the finally
            // block still closes the cursor and the DAO and refreshes the list.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            missionDao.close();
            missionDao.database.close();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the card list layout, wires the refresh and settings buttons, applies the
     * Montserrat font from assets to the title and the empty-list text, and starts the loading
     * animation. The empty view is attached so it shows while the adapter holds no cards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View resultFlist = inflater.inflate(R.layout.activity_club_cards, container, false);

        listView = (ListView) resultFlist.findViewById(R.id.club_card_list_view);

        final Typeface montserrat;

        montserrat = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/" + "Montserrat_Regular.ttf");

        ImageView loading = (ImageView) resultFlist.findViewById(R.id.club_cards_loading);

        loading.setBackgroundResource(R.drawable.loading);
        loadingAnimation = (AnimationDrawable) loading.getBackground();

        TextView msg = (TextView) resultFlist.findViewById(R.id.club_title);
        msg.setTypeface(montserrat);

        ImageButton updateList = (ImageButton) resultFlist.findViewById(R.id.club_list_update);

        updateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh queues the same requests as the daily refresh in onResume but
                // skips the last-refresh time check.
                syncChallenges();
            }
        });

        ImageButton buttonConfig = resultFlist.findViewById(R.id.club_button_config);

        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityPartnersIntent = new Intent(getActivity().getApplicationContext(), ClubPartnersActivity.class);
                startActivity(activityPartnersIntent);
            }
        });

        TextView empty = (TextView) resultFlist.findViewById(R.id.club_cards_tv_empty);
        empty.setTypeface(montserrat);

        listView.setEmptyView(resultFlist.findViewById(R.id.club_cards_linear_empty));

        loadingAnimation.start();

        App application = (App) getActivity().getApplication();
        tracker = application.getTracker();
        // Sends one screen view under the name Image/Club each time the view is created.
        tracker.setScreenName("Image/Club");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return resultFlist;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateReceiver != null) {
            // Undoes the registration made in onResume, so no broadcast reaches the fragment while
            // it is paused.
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before any sync is started below, so the result broadcast of that
        // sync can reach the receiver.
        getActivity().registerReceiver(updateReceiver,
                new IntentFilter("CHALLENGE_INTENT_FILTER"));

        // Trip stats are loaded on every resume, whether or not the user is signed up for the
        // club.
        BadgeStore badgeStore = new BadgeStore(getActivity().getApplicationContext());
        badgeStore.loadTripStats();
        AppPreferences pref = new AppPreferences(getActivity().getApplicationContext());
        // Both the challenge token and the email must be non-empty to count as signed up;
        // otherwise RegisterClubActivity is started and no cards are loaded.
        if (!pref.getChallengeToken().equals("") && !pref.getChallengeEmail().equals("")) {

            long lastUpdate = System.currentTimeMillis();
            pref.ensurePreferences();
            // refresh at most once every 24 hours
            if(lastUpdate - pref.preferences.getLong("pref_challenge_last_club_refresh", 0) > 86400000L){
                syncChallenges();
            }

            ClubMissionNotificationHelper helper = new ClubMissionNotificationHelper(getActivity().getApplicationContext());
            // Clears the notification with id 2501 each time a signed-up user returns to this
            // screen.
            helper.cancel(2501);

            // Cards are loaded from the database at once, even while a sync runs; the receiver
            // reloads them when the sync reports back.
            loadCards();
        } else {
            Intent startIntent = new Intent(getActivity().getApplicationContext(), RegisterClubActivity.class);
            startActivity(startIntent);
        }
    }

    /**
     * The dialog can only be closed with its OK button, since setCancelable(false) blocks
     * dismissal by back press or outside tap.
     */
    public void showError(String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_attention);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create();
        builder.show();

    }

    /**
     * Shows the feedback dialog at most once per 24 hours, and only while the stored reminder time
     * is above 0; a value of 0 turns the prompt off, and FeedbackOpenAction writes exactly that.
     * Example: a time stored 25 hours ago gives 90000000 ms > 86400000 ms, so the dialog shows and
     * the time resets to now; at 23 hours it stays hidden.
     */
    public static void showFeedbackPrompt(ClubMissionFragment fragment) {
        AppPreferences pref = new AppPreferences(fragment.getActivity().getApplicationContext());
        long lastFeedbackTime = pref.getChallengeRemindFeedback();
        if (lastFeedbackTime > 0) {
            long now = System.currentTimeMillis();
            long twentyFourHours = 24 * 60 * 60 * 1000;

            if (now - lastFeedbackTime > twentyFourHours) {
                // The time is stored before the dialog is shown, so the next prompt waits 24 hours
                // whichever button is picked, unless FeedbackOpenAction sets it to 0.
                pref.setChallengeRemindFeedback(System.currentTimeMillis());
                VoucherDialog.createDoubleVoucherDialog(fragment.getActivity(), fragment.getString(R.string.txt_hello),
                        fragment.getString(R.string.message_give_feedback_mission),
                        fragment.getString(R.string.txt_yes), fragment.getString(R.string.txt_later), true, false, new FeedbackOpenAction(fragment), new NoOpFeedbackAction(fragment)).show();
            }
        }
    }

    /**
     * Queues two club list requests, one for COUNTRY scope and one for AREA scope, as upload
     * records. It then starts UploadChallengeService only if UploadTask is not already running,
     * and the progress dialog opens only in that case; otherwise the records are only queued and
     * no dialog appears.
     */
    public final void syncChallenges() {
        try {
            ServerRequest countryRequest = new ClubListRequest(getActivity().getApplicationContext(), JsonRequests.ClubListScope.COUNTRY, 0);
            UploadTask.insertRecord(getActivity().getApplicationContext(), ClubListRequest.class.toString(), countryRequest.getBody(), 2);

            ServerRequest areaRequest = new ClubListRequest(getActivity().getApplicationContext(), JsonRequests.ClubListScope.AREA, 0);
            UploadTask.insertRecord(getActivity().getApplicationContext(), ClubListRequest.class.toString(), areaRequest.getBody(), 2);

            if (!UploadTask.isRunning) {
                Intent requestIntent = new Intent(getActivity().getApplicationContext(), UploadChallengeService.class);
                getActivity().startService(requestIntent);
                showProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
