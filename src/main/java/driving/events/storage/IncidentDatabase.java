package driving.events.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * SQLite store for incidents in a single table. Call openWritable or openReadable first; every
 * query method throws java.sql.SQLException while database is null or closed.
 */
public class IncidentDatabase extends SQLiteOpenHelper {

    public enum ClassFilter {
        MIDDLE,
        HIGH,
        ALL
    }

    private static final String DATABASE_NAME = "Incident.db";
    /**
     * Raising or lowering this number drops and recreates the incident table on the next open, so
     * all stored incidents are lost.
     */
    private static final int DATABASE_VERSION = 9;
    /**
     * Columns returned by the queries. postcode exists in the table but is never selected, and no
     * method here writes it.
     */
    public String[] columns = {"_id", "driver_id", "type", "time", "classification", "latitude", "longitude", "accuracy", "bearing", "speed", "path", "time_str"};
    public SQLiteDatabase database;

    public IncidentDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        sql =   "CREATE TABLE incident " +
                "(_id INTEGER PRIMARY KEY," +
                "driver_id TEXT," +
                "type TEXT," +
                "classification INTEGER," +
                "latitude REAL," +
                "longitude REAL," +
                "accuracy REAL," +
                "bearing REAL," +
                "speed REAL," +
                "path INTEGER," +
                "postcode INTEGER," +
                "time INTEGER," +
                "time_str TEXT " +
                ")";

        db.execSQL(sql);

