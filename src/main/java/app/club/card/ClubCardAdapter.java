/*
 * Shows club discount offers as list rows, each opening a detail dialog whose layout and main
 * button depend on the offer's status, and runs the purchase flow for offers not yet requested. A
 * row click passes the card's fields into showClubDescriptionDialog. For status 0, the dialog
 * checks user level, stored CPF, trek balance and the policy checkbox, then either asks for
 * confirmation through showGroupConfirmDialog when the group already has missions, or calls
 * sendPurchase directly. sendPurchase deducts treks, queues two server requests for the upload
 * service and sends an analytics purchase event. The tracker field is assigned in getView, so
 * sendPurchase and the purchase click need at least one row rendered first.
 */
package app.club.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.update.BroadcastSender;
import app.update.UploadTask;
import app.club.db.MissionDao;
import app.club.db.PartnerDao;
import app.server.request.ClubDiscountRequest;
import app.server.request.DiscountClubRequest;
import app.server.request.ServerRequest;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.club.gui.RegisterClubCpfActivity;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.io.File;
import java.sql.SQLException;

import org.json.JSONException;

import shared.util.codec.TransportModeCodec;

/**
 * Array adapter over ClubCard items; each row and dialog reads its fonts, images and resources
 * from the context and activity given at construction.
 */
public class ClubCardAdapter extends ArrayAdapter<ClubCard> {

    /**
     * Used for system services, files dir, preferences, DAOs and string lookups in every method,
     * including the static sendPurchase through its instance argument.
     */
    public Context context;
    /**
     * Owner of every dialog, source of the application object for the tracker, and the activity
     * that launches the use-voucher link.
     */
    public Activity activity;
    /**
     * Stays null until getView runs; click handlers and sendPurchase send analytics events through
     * it.
     */
    public Tracker tracker;

    /**
     * Only the row layout is passed to the super constructor, so items must be added through the
     * inherited ArrayAdapter methods, and getView builds every row itself.
     */
    public ClubCardAdapter(Context context, Activity activity){
        super(context, R.layout.row_club_card);
        this.context = context;
        this.activity = activity;
    }

