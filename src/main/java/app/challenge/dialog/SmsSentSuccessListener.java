/*
 * Success callback for a Play services task on the register-challenge activity. It sets the
 * activity's smsSent flag and records the current time in milliseconds since the epoch.
 */
package app.challenge.dialog;

import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;

public class SmsSentSuccessListener implements OnSuccessListener
{
    public final RegisterChallengeActivity activity;

    public SmsSentSuccessListener(RegisterChallengeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o)
    {
        activity.smsSent = true;
        activity.smsSentTime = System.currentTimeMillis();
        if (activity.smsSent)
        {
            // Step 0 is started only after both fields are written, so the step sees smsSent as
            // true along with a fresh timestamp.
            activity.startRegisterStep(0);
        }
        else
        {
            Toast.makeText(activity, "Impossible to receive sms", Toast.LENGTH_LONG).show();
        }
    }
}
