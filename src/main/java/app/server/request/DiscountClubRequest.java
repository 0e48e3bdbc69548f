package app.server.request;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.update.BroadcastSender;
import app.challenge.network.JsonRequests;
import app.club.db.MissionDao;

public class DiscountClubRequest extends ServerRequest {
	
	public DiscountClubRequest(Context ctx, long missionId, boolean shouldSendProfile, long localId, boolean isCipa) throws SQLException, JSONException {
		super(ctx);
		
		AppPreferences prefs = new AppPreferences(ctx);
		BadgeStore store = shouldSendProfile ? new BadgeStore(ctx) : null;
		
		int countryCode = Integer.valueOf(prefs.getChallengeCountryCode());
		int areaCode = Integer.valueOf(prefs.getChallengeCityCode());
		String username = prefs.getName();
		String cipaToken = prefs.getCipaToken();
		
		JSONObject json = new JSONObject();
		json.put("area_code", areaCode);
		json.put("country_code", countryCode);
		json.put("mission_id", missionId);
		json.put("local_id", localId);
		json.put("user_name", username);
		json.put("cipa_token", cipaToken);
		json.put("is_cipa", isCipa);
		if(store != null) {
			JSONObject profile = new JSONObject();
			JsonRequests.addStatisticsData(profile, store);
			json.put("profile_data", profile);
		}

		body = new JSONObject();
		body.put("club_data", json);
		body.put("request", "ask_discount_club");
		
		MissionDao dao = new MissionDao(context);
		dao.openWritableDatabase();
		try {
			dao.updateMissionStatus(missionId, 1, 0);
		} finally {
			dao.close();
			dao.database.close();
		}
		BroadcastSender.broadcastFinish("KEY_UPDATE_GUI", context);
		
	}
	
	public DiscountClubRequest(Context ctx, String string) {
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
