/*
 * Signs a driver in and out against the authentication service. The constructor builds one JSON
 * payload, logOn, from the upper-cased driver id, vehicle plate, device model and app and Android
 * versions. signIn sends that payload and, on HTTP 200, copies the server's settings into
 * AppPreferences. signOut reads the stored login key, adds trip totals to the same logOn object
 * and, on 200, clears the stored identity and statistics. Both send methods use the context given
 * to the constructor, and signOut relies on an earlier successful signIn having stored the login
 * key.
 */
package app.server.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.prinovia.trekken.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.network.error.NetworkException;
import app.network.error.NetworkErrorType;
import app.network.transfer.ReportFile;
import app.score.StatsPreferences;

public class AuthClient {
	public String driverId;
	public String vehiclePlate;

	/**
	 * Application context used for the package lookup, the request setup, the string resources and
	 * both preference stores.
	 */
	public Context context = null;
	public String appVersionName        = "";
	public String sdkVersion = "";
	public String deviceModel = "";
	
	/**
	 * Stays 0, like appVersionName staying empty, when the package lookup fails.
	 */
	public int appVersionCode = 0;
	
	/**
	 * Sign-in payload built by the constructor; signOut adds more keys to this same object before
	 * sending it.
	 */
	public JSONObject logOn    = null;
		
	/**
	 * Constructor for the login server manager
	 * Builds the sign in payload from the driver id,
	 * the vehicle plate and the phone information
	 * 
	 * @param ctx  - Application context
	 * @param id  - Driver id
	 * @param plate  - Vehicle plate
	 */
	public AuthClient(Context ctx, String id, String plate) throws JSONException {
		context = ctx;
		
		// Both values are upper-cased before they are stored or sent, so "abc1234" and "ABC1234"
		// are treated alike; a null id or plate throws NullPointerException here.
		driverId = id.toUpperCase();
		vehiclePlate = plate.toUpperCase();
		
		//Get phone information
		deviceModel = Build.MANUFACTURER + " / " + Build.MODEL;
		sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
		
		try {
			 // Looks up this app's own package. If the lookup fails, the exception is only logged,
			 // the version fields keep "" and 0, and the payload is still built.
			 PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			 appVersionName = packageInfo.versionName;
			 appVersionCode = packageInfo.versionCode;
		} catch(final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		JSONObject objData = new JSONObject();
		objData.put("driver_id", driverId);
		objData.put("vehicle_registration_plate", vehiclePlate);
		objData.put("app_version", appVersionName);
		objData.put("app_code", appVersionCode);
		objData.put("android_version", sdkVersion);
		objData.put("phone_model", deviceModel);
		
		// Wraps the fields as {"data": {...}}; signIn sends this object unchanged.
		JSONObject objPayload = new JSONObject();
		objPayload.put("data", objData);
		logOn = objPayload;
	}
	
	/**
	 * This method will sign in in the server
	 * 
	 * @return int - the response code from sign in
	 */
	public int signIn() throws NetworkException {		
		RequestSender request = new RequestSender(
				"http://api.example/mobile/authentication/sign_in");
		
		request.init(context);
		request.compressed = true;
		int code = 0;
		
		// A network failure is logged and rethrown as is, so the caller sees the NetworkException
		// and nothing is stored.
		try {
			code = request.send(logOn); 
		} catch (NetworkException e) {
			e.printStackTrace();
			throw e;
		}
		
		// Only a 200 reply is parsed and stored; any other code is returned with local state left
		// as it was.
		if(code == 200) {
			String key = "";
			String name = "";
			String baixa_on_time = "";
			String control_incident = "";
			String app_version = "";
			String vehicle_type = "";
			
			boolean block_logout = false;
			boolean notification_enabled = false;
			boolean hide_icon = false;
			boolean force_login = false;
			boolean show_score = false;
			boolean local_config = false;
			
			String sync = "";
			String timezone = "";
			String force_login_code = "";
			String start = "", end = "", days = "";
			
			new StringBuilder(" Json ").append(request.response.toString()).toString();
			
			// Every field is read before any preference is written, so a missing key or a wrong
			// type throws JSONException, which reaches the caller as NetworkException INVALIDJSON
			// with the stored settings unchanged.
			try {
				key = request.response.getString("login_key");
				name = request.response.getString("login_name");
				baixa_on_time = request.response.getString("login_baixa_on_time");
				control_incident = request.response.getString("control_incident");
				app_version = request.response.getString("app_version");
				vehicle_type = request.response.getString("vehicle_type");
				
				block_logout = request.response.getBoolean("block_logout");
				notification_enabled = request.response.getBoolean("notification_enabled");
				hide_icon = request.response.getBoolean("hide_icon");
				force_login = request.response.getBoolean("force_login");
				force_login_code = request.response.getString("force_login_code");
				show_score = request.response.getBoolean("show_score");
				local_config = request.response.getBoolean("local_settings_enabled");
				
				JsonMessages.getUploadDataType(request.response);
				
				timezone = request.response.getString("time_zone");
				sync = JsonMessages.getUploadDataType(request.response);
				start = request.response.getString("working_hours_start");
				end = request.response.getString("working_hours_end");
				days = request.response.getString("working_days");
				
				Resources res = context.getResources();
				String[] SYNC_VALUES = res.getStringArray(R.array.pref_sync_values);
				boolean wifiSync = false, chargingSync = false;
				
				// The sync mode is matched by position in pref_sync_values: index 0 leaves both
				// flags false, index 1 sets Wi-Fi only and index 2 sets charging only. Any other
				// value also leaves both flags false but is still saved as pref_sync.
				if(sync.equals(SYNC_VALUES[0])) {
					//Non in networking, 
				} else if(sync.equals(SYNC_VALUES[1])) {
					wifiSync = true;
				} else if(sync.equals(SYNC_VALUES[2])) {
					chargingSync = true;
				}
				
				AppPreferences prefs = new AppPreferences(
						context);
				prefs.setName(name);
				prefs.setCarLicense(vehiclePlate);
				prefs.setCpf(driverId);
				// Each raw write calls ensureEditor first and commits right after, so every key is
				// saved in its own commit.
				prefs.ensureEditor();
				prefs.editor.putBoolean("pref_login_reload", true);
				prefs.editor.commit();
				prefs.setLoginKey(key);
				prefs.ensureEditor();
				prefs.editor.putString("pref_login_baixa_on_time", baixa_on_time);
				prefs.editor.commit();
				// control_incident must be an integer string. A NumberFormatException is not
				// caught by the JSONException handler and reaches the caller after the name,
				// plate, driver id and login key are already saved.
				prefs.setLoginControlIncident(Integer.parseInt(control_incident));
				prefs.ensureEditor();
				prefs.editor.putString("pref_vehicle_type", vehicle_type);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_app_version", app_version);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putBoolean("pref_block_logout", block_logout);
				prefs.editor.commit();
				
				// Sync
				prefs.setNetworkCharging(chargingSync);
				prefs.setNetworkWifi(wifiSync);
				prefs.ensureEditor();
				prefs.editor.putString("pref_sync", sync);
				prefs.editor.commit();
				prefs.setLocalSettingsEnabled(local_config);
				prefs.setNotification(notification_enabled);
				prefs.ensureEditor();
				prefs.editor.putBoolean("pref_hide_icon", hide_icon);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putBoolean("pref_show_score", show_score);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putBoolean("pref_force_login", force_login);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_force_login_code", force_login_code);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_time_zone", timezone);
				prefs.editor.commit();
				prefs.ensureEditor();
				// Reset to false on each successful sign-in, whatever the server sent.
				prefs.editor.putBoolean("pref_local_weak_gps_signal", false);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_working_hours_start", start);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_working_hours_end", end);
				prefs.editor.commit();
				prefs.ensureEditor();
				prefs.editor.putString("pref_working_days", days);
				prefs.editor.commit();
				
				// Delete summary report
				ReportFile.deleteReport("summary");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new NetworkException(NetworkErrorType.INVALIDJSON);
			}
		}
		
