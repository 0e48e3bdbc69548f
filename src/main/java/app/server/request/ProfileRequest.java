package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.challenge.network.JsonRequests;
import app.score.StatsPreferences;
import app.score.TripScore;

public class ProfileRequest extends ServerRequest {
	
	public ProfileRequest(Context ctx) throws JSONException {
		super(ctx);
		
		TripScore tripScore = new TripScore(ctx);
		tripScore.loadCurrentTrip();
		AppPreferences prefs = new AppPreferences(ctx);
		StatsPreferences statPrefs = new StatsPreferences(ctx);
		BadgeStore store = new BadgeStore(context);
		
		float lat = 0.0f;
		float lon = 0.0f;
		
		if(prefs.isChallengeSharePosition()) {
			lat = statPrefs.getLatitude();
			lon = statPrefs.getLongitude();
		}
		
		String challengeUserName = prefs.getName();
		if(challengeUserName.length() > 15) challengeUserName = challengeUserName.substring(0, 15);
		
		body = JsonRequests.buildDrivingDataRequest(
				challengeUserName, prefs.getCipaToken(),
				tripScore.maxSpeed, System.currentTimeMillis(),
				tripScore.getScore(), store.getScore30(),
				tripScore.odometer, store.getOdometer30(),
				tripScore.totalIncidents, tripScore.cornerCount,
				tripScore.accelerationCount, tripScore.useWhileDrivingCount,
				tripScore.speedCount, prefs.getAvatarId(), 
				prefs.isChallengeChampionshipEnabled(), prefs.getChallengeBalanceTreks(), lat, lon, statPrefs.getAccuracy(), null);
		
	}
	
	public ProfileRequest(Context ctx, String string) {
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
