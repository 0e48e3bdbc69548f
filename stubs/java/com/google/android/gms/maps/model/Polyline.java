// Stand-in for Maps' Polyline: a line a GoogleMap stand-in has recorded; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean geodesic;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
        this.color = options.color;
        this.width = options.width;
        this.geodesic = options.geodesic;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
