/*
 * Builds JSON position reports nested under a "data" key and posts them to the position endpoint
 * through RequestSender. Three constructors build a report from raw readings and differ in their
 * stop and save flags and in which extra ids they add. A fourth takes an already serialized
 * report, checks it and stamps it. isSave reads the save flag back. send posts the payload with
 * the token that RequestSender.init loads from preferences.
 */
package app.server.messages;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.error.NetworkException;

public class PositionReport {

	public JSONObject payload = null;
	public Context context = null;

	/**
	 * Moving report: stop is false, save is true and the path id is included, with no stop_time.
	 */
	public PositionReport(Context context, double latitude, double longitude, double altitude, float accuracy, float bearing, float speed, long date,
			String area, int path, float od, float score, float max_speed, boolean battery_low, boolean gps_status) throws JSONException {

		this.context = context;
		JSONObject data = new JSONObject();
		data.put("latitude", latitude);
		data.put("longitude", longitude);
		// A negative altitude, accuracy, bearing or speed counts as unknown and its key is left
		// out, so -1 drops the field while 0 is still sent.
		if (altitude >= 0) {data.put("altitude", altitude);}
		if (accuracy >= 0) {data.put("accuracy", accuracy);}
		if (bearing >= 0) {data.put("bearing", bearing);}
		if (speed >= 0) {data.put("speed", speed);}
		data.put("time", date);
		data.put("stop", false);
		data.put("save", true);
		data.put("path", path);
		data.put("battery_low", battery_low);
		data.put("gps_status", gps_status);
		data.put("odometer", od);
		data.put("score", score);
		data.put("max_speed", max_speed);
		data.put("area", area);

		JSONObject json = new JSONObject();
		json.put("data", data);

		payload = json;
	}
	
	
	/**
	 * Stop report without a path: stop is true, stop_time is added and save is false, so isSave
	 * returns false for it.
	 */
	public PositionReport(Context context, double latitude, double longitude, double altitude, float accuracy, float bearing, float speed, long date, long stop_time,
			String area, float od, float score, float max_speed, boolean battery_low, boolean gps_status) throws JSONException {

		this.context = context;
		JSONObject data = new JSONObject();
		data.put("latitude", latitude);
		data.put("longitude", longitude);
		if (altitude >= 0) {data.put("altitude", altitude);}
		if (accuracy >= 0) {data.put("accuracy", accuracy);}
		if (bearing >= 0) {data.put("bearing", bearing);}
		if (speed >= 0) {data.put("speed", speed);}
		data.put("time", date);
		data.put("stop", true);
		data.put("stop_time", stop_time);
		data.put("save", false);
		data.put("battery_low", battery_low);
		data.put("gps_status", gps_status);
		data.put("odometer", od);
		data.put("score", score);
		data.put("max_speed", max_speed);
		data.put("area", area);

		JSONObject json = new JSONObject();
		json.put("data", data);

		payload = json;
	}

	
	/**
	 * Stop report that is also saved: adds stop_time, path, and the task_id and customer_id of the
	 * stop.
	 */
	public PositionReport(Context context, double latitude, double longitude, double altitude, float accuracy, float bearing, float speed, long date, long stop_time,
			String area, int path, float od, float score, float max_speed, boolean battery_low, boolean gps_status, long task, long customer) throws JSONException {

		this.context = context;
		JSONObject data = new JSONObject();
		data.put("latitude", latitude);
		data.put("longitude", longitude);
		if (altitude >= 0) {data.put("altitude", altitude);}
		if (accuracy >= 0) {data.put("accuracy", accuracy);}
		if (bearing >= 0) {data.put("bearing", bearing);}
		if (speed >= 0) {data.put("speed", speed);}
		data.put("time", date);
		data.put("stop", true);
		data.put("stop_time", stop_time);
		data.put("task_id", task);
		data.put("customer_id", customer);
		data.put("save", true);
		data.put("path", path);
		data.put("battery_low", battery_low);
		data.put("gps_status", gps_status);
		data.put("odometer", od);
		data.put("score", score);
		data.put("max_speed", max_speed);
		data.put("area", area);

		JSONObject json = new JSONObject();
		json.put("data", data);

		payload = json;
	}
	
	
	/**
	 * Rebuilds a report from its serialized JSON text p, which must hold a data object with
	 * longitude and time; otherwise a JSONException that carries p is thrown.
	 */
	public PositionReport(Context context, String p, long user_time) throws JSONException {

		this.context = context;
		
		JSONObject json = new JSONObject(p);

		if (json.has("data")) {
			JSONObject data = ((JSONObject) json.get("data"));
	
			if ((data.has("longitude")) && (data.has("time"))) {
				payload = json;
				// time_tag goes on the outer object beside data, not inside it, so user_time
				// travels apart from the reading's own time.
				payload.put("time_tag", user_time);
				
			}
			else throw new JSONException("Missing variables - " + p);
		}
		else throw new JSONException("Missing variables - " + p);
	}
	
	
	/**
	 * A data object with no save key counts as saved, which covers parsed reports that omit the
	 * flag.
	 */
	public boolean isSave() throws JSONException {
		
		JSONObject json = payload;
		
		if (json.getJSONObject("data").has("save")) return json.getJSONObject("data").getBoolean("save"); 
		else return true;
	}
	

	public int send() throws NetworkException {

		RequestSender sender = new RequestSender("https://business.fleet.example:8383/door/in/position");
		sender.init(context);

		String json_send =  " Json send: " + payload.toString();
		int result;

		try {
			// NetworkExceptions from RequestSender, including AUTHENTICATION and INVALIDJSON, are
			// rethrown unchanged after the trace is printed.
			result = sender.send(payload);
		} catch (NetworkException e) {
			e.printStackTrace();
			throw e;
		}

		String msg = new StringBuilder("Position send, code received: ").append(Integer.toString(result)).append(" / json send: ")
				.append(payload.toString()).toString();

		// The raw HTTP status is returned, so callers get codes other than 200, 400 and 401 as
		// values rather than exceptions.
		return result;
	}

}
