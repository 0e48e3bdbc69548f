/*
 * Shows a running driving challenge against one contact. onCreateView loads the contact's name and
 * car avatar and wires the buttons, and loadTimeline merges both drivers' stored position rows and
 * the partner cursor's message rows by time into a day-by-day list with victory, draw and defeat
 * totals. Messages, paid badges and paid voice warnings go through sendMessage, which stores the
 * message locally, queues an upload record and starts the upload service when its flag is clear. A
 * broadcast receiver, registered in onResume and removed in onPause, reloads the list or shows an
 * error on upload events. lastWon, set by loadTimeline, decides whether badges may be sent.
 */
package app.challenge.current;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.badge.AppPreferences;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;
import app.score.TripScore;
import app.update.UploadTask;
import app.server.request.MessageRequest;
import app.server.request.MessageRequest2;
import app.server.request.ServerRequest;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The state is kept in public fields because anonymous listeners and the static confirmDelete
 * reach it through the fragment instance.
 */
public class ChallengeCurrentFragment extends Fragment {

    public ListView timelineList;
    public TextView driverNameView;
    public ImageButton deleteButton;
    public TextView victoryView;
    public TextView drawView;
    public TextView defeatView;
    /**
     * Created in onCreateView and shut down in onDestroyView; each voice message row receives this
     * engine while the list is built.
     */
    public TextToSpeech speech;
    /**
     * Becomes true only inside the async onInit callback, when the engine started and Brazilian
     * Portuguese is usable; it stays false before that callback runs.
     */
    public boolean speechReady;
    public Tracker tracker;
    /**
     * Stays -1 when no "contact_id" argument is given, and loadTimeline then does nothing, because
     * it needs a value above 0.
     */
    public long contactId = -1;
    /**
     * Holds the name as shown, already cut to 18 characters plus "...", and is reused as the
     * sender name in timeline rows.
     */
    public String contactName = "";
    /**
     * Used by sendMessage to find the local contact id and as the recipient of the upload request.
     */
    public String contactPhone = "";
    /**
     * Reflects only the result of the last day tallied by the most recent loadTimeline; it is
     * false before any load has run.
     */
    public boolean lastWon = false;

