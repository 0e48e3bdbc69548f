/*
 * Comparator that orders map markers by straight-line distance from a fixed origin, so an
 * ascending sort puts the nearest marker first. For each comparison it builds a Location from each
 * marker's position and measures it with Location.distanceTo. Both items must be Marker instances,
 * or the casts throw ClassCastException.
 */
package app.challenge.dialog;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.prinovia.trekken.challenge.gui.ChallengeMapViewActivity;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
    public final Location origin;

    public DistanceComparator(ChallengeMapViewActivity activity, Location origin) {
        this.origin = origin;
    }

    @Override
    public int compare(Object item1, Object item2)
    {
        Marker marker1 = (Marker) item1;
        Marker marker2 = (Marker) item2;
        Location location1 = new Location("GPS");
        location1.setLatitude(marker1.getPosition().latitude);
        location1.setLongitude(marker1.getPosition().longitude);
        double distance1 = origin.distanceTo(location1);
        Location location2 = new Location("GPS");
        location2.setLatitude(marker2.getPosition().latitude);
        location2.setLongitude(marker2.getPosition().longitude);
        double distance2 = origin.distanceTo(location2);
        // Example: origin to A is 120 m and origin to B is 300 m, so compare(A, B) returns -1 and
        // A sorts first. Equal distances return 0.
        if (distance1 > distance2) {
            return 1;
        } else if (distance1 < distance2) {
            return-1;
        }
        return 0;
    }
}
