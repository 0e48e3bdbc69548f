/*
 * Dialog click handler that opens the system location-source settings screen through the stored
 * context, whichever dialog button was pressed.
 */
package app.score;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    public final Context context;

    public LocationSettingsListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent startIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(startIntent);
    }
}
