// Stand-in for Maps' MapFragment: an android.app.Fragment showing an empty view. getMapAsync keeps the callback
// and calls onMapReady with this fragment's GoogleMap stand-in on the main looper once the fragment is attached.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;
    private boolean attached;

    public MapFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        if (!pendingCallbacks.isEmpty()) {
            mainHandler.post(this::deliverMap);
        }
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (attached) {
            mainHandler.post(this::deliverMap);
        }
    }

    private void deliverMap() {
        if (!attached || pendingCallbacks.isEmpty()) {
            return;
        }
        if (map == null) {
            map = new GoogleMap();
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
