package app.challenge.list;

import android.Manifest;
import android.app.Activity;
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
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.update.UploadTask;
import app.challenge.dialog.CoinsDialogFactory;
import app.challenge.dialog.RankingDialog;
import app.challenge.list.ChallengeRowItem.RowType;
import app.challenge.list.ChampionshipItem.ChampionshipListener;
import app.challenge.list.ChampionshipItem.RowKind;
import app.challenge.list.HeaderRowItem.BadgeType;
import app.challenge.list.HeaderRowItem.HeaderListener;
import app.challenge.list.HeaderRowItem.HeaderType;
import app.challenge.network.ChallengeAuthClient;
import app.contacts.db.ContactDao;
import app.contacts.db.RankingPrefs;
import app.notification.ChallengeNotifier;
import app.score.TripScore;
import app.server.request.ContactsRequest;
import app.server.request.RankingRequest;
import app.server.request.ServerRequest;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.ChallengeMapViewActivity;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;
import com.prinovia.trekken.network.challenge.requests.SendContactListService;
import com.prinovia.trekken.network.challenge.service.RegisterRefreshService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;

public class ChallengeFragment extends Fragment {

    public TextView rankingScoreView;

    public TextView coinsValueView;

    /**
     * Stays 0 until a ranking pass runs, and is passed to both header dialogs.
     */
    public int rankCount = 0;

    public ListView contactsList;

    public RelativeLayout loadingPanel;

    public ImageView headImageView;

    /**
     * Makes a second onResume before the next onPause return at once. onPause clears it.
     */
    public boolean resumed = false;

    public ProgressDialog progressDialog;

    public List<RowItem> items = null;

    public ChallengeListAdapter adapter = null;

    public ChampionshipItem championshipHeader = null;

    public ChampionshipItem championshipItem = null;

    public HeaderRowItem myPositionItem = null;

    /**
     * The listener of the push-message header. Its close button casts to this class to reach the
     * fragment's list.
     */
    public static class FragmentListener implements HeaderListener {

        public ChallengeFragment fragment;

