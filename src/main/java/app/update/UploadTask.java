/*
 * Keeps a local SQLite queue of outgoing server messages and sends it to the server in a
 * background task. Callers add rows with insertRecord, queueUpload or insertTask, using a type
 * string from a message class. uploadPending reads rows through queryPending, sends each row with
 * the sender that matches its type, and deletes rows the server answers with 200 or 400. It stops
 * at the first other code, so the rest stay queued. Network failures are saved as a
 * "pref_network_down" flag and a trip event through notifyNetworkState; the next successful send
 * clears the flag.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.badge.AppPreferences;
import app.db.upload.UploadDatabase;
import app.network.error.NetworkException;
import app.server.messages.CustomerSync;
import app.server.messages.DoorSummary;
import app.server.messages.EmptyMessage;
import app.server.messages.JsonMessages;
import app.server.messages.MessageRequest;
import app.server.messages.PositionReport;
import app.server.messages.RequestSender;
import app.server.messages.TaskRequest;
import app.server.messages.TaskSyncer;
import app.server.messages.TaskTag;
import app.server.messages.TaskUpload;
import app.notification.TripNotifier;

import com.prinovia.trekken.R;
import com.prinovia.trekken.network.business.service.UploadService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask that runs one uploadPending pass under a partial wake lock and reports "success" or
 * "failed" to onPostExecute.
 */
public class UploadTask extends AsyncTask<Void, Void, String> {
    // True while UploadChallengeService or UploadGCMChallengeService drains the queue
    static public boolean isRunning = false;
    /**
     * Created and acquired in doInBackground and released in its finally block, so the device
     * stays awake only for the pass.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Last code from uploadPending; it stays 0 if that call throws, which doInBackground reports
     * as "failed".
     */
    public int result = 0;
    public Context context;


    public UploadTask(Context context) {
        this.context = context;

    }

    /**
     * Inserts a row with no duplicate check, stamped with the current time, and closes both the
     * raw database and the helper before returning the insert result.
     */
    static public boolean insertRecord(Context context, String taskName, String task, int priority) throws SQLException {
        boolean inserted = false;

        UploadDatabase uploadDatabase = new UploadDatabase(context);
        uploadDatabase.openWritable();
        inserted = uploadDatabase.insertTaskWithPriority(taskName, System.currentTimeMillis(), task, priority);
        uploadDatabase.database.close();
        uploadDatabase.close();
        return inserted;
    }

    /**
     * Treats the queue as empty when queryPending finds no rows. Because queryPending filters by
     * network and battery state, rows of priority below 2 can remain while this returns true.
     */
    static public boolean isQueueEmpty(Context context) {
        UploadDatabase uploadDatabase = new UploadDatabase(context);

        uploadDatabase.openReadable();
        Cursor cursor = null;
        try {

            cursor = queryPending(context, uploadDatabase);

            // The finally block still closes the cursor and database on this early return.
            if (cursor.getCount() > 0) return false;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            uploadDatabase.database.close();
            uploadDatabase.close();
        }
        // Also reached when the query throws SQLException, so a failed query counts as an empty
        // queue.
        return true;


    }

