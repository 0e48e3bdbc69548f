/*
 * Builds the body of an "update_incident_data" request. It carries an incident's type, time,
 * classification, position with accuracy, acceleration and speed under "incident_data". A second
 * constructor restores a body from JSON text, and malformed text escapes as an undeclared
 * JSONException.
 */
package app.server.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentUpdateRequest extends ServerRequest {
    
    /**
     * Parameters map one-to-one onto same-named keys, except updateRate-style renames don't occur
     * here.
     */
    public IncidentUpdateRequest(Context context, 
            String type,
            long time,
            int classification,
            double lat,
            double lon,
            double accuracy,
            float acc,
            float speed) throws JSONException {
        super(context);
        
        JSONObject j_data = new JSONObject();
        
        j_data.put("type", type);
        j_data.put("time", time);
        j_data.put("classification", classification);
        j_data.put("lat", lat);
        j_data.put("lon", lon);
        j_data.put("accuracy", accuracy);
        j_data.put("acc", acc);
        j_data.put("speed", speed);
        
        
        JSONObject o = new JSONObject();
        o.put("incident_data", j_data);
        o.put("request", "update_incident_data");
        
        this.body = o;
        
    }
    public IncidentUpdateRequest(final Context context, final String body) {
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