        // Index incidents by time
        sql = "CREATE INDEX time ON incident(time)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing incidents are discarded on any version change
        String sql = "DROP TABLE IF EXISTS incident";
        db.execSQL(sql);
        onCreate(db);
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS incident";
        db.execSQL(sql);
        onCreate(db);
    }


    public void openWritable() {
        this.database = this.getWritableDatabase();
    }

    public void openReadable() {
        this.database = this.getReadableDatabase();
    }


    public long insertIncident(
            String driverId, String type,
            int classification,
            double latitude, double longitude,
            float accuracy, float bearing, float speed, int path, String ts,
            long timeNow) throws SQLException {

        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");

        final ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("driver_id", driverId);
        // time holds the caller's timeNow, while time_str must be text SQLite date() can parse. If
        // date() cannot parse it, it yields NULL and the row never matches the date queries or
        // deleteByDate.
        values.put("time", timeNow);
        values.put("classification", classification);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("bearing", bearing);
        values.put("speed", speed);
        values.put("path", path);
        values.put("time_str", ts);

        // Returns the new row id, or -1 if the insert failed.
        return this.database.insert("incident", null, values);
    }

    /**
     * Search the database for an incident by its id
     *
     * @param id of the incident to return
     * @return the incident as a cursor (may be empty)
     * @throws SQLException When database is not open
     */
    public Cursor queryById(long id) throws SQLException {
        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            final String selection = "_id= ?";
            String[] selectionArgs = {
                    String.valueOf(id)
            };
            return this.database.query("incident",
                    this.columns
                    , selection, selectionArgs,
                    null, null, null);
        }
    }

    /**
     * Select incidents between two dates (note date(--) to ignore time)
     *
     * @param day date to search
     * @return the incidents (may be empty)
     * @throws SQLException When database is not open
     */

    public Cursor queryByDate(Calendar day) throws SQLException {
        // With no time zone set, the formatter uses the device default zone yet appends a literal
        // Z; date() then keeps the calendar day as written.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

        // Want records with time_str from 0:00 to 23:59 on the given date
        GregorianCalendar start = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0);
        // to_time holds the 00:00 bound and from_time the 23:59 bound, which is the order the
        // BETWEEN below needs.
        final String to_time = df.format(start.getTime());

        GregorianCalendar end = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 23, 59);
        final String from_time = df.format(end.getTime());

        if (this.database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!(this.database.isOpen())) {
            throw new SQLException("DATABASE not open");
        } else {

            // date() truncates both bounds to the same day, so this matches every time_str on that
            // calendar day whatever its clock time.
            final String selection = "date(time_str) BETWEEN date(?) AND date(?)";
            String[] selectionArgs = new String[]{
                    to_time,
                    from_time
            };

            // Rows come back ordered by the numeric time column, not by time_str.
            String sortOrder = "time ASC";

            return this.database.query("incident",
                    this.columns
                    ,
                    selection,
                    selectionArgs,
                    null, null, sortOrder);
        }
    }

    /**
     * Change incident classification, type & path by id
     */
    public long updateIncident(long id, int newClassification, String newType, int newPath) throws SQLException {

        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            final ContentValues values = new ContentValues();
            values.put("type", newType);
            values.put("classification", newClassification);
            values.put("path", newPath);

            final String whereClause = "_id= ?";
            String[] whereArgs = new String[]{
                    String.valueOf(id)
            };

            // Returns the number of rows changed: 0 when no row has this id.
            return this.database.update("incident",
                    values
                    , whereClause, whereArgs);

        }
    }

    /**
     * Delete incident by id
     * @param id  of incident
     * @return true if deletion successful
     * @throws SQLException When database is not open
     */
    public boolean deleteById(long id) throws SQLException {
        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            final String selection = "_id= ?";
            String[] selectionArgs = {
                    String.valueOf(id)
            };

            // true only if a row with this id existed.
            return this.database.delete("incident",
                    selection,
                    selectionArgs) > 0;
        }
    }

    /**
     * Delete all incidents
     * @return true if any incident was deleted
     * @throws SQLException When database is not open
     */
    public boolean deleteAll() throws SQLException {
        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            // A null where clause deletes every row in the table.
            return this
                    .database
                    .delete("incident",
                            null,
                            null) > 0;
        }
    }


    /**
     * Delete incidents on a given date  (note date(--) to ignore time)
     *
     * @param day date to delete
     * @return true if any incident was deleted
     * @throws SQLException When database is not open
     */

    public boolean deleteByDate(Calendar day) throws SQLException {

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

        // Want records with time_str from 0:00 to 23:59 on the given date
        GregorianCalendar c = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0);
        final String t_time = df.format(c.getTime());

        GregorianCalendar e = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 23, 59);
        final String f_time = df.format(e.getTime());

        if (this.database == null)
            throw new SQLException("DATABASE not initialised");

        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            final String whereClause = "date(time_str) BETWEEN date(?) AND date(?)";
            String[] whereArgs = new String[]{t_time, f_time};
            return this.database.delete("incident", whereClause, whereArgs) > 0;
        }
    }


    /**
     * Sum of classification values of a particular type of incidents on a given date
     *
     * @param type incident type
     * @param day date to search
     * @return the sum
     * @throws SQLException When database is not open
     */

    public int sumClassification(String type, Calendar day) throws SQLException {
        if (this.database == null)
            throw new SQLException("DATABASE not initialised");
        else if (!(this.database.isOpen()))
            throw new SQLException("DATABASE not open");
        else {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

            // Want records from 0:00 to 23:59 on given date
            GregorianCalendar t = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0);
            final String t_time = df.format(t.getTime());

            GregorianCalendar f = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 23, 59);
            final String f_time = df.format(f.getTime());

            // SUM over no matching rows yields NULL rather than 0.
            final String sql = "SELECT SUM(classification) FROM incident WHERE type= ?" + " AND (date(time_str) BETWEEN date(?) AND date(?))";

            // String.valueOf turns a null type into the text "null", so it never matches rows
            // whose type is NULL.
            final Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(type), t_time, f_time});
            final Integer result;
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);

            } else {
                result = 0;
            }

            cursor.close();
            return result;
        }
    }

    /**
     * Count incidents of a particular type on a given date, filtered by classification
     *
     * @param type incident type
     * @param filter classification range to count
     * @param day date to search
     * @return the count
     * @throws SQLException When database is not open
     */
    public int countByClassification(String type, ClassFilter filter, Calendar day) throws SQLException {

        if (this.database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!(this.database.isOpen())) {
            throw new SQLException("DATABASE not open");
        } else {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

            // Want records from 0:00 to 23:59 on given date
            GregorianCalendar t = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0);
            final String t_time = df.format(t.getTime());

            GregorianCalendar f = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 23, 59);
            final String f_time = df.format(f.getTime());

            // Hard-wired classification thresholds for counting
            String sql;
            // A null filter throws NullPointerException at this switch.
            switch (filter) {
                case ALL:
                    // ALL also counts rows whose classification is NULL; the HIGH and MIDDLE
                    // comparisons are false for NULL and skip them.
                    sql = "SELECT COUNT(*) FROM incident WHERE type= ?";
                    break;
                case HIGH:
                    // HIGH (above 2) and MIDDLE (below 3) split integer classifications with no
                    // overlap and no gap.
                    sql = "SELECT COUNT(*) FROM incident WHERE type= ?" + " AND classification > 2";
                    break;
                case MIDDLE:
                    sql = "SELECT COUNT(*) FROM incident WHERE type= ?" + " AND classification < 3";
                    break;

                default:
                    sql = "SELECT COUNT(*) FROM incident WHERE type= ?";
                    break;
            }

            // Every branch ends inside a WHERE clause, so this can append with AND. Placeholders
            // bind type first, then the start bound, then the end bound.
            sql += " AND (date(time_str) BETWEEN date(?) AND date(?))";

            final Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(type), t_time, f_time});
            final Integer result;
            if (cursor != null && cursor.moveToFirst()) {

                result = cursor.getInt(0);
            } else {

                result = 0;
            }
            cursor.close();
            return result;
        }
    }
}
