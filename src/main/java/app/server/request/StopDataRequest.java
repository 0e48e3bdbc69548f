package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop of a trip, sent for users without a fleet login (TripNotifier.saveTripEvent).
 */
public class StopDataRequest extends ServerRequest {

	public StopDataRequest(Context context, long time, long tripId, double lat, double lon, float accuracy) throws JSONException {
		super(context);

		JSONObject j_data = new JSONObject();
		j_data.put("time", time);
		j_data.put("trip_id", tripId);
		j_data.put("lat", lat);
		j_data.put("lon", lon);
		j_data.put("accuracy", accuracy);

		body = new JSONObject();
		body.put("stop_data", j_data);
		body.put("request", "update_stop_data");
	}

	public StopDataRequest(Context context, String string) {
		super(context);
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
