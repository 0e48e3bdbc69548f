/*
 * Requests the contacts list from the server, sending again while each 200 response carries the
 * EOF flag, and applies every page to the local contact store. ContactDao receives each page's
 * contact strings. It reports which invited entries are newly confirmed and which are blocked.
 * Blocked entries are queued as BLOCK key uploads, and confirmed invitees earn challenge balance
 * and a notification. When the loop ends without an exception, the contacts hash, count and
 * refresh time are saved to preferences, and the finally block sends a finish or failure
 * broadcast.
 */
package app.server.request;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;
import app.update.BroadcastSender;
import app.update.UploadTask;
import app.contacts.db.ContactDao;
import app.contacts.db.ContactsUtil;
import app.network.error.NetworkException;
import app.notification.ChallengeNotifier;

public class ContactsRequest extends ServerRequest {
	
	public ContactsRequest(Context ctx) throws JSONException {
		super(ctx);
		body = new JSONObject();
		body.put("request", "return_contact");
	}
	
	/**
	 * Rebuilds a request from a stored JSON body; malformed JSON leaves as a JSONException through
	 * rethrow, even though the constructor declares none.
	 */
	public ContactsRequest(Context ctx, String json) {
		super(ctx);
		try {
			body = new JSONObject(json);
		} catch(JSONException e)  {
			// passed on to the caller without being declared
			throw rethrow(e);
		}
	}
	
	@Override
	public String getBody() {
		return body.toString();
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

					// if all is well, let's process the data
					JSONArray contacts = response.getJSONArray("contacts");
					if (contacts!=null && contacts.length() > 0) {
						String [] contactList = new String [contacts.length()];
						for(int i=0;i<contacts.length();i++) {
							contactList[i] = contacts.getString(i);
						}
						ContactDao dao = new ContactDao(context);
						String [] invitees;
						String [] blocked;
						try {
							dao.openReadable();
							// Invitees are read before markContactsOk runs, so this query still
							// sees the contacts that are not yet marked ok.
							invitees = dao.getInvitedNotOk(contactList);
							dao.openWritable();
							blocked = dao.markContactsOk(contactList);
						} finally {
							dao.close();
							if (dao.database != null) {
								dao.database.close();
							}
						}
						
						if (blocked != null) {
							for(int i=0; i < blocked.length; i++) {
								ServerRequest request = new KeyRequest(context,ContactAction.BLOCK, blocked[i]);
								UploadTask.insertRecord(context, KeyRequest.class.toString(), request.getBody(), 0);
							}
						}
						
						if(invitees != null && invitees.length > 0) {
							// Each confirmed invitee is worth 100, so three invitees add 300; the
							// long literal keeps the product in long arithmetic.
							long invitesPayment = invitees.length * 100L;
							AppPreferences prefs = new AppPreferences(context);
							prefs.addChallengeBalanceTreks(invitesPayment);
							ChallengeNotifier cn = new ChallengeNotifier(context);
							cn.notifyFriendsInvited(invitees);
						}
					}
				}
			} while (eof);
			AppPreferences prefs = new AppPreferences(context);
			prefs.setChallengeContactsHash(ContactsUtil.computeContactsHash(context));
			prefs.setChallengeContactsSize(ContactsUtil.contactCount);
			prefs.setChallengeContactLastRefresh(System.currentTimeMillis());
			// Reporting a 404 as 200 keeps the finally block from broadcasting a failure; if no
			// page succeeded, ok stays false, so no finish broadcast fires either.
			if (responseCode == 404) {
				responseCode = 200;
			}
		} catch (JSONException e) {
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
