package app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;
import com.prinovia.trekken.gui.MainActivity;

import app.badge.AppPreferences;
import app.challenge.current.ChallengeCurrentFragment;
import app.challenge.list.ChallengeFragment;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;
import app.score.TripScore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Posts challenge notifications under fixed ids. Id 1302 is shared by the registration notice and
 * the daily-winning notice, so posting one replaces the other.
 */
public class ChallengeNotifier extends NotificationHelper {

    public ChallengeNotifier(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds one inbox notification from the unread messages. Nothing is posted when there are
     * none.
     */
    public void notifyNewMessages() {

        TimelineDb timelineDb = new TimelineDb(context);
        timelineDb.database = timelineDb.getReadableDatabase();

        try {
            int unreadReceivedMessagesCount = 0;
            Cursor cursor;
            cursor = timelineDb.getUnreadMessages();
            unreadReceivedMessagesCount = cursor.getCount();

            // Only notify when there are messages
            if (cursor.moveToFirst()) {

                String title = null;
                String text = "";

                // Caps the inbox at 10 lines. The counter drops before each row is read, so a row
                // whose contact is not found still uses up one of the 10 slots.
                int maxFriendCount = 10;
                List<String> friends = new ArrayList<String>();
                ContactDao contactDao = new ContactDao(context);
                contactDao.openReadable();

                try {
                    // Os índices das colunas que não mudam podem ser obtidos antes
                    // do while
                    int columnMessageType = cursor.getColumnIndexOrThrow("message_type");
                    int columnContactId = cursor.getColumnIndexOrThrow("contact_id");

                    do {
                        maxFriendCount--;
                        int messageType = cursor.getInt(columnMessageType);
                        Cursor contactCursor = contactDao.queryById(cursor.getLong(columnContactId));

                        // Retorna o registro esperado
                        if (contactCursor.moveToFirst()) {

                            String contactName = contactCursor.getString(contactCursor.getColumnIndexOrThrow("name"));
                            String message = "";

                            switch (messageType) {
                                case 0:
                                    message = context.getString(R.string.txt_argue);
                                    break;
                                case 1:
                                    message = context.getString(R.string.txt_message);
                                    break;
                                default:
                                    message = context.getString(R.string.txt_badge);
                                    break;
                            }

                            message = contactName + " " + context.getString(R.string.txt_sendto) + " " + context.getString(R.string.txt_an) + " " + message;
                            // After the loop, the body text is the last message whose contact was
                            // found. It stays empty if no contact was found.
                            text = message;

                            friends.add(message);
                        }

                        contactCursor.close();

                    } while ((cursor.moveToNext()) && (maxFriendCount > 0));

                    // Build text
                    if (unreadReceivedMessagesCount > 2) {
                        // The count is the full unread total, not the capped 10. With 1 or 2
                        // unread messages the title stays null.
                        title = String.valueOf(unreadReceivedMessagesCount) + " " + context.getString(R.string.txt_messages);
                    }

                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                } finally {
                    contactDao.close();
                    contactDao.database.close();
                }


                // Build notification
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("fragment_selection", ChallengeFragment.class.toString());

                // Sound
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                showInbox(
                        notificationIntent,
                        1301,
                        context.getString(R.string.message_challenge_notification_new_message),
                        text,
                        title,
                        friends,
                        soundUri);

            }

            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            timelineDb.database.close();
            timelineDb.close();
        }
    }


    public void notifyRegisterChallenge() {
        // Build notification
        Intent notificationIntent = new Intent(context, RegisterChallengeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Conteúdo
        List<String> friends = new ArrayList<String>();
        friends.add(context.getString(R.string.message_next_wait_line));
        showInbox(
                notificationIntent,
                1302,
                context.getString(R.string.txt_invitation),
                context.getString(R.string.message_next_wait_line),
                context.getString(R.string.message_next_wait_line_summary),
                friends, soundUri);
    }

    public void notifyPushMessage() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String badgeChallengePushMessage = sp.getString("pref_challenge_push_message", "");

        // An empty stored message means nothing is shown. The preference is not cleared here, so
        // the same message can be shown again on a later call.
        if (!badgeChallengePushMessage.equals("")) {

            // Build notification
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("fragment_selection", ChallengeFragment.class.toString());

            // Sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            show(notificationIntent,
                    1304,
                    context.getString(R.string.challenge_message_push_title),
                    badgeChallengePushMessage,
                    false,
                    soundUri);
        }


    }

