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
 * to remove ("pref_authorized_remove_app_set", shown by RemoveAppActivity). A 200 also stamps
 * "pref_authorized_last_sync_app" with the time of the sync.
 */
public class AdminDataSyncer {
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