		return code;
	}
	
	/**
	 * Sends the trip totals with the stored login key to the sign-out endpoint. It returns 404
	 * without any request when no key is stored, which is the state this method itself leaves
	 * after a 200.
	 */
	public int signOut(String summary, float max_speed, long total_time, long stop_time, float odometer, String timeRange) throws NetworkException {
		AppPreferences prefs = new AppPreferences(context);
		prefs.ensurePreferences();
		
		String key = prefs.preferences.getString("pref_login_key", "");
		
		//Already logged out
		if(key.length() == 0) {
			return 404;
		}
			
		try {
			// The keys are added at the top level of the shared logOn object, next to its data
			// field, so any later send of logOn also carries them.
			logOn.put("login_key", key);
			logOn.put("summary", summary);
			logOn.put("max_speed", max_speed);
			logOn.put("odometer", odometer);
			logOn.put("stop_time", stop_time);
			logOn.put("total_time", total_time);
			logOn.put("speed_time_range", timeRange);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new NetworkException(NetworkErrorType.INVALIDJSON);
		}
		
		new StringBuilder(" Logout key - ").append(logOn.toString()).toString();
		RequestSender request = new RequestSender(
				"http://api.example/mobile/authentication/sign_out");
		
		request.init(context);
		request.compressed = true;
		int code = 0;
		
		try {
			code = request.send(logOn);
		} catch (NetworkException e) {
			e.printStackTrace();
			throw e;
		}
		
		// Blanks the plate, driver id and login key and resets statistics; the empty key makes the
		// next signOut return 404 at once.
		if(code == 200) {
			//Clear preferences data
			prefs.ensureEditor();
			prefs.editor.putString("pref_key_car_license", "");
			prefs.editor.commit();
			prefs.ensureEditor();
			prefs.editor.putString("pref_key_cpf", "");
			prefs.editor.commit();
			prefs.ensureEditor();
			prefs.editor.putString("pref_login_key", "");
			prefs.editor.commit();
			
			// Clear statistics
			StatsPreferences stats = new StatsPreferences(context);
			stats.resetStats();
		}
		
		return code;
	}
}