    public void notifyFriendsInvited(String[] friendsInvited) {

        // Build notification
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Conteúdo
        List<String> friends = new ArrayList<String>();
        boolean friendsPlural = friendsInvited.length > 1;
        String title = context.getString(R.string.message_friends_invited_plural);
        if (friendsPlural)
            title = context.getString(R.string.message_friends_invited);

        friends.add(title);
        // Adds one inbox line per invited name, after the heading line.
        for (int i = 0; i < friendsInvited.length; i++) {
            friends.add(friendsInvited[i]);
        }

        // The bonus is 100 per invited friend, so 3 names give 300 and an empty array gives 0.
        String bonusMessage = context.getString(R.string.message_friends_invited_bonus) + " " + String.valueOf(friendsInvited.length * 100L);

        showInbox(
                notificationIntent,
                1303,
                context.getString(R.string.txt_invitation),
                title,
                bonusMessage,
                friends,
                soundUri);
    }


    /**
     * Notifies only inside the allowed hours, for a trip of at least 1.0 that ties or beats the
     * contact's weighted score. Notices must also be 4 hours apart.
     */
    public void notifyDailyWinning(long contactId, float distance, float speed) {
        // Only notify between 9h and 20h
        Calendar cl = Calendar.getInstance();
        // HH is the 24-hour clock, so the window runs from 09:00 to 20:59.
        int hourOfDay = Integer.valueOf((String) DateFormat.format("HH", cl.getTime()));

        if (!(hourOfDay >= 9 && hourOfDay <= 20))
            return;

        TripScore tripScore = new TripScore(context);
        tripScore.loadCurrentTrip();

        if (tripScore.odometer < 1.0F)
            return;

        float finalScore = TripScore.computeWeightedScore(distance, speed);
        // Stops when the contact's score, computed from distance and speed, is higher than the
        // current trip's score.
        if (tripScore.getScore() < finalScore)
            return;

        // If the contact is not found, the name stays empty and interactions stay 0. Then only the
        // sent-count rule can let the notice through.
        String contactName = "";
        long contactInteractions = 0;
        ContactDao contactDao = new ContactDao(context);
        contactDao.openReadable();
        try {

            Cursor cursor = contactDao.queryById(contactId);
            // Retorna o primeiro registro
            if (cursor.moveToFirst()) {
                int columnName = cursor.getColumnIndexOrThrow("name");
                int columnInteractions = cursor.getColumnIndexOrThrow("interactions");
                contactName = cursor.getString(columnName);
                contactInteractions = cursor.getLong(columnInteractions);

            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            contactDao.database.close();
            contactDao.close();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastNotificationDaily = sp.getLong("pref_challenge_daily_notification_sent_at", 0);
        int lastNotificationOK = sp.getInt("pref_challenge_daily_notification_sent", 0);

        // At least 4 hours apart; then either an active contact or fewer than 3 notifications sent
        if (System.currentTimeMillis() - lastNotificationDaily >= 14400000L) {

            if (contactInteractions >= 5L || lastNotificationOK < 3) {
                maybeNotifyWinnerWithRepetitionCheckup(contactId, contactName);
            }

        }
    }

    private void maybeNotifyWinnerWithRepetitionCheckup(long contactId, String name) {

        // Build notification
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("fragment_selection", ChallengeCurrentFragment.class.toString());
        notificationIntent.putExtra("contact_id", contactId);

        // Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Conteúdo
        List<String> messages = new ArrayList<String>();
        messages.add(name + " " + context.getString(R.string.message_winning_summary1));
        messages.add(context.getString(R.string.message_winning_summary2));

        String title = "";

        // Names ending in a lowercase "a" get the female title. An empty name gets the male title.
        if (!name.endsWith("a")) {
            title = context.getString(R.string.message_winning_title_male);
        } else {
            title = context.getString(R.string.message_winning_title_female);
        }

        title = title + name;

        // The extra opens the current-challenge screen for this contact.
        showInbox(
                notificationIntent,
                1302,
                context.getString(R.string.txt_awesome),
                title,
                context.getString(R.string.message_winning_summary2),
                messages,
                soundUri);

        // Both keys are written after posting. The timestamp drives the 4-hour gap and the count
        // drives the limit of 3 in notifyDailyWinning.
        AppPreferences ap = new AppPreferences(context);
        // Time
        long timeNow = System.currentTimeMillis();
        ap.ensureEditor();
        ap.editor.putLong("pref_challenge_daily_notification_sent_at", timeNow);
        ap.editor.commit();

        ap.ensurePreferences();
        int count = ap.preferences.getInt("pref_challenge_daily_notification_sent", 0);
        ap.ensureEditor();
        ap.editor.putInt("pref_challenge_daily_notification_sent", ++count);
        ap.editor.commit();

    }


}
