/*
 * Wraps a name and a message in a JSON payload shaped as {"data": {"name", "message"}} and keeps
 * the caller's Context next to it.
 */
package app.server.messages;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRequest {

	public JSONObject payload = null;
	public Context context = null;


	public MessageRequest(Context context, String name, String message) throws JSONException {

		this.context = context;
		JSONObject data = new JSONObject();
		data.put("name", name);
		data.put("message", message);

		JSONObject json = new JSONObject();
		json.put("data", data);

		payload = json;
	}

}