    /**
     * Returns 200 for an empty queue and otherwise the code of the last send. Rows are read
     * through a readable connection, and deletes go through a separate writable one. Every exit
     * path closes both connections and the cursor before it returns or throws.
     */
    static public int uploadPending(Context context) throws NetworkException, SQLException, JSONException {
        int returnCode = 0;

        // Read once before the loop, so the network-up notice is sent at most once per pass, after
        // the first accepted row.
        boolean networkDownBeforeStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_network_down", false);
        UploadDatabase uploadDatabase = new UploadDatabase(context);
        uploadDatabase.openWritable();

        // Expired rows are marked and removed before the query, so they are never sent.
        uploadDatabase.markExpired(PositionReport.class.toString(), 2, 3);
        uploadDatabase.deleteExpired();


        UploadDatabase readDatabase = new UploadDatabase(context);
        readDatabase.openReadable();
        Cursor cursor = null;
        try {
            cursor = queryPending(context, readDatabase);
        } catch (SQLException e) {
            readDatabase.database.close();
            readDatabase.close();
            uploadDatabase.database.close();
            uploadDatabase.close();
            throw e;
        }

        // Nothing to send counts as success, so doInBackground reports "success".
        if (cursor.getCount() == 0) {

            cursor.close();
            readDatabase.database.close();
            readDatabase.close();
            uploadDatabase.database.close();
            uploadDatabase.close();
            return 200;
        }
        // Column indexes are looked up once. getColumnIndexOrThrow throws if the table lacks a
        // column, and that happens before any send.
        cursor.moveToFirst();

        int _ID = cursor.getColumnIndexOrThrow("_id");
        int indexColumnTaskName = cursor.getColumnIndexOrThrow("type");
        int indexColumnTime = cursor.getColumnIndexOrThrow("time");
        int indexColumnTimeLive = cursor.getColumnIndexOrThrow("time_live");
        int indexColumnMessage = cursor.getColumnIndexOrThrow("json");

        // Each iteration handles one row. The loop only continues after an accepted row and leaves
        // by break at the end of the cursor or by return or throw.
        do {
            // Only the PositionReport branch sets this true. A true value makes a rejected row be
            // deleted anyway instead of kept for retry.
            Boolean remove = false;
            long id = cursor.getLong(_ID);
            String name = cursor.getString(indexColumnTaskName);
            long time = cursor.getLong(indexColumnTime);
            long timeLive = cursor.getLong(indexColumnTimeLive);
            String task = cursor.getString(indexColumnMessage);
            try {
                // Types are matched against Class.toString(), which is "class " plus the full
                // class name, so rows must be queued with that same string.
                if (TaskRequest.class.toString().equals(name)) {
                    TaskRequest taskRequest = new TaskRequest(context, time);
                    returnCode = taskRequest.send();
                } else if (CustomerSync.class.toString().equals(name)) {
                    CustomerSync customerSync = new CustomerSync(context, task, time);
                    returnCode = customerSync.send();
                } else if (TaskSyncer.class.toString().equals(name)) {
                    TaskSyncer taskSyncer = new TaskSyncer(context, time);
                    returnCode = taskSyncer.send();
                } else if (TaskUpload.class.toString().equals(name)) {
                    TaskUpload taskUpload = new TaskUpload(context, task, time);
                    returnCode = taskUpload.upload();
                } else if (PositionReport.class.toString().equals(name)) {
                    PositionReport positionReport = new PositionReport(context, task, time);
                    // A report whose isSave is false is dropped if the server rejects it; a saved
                    // report stays queued.
                    remove = !positionReport.isSave();
                    returnCode = positionReport.send();
                } else if (TaskTag.class.toString().equals(name)) {
                    JSONObject json = new JSONObject(task);

                    // The stored time is added as "time_tag" before sending, so the server gets
                    // the queue time, not the send time.
                    if (json.has("tasks")) {
                        json.put("time_tag", time);
                        remove = false;

                        RequestSender requestSender = new RequestSender("http://portal.example/mobile/tasks/ack");
                        requestSender.init(context);

                        String message = " Json send: " + json.toString();

                        try {
                            returnCode = requestSender.send(json);
                            // Only a 200 answer triggers the GUI update broadcast; the row is
                            // still deleted on 400 further down.
                            if (returnCode == 200) {
                                BroadcastSender.sendEvent("KEY_UPDATE_GUI", context);
                            }
                        } catch (NetworkException e) {
                            e.printStackTrace();
                            throw e;
                        }

                        message = "TaskAck send, code received: " + Integer.toString(returnCode) + " / json send: " + json.toString();
                    } else {

                        // Thrown as JSONException, so the catch below closes everything and
                        // rethrows without recording a network-down event, and the row stays
                        // queued.
                        throw new JSONException("Missing variables - " + task);
                    }

                } else if (EmptyMessage.class.toString().equals(name)) {
                    String message = " json " + task;
                    JSONObject json = new JSONObject(task);

                    if (json.has("data")) {
                        json.put("time_tag", time);
                        remove = false;

                        JSONObject n = (JSONObject) json.get("data");
                        // All these keys must be present in "data"; if any is missing, the row is
                        // rejected as a JSONException before anything is sent.
                        if (n.has("car_plate")
                                && n.has("data")
                                && n.has("driver_id")
                                && n.has("location_accuracy")
                                && n.has("location_lat")
                                && n.has("location_lon")
                                && n.has("location_speed_start")
                                && n.has("location_speed_end")
                                && n.has("location_peak_acceleration")
                                && n.has("time")
                                && n.has("type")
                                && n.has("update_rate")
                                && n.has("roll")
                                && n.has("yaw")
                                && n.has("pitch")
                                && n.has("classification")
                                && n.has("summary")) {


                            // Reads "type" from the parsed location data, so that call must
                            // succeed before the request is built.
                            message = "Incident " + JsonMessages.parseLocationData(json).getString("type");
                            RequestSender requestSender = new RequestSender("http://gateway.example:8383/door/in/incident");
                            requestSender.init(context);

                            message = " Json send: " + json.toString();

                            try {
                                returnCode = requestSender.send(json);
                            } catch (NetworkException e) {
                                e.printStackTrace();

                                throw e;
                            }
                            message = "Incident send, code received: " + Integer.toString(returnCode) + " / json send: " + json.toString();


                        } else
                            throw new JSONException("Missing variables - " + task);
                    } else {

                        throw new JSONException("Missing variables - " + task);
                    }

                } else if (DoorSummary.class.toString().equals(name)) {
                    JSONObject json = new JSONObject(task);

                    if (json.has("summary_data")) {
                        json.put("time_tag", time);
                        remove = false;

                        JSONObject n = (JSONObject) json.get("summary_data");
                        // The required summary fields; one missing key throws "Missing variables"
                        // without the payload.
                        if (n.has("max_speed")
                                && n.has("odometer")
                                && n.has("stop_time")
                                && n.has("total_time")
                                && n.has("odometer")
                                && n.has("start_date")
                                && n.has("end_date")
                                && n.has("speed_time_range")) {

                            RequestSender requestSender = new RequestSender("http://gateway.example:8383/door/in/summary");
                            requestSender.init(context);

                            try {
                                returnCode = requestSender.send(json);
                            } catch (NetworkException e) {
                                e.printStackTrace();

                                throw e;
                            }


                        } else
                            throw new JSONException("Missing variables");
                    } else {

                        throw new JSONException("Missing variables - " + task);
                    }

                } else if (MessageRequest.class.toString().equals(name)) {
                    JSONObject json = new JSONObject(task);

                    if (json.has("data")) {
                        JSONObject n = (JSONObject) json.get("data");
                        // Unlike the other branches, "time_tag" is added only after both keys are
                        // confirmed.
                        if (n.has("message") && n.has("name")) {
                            json.put("time_tag", time);
                            remove = false;

                            String message = "Report " + JsonMessages.parseMessage(json).getString("name");

                            RequestSender requestSender = new RequestSender("http://portal.example/mobile/administration/report_situation");
                            requestSender.init(context);

                            message = " Json send: " + json.toString();
                            try {
                                returnCode = requestSender.send(json);
                            } catch (NetworkException e) {
                                e.printStackTrace();

                                throw e;
                            }
                            message = "Report send, code received: " + Integer.toString(returnCode) + " / json send: " + json.toString();
                        } else
                            throw new JSONException("Missing variables - " + task);
                    } else {

                        throw new JSONException("Missing variables - " + task);
                    }
                } else {
                    // The challenge requests go to their own send method; unknown entry types get
                    // 400 there, so they are dropped from the queue
                    returnCode = UploadChallengeService.send(context, name, task);
                }
            } catch (JSONException ex) {
                // JSON errors close all resources and propagate without changing the network
                // state.
                readDatabase.database.close();
                readDatabase.close();
                uploadDatabase.database.close();
                uploadDatabase.close();
                cursor.close();
                throw ex;
            } catch (NetworkException ex) {
                // A network error closes everything, saves the network-down state with the error
                // text, then rethrows. The same happens for any other exception below.
                readDatabase.database.close();
                readDatabase.close();
                uploadDatabase.database.close();
                uploadDatabase.close();
                cursor.close();
                notifyNetworkState(context, true, ex.toString());
                throw ex;
            } catch (Exception ex) {
                readDatabase.database.close();
                readDatabase.close();
                uploadDatabase.database.close();
                uploadDatabase.close();
                cursor.close();
                notifyNetworkState(context, true, ex.toString());
                throw ex;
            }
            String message = " upload with code " + Integer.toString(returnCode);
            // 200 and 400 both count as handled: the row is deleted and the loop moves on. For
            // example, with three rows answered 200, 200 and 503, the first two are deleted and
            // the pass returns 503.
            if ((returnCode == 200) || (returnCode == 400)) {
                // The first accepted row after a recorded outage sends the network-up notice and
                // clears the saved flag.
                if (networkDownBeforeStart) {
                    notifyNetworkState(context, false, "");
                    networkDownBeforeStart = false;
                }

                try {

                    // The row is deleted through the writable connection while the readable cursor
                    // is still open on the same table.
                    uploadDatabase.deleteById(id);

                } catch (SQLException ex) {
                    readDatabase.database.close();
                    readDatabase.close();
                    uploadDatabase.database.close();
                    uploadDatabase.close();
                    cursor.close();
                    throw ex;
                }

                // At the end of the cursor, resources are closed before the queue is checked
                // again, because the recursive call opens its own connections.
                if (!cursor.moveToNext()) {
                    readDatabase.database.close();
                    readDatabase.close();
                    uploadDatabase.database.close();
                    uploadDatabase.close();
                    message = " All positions uploaded - " + cursor.getCount();
                    cursor.close();
                    // Entries queued during the upload are sent right away
                    if (!isQueueEmpty(context))
                        returnCode = uploadPending(context);

                    // If the recursive call ran, its code replaces this pass's code as the result.
                    break;
                }
                // Jumps to the loop's next row, which moveToNext has already positioned.
                continue;
            } else {
                // Any code other than 200 or 400 ends the pass here; later rows wait for the next
                // run.
                if (remove) {
                    try {
                        uploadDatabase.deleteById(id);

                    } catch (SQLException ex) {
                        throw ex;
                    } finally {
                        readDatabase.database.close();
                        readDatabase.close();
                        uploadDatabase.database.close();
                        uploadDatabase.close();
                        cursor.close();
                    }
                } else {
                    readDatabase.database.close();
                    readDatabase.close();
                    uploadDatabase.database.close();
                    uploadDatabase.close();
                    cursor.close();
                }
                // Returns the server's code, so a caller sees the reason the pass stopped.
                return returnCode;

            }
        } while (true);

        return returnCode;
    }

