package app.challenge;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Schedules a background run of a JobIntentService. Unlike startService this may be called while
 * the app is in the background (end of a trip, daily reset, inside the upload itself).
 */
public class WorkScheduler {

    // JobIntentService needs one fixed job id per service class
    public static final int UPLOAD_JOB_ID = 2601;

    public static void enqueueWork(Context context, Class<?> serviceClass) {
        JobIntentService.enqueueWork(context, serviceClass, UPLOAD_JOB_ID, new Intent());
    }
}
