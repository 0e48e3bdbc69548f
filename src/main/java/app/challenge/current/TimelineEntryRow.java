/*
 * Models one non-driver timeline entry, chosen by RowType: a result header, a date or summary
 * header, a chat message, a badge, a voice warning or an unread marker. Each constructor fills
 * only the fields its kind needs. getViewType maps kinds onto TimelineAdapter.ViewType ordinals,
 * and inflateView first obtains a view per kind, then binds fields in a second switch. Badge and
 * voice rows open a dialog built on the toast_badges layout when tapped. Voice warnings are also
 * spoken when a TextToSpeech has been supplied.
 */
package app.challenge.current;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovia.trekken.R;

/** Simple Row object for list view */
public class TimelineEntryRow implements TimelineItem {

    /**
     * Kinds of entry; the two message kinds and the two summary kinds each share one view type.
     */
    public enum RowType {
        TODAY, PAST, DATE, BADGE, MESSAGE_LEFT, MESSAGE_RIGHT, MESSAGE_VOICE, SUMMARY, SUMMARY_TODAY, UNREAD_MESSAGES
    }

    /**
     * Outcome passed to the first constructor; each value maps to one status string.
     */
    public enum Result {
        WIN, LOST, DRAW
    }

    /**
     * This is the context for the badge and voice dialogs; the two-argument constructor leaves it
     * null, so rows whose dialogs can be opened need a constructor that sets it.
     */
    public Activity activity;
    /**
     * String resource shown by TODAY and PAST rows. It is set by the Result constructor or by
     * updateStatus; otherwise it stays 0, which is never a valid resource id.
     */
    public int statusResId;
    public final String timeLabel;
    /**
     * This is the badge caption or the voice warning label; for voice rows it prefixes the message
     * in the dialog and in speech.
     */
    public String text = "";
    /**
     * Chat text for message rows; for BADGE rows it holds a badge code such as "#2", which
     * getBadgeResource turns into an image.
     */
    public String message;
    /**
     * Shown as digits on TODAY rows only.
     */
    public long coins = 0;
    /**
     * For BADGE rows, chooses the "received" wording over the "sent" wording.
     */
    public boolean received = false;
    /**
     * When false, badge, voice and message layouts are drawn at 0.4 alpha.
     */
    public boolean active = false;
    /**
     * Optional; voice warnings are spoken only when this is non-null.
     */
    public TextToSpeech textToSpeech = null;
    public RowType rowType;
    /**
     * Read when binding TODAY and PAST rows.
     */
    public boolean showDate = true;

    /**
     * Builds result headers; coins is stored for display. A null result makes the switch throw a
     * NullPointerException.
     */
    public TimelineEntryRow(Activity activity, String timeLabel, RowType rowType, Result result, long coins, long balance) {

        this.timeLabel = timeLabel;
        this.rowType = rowType;
        this.coins = coins;
        this.activity = activity;

        switch (result) {
            case DRAW:
                this.statusResId = R.string.message_challenge_you_draw;
                break;
            case LOST:
                this.statusResId = R.string.message_challenge_you_lost;
                break;
            case WIN:
                this.statusResId = R.string.message_challenge_you_win;
                break;
        }
    }

    /**
     * Builds message, badge and voice rows; received and active control the wording and the
     * opacity.
     */
    public TimelineEntryRow(Activity activity, String timeLabel, RowType rowType, String text, String message, boolean received, boolean active) {
        this.timeLabel = timeLabel;
        this.rowType = rowType;
        this.message = message;
        this.text = text;
        this.received = received;
        this.active = active;
        this.activity = activity;
    }

    /**
     * Like the previous constructor but without text, so text keeps its initial value.
     */
    public TimelineEntryRow(Activity activity, String timeLabel, RowType rowType, String message, int value, float amount, boolean received, boolean active) {
        this.timeLabel = timeLabel;
        this.rowType = rowType;
        this.message = message;
        this.received = received;
        this.active = active;
        this.activity = activity;
    }

    /**
     * Builds plain headers such as DATE, SUMMARY or UNREAD_MESSAGES, which need only a kind and a
     * label.
     */
    public TimelineEntryRow(RowType rowType, String timeLabel) {
        this.timeLabel = timeLabel;
        this.rowType = rowType;
    }

    /** Sets the result status by comparing the points of both drivers */
    public void updateStatus(CurrentDriverRow left, CurrentDriverRow right) {

        // Right's points are compared with left's: higher gives win, lower gives lost, equal gives
        // draw. Example: left 12.0 and right 15.5 give win. If either value is NaN, both tests
        // fail and the result is draw.
        if (right.getPoints() > left.getPoints()) {
            this.statusResId = R.string.message_challenge_you_win;
        } else if (right.getPoints() < left.getPoints()) {
            this.statusResId = R.string.message_challenge_you_lost;
        } else {
            this.statusResId = R.string.message_challenge_you_draw;
        }
    }

