// Stand-in for Play services' ActivityRecognition: the API token, the single ActivityRecognitionApi, and clients.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {

    public static final Api API = new Api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
