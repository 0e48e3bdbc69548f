/*
 * Builds the JSON request objects the client sends and checks or reads fields in the JSON replies
 * it gets back. Each request builder returns a new JSONObject whose "request" field names the
 * operation, sometimes with a nested payload object beside it. addAuthFields adds token and
 * version fields to an object the caller already built. Reply helpers either throw JSONException
 * when required keys are absent or fall back to defaults. buildDrivingDataRequest calls
 * addStatisticsData only when a BadgeStore is given, which switches the request name; the two
 * enums map their constants to wire strings through toString.
 */
package app.challenge.network;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.BadgeStore;

public class JsonRequests {

    /**
     * Changes the given object in place instead of returning a new one, so it is applied to a
     * request after that request is built; put replaces any existing token, alpha or app_version
     * value.
     */
    public static void addAuthFields(JSONObject authFields, String oAuth2Token) throws JSONException {
        authFields.put("token", oAuth2Token);
        authFields.put("alpha", false);
        authFields.put("app_version", 195);
    }

    /**
     * Both directions produce the same two keys and only the request value differs: block=false
     * with contact "x" gives contact "x" and request unblock_contact.
     */
    public static JSONObject blockContactRequest(boolean block, String contact) throws JSONException {

        JSONObject blockData = new JSONObject();
        blockData.put("contact", contact);

        if (block) {
            blockData.put("request", "block_contact");
        } else {
            blockData.put("request", "unblock_contact");
        }

        return blockData;
    }

    /**
     * Checks presence only, not type or value, so a key holding JSON null still counts; the
     * short-circuit && returns false at the first of the sixteen keys that is missing.
     */
    public static boolean hasAllMissionFields(JSONObject missionData) {

        return missionData.has("mission_id") &&
                missionData.has("area_code") &&
                missionData.has("category") &&
                missionData.has("country_code") &&
                missionData.has("coverage") &&
                missionData.has("date_end") &&
                missionData.has("date_start") &&
                missionData.has("description") &&
                missionData.has("headline") &&
                missionData.has("incidents") &&
                missionData.has("odometer") &&
                missionData.has("score") &&
                missionData.has("title") &&
                missionData.has("treks") &&
                missionData.has("updated_at") &&
                missionData.has("partner_id");
    }

    /**
     * Validates without returning anything, so callers read the fields afterwards; both
     * ranking_data and league must exist, but only ranking_data is inspected further.
     */
    public static void checkRankingData(JSONObject result) throws JSONException {

        if (!result.has("ranking_data") || !result.has("league")) {
            throw new JSONException("Missing variables - ranking_data");
        }

        JSONArray rankingData = result.getJSONArray("ranking_data");

        // An empty array passes, and the first entry missing any of the four keys throws, so one
        // incomplete line rejects the whole reply.
        for (int i = 0; i < rankingData.length(); i++) {
            // An entry that is not a JSON object makes getJSONObject throw JSONException as well.
            JSONObject rankingLine = rankingData.getJSONObject(i);
            if (!rankingLine.has("avatar_id") ||
                    !rankingLine.has("name") ||
                    !rankingLine.has("points") ||
                    !rankingLine.has("ranking")) {
                throw new JSONException("Missing variables");
            }
        }
    }

    public static long getMissionId(JSONObject result) throws JSONException {
        // There is no presence check here: getLong throws JSONException when mission_id is absent
        // or cannot be read as a long.
        return result.getLong("mission_id");
    }

    public static JSONArray getClubData(JSONObject result) throws JSONException {
        // The has check gives its own message; getJSONArray below still throws if club_data exists
        // but is not an array.
        if (!result.has("club_data")) {
            throw new JSONException("Missing variables - mission list");
        }

        return result.getJSONArray("club_data");
    }

    public static JSONArray getPartnerList(JSONObject result) throws JSONException {
        if (!result.has("partner_list")) {
            throw new JSONException("Missing variables - mission list");
        }

        // The cast means a partner_list value that is not an array raises ClassCastException, not
        // JSONException.
        return (JSONArray) result.get("partner_list");
    }

    public static boolean isMyPosition(JSONObject result) throws JSONException {
        // An absent key reads as false; a present value that getBoolean cannot read as a boolean
        // throws JSONException.
        if (!result.has("my_position")) {
            return false;
        }

        return result.getBoolean("my_position");
    }

    public static boolean isEof(JSONObject result) {
        // optBoolean falls back to false both when eof is absent and when it is not a boolean, so
        // this never throws.
        return result.optBoolean("eof", false);
    }