    /**
     * Queues a row with timeLive 0; the unique flag goes straight to insertTask.
     */
    static public boolean queueUpload(Context context, String name, String task, int priority, boolean unique) throws SQLException {
        return insertTask(context, name, task, 0, priority, unique);
    }

    /**
     * timeLive is in milliseconds; 0 keeps the row until it is sent (see UploadDatabase.deleteExpired).
     */
    static public boolean insertTask(Context context, String name, String task, long timeLive, int priority, boolean unique) throws SQLException {
        // When unique is false and a row of the same type already exists, nothing is inserted and
        // true is returned, so callers can't tell a skip from an insert.
        boolean inserted = false;
        boolean exists = false;
        UploadDatabase uploadDatabase = new UploadDatabase(context);
        if (!unique) {
            uploadDatabase.openReadable();
            exists = uploadDatabase.hasTasks(name);
            if (exists) {
                uploadDatabase.database.close();
                uploadDatabase.close();
                return true;
            }
        }
        uploadDatabase.openWritable();
        inserted = uploadDatabase.insertTaskFull(name, System.currentTimeMillis(), timeLive, task, priority);
        uploadDatabase.database.close();
        uploadDatabase.close();
        return inserted;
    }

    /**
     * Saves a trip event with the matching message, adding the error text only for the down case,
     * and stores the same flag that uploadPending reads at its start.
     */
    static public void notifyNetworkState(Context context, boolean errorDetected, String message) {
        TripNotifier tripNotifier = new TripNotifier(context);
        tripNotifier.saveChallengeEvent(errorDetected ? "network-down" : "network-up", errorDetected ? context.getString(R.string.message_location_report_network_down) + " :: " + message : context.getString(R.string.message_location_report_network_up), System.currentTimeMillis());

        AppPreferences pref = new AppPreferences(context);
        pref.ensureEditor();
        // commit is synchronous, so the flag is written before the next pass reads it.
        pref.editor.putBoolean("pref_network_down", errorDetected);
        pref.editor.commit();
    }

