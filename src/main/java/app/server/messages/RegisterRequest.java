/*
 * Registers the device using a register code, a phone number, a serial and the stored push key. On
 * HTTP 200 it saves the returned token, the company name and the code into preferences.
 */
package app.server.messages;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.network.error.NetworkErrorType;
import app.network.error.NetworkException;

public class RegisterRequest {

	public JSONObject payload;
	public Context context;
	public String register_code;


	public RegisterRequest(Context context, String register_code, String phone_number, String phone_serial) throws JSONException {

		this.context = context;

		// Only the stored copy is upper-cased; the payload below is built from the code exactly as
		// passed in.
		this.register_code = register_code.toUpperCase();

		AppPreferences pref = new AppPreferences(context);
		String gcm_key = pref.getGcmKey();
		payload = JsonMessages.buildRegister(register_code, phone_number, phone_serial, gcm_key);

	}

	public int register() throws NetworkException {
		
		RequestSender sender = new RequestSender("https://sistema.fleet.example/mobile/authentication/register");
		sender.init(context);

		int result;

		try {
			result = sender.send(payload);
		} catch (NetworkException e) {
			e.printStackTrace();
			throw e;
		}

		//If register was successful, set Authenticity Token and register code.
		if (result == 200) {
			String token = "";
			String company = "";

			// A 200 reply that lacks token or company is reported as INVALIDJSON, and nothing is
			// written to preferences.
			try {
				token = sender.response.getString("token");
				company = sender.response.getString("company");
			}
			catch (JSONException e) {
				new StringBuilder(" Json failed ").append(sender.response.toString()).toString();
				e.printStackTrace();
				throw new NetworkException(NetworkErrorType.INVALIDJSON);
			}

			AppPreferences pref = new AppPreferences(context);
			pref.setAuthenticityToken(token);
			// ensureEditor runs before each put, and each preference gets its own commit; the
			// challenge token is reset to an empty string.
			pref.ensureEditor();
			pref.editor.putString("pref_register_code", register_code);
			pref.editor.commit();
			pref.ensureEditor();
			pref.editor.putString("pref_company_name", company);
			pref.editor.commit();
			pref.ensureEditor();
			pref.editor.putString("pref_challenge_token", "");
			pref.editor.commit();
		}
		
		// Non-200 codes that RequestSender returns rather than throws come back unchanged, with
		// preferences untouched.
		return result;
	}
	



}
