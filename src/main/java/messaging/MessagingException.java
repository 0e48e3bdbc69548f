package messaging;

import java.util.Locale;

/**
 * Exception carrying the error code reported by the messaging service as its message.
 */
public final class MessagingException extends Exception {

	/**
	 * The error code becomes the exception message exactly as given, case included; null is
	 * allowed.
	 */
	public MessagingException(String code) {
		super(code);
		if(code != null) {
			switch(code.toLowerCase(Locale.US)) {
				case "toomanymessages":
				case "missing_to":
				case "messagetoobig":
				case "service_not_available":
				case "invalid_parameters":
			}
		}
	}
}
