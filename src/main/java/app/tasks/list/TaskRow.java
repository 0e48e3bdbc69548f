package app.tasks.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.CustomerDao;
import model.TaskDatabase;
import app.server.messages.TaskSyncer;
import app.update.UploadTask;
import app.badge.AppPreferences;
import app.score.StatsPreferences;
import app.notification.TaskNotifier;

import com.prinovia.trekken.R;
import com.prinovia.trekken.business.tasks.gui.TasksActivity;
import com.prinovia.trekken.business.tasks.gui.TasksPlaceActivity;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRow implements TaskItem {

    public Context context;
    public Activity activity;
    /**
     * Chooses both the layout inflated in bindView and which fields are filled; each constructor
     * sets it once.
     */
    public RowType type;
    public String title = "";
    public String description = "";
    public long taskId;
    public long placeId;
    /**
     * A value of exactly 0 in either coordinate makes the route link fall back to a search on the
     * address.
     */
    public double latitude = 0;
    public double longitude = 0;
    public String address = "";
    public boolean checkInRequired = false;
    public boolean smsAlert = false;
    public int mode = 0;

    public enum RowType {
        TASK_ITEM,
        HEADER_ITEM,
        HEADER_ITEM_SMS
    }

    /**
     * Task-item constructor; only these rows get a click listener in bindView.
     */
    public TaskRow(final Activity activity, final Context context, final long taskId, final long placeId,
                   final double latitude, final double longitude, final String address,
                   final int mode, final String title, final String description,
                   final boolean checkInRequired, final boolean smsAlert) {
        this.activity = activity;
        this.type = RowType.TASK_ITEM;
        this.context = context;
        this.title = title;
        this.description = description;
        this.taskId = taskId;
        this.placeId = placeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.mode = mode; // 0 opens the place dialog, otherwise the task dialog
        this.smsAlert = smsAlert;
        this.checkInRequired = checkInRequired;
    }

    /**
     * Date header row; description stays empty, coordinates stay 0 and mode stays 0, since headers
     * never open a dialog.
     */
    public TaskRow(final Activity activity, final Context context, final String title) {
        this.activity = activity;
        this.type = RowType.HEADER_ITEM;
        this.context = context;
        this.title = title;
    }

    /**
     * SMS header row; its title comes from a string resource rather than from the caller.
     */
    public TaskRow(final Activity activity, final Context context) {
        this.activity = activity;
        this.type = RowType.HEADER_ITEM_SMS;
        this.context = context;
        title = activity.getString(R.string.tasks_title_sms);
    }

    /**
     * Inflates a layout only when no view is passed in; a passed view is reused as is and only its
     * texts, font, colour and listener are set.
     */
    public View bindView(final LayoutInflater inflater, View view) {
        if (view == null) {
            switch (type) {
                // Any unmatched type falls through to the header layout.
                default:
                case HEADER_ITEM:
                case HEADER_ITEM_SMS:
                    view = inflater.inflate(R.layout.row_tasks_header_date, null);
                    break;
                case TASK_ITEM:
                    view = inflater.inflate(R.layout.row_tasks_item, null);
                    break;
            }
        }

        // The font is loaded from assets again on every bind.
        final Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        switch (type) {
            case HEADER_ITEM_SMS:
                TextView tv = (TextView) view.findViewById(R.id.tasks_row_title);
                tv.setTypeface(font);
                tv.setText(title);

                LinearLayout v = (LinearLayout) view.findViewById(R.id.tasks_row);
                v.setBackgroundColor(activity.getResources().getColor(R.color.c_red));

                break;
            case HEADER_ITEM:
                TextView tv2 = (TextView) view.findViewById(R.id.tasks_row_title);
                tv2.setTypeface(font);
                tv2.setText(title);
                break;
            case TASK_ITEM:
                TextView tv3 = (TextView) view.findViewById(R.id.tasks_row_title);
                tv3.setTypeface(font);
                tv3.setText(title);

                TextView tv4 = (TextView) view.findViewById(R.id.tasks_row_description);
                tv4.setTypeface(font);
                tv4.setText(description);

                LinearLayout v2 = (LinearLayout) view.findViewById(R.id.tasks_row);
                // Setting the listener on each bind replaces any listener left on a reused view,
                // so a click always acts on this row's fields.
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mode == 0) {
                            showPlaceDialog();
                        } else {
                            showTaskDialog(TaskRow.this);
                        }
                    }
                });

                break;
        }

        return view;
    }

    /**
     * Builds and shows the full-width place dialog for this row; each option closes it after
     * acting, except a failed check-in, which only shows a message.
     */
    private void showPlaceDialog() {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tasks_place);
        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Montserrat_Regular.ttf");

        TextView tvDescription = (TextView) dialog.findViewById(R.id.tasks_dialog_tv_description);
        tvDescription.setTypeface(font);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tasks_dialog_place_title);
        tvTitle.setTypeface(font);
        TextView tvRoute = (TextView) dialog.findViewById(R.id.tasks_dialog_tv_route);
        tvRoute.setTypeface(font);
        TextView tvCheckIn = (TextView) dialog.findViewById(R.id.tasks_dialog_tv_checkin);
        tvCheckIn.setTypeface(font);

        final LinearLayout llDescription = (LinearLayout) dialog.findViewById(R.id.tasks_dialog_linear_description);
        final LinearLayout llRoute = (LinearLayout) dialog.findViewById(R.id.tasks_dialog_linear_route);
        final LinearLayout llCheckIn = (LinearLayout) dialog.findViewById(R.id.tasks_dialog_linear_checkin);
        final LinearLayout llSms = (LinearLayout) dialog.findViewById(R.id.tasks_dialog_linear_sms_alert);
        // The SMS option appears only for rows created with smsAlert set.
        if (!smsAlert) {
            llSms.setVisibility(View.GONE);
        }

        // Copies the dialog window's attributes and widens it to the screen while keeping its
        // natural height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        llDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaskDialog(TaskRow.this);
            }
        });

        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder url = new StringBuilder();
                url.append("http://maps.google.com/maps?daddr=");
                url.append(latitude);
                url.append(",");
                url.append(longitude);

                // If either coordinate is 0 the link is rebuilt as a search on the URL-encoded
                // address.
                if (latitude == 0 || longitude == 0) {
                    url = new StringBuilder();
                    url.append("http://maps.google.com/maps?q=");
                    url.append(Uri.encode(address));
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url.toString()));
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        llCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without checkInRequired the distance check is skipped and check-in goes ahead at
                // once.
                if (checkInRequired) {
                    // GPS Check-In
                    Location locationPlace = new Location("task");
                    locationPlace.setLatitude(latitude);
                    locationPlace.setLongitude(longitude);

                    // With no fix known yet, check-in is refused and a message is shown.
                    if (TodoTasksFragment.lastLocation == null) {
                        showMessage(activity.getString(R.string.tasks_error_checkin_gps));
                        return;
                    } else {
                        float distanceInMeters = TodoTasksFragment.lastLocation.distanceTo(locationPlace);
                        // A fix more than 300 m from the place is refused; at 299.9 m the check-in
                        // goes ahead.
                        if (distanceInMeters > 300.0) {
                            showMessage(activity.getString(R.string.tasks_error_checkin_position));
                            return;
                        }
                    }
                }

                checkIn(taskId, placeId, activity.getApplicationContext());
                dialog.dismiss();
            }
        });

        TextView tvSms = (TextView) dialog.findViewById(R.id.tasks_dialog_tv_sms);
        tvSms.setTypeface(font);

        // If this task is the one stored for SMS delivery, the option clears it; otherwise the
        // option makes this task the SMS task.
        final AppPreferences prefs = new AppPreferences(context);
        if (prefs.getTaskDeliverSmsTaskId() == taskId) {
            final Context ctx = context;
            tvSms.setText(activity.getString(R.string.tasks_dialog_remove_sms));
            llSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TodoTasksFragment.locationAvailable = true;

                    // Zero for both ids clears the stored SMS task, and notification 1705 is
                    // cancelled to match.
                    prefs.setTaskDeliverSms(0, 0);
                    TaskNotifier taskNotifier = new TaskNotifier(ctx);
                    taskNotifier.cancel(1705);
                    // Return to the task list
                    Intent intent = new Intent(activity, TasksActivity.class);
                    // REORDER_TO_FRONT brings an existing TasksActivity to the front instead of
                    // stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
        } else {
            final Context ctx = context;
            llSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TodoTasksFragment.locationAvailable = true;

                    AppPreferences prefs = new AppPreferences(ctx);
                    // Stores this task and place as the SMS-delivery target before the customer
                    // lookup below.
                    prefs.setTaskDeliverSms(taskId, placeId);
                    final TaskNotifier taskNotifier = new TaskNotifier(ctx);
                    // Reads back the customer id from preferences, held in a local named taskId
                    // that shadows the field.
                    long taskId = new AppPreferences(taskNotifier.context).getTaskDeliverSmsCustomerId();

                    // A customer id of 0 skips the lookup, so no notification is shown.
                    if (taskId != 0) {
                        final CustomerDao customerDao = new CustomerDao(taskNotifier.context);
                        customerDao.open();
                        String customerName = "";
                        try {
                            Cursor cursor = customerDao.getCustomer(taskId);
                            // The notification with the customer's name appears only when a
                            // customer row is found.
                            if (cursor.moveToFirst()) {
                                customerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                                final Intent startIntent = new Intent(taskNotifier.context, TasksActivity.class);
                                final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                taskNotifier.show(startIntent, 1705, customerName, taskNotifier.context.getString(R.string.tasks_notification_sms_enabled), true, alarmSound);

                            }
                            cursor.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even when the query throws, closing both the database handle
                            // and the DAO.
                            customerDao.database.close();
                            customerDao.close();
                        }
                    }

                    // Return to the task list
                    Intent intent = new Intent(activity, TasksActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

    /**
     * Check a task in to the current place.
     */
    public static void checkIn(final long taskId, final long placeId, final Context context) {
        double latitude = 0;
        double longitude = 0;
        // The fragment's last fix is preferred as the check-in position.
        if (TodoTasksFragment.lastLocation != null) {
            latitude = TodoTasksFragment.lastLocation.getLatitude();
            longitude = TodoTasksFragment.lastLocation.getLongitude();
        }
        // A latitude of 0 counts as no fix, so both coordinates are replaced by the values stored
        // in StatsPreferences.
        if (latitude == 0) {
            StatsPreferences prefsStats = new StatsPreferences(context);
            latitude = prefsStats.getLatitude();
            longitude = prefsStats.getLongitude();
        }

        final TaskDatabase taskDatabase = new TaskDatabase(context);
        taskDatabase.open();

        // Create Check-In
        try {
            // Keeps the JSONException catch valid
            if (false) {
                throw (JSONException) null;
            }
            // Writes the check-in observation with the resolved coordinates; the preference and
            // upload steps below run only if this does not throw.
            taskDatabase.insertObservation(taskId, 1, "", latitude, longitude);
            // Save task check-in in preferences
            AppPreferences prefs = new AppPreferences(context);
            prefs.setTaskOpen(taskId, placeId);

            JSONObject json = new JSONObject();
            // Queues an empty JSON object under TaskSyncer's class string for the upload service
            // to process.
            UploadTask.insertRecord(context, TaskSyncer.class.toString(), json.toString(), 4);

            // The service is started only when it is not already running, with firstRun set before
            // the start.
            if (!UploadService.running) {
                UploadService.firstRun = true;
                Intent intent = new Intent(context, UploadService.class);
                // From API level 26 on, a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }

            }
        } catch (SQLException | JSONException sqle) {
            sqle.printStackTrace();
        } finally {
            // The database is closed whether or not the insert succeeded.
            taskDatabase.close();
            taskDatabase.database.close();
        }

        // Open the place activity
        Intent i = new Intent(context, TasksPlaceActivity.class);
        // The context may be the application context, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // TasksPlaceActivity receives the task through the "task_id" extra.
        i.putExtra("task_id", taskId);
        context.startActivity(i);
    }

    /**
     * Shows a titled alert whose single OK button only closes it.
     */
    private void showMessage(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.message_attention));
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * SHOW TASK DIALOG
     */
    public static void showTaskDialog(final TaskRow row) {
        TaskDescriptionDialog taskDescriptionDialog = new TaskDescriptionDialog(row.context, row.activity);
        Dialog taskDialog = taskDescriptionDialog.createDialog(row.taskId, row.placeId);
        if (taskDialog != null) {
            taskDialog.show();
        }
    }

}
