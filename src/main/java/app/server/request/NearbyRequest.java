package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;

public class NearbyRequest extends ServerRequest {

	public NearbyRequest(Context context, long missionId, double lat, double lon, double speed) throws JSONException {
		super(context);
		
		AppPreferences prefs = new AppPreferences(context);
		body = JsonRequests.buildMaxspeedRequest(lat, lon, speed, Integer.parseInt(prefs.getChallengeCountryCode()), missionId, false, "");
		
	}
	
	public NearbyRequest(Context context, long missionId, double lat, double lon, double speed, boolean isTurnImage, String instructionLink) throws JSONException {
		super(context);
		
		AppPreferences prefs = new AppPreferences(context);
		body = JsonRequests.buildMaxspeedRequest(lat, lon, speed, Integer.parseInt(prefs.getChallengeCountryCode()), missionId, isTurnImage, instructionLink);
		
	}
	
	public NearbyRequest(Context context, String string) {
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
