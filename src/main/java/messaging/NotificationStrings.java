package messaging;

/*
String resource id of the fallback notification channel label.
*/
public final class NotificationStrings {
	/**
	 * Used as an int resource id, so it must equal the id of the matching string resource.
	 */
	public static final int fcm_fallback_notification_channel_label = 2131558755;
}
