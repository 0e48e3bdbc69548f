/*
 * Base for server calls: a subclass sets url and body, then calls send. send posts the body
 * through JsonPoster with the challenge and CIPA tokens read from AppPreferences, and keeps the
 * reply in response for the subclass to read. getErrorMessage turns the returned status into user
 * text.
 */
package app.server.request;

import android.content.Context;

import app.badge.AppPreferences;
import app.network.error.NetworkErrorType;
import app.network.error.NetworkException;
import app.challenge.network.JsonPoster;


import com.prinovia.trekken.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {

    public Context context;

    /**
     * Null until a subclass constructor sets it; getBody needs it set.
     */
    public JSONObject body;
    public JSONObject response = null;

    public String url = "";

    public ServerRequest(Context context) {
        this.context = context;
    }

    /**
     * An empty url raises NOCONECTION before any post. response is replaced only after a post
     * returns, so a NetworkException leaves the previous reply in place.
     */
    public int send() throws JSONException, NetworkException {
        int status;

        if (this.url.equals("")) {
            throw new NetworkException(NetworkErrorType.NOCONECTION);
        }

        JsonPoster poster = new JsonPoster(url);
        poster.context = this.context;
        AppPreferences prefLocalData = new AppPreferences(this.context);
        poster.authToken = prefLocalData.getChallengeToken();
        poster.cipaToken = prefLocalData.getCipaToken();

        try {
            status = poster.post(body);
        } catch (NetworkException e) {
            e.printStackTrace();
            throw e;
        }
        response = poster.response;
        return status;
    }

    public int submit() throws JSONException, NetworkException {
        return send();
    }

    public String getBody() {
        return body.toString();
    }

    public String getErrorMessage(int status) {

        switch (status) {
            case 200:
                return "";
            case 409:
                return context.getString(R.string.message_failed_install_conflict);
            case 408:
                return context.getString(R.string.message_failed_timeout);
            case 403:
                return context.getString(R.string.message_failed_install_device_forbidden);
            case 404:
                return context.getString(R.string.message_failed_install_code_unauthorized);
            // Covers 0 and every status not listed, for example 500.
            default:
                return context.getString(R.string.message_failed_network_down);
        }
    }


}
