/*
 * Builds the non-contact rows of the challenge list. These are the section titles for the ranking,
 * friends and messages sections, and a notification card with a badge, message text, an optional
 * link and a close button. Title rows use the one-argument constructor. Notification rows use the
 * longer one, which also keeps the activity, url and listener that the card's buttons need.
 * getView reuses or inflates a view and then binds it by type. The refresh buttons on the ranking
 * and friends titles call refreshContacts, which starts the contact-list service, queues four
 * server requests and starts the upload service to send them.
 */
package app.challenge.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.contacts.db.ContactsUtil;
import app.update.UploadTask;
import app.challenge.list.ChallengeListAdapter.RowType;
import app.server.request.ContactsRequest;
import app.server.request.DrivingDataRequest;
import app.server.request.MessageRequest;
import app.server.request.RankingRequest;
import app.server.request.ServerRequest;

import com.prinovia.trekken.R;
import com.prinovia.trekken.network.challenge.requests.SendContactListService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;

import org.json.JSONException;

public class HeaderRowItem implements RowItem {
	
	/**
	 * Maps to the notification drawable in the longer constructor. REPAIR has no case and takes
	 * the default repair drawable.
	 */
	public enum BadgeType {
		ADVICE,
		CHECK,
		REPAIR,
		DISCOUNT
	}
	
	public enum HeaderType {
		CHALLENGE_TITLE,
		INVITE_TITLE,
		MESSAGE_TITLE,
		NOTIFICATION
	}
	
	/**
	 * The close button casts this listener to ChallengeFragment.FragmentListener, so notification
	 * rows need a non-null instance of that type.
	 */
	public interface HeaderListener {
		
		void launchAction();
	}
	
	/**
	 * Set only by the notification constructor and used only by the notification buttons; title
	 * rows leave it null.
	 */
	public Activity activity;
	
	public final HeaderType type;
	
	public String message = "";
	
	public int badgeRes = R.drawable.ic_challenge_badge_belt;
	
	public String url;
	
	public HeaderListener listener;
	
	/**
	 * For title rows. activity, url and listener stay null, and badgeRes keeps its default.
	 */
	public HeaderRowItem(HeaderType type) {
		this.type= type;
	}

	@Override
	public int getViewType() {
		switch (type) {
			case NOTIFICATION: return RowType.HEADER_NOTIFICATION.ordinal();
			case INVITE_TITLE: return RowType.HEADER_ITEM_INVITE_TITLE.ordinal();
			case CHALLENGE_TITLE: return RowType.HEADER_ITEM_CHALLENGE_TITLE.ordinal();
			case MESSAGE_TITLE: return RowType.HEADER_ITEM_MESSAGE_TITLE.ordinal();
		}
		// All four HeaderType values return above. This line exists because the compiler does not
		// treat an enum switch as exhaustive.
		return RowType.HEADER_ITEM_INVITE_TITLE.ordinal();
	}
	
