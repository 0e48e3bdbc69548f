/*
 * Shows the light acceleration badge's description as a long toast when the view it is attached to
 * is tapped. In the badges dialog, that view is the acceleration badge image.
 */
package app.game.level;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.prinovia.trekken.R;

public final class LightAccelerateBadgeListener implements View.OnClickListener {

    /**
     * Kept only so its application context can be reached when a click arrives.
     */
    public final Activity activity;

    public LightAccelerateBadgeListener(final Activity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {

        // The clicked view is never read; only the activity's application context is handed to the
        // toast.
        final Context context = activity.getApplicationContext();
        final int text = R.string.level_title_badge_light_accelerate_description;
        final int length = Toast.LENGTH_LONG;
        final Toast toast = Toast.makeText(context, text, length);

        toast.show();
    }
}
