/*
 * Holds a text with an integer code; the empty constructor leaves null and 0.
 */
package app.notification.data;

public class NotificationData {
    public String text;
    public int code;

    public NotificationData() {
    }

    public NotificationData(String text, int code) {
        this.text = text;
        this.code = code;
    }
}