    /**
     * Picks which rows a pass may send. Without a register code or with the battery option off,
     * getTasksInPriorityOrder(30) is used. Otherwise the active network and charger state decide
     * between that query and a priority filter.
     */
    static public Cursor queryPending(Context context, UploadDatabase uploadDatabase) throws SQLException {
        Cursor cursor;
        AppPreferences pref = new AppPreferences(context);
        // An empty register code bypasses the network and battery checks entirely.
        if (pref.getRegisterCode().equals("") || !pref.isBatteryOption()) {
            cursor = uploadDatabase.getTasksInPriorityOrder(30);
        } else {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent battery = context.getApplicationContext().registerReceiver(null, intentFilter);
            // EXTRA_PLUGGED is 0 when the device runs on battery, so any nonzero value means it is
            // on a charger.
            int batteryStatus = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            boolean isConnected = false;
            // Sending everything needs a connected or connecting network and either Wi-Fi or a
            // charger. For example, mobile data on battery gives false, and mobile data while
            // plugged in gives true.
            isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || batteryStatus != 0);

            if (isConnected) {
                cursor = uploadDatabase.getTasksInPriorityOrder(30);
            } else {

                // Without Wi-Fi or a charger only entries of priority 2 and above are sent
                SQLiteDatabase mDatabase = uploadDatabase.database;
                if (mDatabase != null) {
                    if (!mDatabase.isOpen()) {
                        throw new SQLException("DATABASE not open");
                    } else {
                        String[] selectionArgs = new String[1];

                        selectionArgs[0] = String.valueOf(2);
                        String orderBy = "priority DESC, time ASC";
                        // Higher priority goes first, and within a priority the oldest row goes
                        // first. This query has no row limit, unlike the other branch.
                        cursor = mDatabase.query("upload", uploadDatabase.columns, "priority>= ?", selectionArgs, null, null, orderBy);
                    }
                } else {
                    throw new SQLException("DATABASE not initialised");
                }

            }
        }
        return cursor;
    }

    /**
     * Unlike isQueueEmpty, this ignores network and battery state and returns false when there is
     * no register code, when the query throws, or when rows remain.
     */
    static public boolean isQueueDrained(Context context) {
        AppPreferences pref = new AppPreferences(context);
        boolean drained = false;
        UploadDatabase db = new UploadDatabase(context);
        db.openReadable();
        if (!pref.getRegisterCode().equals("")) {
            try {
                Cursor pending = db.getTasksInPriorityOrder(30);
                int count = pending.getCount();
                pending.close();
                // The drained exit closes both the raw database and the helper before returning.
                if (count <= 0) {
                    db.database.close();
                    db.close();
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        db.database.close();
        db.close();
        return drained;
    }

    /**
     * Holds a partial wake lock across one uploadPending call, and turns its code into a string
     * for onPostExecute.
     */
    @Override
    public String doInBackground(Void... params) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial lock keeps the CPU running while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "upload_async_task");

        wakeLock.acquire();

        try {

            // Network, SQL and JSON failures are printed and swallowed, so result keeps its
            // earlier value.
            result = uploadPending(context);


        } catch (SQLException | JSONException | NetworkException ex) {
            ex.printStackTrace();

        } finally {

            wakeLock.release();
        }

        // Only 200 counts as success; a 400 ending or a failure code gives "failed".
        return result == 200 ? "success" : "failed";
    }

    /**
     * A cancelled task never reaches onPostExecute, so the service's running flag is cleared here
     * as well.
     */
    @Override
    public void onCancelled() {
        UploadService.running = false;
    }

    /**
     * Clears the service's running flag and reports the state change.
     */
    @Override
    public void onPostExecute(String result) {
        UploadService.running = false;


        // Called after the flag is cleared, so listeners see the service as stopped.
        UploadService.notifyStateChanged(false);


    }
}
