package app.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.provider.ContactsContract;

import app.badge.AppPreferences;
import app.score.StatsPreferences;
import app.score.TripScore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Access to the "contacts" table. One of the open methods must be called first: queries and
 * updates throw java.sql.SQLException, a checked exception, when the database field is null or
 * closed. syncContacts writes, so it needs openWritable.
 */
public class ContactDao extends ContactDatabaseHelper {

    /**
     * database
     */
    public SQLiteDatabase database;

    /**
     * columns to be used with cursor
     */
    public final String [] columns =
            {
                    "_id",
                    "id",
                    "name",
                    "avatar",
                    "lookup_key",
                    "phone",
                    "phone_non_formated",
                    "ok",
                    "blocked",
                    "refused",
                    "invited",

                    "last_score",
                    "last_odometer",
                    "last_points",
                    "last_score_date",
                    "last_latitude",
                    "last_longitude",
                    "unread_message",
                    "interactions",
                    "time"
            };

    /**
     * constructor method
     * @param context application context
     */
    public ContactDao(Context context) {
        super(context);
    }



    /**
     * Get a readable database
     */
    public void openReadable() {
        database = this.getReadableDatabase();
    }

    /**
     * Get a writable database
     */
    public void openWritable() {
        database = this.getWritableDatabase();
    }

    /**
     * Close the database
     */
    public void closeDatabase() {
        // Only valid after an open method has set the field.
        database.close();
    }

