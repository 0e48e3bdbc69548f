/*
 * Confirm handler for deleting challenges: if the fragment's contactId is non-zero, it calls
 * TimelineDb.deleteChallengesForContact. Whether or not a delete ran, it then replaces the frame
 * container with a new ChallengeFragment and dismisses the dialog.
 */
package app.challenge.current;

import android.content.DialogInterface;

import com.prinovia.trekken.R;

import app.challenge.list.ChallengeFragment;
import app.contacts.db.TimelineDb;

import java.sql.SQLException;

public class ChallengeDeleteClickListener implements DialogInterface.OnClickListener {

    public final ChallengeCurrentFragment fragment;

    public ChallengeDeleteClickListener(ChallengeCurrentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A contactId of 0 means no contact is selected, so no database is opened and the handler
        // only navigates.
        if (fragment.contactId != 0) {
            TimelineDb db = new TimelineDb(fragment.getActivity().getApplicationContext());
            db.open();
            try {
                db.deleteChallengesForContact(fragment.contactId);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // These close calls sit in finally, so they run even after a caught SQLException.
                db.database.close();
                db.close();
            }
        }

        // Navigation still happens when the delete failed, because the SQLException is caught
        // above.
        fragment.getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new ChallengeFragment()).commit();
        dialog.dismiss();
    }
}
