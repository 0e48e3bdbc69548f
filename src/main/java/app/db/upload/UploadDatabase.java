/*
 * Keeps a local SQLite queue of pending uploads in table upload, each row holding a type, a
 * creation time, a time-to-live, a JSON payload and a priority. Callers must call openWritable or
 * openReadable first, since every query method reads the shared database field and throws
 * SQLException when it is null or closed. The insert methods all end in insertTaskFull.
 * getAllTasks and getTasksInPriorityOrder read the queue highest priority first, then oldest
 * first, while markExpired, deleteExpired and deleteById prune it.
 */
package app.db.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


import java.sql.SQLException;

public class UploadDatabase extends SQLiteOpenHelper {
	public UploadDatabase(Context context) {
		// Database version 8; a version change in either direction runs onUpgrade or onDowngrade,
		// which drop the table, so any queued rows are lost.
		super(context, "Upload.db", null,8);
	}
	public SQLiteDatabase database;
	/**
	 * Projection for the task queries; priority is not in it, so returned cursors carry no
	 * priority column even though rows are ordered by it.
	 */
	public String[] columns = {  "_id", "type", "time","time_live", "json" };
	@Override
	public void onCreate(SQLiteDatabase db) {
	 
		// A time_live of 0 means the row never expires, because deleteExpired skips it.
		db.execSQL("CREATE TABLE upload (_id INTEGER PRIMARY KEY," +
				"type TEXT," +
				"time INTEGER," +
				"time_live INTEGER DEFAULT 0 ," +
				"json TEXT," +
				"priority INTEGER )");
	    
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS upload");
		db.execSQL("CREATE TABLE upload (_id INTEGER PRIMARY KEY," +
				"type TEXT," +
				"time INTEGER," +
				"time_live INTEGER DEFAULT 0 ," +
				"json TEXT," +
				"priority INTEGER )");
	}

	
	/* Drops the table and creates it again */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS upload");
	    