    public static String getToken(JSONObject result) throws JSONException {

        if (!result.has("token")) {
            // The message appends the whole reply as JSON text.
            throw new JSONException("Missing variables token " + result);
        }

        return result.getString("token");

    }

    /**
     * Mirrors blockContactRequest: add=true yields add_contact and false yields remove_contact,
     * each with the same contact key.
     */
    public static JSONObject addContactRequest(boolean add, String contact) throws JSONException {

        JSONObject contactData = new JSONObject();
        contactData.put("contact", contact);

        if (add) {
            contactData.put("request", "add_contact");
        } else {
            contactData.put("request", "remove_contact");
        }

        return contactData;
    }

    /**
     * Only the nested message_data object is validated; the outer reply may carry any other keys.
     */
    public static void checkMessageData(JSONObject result) throws JSONException {

        if (!result.has("message_data")) {
            throw new JSONException("Missing variables - message_data");
        }

        // The cast requires message_data to be a JSON object; any other value throws
        // ClassCastException instead of JSONException.
        JSONObject messageData = (JSONObject) result.get("message_data");

        // All five keys must exist, and extra keys are allowed.
        if (!messageData.has("data") ||
                !messageData.has("from") ||
                !messageData.has("to") ||
                !messageData.has("type") ||
                !messageData.has("time")) {
            throw new JSONException("Missing variables");
        }
    }

    public static String getCipaCompanyName(JSONObject root) {
        // The dash placeholder is returned when cipa_company_name is absent.
        return root.optString("cipa_company_name", "-------");
    }

    public static String getCipaSupervisorName(JSONObject root) {
        // Same fallback as getCipaCompanyName, for cipa_supervisor_name.
        return root.optString("cipa_supervisor_name", "-------");
    }

    public static JSONObject getDiscountData(JSONObject result) throws JSONException {

        if (result.has("mission_id") &&
                result.has("local_id") &&
                result.has("error_code")) {
            result.has("success");
        }

        // getJSONObject throws JSONException when discount_data is missing or not an object.
        return result.getJSONObject("discount_data");
    }


