/*
 * Builds and shows the popup for a detected event and handles the user's reports that an incident
 * was wrong. showIncident inflates a fresh view and fills its text, icon and speed by event type.
 * It then shows the view either in a Dialog or as a Toast, and the Dialog path can attach an error
 * link whose listener calls back into showIncidentErrorDialog or showSpeedErrorDialog. Those
 * dialogs read the stored incident row, queue a server request through UploadTask and end with
 * showThanksDialog. The view fields and dialog are replaced on every showIncident call and are
 * read by the listeners.
 */
package app.incident;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.badge.AppPreferences;
import driving.events.storage.IncidentDatabase;
import app.location.activity.store2.SpeedDao;
import app.server.request.IncidentRequest;
import app.server.request.NearbyRequest;
import app.server.request.ServerRequest;
import app.update.UploadTask;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.help.GpsHelpActivity;

import java.sql.SQLException;

import org.json.JSONException;

public class IncidentNotifier {


    /**
     * The widget fields below are reassigned on each showIncident call, so they always refer to
     * the most recently inflated popup.
     */
    public View view;
    public Context context; // used to inflate toast layout
    public Activity activity;
    public Toast toast;
    /**
     * Set true when the last showIncident took the Dialog path and false for the Toast path; a
     * GPS_ERROR sent to the help screen leaves it unchanged.
     */
    public boolean dialogShown = false;
    /**
     * The last Dialog created by showIncident. The error-link listeners dismiss it after opening
     * their report dialog, and the field is not cleared after dismissal.
     */
    public Dialog dialog;
    public TextView typeText;
    public TextView classificationText;
    public TextView speedText;
    public TextView errorText;

    public ImageView iconView;
    /**
     * Vertical offset passed to Toast.setGravity; it stays 0 unless a caller sets this public
     * field.
     */
    public int toastYOffset = 0;


    /**
     * activity supplies the layout inflater, resources, dialogs and startActivity; context
     * supplies strings, the databases and the Toast.
     */
    public IncidentNotifier(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.getVehicleType();

    }

