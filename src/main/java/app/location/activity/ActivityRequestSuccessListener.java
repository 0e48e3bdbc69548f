/*
 * Success callback for that same transition request; it accepts the shared state and does nothing
 * on success.
 */
package app.location.activity;

import com.google.android.gms.tasks.OnSuccessListener;

public class ActivityRequestSuccessListener implements OnSuccessListener
{
    public ActivityRequestSuccessListener(ActivityRecognitionState state)
    {

    }

    @Override
    public void onSuccess(Object result)
    {

    }
}
