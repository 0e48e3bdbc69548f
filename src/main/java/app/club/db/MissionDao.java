/*
 * Reads and writes rows of the missions table, keyed by msmission_id. A caller first runs
 * openReadableDatabase or openWritableDatabase to fill the public database field. Each query or
 * write checks that field and throws java.sql.SQLException, a checked exception, when it is null
 * or closed; closeDatabase ends the session. Inserts and status changes stamp mstime_tag with the
 * current time, and listings order by mstime_tag and then end date, both descending, so recently
 * touched missions come first. The group methods act on all missions that share a nonzero msgroup.
 */
package app.club.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * Extends ClubDatabaseHelper, so its constructor opens Club.db with the shared schema. The
 * database field stays null until one of the open methods runs. missionColumns is the projection
 * for getMission and getGroupMissions and leaves out mscipa_code and mstime_tag.
 */
public class MissionDao extends ClubDatabaseHelper {

    // Database fields
    public SQLiteDatabase database;

    // define mission columns
    public final String[] missionColumns = { "_id",
            "msmission_id", "mspartner_id",
            "mstitle", "msheadline",
            "msdescription", "msdate_start",
            "msdate_end", "msupdated_at",
            "mscountry_code", "msarea_code",
            "mscoverage", "mscategory",
            "msodometer", "msscore",
            "msincidents", "mstreks",
            "mssegment", "msalpha",
            "msinstructions", "msurl",
            "mspolicy_url", "msvalidate_cpf",
            "msvalidate_voucher", "mslimit_voucher",
            "msupload_profile", "mslimit_voucher_number",
            "msvoucher_key", "msgroup",
            "msuser_category",
            "msstatus", "mserror" };



    public MissionDao(Context context) {
        super(context);


    }

    /**
     * Requires an earlier open call; database is dereferenced directly, so calling this first
     * throws NullPointerException.
     */
    public void closeDatabase() {
        database.close();
    }

    /**
     * Returns missions whose partner has ptshow = 1, whose end date is after today and whose
     * status is not 5, ordered by newest mstime_tag and then latest end date. Today is formatted
     * as yyyy-MM-dd, the text form SQLite's date() returns, so the > comparison of the two strings
     * follows calendar order.
     */
    public Cursor queryActiveMissions() throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate= simpleDateFormat.format(new Date());
        String[] qeuryArgs = { strDate,  String.valueOf(5)};
        // The comma join with ms.mspartner_id = pt.ptpartner_id pairs each mission with its
        // partner, so a mission with no matching partner row is left out; the cursor carries the
        // columns of both tables.
        String query = "SELECT *,*"
                + " FROM missions AS ms, partners AS pt "
                + "WHERE "
                + " pt.ptshow = 1 "
                + "AND "
                + " ms.mspartner_id = pt.ptpartner_id"
                + " AND date(ms.msdate_end) > ?"
                + " AND (ms.msstatus!= ? )"
                + " ORDER BY mstime_tag DESC "
                + ", "
                + "date(msdate_end)"
                + " DESC ";

        Cursor result = database.rawQuery(query, qeuryArgs);

