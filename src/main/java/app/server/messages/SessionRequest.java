/*
 * Opens a session by posting the registration data stored in preferences to the create_session
 * endpoint. On HTTP 200 it stores the returned token as the authenticity token.
 */
package app.server.messages;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.network.error.NetworkErrorType;
import app.network.error.NetworkException;

public class SessionRequest {

	public JSONObject payload;
	public Context context;

	public SessionRequest(Context context) throws JSONException {

		this.context = context;

		AppPreferences pref = new AppPreferences(context);

		String register_code = pref.getRegisterCode();
		String phoneSerial = pref.getPhoneSerial();
		String driver = pref.getPhoneNumber();
		String gcm_key = pref.getGcmKey();
		// The stored phone number fills the second argument of buildRegister, the same slot that
		// RegisterRequest fills with its phone_number.
		payload = JsonMessages.buildRegister(register_code, driver, phoneSerial, gcm_key);
	}

	public int createSession() throws NetworkException {

		RequestSender sender = new RequestSender("https://sistema.fleet.example/mobile/authentication/create_session");
		// The sender needs a context to load its trust store; no token is sent with this request.
		sender.context = context;
		int result;

		try {
			result = sender.send(payload);
		} catch (NetworkException e) {
			e.printStackTrace();
			throw e;
		}

		//If Session was successful, set Authenticity Token for the session.
		if (result == 200) {
			String token = "";

			try {
				// A 200 reply without a token string becomes INVALIDJSON and leaves the stored
				// token as it was.
				token = sender.response.getString("token");
			}
			catch (JSONException e) {
				e.printStackTrace();
				throw new NetworkException(NetworkErrorType.INVALIDJSON);
			}

			AppPreferences pref = new AppPreferences(context);
			pref.setAuthenticityToken(token);
		}

		// Non-200 codes that RequestSender returns rather than throws come back unchanged.
		return result;
	}




}
