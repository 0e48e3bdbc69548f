/*
 * Builds and sends the signed-in user's profile and driving statistics to authentication endpoints
 * and stores what each endpoint returns in app preferences. The constructor snapshots every field
 * from AppPreferences and BadgeStore into payload once. Each public operation sets url, calls
 * send, which hands the wrapped payload to JsonPoster and keeps its parsed reply in response, and
 * then updates preferences according to the status. A caller should create a fresh instance per
 * request, because send replaces payload with its wrapper.
 */
package app.challenge.network;

import android.content.Context;
import android.content.Intent;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.contacts.db.ContactDatabaseHelper;
import app.network.error.NetworkException;
import app.network.error.NetworkErrorType;

import com.prinovia.trekken.network.challenge.requests.SendContactListService;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeAuthClient {

    public String url;
    public Context context;
    public JSONObject payload;
    public JSONObject response = null;
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    public static long oneWeekMillis = 604800000;
    /**
     * 604,800,000 − 300,000 = 604,500,000 ms. Writing now minus this value as the last refresh
     * makes the stored time look five minutes short of one week old.
     */
    public static long refreshWindowMillis = oneWeekMillis-300000; // -5min


    /**
     * Values are read when the object is built, so preference changes made afterwards are not sent
     * by this instance.
     */
    public ChallengeAuthClient(Context context) throws JSONException {

        url = "";
        this.context = context;

        AppPreferences appPreferences = new AppPreferences(context);

        payload = new JSONObject();
        payload.put("avatar_id",appPreferences.getAvatarId());
        payload.put("gcm_reg_id",appPreferences.getGcmKey());
        payload.put("phone_number",appPreferences.getPhoneNumber());
        payload.put("user_name",appPreferences.getName());
        payload.put("sms_code",appPreferences.getChallengeSmsCode());
        payload.put("email",appPreferences.getChallengeEmail());
        payload.put("cpf",appPreferences.getChallengeCpf());
        payload.put("cipa_token", appPreferences.getCipaToken());
        payload.put("country_code",appPreferences.getChallengeCountryCode());
        payload.put("area_code",appPreferences.getChallengeCityCode());
        payload.put("year",appPreferences.getChallengeDobYear());
        payload.put("month",appPreferences.getChallengeDobMonth());
        payload.put("day",appPreferences.getChallengeDobDay());
        payload.put("sex",appPreferences.getChallengeGender());
        payload.put("treks",appPreferences.getChallengeBalanceTreks());
        BadgeStore badgeStore = new BadgeStore(context);
        payload.put("category",badgeStore.getCategory());
        payload.put("progress",badgeStore.getProgress());
        payload.put("score_30",badgeStore.getScore30());
        payload.put("odometer_30",badgeStore.getOdometer30());
        payload.put("score_60",badgeStore.getScore60());
        payload.put("odometer_60",badgeStore.getOdometer60());


    }

    /**
     * Returns the HTTP status from JsonPoster.post and copies its parsed body into response. For
     * statuses other than 200 that post returns without reading a body, response stays as it was,
     * normally null.
     */
    public final int send() throws NetworkException {

        // An empty url means no endpoint method has been chosen yet, and this is reported as
        // NOCONECTION without any network call.
        if (url.equals(""))
            throw new NetworkException(NetworkErrorType.NOCONECTION);

        JsonPoster jp = new JsonPoster(url);
        jp.context = context;

        AppPreferences appPrefs = new AppPreferences(context);

        // JsonPoster adds the auth fields, phone number and cipa token to the body only when this
        // challenge token is non-empty.
        jp.authToken = appPrefs.getChallengeToken();
        jp.cipaToken = appPrefs.getCipaToken();

        JSONObject json = null;
        int status = -1;

        try {

            // the fields are sent wrapped in a "data" object
            json = new JSONObject();
            json.put("data",payload);
            // payload now points at the wrapper, so a second send on the same instance would wrap
            // it again, as {"data":{"data":{...}}}.
            payload = json;

            status = jp.post(payload);

        }
        catch (NetworkException e)
        {
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new NetworkException(NetworkErrorType.INVALIDJSON);
        }

        // Only reached when post returned normally. Every error path above throws before it.
        response = jp.response;

        return status;
    }

    /**
     * Sends the current token to the refresh endpoint and records when a refresh succeeded, so the
     * stored time can drive the next weekly refresh.
     */
    public int refresh() {
        url = "https://api.service.example/mobile/authentication/refresh";

        int status = 0;

        AppPreferences appPrefs = new AppPreferences(context);

        try {

            status = send();
            String token;

            if (status == 200) {

                // The time is set before the token is parsed and again after it is stored. A parse
                // failure below then moves it back to the five-minute retry value.
                appPrefs.setChallengeLastRefresh(System.currentTimeMillis());

                try {
                    token = JsonRequests.getToken(response);
                    appPrefs.setChallengeToken(token);
                    appPrefs.setChallengeLastRefresh(System.currentTimeMillis());
                } catch (JSONException e) {
                    String message = " Json failed " + response.toString();
                    // Status is still 200 here, so the finally block does not act, and this line
                    // alone schedules the retry.
                    appPrefs.setChallengeLastRefresh(System.currentTimeMillis() - refreshWindowMillis); // try again in 5 min
                    e.printStackTrace();
                }

            }
            else {
                appPrefs.setChallengeLastRefresh(System.currentTimeMillis() - refreshWindowMillis); // try again in 5 min
            }
        }
        catch (NetworkException e)
        {
            // After a NetworkException status is still 0, so the finally block repeats this retry
            // stamp. For any non-200 status, the finally block applies the same stamp once more.
            appPrefs.setChallengeLastRefresh(System.currentTimeMillis() - refreshWindowMillis); // try again in 5 min
            e.printStackTrace();
        }
        finally {
            // any unsuccessful attempt is retried in 5 min
            if (status != 200)
                appPrefs.setChallengeLastRefresh(System.currentTimeMillis() - refreshWindowMillis);
        }

        return status;
    }

    /**
     * Registers with the stored SMS code and profile fields. On 200 it saves the returned token,
     * treks balance and avatar id. On another status it stamps the SMS-code request time.
     * NetworkException is swallowed, and the returned status is then 0 or the value set before the
     * throw.
     */
    public int register() {

        url = "https://api.service.example/mobile/authentication/register";

        int status = 0;
        try {

            status = send();
            String token;
            long treks;
            int avatarId;

            if (status == 200)
            {

                try {
                    token = JsonRequests.getToken(response);
                    // Missing or null fields fall back to 0 treks and avatar 1. Those defaults are
                    // then treated as "nothing returned" below.
                    if (response.has("treks") && !response.isNull("treks"))
                        treks = response.getLong("treks");
                    else treks = 0;
                    if (response.has("avatar_id") && !response.isNull("avatar_id"))
                        avatarId = response.getInt("avatar_id");
                    else avatarId = 1;
                } catch (JSONException e) {
                    String message = " Json failed " + response.toString();
                    e.printStackTrace();
                    status = 0;
                    throw new NetworkException(NetworkErrorType.INVALIDJSON);
                }

                AppPreferences appPrefs = new AppPreferences(context);
                appPrefs.setChallengeToken(token);
                appPrefs.setChallengeLastRefresh(System.currentTimeMillis());

                // A server-sent balance of exactly 0 is indistinguishable from a missing one and
                // leaves the stored balance unchanged.
                if (treks != 0)
                {
                    appPrefs.setChallengeBalanceTreks(treks);
                }

                // Likewise an avatar id of 1 never overwrites the stored avatar. For example, a
                // stored 4 stays 4 when the reply has avatar_id 1.
                if (avatarId != 1)
                {
                    appPrefs.setAvatarId(avatarId);
                }

                // Starts the feedback reminder clock at the moment of successful registration.
                appPrefs.setChallengeRemindFeedback(System.currentTimeMillis());

            }
            else
            {
                // This runs on any non-200 status that post returns instead of throwing.
                AppPreferences appPreferences = new AppPreferences(context);
                appPreferences.setChallengeSmsCodeRequested(System.currentTimeMillis());
            }

        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Registers the cipa token and, on 200, stores company, supervisor and five policy settings,
     * each with a default when the reply omits it. On failure it blanks the stored cipa token.
     */
    public int registerCipa() {

        url = "https://api.service.example/mobile/authentication/register_cipa";

        int status = 0;
        AppPreferences appPrefs = new AppPreferences(context);
        try {

            status = send();

            if (status == 200)
            {

                appPrefs.setCipaCompanyName        (JsonRequests.getCipaCompanyName(response));
                appPrefs.setCipaSupervisorName        (JsonRequests.getCipaSupervisorName(response));

                // Each setting is written and committed separately through the shared editor,
                // which ensureEditor prepares before each write.
                boolean ignoreIncidentWhileDriving = response.optBoolean("cipa_ignore_incident_use_while_driving",true);
                appPrefs.ensureEditor();
                appPrefs.editor.putBoolean("pref_cipa_ignore_incident_use_while_driving", ignoreIncidentWhileDriving);
                appPrefs.editor.commit();

                // The key name is used exactly as the server sends it. The long value, default 80,
                // is stored as a float preference.
                float minSpeedLimit = response.optLong("cipe_define_min_speed_limit",80);
                appPrefs.ensureEditor();
                appPrefs.editor.putFloat("pref_cipa_define_min_speed_limit", minSpeedLimit);
                appPrefs.editor.commit();

                boolean showRanking = response.optBoolean("cipa_define_show_ranking",false);
                appPrefs.ensureEditor();
                appPrefs.editor.putBoolean("pref_cipa_show_ranking", showRanking);
                appPrefs.editor.commit();

                int professionalOdometer = response.optInt("cipa_define_professional_odometer",800);
                appPrefs.ensureEditor();
                appPrefs.editor.putInt("pref_cipa_professional_odometer", professionalOdometer);
                appPrefs.editor.commit();

                int expertOdometer = response.optInt("cipa_define_expert_odometer",1000);
                appPrefs.ensureEditor();
                appPrefs.editor.putInt("pref_cipa_expert_odometer", expertOdometer);
                appPrefs.editor.commit();

            }
            else
            {
                // On a non-200 status the cipa token is emptied, so the next payload sends an
                // empty cipa_token. A NetworkException skips this reset.
                appPrefs.ensureEditor();
                appPrefs.editor.putString("pref_cipa_token", "");
                appPrefs.editor.commit();
            }

        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Submits the stored CPF. When the status is not 200, or a NetworkException occurs, the stored
     * value is replaced by the eleven-zero string.
     */
    public int registerCpf() {

        url = "https://api.service.example/mobile/authentication/register_cpf";
        AppPreferences appPrefs = new AppPreferences(context);

        int status = 0;
        try {

            status = send();

            // Only status 200 keeps the submitted value.
            if (status != 200)
            {
                appPrefs.ensureEditor();
                appPrefs.editor.putString("pref_challenge_cpf", "00000000000");
                appPrefs.editor.commit();
            }

        }
        catch (NetworkException e)
        {
            appPrefs.ensureEditor();
            appPrefs.editor.putString("pref_challenge_cpf", "00000000000");
            appPrefs.editor.commit();
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Submits the stored email. Any non-200 status or NetworkException clears the stored email to
     * an empty string.
     */
    public int registerEmail() {

        url = "https://api.service.example/mobile/authentication/register_email";

        AppPreferences appPrefs = new AppPreferences(context);

        int status = 0;
        try {

            status = send();

            if (status != 200)
            {
                appPrefs.ensureEditor();
                appPrefs.editor.putString("pref_challenge_email", "");
                appPrefs.editor.commit();
            }
        }
        catch (NetworkException e)
        {
            appPrefs.ensureEditor();
            appPrefs.editor.putString("pref_challenge_email", "");
            appPrefs.editor.commit();
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Moves the account to the number in the payload. On 200 it stores the new token and number,
     * clears the local contact table and starts the contact upload service.
     */
    public int registerNewPhone() {

        url = "https://api.service.example/mobile/authentication/register_new_phone";

        int status = 0;
        try {

            status = send();

            if (status == 200)
            {
                String token;
                String phoneNumber;

                try {
                    token = JsonRequests.getToken(response);
                    // getString throws when phone_number is absent, which turns a 200 reply into
                    // status 0 through the INVALIDJSON throw that the outer catch swallows.
                    phoneNumber = response.getString("phone_number");

                } catch (JSONException e) {
                    String message = " Json failed " + response.toString();
                    e.printStackTrace();
                    status = 0;
                    throw new NetworkException(NetworkErrorType.INVALIDJSON);
                }

                AppPreferences appPrefs = new AppPreferences(context);
                appPrefs.setChallengeToken(token);
                appPrefs.setChallengeLastRefresh(System.currentTimeMillis());
                // The same number is written under both the challenge key and the general phone
                // key, so later payloads and JsonPoster's phone_number field use it.
                appPrefs.ensureEditor();
                appPrefs.editor.putString("pref_challenge_phone_number", phoneNumber);
                appPrefs.editor.commit();
                appPrefs.ensureEditor();
                appPrefs.editor.putString("pref_phone_number", phoneNumber);
                appPrefs.editor.commit();

                // Contacts are cleared before the upload service starts, so the service begins
                // from an empty local table.
                ContactDatabaseHelper contactDatabaseHelper = new ContactDatabaseHelper(context);
                contactDatabaseHelper.clearData();

                contactDatabaseHelper.close();

                // startService runs asynchronously, so this method returns before the contact list
                // is sent.
                Intent intent = new Intent(context, SendContactListService.class);
                context.startService(intent);



            }
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Unlike the other operations, NetworkException from send propagates to the caller, and a
     * missing sms_code is converted into one.
     */
    public int requestCode() throws NetworkException {
        url = "https://api.service.example/mobile/authentication/request_code";

        int status = 0;
        try {

            status = send();

            if (status == 200)
            {
                // getInt throws when sms_code is missing or not numeric, and nothing is saved in
                // that case.
                int code = response.getInt("sms_code");

                AppPreferences appPrefs = new AppPreferences(context);
                appPrefs.ensureEditor();
                appPrefs.editor.putInt("pref_challenge_sms_code", code);
                appPrefs.editor.commit();
                appPrefs.setChallengeSmsCodeRequested(System.currentTimeMillis());

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A JSON error after a 200 reply surfaces as INVALIDJSON rather than as a status code.
            throw new NetworkException(NetworkErrorType.INVALIDJSON);
        }

        return status;
    }


}
