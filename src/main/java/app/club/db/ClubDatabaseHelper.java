/*
 * Defines the SQLite schema that MissionDao and PartnerDao share; both extend this helper, so they
 * open the same database file. onCreate builds the partners and missions tables. Any change of
 * DATABASE_VERSION, up or down, makes Android call onUpgrade or onDowngrade. Both drop the two
 * tables and rebuild them empty, so stored partners and missions are discarded rather than
 * migrated.
 */
package app.club.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * Creacion de tablas de Partners y Missiones
 */


public class ClubDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Club.db";
    /**
     * Android compares this number with the version stored in the file when it opens it; a higher
     * value runs onUpgrade and a lower one runs onDowngrade, and both wipe all rows.
     */
    private static final int DATABASE_VERSION = 143;

    public ClubDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // database creation SQL statement
    @Override
    public void onCreate(SQLiteDatabase database) {

        // ptpartner_id is UNIQUE, so a second insert with the same partner id fails; ptshow holds
        // 1 or 0 and is the flag that partner and mission listings filter on.
        database.execSQL("CREATE TABLE partners ("
                + "_id INTEGER PRIMARY KEY,"
                + "ptpartner_id INTEGER UNIQUE,"
                + "ptname TEXT,"
                + "ptdescription TEXT,"
                + "ptlogo_url TEXT,"
                + "ptlogo_file_path TEXT,"
                + "ptactive INTEGER,"
                + "ptupdated_at TEXT,"
                + "ptshow INTEGER, " // Logic (true/false)
                + "FOREIGN KEY(ptpartner_id) REFERENCES missions(mspartner_id));");

        // msmission_id is UNIQUE and is the key that all MissionDao lookups and updates use;
        // mstime_tag holds a millisecond timestamp written by the DAO and drives the newest-first
        // ordering of mission queries.
        database.execSQL("CREATE TABLE missions ("
                + "_id INTEGER PRIMARY KEY,"
                + "msmission_id INTEGER UNIQUE,"
                + "mspartner_id INTEGER,"
                + "mstitle TEXT,"
                + "msheadline TEXT,"
                + "msdescription TEXT,"
                + "msdate_start TEXT,"
                + "msdate_end REAL,"
                + "msupdated_at REAL,"
                + "mscountry_code INTEGER DEFAULT 55 ,"
                + "msarea_code INTEGER DEFAULT 11 ,"
                + "mscoverage TEXT,"
                + "mscategory TEXT,"
                + "msodometer REAL DEFAULT 0 ,"
                + "msscore REAL DEFAULT 0 ,"
                + "msincidents INTEGER DEFAULT 0 ,"
                + "mstreks INTEGER DEFAULT 0 ,"
                + "mssegment TEXT DEFAULT \" \" ,"
                + "msalpha INTEGER DEFAULT 0 ," // Logic (true/false) stored as 1/0
                + "msinstructions TEXT DEFAULT \" \" ,"
                + "msurl TEXT DEFAULT \" \" ,"
                + "mspolicy_url TEXT DEFAULT \" \" ,"
                + "msgroup INTEGER DEFAULT 0 ," // ID of group if exists or 0 (0 ==  no group)
                + "mscipa_code TEXT DEFAULT \" \" ,"
                + "msuser_category INTEGER DEFAULT 0 ,"
                + "msvalidate_voucher INTEGER DEFAULT 0 ," // boolean
                + "msupload_profile INTEGER DEFAULT 0 ,"
                + "mslimit_voucher INTEGER DEFAULT 0 ,"
                + "mslimit_voucher_number INTEGER DEFAULT 0 ,"
                + "msvalidate_cpf INTEGER DEFAULT 0 ,"
                + "msvoucher_key TEXT\"\","
                + "msstatus INTEGER DEFAULT 0 ,"
                + "mserror INTEGER DEFAULT 0 ,"
                + "mstime_tag INTEGER DEFAULT 0 , "
                + "FOREIGN KEY(mspartner_id) REFERENCES partners(ptpartner_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

        // Dropping both tables and then calling onCreate gives the same empty schema a fresh
        // install gets; no rows are copied across.
        database.execSQL("DROP TABLE IF EXISTS missions");
        database.execSQL("DROP TABLE IF EXISTS partners");
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        database.execSQL("DROP TABLE IF EXISTS missions");
        database.execSQL("DROP TABLE IF EXISTS partners");
        onCreate(database);
    }
}
