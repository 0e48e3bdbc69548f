/*
 * Stores score rows in the SQLite file Score.db, table score. Each row holds speed-band times,
 * period times, odometer, speed figures and incident counts. Callers must first call
 * openReadable() or openWritable(). These set the database field that each data method checks, and
 * the methods throw java.sql.SQLException when it is null or closed. Day and time-range queries
 * build two formatted strings and pass them to queryBetween, which filters on SQLite date() of
 * time_str. A version change drops and recreates the table, losing the stored rows.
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
 * Class implementing a score database, responsible for handling tasks such as
 * insert, query, deleting contents, create and upgrade database.
 */
public class ScoreDatabase extends SQLiteOpenHelper
{
    /**
     * Set by openReadable or openWritable; whichever ran last decides which handle the data
     * methods use.
     */
    public SQLiteDatabase database;

    public ScoreDatabase(Context context)
    {
        // Version 8. An existing file at any other version loses its score table in onUpgrade or
        // onDowngrade.
        super(context, "Score.db", null, 8);
    }

    /**
     * Inserts score into database
     */
    public boolean insertScore(long time, String timeStr, float score, float score_speed,
                               float score_inidents_points, long speed_time_blue, long speed_time_green,
                               long speed_time_yellow, long speed_time_red, long speed_score_time_blue,
                               long speed_score_time_green, long speed_score_time_yellow,
                               long speed_score_time_red, long period_morning_time,
                               long period_afternoon_time, long period_night_time,
                               long period_dawn_time, float odometer, float max_speed,
                               float avg_speed, int incidents_corner, int incidents_acceleration,
                               int incidents_speed, int incidents_use_while_driving)
            throws SQLException
    {

        // The null and open checks run before any values are built, so nothing is inserted when
        // they throw.
        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        ContentValues values = new ContentValues();

        // Each key must name a column created in onCreate exactly as spelled there; a key with no
        // matching column makes insert fail and return -1.
        values.put("time", time);
        values.put("time_str", timeStr);
        values.put("score", score);
        values.put("score_speed", score_speed);
        values.put("score_inidents_points", score_inidents_points);
        values.put("speed_time_blue", speed_time_blue);
        values.put("speed_time_green", speed_time_green);
        values.put("speed_time_yellow", speed_time_yellow);
        values.put("speed_time_red", speed_time_red);
        values.put("speed_score_time_blue", speed_score_time_blue);
        values.put("speed_score_time_green", speed_score_time_green);
        values.put("speed_score_time_yellow", speed_score_time_yellow);
        values.put("speed_score_time_red", speed_score_time_red);
        values.put("period_morning_time", period_morning_time);
        values.put("period_afternoon_time", period_afternoon_time);
        values.put("period_night_time", period_night_time);
        values.put("period_dawn_time", period_dawn_time);
        values.put("odometer", odometer);
        values.put("max_speed", max_speed);
        values.put("avg_speed", avg_speed);
        values.put("incidents_corner", incidents_corner);
        values.put("incidents_acceleration", incidents_acceleration);
        values.put("incidents_speed", incidents_speed);
        values.put("incidents_use_while_driving", incidents_use_while_driving);

        // insert returns the row id, or -1 on error, so any non-negative result counts as success.
        return database.insert("score", null, values) > -1;
    }

    /**
     * Get all scores saved on a specific day
     */
    public Cursor queryByDay(Calendar day) throws SQLException
    {
        // Formats the day at 00:00 and 23:59 in the default time zone. queryBetween passes both
        // through date(), so only the date part matters, and the result is every row whose
        // time_str falls on that day.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        String startTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0).getTime());
        String endTime = simpleDateFormat.format(new GregorianCalendar(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DATE), 23, 59).getTime());