	    db.execSQL("CREATE TABLE upload (_id INTEGER PRIMARY KEY," +
				"type TEXT," +
				"time INTEGER," +
				"time_live INTEGER DEFAULT 0 ," +
				"json TEXT," +
				"priority INTEGER )");
	    
	}

	public void openWritable()
	{
		// Sets the shared handle that every other method checks, so it must run before them.
		database = this.getWritableDatabase();
	} 
	public void openReadable()
	{
		database = this.getReadableDatabase();
	}
	
	public boolean insertTask(String type, long time, String json) throws SQLException {
		// Uses priority 0 and, through insertTaskWithPriority, time_live 0, so such rows are never
		// removed by deleteExpired.
		return insertTaskWithPriority(type,time,json,0);
	}
	
	
	public boolean insertTaskWithPriority( String type, long time, String json, int priority) throws SQLException {
		return insertTaskFull(type, time, 0, json, priority);
	}
	
	public boolean insertTaskFull( String type, long time, long timeLive, String json, int priority) throws SQLException {
	 
		
		if (this.database == null) {
			throw new SQLException("DATABASE not initialised");
		} else if (!database.isOpen()) {
			throw new SQLException("DATABASE not open");
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("type", type);
		initialValues.put("json", json);
		initialValues.put("time", time);
		initialValues.put("time_live", timeLive);
		initialValues.put("priority", priority);
		// insert returns the new row id, or -1 on failure, so the result is true only on success.
		return database.insert("upload", null, initialValues) > -1;
		
	}

	
	


	
	
	public Cursor getAllTasks() {
		try {
			if (this.database == null) {
				throw new SQLException("DATABASE not initialised");
			} else if (!database.isOpen()) {
				throw new SQLException("DATABASE not open");
			}
			return database.query("upload", columns, null,
					null, null, null, "priority DESC, time ASC");
		} catch (Throwable thrown) {
			// SQLException is checked and not declared here, so rethrow lets it reach the caller
			// unchanged.
			throw rethrow(thrown);
		}

	}
	
	/**
	 * At most limit rows over all tasks, in the same order as getAllTasks.
	 */
	public Cursor getTasksInPriorityOrder( int limit) throws SQLException {
		if (this.database == null) {
			throw new SQLException("DATABASE not initialised");
		} else if (!database.isOpen()) {
			throw new SQLException("DATABASE not open");
		}
	 
		// limit is passed as the SQL LIMIT text; for example, limit 5 yields the first five rows
		// of the getAllTasks order.
		return database.query("upload", columns, null,
				null, null, null, "priority DESC, time ASC",
				String.valueOf(limit));

	}
	
	/**
	 * Takes the max newest rows of the given type and priority and sets their time_live to 0,
	 * which excludes them from deleteExpired.
	 */
	public void markExpired(String type, int priority, int max) {
		try {
			if (this.database == null) {
				throw new SQLException("DATABASE not initialised");
			} else if (!database.isOpen()) {
				throw new SQLException("DATABASE not open");
			}
			long id;
			String[] selection = { type, String.valueOf(priority) };
			Cursor uploadQueueCursor = database.query("upload", columns,
					"type= ? AND priority= ?", selection, null, null, "time DESC",
					String.valueOf(max));
			try {

			// With no matching rows it returns early, and the finally block still closes the
			// cursor.
			if (uploadQueueCursor.getCount() == 0) {
				return;
			}
			uploadQueueCursor.moveToFirst();
			int idColumn = uploadQueueCursor.getColumnIndexOrThrow("_id");

			do {
				id = uploadQueueCursor.getInt(idColumn);

				if (this.database == null) {
					throw new SQLException("DATABASE not initialised");
				} else if (!database.isOpen()) {
					throw new SQLException("DATABASE not open");
				} else {
					ContentValues updateValues = new ContentValues();
					updateValues.put("time_live", 0);
 
					String[] args = { String.valueOf(id) };

					database.update("upload", updateValues, "_id= ? ", args);
				}

			} while (uploadQueueCursor.moveToNext());
			} finally {
				uploadQueueCursor.close();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public boolean hasTasks(String type) throws SQLException {
		if (this.database == null) {
			throw new SQLException("DATABASE not initialised");
		} else if (!database.isOpen()) {
			throw new SQLException("DATABASE not open");
		}
		
		String[] typeColumn = {"type"};
		String[] selection = { type };
		Cursor uploadQueueCursor = database.query("upload", typeColumn,
				"type= ?", selection, null, null, null);
		
		// Only the type column is fetched, since only the row count matters.
		int numberOfEntries = uploadQueueCursor.getCount();
		uploadQueueCursor.close();
		
		return (numberOfEntries > 0);
	}
	
	public int deleteExpired()   {
		try {
			if (this.database == null) {
				throw new SQLException("DATABASE not initialised");
			} else if (!database.isOpen()) {
				throw new SQLException("DATABASE not open");
			} 
			int rowsDeleted;
			
			long expTime = System.currentTimeMillis();
			String[] selection = { String.valueOf(expTime) };

			// Deletes rows whose age exceeds their time_live; for example, time 1000, time_live
			// 500 and now 2000 give 500 < 1000, so the row goes, while time_live 0 rows always
			// stay.
			rowsDeleted = database.delete("upload", "time_live!= 0 AND time_live< ( ?  - time)", selection);
			return rowsDeleted;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public boolean deleteById(long id) throws SQLException {
		try {
			if (this.database == null) {
				throw new SQLException("DATABASE not initialised");
			} else if (!database.isOpen()) {
				throw new SQLException("DATABASE not open");
			}
			
			String[] selection = { String.valueOf(id) };
			// True only if a row with this id existed and was removed.
			return database.delete("upload", "_id= ?", selection) > 0;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// passes checked exceptions on to the caller without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
