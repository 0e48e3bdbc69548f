/*
 * Holds the data for one contact row of the challenge list and builds that row's view in one of
 * four layouts, chosen by rowType: an invite row, an unread-message row, a position row, or the
 * default challenge row. The list owner fills the public fields through the setters, sets rowType,
 * and then calls getViewType and getView. The row's click listeners read those same fields when
 * tapped. A tap can open the contact's timeline fragment, share an invite and mark the contact
 * invited in the local database, show a ranking dialog, or queue a block or unblock request and
 * start the upload service.
 */
package app.challenge.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.update.UploadTask;
import app.challenge.current.ChallengeCurrentFragment;
import app.challenge.dialog.RankingDialog;
import app.contacts.db.ContactDao;
import app.score.TripScore;
import app.server.request.ContactAction;
import app.server.request.KeyRequest;
import app.server.request.ServerRequest;

import com.prinovia.trekken.R;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;

import org.json.JSONException;

public class ChallengeRowItem implements RowItem {
	
	/**
	 * CHALLENGE, INVITE, POSITION and MESSAGE each have a case in getView and getViewType.
	 * CHAMPIONSHIP has none, so getViewType reports the invite type for it and getView draws the
	 * default challenge layout.
	 */
	public enum RowType {
		CHALLENGE, 
		INVITE, 
		POSITION, 
		MESSAGE,
		CHAMPIONSHIP
	}
	
	/**
	 * context builds the block requests, the upload record and the service intent. activity is
	 * used for the fragment manager, for starting the share chooser and as the owner of dialogs.
	 */
	public Context context;
	public Activity activity;
	
	public String name = "";
	
	public String contactKey = "";
	
	public String phone = "";
	
	public long contactId = 0;
	
	/**
	 * score, rank and progress are passed together to TripScore.getCarDrawable to pick the car
	 * image. progress also decides whether a challenge row shows its ranking or "--".
	 */
	public float score = 0;
	
	/**
	 * Shown truncated to a whole number by an int cast, so 12.9 displays as "12".
	 */
	public float points;
	
	public float progress = 0;
	
	public int rank = 1;
	
	/**
	 * ranking is the number displayed in position and challenge rows and the value handed to
	 * RankingDialog. rank only feeds the car image.
	 */
	public int ranking = 1;
	
	/**
	 * Only position rows use this count, split into thirds to pick the badge.
	 */
	public int totalCount;
	
	/**
	 * Flipped by the block dialog, and only after the request has been queued. While true,
	 * timelineOpener ignores taps.
	 */
	public boolean blocked = false;
	
	public boolean invited = false;
	
	public boolean active = false;
	
	/**
	 * When true, the invite toggle starts checked. When false, the toggle keeps the state set by
	 * the layout.
	 */
	public boolean invitePending = false;
	
	/**
	 * Read by divisibility: a nonzero multiple of 7 shows the badge, of 3 the bronca image, and of
	 * 5 the message image.
	 */
	public int messageFlags;
	
	public RowType rowType;
	
