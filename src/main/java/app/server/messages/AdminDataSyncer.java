package app.server.messages;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.network.error.NetworkException;

/**
 * Fetches the company's administration data for this phone: the set of apps the driver is asked
 * to remove ("pref_authorized_remove_app_set", shown by RemoveAppActivity) and the server's clock
 * ("server_time", ms): a phone clock more than INCORRECT_TIME_OFFSET away from it sets
 * "pref_incorrect_local_time", one in step clears it. A 200 also stamps
 * "pref_authorized_last_sync_app" with the time of the sync.
 */
public class AdminDataSyncer {
	/** Five minutes, in ms. */
	public static final long INCORRECT_TIME_OFFSET = 300000L;
	public JSONObject json = null;
	public Context context = null;
	public String url = "http://portal.example/mobile/administration/sync_data";

	public AdminDataSyncer(Context context) throws JSONException {
		this.context = context;

		AppPreferences prefs = new AppPreferences(context);
		json = new JSONObject();
		json.put("time_tag", prefs.getAuthorizedLastSyncApp());
	}

	/**
	 * Returns the HTTP status. Only a 200 changes the stored data; an ill-formed list leaves the
	 * stored set as it was.
	 */
	public int syncAdminData() throws NetworkException {
		RequestSender rs = new RequestSender(url);
		rs.init(context);

		int status = rs.send(json);

		if (status == 200 && rs.response != null) {
			AppPreferences prefs = new AppPreferences(context);
			try {
				JSONArray apps = rs.response.getJSONArray("remove_app_set");
				Set<String> removeApps = new HashSet<String>();
				for (int i = 0; i < apps.length(); i++) {
					removeApps.add(apps.getString(i));
				}
				prefs.ensureEditor();
				prefs.editor.putStringSet("pref_authorized_remove_app_set", removeApps);
				prefs.editor.putBoolean("pref_incorrect_local_time", Math.abs(rs.response.getLong("server_time") - System.currentTimeMillis()) > INCORRECT_TIME_OFFSET);
				prefs.editor.commit();
				prefs.setBlackListRemoveAppSetEmpty(removeApps.isEmpty());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			prefs.setAuthorizedLastSyncApp(System.currentTimeMillis());
		}

		return status;
	}
}
