package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * Local store of the business tasks received from the server, with their customers (delivery
 * places), the check-in/close rows written on the device and the photo rows of each task. Call open
 * or openReadOnly before any other method, or it throws SQLException. Cursors returned here are the
 * caller's to close.
 *
 * Task status: 0 to do, 1 checked in, 2 done, 3 and 4 blocked (3 is also the server's
 * cancellation).
 */
public class TaskDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Tasks.db";
    /**
     * Any change to this number makes onUpgrade or onDowngrade drop and rebuild all tables, so
     * every stored task, customer, check-in and photo row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    // Database fields
    public SQLiteDatabase database;

    public TaskDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // database creation SQL statement
    @Override
    public void onCreate(SQLiteDatabase database) {

        // task_id is the server id; _id is only the local row id. upload_ack is the server's flag
        // for a task as received, 0 after a local check-in or close not yet sent.
        database.execSQL("CREATE TABLE tasks ("
                + "_id INTEGER PRIMARY KEY,"
                + "task_id INTEGER UNIQUE,"
                + "customer_id INTEGER,"
                + "cpf TEXT,"
                + "status INTEGER DEFAULT 0 ,"
                + "description TEXT,"
                + "observation TEXT,"
                + "lat_visit REAL,"
                + "lon_visit REAL,"
                + "agenda_at TEXT,"
                + "visited_at TEXT,"
                + "closed_at TEXT,"
                + "work_todo TEXT,"
                + "validate_position INTEGER DEFAULT 0 ," // Logic (true/false) stored as 1/0
                + "sms_alert INTEGER DEFAULT 0 ," // boolean
                + "upload_ack INTEGER DEFAULT 0 );"); // boolean

        // customer_id is the server id, the one tasks.customer_id refers to.
        database.execSQL("CREATE TABLE customers ("
                + "_id INTEGER PRIMARY KEY,"
                + "customer_id INTEGER UNIQUE,"
                + "name TEXT,"
                + "street TEXT,"
                + "number TEXT,"
                + "zipcode TEXT,"
                + "observation TEXT,"
                + "state TEXT,"
                + "city TEXT,"
                + "lat REAL,"
                + "lon REAL,"
                + "telephone1 TEXT,"
                + "telephone2 TEXT,"
                + "updated_at TEXT);");

        // One row per check-in (status 1) or close (status 2, 3, 4) of a task, with the position.
        database.execSQL("CREATE TABLE observations ("
                + "_id INTEGER PRIMARY KEY,"
                + "task_id INTEGER,"
                + "status INTEGER,"
                + "observation TEXT,"
                + "lat REAL,"
                + "lon REAL,"
                + "time INTEGER);");

        // file_name is relative to the photo directory; file_type 1 is a photo, 2 a signature.
        database.execSQL("CREATE TABLE photos ("
                + "_id INTEGER PRIMARY KEY,"
                + "task_id INTEGER,"
                + "time INTEGER,"
                + "file_name TEXT,"
                + "file_type INTEGER);");
    }

    /* Drops the tables and creates them again; nothing is migrated. */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        dropTables(database);
        onCreate(database);
    }

    /**
     * Android's default onDowngrade throws, so this override lets an older build open the file, at
     * the cost of all its data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        dropTables(database);
        onCreate(database);
    }

    private static void dropTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS photos");
        database.execSQL("DROP TABLE IF EXISTS observations");
        database.execSQL("DROP TABLE IF EXISTS customers");
        database.execSQL("DROP TABLE IF EXISTS tasks");
    }

    public void open() {
        database = this.getWritableDatabase();
    }

    public void openReadOnly() {
        database = this.getReadableDatabase();
    }

    // database is null until one of the open methods has run.
    void checkOpen() throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
    }

    /**
     * Task by its server id; task_id is UNIQUE, so the cursor holds at most one row.
     */
    public Cursor getTask(long taskId) throws SQLException {
        checkOpen();
        String[] selArgs = { String.valueOf(taskId) };
        return database.query("tasks", null, "task_id= ?", selArgs, null, null, null);
    }

    /**
     * Like getTask, but only when the task belongs to the driver with this cpf.
     */
    public Cursor queryTask(long taskId, String cpf) throws SQLException {
        checkOpen();
        String[] selArgs = { String.valueOf(taskId), cpf };
        return database.query("tasks", null, "task_id= ? AND cpf= ?", selArgs, null, null, null);
    }

    public Cursor getTasksWithStatus(String cpf, int status) throws SQLException {
        return getTasksWithStatuses(cpf, status, status);
    }

    /**
     * Tasks of the driver in either status, joined with their customer, sorted by agenda time so
     * the lists can group them by day. A task whose customer is not stored yet is left out.
     */
    public Cursor getTasksWithStatuses(String cpf, int status1, int status2) throws SQLException {
        checkOpen();
        String[] selArgs = { cpf, String.valueOf(status1), String.valueOf(status2) };
        // Only the customer's position is selected, so lat and lon are the place to go to.
        String query = "SELECT t.task_id, t.work_todo, t.agenda_at, t.validate_position,"
                + " t.sms_alert, t.customer_id, c.name, c.street, c.number, c.lat, c.lon"
                + " FROM tasks AS t, customers AS c"
                + " WHERE t.customer_id = c.customer_id"
                + " AND t.cpf = ?"
                + " AND t.status IN (?, ?)"
                + " ORDER BY t.agenda_at ASC";
        return database.rawQuery(query, selArgs);
    }

    /**
     * Booleans are stored as 1/0. Returns false when the insert fails, for example when task_id
     * already exists (UNIQUE).
     */
    public boolean insertTask(long taskId, long customerId, String cpf, int status,
                              String description, String observation, double lat, double lon,
                              String agendaAt, String visitedAt, String closedAt, String workTodo,
                              boolean validatePosition, boolean smsAlert, boolean uploadAck) throws SQLException {
        checkOpen();
        ContentValues values = taskValues(taskId, customerId, cpf, status, description, observation,
                lat, lon, agendaAt, visitedAt, closedAt, workTodo, validatePosition, smsAlert, uploadAck);
        return database.insert("tasks", null, values) > -1;
    }

    /**
     * Rewrites every column of the row with this local _id; returns the number of rows changed.
     */
    public int updateTask(long id, long taskId, long customerId, String cpf, int status,
                          String description, String observation, double lat, double lon,
                          String agendaAt, String visitedAt, String closedAt, String workTodo,
                          boolean validatePosition, boolean smsAlert, boolean uploadAck) throws SQLException {
        checkOpen();
        ContentValues values = taskValues(taskId, customerId, cpf, status, description, observation,
                lat, lon, agendaAt, visitedAt, closedAt, workTodo, validatePosition, smsAlert, uploadAck);
        String[] selArgs = { String.valueOf(id) };
        return database.update("tasks", values, "_id= ?", selArgs);
    }

    private static ContentValues taskValues(long taskId, long customerId, String cpf, int status,
                                            String description, String observation, double lat, double lon,
                                            String agendaAt, String visitedAt, String closedAt, String workTodo,
                                            boolean validatePosition, boolean smsAlert, boolean uploadAck) {
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("customer_id", customerId);
        values.put("cpf", cpf);
        values.put("status", status);
        values.put("description", description);
        values.put("observation", observation);
        values.put("lat_visit", lat);
        values.put("lon_visit", lon);
        values.put("agenda_at", agendaAt);
        values.put("visited_at", visitedAt);
        values.put("closed_at", closedAt);
        values.put("work_todo", workTodo);
        values.put("validate_position", validatePosition ? 1 : 0);
        values.put("sms_alert", smsAlert ? 1 : 0);
        values.put("upload_ack", uploadAck ? 1 : 0);
        return values;
    }

    /**
     * Stores a check-in (status 1) or close row of a task, and sets that status on the task with
     * upload_ack 0 so it counts as not yet sent. Returns the new row id, or -1 if the insert fails.
     */
    public long insertObservation(long taskId, int status, String observation, double lat, double lon) throws SQLException {
        checkOpen();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("status", status);
        values.put("observation", observation);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("time", System.currentTimeMillis());
        long id = database.insert("observations", null, values);

        ContentValues taskValues = new ContentValues();
        taskValues.put("status", status);
        taskValues.put("upload_ack", 0);
        String[] selArgs = { String.valueOf(taskId) };
        database.update("tasks", taskValues, "task_id= ?", selArgs);
        return id;
    }

    /**
     * Number of tasks changed on the device and not yet acknowledged by the server (upload_ack 0).
     */
    public int countTasks() throws SQLException {
        checkOpen();
        String[] selArgs = { String.valueOf(0) };
        Cursor cursor = database.query("tasks", new String[] { "_id" }, "upload_ack= ?", selArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Photo or signature row of a task; type 1 is a photo, 2 a signature.
     */
    public boolean insert(long taskId, long time, String fileName, int fileType) throws SQLException {
        checkOpen();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("time", time);
        values.put("file_name", fileName);
        values.put("file_type", fileType);
        return database.insert("photos", null, values) > -1;
    }

    /**
     * Photo rows of a task, oldest first.
     */
    public Cursor queryPhotos(long taskId) throws SQLException {
        checkOpen();
        String[] selArgs = { String.valueOf(taskId) };
        return database.query("photos", null, "task_id= ?", selArgs, null, null, "time ASC");
    }

    /**
     * Deletes every task, check-in/close and photo row (the photo files stay on disk); customers
     * are kept. Returns the number of rows deleted.
     */
    public int deleteAll() throws SQLException {
        checkOpen();
        // "1" as the where clause makes delete return the count; null would return 0.
        return database.delete("tasks", "1", null)
                + database.delete("observations", "1", null)
                + database.delete("photos", "1", null);
    }
}
