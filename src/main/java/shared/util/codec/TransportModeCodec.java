package shared.util.codec;

import android.content.ContentResolver;
import android.provider.Settings;

import app.score.TransportMode;

import com.prinovia.trekken.R;

/**
 * Turns a recognized TransportMode into the string stored in the "last_recognition_*"
 * preferences, and answers whether the phone's location service is switched on.
 */
public class TransportModeCodec {

    /**
     * ActiveRecognitionService reads the stored value back and switches on exactly "vehicle"
     * and "bicycle"; every other string counts as UNKNOWN.
     */
    public static String encode(TransportMode mode) {
        switch (mode) {
            case VEHICLE:
                return "vehicle";
            case BICYCLE:
                return "bicycle";
            default:
                return "unknown";
        }
    }

    /**
     * True unless the location mode in the system settings is off.
     */
    public static boolean isGpsEnabled(ContentResolver contentResolver) {
        int mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Message shown on a club card whose discount request failed (status 4). The server's
     * error codes have no texts of their own, so every code gets the card's failure message.
     */
    public static int getMessageRes(int errorCode) {
        return R.string.club_card_dialog_message_failed;
    }
}