    /**
     * Builds one row for the card at position and wires its button to open the detail dialog for
     * that card.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The inflater comes from the stored context rather than from the parent view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ClubCard card = getItem(position);
        // A new row is inflated on every call and the recycled convertView is ignored, so no state
        // carries over from a previous card.
        convertView = inflater.inflate(R.layout.row_club_card, parent, false);
        // The font asset is loaded again for every row.
        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");

        //tracker to app
        App application = (App) activity.getApplication();
        // Assigning the tracker here is what makes it usable by the dialogs and sendPurchase;
        // setScreenName only tags later hits and sends nothing itself.
        tracker = application.getTracker();
        tracker.setScreenName("Image/Club");

        ImageView pic = (ImageView) convertView.findViewById(R.id.club_card_pic);
        // logoPath is resolved under the app's private files directory; if the file is missing,
        // the layout's default image stays.
        File file = new File(context.getFilesDir(), card.logoPath);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            pic.setImageBitmap(bitmap);
        }

        TextView trekValue = (TextView) convertView.findViewById(R.id.club_card_trek_value);
        trekValue.setTypeface(font);

        // A cost of 0 hides both the number and its icon, so free offers show no trek price; any
        // non-zero value, negative included, is printed as is.
        final int trekCost = card.treks;
        if(trekCost != 0){
            trekValue.setText(String.valueOf(trekCost));
        }else{
            trekValue.setVisibility(View.INVISIBLE);
            ImageView trekPic = (ImageView) convertView.findViewById(R.id.club_card_gallon);
            trekPic.setVisibility(View.INVISIBLE);
        }

        TextView title = (TextView) convertView.findViewById(R.id.club_card_headline);
        title.setTypeface(font);
        title.setText(card.headline);

        TextView date = (TextView) convertView.findViewById(R.id.club_card_date);
        date.setTypeface(font);
        date.setText(card.endDate);



        final LinearLayout button = (LinearLayout) convertView.findViewById(R.id.club_card_button);
        final TextView buttonTxt = (TextView) convertView.findViewById(R.id.club_card_button_txt);
        buttonTxt.setTypeface(font);
        final ImageView lockStatus = (ImageView) convertView.findViewById(R.id.club_card_lock);
        BadgeStore store = new BadgeStore(context);

        // The lock icon is hidden once the user's stored category reaches the card's required
        // category, for example category 2 against a requirement of 2 or less.
        if(store.getCategory() >= card.userCategory){
            lockStatus.setVisibility(View.GONE);
        }

        ImageView limit = (ImageView) convertView.findViewById(R.id.club_card_limit_voucher);
        // The limited-voucher marker shows only when the card has limitVoucher set.
        if(!card.limitVoucher){
            limit.setVisibility(View.GONE);
        }

        // The switch below restyles the button only for statuses 1 to 4; any other value, such as
        // 0, keeps the text, background and icon defined in the row layout.
        final ImageView icon = (ImageView) convertView.findViewById(R.id.club_card_button_icon);
        // status: 1 requested, 2 success, 3 canceled, 4 failed
        switch (card.status) {
            case 1:
                buttonTxt.setTextColor(activity.getResources().getColor(R.color.white));
                buttonTxt.setText(R.string.club_mission_status_requested);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_requested));
                    icon.setImageResource(R.drawable.ic_waiting);

                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_requested));
                    icon.setImageResource(R.drawable.ic_waiting);
                }
                icon.setImageResource(R.drawable.ic_waiting);
                break;
            case 2:
                buttonTxt.setTextColor(activity.getResources().getColor(R.color.white));
                buttonTxt.setText(R.string.club_mission_status_success_use);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_success));
                    icon.setImageResource(R.drawable.ic_success);

                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_success));
                    icon.setImageResource(R.drawable.ic_success);
                }
                icon.setImageResource(R.drawable.ic_success);

                break;
            case 3:
                buttonTxt.setTextColor(activity.getResources().getColor(R.color.white));
                buttonTxt.setText(R.string.club_mission_status_canceled);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                    icon.setImageResource(R.drawable.ic_cancel);

                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                    icon.setImageResource(R.drawable.ic_cancel);
                }
                icon.setImageResource(R.drawable.ic_cancel);
                break;
            case 4:
                buttonTxt.setTextColor(activity.getResources().getColor(R.color.white));
                buttonTxt.setText(R.string.club_mission_status_failed);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                    icon.setImageResource(R.drawable.ic_cancel);
                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                    icon.setImageResource(R.drawable.ic_cancel);
                }
                icon.setImageResource(R.drawable.ic_cancel);
                break;

        }


        // The listener captures card and trekCost from this call, so each row opens the dialog for
        // its own card.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With validateVoucher set, the voucher link is swapped for the click-tracking endpoint
                // with the voucher code appended. This link is used only by the use-voucher button
                // in the success state.
                String link = card.url;
                // The plain card.url is kept when validateVoucher is false.
                if(card.validateVoucher){
                    link = "https://api.example/vouchers/clicked/" + card.voucherKey;
                }
                // trekCost goes in twice, as the required treks and as the displayed discount;
                // missionId becomes bhId, card.id becomes ptId and hasCipaCode becomes userAccept
                // for the purchase request.
                showClubDescriptionDialog(trekCost, card.status, card.error, card.validateCpf, card.uploadProfile, card.limitVoucher, card.userCategory,
                        card.missionId, card.id, card.title, card.description, card.logoPath, trekCost, card.instructions, card.voucherKey, link, card.policyUrl, card.group, card.hasCipaCode);
                // The Discount_Details event is sent after the dialog has been built and shown.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Discount_Details")
                        .build());
            }
        });

        return convertView;
    }

    /**
     * Builds and shows the detail dialog for one offer; status picks which sections stay visible
     * and what the main button does, and only status 0 leads to a purchase.
     */
    @SuppressLint("NewApi")
    public final void showClubDescriptionDialog(final int trekRequired, final int status, int errorMessage, boolean requiredCpf, boolean requiredConditions, boolean limited, int level, final long bhId, final long ptId, final String clubTitle,  String clubDescription,  final String clubPicture, int clubDiscount, final String clubInstructions, final String clubCoupon, String clubLink, final String clubUrl, final int groupId, final boolean userAccept ){
        // A new Dialog is created on every call, tied to the activity so it follows that window.
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_club_description);

        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Montserrat_Regular.ttf");

