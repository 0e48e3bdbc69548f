/*
 * Failure callback paired with ActivityStopSuccessListener; it accepts the shared state and takes
 * no action when the task fails.
 */
package app.location.activity;

import com.google.android.gms.tasks.OnFailureListener;

public class ActivityStopFailureListener implements OnFailureListener
{
    public ActivityStopFailureListener(ActivityRecognitionState state)
    {
        // Do nothing.
    }


    @Override
    public void onFailure(Exception exception)
    {
        // Do nothing.
    }


}
