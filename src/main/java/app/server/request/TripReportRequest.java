/*
 * Builds the daily driving-data report. It loads the previous day's trip score and combines it
 * with profile preferences, stored location stats and badge totals, then passes everything to
 * JsonRequests.buildDrivingDataRequest. A second constructor restores a body from saved JSON text.
 */
package app.server.request;

import android.content.Context;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.challenge.network.JsonRequests;
import app.score.StatsPreferences;
import app.score.TripScore;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TripReportRequest extends ServerRequest {
    
    public TripReportRequest(Context context) throws JSONException {
        super(context);
        
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        
        TripScore tripScore = new TripScore(context);
        // The flag is set before loadCurrentTrip() so that the load sees it.
        tripScore.yesterday = true;
        tripScore.loadCurrentTrip();
        
        AppPreferences p = new AppPreferences(context);
        StatsPreferences s = new StatsPreferences(context);
        
        BadgeStore badgeStore = new BadgeStore(this.context);
        
        // Latitude and longitude stay 0 unless the user enables position sharing. Accuracy is sent
        // either way.
        float lat = 0, lon = 0;
        if (p.isChallengeSharePosition()) {
            lat = s.getLatitude();
            lon = s.getLongitude();
        }
        
        body = JsonRequests.buildDrivingDataRequest(
                p.getName(), 
                p.getCipaToken(), 
                tripScore.maxSpeed, 
                System.currentTimeMillis(), 
                tripScore.getScore(), 
                badgeStore.getScore30(),
                tripScore.odometer,
                badgeStore.getOdometer30(), 
                tripScore.totalIncidents, 
                tripScore.cornerCount, 
                tripScore.accelerationCount, 
                tripScore.useWhileDrivingCount, 
                tripScore.speedCount, 
                p.getAvatarId(), 
                p.isChallengeChampionshipEnabled(), 
                p.getChallengeBalanceTreks(), 
                lat,
                lon,
                s.getAccuracy(),
                badgeStore);
        
    }
    
    /**
     * Malformed JSON text escapes as an undeclared JSONException.
     */
    public TripReportRequest(final Context context, final String body) {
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
