/*
 * Sends a contact change (block, unblock, add or remove a phone number) to the server and
 * broadcasts a failure for unexpected status codes.
 */
package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.update.BroadcastSender;
import app.challenge.network.JsonRequests;
import app.network.error.NetworkException;
import lombok.SneakyThrows;

public class KeyRequest extends ServerRequest {

	@SneakyThrows
	public KeyRequest(Context context, String body) {
		super(context);

		this.body = new JSONObject(body);

	}

	/**
	 * REFUSE, UNREFUSE and INVALID fall to the default branch and throw JSONException, so only
	 * four actions produce a body.
	 */
	public KeyRequest(Context context, ContactAction option, String phone) throws JSONException {
		super(context);

		switch (option) {
		case BLOCK:
			body = JsonRequests.blockContactRequest(true, phone);
			break;
		case UNBLOCK:
			body = JsonRequests.blockContactRequest(false, phone);
			break;
		case REMOVE:
			body = JsonRequests.addContactRequest(false, phone);
			break;
		case ADD: // Add contact
			body = JsonRequests.addContactRequest(true, phone);
			break;
		default:
			throw new JSONException("Invalid Option");
		}

	}

	public int submit() throws JSONException, NetworkException {

		url = "https://server.example/door/in/requests";
		int result = send();

		// A 404 sends no failure broadcast, just like 200, but the raw code is still returned, so
		// callers see 404.
		switch (result) {
		case 200:
		case 404:
			break;
		default:
			BroadcastSender.broadcastFailure("KEY_FAILED",
					getErrorMessage(result), context);
			break;
		}

		return result;
	}
}
