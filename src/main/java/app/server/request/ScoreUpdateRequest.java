package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;
import lombok.SneakyThrows;

/**
 * Daily "update_ranking" message with the cipa token, queued by StatsPreferences after the trip
 * report so the server recounts the user's ranking points.
 */
public class ScoreUpdateRequest extends ServerRequest {

	public ScoreUpdateRequest(Context context) throws JSONException {
		super(context);

		AppPreferences prefs = new AppPreferences(context);
		body = JsonRequests.buildRankingRequestWithToken(prefs.getCipaToken());
	}

	@SneakyThrows
	public ScoreUpdateRequest(Context context, String string) {
		super(context);
		body = new JSONObject(string);
	}
}