    /**
     * For most types value is the grade, shown as value/10; for PIN_STOP it selects the pin
     * colour, and speedOfIncident is read as a count of minutes. When showAsToast is true the
     * popup goes into a Dialog, and when false into a Toast. An incidentId of 0 suppresses the
     * error link.
     */
    public void showIncident(EventType type, int value, float speedOfIncident, long incidentId, boolean showAsToast) {


        LayoutInflater inflater = activity.getLayoutInflater();
        // A new view is inflated on every call, so no text, icon or listener carries over from an
        // earlier incident.
        view = inflater.inflate(R.layout.toast_incidents,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        iconView = (ImageView) view.findViewById(R.id.image_toast_incident);
        typeText = (TextView) view.findViewById(R.id.text_incident_type);
        classificationText = (TextView) view
                .findViewById(R.id.text_incident_classification);

        speedText = (TextView) view.findViewById(R.id.text_incident_speed);
        errorText = (TextView) view.findViewById(R.id.text_incident_error);
        // Cleared first so that only the branches below that attach a listener show the error
        // text.
        errorText.setText("");

        switch (type) {

            case PIN_STOP:
                // The float is cast to int before dividing, so hours are truncated: 150.9 gives
                // 150 / 60 = 2. Up to 90 whole minutes are shown, so 90 shows as 90 minutes and 91
                // as 1 hour.
                int hours = (int) speedOfIncident / 60;
                if (speedOfIncident > 90)
                    classificationText.setText(hours + " " + context.getString(R.string.time_hour_unit));
                else
                    classificationText.setText((int) speedOfIncident + " " + context.getString(R.string.time_minute_unit));
                break;

            case PIN_START:
            case PIN_POSITION:
            case GPS_ERROR:
                classificationText.setText("");
                break;

            default:
                // Every other type, including corners, acceleration, speed and phone use, shows
                // the grade out of 10; value 4 gives the description followed by 4/10.
                classificationText.setText(context
                        .getString(R.string.toast_incidents_description)
                        + " " + Integer.toString(value) + "/10");
        }




        //Change text based on incident type

        switch (type) {

            // The three corner types fall through to ACCELERATION and BRAKE, so all five share the
            // incident error listener.
            case CORNER:
            case CORNER_U:
            case CORNER_LANE:

            case ACCELERATION:
            case BRAKE:
                // The link is offered only when the popup goes into a Dialog and incidentId is
                // nonzero.
                if (showAsToast && incidentId != 0) {
                    errorText.setText(R.string.txt_error);
                    errorText.setOnClickListener(new IncidentErrorClickListener(
                            this, incidentId));
                }
                break;

            // Speed-limit incidents get a different listener, which opens the list of speed values
            // instead of the yes/no confirmation.
            case SPEED_CITY:
            case SPEED_ROAD:
                if (showAsToast && incidentId != 0) {
                    errorText.setText(R.string.txt_error);
                    errorText.setOnClickListener(new SpeedErrorClickListener(
                            this, incidentId));
                }
                break;
            default:
                break;

        }


        switch (type) {

            case CORNER:
                typeText.setText(R.string.message_incidents_corner);
                break;

            case CORNER_LANE:
                typeText.setText(R.string.message_incidents_corner_lane);
                break;

            case CORNER_U:
                typeText.setText(R.string.message_incidents_corner_u);
                break;

            case ACCELERATION:
                typeText.setText(R.string.message_incidents_speed_acceleration);
                break;

            case BRAKE:
                typeText.setText(R.string.message_incidents_speed_brake);
                break;

            case SPEED_CITY:
                typeText.setText(R.string.message_incidents_speed_limit_city);
                break;

            case SPEED_ROAD:
                typeText.setText(R.string.message_incidents_speed_limit_road);
                break;

            case USE_WHILE_DRIVING:
                typeText.setText(R.string.message_incidents_non_authorized_use);
                break;

            case PIN_STOP:
                typeText.setText(R.string.message_incidents_stop);
                break;

            case PIN_START:
                typeText.setText(R.string.message_incidents_start);
                break;

            case PIN_POSITION:
                typeText.setText(R.string.message_incidents_position);
                break;

            case GPS_ERROR:
                typeText.setText(R.string.message_incidents_gps_error);
                break;


            // Any type not listed above falls back to the acceleration label.
            default:
                typeText.setText(R.string.message_incidents_speed_acceleration);
                break;

        }

        switch (type) {

            case CORNER:
            case CORNER_LANE:
            case CORNER_U:

                // Grades below 3 get the yellow icon and 3 or more the red one, so 2 is yellow and
                // 3 is red.
                if (value < 3)
                    iconView.setImageResource(R.drawable.incident_yellow_corner);
                else
                    iconView.setImageResource(R.drawable.incident_red_corner);
                break;

            case ACCELERATION:
            case BRAKE:
                if (value < 3)
                    iconView.setImageResource(R.drawable.incident_yellow_acceleration);
                else
                    iconView.setImageResource(R.drawable.incident_red_acceleration);
                break;

            case SPEED_CITY:
                iconView.setImageResource(R.drawable.incident_yellow_highspeed);
                break;

            case SPEED_ROAD:
                iconView.setImageResource(R.drawable.incident_red_highspeed);
                break;


            case USE_WHILE_DRIVING:
                iconView.setImageResource(R.drawable.incident_yellow_phone);
                break;

            case PIN_STOP:
                // For stop pins, value picks the colour: 1 blue, 2 green, 3 yellow, 4 red, and any
                // other value blue.
                switch (value) {
                    case 1:
                        iconView.setImageResource(R.drawable.toast_pin_blue);
                        break;

                    case 2:
                        iconView.setImageResource(R.drawable.toast_pin_green);
                        break;

                    case 3:
                        iconView.setImageResource(R.drawable.toast_pin_yellow);
                        break;

                    case 4:
                        iconView.setImageResource(R.drawable.toast_pin_red);
                        break;
                    default:
                        iconView.setImageResource(R.drawable.toast_pin_blue);
                }
                break;

            case PIN_START:
                iconView.setImageResource(R.drawable.toast_start);
                break;

            case PIN_POSITION:
                iconView.setImageResource(R.drawable.toast_car_pos);
                break;

            case GPS_ERROR:
                iconView.setImageResource(R.drawable.incident_red_gps);
                break;
            // Types without a case keep whatever icon the layout defines.
            default:
                break;

        }

        switch (type) {
            case PIN_START:
            case PIN_STOP:
            case PIN_POSITION:
            case GPS_ERROR:
                speedText.setText("");
                break;

            default:

                // Speed is shown only when positive. The result of convertSpeedToMph is multiplied
                // by 3.6 and truncated, so a converted 12.5 prints as 45 followed by the speed
                // unit.
                if (speedOfIncident > 0) {
                    speedText.setText((context.getString(R.string.toast_incidents_speed))
                            + " " + (int) (AppPreferences.convertSpeedToMph(speedOfIncident) * 3.6) + context.getString(R.string.speed_unit));
                } else
                    speedText.setText("");


        }


        if (showAsToast) {
            // In the Dialog path, a GPS error does not show the popup at all. It opens the GPS
            // help screen and returns before dialogShown or dialog are touched.
            if (type == EventType.GPS_ERROR) {
                Intent intent = new Intent(activity.getApplicationContext(), GpsHelpActivity.class);
                activity.startActivity(intent);
                return;
            }
            dialogShown = true;
            // Replaces the dialog field, which the error-link listeners read to dismiss this
            // popup.
            dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.show();



        } else {
            dialogShown = false;
            // show as a toast
            toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, toastYOffset);              //Puts message to the vertical center of screen
            // The Toast carries the same view, but without an error link, because errorText only
            // gets a listener when showAsToast is true.
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }
    }


