/*
 * Stores and reads partner rows in the partners table of the shared Club.db. Callers set the
 * public database field through openReadableDatabase before anything else, since every other
 * method throws java.sql.SQLException when it is null or closed; writes go through that same
 * handle. Visibility is kept in ptshow: insertPartner sets it, updatePartner leaves it alone,
 * setPartnerShown toggles it and queryShownPartners filters on it. getAllPartners and getPartner
 * ignore it.
 */
package app.club.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.sql.SQLException;

public class PartnerDao extends ClubDatabaseHelper {

    public SQLiteDatabase database;

    public final String[] partnerColumns = { "_id",
            "ptpartner_id", "ptname",
            "ptdescription", "ptlogo_url",
            "ptlogo_file_path", "ptactive",
            "ptupdated_at", "ptshow" };


    static {
        String trekkenPath = Environment.getExternalStorageDirectory().toString() + "/trekken/";
    }

    public PartnerDao(Context context) {
        super(context);
    }

    /**
     * Creates new entry in the partners table in the database
     */
    public boolean insertPartner(long partnerId, String name,
                                 String description, String logoUrl, String logoFilePath,
                                 boolean active,String  updateAt) throws SQLException {
        // New partners start with ptshow set, so they appear in queryShownPartners and, through
        // the join there, their missions appear in MissionDao.queryActiveMissions. ptpartner_id is
        // UNIQUE, so inserting a known partner makes insert return -1 and this method return
        // false.
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("ptpartner_id", partnerId );
        values.put("ptname", name );
        values.put("ptdescription", description );
        values.put("ptlogo_url", logoUrl );
        values.put("ptlogo_file_path", logoFilePath );
        values.put("ptactive", active );
        values.put("ptupdated_at",updateAt);
        values.put("ptshow", true );
        long didInsert = database.insert("partners", null, values);

        return (didInsert > -1);
    }

    /**
     * Changes entry in the partners table in the database
     */
    public int updatePartner(long partnerId, String name,
                                 String description, String logoUrl, String logoFilePath,
                                 boolean active,String updatedAt) throws SQLException {
        // Matches on ptpartner_id and returns the number of rows changed, 0 for an unknown
        // partner. ptshow is not written, so a partner hidden by setPartnerShown stays hidden.
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("ptname", name );
        values.put("ptdescription", description );
        values.put("ptlogo_url", logoUrl );
        values.put("ptlogo_file_path", logoFilePath );
        values.put("ptactive", active );
        values.put("ptupdated_at",updatedAt);

        String where = "ptpartner_id= ?";
        String[] selArgs = { String.valueOf(partnerId) };
        int updCnt = database.update("partners", values, where, selArgs);

        return updCnt;
    }

    /**
     * Open readable Database from partnerDao
     */
    public void openReadableDatabase() {
        // This is also the handle the insert and update methods write through, as this class has
        // no separate writable open.
        database = this.getReadableDatabase();
    }

    /**
     * Returns cursor containing all shown partners
     */
    public Cursor queryShownPartners() throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        // The flag is bound as the text '1'; the INTEGER affinity of ptshow converts it for the
        // comparison, so rows stored as 1 match.
        final String PARTNER_CHECK_TRUE = String.valueOf(1);
        String selOptions = "ptshow= ?";
        String[] selArgs = {PARTNER_CHECK_TRUE};
        String orderBy = "ptname ASC";
        Cursor result = database.query(
                "partners",
                partnerColumns, selOptions, selArgs, null, null, orderBy);
        return result;
    }

    /**
     * Changes SHOW value in the partners table in the database
     */
    public int setPartnerShown(long id, boolean shown) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("ptshow", shown ? 1 : 0 );
        // Keys on the local row id _id, not on ptpartner_id as updatePartner and getPartner do, so
        // callers must pass the _id column from a partners cursor.
        String where = "_id= ?";
        String[] selArgs = { String.valueOf(id) };
        int updCnt = database.update("partners", values, where, selArgs);

        return updCnt;
    }

    /**
     * Returns cursor containing all partners
     */
    public Cursor getAllPartners() throws SQLException  {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        // Includes partners with ptshow = 0, sorted by name.
        final String SQL_PARTNERS = "SELECT * FROM partners ORDER BY ptname ASC";
        final String[] args = {};
        Cursor result = database.rawQuery(SQL_PARTNERS, args);
        return result;
    }

    /**
     * ptpartner_id is UNIQUE, so the cursor holds zero or one row and the ordering has no effect.
     */
    public Cursor getPartner(long partnerId) throws SQLException  {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String selOptions = "ptpartner_id= ? ";
        String[] selArgs = { String.valueOf(partnerId) };
        String orderBy = "ptname ASC";
        Cursor result = database.query(
                "partners",
                partnerColumns, selOptions, selArgs, null, null, orderBy);
        return result;
    }

}
