/*
 * Asks the server to detach the device from its CIPA, sending the stored CIPA token, and
 * broadcasts the outcome. On status 200, local CIPA data is cleared only when the reply names
 * neither a company nor a supervisor. In that case two club-list requests are then queued through
 * UploadTask for later sending.
 */
package app.server.request;

import android.content.Context;

import app.badge.AppPreferences;
import app.challenge.network.JsonRequests;
import app.challenge.network.JsonRequests.ClubListScope;
import app.update.BroadcastSender;
import app.update.UploadTask;
import app.network.error.NetworkException;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveCipaRequest extends ServerRequest {

    public RemoveCipaRequest(Context context) throws JSONException {
        super(context);
        AppPreferences pref = new AppPreferences(context);
        body =  new JSONObject();
        body.put("cipa_token", pref.getCipaToken());
    }

    public RemoveCipaRequest(Context context,String body) throws JSONException {
        super(context);
        this.body = new JSONObject(body);

    }

    /**
     * Returns the HTTP status, or 0 on a JSON or database error. A NetworkException from send
     * propagates after the failure broadcast.
     */
    public int removeCipa() throws NetworkException {
        final int STATUS_SUCCESS = 200;
        int status= 0;
        url = "https://api.example/mobile/authentication/remove_cipa";

        try {
            status = send();
            if (status == STATUS_SUCCESS) {
                AppPreferences prefLocalData = new AppPreferences(context);
                String cipaCompanyName = JsonRequests.getCipaCompanyName(response);
                String cipaSupervisorName = JsonRequests.getCipaSupervisorName(response);
                // Both names must be empty. If the reply still carries either one, nothing is
                // cleared or queued, though the call still counts as success.
                if (cipaCompanyName.equals("") && cipaSupervisorName.equals("")){
                    prefLocalData.setCipaToken("");
                    prefLocalData.setCipaSupervisorName("");
                    prefLocalData.setCipaCompanyName("");

                    // Each request is stored as its JSON body text under the ClubListRequest class
                    // string, one for COUNTRY scope and one for AREA, both with 0.
                    ServerRequest r_country = new ClubListRequest(context,ClubListScope.COUNTRY,0);
                    UploadTask.insertRecord(context, ClubListRequest.class.toString(), r_country.getBody(), 2);

                    ServerRequest r_state = new ClubListRequest(context,ClubListScope.AREA,0);
                    UploadTask.insertRecord(context, ClubListRequest.class.toString(), r_state.getBody(), 2);                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status = 0;
        } catch (SQLException e) {
            e.printStackTrace();
            status = 0;
        }
        finally {
            if (status == STATUS_SUCCESS) {
                BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
            } else {
                BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(status), context);
            }
        }
        return status;
    }

}