    /**
     * Show an AlertDialog for speed error reporting to the user.
     *
     * @param incidentId
     */
    public final void showSpeedErrorDialog(final long incidentId) {

        // Lists the labels from speed_error_values. Tapping one reads the incident's position,
        // resets the stored speed record for it, queues a NearbyRequest carrying the chosen label,
        // and then shows the thanks dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.speed_error_title)
                .setItems(R.array.speed_error_values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A new database helper is opened for each tap and is closed in the
                        // finally block together with the cursor.
                        IncidentDatabase incidentDatabase = new IncidentDatabase(context);
                        incidentDatabase.openReadable();
                        Cursor c = null;
                        try {
                            c = incidentDatabase.queryById(incidentId);
                            // If no row has this id, nothing is updated or queued, but the thanks
                            // dialog still appears.
                            if (c.moveToFirst()) {
                                int colLatitude = c.getColumnIndexOrThrow("latitude");
                                int colLongitude = c.getColumnIndexOrThrow("longitude");
                                int colBearing = c.getColumnIndexOrThrow("bearing");
                                // The path column is read as an int and used as the key of the
                                // SpeedDao record to update.
                                int colReferenceId = c.getColumnIndexOrThrow("path");

                                double latitude = c.getDouble(colLatitude);
                                double longitude = c.getDouble(colLongitude);
                                double bearing = c.getDouble(colBearing);

                                int referenceId = c.getInt(colReferenceId);
                                // This is the same array as the list items, so errorValues[which]
                                // is the label the user tapped.
                                String[] errorValues = activity.getResources().getStringArray(R.array.speed_error_values);
                                activity.getResources().getIntArray(R.array.speed_values);


                                // Remove previously set speed
                                SpeedDao sDao = new SpeedDao(context);
                                // The DAO is opened, updated and closed within this tap, and both
                                // its db handle and the DAO itself are closed.
                                sDao.openWritable();
                                sDao.updateRecord(referenceId, 0, -1, 1);
                                sDao.db.close();
                                sDao.close();

                                // Send update
                                ServerRequest nearbyRequest = new NearbyRequest(activity, incidentId, latitude, longitude, bearing, true, errorValues[which]);
                                // Queue the request for upload
                                UploadTask.insertRecord(context.getApplicationContext(), NearbyRequest.class.toString(), nearbyRequest.getBody(), 2);
                            }


                        } catch (JSONException e) {
                            // Failures are only printed; the flow still reaches the thanks dialog.
                            e.printStackTrace();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null)
                                c.close();
                            incidentDatabase.close();
                        }

                        showThanksDialog();

                        // dialog here is the listener's parameter, the list dialog, not the
                        // notifier's dialog field.
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();

    }



    /**
     * Show an AlertDialog confirming incident error reporting to the user.
     *
     * @param incidentId
     */
    public final void showIncidentErrorDialog(final long incidentId) {

        // Asks a yes/no question that cannot be cancelled; only Yes reads the incident and queues
        // a report.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.incident_error_title);
        builder.setMessage(R.string.incident_error_message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                long time;
                // Send to server and close dialog
                IncidentDatabase incidentDatabase = new IncidentDatabase(context);
                incidentDatabase.openReadable();
                Cursor c = null;
                try {
                    c = incidentDatabase.queryById(incidentId);
                    if (c.moveToFirst()) {
                        // Only the incident's time column is sent, together with the user name
                        // from AppPreferences.getChallengePhoneNumber.
                        int col = c.getColumnIndexOrThrow("time");
                        time = c.getLong(col);
                        AppPreferences appPrefs = new AppPreferences(context);
                        String username = appPrefs.getChallengePhoneNumber();

                        // The IncidentRequest body is queued with 1 as the last insertRecord
                        // argument, where the speed report uses 2.
                        ServerRequest incidentRequest = new IncidentRequest(context, username, time);
                        // Queue the request for upload
                        UploadTask.insertRecord(context.getApplicationContext(), IncidentRequest.class.toString(), incidentRequest.getBody(), 1);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                    incidentDatabase.close();
                }

                // Shown even when no row was found or an exception was printed.
                showThanksDialog();

                dialog.dismiss();
            }
        });

        // No closes the dialog without touching the database.
        builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();

    }


    /**
     * A notice that cannot be cancelled and that only its Close button dismisses; both report
     * dialogs call it after their work.
     */
    public void showThanksDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.speed_error_title_thanks);
        builder.setMessage(R.string.speed_error_thanks);

        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.txt_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();

    }
}
