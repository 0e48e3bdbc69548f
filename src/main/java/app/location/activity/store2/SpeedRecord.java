/*
 * Holds one speed or stop point: its position, speed limit and bearing, plus the stored time,
 * postcode and status; toString formats these for messages.
 */
package app.location.activity.store2;

public class SpeedRecord {
	public double latitude = 0;
	public double longitude = 0;
	public int speedLimit = 30;
	public int bearing = 0;
	public long time = 0;
	public int postcode = 0;
	public int status = 0;

	public enum RecordType {
		SPEED, STOP
	};

	public SpeedRecord.RecordType type = SpeedRecord.RecordType.SPEED;

	public SpeedRecord(double la, double lo, int sl, int bear, long timeoffset, int post, int status) {
		latitude = la;
		longitude = lo;
		speedLimit = sl;
		bearing = bear;
		time = timeoffset;
		postcode = post;
		this.status = status;
		this.type = SpeedRecord.RecordType.SPEED;
	}

	/**
	 * Leaves time, postcode and status at 0 and keeps the given type, unlike the other
	 * constructor, which always sets SPEED.
	 */
	public SpeedRecord(double la, double lo, int sl, int bear, SpeedRecord.RecordType pointType) {
		latitude = la;
		longitude = lo;
		speedLimit = sl;
		bearing = bear;
		type = pointType;
	}

	@Override
	public String toString() {
		String msg = String.format(" speed=%d, bearing=%d, lat=%f, lon=%f, postcode=%d, status=%d ", speedLimit,
				bearing, latitude, longitude, postcode, status);
		return msg;
	}
}