        TextView title = (TextView) dialog.findViewById(R.id.club_card_dialog_headline);
        title.setTypeface(font);
        title.setText(clubTitle);

        TextView description = (TextView) dialog.findViewById(R.id.club_card_dialog_description);
        description.setTypeface(font);
        description.setText(clubDescription);

        final LinearLayout terms = (LinearLayout) dialog.findViewById(R.id.club_card_terms_layout);
        final LinearLayout voucher = (LinearLayout) dialog.findViewById(R.id.club_card_voucher_view);
        final LinearLayout use = (LinearLayout) dialog.findViewById(R.id.club_card_voucher_use);
        final LinearLayout isLimited = (LinearLayout) dialog.findViewById(R.id.club_card_dialog_limited);

        final CheckBox check = (CheckBox) dialog.findViewById(R.id.voucher_text_terms);
        TextView txtLink = (TextView) dialog.findViewById(R.id.voucher_text_link);
        TextView textTerms = (TextView) dialog.findViewById(R.id.voucher_text_terms_link);

        // clubUrl must not be null, since equals is called on it. An empty URL hides both policy
        // links and the checkbox, and the purchase path then skips the checkbox test.
        if (!clubUrl.equals("")) {
            txtLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttpPrefix(clubUrl)));
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The link is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is added on the intent.
                    context.getApplicationContext().startActivity(i);
                }
            });
            textTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttpPrefix(clubUrl)));
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(i);
                }
            });

        } else {
            txtLink.setVisibility(View.GONE);
            textTerms.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
        }

        BadgeStore store = new BadgeStore(context);
        TextView level_txt = (TextView) dialog.findViewById(R.id.club_card_dialog_rules_txt);
        level_txt.setTypeface(font);
        ImageView level_pic = (ImageView) dialog.findViewById(R.id.club_card_dialog_rules_pic);
        // Icon and title for the required level both come from BadgeStore, keyed by the card's
        // userCategory value passed in as level.
        level_pic.setImageResource(store.getLevelIcon(level));

        TextView trek_txt = (TextView) dialog.findViewById(R.id.club_card_dialog_treks_txt);
        trek_txt.setTypeface(font);
        // Mirrors the row: a discount of 0 hides the number, its icon and its title.
        if(clubDiscount != 0){
            trek_txt.setText(String.valueOf(clubDiscount));

        }else{
            trek_txt.setVisibility(View.INVISIBLE);
            ImageView discountIcon = (ImageView) dialog.findViewById(R.id.club_card_dialog_treks_pic);
            discountIcon.setVisibility(View.INVISIBLE);
            TextView discountTitle = (TextView) dialog.findViewById(R.id.club_card_dialog_treks_title);
            discountTitle.setVisibility(View.INVISIBLE);
        }
        // getLevelTitle returns a string resource id, resolved here through the context.
        level_txt.setText(context.getString(store.getLevelTitle(level)));

        // The main button's text, background and click action are all set in the status switch
        // below.
        final Button button = (Button) dialog.findViewById(R.id.club_card_dialog_button);
        button.setTypeface(font);

        // status: 0 not requested yet, 1 requested, 2 success, 3 canceled, 4 failed
        switch (status) {
            // Failed: voucher, terms and limit sections are hidden, and the instructions area
            // shows the error text. TransportModeCodec maps errorMessage to a string resource, and
            // the mission id is appended straight after it, so id 42 ends the message with "42".
            case 4:
                voucher.setVisibility(View.GONE);
                terms.setVisibility(View.GONE);
                isLimited.setVisibility(View.GONE);

                final TextView error_title = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_title);
                error_title.setText(R.string.message_attention);

                final TextView info_error = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_txt);
                info_error.setTypeface(font);
                info_error.setText(activity.getString(TransportModeCodec.getMessageRes(errorMessage)) + String.valueOf(bhId));

                final TextView coupon_error = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_coupon);
                coupon_error.setText("");
                final Button button_error = (Button) dialog.findViewById(R.id.voucher_button_use_voucher);
                button_error.setVisibility(View.GONE);


                //Set button
                button.setText(R.string.club_mission_status_failed ) ;
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking repeats the same error text and adds a blank line and the
                        // return-treks notice in a message dialog with the error image.
                        showMessageDialog(activity.getString(R.string.message_attention), activity.getString(TransportModeCodec.getMessageRes(errorMessage)) + String.valueOf(bhId) + "\n\n" +  activity.getString(R.string.club_mission_error_rerturn_treks), false);
                    }
                });
                break;

            // Canceled: same hidden sections as failed, with a fixed canceled message in place of
            // the error text and no use-voucher button.
            case 3:
                voucher.setVisibility(View.GONE);
                terms.setVisibility(View.GONE);
                isLimited.setVisibility(View.GONE);

                final TextView title_canceled = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_title);
                title_canceled.setText(R.string.message_attention);

                final TextView info_canceled = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_txt);
                info_canceled.setTypeface(font);
                info_canceled.setText(R.string.club_mission_canceled_message);

                final TextView coupon_canceled = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_coupon);
                coupon_canceled.setText("");

                final Button button_canceled = (Button) dialog.findViewById(R.id.voucher_button_use_voucher);
                button_canceled.setVisibility(View.GONE);


                //Set button
                button.setText(R.string.club_mission_status_canceled);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_canceled));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(activity.getString(R.string.message_attention), activity.getString(R.string.club_mission_canceled_message), false);
                    }
                });


                break;

            // Success: the voucher and terms sections are hidden, while the use section stays
            // visible with the card's instructions and voucher key as the coupon text.
            case 2:
                voucher.setVisibility(View.GONE);
                terms.setVisibility(View.GONE);
                isLimited.setVisibility(View.GONE);

                final TextView info_success = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_txt);
                info_success.setTypeface(font);
                info_success.setText(clubInstructions);

                final TextView coupon_success = (TextView) dialog.findViewById(R.id.club_card_dialog_instructions_coupon);
                coupon_success.setTypeface(font);
                coupon_success.setText(clubCoupon);

                final Button button_success = (Button) dialog.findViewById(R.id.voucher_button_use_voucher);
                button_success.setTypeface(font);
                button_success.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttpPrefix(clubLink)));
                        activity.startActivity(i);
                    }
                });

                //Set button
                button.setText(R.string.club_mission_status_success);
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_success));
                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_success));
                }
                // In this state the main button only shows a congratulations dialog with the
                // success image; the use-voucher button is the one that opens a link.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(activity.getString(R.string.message_congratulations), activity.getString(R.string.club_mission_success_message), true);
                    }
                });

                break;

            // Requested: unlike success, the use section is hidden and the voucher section stays
            // visible.
            case 1:
                use.setVisibility(View.GONE);
                terms.setVisibility(View.GONE);
                isLimited.setVisibility(View.GONE);

                //set button
                button.setText(R.string.club_mission_status_requested);

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_requested));
                }else{
                    button.setBackground(activity.getResources().getDrawable(R.drawable.bt_status_requested));
                }


                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(activity.getString(R.string.message_congratulations), activity.getString(R.string.club_mission_success_request), false);
                    }
                });

                break;

            // Also reached for statuses outside 1 to 4; the use section is hidden, while terms and
            // voucher sections stay visible for the purchase.
            default:
                use.setVisibility(View.GONE);
                // The limit notice stays only for cards flagged limited.
                if (!limited) {
                    isLimited.setVisibility(View.GONE);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The purchase flow runs only for status 0; any other value that reached
                        // the default case gets a button that does nothing on click.
                        if(status == 0){
                            AppPreferences prefs = new AppPreferences(context);
                            BadgeStore store = new BadgeStore(context);
                            // The balance is read as a float and the int cost widened to float for
                            // the comparison, so a balance of 149.5 against a cost of 150 is
                            // refused.
                            float trek = prefs.getChallengeBalanceTreks();
                            float value = trekRequired;

                            // The level check comes first, so a user below the required category
                            // never reaches the CPF or balance checks.
                            if(store.getCategory() < level){
                                // A required level of 0 uses a fixed message; any other level
                                // builds the text as prefix, level title and suffix joined by
                                // spaces.
                                if(level == 0){
                                    showMessageDialog(context.getString(R.string.club_mission_notification_title), context.getString(R.string.level_club_notification_not_professional_or_expert), false);
                                }else{
                                    String levelString = context.getString(store.getLevelTitle(level));
                                    showMessageDialog(context.getString(R.string.voucher_title_negative),  context.getString(R.string.level_club_notification_not_professional_or_expert_prefix) + " " + levelString + " " + context.getString(R.string.level_club_notification_not_professional_or_expert_sufix), false);
                                }
                            }else{
                                // Check if is required cpf
                                if(requiredCpf){
                                    // Get the stored cpf
                                    String cpf = prefs.getChallengeCpf();
                                    // The stored CPF counts as present only if it differs from
                                    // both strings compared here.
                                    boolean notEmpty = ( !cpf.equals("00000000000") && !cpf.equals(""));
                                    // Without a CPF, the registration activity opens with
                                    // show_message_back set and the detail dialog stays open, so
                                    // no treks are spent.
                                    if(!notEmpty){
                                        Intent i = new Intent(context, RegisterClubCpfActivity.class);
                                        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.putExtra("show_message_back", true);
                                        context.startActivity(i);
                                    }else{
                                        // Balance must be at least the cost: 200.0 against 150
                                        // passes, 120.0 against 150 shows the out-of-balance
                                        // message.
                                        if (trek >= value) {
                                            // When a policy URL exists, the checkbox must be
                                            // ticked before anything is bought.
                                            if (!clubUrl.equals("") && !check.isChecked()) {
                                                showMessageDialog(context.getString(R.string.club_mission_notification_title), context.getString(R.string.club_mission_notification_check_policy), false);
                                            } else {
                                                // If the offer's group already has missions stored,
                                                // the user must confirm in a second dialog; either
                                                // way the detail dialog is dismissed first.
                                                if(hasVoucherRecord(groupId)){
                                                    dialog.dismiss();
                                                    showGroupConfirmDialog(groupId, clubTitle, bhId, requiredConditions, ptId, trekRequired, userAccept);
                                                }else{
                                                    dialog.dismiss();
                                                    // ClubCardAdapter.this is passed because
                                                    // sendPurchase is static and reads context, activity
                                                    // and tracker from the instance.
                                                    sendPurchase(ClubCardAdapter.this, clubTitle, bhId, requiredConditions, ptId, trekRequired, userAccept);
                                                }
                                            }
                                        } else {
                                            showMessageDialog(context.getString(R.string.club_mission_notification_title), context.getString(R.string.club_mission_notification_outofbalance), false);
                                        }
                                    }
                                }else{
                                    // Without the CPF requirement, the same balance, policy and
                                    // group checks run in the same order.
                                    if (trek >= value) {
                                        if (!clubUrl.equals("") && !check.isChecked()) {
                                            showMessageDialog(context.getString(R.string.club_mission_notification_title), context.getString(R.string.club_mission_notification_check_policy), false);
                                        } else {
                                            if(hasVoucherRecord(groupId)){
                                                dialog.dismiss();
                                                showGroupConfirmDialog(groupId, clubTitle, bhId, requiredConditions, ptId, trekRequired, userAccept);
                                            }else{
                                                dialog.dismiss();
                                                sendPurchase(ClubCardAdapter.this, clubTitle, bhId, requiredConditions, ptId, trekRequired, userAccept);
                                            }
                                        }
                                    } else {
                                        showMessageDialog(context.getString(R.string.club_mission_notification_title), context.getString(R.string.club_mission_notification_outofbalance), false);
                                    }
                                } 
                            }
                            // The Discount_Request event is sent on every status-0 click,
                            // whichever message, screen or purchase the checks above led to.
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Discount_Request")
                                    .build());
                        }
                    }
                });


                break;
        }

        // The offer image loads after the status sections, with the same files-dir lookup as the
        // row logo; a missing file keeps the layout image.
        final ImageView pic = (ImageView) dialog.findViewById(R.id.club_card_dialog_pic);
        File file = new File(context.getFilesDir(), clubPicture);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            pic.setImageBitmap(bitmap);
        }

        // Showing the dialog is the last step, after every section and listener has been set.
        dialog.show();
    }

    /**
     * Shows a one-button message dialog. image is unboxed, so passing null throws; true picks the
     * success picture and false the error one.
     */
    public void showMessageDialog(String title, String msg, Boolean image) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_voucher);
        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Montserrat_Regular.ttf");

        TextView button = (TextView) dialog.findViewById(R.id.voucher_dialog_button);
        button.setTypeface(font);
        // The only button just closes the dialog; the caller gets no callback.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView message_title = (TextView) dialog.findViewById(R.id.voucher_dialog_title);
        message_title.setTypeface(font);
        message_title.setText(title);

        ImageView pic = (ImageView) dialog.findViewById(R.id.voucher_dialog_pic);
        if(image) pic.setImageResource(R.drawable.success);
        else pic.setImageResource(R.drawable.error);

        TextView message = (TextView) dialog.findViewById(R.id.voucher_dialog_msg);
        message.setTypeface(font);
        message.setText(msg);

        dialog.show();
    }

    /**
     * Reads the first stored mission of the group to name it in a warning, then shows a two-button
     * dialog; OK runs sendPurchase with the given arguments and the other button only closes.
     */
    public void showGroupConfirmDialog(final int groupId, final String headline, final long bhId, final boolean needsTerms, final long ptId, final long trek, final boolean userAccept){
        String title = "";
        MissionDao missionDao = new MissionDao(context);
        PartnerDao partnerDao = new PartnerDao(context);
        // Both DAOs are opened before the try so the finally block can close them whether or not
        // the query throws.
        missionDao.openReadableDatabase();
        partnerDao.openReadableDatabase();
        try {
            Cursor mCursor = missionDao.getGroupMissions(groupId);
            // Only the first row of the group is used; with no rows, title stays empty and the
            // warning is shown without a name.
            if(mCursor.moveToFirst()){
                int clTitle = mCursor.getColumnIndexOrThrow("mstitle");
                int clHeadline = mCursor.getColumnIndexOrThrow("msheadline");

                // The partner is looked up by the mission's mspartner_id; with no partner row, the
                // name stays empty.
                Cursor pCursor = partnerDao.getPartner(mCursor.getLong(mCursor.getColumnIndex("mspartner_id")));
                String partnerName = "";
                if(pCursor.moveToFirst()){
                    partnerName = pCursor.getString(pCursor.getColumnIndex("ptname"));

                }
                pCursor.close();

                // Title format is mission title, " - ", partner name, newline, headline; for
                // example "Pizza - Luigi" on one line and "20% off" on the next.
                title = mCursor.getString(clTitle) + " - " + partnerName + "\n" + mCursor.getString(clHeadline);


            }
            mCursor.close();
        } catch (SQLException e) {
            // A SQLException is only printed, and the dialog is still shown with whatever title
            // was built.
            e.printStackTrace();
        } finally {
            // Each DAO's database and helper are closed here, after both cursors have been closed
            // inside the try.
            missionDao.database.close();
            missionDao.close();
            partnerDao.database.close();
            partnerDao.close();
        }

        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_voucher_double);
        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Montserrat_Regular.ttf");

        TextView message_title = (TextView) dialog.findViewById(R.id.voucher_dialog_title);
        message_title.setTypeface(font);
        message_title.setText(R.string.message_attention);

        ImageView pic = (ImageView) dialog.findViewById(R.id.voucher_dialog_pic);
        pic.setImageResource(R.drawable.error);

        // The group title is inserted twice, once after each of the two message parts.
        String msg = context.getString(R.string.club_mission_notification_group_double1) + title + context.getString(R.string.club_mission_notification_group_double2) + title;
        TextView message = (TextView) dialog.findViewById(R.id.voucher_dialog_msg);
        message.setTypeface(font);
        message.setText(msg);

        TextView ok = (TextView) dialog.findViewById(R.id.voucher_dialog_button_ok);
        ok.setTypeface(font);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK opens a new mission DAO, calls queryActiveMissions and then sendPurchase; a
                // SQLException from the query skips the purchase.
                MissionDao missionDao = new MissionDao(context);
                missionDao.openReadableDatabase();
                try{
                    missionDao.queryActiveMissions();
                    sendPurchase(ClubCardAdapter.this, headline, bhId, needsTerms, ptId, trek, userAccept);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    missionDao.database.close();
                    missionDao.close();
                    // Dismissing inside finally closes the dialog even when the purchase was
                    // skipped by an exception.
                    dialog.dismiss();
                }

            }
        });

        TextView nok = (TextView) dialog.findViewById(R.id.voucher_dialog_button_nok);
        nok.setTypeface(font);
        // Declining only closes the dialog: nothing is queued and the balance is not touched.
        nok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reports whether the mission store holds any mission in the given group, used to decide if a
     * purchase needs confirmation.
     */
    public final boolean hasVoucherRecord(int groupId){
        // Group 0 returns false without touching the database, so offers without a group go
        // straight to sendPurchase.
        if(groupId == 0) return false;

        boolean hasRecord = false;
        MissionDao dao = new MissionDao(context);
        dao.openReadableDatabase();
        try{
            Cursor cursor = dao.getGroupMissions(groupId);
            // Any row at all counts; one stored mission in the group is enough.
            if(cursor.getCount() > 0) hasRecord = true;
            cursor.close();
        }catch (SQLException e){
            // On SQLException the result stays false, so the purchase goes ahead without the
            // confirmation dialog.
            e.printStackTrace();
        }finally {
            dao.database.close();
            dao.close();
        }


        return hasRecord;
    }



    /**
     * Static purchase step that reads context, activity and tracker from the given adapter; it
     * runs after the caller has dismissed the dialogs that led here.
     */
    public static void sendPurchase(final ClubCardAdapter instance, String headline, long bhId, boolean needsTerms, long ptId, long trek, boolean userAccept){
        AppPreferences prefs =  new AppPreferences(instance.context);
        // The balance is reduced before anything is queued; for example 200 treks and a cost of
        // 150 leave 50.
        prefs.deductChallengeBalance(trek);

        try{
            // The discount request carries mission id, terms flag, partner id and user-accept
            // flag; getBody can throw JSONException.
            ServerRequest request = new DiscountClubRequest(instance.context, bhId, needsTerms, ptId, userAccept);
            // Each queued record stores the request class name, its body and a priority for the
            // upload service to read.
            UploadTask.insertRecord(instance.context, DiscountClubRequest.class.toString(), request.getBody(), 2);
            // The answer waits at the server under "return_ask_discount_club"; priority 1 polls it after the request
            UploadTask.insertRecord(instance.context, ClubDiscountRequest.class.toString(), new ClubDiscountRequest(instance.context).getBody(), 1);
            // The service starts and the GUI refresh broadcast goes out only when no upload task
            // is running; otherwise the new records are left for the running one.
            if(!UploadTask.isRunning){
                Intent i = new Intent(instance.context.getApplicationContext(), UploadChallengeService.class);
                instance.context.startService(i);

                //Update GUI
                BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", instance.context);
            }
            // The success dialog appears once both records are queued, before any server answer.
            instance.showMessageDialog(instance.activity.getString(R.string.message_congratulations), instance.activity.getString(R.string.club_mission_success_request), true);
        }catch (JSONException e){
            e.printStackTrace();
        }catch (SQLException e){
            e.printStackTrace();
        }

        // Product name joins headline and mission id, for example "Voucher Pizza - 42"; the price
        // is the trek cost.
        Product commerce = new Product()
                .setName("Voucher " + headline + " - " + bhId)
                .setPrice(trek);

        ProductAction action = new ProductAction(ProductAction.ACTION_PURCHASE);

        HitBuilders.HitBuilder builder = new HitBuilders.EventBuilder()
            .setCategory("In-Game Store")
            .setAction("Purchase")
            .addProduct(commerce)
            .setProductAction(action);
        // Sent through the instance's tracker, which getView must already have assigned.
        instance.tracker.send(builder.build());
    }

    public final String ensureHttpPrefix(String clubVoucherUrl) {
        // contains matches anywhere in the string, not only at the start, so any URL holding
        // either scheme text is returned unchanged.
        if (clubVoucherUrl.contains("http://")) {

        } else if (clubVoucherUrl.contains("https://")) {

        } else {
            clubVoucherUrl = "http://" + clubVoucherUrl;
        }
        return clubVoucherUrl;
    }
}
