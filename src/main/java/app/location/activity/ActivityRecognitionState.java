/*
 * Mutable holder for the transition context and PendingIntent, shared with the task listeners.
 */
package app.location.activity;

import android.app.PendingIntent;
import android.content.Context;

public class ActivityRecognitionState
{
    public Context context;
    public PendingIntent pendingIntent;
}
