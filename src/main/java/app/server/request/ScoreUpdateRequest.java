package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;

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

	public ScoreUpdateRequest(Context context, String string) {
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
