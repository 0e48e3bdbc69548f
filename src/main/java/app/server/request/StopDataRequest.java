package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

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

	@SneakyThrows
	public StopDataRequest(Context context, String string) {
		super(context);
		body = new JSONObject(string);
	}
}
