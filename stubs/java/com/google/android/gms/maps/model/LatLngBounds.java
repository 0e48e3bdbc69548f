// Stand-in for Maps' LatLngBounds: a box from its south-west to its north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude " + southwest.latitude
                    + " is above northern latitude " + northeast.latitude);
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The middle of the box; a box that crosses the 180th meridian (west edge east of the east edge) wraps. */
    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360;
        }
        double longitude = (west + east) / 2;
        if (longitude >= 180) {
            longitude -= 360;
        }
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