    /**
     * Receives "CHALLENGE_INTENT_FILTER" broadcasts. KEY_UPDATE_GUI wins over KEY_FAILED when both
     * are set; when both are absent or false, the broadcast is ignored.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if(data != null){
                // Missing boolean extras read as false, so a bundle without these keys changes
                // nothing.
                boolean fail = data.getBoolean("KEY_FAILED");
                boolean updateGui = data.getBoolean("KEY_UPDATE_GUI");
                if (updateGui)
                    loadTimeline();
                else if (fail) {
                    // An absent message shows an alert with empty text rather than passing null to
                    // the dialog.
                    String errorMessage = data.getString("KEY_ERROR_MESSAGE", "");
                    showAlert(errorMessage);
                }
            }
        }
    };

    /**
     * Inflates the layout, reads the contact id, starts text-to-speech, styles the views, wires
     * the four buttons, fills the header from the contact row and reports a screen view. The list
     * itself is filled later by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View navView = inflater.inflate(R.layout.fragment_challenge_current, container, false);
        Bundle args = getArguments();
        if (args != null)
            this.contactId = args.getLong("contact_id", -1);

        AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int volume  = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Warns when the media stream volume is 0 or 1, since voice rows are read aloud by
        // text-to-speech, which plays on the media stream by default.
        if ( volume < 2) {
            Toast volToast = Toast.makeText(getActivity().getApplicationContext(), R.string.challenge_toast_volume_media, Toast.LENGTH_LONG);
            volToast.show();
        }

        // The engine initialises asynchronously, so rows built before onInit fires hold the engine
        // while speechReady is still false.
        speech = new TextToSpeech(this.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {

            @SuppressLint("NewApi")
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS){
                    // Uses the three-letter ISO codes for Portuguese and Brazil. setLanguage
                    // returns a status code, and any code other than missing data or not supported
                    // (for example, language available) counts as usable.
                    Locale locPT = new Locale("por", "BRA");
                    int result = speech.setLanguage(locPT);

                    if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
                        speechReady = true;
                        speech.setSpeechRate(1.0f);
                    }
                }
            }
        });

        timelineList = (ListView) navView.findViewById(R.id.challenge_timeline_contact);

        // Loads the font once and applies it to every label in the header and to the three counter
        // titles and values.
        Typeface type_bebas = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");
        TextView vsTV = (TextView)navView.findViewById(R.id.challenge_current_tv_vs);
        vsTV.setTypeface(type_bebas);
        driverNameView = (TextView)navView.findViewById(R.id.challenge_current_tv_driver_name);
        driverNameView.setTypeface(type_bebas);
        TextView emptyTV = (TextView)navView.findViewById(R.id.challenge_current_tv_empty);
        emptyTV.setTypeface(type_bebas);
        // Makes the ListView show the empty layout while its adapter has no items.
        timelineList.setEmptyView(navView.findViewById(R.id.challenge_current_linear_empty));

        TextView victoryTV = (TextView)navView.findViewById(R.id.challenge_current_title_victory);
        victoryTV.setTypeface(type_bebas);
        TextView drawTV = (TextView)navView.findViewById(R.id.challenge_current_title_draw);
        drawTV.setTypeface(type_bebas);
        TextView defeatTV = (TextView)navView.findViewById(R.id.challenge_current_title_defeat);
        defeatTV.setTypeface(type_bebas);
        victoryView = (TextView)navView.findViewById(R.id.challenge_current_value_victory);
        victoryView.setTypeface(type_bebas);
        drawView = (TextView)navView.findViewById(R.id.challenge_current_value_draw);
        drawView.setTypeface(type_bebas);
        defeatView = (TextView)navView.findViewById(R.id.challenge_current_value_defeat);
        defeatView.setTypeface(type_bebas);
        TextView historyTV = (TextView)navView.findViewById(R.id.challenge_current_title_history);
        historyTV.setTypeface(type_bebas);


        Button messagesButton = (Button)navView.findViewById(R.id.challenge_bt_messages);
        messagesButton.setTypeface(type_bebas);
        messagesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showMessagesDialog();
            }

        });


        // Badges need the last tallied day to be a win and a balance of at least 5. The dialog
        // shows balance, price and balance after, e.g. 12, 5 and 7.
        Button badgesButton = (Button)navView.findViewById(R.id.challenge_bt_badges);
        badgesButton.setTypeface(type_bebas);
        badgesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // lastWon comes from loadTimeline, so this check uses the state of the latest
                // load, not fresh data.
                if (!lastWon)
                    showAlert(getString(R.string.message_challenge_cant_send_badges));
                else if (hasCoins(5)) {

                    // Each of the four icons gets its own listener holding this fragment and the
                    // dialog, so the listener can act on the choice and close the dialog.
                    final Dialog dialogBadges = new Dialog(getActivity(), R.style.custom_dialog_timeline_transparent);
                    dialogBadges.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogBadges.setContentView(R.layout.dialog_badge_choice);

                    ImageView icon1 = (ImageView)dialogBadges.findViewById(R.id.challenge_dialog_badge_1);
                    icon1.setOnClickListener(new IconOneClickListener(ChallengeCurrentFragment.this, dialogBadges));
                    ImageView icon2 = (ImageView)dialogBadges.findViewById(R.id.challenge_dialog_badge_2);
                    icon2.setOnClickListener(new IconTwoClickListener(ChallengeCurrentFragment.this, dialogBadges));
                    ImageView icon3 = (ImageView)dialogBadges.findViewById(R.id.challenge_dialog_badge_3);
                    icon3.setOnClickListener(new IconThreeClickListener(ChallengeCurrentFragment.this, dialogBadges));
                    ImageView icon4 = (ImageView)dialogBadges.findViewById(R.id.challenge_dialog_badge_4);
                    icon4.setOnClickListener(new IconFourClickListener(ChallengeCurrentFragment.this, dialogBadges));

                    Typeface type_bebas = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");
                    TextView dialogTitle = (TextView)dialogBadges.findViewById(R.id.challenge_dialog_title);
                    dialogTitle.setTypeface(type_bebas);
                    TextView dialogDescription = (TextView)dialogBadges.findViewById(R.id.challenge_dialog_description);
                    dialogDescription.setTypeface(type_bebas);
                    TextView dialogTitleBalance = (TextView)dialogBadges.findViewById(R.id.challenge_dialog_title_balance);
                    dialogTitleBalance.setTypeface(type_bebas);

                    AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
                    // The balance is read again on every click, so the figures match the stored
                    // balance at the moment the dialog opens.
                    long balance = appPreferences.getChallengeBalanceTreks();

                    TextView beforeTextView = (TextView) dialogBadges.findViewById(R.id.dialog_badge_coins_before);
                    beforeTextView.setText(String.valueOf(balance));

                    TextView priceTextView = (TextView) dialogBadges.findViewById(R.id.dialog_badge_coins_price);
                    priceTextView.setTypeface(type_bebas);
                    priceTextView.setText(String.valueOf(5));

                    TextView nowTextView = (TextView) dialogBadges.findViewById(R.id.dialog_badge_coins_now);
                    nowTextView.setTypeface(type_bebas);
                    // These figures are display only; this handler deducts nothing from the
                    // balance.
                    nowTextView.setText(String.valueOf(balance-5));

                    dialogBadges.show();
                }
                else
                    showAlert(new StringBuilder(getString(R.string.message_challenge_out_of_balance_prefix) + " " + getString(R.string.txt_an_) + " " + getString(R.string.txt_badge) + ".").append("\n\n")
                        .append(getString(R.string.message_challenge_out_of_balance))
                        .toString());
            }

        });

        Button warningButton = (Button)navView.findViewById(R.id.challenge_bt_warning);
        warningButton.setTypeface(type_bebas);
        warningButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showWarningDialog();
            }

        });

        ImageView avatarView = (ImageView)navView.findViewById(R.id.challenge_current_contact_avatar);

        // Kept as a field, though only the click listener below uses it.
        deleteButton = (ImageButton) navView.findViewById(R.id.challenge_current_button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Goes through the static helper, which takes the fragment explicitly to reach its
                // activity and strings.
                confirmDelete(ChallengeCurrentFragment.this);
            }

        });

        // Reads the contact row for contactId. With no matching row (for instance, contactId -1),
        // the name, phone and avatar keep their defaults.
        ContactDao contacts = new ContactDao(getActivity().getApplicationContext());
        contacts.openReadable();
        try{
            Cursor c = contacts.queryById(contactId);

            if (c.moveToFirst()) {
                //Get columns
                int idxID = c.getColumnIndex("_id");
                int idxName = c.getColumnIndex("name");
                int idxPhone = c.getColumnIndex("phone");
                int idxAvatar = c.getColumnIndex("avatar");
                int idxScore = c.getColumnIndex("last_score");
                int idxOdometer = c.getColumnIndex("last_odometer");

                String name = c.getString(idxName);
                int avatarId = c.getInt(idxAvatar);
                long id = c.getLong(idxID);
                float scorePoints = c.getFloat(idxScore);
                float odometer = c.getFloat(idxOdometer);
                contactPhone = c.getString(idxPhone);

                // Names over 18 characters are cut: a 20-character name becomes its first 18
                // characters plus "...", 21 in total. contactName keeps this short form too.
                if (name.length() > 18)
                    name = name.substring(0,18) + "...";

                this.contactName = name;
                driverNameView.setText(name);
                // The avatar image is chosen from the avatar id together with the contact's last
                // score and odometer.
                avatarView.setImageResource(TripScore.getCarDrawable(avatarId, scorePoints, odometer));
                // Uses the _id read from the row, not the contactId argument, and runs only when
                // the row was found.
                contacts.updateUnreadCount(id, -1, 0);
            }
            c.close();
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            // Closes the DAO and also its underlying database handle. Being in finally, this runs
            // after a SQLException as well.
            contacts.close();
            contacts.database.close();
        }

        // The tracker is sent a screen view every time the view is created, including after
        // returning from the back stack.
        tracker = ((App)getActivity().getApplication()).getTracker();
        tracker.setScreenName("Image/Challenge");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return navView;
    }

    /**
     * Unregistering must pair with the registration in onResume, because unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(updateReceiver != null){
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (speech != null)
            speech.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTimeline();
        getActivity().registerReceiver(updateReceiver, new IntentFilter("CHALLENGE_INTENT_FILTER"));
    }

    /**
     * Stores the message in the local timeline, builds the upload request with the local row id,
     * queues its body as an upload record, refreshes the list and makes sure the upload service
     * runs. type is a request type string such as "message_text" or "message_voice".
     */
    public final boolean sendMessage(String type, String message) {

        // Returns false when the text exceeds 140 characters, or when storing or queuing throws
        // (those exceptions are caught below).
        boolean sent = true;
        // The limit is inclusive: 140 characters pass and 141 are refused before anything is
        // stored.
        if (message.length() > 140) {
            showAlert(getString(R.string.message_challenge_max_text_size));
            return false;
        }
        else {
            try {

                AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
                TripScore trip = new TripScore(getActivity().getApplicationContext());
                // The current trip is loaded so its score travels with the stored message, along
                // with the user's avatar id and the current time.
                trip.loadCurrentTrip();
                ContactDao contactsTb = new ContactDao(getActivity().getApplicationContext());
                contactsTb.openReadable();
                // The local contact id is looked up again from the phone number instead of using
                // contactId.
                long id = contactsTb.getIdByPhone(contactPhone);
                contactsTb.close();
                contactsTb.database.close();

                TimelineDb timeline = new TimelineDb(getActivity().getApplicationContext());
                timeline.open();
                // The returned row id goes into the request so the upload can refer back to this
                // local message.
                long msgId = timeline.insertMessage(
                            id,
                            MessageRequest2.messageTypeOf(type),
                            message,
                            0,
                            false,
                            trip.getScore(),
                            appPreferences.getAvatarId(),
                            System.currentTimeMillis()
                        );
                timeline.close();
                timeline.database.close();

                ServerRequest request = new MessageRequest2(
                    getActivity().getApplicationContext(),
                    msgId,
                    contactPhone,
                    appPreferences.getChallengePhoneNumber(),
                    type,
                    message
                );

                // The record is stored with the request class name as its key, so the queued body
                // can later be matched to the request type.
                UploadTask.insertRecord(
                    getActivity().getApplicationContext(),
                    MessageRequest2.class.toString(),
                    request.getBody(),
                    1
                );
                // Reloads at once so the new message appears before any upload result arrives.
                loadTimeline();
            } catch (JSONException e) {
                e.printStackTrace();
                sent = false;
            } catch (SQLException e) {
                e.printStackTrace();
                sent = false;
            }

            // Runs after the try block whether or not storing succeeded. While
            // UploadTask.isRunning is set, no second service start is issued.
            if(!UploadTask.isRunning) {
                Intent intent = new Intent(getActivity().getApplicationContext(), UploadChallengeService.class);
                getActivity().getApplicationContext().startService(intent);
            }
        }

        return sent;
    }

