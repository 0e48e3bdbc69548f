/*
 * Categories of network failure that NetworkException turns into user-facing messages.
 */
package app.network.error;

public enum NetworkErrorType {
	NOEXCEPTION, NOCONECTION, AUTHENTICATION, TIMEOUT, IOERROR, INVALIDJSON;
}