    /**
     * Copies the 30-day and 60-day statistics of the BadgeStore into driving_data and returns that
     * same instance. Most values are read directly from badgeStore.prefs with zero defaults, so a
     * store that never saved a period yields zeros rather than failing.
     */
    public static JSONObject addStatisticsData(JSONObject driving_data, BadgeStore badgeStore) throws JSONException {

        // The pattern keeps only the day, so each stored millisecond timestamp loses its time of
        // day; a missing key's 0L default formats as the epoch day as seen in the default time
        // zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        driving_data.put("category", badgeStore.getCategory());
        driving_data.put("progress", badgeStore.getProgress());

        // Add 30 days data; the preferences are made ready before each direct read
        badgeStore.ensurePrefs();
        driving_data.put("days_30", badgeStore.prefs.getInt("pref_days_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("days_gone_30", badgeStore.prefs.getInt("pref_days_gone_30", 0));
        badgeStore.ensurePrefs();
        // java.sql.Date only wraps the milliseconds here, and SimpleDateFormat formats it like any
        // java.util.Date.
        driving_data.put("day_start_30", fmt.format(new Date(badgeStore.prefs.getLong("pref_days_start_30", 0L))));
        // score_30 and odometer_30 come from BadgeStore getters instead of a direct prefs read,
        // and no ensurePrefs call precedes them.
        driving_data.put("score_30", badgeStore.getScore30());
        badgeStore.ensurePrefs();
        driving_data.put("score_speed_30", badgeStore.prefs.getFloat("pref_score_speed_30", 0.0F));
        driving_data.put("odometer_30", badgeStore.getOdometer30());
        badgeStore.ensurePrefs();
        driving_data.put("max_speed_30", badgeStore.prefs.getFloat("pref_max_speed_30", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("avg_speed_30", badgeStore.prefs.getFloat("pref_avg_speed_30", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("incidents_30", badgeStore.prefs.getInt("pref_incidents_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("corners_30", badgeStore.prefs.getInt("pref_corners_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("use_driving_30", badgeStore.prefs.getInt("pref_use_driving_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("acc_30", badgeStore.prefs.getInt("pref_acc_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("limit_30", badgeStore.prefs.getInt("pref_limit_30", 0));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_blue_30", badgeStore.prefs.getLong("pref_time_speed_green_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_green_30", badgeStore.prefs.getLong("pref_time_speed_blue_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_yellow_30", badgeStore.prefs.getLong("pref_time_speed_yellow_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_red_30", badgeStore.prefs.getLong("pref_time_speed_red_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_blue_30", badgeStore.prefs.getLong("pref_time_score_green_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_green_30", badgeStore.prefs.getLong("pref_time_score_blue_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_yellow_30", badgeStore.prefs.getLong("pref_time_score_yellow_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_red_30", badgeStore.prefs.getLong("pref_time_score_red_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_morning_30", badgeStore.prefs.getLong("pref_time_period_morning_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_afternoon_30", badgeStore.prefs.getLong("pref_time_period_afternoon_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_night_30", badgeStore.prefs.getLong("pref_time_period_night_30", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_dawn_30", badgeStore.prefs.getLong("pref_time_period_dawn_30", 0L));

        // Add 60 days data
        badgeStore.ensurePrefs();
        // The 60-day block repeats the 30-day keys, but here score and odometer are read from
        // prefs directly instead of through getters.
        driving_data.put("days_60", badgeStore.prefs.getInt("pref_days_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("days_gone_60", badgeStore.prefs.getInt("pref_days_gone_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("day_start_60", fmt.format(new Date(badgeStore.prefs.getLong("pref_day_start_60", 0L))));
        badgeStore.ensurePrefs();
        driving_data.put("score_60", badgeStore.prefs.getFloat("pref_score_60", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("score_speed_60", badgeStore.prefs.getFloat("pref_score_speed_60", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("odometer_60", badgeStore.prefs.getFloat("pref_odometer_60", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("max_speed_60", badgeStore.prefs.getFloat("pref_max_speed_60", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("avg_speed_60", badgeStore.prefs.getFloat("pref_avg_speed_60", 0.0F));
        badgeStore.ensurePrefs();
        driving_data.put("incidents_60", badgeStore.prefs.getInt("pref_incidents_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("corners_60", badgeStore.prefs.getInt("pref_corners_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("use_driving_60", badgeStore.prefs.getInt("pref_use_driving_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("acc_60", badgeStore.prefs.getInt("pref_acc_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("limit_60", badgeStore.prefs.getInt("pref_limit_60", 0));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_blue_60", badgeStore.prefs.getLong("pref_time_speed_green_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_green_60", badgeStore.prefs.getLong("pref_time_speed_blue_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_yellow_60", badgeStore.prefs.getLong("pref_time_speed_yellow_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_speed_red_60", badgeStore.prefs.getLong("pref_time_speed_red_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_blue_60", badgeStore.prefs.getLong("pref_time_score_green_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_green_60", badgeStore.prefs.getLong("pref_time_score_blue_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_yellow_60", badgeStore.prefs.getLong("pref_time_score_yellow_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_score_red_60", badgeStore.prefs.getLong("pref_time_score_red_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_morning_60", badgeStore.prefs.getLong("pref_time_period_morning_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_afternoon_60", badgeStore.prefs.getLong("pref_time_period_afternoon_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_night_60", badgeStore.prefs.getLong("pref_time_period_night_60", 0L));
        badgeStore.ensurePrefs();
        driving_data.put("time_period_dawn_60", badgeStore.prefs.getLong("pref_time_period_dawn_60", 0L));

        // The caller's own object is returned, so a caller may ignore the return value, as
        // buildDrivingDataRequest does.
        return driving_data;

    }

    /**
     * The payload goes under driving_data and the operation name at the top level; with statistics
     * present the payload also carries every 30-day and 60-day field.
     */
    public static JSONObject buildDrivingDataRequest(String driverName, String driverToken,
                                                     float maxSpeed, long time, float score, float score30,
                                                     float odometer, float odometer30, int incidents,
                                                     int corners, int acc, int dont_use,
                                                     int gsm_active, int avatar_id,
                                                     boolean ranking_enabled, long treks,
                                                     double latitude, double longitude,
                                                     float location_accuracy,
                                                     BadgeStore statistics)
            throws JSONException {

        JSONObject driving_data = new JSONObject();
        driving_data.put("name", driverName);
        // An empty token leaves cipa_token out entirely; equals is called on driverToken, so it
        // must not be null.
        if (!driverToken.equals("")) {
            driving_data.put("cipa_token", driverToken);
        }

        //Last collect statistics
        driving_data.put("max_speed", maxSpeed);
        driving_data.put("odometer", odometer);
        driving_data.put("time", time);
        driving_data.put("score", score);
        driving_data.put("score_30", score30);
        driving_data.put("odometer_30", odometer30);
        driving_data.put("incidents", incidents);
        driving_data.put("corners", corners);
        driving_data.put("incidents", incidents);
        driving_data.put("acc", acc);
        driving_data.put("use_driving", dont_use);
        driving_data.put("limit", gsm_active);
        driving_data.put("avatar_id", avatar_id);
        driving_data.put("ranking_enabled", ranking_enabled);
        driving_data.put("treks", treks);
        driving_data.put("longitude", longitude);
        driving_data.put("latitude", latitude);
        driving_data.put("location_accuracy", location_accuracy);
        if (statistics != null) {
            addStatisticsData(driving_data, statistics);
        }

        JSONObject request = new JSONObject();
        request.put("driving_data", driving_data);
        // The null test is repeated so the request name matches what was added: a null store gives
        // update_driving_data, a non-null one update_profile_data.
        if (statistics == null) {
            request.put("request", "update_driving_data");
        } else {
            request.put("request", "update_profile_data");
        }

        return request;
    }

    /**
     * Same pattern as checkMessageData: driving_data must exist, is cast to JSONObject, and must
     * hold seven keys, checked for presence only.
     */
    public static void checkDrivingData(JSONObject result) throws JSONException {
        if (!result.has("driving_data")) {
            throw new JSONException("Missing variables - driving_data");
        }
        JSONObject drivingData = (JSONObject) result.get("driving_data");

        if (!drivingData.has("name") ||
                !drivingData.has("max_speed") ||
                !drivingData.has("odometer") ||
                !drivingData.has("score") ||
                !drivingData.has("time") ||
                !drivingData.has("incidents") ||
                !drivingData.has("avatar_id")) {
            throw new JSONException("Missing variables");
        }
    }

    public static JSONObject buildRankingRequest() throws JSONException {
        JSONObject request = new JSONObject();
        // The request holds only the operation name, with no payload.
        request.put("request", "update_ranking");
        return request;
    }

    public static JSONObject buildRankingRequestWithToken(String token) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("request", "update_ranking");
        // Passing null leaves cipa_token out, because put with a null value removes the key
        // instead of storing it.
        request.put("cipa_token", token);
        return request;
    }

    /**
     * Packs the position and report fields into maxspeed_data beside the ask_maxspeed request; put
     * throws JSONException for a NaN or infinite lat, lon or bearing, and a null
     * report_error_speed leaves that key out.
     */
    public static JSONObject buildMaxspeedRequest(double lat, double lon, double bearing, int country_code, long incident_id, boolean report_error, String report_error_speed) throws JSONException {
        JSONObject maxspeed_data = new JSONObject();
        maxspeed_data.put("lat", lat);
        maxspeed_data.put("lon", lon);
        maxspeed_data.put("bearing", bearing);
        maxspeed_data.put("country_code", country_code);
        maxspeed_data.put("incident_id", incident_id);
        maxspeed_data.put("report_error", report_error);
        maxspeed_data.put("report_error_speed", report_error_speed);
        JSONObject request = new JSONObject();
        request.put("maxspeed_data", maxspeed_data);
        request.put("request", "ask_maxspeed");
        return request;
    }

    /**
     * Wraps the ids as partner_list {"ids": [...]}, so {1, 5} gives {"ids":[1,5]} and an empty
     * array gives {"ids":[]}; offset is always 0, and request_name becomes the operation name.
     */
    public static JSONObject buildPartnerListRequest(long[] listIds, String request_name) throws JSONException {

        JSONArray idsArray = new JSONArray();
        for (long l : listIds) {
            idsArray.put(l);
        }

        JSONObject ids = new JSONObject();
        ids.put("ids", idsArray);

        JSONObject request = new JSONObject();
        request.put("partner_list", ids);
        request.put("offset", 0);
        request.put("request", request_name);

        return request;
    }

    /**
     * toString gives the lower-case wire name, time_tag or value, while name() still returns the
     * constant name.
     */
    public enum ValueType {
        TIME_TAG, VALUE;

        @Override
        public String toString() {
            switch (this) {
                case TIME_TAG:
                    return "time_tag";
                case VALUE:
                default:
                    return "value";
            }
        }
    }

    /**
     * toString yields the cached request name for each scope; name() and valueOf still use COUNTRY
     * and AREA, not the request strings.
     */
    public enum ClubListScope {
        COUNTRY, AREA;

        @Override
        public String toString() {
            switch (this) {
                case AREA:
                    return "cached_get_club_list_area";
                case COUNTRY:
                default:
                    return "cached_get_club_list_country";
            }
        }
    }


}