    /**
     * Insert a phone contact record
     * @param id contact id
     * @param lookUpKey used to build {@link android.provider.ContactsContract.Contacts#CONTENT_LOOKUP_URI}
     * @param phone contact phone number
     * @param phoneNonFormated contact phone number before formatting
     * @param name contact name
     * @param time time value stored with the contact
     * @return true if operation succeed
     * @throws SQLException if database is not initialised
     */
    public boolean insertContact(long id, String lookUpKey, String phone,String phoneNonFormated, String name, long time  )
            throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id );
        initialValues.put("lookup_key", lookUpKey );
        initialValues.put("name", name );
        // New rows start with avatar 1 and all flags and score fields at 0. A last_score_date of 0
        // makes the row stale for updateStaleScores.
        initialValues.put("avatar", 1 );

        initialValues.put("phone", phone );
        initialValues.put("phone_non_formated", phoneNonFormated);
        initialValues.put("blocked", 0);
        initialValues.put("ok", 0);
        initialValues.put("refused", 0);
        initialValues.put("invited", 0);
        initialValues.put("last_score", 0);
        initialValues.put("last_odometer", 0);
        initialValues.put("last_points", 0);
        initialValues.put("last_score_date", 0);
        initialValues.put("unread_message", 0);
        initialValues.put("time", time);
        long ret = database.insert("contacts", null, initialValues);
        // insert returns -1 on failure.
        return ret > -1;
    }

    /**
     * Updates a contact record
     * @param id contact id
     * @param lookUpKey used to build {@link android.provider.ContactsContract.Contacts#CONTENT_LOOKUP_URI}
     * @param phone contact phone number
     * @param phoneNonFormated contact phone number before formatting
     * @param name contact name
     * @param time time value stored with the contact
     * @return true if operation succeed
     * @throws SQLException if database is not initialised
     */
    public boolean updateContact(long id, String lookUpKey, String phone,String phoneNonFormated , String name,long time )
            throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        ContentValues args = new ContentValues();
        args.put("id", id );
        args.put("lookup_key", lookUpKey );
        args.put("name", name );
        args.put("phone", phone );
        args.put("phone_non_formated", phoneNonFormated);
        // Every update clears the four status flags, including a previously set ok.
        args.put("blocked", 0);
        args.put("ok", 0);
        args.put("refused", 0);
        args.put("invited", 0);
        args.put("time", time);

        // Matches the contact id column, not the row _id.
        String where = "id= ?";
        String[] whereArgs = {String.valueOf(id)};

        long ret = database.update("contacts", args, where, whereArgs);
        // Returns false when no row carries that contact id.
        return ret > 0;
    }

    /**
     * Increase the total of interactions of a contact
     * @param id contact id
     * @throws SQLException if database is not initialised
     */
    public void incrementInteractions(long id)
            throws SQLException{

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        // Matches the row _id, not the contact id column.
        String query = "UPDATE contacts SET interactions = interactions +1 WHERE _id=" +id ;

        database.execSQL( query );
    }

    /**
     *
     * @param phone updates the  contact refused field
     * @param refused value to set for field
     * @return number of rows affected
     * @throws SQLException if database is not initialised
     */
    public int setRefused(String phone, boolean refused) throws SQLException {

        if (database == null) {

            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        String[] whereArgs = {phone};

        ContentValues initialValues = new ContentValues();

        initialValues.put("refused", refused ? 1 : 0);

        // All rows sharing the phone are changed, and their count is returned.
        int rows = database.update("contacts", initialValues, "phone= ?", whereArgs);

        return rows;
    }

    /**
     * @param phone phone number used to retrieve the record
     * @return row id (_id) of the contact, -1 if not found
     * @throws SQLException if database is not initialised
     */
    public long getIdByPhone(String phone) throws SQLException{
        Cursor cursor = queryByPhone(phone);

        long id=-1;

        if(cursor.moveToFirst()){
            // Takes the first match by ascending contact id, or -1 when there is none.
            id =  cursor.getLong(cursor.getColumnIndex("_id"));

        }
        cursor.close();
        return id;
    }

    /**
     * get the contacts having unread messages, ordered by name
     *
     * @return {cursor} contacts with unread messages
     * @throws SQLException if database is not initialised
     */
    public Cursor getUnreadContacts()
            throws SQLException {

        // A nonzero unread_message means at least one rank flag is set, as encoded by
        // updateUnreadCount.
        Cursor cursor = query( "name ASC", "unread_message!= 0", null);
        return cursor;
    }

    /**
     * get the phone numbers of ok, not blocked and not refused contacts
     *
     * @return phone numbers ordered by points
     * @throws SQLException if database is not initialised
     */
    public List<String> getActivePhones() throws SQLException {
        List<String> phones = new ArrayList<>();
        // Only rows with ok 1 and blocked and refused 0, highest points first.
        Cursor cursor = query( "last_points DESC", "ok= ? AND blocked= ? AND refused= ? ", new String[]{"1", "0", "0"});
        int colPhone = cursor.getColumnIndex("phone");
        while (cursor.moveToNext()) {
            phones.add(cursor.getString(colPhone));
        }
        cursor.close();
        return phones;
    }

    /**
     * query by phone
     *
     * @param phone phone number used to retrieve the record
     * @return {Cursor} matching contacts
     * @throws SQLException if database is not initialised
     */
    public Cursor queryByPhone(String phone) throws SQLException {
        return query("id ASC", "phone= ?", new String[]{phone});
    }

    /**
     * Query the contacts table
     * @param id contact id (_id)
     * @return {Cursor} matching contacts
     * @throws SQLException if database is not initialised
     */
    public Cursor queryById(long id) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(id)};

        Cursor cursor = database.query("contacts", columns, where, whereArgs, null, null, "id ASC");

        return cursor;
    }
    /**
     * query the contacts in table by ok status.
     *
     * @param status if true returns ok contacts ordered by points, else the other contacts ordered by name
     * @return {cursor} the cursor object
     * @throws SQLException if database is not initialised
     */
    public Cursor queryOrdered(boolean status)
            throws SQLException {

        String order = status ? "last_points DESC" : "name ASC";
        // true selects ok=1 ordered by points descending; false selects ok=0 ordered by name.
        return query(  order, "ok= ?", new String[]{String.valueOf( status ?  1 : 0 ) } );
    }

    /**
     * @param order ordering for query
     * @param selection  query selection
     * @param selectionParams selection arguments
     * @return {cursor} the cursor object
     * @throws SQLException if database is not initialised
     */
    public Cursor query(String order, String selection, String[] selectionParams)
            throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        // A null selection returns every row. The caller closes the cursor, which needs the
        // database still open.
        Cursor cursor = database.query("contacts", columns, selection, selectionParams, null, null, order);
        return cursor;
    }

    /**
     * delete a record in contact table
     *
     * @param phone phone number used to retrieve the record
     * @return {boolean} true if operation succeed else otherwise
     * @throws SQLException if database is not initialised
     */
    public boolean deleteByPhone(String phone) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        String where = "phone= ?";
        String[] whereArgs = {phone};

        int rows = database.delete("contacts", where, whereArgs);

        return rows > 0 ;
    }

    /**
     * deletes a contacts table record
     *
     * @param id contact id (_id)
     * @return {boolean} true if operation succeed else otherwise
     * @throws SQLException if database is not initialised
     */
    public boolean deleteById(long id) throws SQLException {
        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(id)};
        int rows = database.delete("contacts", where, whereArgs);

        return rows > 0 ;
    }


    /**
     * Synchronize contacts between database and current contacts cursor
     *
     * @param cursor phone contacts cursor ordered by contact id
     * @throws SQLException if database is not initialised
     * @return  ArrayList containing lists of contact numbers : first list holds new or changed
     *          phone numbers, second list holds phone numbers removed from database
     */
    public List<List<String>> syncContacts(Cursor cursor)  throws SQLException{

        AppPreferences settings = new AppPreferences( context );
        String countryCode = settings.getChallengeCountryCode();
        String cityCode = settings.getChallengeCityCode();
        String myPhone = settings.getChallengePhoneNumber();

        List<String> invitedPhones = new ArrayList<>();
        List<String> deletedPhones = new ArrayList<>();

        // Sorted by the contact id column so it can be walked in step with the phone cursor. The
        // merge is only correct if the phone cursor ascends by the same id.
        Cursor sqlCursor = query( "id ASC", null, null );
        try {
        // Expects at least one phone row: the loop body reads the first row before any move is
        // checked.
        cursor.moveToFirst();
        sqlCursor.moveToFirst();

        int colNameId = sqlCursor.getColumnIndex("name" );
        int colPhone = sqlCursor.getColumnIndex("phone" );
        int colId = sqlCursor.getColumnIndex("id");
        int colrowId = sqlCursor.getColumnIndex("_id" );

        int colContId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID );
        int colNumberId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int colLK =  cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

        do{
            long cursContactId = cursor.getLong(colContId);
            String number = cursor.getString(colNumberId);
            // The raw text is kept for the phone_non_formated column.
            String initialNumber = number;
            // Null, empty and numbers of 4 characters or fewer are rejected outright.
            if( number !=null && !number.isEmpty() && number.length() > 4 ) {
                try {
                    boolean international = number.charAt(0) == '+';
                    number = international ? number.substring(1) : number;

                    // Each match can be a single letter, space or listed symbol, so all of these
                    // are removed while digits and any other characters stay. Example: "(11)
                    // 98765-4321" becomes "11987654321".
                    number = number.replaceAll("[a-z]*[A-Z]*[ ]*[#$@!?]*[-+*()]*", "");

                    // A leading 0 is dropped only for country codes 55 and 33; other codes keep
                    // it.
                    if (number.charAt(0) == '0') {

                        switch (countryCode) {
                            case "55":
                                number = number.substring(1);

                                // For code 55, a number still 12 or more digits long after the 0
                                // loses two more leading digits. Example: "01511987654321" (14
                                // digits) becomes "1511987654321", then "11987654321".
                                if(number.length() >= 12) {
                                    number = number.substring(2);
                                }
                                break;
                            case "33":
                                number = number.substring(1);

                                break;
                        }
                    }
                    //compute additional numbers
                    if (international && number.length() >= 11) {

                        if (countryCode.compareTo("55") == 0) {
                            if (!ContactsUtil.isValidPhoneLength(countryCode, cityCode, number)) {
                                number = ContactsUtil.buildPhoneNumber(countryCode, cityCode, number);

                            }
                        }

                    } else if (number.length() >= 7) {

                        // Seven to nine digits are taken as local. Code 33 prefixes only the
                        // country code; other codes prefix the country and city code. Example:
                        // country 33 and "612345678" give "33612345678".
                        if (number.length() <= 9) {
                            switch( countryCode){
                                case "33":
                                    number = countryCode + number;
                                    break;
                                case "55":
                                    String completePhone = countryCode + cityCode + number;

                                    if( !ContactsUtil.isValidPhoneLength(countryCode, cityCode, completePhone)){
                                        number = ContactsUtil.buildPhoneNumber(countryCode, cityCode, completePhone );

                                    } else{
                                        number = countryCode + cityCode + number;
                                    }
                                    break;
                                default:
                                    number = countryCode + cityCode + number;
                                    break;
                            }

                        } else if (number.length() <= 11) {
                            switch( countryCode){
                                case "1":
                                    // Ten digits get the "1" prefix and eleven are kept as they
                                    // are. Example: "5551234567" becomes "15551234567".
                                    number = number.length() == 10 ?  countryCode + number : number;
                                    break;
                                case "33":
                                    if( number.length() == 11) {
                                        number = countryCode + number;
                                    } else{
                                        // Ten digits are rejected for code 33.
                                        number = "0";
                                    }
                                    break;
                                case "55":
                                    if( !ContactsUtil.isValidPhoneLength( countryCode, cityCode , countryCode + number) ){
                                        number = ContactsUtil.buildPhoneNumber( countryCode, cityCode , countryCode + number);

                                    } else{
                                        number = countryCode + number;
                                    }
                                    break;
                                default:
                                    // Unlisted country codes reject ten- and eleven-digit local
                                    // numbers.
                                    number = "0";
                                    break;
                            }

                        }

                    } else {
                        number = "0";
                    }
                }catch(IndexOutOfBoundsException e){
                    number = "0";
                }
            } else {
                number = "0";
            }
            // Rejected numbers were set to "0" and fail this length test, as does the user's own
            // number. Skipped phone rows leave the database cursor where it is.
            if( number.length() >= 7 && !number.equals(myPhone) ) {
                if (sqlCursor.getCount() > 0 && !sqlCursor.isAfterLast()) {


                    long sqlColId = sqlCursor.getLong(colId);
                    // With matching ids the row is rewritten only when the number or the name
                    // changed. Only a number change is reported to the caller; a name change is
                    // silent. updateContact clears the ok, blocked, refused and invited flags in
                    // both cases.
                    if (sqlColId == cursContactId) {
                        String  sqlNumber = sqlCursor.getString( colPhone ),
                                sqlName = sqlCursor.getString( colNameId),
                                lookupKey =  cursor.getString(colLK);

                        String name;
                        // The display name column constant depends on the platform level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            name = cursor.getString( cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME) );
                        } else{
                            name = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) );
                        }

                        if( !number.equals(sqlNumber)){
                            updateContact(cursContactId, lookupKey, number, initialNumber, name,0);
                            invitedPhones.add(number);
                        } else if (!name.equals(sqlName)) {
                            updateContact(cursContactId, lookupKey, number, initialNumber, name,0);

                        }
                        sqlCursor.moveToNext();

                    } else if (sqlColId < cursContactId ) {
                        deletedPhones.add(sqlCursor.getString(colPhone));
                        deleteById( sqlCursor.getLong(colrowId) );

                        sqlCursor.moveToNext();
                        // Stepping the phone cursor back makes the loop's moveToNext land on the
                        // same phone row again, so that row is compared with the next database row
                        // once the stale one has been removed.
                        cursor.moveToPrevious();

                    } else if (sqlColId > cursContactId ) {
                        // A number already stored under another contact id is not inserted again.
                        // It is neither added nor reported.
                        Cursor sql = queryByPhone(number);
                        if (!sql.moveToFirst()) {
                            invitedPhones.add(number);

                            String lookupKey = cursor.getString( colLK );
                            String name;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                name = cursor.getString(cursor.getColumnIndex( ContactsContract.Data.DISPLAY_NAME));
                            } else{
                                name = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            }
                            insertContact(  cursContactId, lookupKey,number , initialNumber, name,0);
                        }

                        sql.close();
                    }
                } else {
                    // Once the database rows are used up, or the table is empty, every remaining
                    // phone row is a possible insert. The phone lookup still guards against
                    // duplicates.
                    Cursor sql = queryByPhone(number);
                    if (!sql.moveToFirst()) {
                        invitedPhones.add(number);

                        String lookupKey = cursor.getString( colLK );
                        String name;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            name = cursor.getString(cursor.getColumnIndex( ContactsContract.Data.DISPLAY_NAME));
                        } else{
                            name = cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        insertContact(  cursContactId, lookupKey,number , initialNumber ,name,0);

                    }
                    sql.close();
                }
            }
        }  while(cursor.moveToNext());

        // Database rows left after the last phone row have ids above every phone contact, so they
        // are deleted.
        if (sqlCursor.getCount() > 0 && !sqlCursor.isAfterLast()) {
            do {
                deletedPhones.add(sqlCursor.getString( colPhone ));
                deleteById( sqlCursor.getLong(colrowId) );

            } while (sqlCursor.moveToNext());
        }
        } finally {
            sqlCursor.close();
        }

        // Index 0 holds new or changed numbers, and index 1 holds the numbers of deleted rows.
        List<List<String>> returnArray = new ArrayList<>();
        returnArray.add(invitedPhones);
        returnArray.add(deletedPhones);
        return returnArray;
    }

    /**
     * Marks contacts as ok, not refused and not blocked
     * @param phones {String[]} phone numbers of the contacts to mark
     * @throws SQLException if database is not initialised
     * @return {String[]} phone numbers not found in database, null if none
     */
    public String[] markContactsOk(String[] phones)
            throws SQLException{

        List<String> phoneList = new ArrayList<>();

        // Returns null, not an empty array, for empty input and when every phone was found.
        if( phones.length == 0 ){
            return null;
        }

        for( String phone : phones ) {
            if (database == null) {
                throw new SQLException("DATABASE not initialised");

            } else if (!database.isOpen()) {
                throw new SQLException("DATABASE not open");
            }
            String where = "phone= ?";
            String[] whereArgs = {phone};

            ContentValues initialValues = new ContentValues();

            initialValues.put("ok", 1);
            initialValues.put("refused", 0);
            initialValues.put("blocked", 0);
            // Every row sharing that phone is marked.
            int rows = database.update("contacts", initialValues, where, whereArgs);

            // Zero updated rows means no row has that phone. The lookup confirms this before the
            // phone is reported.
            if(rows == 0 ){
                Cursor cursor = queryByPhone( phone );
                if( cursor.getCount() == 0 ){
                    phoneList.add( phone );
                }
                cursor.close();
            }
        }

        if (phoneList.size() != 0) {
            return phoneList.toArray(new String[phoneList.size()]);
        } else {
            return null;
        }
    }

    /**
     * Retrieve the contacts among the given phones that are invited but not ok
     * @param phones {String[]} phone numbers to check
     * @throws SQLException if database is not initialised
     * @return {String[]} names of invited contacts that are not ok, null if none
     */
    public String[] getInvitedNotOk(String[] phones)
            throws SQLException {

        List<String> phoneList = new ArrayList<>();

        if( phones.length == 0 ){
            return null;
        }

        // Only the first row per phone, the one with the lowest contact id, is examined.
        for( String phone : phones) {

            Cursor cursor = queryByPhone(phone);

            if (cursor.moveToFirst()) {

                int colPIndex = cursor.getColumnIndex("invited");
                int colOkIndex = cursor.getColumnIndex("ok");
                int colNIndex = cursor.getColumnIndex("name");

                int ok = cursor.getInt(colOkIndex);
                int pushed = cursor.getInt(colPIndex);
                String name = cursor.getString(colNIndex);

                // Names are collected here, not phones.
                if( pushed == 1 && ok == 0 ){
                    phoneList.add( name );
                }
            }
            cursor.close();
        }

        if (phoneList.size() != 0) {
            return phoneList.toArray(new String[phoneList.size()]);
        } else {
            return null;
        }
    }

    /**
     * Sets the invited flag of a contact
     *
     * @param phone phone number used to retrieve the record
     * @param value value to set for field
     * @throws SQLException if database is not initialised
     * @return {int} number of affected rows
     */
    public int setInvited(String phone, boolean value) throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String where = "phone= ?";
        String[] whereArgs = {phone};

        ContentValues initialValues = new ContentValues();

        initialValues.put("invited", value ? 1 : 0);
        int rows = database.update("contacts", initialValues, where, whereArgs);

        return rows;
    }

    /**
     * Sets the blocked flag of a contact
     *
     * @param phone phone number used to retrieve the record
     * @param value value to set for field
     * @throws SQLException if database is not initialised
     * @return {int} number of affected rows
     */
    public int setBlocked(String phone, boolean value) throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String where = "phone= ?";
        String[] whereArgs = {phone};

        ContentValues initialValues = new ContentValues();

        initialValues.put("blocked", value ? 1 : 0);
        int rows = database.update("contacts", initialValues, where, whereArgs);

        return rows;
    }

    /**
     * Update a contact last score data
     *
     * @param id contact id
     * @param avatar contact avatar
     * @param score contact trip score
     * @param odometer contact trip odometer
     * @param points contact trip points
     * @param latitude contact last know latitude
     * @param longitude contact last know longitude
     * @param date date of the last score
     * @return number of affected rows
     * @throws SQLException if database is not initialised
     */
    public int updateLastScore(long id, int avatar, float score, float odometer, float points, double latitude, double longitude, long date) throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(id)};

        ContentValues initialValues = new ContentValues();

        initialValues.put("avatar", avatar);
        initialValues.put("last_score", score);
        initialValues.put("last_odometer", odometer);
        initialValues.put("last_points", points);
        initialValues.put("last_score_date", date);
        initialValues.put("last_latitude", latitude);
        initialValues.put("last_longitude", longitude);
        // With CONFLICT_REPLACE a constraint conflict replaces the conflicting row instead of
        // failing.
        int rows = database.updateWithOnConflict("contacts", initialValues, where, whereArgs, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

        return rows;
    }

    /**
     * Update a contact unread message value
     *
     * @param id contact id
     * @param rank rank of the message (0, 1 or 2), -1 to clear
     * @param count current unread value, 0 is taken as 1
     * @return number of affected rows
     * @throws SQLException if database is not initialised
     */
    public int updateUnreadCount(long id, int rank, int count) throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }
        String where = "_id= ?";
        String[] whereArgs = {String.valueOf(id)};

        // Stays 0 when rank is not 0, 1 or 2, so any other rank also clears the value.
        int unread = 0;

        // Zero becomes 1 so the first flag stores the bare factor. Example: rank 1 on 0 gives 5.
        if(count == 0 ){
            count = 1;
        }

        // With rank -1 no case below matches, so 0 is stored.
        if(rank == -1 ){
            count = 0;
        }

        // each rank is stored as a prime factor (3, 5 or 7) of the unread value
        switch( rank ){
            case 0:
                // Multiplying only when the factor is absent sets each flag at most once. Example:
                // count 3 with rank 1 gives 15, and rank 0 on 15 leaves 15. All three flags
                // together give 105.
                unread = count % 3 != 0 ? count * 3 : count;
                break;
            case 1:
                unread = count % 5 != 0 ? count * 5 : count;
                break;
            case 2:
                unread = count % 7 != 0 ? count * 7 : count;
                break;
        }

        ContentValues initialValues = new ContentValues();

        initialValues.put("unread_message", unread );

        int rows = database.update("contacts", initialValues, where, whereArgs);

        return rows;
    }

    /**
     * Overwrite score data of contacts with no score since yesterday
     *
     * @param score contact trip score
     * @param odometer contact trip odometer
     * @return number of affected rows
     * @throws SQLException if database is not initialised
     */
    public int updateStaleScores( float score, float odometer) throws SQLException {

        if (database == null) {
            throw new SQLException("DATABASE not initialised");

        } else if (!database.isOpen()) {
            throw new SQLException("DATABASE not open");
        }

        //substract one day from today
        Calendar calToday = java.util.Calendar.getInstance();
        // Same cutoff as getNearbyRank: yesterday at 23:59:00 local time.
        calToday.add( java.util.Calendar.DATE, -1);

        //set time to yesterday at 23:59
        java.util.Date today = new java.util.GregorianCalendar( calToday.get(Calendar.YEAR), calToday.get( Calendar.MONTH),
                calToday.get( Calendar.DAY_OF_MONTH ), 23, 59 ).getTime();

        long dateTime = today.getTime();


        // Rows that were never scored hold last_score_date 0 from insertContact, so they always
        // match.
        String where = "(last_score_date < ?)";
        String [] whereArgs = new String[]{ String.valueOf( dateTime ) };

        ContentValues values = new ContentValues();

        // last_points is derived from the given score and odometer, as in getNearbyRank.
        values.put("last_points", TripScore.computeWeightedScore(score, odometer));
        values.put("last_score", score);
        values.put("last_odometer", odometer);

        // last_score_date is left untouched, so the same rows match again on the next call.
        int rows = database.update("contacts", values, where, whereArgs );

        return rows;
    }

    /**
     * Compute position in ranking
     *
     * @param nearbyRadius maximum distance in meters for a contact to be nearby
     * @return position in ranking followed by the names of nearby contacts
     * @throws SQLException if database is not initialised
     */
    public String[] getNearbyRank(float nearbyRadius) throws SQLException {

        TripScore tripScore = new TripScore( context );
        tripScore.loadCurrentTrip();

        StatsPreferences statsPreferences = new StatsPreferences( context );
        
        //substract one day from today
        Calendar calToday = java.util.Calendar.getInstance();
        // The cutoff is yesterday at 23:59:00 local time; a call at 10:00 on the 15th gives the
        // 14th at 23:59. It is compared with last_score_date, so that column must hold
        // milliseconds since the epoch.
        calToday.add(Calendar.DATE, -1);

        //set time to yesterday at 23:59
        java.util.Date today = new java.util.GregorianCalendar( calToday.get(Calendar.YEAR), calToday.get( Calendar.MONTH),
                calToday.get( Calendar.DAY_OF_MONTH ), 23, 59 ).getTime();

        long todayTime = today.getTime();

        float score = tripScore.getScore(),
                odometer = tripScore.odometer,
                latitude = statsPreferences.getLatitude(),
                longitude = statsPreferences.getLongitude();

        int myPosition = 1;

        List<String> nearbyContacts = new ArrayList<>();

        // Both sides use TripScore.computeWeightedScore, the same value updateStaleScores stores
        // as last_points.
        float myWeightedScore = TripScore.computeWeightedScore(score, odometer);

        Location myLocation = new Location("Mine");
        myLocation.setLatitude(latitude);
        myLocation.setLongitude(longitude);

        // Ok contacts only; blocked and refused flags are not filtered here.
        Cursor cursor = queryOrdered( true );
        // With fewer than 3 ok contacts the stored position from RankingPrefs is returned instead,
        // with no nearby names.
        if( cursor.getCount() <  3  ){

            RankingPrefs rankingPrefs = new RankingPrefs( context );
            myPosition = rankingPrefs.getMyPosition();
            List<String> myPositionList = new ArrayList<>();
            myPositionList.add( String.valueOf(  myPosition ) );
            myPositionList.addAll( nearbyContacts );
            cursor.close();
            return myPositionList.toArray(new String[myPositionList.size()]);
        }

        if(cursor.moveToFirst()){

            int colScore = cursor.getColumnIndexOrThrow( "last_score" );
            int colOdometer = cursor.getColumnIndexOrThrow( "last_odometer" );
            int colLatitude = cursor.getColumnIndexOrThrow( "last_latitude" );
            int colLongitude = cursor.getColumnIndexOrThrow( "last_longitude" );
            int colName = cursor.getColumnIndexOrThrow( "name" );
            int colDate = cursor.getColumnIndexOrThrow( "last_score_date" );

            do{

                score = cursor.getFloat( colScore );
                odometer = cursor.getFloat( colOdometer );
                latitude = cursor.getFloat( colLatitude );
                longitude = cursor.getFloat( colLongitude );
                long lastDate = cursor.getLong(colDate);

                String contactName = cursor.getString( colName );

                Location contactLocation = new Location("Contact");
                contactLocation.setLatitude(latitude);
                contactLocation.setLongitude(longitude);

                float distance = myLocation.distanceTo(contactLocation);

                // Only contacts scored after the cutoff count, both as nearby and in the ranking.
                if( lastDate > todayTime && distance < nearbyRadius ){
                    nearbyContacts.add( contactName );


                }

                // The position is 1 plus the number of fresh contacts with a strictly higher
                // weighted score, so ties do not push the user down. Example: mine 30 against 50,
                // 30 and 30 gives position 2.
                if( lastDate > todayTime ){
                    float theirScore = TripScore.computeWeightedScore( score, odometer );
                    if (myWeightedScore < theirScore ) {
                        myPosition++;
                    }
                }
            } while(cursor.moveToNext());

            // Element 0 is the position as text, and the rest are nearby names.
            List<String> myPositionList = new ArrayList<>();
            myPositionList.add( String.valueOf(  myPosition ) );
            myPositionList.addAll( nearbyContacts );
            cursor.close();
            return myPositionList.toArray(new String[myPositionList.size()]);
        } else {
            cursor.close();
            return null;
        }

    }
}
