/*
 * Performs the logout when started. onStartCommand sets the running flag and runs a LogoutTask in
 * the background. The task records a log-off incident when a position is known and queues a
 * TaskSyncer record if tasks are pending. It then uploads pending data, and only after a 200
 * status does it clear the local task databases and sign out through AuthClient. A successful
 * sign-out stops LocationService and resets stats. The outcome is always broadcast to this package
 * as CLOSE_SESSION_INTENT_FILTER, with "result" and "error" extras, and the service then stops
 * itself.
 */
package com.prinovia.trekken.network.business.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import app.badge.AppPreferences;
import app.notification.IncidentVoiceAlert;
import app.score.StatsPreferences;
import app.server.messages.AuthClient;
import app.server.messages.TaskSyncer;
import app.network.error.NetworkException;
import app.update.UploadTask;

import model.TaskDatabase;

import com.prinovia.trekken.R;
import com.prinovia.trekken.location.service.LocationService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseSessionService extends Service
{
    /**
     * Returned by onBind. LocalBinder gives bound clients this instance so they can call
     * startLogout or isRunning directly.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        public CloseSessionService getService()
        {
            return CloseSessionService.this;
        }
    }

    public PowerManager.WakeLock wakeLock;

    /**
     * Set by onStartCommand and cleared when the task finishes, is cancelled, or the service is
     * destroyed.
     */
    public boolean running = false;
    public LogoutTask logoutTask = null;

    public void startLogout()
    {
        logoutTask = new LogoutTask();
        logoutTask.execute();
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        this.running = false;
    }

    /**
     * Each start command launches one logout run. START_STICKY asks the system to recreate the
     * service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        this.running = true;
        startLogout();

        return START_STICKY;
    }

    /**
     * doInBackground fills success and errorMessage, and onPostExecute reads them to build the
     * result broadcast.
     */
    public class LogoutTask extends AsyncTask<Void, String, String>
    {
        public boolean success = true;
        public String errorMessage = "";

        @Override
        public void onCancelled()
        {
            CloseSessionService.this.running = false;

            // A cancelled run reports failure with an empty error under the same action as a
            // normal finish, so listeners handle one broadcast shape.
            Intent callingIntent = new Intent();
            callingIntent.setAction("CLOSE_SESSION_INTENT_FILTER");
            callingIntent.setPackage(getPackageName());
            callingIntent.putExtra("result", false);
            callingIntent.putExtra("error", "");
            sendBroadcast(callingIntent);

            wakeLock.release();

            stopSelf();
        }

        @Override
        public String doInBackground(Void... params)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is created and acquired only here, so it exists once doInBackground
            // has started.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ftp_service_close_session");
            wakeLock.acquire();

            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String registerCode = appPreferences.getCpf();
            String carId = appPreferences.getCarLicense();

            // Auth Client
            String deviceId =  carId + "_" + registerCode;
            AuthClient client = null;
            String message = "";

            StatsPreferences stats = new StatsPreferences(getApplicationContext());
            double latitude = stats.getLatitude();
            double longitude = stats.getLongitude();

            // Stored stats come first. LocationService's last fix is used only when both stored
            // values are exactly 0.0. For example, stored (0, 0) and a last fix of (0, 0) leave
            // both at zero, and the next check then skips the incident.
            if (latitude == 0.0 && longitude == 0.0)
            {
                latitude = LocationService.lastLatitude;
                longitude = LocationService.lastLongitude;
            }

            if(latitude != 0 && longitude != 0)
            {
                IncidentVoiceAlert incidentVoiceAlert = new IncidentVoiceAlert(getApplicationContext());
                incidentVoiceAlert.recordIncident(getApplicationContext(), 1045, System.currentTimeMillis(), null, "", latitude, longitude, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, "log-off");
            }

            TaskDatabase taskDatabase = new TaskDatabase(getApplicationContext());
            taskDatabase.open();

            try
            {
                if (taskDatabase.countTasks() > 0)
                {
                    // Queue a task synchronization record so the pending tasks are
                    // synchronized with the server on logoff.
                    JSONObject obj = new JSONObject();
                    UploadTask.insertRecord(getApplicationContext(), TaskSyncer.class.toString(), obj.toString(), 2);

                }
            }
            catch (SQLException exception)
            {
                exception.printStackTrace();
                message = " Unable to reset tasks - " + exception.toString();
            }
            finally
            {
                taskDatabase.close();
                taskDatabase.database.close();
            }

            // logoutReportResult stays 0 if uploadPending throws, and getErrorMessage maps 0 to
            // the network-failure text. Any status other than 200 ends the logout before local
            // data is deleted or the sign-out is tried.
            int logoutReportResult = 0;

            try
            {
                logoutReportResult = UploadTask.uploadPending(getApplicationContext());
            }
            catch(SQLException | JSONException | NetworkException exception)
            {
                exception.printStackTrace();
            }

            if (logoutReportResult != 200)
            {
                int statusCode = logoutReportResult;
                this.errorMessage = getErrorMessage(statusCode);

                this.success = false;
                return "failed";
            }
            else
            {
                // reset task database
                taskDatabase.open();
                try
                {
                    // Local tasks are deleted only after the upload returned 200, so data that was
                    // never sent survives a failed logout.
                    long result = taskDatabase.deleteAll();
                }
                catch (SQLException exception)
                {
                    exception.printStackTrace();
                    message = " Unable to delete tasks - " + exception.toString();
                }
                finally
                {
                    taskDatabase.close();
                    taskDatabase.database.close();
                }

                // reset photo database
                TaskDatabase photoDatabase = new TaskDatabase(getApplicationContext());
                photoDatabase.open();
                try
                {
                    photoDatabase.deleteAll();
                }
                catch (SQLException exception)
                {
                    exception.printStackTrace();
                    message = " Failed to delete database of photos " + exception.toString();
                }
                finally
                {
                    photoDatabase.database.close();
                    photoDatabase.close();
                }

                try
                {
                    client = new AuthClient(getApplicationContext(), registerCode, carId);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    client = null;
                }

                int result = 0;

                try
                {
                    // The sign-out status is mapped like getErrorMessage. Only 200 finishes the
                    // logout, and every other status returns "failed" and leaves LocationService
                    // running.
                    result = client.signOut("", 0.0f, 0L, 0L, 0.0f, "");
                }
                catch (NetworkException exception)
                {
                    message = getString(R.string.message_failed_network) + " / " + exception.describe(getApplicationContext());
                    exception.printStackTrace();
                    this.success = false;
                    this.errorMessage = message;
                    return "failed";
                }

                switch (result)
                {
                    case 200:
                        this.success = true;
                        this.errorMessage = "";

                        Intent locationServiceIntent = new Intent(getApplicationContext(), LocationService.class);
                        // On success tracking stops and stats are reset, so the next session
                        // starts from empty counters.
                        stopService(locationServiceIntent);

                        StatsPreferences statsPreferences = new StatsPreferences(getApplicationContext());
                        statsPreferences.resetStats();

                        return "success";
                    case 0:
                        this.success = false;
                        this.errorMessage = getString(R.string.message_failed_network);
                        break;
                    case 401:
                        this.success = false;
                        this.errorMessage = getString(R.string.message_failed_unauthorized);
                        break;
                    case 404:
                        this.success = false;
                        this.errorMessage = getString(R.string.message_failed_not_found);
                        break;
                    default:
                        this.success = false;
                        this.errorMessage = getString(R.string.message_failed_network);
                        break;
                }

                return "failed";
            }
        }

        @Override
        public void onPostExecute(String s)
        {
            // Clears running and broadcasts the result to this package only. The wake lock is
            // released only if it is still held, and then the service stops.
            CloseSessionService.this.running = false;
            Intent callingIntent = new Intent();
            callingIntent.setAction("CLOSE_SESSION_INTENT_FILTER");
            callingIntent.setPackage(getPackageName());
            callingIntent.putExtra("result", this.success);
            callingIntent.putExtra("error", this.errorMessage);
            sendBroadcast(callingIntent);

            if(wakeLock.isHeld())
                wakeLock.release();

            stopSelf();
        }
    }

    /**
     * Keeps locationService pointing at the bound LocationService while it is connected, and
     * clears it on disconnect.
     */
    private ServiceConnection locationServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            LocationService.LocationBinder locationBinder = (LocationService.LocationBinder) binder;
            locationService = locationBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            locationService = null;
        }
    };

    /**
     * Maps 200 to "success", 401 to the unauthorized text and 404 to the not-found text. 0 and
     * every other code give the network-failure text, so 500, for example, reads as a network
     * failure.
     */
    public final String getErrorMessage(int statusCode)
    {
        String errorMessage = "";

        switch (statusCode)
        {
            case 200:
                errorMessage = "success";
                break;
            case 0:
                errorMessage = getString(R.string.message_failed_network);
                break;
            case 401:
                errorMessage = getString(R.string.message_failed_unauthorized);
                break;
            case 404:
                errorMessage = getString(R.string.message_failed_not_found);
                break;
            default:
                errorMessage = getString(R.string.message_failed_network);
                break;
        }

        return errorMessage;
    }

    public LocationService locationService;

    @Override
    public void onCreate()
    {
    }
}
