/*
 * Checks a location against speed and stop records indexed in an R-tree. It reports how the given
 * speed compares with the nearest speed limit within 100 metres, and whether a stop lies within 10
 * metres. Each check turns its tolerance into a degree box, asks the tree for every index in that
 * box, then filters the matching records by true distance.
 */
package app.location.activity.store2;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.List;

import app.rtree.BoundingBox;
import app.rtree.EmptyResultException;
import app.rtree.RTree;

/**
 * Looks up speed and stop points near a location in an R-tree and compares
 * the current speed with the nearest speed limit.
 */
public class SpeedChecker {

	/**
	 * Keyed by the indexes held in the tree; must be non-null whenever the tree is set.
	 */
	public SparseArray<SpeedRecord> points = null;
	public RTree rtree = null;
	public Context context;

	public SpeedChecker(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * @param loc : contains search location,
	 * @param speed : in metres/second
	 * @return comparison of the speed with the nearest speed point
	 */
	public SpeedResult checkSpeed(Location loc, float speed)  {
		if (rtree == null) {
			return new SpeedResult();
		}

		String msg = " Check for speed " + speed + " and bearing " + loc.getBearing();

		float tolerance = 100;
		if (rtree == null) {
			return new SpeedResult();
		} else {
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			// For 100 metres this gives about 0.0009 degrees of latitude and 0.00167 of longitude
			// each way.
			double deltalat = metersToLatDegrees(tolerance);
			double deltalon = metersToLonDegrees(tolerance);
			// Latitude fills the box's X range and longitude its Y range.
			BoundingBox bounds = new BoundingBox((float) (lat - deltalat), (float) (lat + deltalat), (float) (lon - deltalon),
					(float) (lon + deltalon));
			List<Integer> found = null;
			try {
				// Every index in the box is requested; the distance check below filters them by
				// true distance.
				found = rtree.search(bounds, points.size());
			} catch (EmptyResultException e) {
				
				// The tree throws rather than returning an empty list, so nothing nearby gives the
				// unknown result.
				e.printStackTrace();
				return new SpeedResult(); // unknown
			}

			if (found.size() > 0) {
				Location nearest = null;

				SpeedRecord findspeed = null;
				Iterator<Integer> it = found.iterator();
				while (it.hasNext()) {
					Integer i = it.next();
					SpeedRecord pt = points.get(i);
					msg = " Point checking " + pt.toString();
					
					Location checkLoc = new Location("Rtree");
					checkLoc.setLatitude(pt.latitude);
					checkLoc.setLongitude(pt.longitude);

					// Only SPEED records within tolerance count; on equal distance the first one
					// seen stays.
					if (pt.type == SpeedRecord.RecordType.SPEED && checkLoc.distanceTo(loc) <= tolerance) {
						if (nearest == null) {
							nearest = new Location(checkLoc);
							findspeed = points.get(i);
						} else {
							float currentDist = checkLoc.distanceTo(loc);
							float oldDist = nearest.distanceTo(loc);
							if (currentDist < oldDist) {
								nearest = new Location(checkLoc);
								findspeed = points.get(i);
							}
						}
					}
				}
				if (findspeed != null) {

					// Example: a limit of 50 and 16.67 m/s give 60 km/h, an excess of 10 over an
					// allowance of 5 and a ratio of 0.2, so the result is over.
					float allowedExcess = findspeed.speedLimit * 0.1f;
					float currentSpeed = speed * 3.6f;
					float excess = currentSpeed - (float) findspeed.speedLimit;

					float percentExcess =  excess/findspeed.speedLimit;
					
					// Status 1 means over on a record with status 0, 0 means over on any other
					// status, and -1 means within the allowance.
					if (excess > allowedExcess) {
						if (findspeed.status == 0) {
							
							// found should be reported
							return new SpeedResult(1, percentExcess, findspeed.postcode, findspeed.speedLimit, findspeed.time,
									findspeed.status);
						} else {
							
							return new SpeedResult(0, percentExcess, findspeed.postcode, findspeed.speedLimit,
									findspeed.time, findspeed.status);
						}
					} else {
						return new SpeedResult(-1, percentExcess, findspeed.postcode, findspeed.speedLimit, findspeed.time,
								findspeed.status);
					}
				}
			}
		}
		return new SpeedResult();
	}

	/**
	 * Uses cos(1.0), about 0.54, whatever the latitude, so 100 metres gives about 0.00167 degrees.
	 */
	public final double metersToLonDegrees(double tolerance) {
		return Math.abs(tolerance / (111111.0 * Math.cos(1.0f)));
	}

	/**
	 * Returns 1 at the first STOP record within 10 metres, else 0, including when the tree is
	 * unset or its box is empty.
	 */
	public int hasStopNearby(Location loc)  {
		if (rtree == null) {
			return 0;
		}
		float tolerance = 10;
		if (rtree == null) {
			return 0;
		} else {
			double lat = loc.getLatitude();
			double lon = loc.getLongitude();
			double deltalat = metersToLatDegrees(tolerance);
			double deltalon = metersToLonDegrees(tolerance);
			BoundingBox bounds = new BoundingBox((float) (lat - deltalat), (float) (lat + deltalat), (float) (lon - deltalon),
					(float) (lon + deltalon));
			List<Integer> found = null;
			try {
				found = rtree.search(bounds, points.size());
				if (found.size() > 0) {
					Iterator<Integer> it = found.iterator();
					while (it.hasNext()) {
						Integer i = it.next();
						SpeedRecord pt = points.get(i);
						String msg = " Point checking " + pt.toString();
						
						Location checkLoc = new Location("Rtree");
						checkLoc.setLatitude(pt.latitude);
						checkLoc.setLongitude(pt.longitude);

						// distance check works as meters
						if (pt.type == SpeedRecord.RecordType.STOP && checkLoc.distanceTo(loc) <= tolerance) {
							return 1; // stop nearby
						}
					}
				}
			} catch (EmptyResultException e) {
			}
		}
		return 0;
	}

	/**
	 * 10 metres gives about 0.00009 degrees.
	 */
	public final double metersToLatDegrees(double tolerance) {
		return Math.abs(tolerance / 111111.0);
	}
}
