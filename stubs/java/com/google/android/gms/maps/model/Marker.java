// Stand-in for Maps' Marker: a marker a GoogleMap stand-in has recorded; it keeps its title and snippet and
// whether its info window was asked for.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + icon + ", title=" + title + "}";
    }
}
