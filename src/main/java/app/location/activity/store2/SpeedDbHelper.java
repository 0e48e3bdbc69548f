/*
 * Creates and versions the SQLite file holding the single speed table, with an index on postcode
 * for the postcode lookups.
 */
package app.location.activity.store2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpeedDbHelper extends SQLiteOpenHelper {
    /**
     * Changing this triggers onUpgrade or onDowngrade on the next open.
     */
    private static final int version = 18;
    private static final String dbName = "Speed.db";

    public SpeedDbHelper(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE speed (" +
                "_id INTEGER PRIMARY KEY," +
                "latitude REAL," +
                "longitude REAL," +
                "speed INTEGER," +
                "bearing INTEGER," +
                "postcode INTEGER,"+
                "type INTEGER,"+
                "status INTEGER,"+
                "time INTEGER" +
                " )");

        db.execSQL("CREATE INDEX postcode ON speed(postcode)");



    }

    /**
     * Any version change, up or down, drops the table and recreates it empty, so all stored rows
     * are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS speed");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS speed");
        onCreate(db);
    }
}
