/*
 * Stores timeline rows in one SQLite table, "timelines", holding two kinds of entry: type 0
 * positions with score, speed, odometer, incidents and coordinates, and type 1 messages with body,
 * sender, ack and read flags. open() must be called before any data method, since each checks the
 * database field and throws java.sql.SQLException when it is null or closed; closeDatabase closes
 * it again. Each row keeps its time both as epoch millis, used for ordering, and as a
 * minute-precision string from formatTime, used by the date-based deletes.
 */
package app.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.badge.AppPreferences;
import app.score.StatsPreferences;
import app.score.TripScore;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimelineDb extends ContactDatabaseHelper {
    public SQLiteDatabase database;
    /**
     * Projection shared by both query methods, so cursors carry every column of either row type.
     */
    public final String[] columns = { "_id", "avatar_id", "contact_id", "incidents", "latitude","longitude","max_speed","odometer","score","time","time_str","type","message","message_from","message_type","message_ack","message_read" };

    public TimelineDb(Context context) {
        super(context);
    }

    public boolean setMessageAck(long messageId) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
 
        // An unknown id updates nothing and returns false.
        String[] selectionArgs = { String.valueOf(messageId) };
       
        ContentValues values = new ContentValues();
        values.put("message_ack", 1);
  
        return ( database.update("timelines", values, "_id= ?",selectionArgs ))  > 0;

    }
    public void closeDatabase() {
        this.database.close();
    }

    public Cursor getUnreadMessages() throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
 
        // Selects messages (type 1) not yet marked read, oldest first; the caller must close the
        // cursor.
        final String[] selectionArgs = { String.valueOf(1),String.valueOf(0) };

        Cursor c = database.query("timelines",
                columns, "(type= ? ) "+ " AND (message_read= ? )", selectionArgs,
                null, null, "time ASC");

        return c;
    }

    public void saveCurrentStats() throws SQLException {

        // Takes the current trip from TripScore and inserts it as a position row with contact id
        // 0, stamped with the present time; throws if open() has not been called.
        TripScore tripScore = new TripScore(context);
        tripScore.loadCurrentTrip();

        AppPreferences appPreferences = new AppPreferences(context);
        StatsPreferences statsPreferences = new StatsPreferences(context);

        insertPosition(0,
                tripScore.getScore(),
                tripScore.maxSpeed,
                tripScore.odometer,
                tripScore.totalIncidents,
                appPreferences.getAvatarId(),
                statsPreferences.getLatitude(),
                statsPreferences.getLongitude(),
                System.currentTimeMillis());


    }

    public void open() {
       // Stores the helper's writable database in the field every other method checks.
       this.database = this.getWritableDatabase();
    }

    public boolean setMessageRead(long messageId) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }

        String[] selectionArgs = { String.valueOf(messageId) };

        ContentValues values = new ContentValues();
        values.put("message_read", 1);

        return ( database.update("timelines", values, "_id= ?",selectionArgs ))  > 0;


    }

    public final String formatTime(long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Only year to minute are copied from the local calendar, so seconds and milliseconds are
        // lost, and the 'Z' is a literal character.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        return simpleDateFormat.format(new GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)
        ).getTime());
    }

    public Cursor getLookupByContactId(long contactId) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
        String[] selectionArgs = { String.valueOf(contactId) };



        // Returns every row for the contact, positions and messages alike, ordered by time
        // ascending.
        Cursor c = database.query("timelines",
                columns, "contact_id= ?", selectionArgs,
                null, null, "time ASC");
        return c;
    }

    public boolean deleteOldPositions(long time) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
        String timeStr = formatTime(time);

        String[] selectionArgs = { timeStr };

        // SQLite's date() cuts both sides to the day, so all rows dated on the cutoff day or
        // earlier are removed whatever their type; returns false when none matched.
        return ( database.delete("timelines", " (date(time_str) <= date(?))",selectionArgs ))  > 0;
    }
    public boolean insertPosition(long contactId, float score, float max_speed, float odometer, int incidents, int avatarId, double latitude, double longitude, long time) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }

        ContentValues values = new ContentValues();
        values.put("avatar_id",avatarId);
        values.put("contact_id", contactId);
        values.put("incidents", incidents);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("max_speed", max_speed);
        values.put("odometer",odometer);
        values.put("score", score);
        values.put("time", time);
        values.put("time_str",formatTime(time));
        // type 0 marks a position row; its message columns are left unset.
        values.put("type",0);
        values.put("message_read",0);

        String logMessage = " Insert " + values.toString();

        // insert returns -1 on failure, so any row id of 0 or more counts as success.
        return database.insert("timelines", null, values)  > -1;

    }

    public long insertMessage(long contactId, int messageType,  String messageBody, int messageFrom,boolean ack, float score,  int avatarId, long time) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }

        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("avatar_id", avatarId);
        values.put("score", score);
        values.put("message_type",messageType);
        values.put("message", messageBody);
        values.put("message_from",messageFrom);
        // The boolean ack is stored as 1 or 0, and every new message starts unread.
        values.put("message_ack",ack?1:0);
        values.put("message_read", 0);
        values.put("time",time );
        values.put("time_str",formatTime(time));
        values.put("type",1);

        String logMessage = " Insert " + values.toString();

        // Returns the new row id, or -1 if the insert failed.
        return database.insert("timelines", null, values);

    }

    public boolean deleteChallengesForContact(long contactId) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
        String[] selectionArgs = { String.valueOf(contactId) };

        // Removes every row for the contact, positions and messages alike.
        return ( database.delete("timelines", "contact_id= ?",selectionArgs ))  > 0;


    }


    public boolean deletePositionsForContact(long contactId, long time) throws SQLException {
        if (null == this.database) { throw new SQLException("DATABASE not initialised"); }
        if (!this.database.isOpen()) { throw new SQLException("DATABASE not open"); }
        String timeStr = formatTime(time);

        String[] selectionArgs = { String.valueOf(contactId), timeStr  };

        // Same day-level cutoff as deleteOldPositions, limited to one contact.
        return ( database.delete("timelines", "(contact_id= ? ) AND (date(time_str) <= date(?))",selectionArgs ))  > 0;
    }

}
