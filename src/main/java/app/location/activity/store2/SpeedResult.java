/*
 * Outcome of a speed check; the no-argument form, with status 0 and postcode and limit -1, means
 * unknown.
 */
package app.location.activity.store2;

public class SpeedResult {
	public int status = 0;
	public float excessRatio = 0;
	public int postCode = -1;
	public int speedLimit = -1;
	public SpeedResult(){}

	public SpeedResult( int ok, float ratio, int postcode, int limit, long time, int status) { 
		this.status = ok;
		this.excessRatio = ratio;
		this.postCode = postcode;
		this.speedLimit = limit;
	}

}