        return result;
    }

    /**
     * Must run before any other method of this class; the handle is kept in database until
     * closeDatabase.
     */
    public void openReadableDatabase() {
        database = this.getReadableDatabase();
    }



    /**
     * Needed before insertMission, the update methods, closeMissionGroup and deleteMissionsNotIn,
     * which all write through database.
     */
    public void openWritableDatabase() {
        database = this.getWritableDatabase();
    }

    /**
     * Returns true when SQLite accepted the row. insert reports failure as -1, for example when
     * msmission_id already exists, because that column is UNIQUE. Sending a known mission again
     * therefore gives false, and updateMission is the path for changes.
     */
    public boolean insertMission(long missionId, long partnerId,
                                 String title, String headline, String description, String instruction,
                                 String url, String policyUrl, String cipaCode, int group,
                                 String dateStart, String dateEnd , String updatedAt,
                                 int countryCode, int areaCode, String coverage, String category,
                                 float odometer, float score, int incidents,int treks, String segment, boolean alpha,
                                 boolean cpfRequired, boolean voucherRequired, boolean profilePhotoRequired, int category_user,
                                 boolean voucherNumberRequired, int voucherNumber, int status, int error) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("msmission_id", missionId );
        values.put("mspartner_id", partnerId );
        values.put("mstitle", title );
        values.put("msheadline", headline );
        values.put("msdescription", description );
        values.put("msdate_start", dateStart );
        values.put("msdate_end", dateEnd );
        values.put("msupdated_at", updatedAt );
        values.put("mscountry_code", countryCode );
        values.put("msarea_code", areaCode );
        values.put("mscoverage", coverage );
        values.put("mscategory", category );
        values.put("msodometer", odometer );
        values.put("msscore", score );
        values.put("msincidents", incidents );
        values.put("mstreks", treks );
        values.put("mssegment", segment );
        values.put("msstatus", status );
        values.put("msalpha", alpha ? 1 : 0 );
        values.put("msinstructions", instruction );
        values.put("msurl", url );
        values.put("mspolicy_url", policyUrl );
        values.put("mscipa_code", cipaCode );
        values.put("msgroup", group );
        values.put("msvalidate_cpf", cpfRequired ? 1 : 0);
        values.put("msvalidate_voucher", voucherRequired ? 1 : 0);
        values.put("msupload_profile", profilePhotoRequired ? 1 : 0);
        values.put("msuser_category", category_user );
        values.put("mslimit_voucher", voucherNumberRequired ? 1 : 0);
        values.put("mslimit_voucher_number", voucherNumber );


        values.put("mserror", error );
        // Stamps the row with the current time in milliseconds so the new mission sorts to the top
        // of every ordered mission query.
        values.put("mstime_tag",  System.currentTimeMillis() );
        long didInsert = database.insert("missions", null, values);

        return (didInsert > -1);
    }

    /**
     * Returns a cursor over the missionColumns of the row with this msmission_id; the column is
     * UNIQUE, so the cursor holds zero or one row, and the caller must close it.
     */
    public Cursor getMission(long missionId) throws SQLException  {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String selOptions = "msmission_id= ? ";
        String[] selArgs = { String.valueOf(missionId) };
        String orderBy = "mstime_tag DESC , date(msdate_end) DESC ";
        Cursor result = database.query(
                "missions",
                missionColumns, selOptions, selArgs, null, null, orderBy);
                return result;
    }

    /**
     * Overwrites the descriptive fields of the row with msmission_id = missionId and returns how
     * many rows changed, 0 when the mission is unknown. It does not touch mscipa_code,
     * msvoucher_key or mstime_tag, so an edit keeps the mission's sort position.
     */
    public int updateMission(long missionId, long partnerId,
                             String title, String headline, String description, String instruction,
                             String url, String policyUrl, int group,
                             String dateStart, String dateEnd , String updatedAt,
                             int countryCode, int areaCode, String coverage, String category,
                             float odometer, float score, int incidents,int treks, String segment, boolean alpha,
                             boolean cpfRequired, boolean voucherRequired, boolean profilePhotoRequired, int category_user,
                             boolean voucherNumberRequired, int voucherNumber, int status, int error) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();

        values.put("mstitle", title );
        // mspartner_id is rewritten too, so an update can move a mission to another partner.
        values.put("mspartner_id", partnerId );
        values.put("msheadline", headline );
        values.put("msdescription", description );
        values.put("msdate_start", dateStart );
        values.put("msdate_end", dateEnd );
        values.put("msupdated_at", updatedAt );
        values.put("mscountry_code", countryCode );
        values.put("msarea_code", areaCode );
        values.put("mscoverage", coverage );
        values.put("mscategory", category );
        values.put("msodometer", odometer );
        values.put("msscore", score );
        values.put("msincidents", incidents );
        values.put("mstreks", treks );
        values.put("mssegment", segment );

        values.put("msalpha", alpha ? 1 : 0 );
        values.put("msinstructions", instruction );
        values.put("msurl", url );
        values.put("mspolicy_url", policyUrl );

        values.put("msgroup", group );
        values.put("msvalidate_cpf", cpfRequired ? 1 : 0);
        values.put("msvalidate_voucher", voucherRequired ? 1 : 0);
        values.put("msupload_profile", profilePhotoRequired ? 1 : 0);
        values.put("msuser_category", category_user );
        values.put("mslimit_voucher", voucherNumberRequired ? 1 : 0);
        values.put("mslimit_voucher_number", voucherNumber );



        // negative status or error leaves the stored value unchanged
        if (status >= 0) values.put("msstatus", status );
        // Example: status = -1 with error = 0 keeps msstatus as stored and resets mserror to 0.
        if (error >= 0) values.put("mserror", error );

        String where = "msmission_id= ?";
        String[] selArgs = { String.valueOf(missionId) };
        int updCnt = database.update("missions", values, where, selArgs);
        return updCnt;
    }

    /**
     * Sets status and error together and refreshes mstime_tag, so a mission whose status just
     * changed moves to the top of the listings; returns the number of rows changed.
     */
    public int updateMissionStatus(long missionId, int status, int error) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("msstatus", status );
        values.put("mserror", error );
        values.put("mstime_tag",  System.currentTimeMillis() );
        String where = "msmission_id= ?";
        String[] selArgs = { String.valueOf(missionId) };
        int updCnt = database.update("missions", values, where, selArgs);
        return updCnt;
    }

    /**
     * Works like updateMissionStatus but also stores voucherKey; voucherKey must not be null,
     * because equals is called on it.
     */
    public int updateMissionStatusWithVoucher(long missionId, int status, int error, String voucherKey) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        ContentValues values = new ContentValues();
        values.put("msstatus", status );
        values.put("mserror", error );
        values.put("mstime_tag",  System.currentTimeMillis() );

        // An empty key leaves any msvoucher_key already stored untouched instead of overwriting
        // it.
        if (!voucherKey.equals(""))   values.put("msvoucher_key", voucherKey );
        String where = "msmission_id= ?";
        String[] selArgs = { String.valueOf(missionId) };
        int updCnt = database.update("missions", values, where, selArgs);
        return updCnt;
    }


    /**
     * Looks up the mission's group and moves every mission of that group with status 1 or 2, the
     * mission itself included, to status 3. Example: mission 7 at status 1, mission 8 at status 2
     * and mission 9 at status 5, all in group 4. Closing 7 sets 7 and 8 to 3, leaves 9 alone and
     * returns true. Returns false when the mission is unknown, has group 0, or no row of the group
     * was at status 1 or 2.
     */
    public boolean closeMissionGroup(long missionId) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");
        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        int groupId = 0;

        // look up the group of the mission
        String selOptions = "msmission_id= ? ";
        String[] selArgs = { String.valueOf(missionId) };
        String[] groupColumn = {"msgroup"};
        String orderBy = "mstime_tag DESC , date(msdate_end) DESC ";

        Cursor groupCursor =  database.query(
                "missions",
                groupColumn, selOptions, selArgs, null, null, orderBy);

        // An unknown mission leaves groupId at 0, which the next check treats as no group.
        if (groupCursor.moveToFirst()) {
            groupId = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("msgroup"));
        }
        groupCursor.close();

        // Group 0 means the mission belongs to no group, so nothing is closed.
        if (groupId != 0){
            if (database == null) {
                throw new SQLException("DATABASE not initialised");
            } else if (!database.isOpen()) {
                throw new SQLException("DATABASE not open");
            }
            ContentValues values = new ContentValues();
            // set the still open missions (status 1 or 2) of the group to status 3
            values.put("msstatus", 3);

            String where = "msgroup= ?" + " " + " AND (msstatus = 1 OR msstatus = 2)";
            String[] selArgs2 = { String.valueOf(groupId) };
            int updCnt = database.update("missions", values, where, selArgs2);
            if (updCnt > 0) return true;
        }

        return false;
    }

    /**
     * Returns the missions of a group still at status 1 or 2, newest first. Group 0 returns null
     * without touching the database, so callers must check for null before use.
     */
    public Cursor getGroupMissions(int groupID) throws SQLException  {
        if (groupID == 0) return null;
        else {
            if (database == null) {
                throw new SQLException("DATABASE not initialised");
            } else if (!database.isOpen()) {
                throw new SQLException("DATABASE not open");
            }
            String selOptions = "msgroup= ? " + " AND (msstatus = 1 OR msstatus = 2)";
            String[] selArgs = {String.valueOf(groupID)};
            String orderBy = "mstime_tag DESC , date(msdate_end) DESC ";
            Cursor result = database.query(
                    "missions",
                    missionColumns, selOptions, selArgs, null, null, orderBy);
            return result;
        }
    }

    /**
     * Removes local missions that the caller's set no longer lists. Only rows returned by
     * queryActiveMissions are candidates, so missions already ended, at status 5, or belonging to
     * a partner with ptshow = 0 are kept whatever the set holds. Example: active ids 1, 2 and 3
     * with missionIds {2} deletes 1 and 3; an empty set deletes all active missions.
     */
    public void deleteMissionsNotIn(Set<Long> missionIds) throws SQLException {

        Cursor cur = queryActiveMissions();
        int idColumn = cur.getColumnIndex("msmission_id");
        int statusColumn = cur.getColumnIndex("msstatus");
        if (cur.moveToFirst()) {
            do {
                long id = cur.getLong(idColumn);
                int status = cur.getInt(statusColumn);
                if (!missionIds.contains(id)) {
                    if (database == null) {
                        throw new SQLException("DATABASE not initialised");
                    } else if (!database.isOpen()) {
                        throw new SQLException("DATABASE not open");
                    }
                    String selOptions = "msmission_id= ?";
                    String[] selArgs = { String.valueOf(id) };
                    // Deletes by msmission_id, removing only the mission row; the partner row
                    // stays.
                    database.delete("missions", selOptions, selArgs);
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

}