        return queryBetween(startTime, endTime);
    }

    /**
     * One of the two open methods must run before any query, insert or delete. Each first call
     * also runs onCreate or a version migration.
     */
    public void openReadable()
    {
        database = getReadableDatabase();
    }

    public void openWritable()
    {
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE score ("
                + "_id INTEGER PRIMARY KEY,"
                + "time INTEGER,"
                + "time_str TEXT,"
                + "score REAL,"
                + "score_speed REAL,"
                + "score_inidents_points REAL,"
                + "speed_time_blue INTEGER,"
                + "speed_time_green INTEGER,"
                + "speed_time_yellow INTEGER,"
                + "speed_time_red INTEGER,"
                + "speed_score_time_blue INTEGER,"
                + "speed_score_time_green INTEGER,"
                + "speed_score_time_yellow INTEGER,"
                + "speed_score_time_red INTEGER,"
                + "period_morning_time INTEGER,"
                + "period_afternoon_time INTEGER,"
                + "period_night_time INTEGER,"
                + "period_dawn_time INTEGER,"
                + "odometer REAL,"
                + "max_speed REAL,"
                + "avg_speed REAL,"
                + "incidents_corner INTEGER,"
                + "incidents_acceleration INTEGER,"
                + "incidents_speed INTEGER,"
                + "incidents_use_while_driving INTEGER "
                + ")");

        // The index on time serves the ordering by time in queryAll and queryBetween.
        db.execSQL("CREATE INDEX time ON score(time)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS score");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS score");
        onCreate(db);
    }

    /**
     * Column list shared by queryAll and queryBetween. As an instance field it is filled when the
     * object is constructed, so its place after the methods does not matter. Its order sets the
     * cursor column indexes, so callers that read by index depend on it.
     */
    public String[] columns = new String[]{BaseColumns._ID, "time", "time_str", "score",
            "score_speed", "score_inidents_points", "speed_time_blue", "speed_time_green",
            "speed_time_yellow", "speed_time_red", "speed_score_time_blue", "speed_score_time_green",
            "speed_score_time_yellow", "speed_score_time_red", "period_morning_time",
            "period_afternoon_time", "period_night_time", "period_dawn_time", "odometer",
            "max_speed", "avg_speed", "incidents_corner", "incidents_acceleration",
            "incidents_speed", "incidents_use_while_driving"};

    /**
     * Gets a list of all scores.
     */
    public Cursor queryAll() throws SQLException
    {
        if (database == null)
        {
            throw new SQLException("DATABASE not initialised");
        }

        if (!database.isOpen())
        {
            throw new SQLException("DATABASE not open");
        }

        // Unlike queryBetween, this puts the newest rows first.
        String newOrderBy = "time DESC";
        return database.query("score", columns, null, null, null, null, newOrderBy);
    }

    /**
     * Deletes all scores of a specific day from the database
     *
     * @return True if score deletion from db was successful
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


        // delete returns the number of removed rows, so false also covers a day with no scores.
        return database.delete("score", where, args) > 0;
    }

    /**
     * Deletes all scores from the database
     *
     * @return True if all scores deletion from db was successful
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
        // Removes every row; false when the table was already empty.
        return database.delete("score", null, null) > 0;
    }

    /**
     * Accepts any strings SQLite date() can read. Both are cut to their date part, so the range
     * covers whole days from the start date to the end date inclusive, with rows ordered oldest
     * first. The caller must close the returned Cursor.
     */
    public Cursor queryBetween(String startTime, String endTime) throws SQLException
    {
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
        String newOrderBy = "time ASC";

        return database.query("score", columns, where, args, null, null, newOrderBy);
    }

    /**
     * Get all scores saved between two times
     */
    public Cursor queryBetweenTimes(Calendar startTime, Calendar endTime) throws SQLException
    {
        // Hour and minute are copied and seconds dropped, but queryBetween compares only dates, so
        // the time of day has no effect. For example, a start at 18:30 on one day and an end at
        // 06:00 the next returns every score on both days.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        String newStartTime = simpleDateFormat.format(new GregorianCalendar(startTime.get(Calendar.YEAR),
                startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), startTime.get(Calendar.HOUR_OF_DAY),
                startTime.get(Calendar.MINUTE)).getTime());
        String newEndTime = simpleDateFormat.format(new GregorianCalendar(endTime.get(Calendar.YEAR),
                endTime.get(Calendar.MONTH), endTime.get(Calendar.DATE), endTime.get(Calendar.HOUR_OF_DAY),
                endTime.get(Calendar.MINUTE)).getTime());

        return queryBetween(newStartTime, newEndTime);
    }
}
