/*
 * Refreshes the CIPA settings held on the device from the server, sending the stored CIPA token,
 * and broadcasts the outcome. refreshCipa posts through ServerRequest.send. On status 200 it
 * copies the company and supervisor names plus four option values from the reply into
 * AppPreferences, using a default for each option the reply lacks.
 */
package app.server.request;

import android.content.Context;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;
import app.update.BroadcastSender;
import app.network.error.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshCipaRequest extends ServerRequest {

    public RefreshCipaRequest(Context context) throws JSONException {
        super(context);
        AppPreferences pref = new AppPreferences(context);
        body =  new JSONObject();
        body.put("cipa_token", pref.getCipaToken());
    }

    public RefreshCipaRequest(Context context,String body) throws JSONException {
        super(context);
        this.body = new JSONObject(body);

    }

    /**
     * Returns the HTTP status, or 0 on a JSONException. Success broadcasts on
     * "KEY_UPDATE_GUI_CLUB"; anything else broadcasts the matching error text on "KEY_FAILED".
     */
    public int refreshCipa() throws NetworkException {
        final int STATUS_SUCCESS = 200;
        int status = 0;
        url = "https://api.example/mobile/authentication/refresh_cipa";


        try {
            status = send();
            if (status == STATUS_SUCCESS) {
                AppPreferences prefLocalData = new AppPreferences(context);
                prefLocalData.setCipaCompanyName(JsonRequests.getCipaCompanyName(response));
                prefLocalData.setCipaSupervisorName(JsonRequests.getCipaSupervisorName(response));
                // A missing flag defaults to true.
                boolean value_2 = response.optBoolean("cipa_ignore_incident_use_while_driving", true);
                prefLocalData.ensureEditor();
                prefLocalData.editor.putBoolean("pref_cipa_ignore_incident_use_while_driving", value_2);
                prefLocalData.editor.commit();

                // Read as a long, then widened to float, so a missing key stores 80.0 and a
                // fractional reply such as 85.7 is stored as 85.0.
                float value_3 = response.optLong("cipe_define_min_speed_limit", 80);
                prefLocalData.ensureEditor();
                prefLocalData.editor.putFloat("pref_cipa_define_min_speed_limit",value_3);
                prefLocalData.editor.commit();

                // A missing flag defaults to false here.
                boolean show_ranking = response.optBoolean("cipa_define_show_ranking",false);
                prefLocalData.ensureEditor();
                prefLocalData.editor.putBoolean("pref_cipa_show_ranking",show_ranking);
                prefLocalData.editor.commit();

                // Defaults apply when the key is missing: 800 for professional and 1000 for
                // expert.
                int professional_km = response.optInt("cipa_define_professional_odometer",800);
                prefLocalData.ensureEditor();
                prefLocalData.editor.putInt("pref_cipa_professional_odometer",professional_km);
                prefLocalData.editor.commit();

                int expert_km = response.optInt("cipa_define_expert_odometer",1000);
                prefLocalData.ensureEditor();
                prefLocalData.editor.putInt("pref_cipa_expert_odometer",expert_km);
                prefLocalData.editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 0;
        } finally {
            if (status == STATUS_SUCCESS) {
                BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
            } else {
                BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(status), context);
            }
        }
        return status;
    }

}
