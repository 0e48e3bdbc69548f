// Stand-in for Maps' BitmapDescriptor: names the image a marker would be drawn with; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + source + "}";
    }
}
