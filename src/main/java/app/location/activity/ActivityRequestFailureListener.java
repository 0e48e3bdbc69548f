/*
 * Failure callback for the transition request sent in ActivityRecognitionManager.start(); it
 * accepts the shared state and takes no action on failure.
 */
package app.location.activity;

import com.google.android.gms.tasks.OnFailureListener;

public class ActivityRequestFailureListener implements OnFailureListener
{
    public ActivityRequestFailureListener(ActivityRecognitionState state)
    {
        // Do nothing.
    }


    @Override
    public void onFailure(Exception exception)
    {
        // Do nothing.
    }
}
