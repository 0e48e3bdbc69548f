/*
 * Keeps a local SQLite database of contact rows and per-contact timeline rows, creating both
 * tables when the database is first opened. Any version change, up or down, drops and recreates
 * both tables, which discards all stored rows. Table creation, version changes and clearData each
 * also reset the challenge-contacts hash preference to zero.
 */
package app.contacts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.badge.AppPreferences;

public class ContactDatabaseHelper extends SQLiteOpenHelper {

	public Context context;
	
	public ContactDatabaseHelper(Context context){
		// Changing the version number in either direction wipes all data through onUpgrade.
		super(context, "Contact.db", null, 123);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		new AppPreferences(context).setChallengeContactsHash(0L);
		db.execSQL("CREATE TABLE contacts " +
				"(_id INTEGER PRIMARY KEY," +
				"id INTEGER," +
				"lookup_key TEXT," +
				"name TEXT," +
				"avatar INTEGER," +
				"phone TEXT," +
				"phone_non_formated TEXT," +
				"ok INTEGER," +
				"blocked INTEGER," +
				"refused INTEGER," +
				"invited INTEGER," +
				"last_score REAL," +
				"last_odometer REAL," +
				"last_points REAL," +
				"last_score_date INTEGER," +
				"last_latitude REAL," +
				"last_longitude REAL," +
        "unread_message INTEGER," +
        "interactions INTEGER," +
				"time INTEGER " +
				")");
		
		db.execSQL("CREATE TABLE timelines " +
				"(_id INTEGER PRIMARY KEY," +
				"contact_id INTEGER," +
				"score REAL," +
				"odometer REAL," +
				"max_speed REAL," +
				"incidents INTEGER," +
				"avatar_id INTEGER," +
				"latitude REAL," +
				"longitude REAL," +
				"time INTEGER," +
				"time_str TEXT," +
				"type INTEGER," +
				"message TEXT," +
				"message_type INTEGER," +
				"message_ack INTEGER," +
				"message_read INTEGER," +
				"message_from INTEGER " +
				")");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This replaces SQLiteOpenHelper's default downgrade behaviour, which throws, with the
		// same drop-and-recreate path.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new AppPreferences(context).setChallengeContactsHash(0L);
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS timelines");
		// onCreate sets the hash to zero again, which has no further effect.
		onCreate(db);
	}
	
	public void clearData(){
		new AppPreferences(context).setChallengeContactsHash(0L);
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row but keeps both tables and their schema.
		db.delete("contacts", null, null);
		db.delete("timelines", null, null);
	}
}
