/*
 * Click handler for a speed incident's error text: opens the owner's speed-error list dialog for
 * the stored id, then dismisses the owner's current incident dialog.
 */
package app.incident;

import android.app.Dialog;
import android.view.View;

public class SpeedErrorClickListener implements View.OnClickListener {
    public final long incidentId;
    public final IncidentNotifier owner;

    public SpeedErrorClickListener(IncidentNotifier owner, long incidentId) {
        this.owner = owner;
        this.incidentId = incidentId;
    }

    @Override
    public void onClick(View v) {
        owner.showSpeedErrorDialog(incidentId);
        Dialog dialog = owner.dialog;
        if (dialog != null)
            dialog.dismiss();

    }
}
