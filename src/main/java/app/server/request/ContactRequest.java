package app.server.request;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.update.BroadcastSender;
import app.challenge.network.JsonRequests;
import app.contacts.db.ContactDao;
import app.contacts.db.ContactsUtil;
import app.network.error.NetworkException;
import lombok.SneakyThrows;

public class ContactRequest extends ServerRequest {

	@SneakyThrows
	public ContactRequest(Context context, String body) {
		super(context);

		this.body = new JSONObject(body);
	}

	/**
	 * Unlike KeyRequest, this accepts REFUSE and UNREFUSE. Only INVALID throws.
	 */
	public ContactRequest(Context context, ContactAction i) throws JSONException {
		super(context);
		body = new JSONObject();

		switch (i) {
		case BLOCK:
			body.put("request", "return_block_contact");
			break;
		case UNBLOCK:
			body.put("request", "return_unblock_contact");
			break;
		case REMOVE: // remove contact
			body.put("request", "return_remove_contact");
			break;
		case ADD:
			body.put("request", "return_add_contact");
			break;
		case REFUSE:
			body.put("request", "return_refuse_contact");
			break;
		case UNREFUSE:
			body.put("request", "return_unrefuse_contact");
			break;
		default:
			throw new JSONException("Invalid Option");
		}
	}

	@Override
	public String getBody() {
		return body.toString();
	}

	@Override
	public int submit() throws NetworkException {
		url = "https://server.example/door/out/requests";
		boolean loopAgain;
		int result = 0;
		try {
			// Each 200 reply carries one contact change. Requests repeat while JsonRequests.isEof
			// returns true.
			do {
				result = send();

				if (result == 200) {

					loopAgain = JsonRequests.isEof(response);

					String sourcV = response.getString("contact");
					String request = response.getString("request");
					// Reply request names lack the return_ prefix used in the body. An
					// unrecognised name leaves the contact store untouched.
					boolean blockContact = request.equals("block_contact");
					boolean refuseContact = request.equals("refuse_contact");
					boolean unblockContact = request.equals("unblock_contact");
					boolean unrefuseContact = request.equals("unrefuse_contact");
					boolean addContact = request.equals("add_contact");
					boolean removeContact = request.equals("remove_contact");


					ContactDao contactDao = new ContactDao(context);
					contactDao.openWritable();

					if (blockContact)
						contactDao.setBlocked(sourcV, true);
					else if (unblockContact)
						contactDao.setBlocked(sourcV, false);
					else if (refuseContact)
						contactDao.setRefused(sourcV, true);
					else if (unrefuseContact)
						contactDao.setRefused(sourcV, false);
					else if (removeContact)
						contactDao.deleteByPhone(sourcV);
					else if (addContact) {

						// For add_contact the row is only looked up; nothing is written.
						contactDao.queryByPhone(sourcV).moveToFirst();
					}

					contactDao.close();
					contactDao.database.close();
				} else {
					loopAgain = false;
				}
			} while (loopAgain);

			// The hash is recomputed after the loop, also when the last code was an error, but not
			// after a JSON or SQL exception.
			AppPreferences appPreferences = new AppPreferences(context);
			appPreferences.setChallengeContactsHash(ContactsUtil.computeContactsHash(context));

			if(result == 404) result = 200;

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (SQLException e) {
			e.printStackTrace();

		} finally {

			// After an exception, result still holds the last send code, so a 200 reply that
			// failed to parse still broadcasts KEY_UPDATE_GUI.
			switch (result) {
			case 200:
			case 404:
				BroadcastSender.broadcastFinish("KEY_UPDATE_GUI", context);
				break;
			default:
				BroadcastSender.broadcastFailure("KEY_FAILED",
						getErrorMessage(result), context);
				break;
			}
		}

		return result;
	}
}
