/*
 * Wraps the app's default SharedPreferences behind typed getters and setters keyed by fixed
 * strings, plus static locale checks and kilometre-to-mile conversion. The preferences object is
 * fetched lazily by ensurePreferences and cached in the preferences field. ensureEditor builds on
 * that cache and puts a fresh editor in the editor field on every call. Each setter calls
 * ensureEditor, puts one or more values and commits before returning, so setters that take two
 * values, such as setTaskDeliverSms, store both keys in a single commit. Getters fall back to a
 * per-key default when a key was never written.
 */
package app.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.challenge.list.HeaderRowItem;

import com.prinovia.trekken.gui.widget.WidgetProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AppPreferences {

	/**
	 * True for every default-locale country code other than "BR". The locale is read on each call,
	 * so a locale change takes effect on the next call.
	 */
	public static boolean isNotBrazil() {
		String cc = Locale.getDefault().getCountry();
		return !cc.equals("BR");
	}

	/**
	 * Compares the default locale's country with the country of Locale.US. The result decides
	 * whether convertSpeedToMph and convertKmToMiles scale their input.
	 */
	public static boolean isUsLocale() {
		String cc = Locale.getDefault().getCountry();
		if(cc.equals(Locale.US.getCountry())) return true;
		return false;
	}

	/**
	 * Within this class it is used only to look up the default preferences and to refresh widgets
	 * in setAvatarId.
	 */
	public Context context;
	/**
	 * Stays null until ensurePreferences first runs. Every method here that reads it calls
	 * ensurePreferences first, directly or through another getter.
	 */
	public SharedPreferences preferences = null;
	/**
	 * Replaced by each ensureEditor call, so it always holds the editor from the most recent
	 * write. Each setter uses it right after calling ensureEditor.
	 */
	public SharedPreferences.Editor editor = null;

	/**
	 * Stores the context only. No preferences are loaded until the first read or write.
	 */
	public AppPreferences(Context context) {
		this.context = context;
	}

	public String getCipaToken() {
		ensurePreferences();
		return preferences.getString("pref_cipa_token", "");
	}

	/**
	 * Names longer than 15 characters are cut to their first 15 on read, and the stored value is
	 * left unchanged. For example, a 20-character name comes back as characters 0 to 14.
	 */
	public String getCompanyName() {
		ensurePreferences();
		String s = preferences.getString("pref_company_name", "");
		if(s.length() > 15) return s.substring(0, 15);
		else return s;
	}

	public String getCpf() {
		ensurePreferences();
		return preferences.getString("pref_key_cpf", "");
	}

	/**
	 * Uses the same read-time truncation as getCompanyName, but at 63 characters.
	 */
	public String getName() {
		ensurePreferences();
		String s = preferences.getString("pref_key_name", "");
		if(s.length() > 63) return s.substring(0, 63);
		else return s;
	}

	public boolean isLocalSettingsEnabled() {
		ensurePreferences();
		return preferences.getBoolean("pref_local_settings_enabled", false);
	}

	public boolean isFirstTime() {
		ensurePreferences();
		return preferences.getBoolean("pref_first_time", true);
	}

	public String getGcmKey() {
		ensurePreferences();
		return preferences.getString("pref_gcm_key", "");
	}

	/**
	 * When unset, the speed thresholds default to blue 20, green 50, yellow 80 and red 80.
	 */
	public int getGreenSpeedCity() {
		ensurePreferences();
		return preferences.getInt("pref_green_speed_city", 50);
	}

	public boolean isIncorrectLocalTime() {
		ensurePreferences();
		return preferences.getBoolean("pref_incorrect_local_time", false);
	}

	public boolean isNetworkWifi() {
		ensurePreferences();
		return preferences.getBoolean("pref_network_wifi", false);
	}

	/**
	 * Defaults to true. shouldSendDebugData also consults this flag.
	 */
	public boolean isNotification() {
		ensurePreferences();
		return preferences.getBoolean("pref_notification", true);
	}

	public String getPhoneNumber() {
		ensurePreferences();
		return preferences.getString("pref_phone_number", "");
	}

	/**
	 * Creates the serial lazily. When the key is missing or empty, a random UUID string is
	 * generated, committed and returned, and later calls read back that same stored string.
	 */
	public String getPhoneSerial() {
		ensurePreferences();
		String phoneSerial = preferences.getString("pref_phone_serial", "");
		if(phoneSerial.equals("")) {
			phoneSerial = UUID.randomUUID().toString();
			ensureEditor();
			editor.putString("pref_phone_serial", phoneSerial);
			editor.commit();
		}
		return phoneSerial;
	}

	public int getRedSpeedCity() {
		ensurePreferences();
		return preferences.getInt("pref_red_speed_city", 80);
	}

	public String getRegisterCode() {
		ensurePreferences();
		return preferences.getString("pref_register_code", "");
	}

	/**
	 * Returns true only when no register code is stored and a challenge token is. In that case,
	 * enabled notifications are enough; otherwise the pref_send_debug_data flag decides,
	 * defaulting to false. For example, with register code empty, a token stored, notifications
	 * off and the flag unset, the result is false.
	 */
	public boolean shouldSendDebugData() {
		if(getRegisterCode().equals("")) {
			if(!getChallengeToken().equals("")) {
				if(isNotification()) return true;
				ensurePreferences();
				return preferences.getBoolean("pref_send_debug_data", false);
			}
		}
		return false;
	}

	/**
	 * Returns -1 until setShowRewards has stored a value.
	 */
	public int getShowRewardsData() {
		ensurePreferences();
		return preferences.getInt("pref_show_rewards_data", -1);
	}

	public long getTaskDeliverSmsCustomerId() {
		ensurePreferences();
		return preferences.getLong("pref_task_deliver_sms_customer_id", 0);
	}

	public long getTaskDeliverSmsTaskId() {
		ensurePreferences();
		return preferences.getLong("pref_task_deliver_sms_task_id", 0);
	}

	public long getTaskOpenId() {
		ensurePreferences();
		return preferences.getLong("pref_task_open_id", 0);
	}

	/** The task whose customer gets the "delivery on the way" SMS (setTaskDeliverSms), 0 if none. */
	public long getCurrentTaskId() {
		ensurePreferences();
		return preferences.getLong("pref_task_deliver_sms_task_id", 0);
	}

	/**
	 * Reads the same key as getTaskDeliverSmsCustomerId, so both return the customer stored by
	 * setTaskDeliverSms.
	 */
	public long getCurrentCustomerId() {
		ensurePreferences();
		return preferences.getLong("pref_task_deliver_sms_customer_id", 0);
	}

	public String getTimeZone() {
		ensurePreferences();
		return preferences.getString("pref_time_zone", "Brasilia");
	}

	public String getAuthenticityToken() {
		ensurePreferences();
		return preferences.getString("pref_authenticity_token", "");
	}

	public String getVehicleType() {
		ensurePreferences();
		return preferences.getString("pref_vehicle_type", "car");
	}

	public int getYellowSpeedCity() {
		ensurePreferences();
		return preferences.getInt("pref_yellow_speed_city", 80);
	}

	/**
	 * An empty stored code counts as absent here, as it does in getAvatarId and
	 * shouldSendDebugData.
	 */
	public boolean hasRegisterCode() {
		ensurePreferences();
		return !getRegisterCode().equals("");
	}

	public boolean hasChallengeToken() {
		ensurePreferences();
		return !getChallengeToken().equals("");
	}

	public void setCarLicense(String carLicense) {
		ensureEditor();
		editor.putString("pref_key_car_license", carLicense);
		editor.commit();
	}

	public boolean hasCipaToken() {
		ensurePreferences();
		return !getCipaToken().equals("");
	}

	public void setChallengeContactsSize(int challengeContactsSize) {
		ensureEditor();
		editor.putInt("pref_challenge_contacts_size", challengeContactsSize);
		editor.commit();
	}

	/**
	 * Loads preferences if needed, then always replaces editor with a new one. Puts left on an
	 * earlier editor without a commit are therefore not carried into the next commit.
	 */
	public void ensureEditor() {
		if(preferences == null) ensurePreferences();
		editor = preferences.edit();
	}

	public void setChallengePushMessage(String challengePushMessage) {
		ensureEditor();
		editor.putString("pref_challenge_push_message", challengePushMessage);
		editor.commit();
	}

	/**
	 * Fetches the default SharedPreferences for context once and caches it. Later calls do
	 * nothing.
	 */
	public void ensurePreferences() {
		if(preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setLoginControlIncident(int loginControlIncident) {
		ensureEditor();
		editor.putInt("pref_login_control_incident", loginControlIncident);
		editor.commit();
	}

	/**
	 * Writes empty strings instead of removing keys. The matching getters then return "" just as
	 * they would for keys never set, and hasRegisterCode becomes false. All seven keys change in
	 * one commit.
	 */
	public void clearUserData() {
		ensureEditor();
		editor.putString("pref_key_car_license", "");
		editor.putString("pref_key_cpf", "");
		editor.putString("pref_key_name", "");
		editor.putString("pref_company_name", "");
		editor.putString("pref_register_code", "");
		editor.putString("pref_login_key", "");
		editor.putString("pref_authenticity_token", "");
		editor.commit();
	}

	public void setChallengeToken(String challengeToken) {
		ensureEditor();
		editor.putString("pref_challenge_token", challengeToken);
		editor.commit();
	}

	public void setNetworkWifi(boolean networkWifi) {
		ensureEditor();
		editor.putBoolean("pref_network_wifi", networkWifi);
		editor.commit();
	}

	public void setNotification(boolean notification) {
		ensureEditor();
		editor.putBoolean("pref_notification", notification);
		editor.commit();
	}

	public void setChallengePushMessageTime(long challengePushMessageTime) {
		ensureEditor();
		editor.putLong("pref_challenge_push_message_time", challengePushMessageTime);
		editor.commit();
	}

	public void setCpf(String driverCode) {
		ensureEditor();
		editor.putString("pref_key_cpf", driverCode);
		editor.commit();
	}

	public void setName(String driverName) {
		ensureEditor();
		editor.putString("pref_key_name", driverName);
		editor.commit();
	}

	public void setGcmKey(String gcmKey) {
		ensureEditor();
		editor.putString("pref_gcm_key", gcmKey);
		editor.commit();
	}

	public void setLoginKey(String loginKey) {
		ensureEditor();
		editor.putString("pref_login_key", loginKey);
		editor.commit();
	}

	public void setRegisterCode(String registerCode) {
		ensureEditor();
		editor.putString("pref_register_code", registerCode);
		editor.commit();
	}

	public void setAuthenticityToken(String authenticityToken) {
		ensureEditor();
		editor.putString("pref_authenticity_token", authenticityToken);
		editor.commit();
	}

	public String getChallengePushMessage() {
		ensurePreferences();
		return preferences.getString("pref_challenge_push_message", "");
	}

	/**
	 * The picture is stored as a BadgeType ordinal and defaults to the ordinal of ADVICE.
	 * Reordering that enum would change which badge an already stored number maps to.
	 */
	public int getChallengePushMessagePic() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_push_message_pic", HeaderRowItem.BadgeType.ADVICE.ordinal());
	}

	public long getChallengePushMessageTime() {
		ensurePreferences();
		return preferences.getLong("pref_challenge_push_message_time", 0);
	}

	public String getChallengePushMessageUrl() {
		ensurePreferences();
		return preferences.getString("pref_challenge_push_message_url", "");
	}

	public String getChallengePhoneNumber() {
		ensurePreferences();
		return preferences.getString("pref_challenge_phone_number", "");
	}

	public long getChallengeRemindFeedback() {
		ensurePreferences();
		return preferences.getLong("pref_challenge_remind_feedback", 0);
	}

	public int getChallengeSmsCode() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_sms_code", 0);
	}

	public long getChallengeSmsCodeRequested() {
		ensurePreferences();
		return preferences.getLong("pref_challenge_sms_code_requested", 0);
	}

	public boolean isChallengeSharePosition() {
		ensurePreferences();
		return preferences.getBoolean("pref_challenge_share_position", false);
	}

	public String getChallengeToken() {
		ensurePreferences();
		return preferences.getString("pref_challenge_token", "");
	}

	public String getCipaCompanyName() {
		ensurePreferences();
		return preferences.getString("pref_cipa_company_name", "");
	}

	public boolean isCipaShowRanking() {
		ensurePreferences();
		return preferences.getBoolean("pref_cipa_show_ranking", false);
	}

	public void setBlackListRemoveAppSetEmpty(boolean blackListRemoveAppSetEmpty) {
		ensureEditor();
		editor.putBoolean("pref_black_list_remove_app_set_empty", blackListRemoveAppSetEmpty);
		editor.commit();
	}

	public void setAutoStart(boolean autoStart) {
		ensureEditor();
		editor.putBoolean("pref_auto_start", autoStart);
		editor.commit();
	}

	/**
	 * Defaults to true when never written.
	 */
	public boolean isAutoStart() {
		ensurePreferences();
		return preferences.getBoolean("pref_auto_start", true);
	}

	public void setChallengePushMessagePic(int challengePushMessagePic) {
		ensureEditor();
		editor.putInt("pref_challenge_push_message_pic", challengePushMessagePic);
		editor.commit();
	}

	public void setLocalSettingsEnabled(boolean localSettingsEnabled) {
		ensureEditor();
		editor.putBoolean("pref_local_settings_enabled", localSettingsEnabled);
		editor.commit();
	}

	public void setNetworkCharging(boolean networkCharging) {
		ensureEditor();
		editor.putBoolean("pref_network_charging", networkCharging);
		editor.commit();
	}

	public void setChallengeLastClubRefresh(long challengeLastClubRefresh) {
		ensureEditor();
		editor.putLong("pref_challenge_last_club_refresh", challengeLastClubRefresh);
		editor.commit();
	}

	public void setChallengeLastRefresh(long challengeLastRefresh) {
		ensureEditor();
		editor.putLong("pref_challenge_last_refresh", challengeLastRefresh);
		editor.commit();
	}

	public void setResetMaxSpeed(boolean resetMaxSpeed) {
		ensureEditor();
		editor.putBoolean("pref_reset_max_speed", resetMaxSpeed);
		editor.commit();
	}

	public void setChallengeRemindFeedback(long challengeRemindFeedback) {
		ensureEditor();
		editor.putLong("pref_challenge_remind_feedback", challengeRemindFeedback);
		editor.commit();
	}

	public void setChallengeSmsCodeRequested(long challengeSmsCodeRequested) {
		ensureEditor();
		editor.putLong("pref_challenge_sms_code_requested", challengeSmsCodeRequested);
		editor.commit();
	}

	public void setSnoozeUntil(long snoozeUntil) {
		ensureEditor();
		editor.putLong("pref_snooze_until", snoozeUntil);
		editor.commit();
	}

	public String getChallengeCountryCode() {
		ensurePreferences();
		return preferences.getString("pref_challenge_country_code", "55");
	}

	public String getChallengeCpf() {
		ensurePreferences();
		return preferences.getString("pref_challenge_cpf", "00000000000");
	}

	public String getChallengeEmail() {
		ensurePreferences();
		return preferences.getString("pref_challenge_email", "");
	}

	/**
	 * Each date-of-birth part defaults to 0 when unset, so a stored 0 cannot be told apart from an
	 * unset field.
	 */
	public int getChallengeDobYear() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_year", 0);
	}

	public int getChallengeDobMonth() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_month", 0);
	}

	public int getChallengeDobDay() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_day", 0);
	}

	public int getChallengeGender() {
		ensurePreferences();
		return preferences.getInt("pref_challenge_sex", 0);
	}

	/**
	 * Reads the current balance, adds the amount and stores the result in one commit. For example,
	 * a balance of 99990 plus 20 gives 100010, which is stored as 99999. Only the upper bound is
	 * checked.
	 */
	public void addChallengeBalanceTreks(long trekks) {
		ensureEditor();
		long newBalance = getChallengeBalanceTreks() + trekks;
		// the balance is capped at 99999
		if(newBalance > 99999) newBalance = 99999;
		editor.putLong("pref_challenge_balance_treks", newBalance);
		editor.commit();
	}

	public void setChallengeEmail(String challengeEmail) {
		ensureEditor();
		editor.putString("pref_challenge_email", challengeEmail);
		editor.commit();
	}

	public void setAuthorizedLastSyncApp(long authorizedLastSyncApp) {
		ensureEditor();
		editor.putLong("pref_authorized_last_sync_app", authorizedLastSyncApp);
		editor.commit();
	}

	public void setChallengeContactLastRefresh(long challengeContactLastRefresh) {
		ensureEditor();
		editor.putLong("pref_challenge_contact_last_refresh", challengeContactLastRefresh);
		editor.commit();
	}

	public void setChallengeContactsHash(long challengeContactsHash) {
		ensureEditor();
		editor.putLong("pref_challenge_contacts_hash", challengeContactsHash);
		editor.commit();
	}

	/**
	 * Defaults to true when never written.
	 */
	public boolean isBatteryOption() {
		ensurePreferences();
		return preferences.getBoolean("pref_battery_option", true);
	}

	public int getBlueSpeedCity() {
		ensurePreferences();
		return preferences.getInt("pref_blue_speed_city", 20);
	}

	/**
	 * Uses the same 15-character read-time truncation as getCompanyName.
	 */
	public String getCarLicense() {
		ensurePreferences();
		String s = preferences.getString("pref_key_car_license", "");
		if(s.length() > 15) return s.substring(0, 15);
		else return s;
	}

	public long getChallengeBalanceTreks() {
		ensurePreferences();
		return preferences.getLong("pref_challenge_balance_treks", 0);
	}

	public void setChallengeBalanceTreks(long challengeBalanceTreks) {
		ensureEditor();
		editor.putLong("pref_challenge_balance_treks", challengeBalanceTreks);
		editor.commit();
	}

	public boolean isChallengeChampionshipEnabled() {
		ensurePreferences();
		return preferences.getBoolean("pref_challenge_championship_enabled", true);
	}

	public String getChallengeCityCode() {
		ensurePreferences();
		return preferences.getString("pref_challenge_city_code", "11");
	}

	public void setCipaCompanyName(String cipaCompanyName) {
		ensureEditor();
		editor.putString("pref_cipa_company_name", cipaCompanyName);
		editor.commit();
	}

	public void setCipaSupervisorName(String supervisorName) {
		ensureEditor();
		editor.putString("pref_cipa_supervisor_name", supervisorName);
		editor.commit();
	}

	/**
	 * Succeeds only when the balance covers the amount, and an equal amount counts as covered.
	 * With 50 stored, deducting 30 stores 20 and returns true; deducting 60 writes nothing and
	 * returns false.
	 */
	public boolean deductChallengeBalance(long trekks) {
		ensureEditor();
		// consider available balance
		long currentBalance = getChallengeBalanceTreks();
		if(currentBalance >= trekks) {
			long newBalance = currentBalance - trekks;
			editor.putLong("pref_challenge_balance_treks", newBalance);
			editor.commit();
			return true;
		}
		return false;
	}

	public void setCheckMaxSpeed(boolean checkMaxSpeed) {
		ensureEditor();
		editor.putBoolean("pref_check_max_speed", checkMaxSpeed);
		editor.commit();
	}

	public void setChallengePushMessageUrl(String challengePushMessageUrl) {
		ensureEditor();
		editor.putString("pref_challenge_push_message_url", challengePushMessageUrl);
		editor.commit();
	}

	/**
	 * Returns 1 when no avatar was ever stored and no register code is set.
	 */
	public int getAvatarId() {
		ensurePreferences();
		// users with a register code get no avatar (0)
		if(getRegisterCode().equals("")) return preferences.getInt("pref_avatar_id", 1);
		else return 0;
	}

	/**
	 * Task and customer are put in one commit, so getCurrentTaskId and getCurrentCustomerId read
	 * back a matching pair.
	 */
	public void setTaskDeliverSms(long taskId, long customerId) {
		ensureEditor();
		editor.putLong("pref_task_deliver_sms_task_id", taskId);
		editor.putLong("pref_task_deliver_sms_customer_id", customerId);
		editor.commit();
	}

	public void setCipaToken(String cipaToken) {
		ensureEditor();
		editor.putString("pref_cipa_token", cipaToken);
		editor.commit();
	}

	/**
	 * Falls back to a new empty HashSet when the key is absent, so callers get a non-null set in
	 * that case.
	 */
	public Set<String> getAuthorizedRemoveAppSet() {
		ensurePreferences();
		Set<String> empty = new HashSet<>();
		return preferences.getStringSet("pref_authorized_remove_app_set", empty);
	}

	public long getAuthorizedLastSyncApp() {
		ensurePreferences();
		return preferences.getLong("pref_authorized_last_sync_app", 0);
	}

	/**
	 * Always overwrites the open task id, even with 0. The last-open pair and the check-in time
	 * are kept alongside it.
	 */
	public void setTaskOpen(long taskId, long customerId) {
		ensureEditor();
		editor.putLong("pref_task_open_id", taskId);
		// A zero taskId clears the open task but keeps the previous last-open task and customer
		// readable.
		if(taskId != 0) {
			editor.putLong("pref_task_last_open_id", taskId);
			editor.putLong("pref_task_last_open_customer_id", customerId);
		}
		// The check-in time is stamped on every call, including when taskId is 0.
		editor.putLong("pref_task_last_checkin", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Both values are stored in one commit. getShowRewardsData reads back the second one.
	 */
	public void setShowRewards(int showRewards, int showRewardsData) {
		ensureEditor();
		editor.putInt("pref_show_rewards", showRewards);
		editor.putInt("pref_show_rewards_data", showRewardsData);
		editor.commit();
	}

	/**
	 * The commit happens before the widget refresh, so the new id is already stored when
	 * refreshWidgets runs.
	 */
	public void setAvatarId(int newValue) {
		ensureEditor();
		editor.putInt("pref_avatar_id", newValue);
		editor.commit();
		WidgetProvider.refreshWidgets(context);
	}

	public boolean isActiveSensibility() {
		ensurePreferences();
		return preferences.getBoolean("pref_active_sensibility", false);
	}

	/**
	 * Multiplies by 0.621371 only under a US default locale, so 100 becomes 62.1371. Elsewhere the
	 * input is returned unchanged.
	 */
	public static float convertSpeedToMph(float kph) {
		return isUsLocale() ? 0.621371f * kph : kph;
	}

	/**
	 * Blanks the car licence, CPF and name as clearUserData does. It leaves the register code,
	 * company name, login key and authenticity token in place, and instead resets other login keys
	 * and sets pref_login_reload to false, all in one commit.
	 */
	public void clearLoginData() {
		ensureEditor();
		editor.putString("pref_key_car_license", "");
		editor.putString("pref_key_cpf", "");
		editor.putString("pref_key_name", "");
		editor.putString("pref_login_baixa_on_time", "");
		editor.putString("pref_login_control_incident", "");
		editor.putBoolean("pref_login_reload", false);
		editor.commit();
	}

	/**
	 * Same conversion as convertSpeedToMph, for a distance: the input is scaled by 0.621371 only
	 * under a US locale.
	 */
	public static float convertKmToMiles(float km) {
		return isUsLocale() ? 0.621371f * km : km;
	}
}
