/*
 * Checked exception for network failures that carries a NetworkErrorType and turns it into a
 * localized message through describe.
 */
package app.network.error;

import android.content.Context;

import com.prinovia.trekken.R;

public class NetworkException extends Exception {
	/**
	 * Default value used by the no-argument constructor.
	 */
	public NetworkErrorType type = NetworkErrorType.IOERROR;

	public NetworkException() {
	}

	public NetworkException(NetworkErrorType type) {
		this.type= type;
	}
	public String describe(Context context){
		// Maps the type to an internal code, then the code to a string resource; IOERROR and
		// NOCONECTION share the network-down message, and NOEXCEPTION yields the server-error one.
		int code =100;
		switch (type) {
			case IOERROR:	code =100; break;
			case NOCONECTION: 	code =100; break;
			case AUTHENTICATION: 	code =101; break;
			case TIMEOUT: 	code =103; break;
			case NOEXCEPTION: 	code =102; break;
			case INVALIDJSON: 	code =104; break;
			default: 	code =102; 
		}

		switch (code) {
			case 100:	return context.getString(R.string.message_failed_network_down); 
			case 101: 	return context.getString(R.string.message_failed_network_login_failed); 
			case 102: 	return context.getString(R.string.message_failed_network_server_error); 
			case 103: return context.getString(R.string.message_failed_network_time_out); 
			case 104: return context.getString(R.string.message_failed_network_invalid_json); 
			default: 	return context.getString(R.string.message_failed_network_server_error); 
		}
	}
}
