/*
 * Stores location positions in the SQLite file Position.db, table position, through
 * SQLiteOpenHelper. A caller must call open() first. It fills the database field that every
 * insert, query and delete checks, and each of them throws java.sql.SQLException when that field
 * is null or closed. Day-based queries and deletes compare SQLite date() of the time_str text,
 * while ordering uses the numeric time column. Any schema version change drops the table and
 * rebuilds it, losing the stored rows.
 */
package app.location.activity.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;


import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class implementing a position database, responsible for handling tasks such as
 * insert, query, deleting contents, create and upgrade database.
 */
public class PositionDatabase extends SQLiteOpenHelper
{
    /**
     * Set by open(); null until then, which makes every data method throw.
     */
    public SQLiteDatabase database;

    public PositionDatabase(Context context)
    {
        // Version 8 with the default cursor factory. When an existing file has any other version,
        // onUpgrade or onDowngrade wipes the position table.
        super(context, "Position.db",null, 8);
    }

    /**
     * Inserts position into database
     *
     * @return True if position insertion into db was successful
     * @throws SQLException
     */
    public boolean insertPosition(double latitude, double longitude, float accuracy,
                                  float speed, long time, String timeStr, String area, int path,
                                  boolean stop, long stop_time, int color)
            throws SQLException
    {
        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        ContentValues values = new ContentValues();

        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("speed", speed);
        values.put("time", time);
        values.put("time_str", timeStr);
        values.put("stop", stop);
        values.put("stop_time", stop_time);
        values.put("path", path);
        values.put("color", color);
        values.put("area", area);

        // SQLiteDatabase.insert returns the new row id, or -1 on error, so any result of 0 or more
        // counts as success. The boolean stop is stored as 1 or 0.
        return database.insert("position", null, values) > -1;
    }

    /**
     * Get all positions saved on a specific day
     *
     * @param day
     */
    public Cursor queryByDay(Calendar day) throws SQLException
    {
        // Both bounds fall on the same calendar day, at 00:00 and 23:59 in the default time zone,
        // written with a literal Z suffix. SQLite date() reduces each to yyyy-MM-dd, so the
        // BETWEEN only matches rows whose time_str falls on that day. It also needs time_str to be
        // text that date() can parse.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        String startTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0).getTime());
        String endTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 23, 59).getTime());

        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        String[] columns = new String[]{BaseColumns._ID, "latitude", "longitude", "accuracy",
                "speed", "time", "time_str", "stop", "stop_time", "path", "color", "area"};
        String where = "date(time_str) BETWEEN date(?) AND date(?)";
        String[] args = new String[]{startTime, endTime};
        String newOrderBy = "time ASC";

        // The caller owns the returned Cursor and must close it; rows come oldest first by time.
        return database.query("position", columns, where, args, null, null, newOrderBy);
    }

    public void open()
    {
        // The first call runs onCreate for a new file, or onUpgrade or onDowngrade when the stored
        // version differs from 8, before returning the handle.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE position ("
                + "_id INTEGER PRIMARY KEY,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "accuracy REAL,"
                + "speed REAL,"
                + "time INTEGER,"
                + "time_str TEXT,"
                + "stop INTEGER,"
                + "stop_time INTEGER,"
                + "path INTEGER,"
                + "color INTEGER,"
                + "area TEXT "
                + ")");


        // The index on time supports the time ASC ordering used by the queries.
        db.execSQL("CREATE INDEX time ON position(time)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Downgrade and upgrade both discard all rows and recreate the schema.
        db.execSQL("DROP TABLE IF EXISTS position");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS position");
        onCreate(db);
    }

    /**
     * Get all stop positions whose stop time is above 180, sorted by time
     */
    public Cursor queryStopped() throws SQLException
    {

        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        String[] columns = new String[]{BaseColumns._ID, "latitude", "longitude", "accuracy",
                "speed", "time", "time_str", "stop", "stop_time", "path", "color", "area"};
        // The argument is bound as the text '1'. The INTEGER affinity of stop turns it into 1 for
        // the comparison, so it matches rows stored with stop true. stop_time must be strictly
        // greater than 180.
        String where = "stop = ? AND stop_time > 180 ";
        String[] args = new String[]{Integer.toString(1)};
        String newOrderBy = "time ASC";

        return database.query("position", columns, where, args, null, null, newOrderBy);
    }

    /**
     * Deletes all positions of a specific day from the database
     *
     * @return True if position deletion from db was successful
     * @throws SQLException
     */
    public boolean deleteByDay(Calendar day) throws SQLException
    {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        String startTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0).getTime());
        String endTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 23, 59).getTime());

        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        String where = "date(time_str) BETWEEN date(?) AND date(?)";
        String[] args = new String[]{startTime, endTime};


        // delete returns the number of removed rows, so false also means no row fell on that day,
        // not only a failure.
        return database.delete("position", where, args) > 0;
    }

    /**
     * Deletes all positions from the database
     *
     * @return True if all positions deletion from db was successful
     * @throws SQLException
     */
    public boolean deleteAll() throws SQLException
    {
        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }
        // A null where clause removes every row; an already empty table also yields false.
        return database.delete("position", null, null) > 0;
    }
}
