// Stand-in for Play services' location LocationListener: the callback a test calls with each fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
