/*
 * Stores speed and stop observations in the speed table and reads them back by postcode, age and
 * time order. Instance queries work on the db field, which openReadable or openWritable must set
 * first; otherwise each throws SQLException. The static helpers open their own instance and close
 * it when done. saveRecord also caps the table at 5000 rows by deleting the oldest.
 */
package app.location.activity.store2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class SpeedDao extends SpeedDbHelper {

	public final String columns[] = new String[] { "_id", "latitude", "longitude", "postcode", "bearing", "speed",
			"status", "time", "type" };

	public SQLiteDatabase db;

	public SpeedDao(Context c) {
		super(c);
	}

	/**
	 * Changes only the columns given: speed when non-zero, and type and status when at least 0.
	 * Time is always set to now, every row with the postcode is updated, and the count is
	 * returned.
	 */
	public int updateRecord(int postcode, int speed, int type, int status) throws SQLException {

		if (db == null) {
			throw new SQLException("DATABASE not initialised");
		}
		if (!db.isOpen()) {
			throw new SQLException("DATABASE not open");
		} else {
			ContentValues newValues = new ContentValues();
			if (speed != 0) {
				newValues.put("speed", speed);
			}
			if (type >= 0) {
				newValues.put("type", type);
			}
			if (status >= 0) {
				newValues.put("status", status);
			}
			newValues.put("time", System.currentTimeMillis());

			String[] args = new String[] { String.valueOf(postcode) };

			int updateCount = db.update("speed", newValues, "postcode= ?", args);
			return updateCount;
		}
	}

	public Cursor queryRecent() throws SQLException {
		if (db == null) {
			throw new SQLException("DATABASE not initialised");
		}
		if (!db.isOpen()) {
			throw new SQLException("DATABASE not open");
		} else {
			final String[] distinct = { "postcode", "latitude", "longitude", "bearing" };
			// 259,200,000 ms, which still fits in an int before widening to long.
			final long delta = 1000 * 60 * 60 * 24 * 3; // 3 days
			long oldest = System.currentTimeMillis() - delta;
			final String[] whereArgs = { String.valueOf(1), String.valueOf(oldest) };
			// Selects rows with status 1 whose time is more than three days old, one distinct row
			// per postcode.
			final String where = "status == ? AND time < ?";
			return this.db.query(true, "speed", distinct, where, whereArgs, "postcode", null, null, null);
		}

	}

	public void openReadable() {
		this.db = this.getReadableDatabase();
	}

	public void openWritable() {
		this.db = this.getWritableDatabase();
	}

	public Cursor queryByPostcode(int postcode, int status) throws SQLException {
		if (db == null) {
			throw new SQLException("DATABASE not initialised");
		}
		if (!db.isOpen()) {
			throw new SQLException("DATABASE not open");
		} else {
			String where = "postcode == ? AND status == ?";

			String[] whereArgs = { String.valueOf(postcode), String.valueOf(status) };

			
			return this.db.query("speed", columns, where, whereArgs, null, null, "time ASC");
		}
	}

	public Cursor queryAll() throws SQLException {
		if (db == null) {
			throw new SQLException("DATABASE not initialised");
		}
		if (!db.isOpen()) {
			throw new SQLException("DATABASE not open");
		} else {
			
			// Ordered oldest first, which saveRecord relies on when it trims the table.
			return this.db.query("speed", columns, null, null, null, null, "time ASC"); // all
																						// records
		}
	}

	public static void saveRecord(Context context, double latitude, double longitude, int speed, int type, int bearing,
			int postcode) throws SQLException {
		SpeedDao dao = new SpeedDao(context);
		dao.openWritable();
		// The new row gets status 1 when some row for the postcode already has status 1, else 0.
		Cursor foundPostcode = dao.queryByPostcode(postcode, 1);
		int status = 0;
		if (foundPostcode.getCount() > 0) {
			status = 1;
		} else {
			status = 0;
		}
		foundPostcode.close();

		long time = System.currentTimeMillis();

		// A postcode or speed of 0 skips the insert, but the lookup and the trim still run.
		if (postcode != 0 && speed != 0) {
			if (dao.db == null) {
				throw new SQLException("DATABASE not initialised");
			}
			if (!dao.db.isOpen()) {
				throw new SQLException("DATABASE not open");
			} else {
				ContentValues newValues = new ContentValues();

				newValues.put("latitude", latitude);
				newValues.put("longitude", longitude);
				newValues.put("bearing", bearing);
				newValues.put("postcode", postcode);
				newValues.put("speed", speed);
				newValues.put("status", status);
				newValues.put("time", time);
				newValues.put("type", type);
				dao.db.insert("speed", null, newValues);
			}

		}

		// only store 5000 at max, the oldest record is removed
		final int maxnumber = 5000;
		Cursor cursor = dao.queryAll();
		// Only the single oldest row is removed per call, so one insert over 5000 rows brings the
		// count back to 5000.
		if (cursor.getCount() > maxnumber) {
			cursor.moveToFirst();

			int idcol = cursor.getColumnIndexOrThrow("_id");
			long rowid = cursor.getLong(idcol);

			if (dao.db == null) {
				throw new SQLException("DATABASE not initialised");
			}
			if (!dao.db.isOpen()) {
				throw new SQLException("DATABASE not open");
			}
			String[] args = new String[] { String.valueOf(rowid) };
			
			dao.db.delete("speed", "_id= ?", args);
		}
		cursor.close();

		dao.db.close();
		dao.close();

	}

	/**
	 * A limit of 0 returns 0 without opening the database. Otherwise type is left unchanged (-1)
	 * and status is reset to 0 on every row for the postcode.
	 */
	public static int updateSpeed(Context context, int postcode, int speedLimit) throws SQLException {
		if (speedLimit != 0) {
			SpeedDao dao = new SpeedDao(context);
			dao.openWritable();
			int updatecount = dao.updateRecord(postcode, speedLimit, -1, 0);
			dao.db.close();
			dao.close();
			return updatecount;
		} else {
			return 0;
		}

	}

	/**
	 * Returns the smallest time among status-1 rows for the postcode, or 0 when the postcode is 0
	 * or no such row exists.
	 */
	public static long getOldestTime(Context context, int postcode) throws SQLException {
		if (postcode == 0)
			return 0;
		SpeedDao dao = new SpeedDao(context);
		dao.openReadable();
		Cursor foundPosts = dao.queryByPostcode(postcode, 1);

		long oldestTime = 0;
		if (foundPosts.moveToFirst()) {
			final int timeIndex = foundPosts.getColumnIndexOrThrow("time");
			oldestTime = Long.MAX_VALUE;
			do {
				long time = foundPosts.getLong(timeIndex);
				if (time < oldestTime) {
					oldestTime = time;
				}
			} while (foundPosts.moveToNext());
		}

		foundPosts.close();
		dao.db.close();
		dao.close();
		return oldestTime;
	}

}
