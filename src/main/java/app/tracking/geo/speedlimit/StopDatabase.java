package app.tracking.geo.speedlimit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * Stop points (latitude, longitude) that LocationService loads into SpeedChecker's R-tree as
 * STOP records next to the speed-limit points. db must be set (for example to
 * getReadableDatabase()) before queryStops is called.
 */
public class StopDatabase extends SQLiteOpenHelper {
    /**
     * Raising or lowering this value drops and recreates the stop table, so every stored point
     * is lost.
     */
    private static final int version = 1;
    private static final String dbName = "Stop.db";

    public SQLiteDatabase db;

    public StopDatabase(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stop (" +
                "_id INTEGER PRIMARY KEY," +
                "latitude REAL," +
                "longitude REAL" +
                " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS stop");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS stop");
        onCreate(db);
    }

    /**
     * Every stored stop point.
     */
    public Cursor queryStops() throws SQLException {
        if (db == null) {
            throw new SQLException("DATABASE not initialised");
        }
        if (!db.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        return db.query("stop", new String[] { "_id", "latitude", "longitude" }, null, null, null, null, null);
    }
}
