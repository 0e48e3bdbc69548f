/*
 * When the task it is attached to succeeds, it cancels the PendingIntent held in the shared state.
 * state.pendingIntent must already be set by then, or a NullPointerException follows.
 */
package app.location.activity;

import com.google.android.gms.tasks.OnSuccessListener;

public class ActivityStopSuccessListener implements OnSuccessListener
{
    public final ActivityRecognitionState state;


    public ActivityStopSuccessListener(ActivityRecognitionState state)
    {
        this.state = state;
    }


    @Override
    public void onSuccess(Object result)
    {
        this.state.pendingIntent.cancel();
    }
}
