/*
 * Fetches pushed chat messages from the server, sending again while responses carry the EOF flag,
 * and stores each message locally. A message from the user's own phone number is an
 * acknowledgement; it only marks the stored message as acknowledged in TimelineDb. Any other
 * message is matched by sender phone in ContactDao. For a known contact, the code updates the
 * unread count and interaction counter, inserts the message into the timeline and shows a
 * new-message notification. Voice messages are also spoken when a TextToSpeech was supplied.
 * Messages from unknown senders are dropped.
 */
package app.server.request;

import android.content.Context;
import android.database.Cursor;
import android.speech.tts.TextToSpeech;

import com.prinovia.trekken.R;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;
import app.update.BroadcastSender;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;
import app.network.error.NetworkException;
import app.notification.ChallengeNotifier;

public class MessageRequest extends ServerRequest {
	/**
	 * Only the three-argument constructor sets this; while it is null, voice messages are stored
	 * and notified but not spoken.
	 */
	public TextToSpeech textToSpeech = null;
	
	public MessageRequest(Context ctx) throws JSONException {
		super(ctx);
		body = new JSONObject();
		body.put("request", "return_message");
	}
	
	public MessageRequest(Context ctx, String json, TextToSpeech tts) {
		super(ctx);
		try {
			body = new JSONObject(json);
			textToSpeech = tts;
		} catch(JSONException e)  {
			// passed on to the caller without being declared
			throw rethrow(e);
		}
	}
	
	/**
	 * Joins string resources with single spaces: with startWithFriend the name leads, as name,
	 * sendto, an, argue; otherwise the text starts with the you resource and ends with the to
	 * resource and then the name.
	 */
	public static String buildMessageText(Context context, boolean startWithFriend, String name) {
		StringBuilder sb = null;
		String smsText = null;
		if(startWithFriend) {
			sb = new StringBuilder(name).append(" ").append(context.getString(R.string.txt_sendto)).append(" ").append(context.getString(R.string.txt_an))
			.append(" ").append(context.getString(R.string.txt_argue));
			smsText = sb.toString();
		} else {
			smsText = context.getString(R.string.txt_you) + " " + context.getString(R.string.txt_sendto) + " " + context.getString(R.string.txt_an) + " " + context.getString(R.string.txt_argue) + " " + context.getString(R.string.txt_to) + " " + name;
		}
		return smsText;
	}

	@Override
	public int submit() throws NetworkException {

		url = "https://gateway.example/door/out/requests";
		boolean ok = false;
		boolean eof;
		int responseCode = 0;
		
		try {
			// the request is repeated while isEof flags the response
			do {
				eof = false;
				responseCode = send();
				if(responseCode == 200) {
					ok = true;
					
					eof = JsonRequests.isEof(response);
								
					// check if has field necessary to transaction
					// throw exception if not
					JsonRequests.checkMessageData(response);
					
					// if all is well, let's process the data
					JSONObject data = response.getJSONObject("message_data");
					
					AppPreferences prefs = new AppPreferences(context);
					// equals is called on this value, so the stored number must be non-null;
					// otherwise a NullPointerException is thrown that no handler below catches.
					String myPhoneNumber = prefs.getChallengePhoneNumber();	// own phone number
					
					if(myPhoneNumber.equals(data.getString("from"))) { // means that the push send by server is an ACK of an own message
						long messageId = data.getLong("message_id");
						// update db
						TimelineDb db = new TimelineDb(context);
						db.open();
						db.setMessageAck(messageId);
						db.close();
						db.database.close();
					} else { // message from another user

						String message = data.getString("data");
						
						// first, check if contact already exist
						long _id = 0;
						String contactName = "";
						float score = 0;
						int photoId = 0;
						int unreadMessage = 0;

						ContactDao dao = new ContactDao(context);
						dao.openReadable();
						Cursor result = dao.queryByPhone(data.getString("from"));
						// Only the first row is used; an empty cursor means the sender is not a
						// known contact.
						if(result.moveToFirst()) {
							int index_id = result.getColumnIndexOrThrow("_id");
							int index_name = result.getColumnIndexOrThrow("name");
							int index_avatar = result.getColumnIndexOrThrow("avatar");
							int index_last_score = result.getColumnIndexOrThrow("last_score");
							int index_unread_message = result.getColumnIndexOrThrow("unread_message");
							_id = result.getLong(index_id);
							contactName = result.getString(index_name);
							photoId = result.getInt(index_avatar);
							score = result.getFloat(index_last_score);
							unreadMessage = result.getInt(index_unread_message);
							// The cursor is closed before the writes below, and the contact DAO is
							// closed before TimelineDb is opened, so this branch never holds both
							// stores open together.
							result.close();
							dao.updateUnreadCount(_id, MessageRequest2.messageTypeOf(data.getString("type")), unreadMessage);
							dao.incrementInteractions(_id);
							dao.close();
							dao.database.close();
						
							TimelineDb db = new TimelineDb(context);
							db.open();
							// The inserted row uses the sender's last_score and avatar read from
							// the cursor, and the time sent by the server.
							db.insertMessage(_id,
									MessageRequest2.messageTypeOf(data.getString("type")), 
									message, 
									1, 
									true, 
									score,
									photoId, 
									data.getLong("time")
							);
							db.close();
							db.database.close();
							ChallengeNotifier cn = new ChallengeNotifier(context);
							cn.notifyNewMessages();
							
							if(	"message_voice".equals(data.getString("type"))) {
								if(textToSpeech != null) {
									// QUEUE_FLUSH drops any speech still queued, so a new voice
									// message cuts off the previous one.
									textToSpeech.speak(buildMessageText(context, true, contactName), TextToSpeech.QUEUE_FLUSH, null);
								}
							} 
						} else {
							result.close();
							dao.close();
							dao.database.close();
						}
					}
				}
			} while (eof);
			// A 404 is returned as 200, so the finally block sends no failure broadcast.
			if (responseCode == 404) {
				responseCode = 200;
			}
		} catch (JSONException e) {
			// Resets both values so the finally block broadcasts a failure with the error message
			// for code 0, and submit returns 0.
			e.printStackTrace();
			ok = false;
			responseCode = 0;
		} catch (SQLException e) { 
			e.printStackTrace();
			ok = false;
			responseCode = 0;
		} finally {
			if (ok) {
				BroadcastSender.broadcastFinish("KEY_UPDATE_GUI",context);			
			} else {
				if (responseCode != 200) {
					BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(responseCode),context);
				}
			}
		}
		return responseCode;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
