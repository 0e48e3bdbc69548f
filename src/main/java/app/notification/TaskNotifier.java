/*
 * Posts task alerts through the inherited show overloads, each passing its own constant and an
 * intent that opens TasksActivity, with text from string resources. The SMS alert first reads the
 * customer's name through CustomerDao, then closes the cursor, database and DAO in finally blocks.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.prinovia.trekken.R;
import com.prinovia.trekken.business.tasks.gui.TasksActivity;

import model.CustomerDao;
import app.tasks.list.BlockedTasksFragment;

import java.sql.SQLException;

public class TaskNotifier extends NotificationHelper {

    public TaskNotifier(Context context) {
        super(context);
        // Keeps the context that every notify method uses to build intents and load strings.
        this.context = context;
    }

    public void notifyTasksPending() {
        // Build notification
        Intent notificationIntent = new Intent(context, TasksActivity.class);

        // Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Six-argument overload: it adds the default notification sound, which the cancellation
        // alert does not pass.
        show(notificationIntent,
                1701,
                context.getString(R.string.message_attention),
                context.getString(R.string.tasks_notification),
                false,
                soundUri);
    }

    public void notifyTasksCancelled() {
        // Build notification
        Intent notificationIntent = new Intent(context, TasksActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Class.toString yields "class " plus the full name, so any reader of this extra must
        // compare against that same form.
        notificationIntent.putExtra("tab_selection", BlockedTasksFragment.class.toString());

        show(
                notificationIntent,
                1703,
                context.getString(R.string.message_attention),
                context.getString(R.string.tasks_notification_cancelled),
                true);
    }

    /**
     * Notifica quando a SMS foi enviada
     */
    public void notifyTaskSms(long customerId) {

        // Erro de parametro
        if (customerId==0)
            return;

        // The DAO must be opened before getCustomer, and the outer finally releases it.
        CustomerDao customerDao = new CustomerDao(context);
        customerDao.open();
        try {

            // An unknown id gives an empty cursor, so moveToFirst fails and nothing is shown.
            Cursor cursor = customerDao.getCustomer(customerId);
            try {

            // Retorna o primeiro registro
            if (cursor.moveToFirst()) {

                // A missing name column throws IllegalArgumentException, which the SQLException
                // catch misses, though both finally blocks still run.
                String customerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                // Build notification
                Intent notificationIntent = new Intent(context, TasksActivity.class);

                // Sound
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                show(notificationIntent,
                        1705,
                        customerName,
                        context.getString(R.string.tasks_notification_sms_send),
                        false,
                        soundUri);
            }
            } finally {
                cursor.close();
            }
        } catch (SQLException sqle) {
            // A SQLException is only printed, so the caller is never told that nothing was shown.
            sqle.printStackTrace();
        } finally {
            // Runs whether or not the lookup throws.
            customerDao.database.close();
            customerDao.close();
        }
    }

}
