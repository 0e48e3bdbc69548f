/*
 * Builds the body of a "message" request, with the sender, recipient, type, text and id under
 * "message_data". It also maps message type names to integer codes. A second constructor restores
 * a body from saved JSON text.
 */
package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRequest2 extends ServerRequest {

	public MessageRequest2 (Context context, long id, String to, String from,
			String type, String message) throws JSONException {
		super(context);

		// The timestamp records when the request object was built, not when it is sent.
		final long time = System.currentTimeMillis();

		JSONObject j_data = new JSONObject();

		j_data.put("to", to);
		j_data.put("from", from);
		j_data.put("data", message);
		j_data.put("type", type);
		j_data.put("message_id", id);
		j_data.put("time", time);
		
		JSONObject o = new JSONObject();
		o.put("message_data", j_data);
		o.put("request", "message");
		
		this.body = o;
	}
	
	/**
	 * "message_voice" gives 0, "message_text" gives 1, and any other name gives 2. A null argument
	 * throws NullPointerException from the string switch.
	 */
	public static int messageTypeOf(String mType) {
		int value = 0;
		
		switch (mType) {
			case "message_voice":
				value = 0;
				break;
			case "message_text":
				value = 1;
				break;
			default:
				value = 2;
				break;
		}
		return value;
	}

	/**
	 * Malformed JSON text escapes as an undeclared JSONException.
	 */
	public MessageRequest2 (final Context context, final String body) {
		super(context);
		try {
			this.body = new JSONObject(body);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows the given exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
