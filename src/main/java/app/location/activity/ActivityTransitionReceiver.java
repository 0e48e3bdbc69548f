/*
 * Receives the broadcasts sent through the transition PendingIntent built in
 * ActivityRecognitionManager.start(), and extracts the ActivityTransitionResult only when the
 * intent carries one.
 */
package app.location.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransitionResult;

public class ActivityTransitionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ActivityTransitionResult.hasResult(intent))
        {
            ActivityTransitionResult.extractResult(intent);
        }
    }
}