    /**
     * The dialog closes only when sendMessage returns true; too long text keeps it open with an
     * alert on top.
     */
    public final void showMessagesDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_messages);

        Typeface type_bebas = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");
        TextView titleTV = (TextView)dialog.findViewById(R.id.challenge_dialog_title_message);
        titleTV.setTypeface(type_bebas);
        TextView descriptionTV = (TextView)dialog.findViewById(R.id.challenge_dialog_description);
        descriptionTV.setTypeface(type_bebas);
        final EditText messageEdit = (EditText)dialog.findViewById(R.id.challenge_dialog_message_text);
        messageEdit.setTypeface(type_bebas);

        Button sendMessageBt = (Button)dialog.findViewById(R.id.challenge_dialog_bt_send);
        sendMessageBt.setTypeface(type_bebas);
        sendMessageBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text messages go through with the "message_text" type and no coin charge.
                if (ChallengeCurrentFragment.this.sendMessage("message_text", messageEdit.getText().toString()))
                    dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Voice warnings are refused when the contact's last weighted score beats the user's current
     * one. Otherwise they cost 10 coins, which are charged only after a successful send.
     */
    public final void showWarningDialog() {
        ContactDao contactsTb = new ContactDao(getActivity().getApplicationContext());
        contactsTb.openReadable();
        try{

            Cursor c = contactsTb.queryById(contactId);

            // When the contact row is missing, the score check is skipped and only the coin check
            // applies.
            if (c.moveToFirst()) {
                int idxScore = c.getColumnIndexOrThrow("last_score");
                int idxOdometer = c.getColumnIndexOrThrow("last_odometer");
                float lastScore = c.getFloat(idxScore);
                float lastOdometer = c.getFloat(idxOdometer);
                
                TripScore tripScore = new TripScore(getActivity().getApplicationContext());
                tripScore.loadCurrentTrip();

                // The comparison is strict, so equal weighted scores allow the warning; e.g.
                // partner 7.5 against mine 6.0 shows the alert and stops.
                if (TripScore.computeWeightedScore(lastScore, lastOdometer) >
                    TripScore.computeWeightedScore(tripScore.getScore(), tripScore.odometer)) {
                    // Closes the cursor before the early return; the finally block still closes
                    // the DAO and database.
                    c.close();
                    showAlert(getString(R.string.message_challenge_cant_send_badges));
                    return;
                }
            }
            c.close();
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            contactsTb.close();
            contactsTb.database.close();
        }

        // Needs at least 10 coins; e.g. a balance of 25 displays 25, 10 and 15.
        if (hasCoins(10)) {
            final Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog_timeline_transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_warning);

            Typeface type_bebas = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");
            TextView titleTV = (TextView)dialog.findViewById(R.id.challenge_dialog_title_warning);
            titleTV.setTypeface(type_bebas);
            TextView descriptionTV = (TextView)dialog.findViewById(R.id.challenge_dialog_description);
            descriptionTV.setTypeface(type_bebas);
            TextView dialogTitleBalance = (TextView)dialog.findViewById(R.id.challenge_dialog_title_balance);
            dialogTitleBalance.setTypeface(type_bebas);
            final EditText messageEdit = (EditText) dialog.findViewById(R.id.dialog_message_text);
            messageEdit.setTypeface(type_bebas);

            AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
            long balance = appPreferences.getChallengeBalanceTreks();

            TextView beforeTextView = (TextView) dialog.findViewById(R.id.dialog_warning_coins_before);
            titleTV.setTypeface(type_bebas);
            beforeTextView.setText(String.valueOf(balance));

            TextView priceTextView = (TextView) dialog.findViewById(R.id.dialog_warning_coins_price);
            priceTextView.setTypeface(type_bebas);
            priceTextView.setText(String.valueOf(10));

            TextView nowTextView = (TextView) dialog.findViewById(R.id.dialog_warning_coins_now);
            nowTextView.setTypeface(type_bebas);
            nowTextView.setText(String.valueOf(balance-10));

            if (messageEdit.length() > 140) {
                showAlert(getString(R.string.message_challenge_max_text_size));
                return;
            }

            Button sendMessageBt = (Button) dialog.findViewById(R.id.dialog_warning_bt_send);
            sendMessageBt.setTypeface(type_bebas);
            sendMessageBt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sent with the "message_voice" type. The 10 coins are deducted only when
                    // sendMessage returns true, so a refused or failed send leaves the dialog open
                    // and the balance unchanged.
                    if (ChallengeCurrentFragment.this.sendMessage("message_voice", messageEdit.getText().toString())) {
                        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
                        appPreferences.deductChallengeBalance(10);
                        dialog.dismiss();
                    }
                }

            });

            dialog.show();

        }
        else
            showAlert(new StringBuilder(getString(R.string.message_challenge_out_of_balance_prefix) + " " + getString(R.string.txt_an) + " " + getString(R.string.txt_argue) + ".").append("\n\n")
                .append(getString(R.string.message_challenge_out_of_balance))
                .toString());


    }

    /**
     * The alert cannot be cancelled by back or an outside tap; only the OK button closes it.
     */
    public void showAlert(String message) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        alert_box.setTitle(R.string.message_attention);
        alert_box.setMessage(message);
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert_box.create();
        alert_box.show();

    }

    /**
     * Yes goes to the delete listener and No to the dismiss listener; both receive the fragment.
     */
    public static void confirmDelete(ChallengeCurrentFragment fragment) {

        Context context = fragment.getActivity().getApplicationContext();
        Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getString(R.string.message_attention))
                .setMessage(fragment.getString(R.string.challenge_dialog_delete_timeline))
                .setPositiveButton(fragment.getString(R.string.txt_yes), new ChallengeDeleteClickListener(fragment))
                .setNegativeButton(fragment.getString(R.string.txt_no), new DismissClickListener(fragment))
                .show();

    }

    /**
     * Inclusive check: a balance of 5 and a price of 5 returns true. Nothing is deducted here.
     */
    public final boolean hasCoins(long coins) {
        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        long balance = appPreferences.getChallengeBalanceTreks();
        return (balance >= coins);
    }

    /**
     * Rebuilds the timeline from scratch on each call, with a new list and adapter. It returns
     * without changes when contactId is 0 or below. Each summary row receives the current coin
     * balance.
     */
    public final void loadTimeline(){

        List<TimelineItem> messageList = new ArrayList<TimelineItem>();
        Activity activity = getActivity();
        ArrayAdapter<TimelineItem> timelineAdapter = new TimelineAdapter(activity, messageList);

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        long balance = appPreferences.getChallengeBalanceTreks();

        // With contactId -1 or 0, the list and the three counters are left as they are.
        if (contactId > 0) {
            TimelineDb timeline = new TimelineDb(getActivity().getApplicationContext());
            timeline.open();
            Cursor partnerCursor = null;
            Cursor myCursor = null;
            try {
                long now = System.currentTimeMillis();
                // One week in milliseconds is 604,800,000, which still fits in an int before it is
                // subtracted from the long.
                long oneWeekAgo = now - 1000*60*60*24*7; //now minus one week
                timeline.deletePositionsForContact(contactId, oneWeekAgo);
                timeline.deletePositionsForContact(contactId, oneWeekAgo);
                // The partner cursor holds this contact's position rows and message rows (type 1).
                // Rows stored under contact id 0 are the user's own positions.
                partnerCursor = timeline.getLookupByContactId(contactId);
                myCursor = timeline.getLookupByContactId(0);

                // Carried across iterations, so when a new day starts it still holds the previous
                // day's result for the counters.
                TimelineEntryRow.Result result = TimelineEntryRow.Result.DRAW;

                // Today at local midnight with milliseconds cleared, so equals() against another
                // row truncated the same way means that row falls on today.
                Calendar todayCal = Calendar.getInstance();
                todayCal.setTimeInMillis(System.currentTimeMillis());
                todayCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DATE), 0, 0, 0);
                todayCal.clear(Calendar.MILLISECOND);

                // Both formats use the device's default locale and time zone.
                DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                // moveToFirst returns false on an empty cursor, which also marks that source as
                // absent in the checks below.
                boolean hasPartnerRows = partnerCursor.moveToFirst();
                boolean hasMyRows = myCursor.moveToFirst();

                int victoryCount = 0;
                int drawCount = 0;
                int defeatCount = 0;

                // When both sources are empty the block is skipped, so no adapter is set and the
                // counters show 0.
                if (hasPartnerRows || hasMyRows) {
                    //Get columns, shared by both cursors
                    int idxId = partnerCursor.getColumnIndexOrThrow("_id");
                    partnerCursor.getColumnIndex("contact_id");
                    int idxScore = partnerCursor.getColumnIndex("score");
                    partnerCursor.getColumnIndex("max_speed");
                    int idxOdometer = partnerCursor.getColumnIndex("odometer");
                    int idxAvatar = partnerCursor.getColumnIndex("avatar_id");
                    int idxIncidents = partnerCursor.getColumnIndex("incidents");
                    int idxLatitude = partnerCursor.getColumnIndex("latitude");
                    int idxLongitude = partnerCursor.getColumnIndex("longitude");
                    int idxTime = partnerCursor.getColumnIndex("time");
                    int idxType = partnerCursor.getColumnIndex("type");
                    int idxMessage = partnerCursor.getColumnIndex("message");
                    int idxMessageType = partnerCursor.getColumnIndex("message_type");
                    int idxMessageFrom = partnerCursor.getColumnIndex("message_from");
                    int idxMessageAck = partnerCursor.getColumnIndex("message_ack");
                    int idxMessageRead = partnerCursor.getColumnIndex("message_read");

                    // Per-day state: partnerRow and myRow are the current day's driver rows; the
                    // pending rows are held until the day closes; nextMyRow becomes myRow at the
                    // end of each pass; dayMessages above 0 marks a day that contained messages.
                    TimelineEntryRow.Result summaryResult = TimelineEntryRow.Result.DRAW;
                    CurrentDriverRow partnerRow = null;
                    CurrentDriverRow pendingPartnerRow = null;
                    CurrentDriverRow myRow = null;
                    CurrentDriverRow pendingMyRow = null;
                    CurrentDriverRow nextMyRow = null;
                    Calendar lastDayCal = null;
                    TimelineEntryRow summaryRow = null;
                    TimelineEntryRow summaryHeader = null;
                    TimelineEntryRow unreadRow = null;
                    TimelineEntryRow messageRow = null;
                    boolean dayOpen = false;
                    int dayMessages = 0;
                    boolean needDateRow = true;
                    boolean unreadMessages = false;
                    boolean hasToday = false;
                    int lastPartnerPos = -1;
                    int lastMyPos = -1;
                    float partnerScore = 0f;
                    float partnerOdometer = 0f;
                    float myScore = 0f;
                    float myOdometer = 0f;

                    // Merges both cursors by time, grouping rows per day
                    while (true) {
                        boolean hasMore;
                        // A message row is taken only when the partner cursor sits on a row of
                        // type 1; otherwise the pass handles positions.
                        if (hasPartnerRows && !partnerCursor.isAfterLast() && partnerCursor.getInt(idxType) == 1) {
                            // Message row
                            if (partnerRow != null) {
                                messageList.add(partnerRow);
                            } else {
                                partnerRow = pendingPartnerRow;
                            }
                            if (myRow != null) {
                                messageList.add(myRow);
                            } else {
                                myRow = pendingMyRow;
                            }
                            nextMyRow = null;

                            long id = partnerCursor.getLong(idxId);
                            float score = partnerCursor.getFloat(idxScore);
                            int carId = partnerCursor.getInt(idxAvatar);
                            String message = partnerCursor.getString(idxMessage);
                            int msgType = partnerCursor.getInt(idxMessageType);
                            boolean from = partnerCursor.getInt(idxMessageFrom) == 1;
                            long time = partnerCursor.getLong(idxTime);
                            boolean ack = partnerCursor.getInt(idxMessageAck) == 1;
                            boolean read = partnerCursor.getInt(idxMessageRead) == 1;
                            Calendar timeCal = Calendar.getInstance();
                            timeCal.setTimeInMillis(time);
                            // Rebuilding the date without seconds truncates the time to the
                            // minute, e.g. 14:05:59 becomes 14:05.
                            Date messageTime = new GregorianCalendar(timeCal.get(Calendar.YEAR),
                                    timeCal.get(Calendar.MONTH),
                                    timeCal.get(Calendar.DATE),
                                    timeCal.get(Calendar.HOUR_OF_DAY),
                                    timeCal.get(Calendar.MINUTE)
                            ).getTime();

                            // Only the first row in the whole list gets its date header here;
                            // later date headers come from the day-change paths.
                            if (needDateRow) {
                                messageList.add(new TimelineEntryRow(TimelineEntryRow.RowType.DATE, dateFormat.format(messageTime)));
                                needDateRow = false;
                            }

                            // Unread messages are marked read in the database while the list is
                            // built. Only the first one gets an UNREAD_MESSAGES marker in front of
                            // it.
                            if (! read) {
                                timeline.setMessageRead(id);
                                if (!unreadMessages) {
                                    unreadRow = new TimelineEntryRow(TimelineEntryRow.RowType.UNREAD_MESSAGES, "");
                                    messageList.add(unreadRow);
                                    unreadMessages = true;
                                }
                            }

                            // timeCal is cut to midnight for the day comparison and set back to
                            // the exact time further down.
                            timeCal.set(timeCal.get(Calendar.YEAR), timeCal.get(Calendar.MONTH), timeCal.get(Calendar.DATE), 0, 0, 0);
                            timeCal.clear(Calendar.MILLISECOND);
                            if (todayCal.equals(timeCal)) {
                                hasToday = true;
                            }

                            //New day must insert summary row and date row
                            if (lastDayCal != null && ! lastDayCal.equals(timeCal)) {
                                if (hasPartnerRows && ! partnerCursor.isLast()) {
                                    partnerScore = 0f;
                                }
                                if (hasMyRows && ! myCursor.isLast()) {
                                    myScore = 0f;
                                }
                                if (summaryRow != null) {
                                    messageList.add(summaryHeader);
                                    if (partnerRow != null) {
                                        messageList.add(partnerRow);
                                    }
                                    if (myRow != null) {
                                        messageList.add(myRow);
                                    }
                                    if (partnerRow != null || myRow != null) {
                                        summaryRow.setShowDate(false);
                                        // updateStatus needs both drivers' rows, so a day with
                                        // only one side keeps the summary's own result.
                                        if (partnerRow != null && myRow != null)
                                            summaryRow.updateStatus(partnerRow, myRow);
                                        messageList.add(summaryRow);
                                    }
                                    messageList.add(new TimelineEntryRow(TimelineEntryRow.RowType.DATE, dateFormat.format(messageTime)));
                                }
                                partnerRow = null;
                                summaryRow = null;
                                myRow = null;
                                dayOpen = false;
                            } else {
                                dayOpen = true;
                            }
                            lastDayCal = (Calendar) timeCal.clone();
                            timeCal.setTimeInMillis(time);

                            // Message type 0 becomes a voice row tied to the speech engine. Type 1
                            // becomes a left row when from is set and a right row otherwise,
                            // carrying car and score. Any other type becomes a badge row.
                            if (msgType == 0) {
                                String sender = MessageRequest.buildMessageText(getActivity().getApplicationContext(), from, contactName);
                                messageRow = new TimelineEntryRow(getActivity(), timeFormat.format(messageTime), TimelineEntryRow.RowType.MESSAGE_VOICE, sender, message, from, ack);
                                messageRow.setTextToSpeech(speech);
                            } else if (msgType == 1) {
                                messageRow = new TimelineEntryRow(getActivity(), timeFormat.format(messageTime), (from ? TimelineEntryRow.RowType.MESSAGE_LEFT : TimelineEntryRow.RowType.MESSAGE_RIGHT), message, carId, score, from, ack);
                            } else {
                                String sender = MessageRequest.buildMessageText(getActivity().getApplicationContext(), from, contactName);
                                messageRow = new TimelineEntryRow(getActivity(), timeFormat.format(messageTime), TimelineEntryRow.RowType.BADGE, sender, message, from, ack);
                            }

                            messageList.add(messageRow);
                            // Continues while the partner cursor moved to another row or the
                            // user's cursor still has rows.
                            hasMore = partnerCursor.moveToNext() || !myCursor.isAfterLast();
                            // Any value above 0 marks the day as holding messages; the close-day
                            // paths only test above 0 or below 1.
                            dayMessages = 2;
                            // The current rows are held as pending so the summary block for this
                            // day can place them after the messages.
                            pendingMyRow = myRow;
                            pendingPartnerRow = partnerRow;
                            partnerRow = null;
                        } else {
                            // Position row from either cursor
                            Calendar rowCal = Calendar.getInstance();
                            TimelineEntryRow.RowType rowType = TimelineEntryRow.RowType.PAST;

                            long partnerTime;
                            // An exhausted cursor gets time Long.MAX_VALUE, so the other cursor
                            // always wins the comparison below.
                            if (hasPartnerRows && ! partnerCursor.isAfterLast()) {
                                partnerTime = partnerCursor.getLong(idxTime);
                                // Scores are reread only after the cursor moved. A row left
                                // unconsumed keeps any score that a day change reset to 0.
                                if (lastPartnerPos != partnerCursor.getPosition()) {
                                    partnerScore = partnerCursor.getFloat(idxScore);
                                    partnerOdometer = partnerCursor.getFloat(idxOdometer);
                                }
                                lastPartnerPos = partnerCursor.getPosition();
                            } else {
                                partnerTime = Long.MAX_VALUE;
                            }
                            nextMyRow = myRow;

                            long myTime;
                            if (hasMyRows && ! myCursor.isAfterLast()) {
                                myTime = myCursor.getLong(idxTime);
                                if (lastMyPos != myCursor.getPosition()) {
                                    myScore = myCursor.getFloat(idxScore);
                                    myOdometer = myCursor.getFloat(idxOdometer);
                                }
                                lastMyPos = myCursor.getPosition();
                            } else {
                                myTime = Long.MAX_VALUE;
                            }

                            // Both cursors exhausted
                            if (hasPartnerRows && partnerCursor.isAfterLast() && hasMyRows && myCursor.isAfterLast()) {
                                break;
                            }

                            //Normalize time
                            if (partnerTime < myTime) {
                                rowCal.setTimeInMillis(partnerTime);
                            } else {
                                rowCal.setTimeInMillis(myTime);
                            }
                            Date rowDate = new GregorianCalendar(rowCal.get(Calendar.YEAR),
                                    rowCal.get(Calendar.MONTH),
                                    rowCal.get(Calendar.DATE),
                                    rowCal.get(Calendar.HOUR_OF_DAY),
                                    rowCal.get(Calendar.MINUTE)).getTime();

                            rowCal.set(rowCal.get(Calendar.YEAR), rowCal.get(Calendar.MONTH), rowCal.get(Calendar.DATE), 0, 0, 0);
                            rowCal.clear(Calendar.MILLISECOND);

                            //New day must insert summary row and date row
                            if (dayOpen && lastDayCal != null && ! lastDayCal.equals(rowCal)) {
                                if (partnerTime < myTime) {
                                    myScore = 0f;
                                } else {
                                    partnerScore = 0f;
                                }
                                if (summaryRow != null && (pendingPartnerRow != null || dayMessages > 0)) {
                                    if (dayMessages > 0) {
                                        messageList.add(summaryHeader);
                                    }
                                    if (pendingPartnerRow != null) {
                                        messageList.add(pendingPartnerRow);
                                    }
                                    if (pendingMyRow != null) {
                                        messageList.add(pendingMyRow);
                                    }
                                    if (pendingPartnerRow != null || pendingMyRow != null) {
                                        summaryRow.setShowDate(false);
                                        if (pendingPartnerRow != null && pendingMyRow != null)
                                            summaryRow.updateStatus(pendingPartnerRow, pendingMyRow);
                                        messageList.add(summaryRow);
                                    }
                                    messageList.add(new TimelineEntryRow(TimelineEntryRow.RowType.DATE, dateFormat.format(rowDate)));
                                    // result still holds the previous day's outcome here, because
                                    // it is recomputed only below.
                                    switch (result) {
                                        case WIN:
                                            victoryCount++;
                                            break;
                                        case LOST:
                                            defeatCount++;
                                            break;
                                        default:
                                            drawCount++;
                                            break;
                                    }
                                    myScore = 0f;
                                    partnerScore = 0f;
                                }
                                pendingPartnerRow = null;
                                pendingMyRow = null;
                                nextMyRow = null;
                                partnerRow = null;
                                dayMessages = 0;
                            }

                            //Result of the day, seen from my side
                            if (Math.floor(TripScore.computeWeightedScore(partnerScore, partnerOdometer) * 10.0F) == Math.floor(TripScore.computeWeightedScore(myScore, myOdometer) * 10.0F))
                                result = TimelineEntryRow.Result.DRAW;
                            else if (TripScore.computeWeightedScore(partnerScore, partnerOdometer) > TripScore.computeWeightedScore(myScore, myOdometer))
                                result = TimelineEntryRow.Result.LOST;
                            else
                                result = TimelineEntryRow.Result.WIN;

                            // The earlier side gets a driver row, partner on the left and user on
                            // the right, and only that cursor advances.
                            if (partnerTime < myTime) {
                                if (needDateRow) {
                                    messageList.add(new TimelineEntryRow(TimelineEntryRow.RowType.DATE, dateFormat.format(rowDate)));
                                    needDateRow = false;
                                }
                                // The row's score and odometer are read straight from the cursor,
                                // not from the possibly reset partnerScore.
                                partnerRow = new CurrentDriverRow(contactName,
                                        partnerCursor.getFloat(idxScore),
                                        partnerCursor.getFloat(idxOdometer),
                                        partnerCursor.getInt(idxIncidents),
                                        partnerCursor.getInt(idxAvatar),
                                        partnerCursor.getDouble(idxLatitude),
                                        partnerCursor.getDouble(idxLongitude),
                                        timeFormat.format(rowDate),
                                        CurrentDriverRow.Side.LEFT);
                                hasMore = partnerCursor.moveToNext() || !myCursor.isAfterLast();
                                pendingPartnerRow = partnerRow;
                            } else if (myTime < partnerTime) {
                                pendingMyRow = new CurrentDriverRow(contactName,
                                        myCursor.getFloat(idxScore),
                                        myCursor.getFloat(idxOdometer),
                                        myCursor.getInt(idxIncidents),
                                        myCursor.getInt(idxAvatar),
                                        myCursor.getDouble(idxLatitude),
                                        myCursor.getDouble(idxLongitude),
                                        timeFormat.format(rowDate),
                                        CurrentDriverRow.Side.RIGHT);
                                hasMore = myCursor.moveToNext() || !partnerCursor.isAfterLast();
                                nextMyRow = pendingMyRow;
                            } else {
                                if (needDateRow) {
                                    messageList.add(new TimelineEntryRow(TimelineEntryRow.RowType.DATE, dateFormat.format(rowDate)));
                                    needDateRow = false;
                                }
                                partnerRow = new CurrentDriverRow(contactName,
                                        partnerCursor.getFloat(idxScore),
                                        partnerCursor.getFloat(idxOdometer),
                                        partnerCursor.getInt(idxIncidents),
                                        partnerCursor.getInt(idxAvatar),
                                        partnerCursor.getDouble(idxLatitude),
                                        partnerCursor.getDouble(idxLongitude),
                                        timeFormat.format(rowDate),
                                        CurrentDriverRow.Side.LEFT);
                                pendingMyRow = new CurrentDriverRow(contactName,
                                        myCursor.getFloat(idxScore),
                                        myCursor.getFloat(idxOdometer),
                                        myCursor.getInt(idxIncidents),
                                        myCursor.getInt(idxAvatar),
                                        myCursor.getDouble(idxLatitude),
                                        myCursor.getDouble(idxLongitude),
                                        timeFormat.format(rowDate),
                                        CurrentDriverRow.Side.RIGHT);
                                // The non-short-circuit | makes both cursors advance on a tie;
                                // with || the partner cursor would stay put whenever the user's
                                // cursor moved.
                                hasMore = myCursor.moveToNext() | partnerCursor.moveToNext();
                                pendingPartnerRow = partnerRow;
                                nextMyRow = pendingMyRow;
                            }

                            rowCal.set(rowCal.get(Calendar.YEAR), rowCal.get(Calendar.MONTH), rowCal.get(Calendar.DATE), 0, 0, 0);
                            rowCal.clear(Calendar.MILLISECOND);
                            // A position row dated today makes the summary a TODAY row and its
                            // header SUMMARY_TODAY.
                            if (todayCal.equals(rowCal)) {
                                rowType = TimelineEntryRow.RowType.TODAY;
                            }
                            // The first position row seeds lastDayCal, so the first summary is
                            // labelled with its own day.
                            if (lastDayCal == null) {
                                lastDayCal = (Calendar) rowCal.clone();
                            }

                            // The label uses lastDayCal before it is advanced below, i.e. the day
                            // of the previous position row, which matches this row unless this row
                            // starts a new day.
                            Date dayDate = new GregorianCalendar(lastDayCal.get(Calendar.YEAR),
                                    lastDayCal.get(Calendar.MONTH),
                                    lastDayCal.get(Calendar.DATE),
                                    lastDayCal.get(Calendar.HOUR_OF_DAY),
                                    lastDayCal.get(Calendar.MINUTE)).getTime();
                            // The summary is rebuilt on every position row, so the one still
                            // present at day close carries that day's latest result.
                            switch (result) {
                                case WIN:
                                    summaryRow = new TimelineEntryRow(getActivity(), dateFormat.format(dayDate), rowType, TimelineEntryRow.Result.WIN, balance, contactId);
                                    break;
                                case LOST:
                                    summaryRow = new TimelineEntryRow(getActivity(), dateFormat.format(dayDate), rowType, TimelineEntryRow.Result.LOST, balance, contactId);
                                    break;
                                default:
                                    summaryRow = new TimelineEntryRow(getActivity(), dateFormat.format(dayDate), rowType, TimelineEntryRow.Result.DRAW, balance, contactId);
                                    break;
                            }
                            summaryHeader = new TimelineEntryRow(rowType == TimelineEntryRow.RowType.TODAY
                                    ? TimelineEntryRow.RowType.SUMMARY_TODAY : TimelineEntryRow.RowType.SUMMARY, dateFormat.format(dayDate));
                            lastDayCal = (Calendar) rowCal.clone();
                            // The last computed result is kept so the final day can be counted
                            // after the loop.
                            summaryResult = result;
                            dayOpen = true;
                        }

                        // Ends when the step just taken found no further rows in either source.
                        if (!hasMore) {
                            break;
                        }
                        myRow = nextMyRow;
                    }

                    // Close the last day
                    if (partnerRow != null) {
                        if (dayMessages < 1) {
                            messageList.add(partnerRow);
                        } else {
                            pendingPartnerRow = partnerRow;
                        }
                        dayOpen = true;
                    }
                    if (dayOpen && nextMyRow != null) {
                        if (dayMessages < 1) {
                            messageList.add(nextMyRow);
                        } else {
                            pendingMyRow = nextMyRow;
                        }
                    }
                    if (dayOpen && summaryRow != null) {
                        if (dayMessages < 1) {
                            messageList.add(summaryRow);
                        } else {
                            messageList.add(summaryHeader);
                            if (pendingPartnerRow != null) {
                                messageList.add(pendingPartnerRow);
                            }
                            if (pendingMyRow != null) {
                                messageList.add(pendingMyRow);
                            }
                            if (pendingPartnerRow != null || pendingMyRow != null) {
                                summaryRow.setShowDate(false);
                                messageList.add(summaryRow);
                            }
                        }
                        // Only the final day sets lastWon, and it is counted here because no later
                        // day change counted it.
                        switch (summaryResult) {
                            case WIN:
                                lastWon = true;
                                victoryCount++;
                                break;
                            case LOST:
                                lastWon = false;
                                defeatCount++;
                                break;
                            default:
                                lastWon = false;
                                drawCount++;
                                break;
                        }
                    }

                    partnerCursor.close();
                    myCursor.close();

                    // Picks the scroll target. The unread marker wins when it sits more than 10
                    // positions before the last summary (e.g. marker 3 and summary 20). Otherwise
                    // the marker is removed and the summary is used. Without unread messages, a
                    // message from today wins.
                    int messageToPosition;
                    if (unreadMessages) {
                        if (timelineAdapter.getPosition(summaryRow) - timelineAdapter.getPosition(unreadRow) > 10) {
                            messageToPosition = timelineAdapter.getPosition(unreadRow);
                        } else {
                            messageList.remove(unreadRow);
                            messageToPosition = timelineAdapter.getPosition(summaryRow);
                        }
                    } else if (hasToday) {
                        messageToPosition = timelineAdapter.getPosition(messageRow);
                    } else {
                        messageToPosition = dayMessages < 1 ? timelineAdapter.getPosition(summaryRow) : timelineAdapter.getPosition(summaryHeader);
                    }
                    // The adapter is attached only after the list is complete; then the list
                    // scrolls to the chosen row.
                    timelineList.setAdapter(timelineAdapter);
                    timelineList.setSelection(messageToPosition);
                    timelineAdapter.notifyDataSetChanged();
                }

                // Counters are written even when no rows exist, which shows 0 for each.
                defeatView.setText(String.valueOf(defeatCount));
                drawView.setText(String.valueOf(drawCount));
                victoryView.setText(String.valueOf(victoryCount));
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Releases the cursors and the database also after a SQLException in the middle of
                // the merge.
                if (partnerCursor != null)
                    partnerCursor.close();
                if (myCursor != null)
                    myCursor.close();
                timeline.close();
                timeline.closeDatabase();
            }
        }
    }


}