	/**
	 * Always makes a NOTIFICATION row, whatever the badge type.
	 */
	public HeaderRowItem(Activity activity, String message, BadgeType badgeType, String url, HeaderListener listener) {
		this.activity = activity;
		this.type = HeaderType.NOTIFICATION;
		this.message = message;
		this.url = url;
		this.listener = listener;
		
		switch (badgeType) {
			case ADVICE: this.badgeRes = R.drawable.ic_challenge_badge_belt; break;
			case CHECK: this.badgeRes = R.drawable.ic_challenge_badge_list_form; break;
			case DISCOUNT: this.badgeRes = R.drawable.ic_challenge_badge_discount; break;
			default: this.badgeRes = R.drawable.ic_challenge_badge_repair; break;
		}
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;
		
		// A recycled convertView is rebound as it is, so the adapter must pass only views inflated
		// for the same layout.
		if (convertView == null) {
			switch (type) {
				
				case INVITE_TITLE:
				case MESSAGE_TITLE:
				case CHALLENGE_TITLE: view =  inflater.inflate(R.layout.row_challenge_list_section, null); break;
				case NOTIFICATION: view = inflater.inflate(R.layout.row_challenge_list_notification, null); break;
				default: view = inflater.inflate(R.layout.row_challenge_list_section, null); break;
			}
		} else {
			view = convertView;
		}
		
		switch (type) {
			case CHALLENGE_TITLE: {
				
				ImageView refreshButton = (ImageView) view.findViewById(R.id.challenge_current_button_update);
				// The refresh button's background is set to the animated drawable so it can be
				// cast to AnimationDrawable. refreshContacts starts that animation.
				refreshButton.setBackgroundResource(R.drawable.anim_refresh);
				final AnimationDrawable animation = (AnimationDrawable) refreshButton.getBackground();
				
				final Typeface regularFont = Typeface.createFromAsset(
						view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
				
				TextView title = (TextView) view.findViewById(R.id.challenge_section_title);
				// Builds the title as the ranking header followed by the daily label in
				// parentheses.
				title.setText(view.getContext().getString(R.string.message_challenge_header_ranking) + " (" 
				+ view.getContext().getString(R.string.challenge_daily) + ")");
				title.setTypeface(regularFont);
				
				// Captured as final so the click listener can pass the row to refreshContacts.
				final View rowView = view;
				refreshButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshContacts(animation, rowView);
					}
				});
				
			} break;
			case INVITE_TITLE: {
				
				ImageView refreshButton = (ImageView) view.findViewById(R.id.challenge_current_button_update);
				refreshButton.setBackgroundResource(R.drawable.anim_refresh);
				final AnimationDrawable animation = (AnimationDrawable) refreshButton.getBackground();
				
				final Typeface regularFont = Typeface.createFromAsset(
						view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
				
				TextView title = (TextView) view.findViewById(R.id.challenge_section_title);
				title.setText(view.getContext().getString(R.string.message_challenge_header_friends));
				title.setTypeface(regularFont);
				
				final View rowView = view;
				refreshButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {			
						refreshContacts(animation, rowView);
					}
				});
				
			} break;
			// The messages header shares the section layout but has no refresh action. INVISIBLE
			// keeps the button's space.
			case MESSAGE_TITLE: {
				
				((ImageView) view.findViewById(R.id.challenge_current_button_update)).setVisibility(View.INVISIBLE);
				
				final Typeface regularFont = Typeface.createFromAsset(
						view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
				
				TextView title = (TextView) view.findViewById(R.id.challenge_section_title);
				title.setText(view.getContext().getString(R.string.message_challenge_header_messages));
				title.setTypeface(regularFont);
				
			} break;
			case NOTIFICATION: {
				
				((ImageView) view.findViewById(R.id.notification_pic)).setImageResource(badgeRes);
				
				final Typeface regularFont = Typeface.createFromAsset(
						view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
				
				((TextView) view.findViewById(R.id.notification_title)).setTypeface(regularFont);
				
				ImageView closeButton = (ImageView) view.findViewById(R.id.notification_button_close);
				closeButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Clears both stored push values to empty strings, calling ensureEditor
						// and committing separately for each key.
						AppPreferences prefs = new AppPreferences(activity.getApplicationContext());
						prefs.ensureEditor();
						prefs.editor.putString("pref_challenge_push_message", "");
						prefs.editor.commit();
						prefs.ensureEditor();
						prefs.editor.putString("pref_challenge_push_message_url", "");
						prefs.editor.commit();
							
						// Throws ClassCastException if the listener is another HeaderListener, and
						// NullPointerException if it is null.
						ChallengeFragment.FragmentListener listener = (ChallengeFragment.FragmentListener) HeaderRowItem.this.listener;
						
						// Removes the fragment's myPositionItem from its items and nulls the
						// field, so a second tap removes nothing. The adapter is refreshed only if
						// one exists.
						if (listener.fragment.myPositionItem != null) {
							listener.fragment.items.remove(listener.fragment.myPositionItem);
							listener.fragment.myPositionItem = null;
						}
						if (listener.fragment.adapter != null) {
							listener.fragment.adapter.notifyDataSetChanged();
						}
					}
				});
				
				TextView urlButton = (TextView) view.findViewById(R.id.notification_button_url);
				urlButton.setTypeface(regularFont);
				// A null or empty url hides the whole link layout, and no click handler is set.
				if (url != null && !url.equals("")) {
					urlButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+url));
							activity.startActivity(intent);
						}
					});
				} else {
					((LinearLayout) view.findViewById(R.id.notification_button_url_layout)).setVisibility(View.GONE);
				}
				
				TextView messageView = (TextView) view.findViewById(R.id.notification_message);
				messageView.setText(message);
				messageView.setTypeface(regularFont);
				
			} break;
				default: break;
		}
		
		return view;
	}
	
	/**
	 * Starts the contact-list service, queues contacts, messages, driving-data and ranking
	 * requests in that order, starts the upload service and then the refresh animation.
	 */
	public final void refreshContacts(final AnimationDrawable animation, View rowView) {
		ServerRequest request;
		// The contact-list service is started unconditionally here, then started again when
		// ContactsUtil reports the contacts changed.
		Intent sendIntent = new Intent(rowView.getContext(), SendContactListService.class);
		rowView.getContext().startService(sendIntent);
		
		try {
			if (ContactsUtil.isContactsChanged(rowView.getContext())) {
				sendIntent = new Intent(rowView.getContext(), SendContactListService.class);
				rowView.getContext().startService(sendIntent);
			}
			ContactsRequest contactsRequest = new ContactsRequest(rowView.getContext());
			// Each queue entry is tagged with Class.toString, which is "class " followed by the
			// request's full class name.
			UploadTask.queueUpload(rowView.getContext(), ContactsRequest.class.toString(), contactsRequest.getBody(), 0, false);
			request = new MessageRequest(rowView.getContext());
			UploadTask.queueUpload(rowView.getContext(), MessageRequest.class.toString(), request.getBody(), 0, false);
			request = new DrivingDataRequest(rowView.getContext());
			UploadTask.queueUpload(rowView.getContext(), DrivingDataRequest.class.toString(), request.getBody(), 0, false);
			request = new RankingRequest(rowView.getContext());
			UploadTask.queueUpload(rowView.getContext(), RankingRequest.class.toString(), request.getBody(), 0, false);
			
			// Started after all four entries are queued so it can send them together.
			Intent intent = new Intent(rowView.getContext(), UploadChallengeService.class);
			rowView.getContext().startService(intent);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}

		// The animation starts on both success and failure; nothing in this class stops it.
		animation.start();
	}
}
