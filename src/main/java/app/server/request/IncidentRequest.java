/*
 * Builds the JSON body of an incident report. The long constructor puts detection measurements and
 * device details under "incident_data" with report_error false. The short one sends only driver
 * info and time with report_error true. The string constructor restores a body from JSON text.
 * Each one leaves its result in the inherited body field.
 */
package app.server.request;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentRequest extends ServerRequest {
    
    /**
     * Keys don't always match parameter names: gravError_summary is sent as "sound", and
     * steadSpeedy as "stead_speedy".
     */
    public IncidentRequest(Context context, 
            String type,
            long time,
            String gravError_summary,
            String driver_info,
            int updateRate,
            int classification,
            String summary,
            double lat,
            double lon,
            double accuracy,
            float acc,
            float meanSpeed,
            float meanSpeedStart,
            float meanSpeedEnd,
            float meanBearingStart,
            float meanBearingEnd,
            float deltaTime,
            float th1,
            int th1_signal,
            float th2,
            int th2_signal,
            float area,
            float window,
            float deviationBearing,
            float deviationSpeed,
            float steadSpeedy,
            int appVersion) throws JSONException {
        super(context);
        
        JSONObject j_data = new JSONObject();
        
        j_data.put("type", type);
        j_data.put("time", time);
        j_data.put("sound", gravError_summary);
        j_data.put("driver_info", driver_info);
        j_data.put("update_rate", updateRate);
        j_data.put("classification", classification);
        j_data.put("summary", summary);
        j_data.put("lat", lat);
        j_data.put("lon", lon);
        j_data.put("accuracy", accuracy);
        j_data.put("acc", acc);
        j_data.put("mean_speed", meanSpeed);
        j_data.put("mean_speed_start", meanSpeedStart);
        j_data.put("mean_speed_end", meanSpeedEnd);
        j_data.put("mean_bearing_start", meanBearingStart);
        j_data.put("mean_bearing_end", meanBearingEnd);
        j_data.put("delta_time", deltaTime);
        j_data.put("th1", th1);
        j_data.put("th1_signal", th1_signal);
        j_data.put("th2", th2);
        j_data.put("th2_signal", th2_signal);
        j_data.put("area", area);
        j_data.put("window", window);
        j_data.put("deviation_bearing", deviationBearing);
        j_data.put("deviation_speed", deviationSpeed);
        j_data.put("stead_speedy", steadSpeedy);
        // The SDK level is sent as a string. The phone model joins manufacturer and model with " /
        // ", so maker M and model X give "M / X".
        j_data.put("android", String.valueOf(android.os.Build.VERSION.SDK_INT));
        j_data.put("phone_model", android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL);
        j_data.put("alpha", 0);
        j_data.put("app_version", appVersion);
        // false marks a measured incident, as opposed to the error report built by the second
        // constructor.
        j_data.put("report_error", false);
        
        
        // Both constructors use the same envelope: the data object under "incident_data" beside
        // the request name.
        JSONObject o = new JSONObject();
        o.put("incident_data", j_data);
        o.put("request", "incident");
        
        this.body = o;
    }
    /**
     * Builds a minimal error report that carries no measurements, only the driver info, time and
     * report_error true.
     */
    public IncidentRequest(Context context, 
            String driver_info,
            long time) throws JSONException {
        super(context);
        
        JSONObject j_data = new JSONObject();
        
        j_data.put("driver_info", driver_info);
        j_data.put("time", time);
        j_data.put("report_error", true);
        
        JSONObject o = new JSONObject();
        o.put("incident_data", j_data);
        o.put("request", "incident");
        
        this.body = o;
    }
    
    
    /**
     * Restores a report from its JSON text. Malformed text escapes as an undeclared JSONException.
     */
    public IncidentRequest(final Context context, final String body) {
        super(context);
        try {
            this.body = new JSONObject(body);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
