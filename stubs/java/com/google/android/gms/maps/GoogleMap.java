// Stand-in for Maps' GoogleMap: records markers, lines and camera moves and draws nothing. With nothing to render,
// the map counts as loaded at once: the load callback last set is called once, on the next turn of the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback loadedCallback;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;

    /** Made by MapFragment; public so a test can hand one to an OnMapReadyCallback itself. */
    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /** Removes the markers and lines; camera moves stay recorded. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** As the real map: one callback is kept (a later call replaces it) and called once, when the map has loaded. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        loadedCallback = callback;
        mainHandler.post(this::loaded);
    }

    private void loaded() {
        OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Test hook: the markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Test hook: the lines on the map now, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Test hook: every camera move asked for, oldest first. */
    public List<CameraUpdate> getCameraUpdates() {
        return new ArrayList<>(cameraUpdates);
    }
}
