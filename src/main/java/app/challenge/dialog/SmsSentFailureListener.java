/*
 * Failure callback for a Play services task on the register-challenge activity. It clears the
 * activity's smsSent flag and shows a long toast, without starting any registration step.
 */
package app.challenge.dialog;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;

public class SmsSentFailureListener implements OnFailureListener
{
    public final RegisterChallengeActivity activity;

    public SmsSentFailureListener(RegisterChallengeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e)
    {
        activity.smsSent = false;
        Toast.makeText(activity, "SMS FAiled: impossible to receive SMS", Toast.LENGTH_LONG).show();
    }
}