	/** Opens the contact's timeline from a message or ranking row. */
	public final View.OnClickListener timelineOpener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Tapping a blocked contact does nothing, so blocked contacts never open a timeline.
			if (!blocked) {
				Fragment fragment = new ChallengeCurrentFragment();
				Bundle args = new Bundle();
		        // The timeline fragment reads the contact from the "contact_id" argument.
		        args.putLong("contact_id", contactId);
				fragment.setArguments(args);
				// Replacing the content frame and adding the transaction to the back stack lets
				// Back return to the list.
				activity.getFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fragment).addToBackStack("timeline").commit();
			}
		}
	};
	
	public ChallengeRowItem(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setContactKey(String key) {
		this.contactKey = key;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setInvited(boolean invited) {
		this.invited = invited;
	}
	
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	
	public void setInvitePending(boolean pending) {
		this.invitePending = pending;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setMessageFlags(int flags) {
		this.messageFlags = flags;
	}
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public void setTotalCount(int count) {
		this.totalCount = count;
	}
	
	public void setScore(float score) {
		this.score = score;
	}
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public void setPoints(float points) {
		this.points = points;
	}
	
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
	
	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	public void setRowType(RowType rowType) {
		this.rowType = rowType;
	}

	@Override
	public int getViewType() {
		// setRowType must be called before the adapter asks for the type, because switching on a
		// null enum throws NullPointerException.
		switch (rowType) {
		case INVITE: return ChallengeListAdapter.RowType.LIST_ITEM_INVITE.ordinal();
		case CHALLENGE: return ChallengeListAdapter.RowType.LIST_ITEM_CHALLENGE.ordinal();
		case MESSAGE: return ChallengeListAdapter.RowType.LIST_ITEM_MESSAGE.ordinal();
		case POSITION: return ChallengeListAdapter.RowType.LIST_ITEM_POSITION.ordinal();
		}
		// Reached for CHAMPIONSHIP, since the four cases above return directly.
		return ChallengeListAdapter.RowType.LIST_ITEM_INVITE.ordinal();
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		View view;
		switch (rowType) {
			case INVITE: {
				// Each call inflates a fresh view and loads the font from assets again;
				// convertView is never reused.
				view = inflater.inflate(R.layout.row_challenge_list_invite, null);
				
			     /* Fonts */
			    final Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
			    
			    /* Text views */
			    TextView textName = (TextView) view.findViewById(R.id.challenge_row_edit_name);
			    textName.setTypeface(font);
			    textName.setText(name);
			    
			    /* Button */
			    final ToggleButton button = (ToggleButton) view.findViewById(R.id.challenge_row_button_toggle);
			    if (invitePending) {
			    	button.setChecked(true);
			    }
			    button.setOnClickListener(new View.OnClickListener(){
					@Override
				    public void onClick (View view) {
				    	
				    	Intent it = new Intent();  
				    	it.setAction(Intent.ACTION_SEND);
				    	// The shared text is the invite message, a newline and the install URL.
				    	// The phone number goes into three separate extras.
				    	it.putExtra(Intent.EXTRA_TEXT, view.getContext().getString(R.string.message_challenge_invite_friends) + "\n" + view.getContext().getString(R.string.url_install_trekken_app));
			    		it.putExtra(Intent.EXTRA_PHONE_NUMBER, phone);
			    		it.putExtra(Intent.EXTRA_TITLE, phone);
			    		it.putExtra("address", phone);
				    	// FLAG_ACTIVITY_NEW_TASK is set on the inner intent that the chooser
				    	// forwards.
				    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	it.setType("text/plain");
				    	activity.startActivity(Intent.createChooser(it, view.getContext().getString(R.string.txt_share)));
				    	// The toggle is checked and the invited flag is stored as soon as the
				    	// chooser opens, whether or not the user actually sends anything.
				    	button.setChecked(true);
				    	
				    	/* Open db */
				    	ContactDao contactDao = new ContactDao(view.getContext());
					    contactDao.openWritable();
					    // A SQLException is only printed; the toggle stays checked even though the
					    // flag was not saved.
					    try {	    	  
				    		contactDao.setInvited(contactKey, true);
				    	} catch (SQLException sqle) {
				    		sqle.printStackTrace();
						} finally {
							// Closes the DAO and then its database in finally, so both are
							// released on success and on failure.
							contactDao.close();
							contactDao.database.close();
						}
				    }
			    });

			} break;
		
			case MESSAGE: {
				view = inflater.inflate(R.layout.row_challenge_list_unread_message, null);
				
			     /* Fonts */
			    final Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
			    
			    /* Text views */
			    TextView textName = (TextView) view.findViewById(R.id.challenge_row_message_edit_name);
			    textName.setTypeface(font);
			    
			    /* Images */
			    ImageView imageCar = (ImageView) view.findViewById(R.id.challenge_row_message_list_pic_profile);
			    ImageView imageBadge = (ImageView) view.findViewById(R.id.challenge_row_message_list_badge);
			    ImageView imageBronca = (ImageView) view.findViewById(R.id.challenge_row_message_list_bronca);
			    ImageView imageMessage = (ImageView) view.findViewById(R.id.challenge_row_message_list_msg);
			    // Example: flags 15 are divisible by 3 and 5 but not 7, so the badge goes GONE and
			    // the bronca and message images stay. Flags 0 or 2 match none and take the first
			    // branch, where all three icons turn INVISIBLE and keep their space.
			    if (!(messageFlags != 0 && messageFlags % 7 == 0) && !(messageFlags != 0 && messageFlags % 3 == 0) && !(messageFlags != 0 && messageFlags % 5 == 0)) {
			    	imageMessage.setVisibility(View.INVISIBLE);
			    	imageBadge.setVisibility(View.INVISIBLE);
			    	imageBronca.setVisibility(View.INVISIBLE);
			    } else {
					// Inside this branch, icons that do not match use GONE, so the remaining icons
					// close up.
					if (!(messageFlags != 0 && messageFlags % 7 == 0)) {
				    	imageBadge.setVisibility(View.GONE);
				    }
				    if (!(messageFlags != 0 && messageFlags % 3 == 0)) {
				    	imageBronca.setVisibility(View.GONE);
				    }
				    if (!(messageFlags != 0 && messageFlags % 5 == 0)) {
				    	imageMessage.setVisibility(View.GONE);
				    }
				}
			    
			    /* List item */
			    LinearLayout message = (LinearLayout) view.findViewById(R.id.challenge_row_message);
			    message.setOnClickListener(timelineOpener);
			    
			    textName.setText(name);
			    imageCar.setImageResource(TripScore.getCarDrawable(rank, score, progress));

			} break;
			
			case POSITION: {
				view = inflater.inflate(R.layout.row_challenge_list_position, null);
				
			     /* Fonts */
			    final Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
			    
			    /* Text views */
			    TextView textName = (TextView) view.findViewById(R.id.challenge_row_position_name);
			    textName.setTypeface(font);
			    TextView textValueRanking = (TextView) view.findViewById(R.id.challenge_row_position_value_ranking);
			    textValueRanking.setTypeface(font);
			    textValueRanking.setText(String.valueOf(ranking));
			    TextView points = (TextView) view.findViewById(R.id.challenge_row_position_points);
			    points.setTypeface(font);
			    // The int cast drops the fraction, so 7.8 points shows as "7".
			    points.setText(String.valueOf((int)this.points));
			    
			    int myRank = ranking;
			    ImageView imageBadge = (ImageView) view.findViewById(R.id.challenge_row_list_pic_position_badge);
			    // Uses integer thirds. With totalCount 10, 10/3 is 3 and 3*2 is 6, so ranks 1–3
			    // get the better badge, 4–6 regular, and 7 and up poor. With totalCount 0, every
			    // ranking of 1 or more gets poor.
			    if (myRank <= totalCount / 3) {
			    	imageBadge.setImageResource(R.drawable.ic_challenge_badge_better);
			    } else if (myRank <= totalCount / 3 * 2 ) {
			    	imageBadge.setImageResource(R.drawable.ic_challenge_badge_regular);
			    } else {
			    	imageBadge.setImageResource(R.drawable.ic_challenge_badge_poor);
	             }
			    
			    ImageView image = (ImageView) view.findViewById(R.id.challenge_row_list_pic_position_profile);
			    image.setImageResource(TripScore.getCarDrawable(rank, score, progress));
			    
			    LinearLayout position = (LinearLayout) view.findViewById(R.id.challenge_row_position);
			    position.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The dialog receives the displayed ranking, not rank.
						Dialog dialog = RankingDialog.createRankingDialog(activity, ranking);					    		
						dialog.show();
					}
				});
			    
			    textName.setText(name);
			    
			} break;
			
			// Any rowType without its own case, including CHAMPIONSHIP, is drawn with this layout.
			case CHALLENGE:
			default: {
				
				view = inflater.inflate(R.layout.row_challenge_list, null);
			
			    /* Fonts */
			    final Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");
			    
			    /* Text views */
			    TextView textName = (TextView) view.findViewById(R.id.challenge_row_edit_name);
			    textName.setTypeface(font);
			    TextView textValueRanking = (TextView) view.findViewById(R.id.challenge_row_value_ranking);
			    textValueRanking.setTypeface(font);
			    
			    /* Images */
			    ImageView image = (ImageView) view.findViewById(R.id.challenge_row_list_pic_profile);
			    
			    /* Points */
			    TextView points = (TextView) view.findViewById(R.id.challenge_row_points);
			    points.setTypeface(font);
			    points.setText(String.valueOf((int)this.points));
			    
			    /* Buttons */
			    final ToggleButton button = (ToggleButton) view.findViewById(R.id.challenge_row_button_toggle);	    
			    final LinearLayout row = (LinearLayout) view.findViewById(R.id.challenge_row);
			    row.setOnClickListener(timelineOpener);
			    
			    /* Text */
			    textName.setText(name);
			    
			    /* Set state.*/
			    button.setChecked(true);
			    // The toggle starts checked, so it ends checked and enabled only for an active,
			    // uninvited, unblocked contact. Checked therefore means "not blocked". Invited or
			    // inactive contacts get a disabled toggle; blocked ones stay enabled but
			    // unchecked.
			    if (invited || !active) {
			    	button.setEnabled(false);
			    }
			    if (blocked || invited || !active) {
			    	button.setChecked(false);
			    }
			    
			    /* If button is enabled, set its value with ranking. */
			    if (button.isEnabled()) {
				    // A progress of zero shows "--" instead of a rank. When the toggle is
				    // disabled, the ranking text keeps the layout's value.
				    if (progress > 0) {
				    	textValueRanking.setText(String.valueOf(ranking));
				    } else {
				    	textValueRanking.setText("--");
				    }
			    }
			    
			    button.setOnClickListener(new View.OnClickListener(){
					@Override
				    public void onClick (View view) {		
						
						// Shadows the outer button with the view that was clicked, looked up by
						// its own id.
						final ToggleButton button = (ToggleButton) view.findViewById(R.id.challenge_row_button_toggle);
						String message;
						
						// The prompt depends on the current blocked value: the block message when
						// unblocked, the unblock message when blocked.
						if (!blocked) {
							message = view.getContext().getString(R.string.message_challenge_block_contact);
						} else {
							message = view.getContext().getString(R.string.message_challenge_unblock_contact);
						}
						
					     /* Build alert dialog */
				        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        // The dialog cannot be cancelled, so one of the two buttons always runs
				        // and leaves the toggle consistent with blocked.
				        builder.setCancelable(false);
				        builder.setTitle(R.string.message_attention);
				        builder.setMessage(message);
				        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {

								try {
									
									ServerRequest request;
									if (!blocked) {
										request = new KeyRequest(context, ContactAction.BLOCK, contactKey);
									} else {
										request = new KeyRequest(context, ContactAction.UNBLOCK, contactKey);
									}
									// The request body is stored as an upload record, and the
									// service started next sends it.
									UploadTask.insertRecord(context, KeyRequest.class.toString(), request.getBody(), 0);
									Intent intent = new Intent(context, UploadChallengeService.class);
									context.startService(intent);
									// The flip happens only after the record is stored. An
									// exception above skips it, so blocked keeps its old value.
									blocked = !blocked;

								} catch (JSONException | SQLException e) {
									e.printStackTrace();
									// The toggle already flipped itself on tap. Setting it to
									// !blocked restores "checked means not blocked" using the
									// unchanged value.
									button.setChecked(!blocked);
								}
							}
				        });
				        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener(){			    
		        	        public void onClick(DialogInterface dialog, int id){
		        	        	// Cancelling reverts the toggle the same way and changes nothing
		        	        	// else.
		        	        	button.setChecked(!blocked);
		        	        	dialog.dismiss();
		        	        }   
		        	    });  

			            builder.create();    
				        builder.show();
				    }
			    });
				
				// The car image is set last, using the same rank, score and progress inputs as the
				// other row types.
				image.setImageResource(TripScore.getCarDrawable(rank, score, progress));
			}
			
			break;
		}
		
	    return view;
	}
}
