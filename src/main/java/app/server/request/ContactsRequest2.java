package app.server.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.update.BroadcastSender;
import app.network.error.NetworkException;

public class ContactsRequest2 extends ServerRequest {
	
	public ContactsRequest2(Context context, String[] contactsData) throws JSONException {
		super(context);
		
		JSONArray contacts = new JSONArray();
		for(String contact : contactsData) {
			contacts.put(contact);
		}
		
		JSONObject data = new JSONObject();
		data.put("contacts", contacts);
		data.put("request", "contact");
		body = data;
		
	}
	
	public int sendContacts() throws JSONException, NetworkException {
		this.url = "http://challenge.service.example/door/in/requests";
		int errorCode = send();
		if(errorCode == 200) {
			BroadcastSender.broadcastFinish("KEY_UPDATE_GUI", context);
		} else {
			BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(errorCode), context);
		}
		
		return errorCode;
	}

	public ContactsRequest2(Context ctx, String string) {
		super(ctx);
		try {
			body = new JSONObject(string);
		} catch (JSONException e) {
			throw rethrow(e);
		}
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	
}