        public FragmentListener(ChallengeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void launchAction() {
        }
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public ChallengeFragment() {
        long time = System.currentTimeMillis();
    }

    /**
     * Opens the CoinsDialogFactory dialog. It is bound to the coins layout in onCreateView.
     */
    public static void showPointsDialog(ChallengeFragment challengeFragment) {
        CoinsDialogFactory.createCoinsDialog(challengeFragment.getActivity(), challengeFragment.rankCount).show();
    }

    /**
     * Opens the RankingDialog. It is bound to the ranking layout in onCreateView.
     */
    public static void showCoinsDialog(ChallengeFragment challengeFragment) {
        RankingDialog.createRankingDialog(challengeFragment.getActivity(), challengeFragment.rankCount).show();
    }

    public static void refreshFromReceiver(ChallengeFragment challengeFragment) {
        challengeFragment.populateList();
    }

    /**
     * Registered in onResume and unregistered in onPause. Intents without extras are ignored, and
     * absent flags read as false, so nothing happens. A failure without KEY_UPDATE_GUI shows the
     * error and still rebuilds the list.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean failed = bundle.getBoolean("KEY_FAILED");
                boolean updateGUI = bundle.getBoolean("KEY_UPDATE_GUI");
                if (updateGUI) {
                    refreshFromReceiver(ChallengeFragment.this);
                    // Hides the panel that onResume shows when the contacts table was empty.
                    if (loadingPanel.getVisibility() == View.VISIBLE) {
                        loadingPanel.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    if (failed) {
                        String message = bundle.getString("KEY_ERROR_MESSAGE", "");
                        showErrorMessage(message);
                        refreshFromReceiver(ChallengeFragment.this);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the whole list from scratch on each call. The order is push header, championship
     * block, message contacts, ranked challenge contacts with my own row, then invite contacts. It
     * needs an attached activity and views from onCreateView.
     */
    public final void populateList() {

        Context context = getActivity().getApplicationContext();
        AppPreferences appPrefs = new AppPreferences(context);

        context = getActivity().getApplicationContext();
        TripScore tripScore = new TripScore(context);
        context = getActivity().getApplicationContext();
        BadgeStore badgeStore = new BadgeStore(context);

        tripScore.loadCurrentTrip();
        float monthlyScore = badgeStore.getScore30();

        float monthlyOdometer = badgeStore.getOdometer30();

        // My row is built only when the weighted 30-day points are positive. Otherwise no position
        // row appears and the header shows "--".
        float myMonthlyPoints = TripScore.computeWeightedScore(monthlyScore, monthlyOdometer);
        ChallengeRowItem myPositionRowItem = null;
        if (myMonthlyPoints > 0) {
            Activity activity = getActivity();
            Context applicationContext = getActivity().getApplicationContext();
            myPositionRowItem = new ChallengeRowItem(activity, applicationContext);

            String name = getActivity().getString(R.string.challenge_my_position);
            myPositionRowItem.setName(name);
            myPositionRowItem.setRank(appPrefs.getAvatarId());
            myPositionRowItem.setScore(monthlyScore);
            myPositionRowItem.setProgress(monthlyOdometer);
            myPositionRowItem.setPoints(myMonthlyPoints);
            myPositionRowItem.setRowType(RowType.POSITION);
        }

        items = new ArrayList<RowItem>();

        String title = appPrefs.getChallengePushMessage();
        long messageTime = appPrefs.getChallengePushMessageTime();

        if (!title.equals("")) {
            long now = System.currentTimeMillis();
            // the push message stays listed for three days
            if ((now - messageTime) < 1000 * 60 * 60 * 24 * 3) {
                HeaderListener headerListener = new FragmentListener(this);
                Activity activity = getActivity();
                // The stored picture index must lie within BadgeType's range, or this throws
                // ArrayIndexOutOfBoundsException. Reordering the enum changes which badge a stored
                // value selects.
                BadgeType badgeType = BadgeType.values()[appPrefs.getChallengePushMessagePic()];
                String header = appPrefs.getChallengePushMessageUrl();
                // This field holds the push-message header row. The user's own ranked row is the
                // local myPositionRowItem.
                myPositionItem = new HeaderRowItem(activity, title, badgeType, header, headerListener);
                items.add(myPositionItem);
            }
        }


        context = getActivity().getApplicationContext();
        RankingPrefs rankingPrefs = new RankingPrefs(context);
        context = getActivity().getApplicationContext();
        ContactDao contactDao = new ContactDao(context);
        contactDao.openReadable();
        int invitedContacts = 0;
        try {
            // invitedContacts becomes 1 only when queryOrdered(true) returns at least three rows.
            // It gates the top-three championship layout and the ranking header text.
            Cursor c = contactDao.queryOrdered(true);
            int count = c.getCount();
            c.close();
            if (count >= 3) {
                invitedContacts = 1;
            }
            else {
                invitedContacts = 0;
            }
        }
        catch (SQLException e) {
            invitedContacts = 0;
            e.printStackTrace();
        }
        finally {
            contactDao.closeDatabase();
            contactDao.close();
        }

        // With a CIPA token but isCipaShowRanking off, no championship rows are added at all.
        if (appPrefs.hasCipaToken() && !appPrefs.isCipaShowRanking()) {
            // nothing
        }
        else if (appPrefs.isChallengeChampionshipEnabled() && !rankingPrefs.getFirstName().equals("") && invitedContacts == 1) {
            // refresh only redraws. close removes the two championship rows from items, which
            // works because the fields point to the rows added in this build.
            ChampionshipListener listener = new ChampionshipListener() {
                @Override
                public void refresh() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void close() {
                    items.remove(championshipHeader);
                    items.remove(championshipItem);
                }
            };
            Activity activity = getActivity();
            Context applicationContext = getActivity().getApplicationContext();
            championshipHeader = new ChampionshipItem(activity, applicationContext, rankingPrefs.getLeague(), listener);
            championshipHeader.setKind(RowKind.CHAMPIONSHIP_HEADER);
            activity = getActivity();
            applicationContext = getActivity().getApplicationContext();
            championshipItem = new ChampionshipItem(activity, applicationContext);
            championshipItem.setKind(RowKind.CHAMPIONSHIP_ITEM);

            // Each podium slot is filled only when its stored name is non-empty. The first name is
            // already known to be non-empty from the branch condition.
            String name = rankingPrefs.getFirstName();
            if (!name.equals("")) {

                championshipItem.setName1(name);
                championshipItem.setPicId1(rankingPrefs.getFirstAvatarId());
                championshipItem.setPoints1(rankingPrefs.getFirstPoints());
                championshipItem.setPlayerRank(rankingPrefs.getFirstPosition());
            }
            name = rankingPrefs.getSecondName();
            if (!name.equals("")) {

                championshipItem.setName2(name);
                championshipItem.setPicId2(rankingPrefs.getSecondAvatarId());
                championshipItem.setPoints2(rankingPrefs.getSecondPoints());
                championshipItem.setTrophies(rankingPrefs.getSecondPosition());
            }
            name = rankingPrefs.getThirdName();
            if (!name.equals("")) {

                championshipItem.setName3(name);
                championshipItem.setPicId3(rankingPrefs.getThirdAvatarId());
                championshipItem.setPoints3(rankingPrefs.getThirdPoints());
                championshipItem.setLastRank(rankingPrefs.getThirdPosition());
            }

            items.add(championshipHeader);
            items.add(championshipItem);
        }
        else if (appPrefs.isChallengeChampionshipEnabled()) {
            ChampionshipListener listener = new ChampionshipListener() {
                @Override
                public void refresh() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void close() {
                    items.remove(championshipHeader);
                    items.remove(championshipItem);
                }
            };
            Activity activity = getActivity();
            Context applicationContext = getActivity().getApplicationContext();
            String league = rankingPrefs.getLeague();
            championshipHeader = new ChampionshipItem(activity, applicationContext, league, listener);
            championshipHeader.setKind(RowKind.CHAMPIONSHIP_HEADER);
            activity = getActivity();
            applicationContext = getActivity().getApplicationContext();
            championshipItem = new ChampionshipItem(activity, applicationContext);
            championshipItem.setKind(RowKind.CHAMPIONSHIP_ITEM_10);

            // the ranking is requested again unless at least one line could be read
            boolean needsRefresh = true;

            try {
                // At most 11 lines are read and unread slots stay null. A 4-line file gives
                // lines[0..3] set and lines[4..10] null.
                String[] lines = new String[11];
                // A missing or empty file leaves needsRefresh true, so a ranking request is queued
                // below.
                FileInputStream is = getActivity().openFileInput("ranking.csv");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                int i = 0;
                String line = br.readLine();
                while (line != null && (i < 11)) {
                    if (needsRefresh) {
                        needsRefresh = false;
                    }
                    lines[i] = line;
                    line = br.readLine();
                    i++;
                }
                br.close();

                championshipItem.setRowEntries(lines);
                // Position 0 means none is stored, and the header keeps its previous text.
                if (rankingPrefs.getMyPosition() != 0) {
                    rankingScoreView.setText(String.valueOf(rankingPrefs.getMyPosition()));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (needsRefresh) {
                try {
                    context = getActivity().getApplicationContext();
                    // The request is queued under its class name, and the upload service is
                    // started afterwards to send it.
                    ServerRequest rankingRequest = new RankingRequest(context, 20, -1);

                    context = getActivity().getApplicationContext();
                    String requestType = RankingRequest.class.toString();
                    String requestBody = rankingRequest.getBody();
                    UploadTask.queueUpload(context, requestType, requestBody, 0, false);
                    context = getActivity().getApplicationContext();
                    Intent challengeIntent = new Intent(context, UploadChallengeService.class);
                    getActivity().startService(challengeIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            items.add(championshipHeader);
            items.add(championshipItem);
        }

        // The dialog is not cancelable. The finally block below always dismisses it, even when a
        // query throws.
        showProgress();

        context = getActivity().getApplicationContext();
        contactDao = new ContactDao(context);
        contactDao.openReadable();
        try {
            // The message section header is added only when this cursor has at least one row.
            Cursor cursor = contactDao.getUnreadContacts();
            if (cursor.moveToFirst()) {
                items.add(new HeaderRowItem(HeaderType.MESSAGE_TITLE));
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                int idIndex = cursor.getColumnIndexOrThrow("id");
                int contactIdIndex = cursor.getColumnIndexOrThrow("_id");
                int avatarIndex = cursor.getColumnIndexOrThrow("avatar");
                int lookupKeyIndex = cursor.getColumnIndexOrThrow("lookup_key");
                int phoneIndex = cursor.getColumnIndexOrThrow("phone");
                int phoneNonFormated = cursor.getColumnIndexOrThrow("phone_non_formated");
                int blockedIndex = cursor.getColumnIndexOrThrow("blocked");
                int refusedIndex = cursor.getColumnIndexOrThrow("refused");
                int activeIndex = cursor.getColumnIndexOrThrow("ok");
                int flagsIndex = cursor.getColumnIndexOrThrow("unread_message");

                do {
                    context = getActivity().getApplicationContext();
                    ChallengeRowItem item = new ChallengeRowItem(getActivity(), context);
                    item.setRowType(RowType.MESSAGE);

                    String name = cursor.getString(nameIndex);
                    // Names longer than 18 characters are cut to 18 plus "...", so a 25-character
                    // name shows as 21 characters.
                    if (name.length() > 18) {
                        name = name.substring(0, 18) + "...";
                    }
                    item.setName(name);
                    cursor.getString(lookupKeyIndex);
                    item.setPhone(cursor.getString(phoneIndex));
                    item.setContactKey(cursor.getString(phoneIndex));
                    cursor.getString(idIndex);
                    item.setContactId(cursor.getLong(contactIdIndex));
                    item.setInvited(cursor.getInt(refusedIndex) == 1);
                    item.setBlocked(cursor.getInt(blockedIndex) == 1);
                    item.setActive(cursor.getInt(activeIndex) == 1);
                    item.setRank(cursor.getInt(avatarIndex));
                    int flags = cursor.getInt(flagsIndex);
                    item.setMessageFlags(flags);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = contactDao.queryOrdered(true);
            if (cursor.moveToFirst()) {
                // The total counts every row of queryOrdered(true), including the refused contacts
                // skipped below.
                if (myPositionRowItem != null) {
                    myPositionRowItem.setTotalCount(cursor.getCount());
                }
                items.add(new HeaderRowItem(HeaderType.CHALLENGE_TITLE));
                int contactIdIndex = cursor.getColumnIndexOrThrow("_id");
                int idIndex = cursor.getColumnIndexOrThrow("id");
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                int phoneIndex = cursor.getColumnIndexOrThrow("phone");
                int phoneNonFormated = cursor.getColumnIndexOrThrow("phone_non_formated");
                int lookupKeyIndex = cursor.getColumnIndexOrThrow("lookup_key");
                int blockedIndex = cursor.getColumnIndexOrThrow("blocked");
                int refusedIndex = cursor.getColumnIndexOrThrow("refused");
                int activeIndex = cursor.getColumnIndexOrThrow("ok");
                int scoreIndex = cursor.getColumnIndexOrThrow("last_score");
                int lastOdometerIndex = cursor.getColumnIndexOrThrow("last_odometer");
                int avatarIndex = cursor.getColumnIndexOrThrow("avatar");
                int invitedPendingIndex = cursor.getColumnIndexOrThrow("invited");
                int scoreDateIndex = cursor.getColumnIndexOrThrow("last_score_date");
                int flagsIndex = cursor.getColumnIndexOrThrow("unread_message");
                boolean hasDisplayedMe = false;
                int rowRank = 1;
                int myRank = 1;

                // fromDate is yesterday at 23:59:00.000 local time. Run at 10:00 on the 15th, it
                // is the 14th at 23:59:00, so a score dated 23:59:30 on the 14th still counts as
                // fresh.
                Calendar calendarYesterday = Calendar.getInstance();
                calendarYesterday.add(Calendar.DATE, -1);
                long fromDate = new GregorianCalendar(calendarYesterday.get(Calendar.YEAR), calendarYesterday.get(Calendar.MONTH), calendarYesterday.get(Calendar.DATE), 23, 59).getTime().getTime();

                List<RowItem> otherItems = new ArrayList<RowItem>();

                // contacts with a score newer than yesterday 23:59 are ranked around my own position,
                // the others are appended at the end
                do {

                    ChallengeRowItem item = new ChallengeRowItem(getActivity(), context);
                    int refused = cursor.getInt(refusedIndex);
                    // continue inside do-while still evaluates moveToNext(), so refused contacts
                    // are skipped without ending the loop.
                    if (refused != 0) {
                        continue;
                    }
                    String name = cursor.getString(nameIndex);
                    if (name.length() > 18) {
                        name = name.substring(0, 18) + "...";
                    }
                    item.setName(name);
                    cursor.getString(lookupKeyIndex);
                    item.setPhone(cursor.getString(phoneIndex));
                    item.setContactKey(cursor.getString(phoneIndex));
                    cursor.getString(idIndex);
                    item.setContactId(cursor.getLong(contactIdIndex));
                    item.setInvited(cursor.getInt(refusedIndex) == 1);
                    item.setBlocked(cursor.getInt(blockedIndex) == 1);
                    item.setActive(cursor.getInt(activeIndex) == 1);
                    item.setRank(cursor.getInt(avatarIndex));
                    item.setRowType(RowType.CHALLENGE);
                    item.setInvitePending(cursor.getInt(invitedPendingIndex) == 1);
                    int flags = cursor.getInt(flagsIndex);
                    item.setMessageFlags(flags);
                    item.setScore(0);
                    float scoreValue = cursor.getFloat(scoreIndex);
                    float progressValue = cursor.getFloat(lastOdometerIndex);
                    long scoreTime = cursor.getLong(scoreDateIndex);
                    // Stale scores and a non-positive odometer both go to the unranked tail with
                    // score 0. The negated comparison also sends a NaN odometer there.
                    if (scoreTime <= fromDate || !(progressValue > 0)) {
                        otherItems.add(item);
                    }
                    else {
                        item.setScore(scoreValue);
                        item.setProgress(progressValue);
                        float pointsValue = TripScore.computeWeightedScore(scoreValue, progressValue);
                        item.setPoints(pointsValue);
                        // Contacts with points equal to or above mine raise myRank, and the first
                        // contact below me inserts my row just before it. For A=100, B=80, me=90,
                        // C=50 in that order this gives A 1, me 2, B 3, C 4. Ranks only come out
                        // consecutive when the cursor delivers fresh contacts in descending points
                        // order.
                        if (myMonthlyPoints > pointsValue) {
                            item.setRanking(++rowRank);
                            if (!hasDisplayedMe) {
                                if (myPositionRowItem != null) {
                                    myPositionRowItem.setRanking(myRank);
                                    items.add(myPositionRowItem);
                                }
                                hasDisplayedMe = true;
                            }
                        }
                        else {
                            myRank++;
                            item.setRanking(rowRank++);
                        }
                        items.add(item);
                    }
                } while (cursor.moveToNext());

                // No fresh contact scored below me, so my row goes last with the next free rank.
                // For A=100 and me=90 that is rank 2; with no fresh contacts at all it is rank 1.
                if (!hasDisplayedMe) {
                    if (myPositionRowItem != null) {
                        myPositionRowItem.setRanking(rowRank);
                        items.add(myPositionRowItem);
                    }
                    hasDisplayedMe = true;
                }

                // Stale contacts always follow my row and carry no ranking or points.
                items.addAll(otherItems);

                // rowRank counts my slot as well. In the A, me, B, C example rankCount becomes 4.
                // When queryOrdered(true) returns no rows, rankCount keeps its previous value.
                rankCount = rowRank;

                // This runs after the ranking-file branch, so with three or more contacts the
                // locally computed rank replaces any position taken from rankingPrefs.
                if (invitedContacts == 1) {
                    if (myMonthlyPoints > 0) {
                        rankingScoreView.setText(String.valueOf(myRank));
                    }
                    else {
                        rankingScoreView.setText("--");
                    }
                }
            }
            cursor.close();
            // Invite rows are neither ranked nor filtered by date. Their score is copied straight
            // from last_score.
            cursor = contactDao.queryOrdered(false);
            if (cursor.moveToFirst()) {
                items.add(new HeaderRowItem(HeaderType.INVITE_TITLE));
                int contactIdIndex = cursor.getColumnIndexOrThrow("_id");
                int idIndex = cursor.getColumnIndexOrThrow("id");
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                int phoneIndex = cursor.getColumnIndexOrThrow("phone");
                int phoneNonFormated = cursor.getColumnIndexOrThrow("phone_non_formated");
                int lookupKeyIndex = cursor.getColumnIndexOrThrow("lookup_key");
                int blockedIndex = cursor.getColumnIndexOrThrow("blocked");
                int refusedIndex = cursor.getColumnIndexOrThrow("refused");
                int activeIndex = cursor.getColumnIndexOrThrow("ok");
                cursor.getColumnIndexOrThrow("invited");
                int scoreIndex = cursor.getColumnIndexOrThrow("last_score");
                int avatarIndex = cursor.getColumnIndexOrThrow("avatar");
                int invitedIndex = cursor.getColumnIndexOrThrow("invited");

                do {
                    context = getActivity().getApplicationContext();
                    ChallengeRowItem item = new ChallengeRowItem(getActivity(), context);

                    String name = cursor.getString(nameIndex);
                    if (name.length() > 18) {
                        name = name.substring(0, 18) + "...";
                    }
                    item.setName(name);
                    cursor.getString(lookupKeyIndex);
                    item.setPhone(cursor.getString(phoneIndex));
                    item.setContactKey(cursor.getString(phoneIndex));
                    cursor.getString(idIndex);
                    item.setContactId(cursor.getLong(contactIdIndex));
                    item.setInvited(cursor.getInt(refusedIndex) == 1);
                    item.setBlocked(cursor.getInt(blockedIndex) == 1);
                    item.setActive(cursor.getInt(activeIndex) == 1);
                    item.setScore(cursor.getFloat(scoreIndex));
                    item.setRank(cursor.getInt(avatarIndex));
                    item.setRowType(RowType.INVITE);
                    item.setInvitePending(cursor.getInt(invitedIndex) == 1);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();

            context = getActivity().getApplicationContext();
            // A new adapter is created on every rebuild, and the championship listener's
            // notifyDataSetChanged targets the latest one.
            adapter = new ChallengeListAdapter(context, items);
            contactsList.setAdapter(adapter);
            // A cache color hint of 0 is transparent, so the list background stays visible while
            // scrolling.
            contactsList.setCacheColorHint(0);
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on SQLException and on any runtime exception from the loops, which still
            // propagates after the cleanup.
            dismissProgress();
            contactDao.close();
            contactDao.closeDatabase();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_challenge, container, false);

        // The font is loaded from assets on every view creation.
        Typeface PTsansItalic = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
        TextView mTitle = (TextView) view.findViewById(R.id.challenge_list_tv_contacts);
        mTitle.setTypeface(PTsansItalic);
        TextView mapTitle = (TextView) view.findViewById(R.id.challenge_title_map);
        mapTitle.setTypeface(PTsansItalic);
        TextView rankingTitle = (TextView) view.findViewById(R.id.challenge_title_ranking);
        rankingTitle.setTypeface(PTsansItalic);
        TextView coinsTitle = (TextView) view.findViewById(R.id.challenge_list_tv_coins_value);
        coinsTitle.setTypeface(PTsansItalic);
        TextView coinsTitle2 = (TextView) view.findViewById(R.id.challenge_list_tv_coins);
        coinsTitle2.setTypeface(PTsansItalic);

        loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);

        rankingScoreView = (TextView) view.findViewById(R.id.challenge_score_ranking);
        rankingScoreView.setTypeface(PTsansItalic);

        LinearLayout coinsLayoutView = (LinearLayout) view.findViewById(R.id.challenge_coins_layout);
        coinsLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPointsDialog(ChallengeFragment.this);
            }
        });

        LinearLayout rankingLayoutView = (LinearLayout) view.findViewById(R.id.challenge_layout_ranking);
        rankingLayoutView.setOnClickListener(new ListView.OnClickListener(){
            @Override
            public void onClick(View v) {
                showCoinsDialog(ChallengeFragment.this);
            }
        });

        coinsValueView = (TextView) view.findViewById(R.id.challenge_list_tv_coins_value);
        coinsValueView.setTypeface(PTsansItalic);

        headImageView = (ImageView) view.findViewById(R.id.image_challenge_list_head);
        // Opens the map directly when position sharing is on. Otherwise it asks first, and only
        // the positive answer opens the map.
        headImageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity().getApplicationContext();
                AppPreferences appPrefs = new AppPreferences(context);
                if (appPrefs.isChallengeSharePosition()) {
                    Intent intentMap = new Intent(getActivity().getApplicationContext(), ChallengeMapViewActivity.class);
                    startActivity(intentMap);
                }
                else {
                    showSharePositionDialog();
                }
            }
        });
        // Returning false lets the click listener still receive the tap after the alpha feedback.
        headImageView.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        contactsList = (ListView) view.findViewById(R.id.challenge_lv_contacts);
        TextView empty = (TextView) view.findViewById(R.id.challenge_tv_empty);
        empty.setTypeface(PTsansItalic);
        // The ListView shows this view whenever the adapter holds no rows.
        contactsList.setEmptyView(view.findViewById(R.id.challenge_linear_empty));

        return view;
    }

    /**
     * Pairs with the registerReceiver call in onResume. Clearing resumed lets the next onResume
     * run fully.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        resumed  = false;
    }

    @Override
    public void onDestroy() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            dialogShown = false;
        }
        errorDialog = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {

        if (resumed) {
            return;
        }

        boolean refreshContacts = true;
        resumed = true;

        super.onResume();
        String[] navigationStrings = getResources().getStringArray(R.array.nav_drawer_items);
        // nav_drawer_items needs at least six entries.
        getActivity().getActionBar().setTitle(navigationStrings[5]);

        ChallengeNotifier notifier = new ChallengeNotifier(getActivity().getApplicationContext());
        notifier.cancel(1301);

        getActivity().registerReceiver(refreshReceiver, new IntentFilter("CHALLENGE_INTENT_FILTER"));

        AppPreferences appPrefs = new AppPreferences(getActivity().getApplicationContext());
        // finish() does not return early, so the rest of onResume still runs in this call.
        if (!appPrefs.getRegisterCode().equals("")) {
            getActivity().finish();
        }
        appPrefs.ensurePreferences();
        long lastRefresh = appPrefs.preferences.getLong("pref_challenge_last_refresh", 0);
        // requestPermissions returns immediately, and onResume continues without waiting for the
        // user's answer.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        coinsValueView.setText(String.valueOf(appPrefs.getChallengeBalanceTreks()));
        // Without a challenge token, the registration screen opens and no list is built.
        if (appPrefs.getChallengeToken().equals("")) {
            Intent intent = new Intent(getActivity().getApplicationContext(), RegisterChallengeActivity.class);
            startActivity(intent);
        }
        else {
            String sorting = "id ASC";
            Context context = getActivity().getApplicationContext();
            ContactDao contactDao = new ContactDao(context);
            contactDao.openReadable();
            try {
                // Any stored contact allows an immediate build and skips the forced refresh. An
                // empty table shows the loading panel until the receiver reports an update.
                Cursor cursor = contactDao.query(sorting, null, null);
                if (cursor.moveToFirst()) {
                    refreshContacts = false;
                    populateList();
                }
                else {
                    loadingPanel.setVisibility(View.VISIBLE);
                }
                cursor.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            finally {
                contactDao.close();
                contactDao.closeDatabase();
            }

            // refresh the account every week (a failed refresh or a new push token back-dates the stamp)
            if (System.currentTimeMillis() - lastRefresh > ChallengeAuthClient.oneWeekMillis) {
                Intent intent = new Intent(getActivity().getApplicationContext(), RegisterRefreshService.class);
                getActivity().startService(intent);
            }

            appPrefs.ensurePreferences();
            long lastSent = appPrefs.preferences.getLong("pref_challenge_contact_last_refresh", 0);
            // refresh contacts every 24 hours or when no contacts could be loaded
            if (refreshContacts || System.currentTimeMillis() - lastSent > 1000 * 60 * 60 * 24) {
                Context applicationContext = getActivity().getApplicationContext();
                Intent intent = new Intent(applicationContext, SendContactListService.class);
                getActivity().startService(intent);


                try {
                    context = getActivity().getApplicationContext();
                    ServerRequest contactsRequest = new ContactsRequest(context);
                    context = getActivity().getApplicationContext();
                    String requestType = ContactsRequest.class.toString();
                    String requestBody = contactsRequest.getBody();
                    UploadTask.queueUpload(context, requestType, requestBody, 0, false);
                    context = getActivity().getApplicationContext();
                    Intent challengeIntent = new Intent(context, UploadChallengeService.class);
                    getActivity().startService(challengeIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // When contacts already existed, this is the second build in the same onResume. Each
            // build replaces items and the adapter.
            populateList();
        }
    }

    public final void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The field is cleared, so a second call does nothing.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment. It is reset by the OK button,
     * or in onDestroy when this fragment's dialog is still showing.
     */
    public static boolean dialogShown = false;

    private AlertDialog errorDialog;

    public void showErrorMessage(String message) {
        if (dialogShown) {
            return;
        }

        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_attention);
        builder.setMessage(message);
        builder.setCancelable(false);
        String okLabel = getString(R.string.txt_ok);
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogShown = false;
                dialog.dismiss();
            }
        });

        builder.create();
        errorDialog = builder.show();
    }

    /**
     * The answer is written with commit() in both cases, and only the positive answer opens the
     * map.
     */
    public void showSharePositionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_attention);
        builder.setMessage(R.string.message_challenge_share_position);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences appPrefs = new AppPreferences(getActivity().getApplicationContext());
                appPrefs.ensureEditor();
                appPrefs.editor.putBoolean("pref_challenge_share_position", true);
                appPrefs.editor.commit();
                Intent intentMap = new Intent(getActivity().getApplicationContext(), ChallengeMapViewActivity.class);
                startActivity(intentMap);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences appPrefs = new AppPreferences(getActivity().getApplicationContext());
                appPrefs.ensureEditor();
                appPrefs.editor.putBoolean("pref_challenge_share_position", false);
                appPrefs.editor.commit();
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }
}
