/*
 * Sends one JSON object by HTTP POST and turns the reply into either a parsed JSONObject or a
 * typed NetworkException. Callers set authToken, cipaToken and context before post. When authToken
 * is non-empty, post adds auth and identity fields to the object before writing it. Only status
 * 200 reads a body into response, and statuses 400, 401 and 408 are thrown as errors.
 */
package app.challenge.network;

import android.content.Context;

import app.badge.AppPreferences;
import app.network.error.NetworkException;
import app.network.error.NetworkErrorType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPoster
{


    public Context context = null;
    public String url;
    public int responseCode;
    public JSONObject  response;
    public String authToken;
    public String cipaToken;

    /**
     * cipaToken has no initial value here, so callers set it before post whenever authToken is
     * non-empty.
     */
    public JsonPoster(String url) {

        this.url = url;
        authToken = "";

    }

    /**
     * Returns the HTTP status and fills response only for 200. The JSONObject passed in is
     * modified in place when auth fields are added.
     */
    public int post(JSONObject json) throws NetworkException {


        URL myUrl = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            myUrl = new URL(url);
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setUseCaches(false);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json; charset=UTF-8");

            // Fields are added to the caller's object itself, so the caller's payload afterwards
            // contains them too.
            if (authToken.length() > 0 && json != null) {

                try {

                    JsonRequests.addAuthFields(json, authToken);
                    AppPreferences prefs = new AppPreferences(context);
                    // The stored phone number overrides any phone_number already in the body,
                    // unless the stored value is empty.
                    if (!prefs.getPhoneNumber().equals(""))
                        json.put("phone_number", prefs.getPhoneNumber());

                    if (cipaToken.length() > 0)
                        json.put("cipa_token", cipaToken);

                    json.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new NetworkException(NetworkErrorType.IOERROR);
                }
            }

            if (json != null) {

                // Opening the output stream connects implicitly, so the later connect call has no
                // further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(json.toString());

                writer.flush();
                writer.close();
                os.close();

            }



            conn.connect();
            responseCode = conn.getResponseCode();
            // Every non-200 reply disconnects here, before its error is thrown or its code
            // returned.
            if (responseCode != 200)
                conn.disconnect();
            if (responseCode == 200) {
                is = conn.getInputStream();
            } else if (responseCode == 401) {
                // context may be null, and then the stored authenticity token is left untouched
                // before AUTHENTICATION is thrown.
                if (context != null) {
                    AppPreferences appPreferences = new AppPreferences(context);
                    appPreferences.setAuthenticityToken("");
                }

                throw new NetworkException(NetworkErrorType.AUTHENTICATION);
            }
            else if (responseCode == 400) {
                throw new NetworkException(NetworkErrorType.INVALIDJSON);
            }
            else if (responseCode == 408) {
                throw new NetworkException(NetworkErrorType.TIMEOUT);
            }
            else
            {
                // Any other status, such as 500, is returned without reading a body or changing
                // response.
                return responseCode;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }

        // Read our JSON response as a String
        String result = "";
        try {
            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(is),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line is re-terminated with a newline, which the JSON parser ignores.
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NetworkException(NetworkErrorType.IOERROR);
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Try parsing our JSON formatted response
        try {
            // An empty or non-object body, such as a JSON array, is reported as INVALIDJSON.
            this.response = new JSONObject(result);
        } catch(JSONException e) {
            e.printStackTrace();
            throw new NetworkException(NetworkErrorType.INVALIDJSON);
        }


        return responseCode;

    }

}