    /**
     * The voice warning dialog reads this field on each tap, so setting it later still takes
     * effect.
     */
    public void setTextToSpeech(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    /**
     * Takes effect the next time inflateView binds this row.
     */
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @Override
    public int getViewType() {
        // Every RowType value has a case, so a null rowType throws a NullPointerException here
        // rather than reaching default.
        switch (rowType) {

            case PAST:
                return TimelineAdapter.ViewType.HEADER_ITEM_PAST.ordinal();
            case DATE:
                return TimelineAdapter.ViewType.HEADER_ITEM_DATE.ordinal();
            case TODAY:
                return TimelineAdapter.ViewType.HEADER_ITEM_TODAY.ordinal();
            case MESSAGE_LEFT:
                return TimelineAdapter.ViewType.HEADER_ITEM_MESSAGE.ordinal();
            case MESSAGE_RIGHT:
                // This shares HEADER_ITEM_MESSAGE with MESSAGE_LEFT, which is why inflateView
                // never reuses a view for either message kind.
                return TimelineAdapter.ViewType.HEADER_ITEM_MESSAGE.ordinal();
            case SUMMARY:
                return TimelineAdapter.ViewType.HEADER_SUMMARY.ordinal();
            case SUMMARY_TODAY:
                return TimelineAdapter.ViewType.HEADER_SUMMARY.ordinal();
            case UNREAD_MESSAGES:
                return TimelineAdapter.ViewType.HEADER_UNREAD_MESSAGES.ordinal();
            case BADGE:
                return TimelineAdapter.ViewType.HEADER_ITEM_BADGE.ordinal();
            case MESSAGE_VOICE:
                return TimelineAdapter.ViewType.HEADER_ITEM_MESSAGE_VOICE.ordinal();
            // Reached only if RowType gains a value that is not listed here.
            default:
                return TimelineAdapter.ViewType.HEADER_ITEM_PAST.ordinal();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View inflateView(LayoutInflater mInflater, View convertView) {

        // The first switch decides whether convertView can be reused or a new layout must be
        // inflated.
        switch (rowType) {

            case TODAY:
                // TODAY has a view type of its own, so any recycled view already has this layout.
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_section_today, null);
                }
                break;
            case PAST:
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_section, null);
                }
                break;
            case MESSAGE_LEFT:
                // message rows are always inflated fresh
                convertView = mInflater.inflate(
                        R.layout.row_challenge_current_message_left, null);
                break;
            // This inflates a new view, since a recycled view of the shared message type may hold
            // the left-hand layout.
            case MESSAGE_RIGHT:
                convertView = mInflater.inflate(
                        R.layout.row_challenge_current_message_right, null);
                break;
            case DATE:
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_section_date, null);
                }
                break;
            // SUMMARY and SUMMARY_TODAY share one view type, so a recycled view could be the
            // other summary's layout; both are inflated fresh.
            case SUMMARY:
                convertView = mInflater.inflate(
                        R.layout.row_challenge_current_section_summary, null);
                break;
            case SUMMARY_TODAY:
                convertView = mInflater.inflate(
                        R.layout.row_challenge_current_section_today_summary, null);
                break;
            case UNREAD_MESSAGES:
                // UNREAD_MESSAGES also has its own view type, so a recycled view can be kept.
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_section_unread, null);
                }
                break;
            case BADGE: {
                    // badge rows are always inflated fresh
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_badge, null);

                    // Opacity and the click handler go on the inner layout, not on the row root.
                    LinearLayout ll= (LinearLayout) convertView.findViewById(R.id.challenge_timeline_linearlayout);
                    if( !active) {
                        ll.setAlpha((float) 0.4);
                    }else {
                        ll.setAlpha((float) 1.0);
                    }

                    // Tapping opens a new dialog each time, with the caption from text and the
                    // image from the badge code in message.
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String message2 = TimelineEntryRow.this.text;

                            int badgeResId = getBadgeResource(TimelineEntryRow.this.message);

                            Typeface montserrat = Typeface.createFromAsset(TimelineEntryRow.this.activity.getAssets(),
                                    "fonts/Montserrat_Regular.ttf");
                            // The dialog is built from the stored activity, not the row's context,
                            // so activity must be set for this row.
                            final Dialog dialog = new Dialog(TimelineEntryRow.this.activity, R.style.custom_dialog_timeline);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.toast_badges);

                            final TextView txt_message2 = (TextView) dialog
                                    .findViewById(R.id.challenge_show_badge_text);
                            txt_message2.setTypeface(montserrat);
                            txt_message2.setText(message2);

                            final ImageView image = (ImageView) dialog
                                    .findViewById(R.id.challenge_show_badge_image);
                            image.setImageResource(badgeResId);

                            dialog.show();
                        }
                    });
                }
                break;
            case MESSAGE_VOICE: {
                    // Voice warnings also inflate a new view each time, then follow the same
                    // opacity rule as badges.
                    convertView = mInflater.inflate(
                            R.layout.row_challenge_current_badge_warning, null);

                    LinearLayout ll= (LinearLayout) convertView.findViewById(R.id.challenge_timeline_linearlayout);
                    if( !active) {
                        ll.setAlpha((float) 0.4);
                    }else {
                        ll.setAlpha((float) 1.0);
                    }

                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Example: text "Speeding" and message "3 times" give "Speeding:3
                            // times", which is both shown and spoken.
                            String message2 = TimelineEntryRow.this.text + ":" + TimelineEntryRow.this.message;

                            Typeface montserrat = Typeface.createFromAsset(TimelineEntryRow.this.activity.getAssets(),
                                    "fonts/Montserrat_Regular.ttf");
                            final Dialog dialog = new Dialog(TimelineEntryRow.this.activity, R.style.custom_dialog_timeline);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.toast_badges);

                            final TextView txt_message2 = (TextView) dialog
                                    .findViewById(R.id.challenge_show_badge_text);
                            txt_message2.setTypeface(montserrat);
                            txt_message2.setText(message2);

                            final ImageView image = (ImageView) dialog
                                    .findViewById(R.id.challenge_show_badge_image);
                            // The warning image is fixed; message does not choose it.
                            image.setImageResource(R.drawable.badge_warning);

                            dialog.show();
                            // QUEUE_FLUSH drops any speech still queued, so only this warning is
                            // heard.
                            if( TimelineEntryRow.this.textToSpeech != null)
                                TimelineEntryRow.this.textToSpeech.speak(message2, TextToSpeech.QUEUE_FLUSH, null);

                        }
                    });
                }
                break;

        }

        // get the ui components
        Typeface montserrat = Typeface.createFromAsset(convertView.getContext().getAssets(),
                "fonts/Montserrat_Regular.ttf");

        ImageView challenge_pic_current_driver_one = (ImageView)convertView.findViewById(R.id.challenge_pic_current_driver_one);

        switch (rowType) {

            case TODAY:
                TextView challenge_timeline_today_date = (TextView) convertView.findViewById(R.id.challenge_timeline_today_date);
                challenge_timeline_today_date.setTypeface(montserrat);
                challenge_timeline_today_date.setText(timeLabel);
                challenge_timeline_today_date.setVisibility(View.GONE);

                TextView challenge_timeline_status = (TextView) convertView.findViewById(R.id.challenge_timeline_status);
                challenge_timeline_status.setTypeface(montserrat);
                // setText with a resource id, so statusResId must already hold a string resource
                // (see the field).
                challenge_timeline_status.setText(statusResId);

                TextView challenge_timeline_balance = (TextView) convertView.findViewById(R.id.challenge_timeline_balance);
                challenge_timeline_balance.setTypeface(montserrat);

                TextView challenge_timeline_coins = (TextView) convertView.findViewById(R.id.challenge_timeline_coins);
                challenge_timeline_coins.setTypeface(montserrat);

                TextView challenge_timeline_coins_value = (TextView) convertView.findViewById(R.id.challenge_timeline_coins_value);
                challenge_timeline_coins_value.setTypeface(montserrat);
                // Coins are shown as plain digits; a value of 0 still shows "0".
                challenge_timeline_coins_value.setText(String.valueOf(coins));

                if( !showDate)
                    challenge_timeline_today_date.setVisibility(View.GONE);

                break;
            case PAST:
                TextView challenge_timeline_past_date = (TextView) convertView.findViewById(R.id.challenge_timeline_past_date);
                challenge_timeline_past_date.setText(timeLabel);
                challenge_timeline_past_date.setTypeface(montserrat);

                TextView status = (TextView) convertView.findViewById(R.id.challenge_timeline_status);
                status.setText(statusResId);
                status.setTypeface(montserrat);

                // Visibility is set in both directions because a recycled PAST view may still
                // carry the state of its previous row.
                challenge_timeline_past_date.setVisibility(showDate ? View.VISIBLE : View.GONE);

                break;
            case MESSAGE_LEFT:

                LinearLayout msg_left= (LinearLayout) convertView.findViewById(R.id.challenge_timeline_msg_linaerlayout_left);
                // The message layout follows the same opacity rule as badges.
                if( !active) {
                    msg_left.setAlpha((float) 0.4);
                }else {
                    msg_left.setAlpha(1.0f);
                }

                msg_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                TextView challenge_timeline_msg_left = (TextView) convertView.findViewById(R.id.challenge_timeline_msg_left);
                challenge_timeline_msg_left.setTypeface(montserrat);
                challenge_timeline_msg_left.setText(message);

                TextView challenge_timeline_time_left = (TextView) convertView.findViewById(R.id.challenge_timeline_time_left);
                challenge_timeline_time_left.setTypeface(montserrat);
                challenge_timeline_time_left.setText(timeLabel);


                break;
            case MESSAGE_RIGHT:

                LinearLayout msg_right= (LinearLayout) convertView.findViewById(R.id.challenge_timeline_msg_linearlayout_right);
                if( !active) {
                    msg_right.setAlpha((float) 0.4);
                }else {
                    msg_right.setAlpha((float) 1.0);
                }

                TextView challenge_timeline_msg_right = (TextView) convertView.findViewById(R.id.challenge_timeline_msg_right);
                challenge_timeline_msg_right.setTypeface(montserrat);
                challenge_timeline_msg_right.setText(message);

                TextView challenge_timeline_time_right = (TextView) convertView.findViewById(R.id.challenge_timeline_time_right);
                challenge_timeline_time_right.setTypeface(montserrat);
                challenge_timeline_time_right.setText(timeLabel);

                break;
            case DATE:
                TextView challenge_timeline_section_date = (TextView) convertView.findViewById(R.id.challenge_timeline_section_date);
                challenge_timeline_section_date.setText(timeLabel);
                challenge_timeline_section_date.setTypeface(montserrat);


                break;
            case BADGE:

                TextView challenge_timeline_badge_msg = (TextView) convertView.findViewById(R.id.challenge_timeline_badge_msg);
                challenge_timeline_badge_msg.setTypeface(montserrat);

                // The badge wording depends only on received; the image depends on the code in
                // message.
                if(received)
                    challenge_timeline_badge_msg.setText(R.string.message_challenge_badge_received);
                else
                    challenge_timeline_badge_msg.setText(R.string.message_challenge_badge_send);

                ImageView challenge_timeline_image = (ImageView) convertView.findViewById(R.id.challenge_timeline_bagde);

                challenge_timeline_image.setImageResource(getBadgeResource(message));

                TextView challenge_timeline_time = (TextView) convertView.findViewById(R.id.challenge_timeline_time_badge);
                challenge_timeline_time.setTypeface(montserrat);
                challenge_timeline_time.setText(timeLabel);

                break;
            case MESSAGE_VOICE:
                // The row shows only text; message appears only in the dialog and in speech.
                TextView challenge_timeline_badge_msg_v = (TextView) convertView.findViewById(R.id.challenge_timeline_badge_msg);
                challenge_timeline_badge_msg_v.setTypeface(montserrat);
                challenge_timeline_badge_msg_v.setText(text);

                ImageView challenge_timeline_image_v = (ImageView) convertView.findViewById(R.id.challenge_timeline_bagde);

                challenge_timeline_image_v.setImageResource(R.drawable.badge_warning);

                // This uses a different time view id from BADGE, matching the warning layout.
                TextView challenge_timeline_time_v = (TextView) convertView.findViewById(R.id.challenge_timeline_time_warning);
                challenge_timeline_time_v.setTypeface(montserrat);
                challenge_timeline_time_v.setText(timeLabel);
                break;
            case SUMMARY:
            case SUMMARY_TODAY:
                // Summary rows only restyle their title; nothing in this row's data is shown.
                TextView challenge_timeline_title_summary = (TextView) convertView.findViewById(R.id.challenge_timeline_title_summary);
                challenge_timeline_title_summary.setTypeface(montserrat);
                break;
            // The unread marker has no fields to bind.
            case UNREAD_MESSAGES:
                break;

        }

        // The view is returned after both switches, whether it was reused or new.
        return convertView;
    }
    /**
     * Maps the codes "#1" to "#4", the same strings the Icon click listeners pass to sendMessage,
     * onto badge drawables. Any other code, such as "#5", falls back to the "#4" image. A null
     * text throws a NullPointerException, as switching on a null String does.
     */
    public final int getBadgeResource(String text) {
        switch (text) {
            case "#1":
                return R.drawable.badge_loser;

            case "#2":
                return R.drawable.badge_thebest;

            case "#3":
                return R.drawable.badge_mechanic1;

            case "#4":
                return R.drawable.badge_mechanic2;
        }
        return R.drawable.badge_mechanic2;
    }

}
