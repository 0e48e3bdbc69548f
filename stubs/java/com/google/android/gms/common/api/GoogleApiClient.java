// Stand-in for Play services' GoogleApiClient: connect() always succeeds, and onConnected(null) reaches the
// callbacks from the main looper, as the real client reports on the main thread after connect() returns.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Kept only for the call chain: connecting never fails here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Does nothing when already connected or connecting; otherwise connects on the next turn of the main looper. */
    public void connect() {
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
        }
        mainHandler.post(this::finishConnect);
    }

    private void finishConnect() {
        synchronized (this) {
            if (!connecting) {
                // disconnect() came first
                return;
            }
            connecting = false;
            connected = true;
        }
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onConnected(null);
        }
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }
}
