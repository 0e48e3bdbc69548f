// Stand-in for Maps' CameraUpdate: one camera move, either to a position or to fit a box with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition cameraPosition;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition cameraPosition, LatLngBounds bounds, int padding) {
        this.cameraPosition = cameraPosition;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return cameraPosition != null ? "CameraUpdate{" + cameraPosition + "}"
                : "CameraUpdate{" + bounds + ", padding=" + padding + "}";
    }
}
