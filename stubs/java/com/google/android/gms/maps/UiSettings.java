// Stand-in for Maps' UiSettings: keeps which map controls are switched on.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
