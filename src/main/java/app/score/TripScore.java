/*
 * Computes a driving score and its supporting statistics, then turns them into a UI legend and a
 * car icon. loadCurrentTrip fills the public fields for one trip or one stored day, taking them
 * from the running LocationService statics, from saved StatsPreferences, or from a ScoreDatabase
 * row when date is set; for a live or saved trip it subtracts an incident penalty from
 * weightedAvg. computeStats sums ScoreDatabase rows over a date range, and can add the live trip
 * through a second instance, into odometer-weighted means. The getters and getCarIcon only read
 * fields that one of these loaders has written. date and yesterday must be set before calling
 * loadCurrentTrip because they choose the data source and the incident day.
 */
package app.score;

import android.content.Context;
import android.database.Cursor;

import app.badge.AppPreferences;
import app.location.activity.store.ScoreDatabase;
import com.prinovia.trekken.R;
import com.prinovia.trekken.location.service.LocationService;
import driving.events.storage.IncidentDatabase;

import java.sql.SQLException;
import java.util.Calendar;

public class TripScore {

	/**
	 * Used to open the preference stores and databases and to look up legend strings, so every
	 * loader and getScoreLegend need it to be non-null.
	 */
	public Context context = null;
	/**
	 * Either read from storage or computed as weightedAvg minus a penalty of up to 10, so it can
	 * be negative; getScore clamps it to zero for callers.
	 */
	public float score = 0;
	/**
	 * The score before the incident penalty. In loadCurrentTrip it comes from
	 * StatsPreferences.computeScore over the speedScoreTime buckets; in computeStats it is the
	 * odometer-weighted mean of the score_speed column.
	 */
	public float weightedAvg;
	public float rawScore;
	/**
	 * Totals from IncidentDatabase.sumClassification, filled only by the live or saved trip path.
	 * Each one feeds a penalty term of value / 10, capped at 10.
	 */
	public float cornerIncidents = 0;
	public float accelerationIncidents = 0;
	public float speedIncidents = 0;
	public float useWhileDrivingIncidents = 0;
	public float odometer = 0;
	public float maxSpeed = 0;
	public int totalIncidents = 0;
	public int cornerCount = 0;
	/**
	 * The middle and high classification counts per category. The matching *Count field is always
	 * their sum in loadCurrentTrip.
	 */
	public int cornerMiddle = 0;
	public int cornerHigh = 0;
	public int accelerationCount = 0;
	public int accelerationMiddle = 0;
	public int accelerationHigh = 0;
	public int speedCount = 0;
	public int speedMiddle = 0;
	public int speedHigh = 0;
	public int useWhileDrivingCount = 0;
	/**
	 * Filled from the speed*Time values or the speed_time_* columns. getAverageSpeed sums these
	 * four as the trip duration.
	 */
	public long timeBlue = 0;
	public long timeGreen = 0;
	public long timeYellow = 0;
	public long timeRed = 0;
	/**
	 * Filled from the city*Time values or the speed_score_time_* columns; in loadCurrentTrip these
	 * are also the inputs to computeScore for weightedAvg.
	 */
	public long speedScoreTimeBlue = 0;
	public long speedScoreTimeGreen = 0;
	public long speedScoreTimeYellow = 0;
	public long speedScoreTimeRed = 0;
	public long periodMorningTime = 0;
	public long periodAfternoonTime = 0;
	public long periodNightTime = 0;
	public long periodDawnTime = 0;
	/**
	 * Read only by loadCurrentTrip on its date == null path, where it moves the incident count
	 * back one calendar day.
	 */
	public boolean yesterday = false;
	public long firstTripTime = 0;
	public int tripDays = 0;
	public int daysSinceFirst = 0;
	/**
	 * Null makes loadCurrentTrip read the live or last saved trip; any other value makes it read
	 * that day's row from ScoreDatabase.
	 */
	public Calendar date = null;

	/**
	 * Set in loadCurrentTrip from AppPreferences.getAvatarId() and passed by getCarIcon as the
	 * carType of getCarDrawable. After computeStats alone it stays 0.
	 */
	public int totalTrips = 0;

	public TripScore(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Sets the fields to aggregates over the ScoreDatabase rows between dateInf and DateSup,
	 * optionally adding the live trip. Score and weightedAvg are means weighted by odometer: rows
	 * (score 6, 10 km) and (score 8, 30 km) give (60 + 240) / 40 = 7.5. Counts, distances and
	 * bucket times are plain sums, and maxSpeed is the largest value seen. All fields are written
	 * in the finally block, so they are still set when the query throws.
	 */
	public void computeStats(Calendar dateInf, Calendar DateSup,
			boolean includeCurrent) {
		long currentTime = System.currentTimeMillis();

		float weightedMeanScore = 0;
		float weightedMeanWeightedAvg = 0;
		int total_incidents = 0;
		int corner_count = 0;
		int acceleration_count = 0;
		int speed_count = 0;
		int use_while_driving_count = 0;
		float odometer = 0;
		float max_speed = 0;
		long speedTimeBlue = 0;
		long speedTimeGreen = 0;
		long speedTimeYellow = 0;
		long speedTimeRed = 0;

		long speedScoreTimeBlue = 0;
		long speedScoreTimeGreen = 0;
		long speedScoreTimeYellow = 0;
		long speedScoreTimeRed = 0;

		long periodMorningTime = 0;
		long periodAfternoonTime = 0;
		long periodNightTime = 0;
		long periodDawnTime = 0;

		long firstTripTime = 0;

		float odometerSum = 0;
		boolean currentCounted = false;

		// A separate instance is loaded so that loadCurrentTrip's writes to its own fields do not
		// overwrite this object's partial sums.
		if (includeCurrent) {
			TripScore currentScore = new TripScore(context);
			currentScore.loadCurrentTrip();
			float currentTripScore = currentScore.getScore();
			// A live trip with a score of zero or below, including one hidden by pref_show_score,
			// adds nothing and does not count as an extra day.
			if (currentTripScore > 0) {
				currentCounted = true;
				weightedMeanScore += currentTripScore * currentScore.odometer;
				weightedMeanWeightedAvg += currentScore.weightedAvg
						* currentScore.odometer;
				odometerSum += currentScore.odometer;
				// max_speed is still 0 here, so the live trip's speed becomes the starting maximum
				// for the row loop below.
				float current_score_max_speed = currentScore.maxSpeed;
				if (0 < current_score_max_speed) {
					max_speed = current_score_max_speed;
				}
				odometer += currentScore.odometer;
				corner_count += currentScore.cornerCount;
				acceleration_count += currentScore.accelerationCount;
				speed_count += currentScore.speedCount;
				use_while_driving_count += currentScore.useWhileDrivingCount;
				total_incidents += currentScore.totalIncidents;
				speedTimeBlue += currentScore.timeBlue;
				speedTimeGreen += currentScore.timeGreen;
				speedTimeYellow += currentScore.timeYellow;
				speedTimeRed += currentScore.timeRed;

				speedScoreTimeBlue += currentScore.speedScoreTimeBlue;
				speedScoreTimeGreen += currentScore.speedScoreTimeGreen;
				speedScoreTimeYellow += currentScore.speedScoreTimeYellow;
				speedScoreTimeRed += currentScore.speedScoreTimeRed;

				periodMorningTime += currentScore.periodMorningTime;
				periodAfternoonTime += currentScore.periodAfternoonTime;
				periodNightTime += currentScore.periodNightTime;
				periodDawnTime += currentScore.periodDawnTime;

			}
		}
		ScoreDatabase prefStatsDb = new ScoreDatabase(context);
		prefStatsDb.openReadable();
		int total_days = 0;
		Cursor cursor = null;
		try {
			// Each row returned adds one to total_days. The live trip adds one more only when at
			// least one stored row exists.
			cursor = prefStatsDb.queryBetweenTimes(dateInf, DateSup);
			if (cursor.getCount() > 0) {
				total_days = cursor.getCount();
				// one more day when the live trip was counted
				total_days += currentCounted ? 1 : 0;
			} else {
				total_days = 0;
			}

			// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. That
			// exception is not an SQLException, so it escapes the catch below, although the
			// finally block still runs.
			int timeIndex = cursor.getColumnIndexOrThrow("time");

			int scoreIndex = cursor.getColumnIndexOrThrow("score");
			int scoreSpeedIndex = cursor.getColumnIndexOrThrow("score_speed");
			int maxSpeedIndex = cursor.getColumnIndexOrThrow("max_speed");
			int avgSpeedIndex = cursor.getColumnIndexOrThrow("avg_speed");

			int odometerIndex = cursor.getColumnIndexOrThrow("odometer");

			int cornerIndex = cursor
					.getColumnIndexOrThrow("incidents_corner");
			int speedIndex = cursor.getColumnIndexOrThrow("incidents_speed");
			int accelerationIndex = cursor
					.getColumnIndexOrThrow("incidents_acceleration");
			int useWhileDrivingIndex = cursor
					.getColumnIndexOrThrow("incidents_use_while_driving");

			int speedTimeBlueIndex = cursor
					.getColumnIndexOrThrow("speed_time_blue");
			int speedTimeGreenIndex = cursor
					.getColumnIndexOrThrow("speed_time_green");
			int speedTimeYellowIndex = cursor
					.getColumnIndexOrThrow("speed_time_yellow");
			int speedTimeRedIndex = cursor
					.getColumnIndexOrThrow("speed_time_red");

			int speedScoreTimeBlueIndex = cursor
					.getColumnIndexOrThrow("speed_score_time_blue");
			int speedScoreTimeGreenIndex = cursor
					.getColumnIndexOrThrow("speed_score_time_green");
			int speedScoreTimeYellowIndex = cursor
					.getColumnIndexOrThrow("speed_score_time_yellow");
			int speedScoreTimeRedIndex = cursor
					.getColumnIndexOrThrow("speed_score_time_red");

			int periodMorningIndex = cursor
					.getColumnIndexOrThrow("period_morning_time");
			int periodAfternoonIndex = cursor
					.getColumnIndexOrThrow("period_afternoon_time");
			int periodNightIndex = cursor
					.getColumnIndexOrThrow("period_night_time");
			int periodDawnIndex = cursor
					.getColumnIndexOrThrow("period_dawn_time");
			while (cursor.moveToNext()) {
				// Takes the time of the first row, in cursor order, whose time is non-zero.
				// daysSinceFirst is then measured from that row.
				if (firstTripTime == 0) {
					firstTripTime = cursor.getLong(timeIndex);
				}
				// Both sums are weighted by the row's odometer, so a row with zero distance has no
				// effect on either mean.
				weightedMeanScore += cursor.getFloat(scoreIndex)
						* cursor.getFloat(odometerIndex);
				weightedMeanWeightedAvg += cursor.getFloat(scoreSpeedIndex)
						* cursor.getFloat(odometerIndex);

				float avg_speed = cursor.getFloat(avgSpeedIndex)
						* cursor.getFloat(odometerIndex);

				odometerSum += cursor.getFloat(odometerIndex);
				// Rows can only raise the maximum that the live trip set.
				if (max_speed < cursor.getFloat(maxSpeedIndex)) {
					max_speed = cursor.getFloat(maxSpeedIndex);
				}
				odometer += cursor.getFloat(odometerIndex);
				corner_count += cursor.getInt(cornerIndex);
				acceleration_count += cursor.getInt(accelerationIndex);
				speed_count += cursor.getInt(speedIndex);
				use_while_driving_count += cursor
						.getInt(useWhileDrivingIndex);
				// Built from the four incident columns, the same way the stored-day branch of
				// loadCurrentTrip builds totalIncidents.
				total_incidents += cursor.getInt(cornerIndex)
						+ cursor.getInt(useWhileDrivingIndex)
						+ cursor.getInt(accelerationIndex)
						+ cursor.getInt(speedIndex);

				speedTimeBlue += cursor.getLong(speedTimeBlueIndex);
				speedTimeGreen += cursor.getLong(speedTimeGreenIndex);
				speedTimeYellow += cursor.getLong(speedTimeYellowIndex);
				speedTimeRed += cursor.getLong(speedTimeRedIndex);

				speedScoreTimeBlue += cursor
						.getLong(speedScoreTimeBlueIndex);
				speedScoreTimeGreen += cursor
						.getLong(speedScoreTimeGreenIndex);
				speedScoreTimeYellow += cursor
						.getLong(speedScoreTimeYellowIndex);
				speedScoreTimeRed += cursor
						.getLong(speedScoreTimeRedIndex);

				periodMorningTime += cursor.getLong(periodMorningIndex);
				periodAfternoonTime += cursor.getLong(periodAfternoonIndex);
				periodNightTime += cursor.getLong(periodNightIndex);
				periodDawnTime += cursor.getLong(periodDawnIndex);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Both the helper and its underlying database handle are closed once the cursor is
			// done.
			prefStatsDb.close();
			prefStatsDb.database.close();
			// When no distance was summed, the divisor becomes 1. Every product was then
			// multiplied by a zero odometer, so the mean ends up 0 rather than NaN.
			weightedMeanScore = weightedMeanScore
					/ ((odometerSum == 0) ? 1 : odometerSum);
	
			weightedMeanWeightedAvg = weightedMeanWeightedAvg
					/ ((odometerSum == 0) ? 1 : odometerSum);
	
			this.score = weightedMeanScore;
			this.weightedAvg = weightedMeanWeightedAvg;
			this.maxSpeed = max_speed;
			this.odometer = odometer;
			this.cornerCount = corner_count;
			this.accelerationCount = acceleration_count;
			this.speedCount = speed_count;
			this.useWhileDrivingCount = use_while_driving_count;
			this.totalIncidents = total_incidents;
			this.timeBlue = speedTimeBlue;
			this.timeGreen = speedTimeGreen;
			this.timeYellow = speedTimeYellow;
			this.timeRed = speedTimeRed;
			this.speedScoreTimeBlue = speedScoreTimeBlue;
			this.speedScoreTimeGreen = speedScoreTimeGreen;
			this.speedScoreTimeYellow = speedScoreTimeYellow;
			this.speedScoreTimeRed = speedScoreTimeRed;
			this.periodMorningTime = periodMorningTime;
			this.periodAfternoonTime = periodAfternoonTime;
			this.periodNightTime = periodNightTime;
			this.periodDawnTime = periodDawnTime;
			// With no stored rows, a live trip still leads to the else branch, which treats the
			// period as a single day that starts now.
			if (total_days > 0) {
				tripDays = total_days;
				// Whole days from the first row's time to now, using 86,400,000 ms per day and
				// integer division: 2.5 days gives 2.
				daysSinceFirst = (int) (((currentTime - firstTripTime) / (1000 * 60 * 60 * 24)));
				this.firstTripTime = firstTripTime;
			} else {
				tripDays = 1;
				daysSinceFirst = 1;
				this.firstTripTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Negative scores, which the penalty in loadCurrentTrip can produce, are reported as 0.
	 * computeStats relies on this to skip empty or penalised live trips.
	 */
	public float getScore() {
		if (score > 0) {
			return score;
		} else {
			return 0;
		}
	}

	/**
	 * Raises the score to an exponent that grows with it, 2 - (8 - score) / 10, then scales by
	 * odometer / 10. For example, score 8 and 10 km give 8^2 * 1 = 64, while score 3 gives an
	 * exponent of 1.5 and 3^1.5 ≈ 5.2 per 10 km. Math.pow returns NaN for a negative score with a
	 * non-integer exponent.
	 */
	public static float computeWeightedScore(float score, float odometer) {
		return (float) (Math.pow(score, 2.0f - (8.0f - score) / 10.0f) * (odometer / 10.0f));

	}

	/**
	 * The same curve as computeWeightedScore without the distance: score 8 gives 64 / 10 = 6.4.
	 */
	public static float computeScoreFactor(float score) {
		return (float) (Math.pow(score, 2.0f - (8.0f - score) / 10.0f) / 10.);

	}

	/**
	 * Return Legend for score for UI
	 */
	public String getScoreLegend() {
		// Text is returned only when there is a positive score and more than 1 unit of odometer.
		// The bands are half-open, so 5.0 and 5.9 both give regular and exactly 8 gives perfect.
		if (score > 0 && odometer > 1) {
			if (score < 2.0) {
				return context.getString(R.string.score_legend_poor);
			} else if (score < 4) {
				return context.getString(R.string.score_legend_attention);
			} else if (score < 6) {
				return context.getString(R.string.score_legend_regular);
			} else if (score < 8) {
				return context.getString(R.string.score_legend_good);
			} else {
				return context.getString(R.string.score_legend_perfect);
			}
		} else {
			return "";
		}
	}

	/**
	 * Return icon for current score considering the selected avatar
	 * 
	 */
	public int getCarIcon() {
		// Uses the clamped score, so a negative score picks the same icon as a zero score.
		return getCarDrawable(totalTrips, this.getScore(), this.odometer);
	}

	/**
	 * Loads the current trip data (from running service or the last trip
	 * saved to preferences), or the stored day when date is set
	 */
	public void loadCurrentTrip() {
		// An empty registration code skips the visibility check. With a code set and
		// pref_show_score false, the method returns at once, so every field keeps its current
		// value, including tripDays and firstTripTime.
		AppPreferences appPrefs = new AppPreferences(context);
		// This value selects the car colour family in getCarDrawable, not a trip count.
		totalTrips = appPrefs.getAvatarId();
		// Verify if there is a registration code
		if (!appPrefs.getRegisterCode().equals("")) {
			appPrefs.ensurePreferences();
			// Verify if the score is visible
			if (!appPrefs.preferences.getBoolean("pref_show_score", true))
				return;
		}
		// A single trip or day always reports one day, starting now. computeStats replaces these
		// values in its own result.
		tripDays = 1;
		daysSinceFirst = 1;
		firstTripTime = System.currentTimeMillis();
		// When the service is active, its static counters for the trip in progress are used;
		// otherwise the last trip saved in StatsPreferences is used. Both sources fill the same
		// fields.
		if (date == null) {
			// gets current trip
			StatsPreferences statsPrefs = new StatsPreferences(context);

			// get data from current service
			if (LocationService.isActive) {
				// weightedAvg is derived from the four city bucket times, which are stored
				// unchanged below as speedScoreTime*.
				this.weightedAvg = StatsPreferences.computeScore(
						LocationService.cityBlueTime,
						LocationService.cityGreenTime,
						LocationService.cityYellowTime,
						LocationService.cityRedTime);

				timeBlue = LocationService.speedBlueTime;
				timeGreen = LocationService.speedGreenTime;
				timeYellow = LocationService.speedYellowTime;
				timeRed = LocationService.speedRedTime;

				speedScoreTimeBlue = LocationService.cityBlueTime;
				speedScoreTimeGreen = LocationService.cityGreenTime;
				speedScoreTimeYellow = LocationService.cityYellowTime;
				speedScoreTimeRed = LocationService.cityRedTime;

				periodMorningTime = LocationService.morningTime;
				periodAfternoonTime = LocationService.afternoonTime;
				periodNightTime = LocationService.nightTime;
				periodDawnTime = LocationService.dawnTime;

				// The distance is divided by 1000 and maxSpeed is multiplied by 3.6, the factor
				// from metres per second to km/h. The saved-preferences branch applies the same
				// two conversions.
				this.odometer = LocationService.odometer / 1000.0F;
				this.maxSpeed = (float) (LocationService.maxSpeed * 3.6);

			} else {
				// get data from saved preferences - last trip
				this.weightedAvg = StatsPreferences.computeScore(
						statsPrefs.getSpeedCityBlue(),
						statsPrefs.getSpeedCityGreen(),
						statsPrefs.getSpeedCityYellow(),
						statsPrefs.getSpeedCityRed());

				// The period times and max speed are read straight from statsPrefs.prefs with a
				// default of 0, so a trip that was never saved yields zeros rather than an error.
				timeBlue = statsPrefs.getSpeedBlue();
				timeGreen = statsPrefs.getSpeedGreen();
				timeYellow = statsPrefs.getSpeedYellow();
				timeRed = statsPrefs.getSpeedRed();

				speedScoreTimeBlue = statsPrefs.getSpeedCityBlue();
				speedScoreTimeGreen = statsPrefs.getSpeedCityGreen();
				speedScoreTimeYellow = statsPrefs.getSpeedCityYellow();
				speedScoreTimeRed = statsPrefs.getSpeedCityRed();

				statsPrefs.initPrefs();
				periodMorningTime = statsPrefs.prefs.getLong(
						"pref_key_period_morning", 0);

				statsPrefs.initPrefs();
				periodAfternoonTime = statsPrefs.prefs.getLong(
						"pref_key_period_afternoon", 0);

				statsPrefs.initPrefs();
				periodNightTime = statsPrefs.prefs.getLong(
						"pref_key_period_night", 0);

				statsPrefs.initPrefs();
				periodDawnTime = statsPrefs.prefs.getLong(
						"pref_key_period_dawn", 0);

				// Odometer and max speed use the same scale as the live branch, so the scoring
				// below does not depend on the source.
				this.odometer = (float) statsPrefs.getOdometer() / 1000;
				statsPrefs.initPrefs();
				this.maxSpeed = (float) (statsPrefs.prefs.getFloat(
						"pref_key_max_speed", 0) * 3.6);

			}

			// Incidents are counted for the calendar day in cal, not for the trip's own start and
			// end. By default that day is today.
			Calendar cal = Calendar.getInstance();

			// count incidents of the previous day
			if (yesterday) {
				// Calendar is lenient by default, so day 0 rolls back to the last day of the
				// previous month. The time-of-day fields are left as they are.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH) - 1);

			}
			// Counts and sums come from this database even when the trip data came from
			// preferences. A running trip and today's incidents are therefore combined.
			IncidentDatabase incidentsDb = new IncidentDatabase(context);
			incidentsDb.openReadable();
			try {

				// Corner incidents cover three kinds: corner, corner_u and corner_lane. Each kind
				// is counted separately at the HIGH and MIDDLE classifications.
				cornerHigh = incidentsDb.countByClassification(
						"corner",
						IncidentDatabase.ClassFilter.HIGH, cal)
						+ incidentsDb.countByClassification(
								"corner_u",
								IncidentDatabase.ClassFilter.HIGH, cal)
						+ incidentsDb.countByClassification(
								"corner_lane",
								IncidentDatabase.ClassFilter.HIGH, cal);
				cornerMiddle = incidentsDb.countByClassification(
						"corner",
						IncidentDatabase.ClassFilter.MIDDLE, cal)
						+ incidentsDb.countByClassification(
								"corner_u",
								IncidentDatabase.ClassFilter.MIDDLE, cal)
						+ incidentsDb.countByClassification(
								"corner_lane",
								IncidentDatabase.ClassFilter.MIDDLE, cal);
				// Harsh braking is grouped with acceleration, and city and road speeding are
				// grouped together. Each category's count is its high count plus its middle count.
				cornerCount = cornerHigh + cornerMiddle;
				// 急煞/急加速
				accelerationHigh = incidentsDb.countByClassification(
						"acceleration",
						IncidentDatabase.ClassFilter.HIGH, cal)
						+ incidentsDb.countByClassification(
								"brake",
								IncidentDatabase.ClassFilter.HIGH, cal);
				accelerationMiddle = incidentsDb.countByClassification(
						"acceleration",
						IncidentDatabase.ClassFilter.MIDDLE, cal)
						+ incidentsDb.countByClassification(
								"brake",
								IncidentDatabase.ClassFilter.MIDDLE, cal);
				accelerationCount = accelerationHigh + accelerationMiddle;
				// 超速
				speedHigh = incidentsDb.countByClassification(
						"speed_city",
						IncidentDatabase.ClassFilter.HIGH, cal)
						+ incidentsDb.countByClassification(
								"speed_road",
								IncidentDatabase.ClassFilter.HIGH, cal);
				speedMiddle = incidentsDb.countByClassification(
						"speed_city",
						IncidentDatabase.ClassFilter.MIDDLE, cal)
						+ incidentsDb.countByClassification(
								"speed_road",
								IncidentDatabase.ClassFilter.MIDDLE, cal);

				speedCount = speedHigh + speedMiddle;

				// Unlike the other categories, no separate middle or high field is kept; only the
				// combined count is stored.
				useWhileDrivingCount = incidentsDb
						.countByClassification(
								"use_while_driving",
								IncidentDatabase.ClassFilter.MIDDLE, cal)
						+ incidentsDb.countByClassification(
								"use_while_driving",
								IncidentDatabase.ClassFilter.HIGH, cal);
				// The four category counts add up to the total shown to the user. The penalty
				// below uses the summed values instead.
				totalIncidents = accelerationCount + cornerCount + speedCount
						+ useWhileDrivingCount;

				// These sums, not the counts above, drive the penalty. Each is divided by 10 and
				// capped at 10 per category.
				cornerIncidents = incidentsDb.sumClassification(
						"corner", cal)
						+ incidentsDb.sumClassification(
								"corner_u", cal)
						+ incidentsDb.sumClassification(
								"corner_lane", cal);
				this.accelerationIncidents = incidentsDb.sumClassification(
						"acceleration", cal)
						+ incidentsDb.sumClassification(
								"brake", cal);
				speedIncidents = incidentsDb.sumClassification(
						"speed_city", cal)
						+ incidentsDb.sumClassification(
								"speed_road", cal);
				useWhileDrivingIncidents = incidentsDb.sumClassification(
						"use_while_driving", cal);

				// each category takes at most 10 off, the total at most 10
				float penalty = ((useWhileDrivingIncidents / 10f) > 10 ? 10
								: useWhileDrivingIncidents / 10f)
						+ (((cornerIncidents / 10f) > 10 ? 10
								: cornerIncidents / 10f)
						+ ((accelerationIncidents / 10f) > 10 ? 10
								: accelerationIncidents / 10f)
						+ ((speedIncidents / 10f) > 10 ? 10
								: speedIncidents / 10f));
				// Worked example: weightedAvg 9, corner sum 50 (penalty 5), acceleration sum 120
				// (12, capped at 10). The total of 15 is capped at 10, so score = -1 and getScore
				// reports 0.
				score = weightedAvg - (penalty > 10 ? 10 : penalty);
			} catch (SQLException e) {
				// When the incident query fails, score keeps its earlier value, 0 for a fresh
				// instance, while weightedAvg is already set.
				e.printStackTrace();
			} finally {
				// Only the underlying handle of the incident database is closed here.
				incidentsDb.database.close();
			}
		} else {
			// gets data from DB
			ScoreDatabase prefStatsDb = new ScoreDatabase(context);
			prefStatsDb.openReadable();
			try {
				// Only the first row for the day is read. With no rows, every field keeps its
				// earlier value, so a fresh instance reports a score of 0.
				Cursor cursor = prefStatsDb.queryByDay(date);
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						int timeIndex = cursor.getColumnIndexOrThrow("time_str");

						int scoreIndex = cursor.getColumnIndexOrThrow("score");
						int maxSpeedIndex = cursor
								.getColumnIndexOrThrow("max_speed");
						int odometerIndex = cursor
								.getColumnIndexOrThrow("odometer");

						int cornerIndex = cursor
								.getColumnIndexOrThrow("incidents_corner");
						int speedIndex = cursor
								.getColumnIndexOrThrow("incidents_speed");
						int accelerationIndex = cursor
								.getColumnIndexOrThrow("incidents_acceleration");
						int useWhileDrivingIndex = cursor
								.getColumnIndexOrThrow("incidents_use_while_driving");

						int speedTimeBlueIndex = cursor
								.getColumnIndexOrThrow("speed_time_blue");
						int speedTimeGreenIndex = cursor
								.getColumnIndexOrThrow("speed_time_green");
						int speedTimeYellowIndex = cursor
								.getColumnIndexOrThrow("speed_time_yellow");
						int speedTimeRedIndex = cursor
								.getColumnIndexOrThrow("speed_time_red");

						int speedScoreTimeBlueIndex = cursor
								.getColumnIndexOrThrow("speed_score_time_blue");
						int speedScoreTimeGreenIndex = cursor
								.getColumnIndexOrThrow("speed_score_time_green");
						int speedScoreTimeYellowIndex = cursor
								.getColumnIndexOrThrow("speed_score_time_yellow");
						int speedScoreTimeRedIndex = cursor
								.getColumnIndexOrThrow("speed_score_time_red");

						int periodMorningIndex = cursor
								.getColumnIndexOrThrow("period_morning_time");
						int periodAfternoonIndex = cursor
								.getColumnIndexOrThrow("period_afternoon_time");
						int periodNightIndex = cursor
								.getColumnIndexOrThrow("period_night_time");
						int periodDawnIndex = cursor
								.getColumnIndexOrThrow("period_dawn_time");

						// The stored score already includes any penalty, so no incident counting
						// or recomputation happens on this path.
						String time = cursor.getString(timeIndex);
						this.score = cursor.getFloat(scoreIndex);

						this.maxSpeed = cursor.getFloat(maxSpeedIndex);

						this.odometer = cursor.getFloat(odometerIndex);

						this.cornerCount = cursor.getInt(cornerIndex);
						this.accelerationCount = cursor
								.getInt(accelerationIndex);
						this.speedCount = cursor.getInt(speedIndex);
						this.useWhileDrivingCount = cursor
								.getInt(useWhileDrivingIndex);
						// Calculated from the four incident columns, the same way computeStats
						// totals its rows.
						this.totalIncidents = cursor.getInt(cornerIndex)
								+ cursor.getInt(useWhileDrivingIndex)
								+ cursor.getInt(accelerationIndex)
								+ cursor.getInt(speedIndex);

						this.timeBlue = cursor.getLong(speedTimeBlueIndex);
						this.timeGreen = cursor.getLong(speedTimeGreenIndex);
						this.timeYellow = cursor.getLong(speedTimeYellowIndex);
						this.timeRed = cursor.getLong(speedTimeRedIndex);

						this.speedScoreTimeBlue = cursor
								.getLong(speedScoreTimeBlueIndex);

						this.speedScoreTimeGreen = cursor
								.getLong(speedScoreTimeGreenIndex);

						this.speedScoreTimeYellow = cursor
								.getLong(speedScoreTimeYellowIndex);

						this.speedScoreTimeRed = cursor
								.getLong(speedScoreTimeRedIndex);

						this.periodMorningTime = cursor
								.getLong(periodMorningIndex);
						this.periodAfternoonTime = cursor
								.getLong(periodAfternoonIndex);
						this.periodNightTime = cursor
								.getLong(periodNightIndex);
						this.periodDawnTime = cursor.getLong(periodDawnIndex);
					}
				}
				// The cursor is closed on the normal path; the database is closed in finally.
				cursor.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				prefStatsDb.close();
				prefStatsDb.database.close();
			}
		}
	}

	/**
	 * Treats the sum of the four time buckets, divided by 3600, as the duration, and divides
	 * odometer by it. For example, 50 over a total of 7200 gives 50 / 2 = 25. The result is
	 * returned only when maxSpeed is above it, so an unset maxSpeed of 0 gives 0, and zero time
	 * gives 0 instead of a division by zero.
	 */
	public float getAverageSpeed() {
		float totalTime = timeBlue + timeGreen + timeYellow + timeRed;
		totalTime = (float) totalTime / 3600f;
		if (totalTime > 0) {
			float avgSpeed = odometer / totalTime;
			if (maxSpeed > avgSpeed)
				return avgSpeed;
			else
				return 0;
		} else
			return 0;
	}

	/**
	 * Maps an avatar index from 0 to 15 and a score onto a drawable. Any other carType falls
	 * through the switch and keeps the car_green default. In every case the bands are zero (plain
	 * car), negative or (0, 2], (2, 4], (4, 6], (6, 8], and above 8, with upper bounds inclusive,
	 * so a score of exactly 4 gives the 2_4 icon.
	 */
	public static int getCarDrawable(int carType, float score, float kilometers) {
		int iconId = R.drawable.car_green;
		// A trip with distance but a zero score is moved into the lowest band, so the plain car is
		// shown only when no distance has been recorded.
		if (score == 0 && kilometers > 0) {
			score = 1;
		}
		switch (carType) {
		case 0:
			if(score==0){
				iconId = R.drawable.car_green;
			}else if(score<0){
				iconId = R.drawable.car_green_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_green_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_green_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_green_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_green_6_8;
			}else{
				iconId = R.drawable.car_green_8_10;
			}
			break;
		// This case and every case below use the same banding as case 0; only the colour family of
		// the drawables changes.
		case 1:

			if(score==0){
				iconId = R.drawable.car_silver;
			}else if(score<0){
				iconId = R.drawable.car_silver_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_silver_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_silver_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_silver_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_silver_6_8;
			}else{
				iconId = R.drawable.car_silver_8_10;
			}
			break;
		case 2:
			if(score==0){
				iconId = R.drawable.car_blue2;
			}else if(score<0){
				iconId = R.drawable.car_blue2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_blue2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_blue2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_blue2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_blue2_6_8;
			}else{
				iconId = R.drawable.car_blue2_8_10;
			}
			break;
		case 3:
			if(score==0){
				iconId = R.drawable.car_red2;
			}else if(score<0){
				iconId = R.drawable.car_red2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_red2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_red2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_red2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_red2_6_8;
			}else{
				iconId = R.drawable.car_red2_8_10;
			}
			break;
		case 4:
			if(score==0){
				iconId = R.drawable.car_yellow;
			}else if(score<0){
				iconId = R.drawable.car_yellow_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_yellow_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_yellow_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_yellow_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_yellow_6_8;
			}else{
				iconId = R.drawable.car_yellow_8_10;
			}
			break;
		case 5:
			if(score==0){
				iconId = R.drawable.car_silver2;
			}else if(score<0){
				iconId = R.drawable.car_silver2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_silver2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_silver2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_silver2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_silver2_6_8;
			}else{
				iconId = R.drawable.car_silver2_8_10;
			}
			break;
		case 6:
			if(score==0){
				iconId = R.drawable.car_red;
			}else if(score<0){
				iconId = R.drawable.car_red_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_red_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_red_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_red_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_red_6_8;
			}else{
				iconId = R.drawable.car_red_8_10;
			}
			break;
		case 7:
			if(score==0){
				iconId = R.drawable.car_blue3;
			}else if(score<0){
				iconId = R.drawable.car_blue3_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_blue3_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_blue3_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_blue3_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_blue3_6_8;
			}else{
				iconId = R.drawable.car_blue3_8_10;
			}
			break;
		case 8:
			if(score==0){
				iconId = R.drawable.car_green2;
			}else if(score<0){
				iconId = R.drawable.car_green2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_green2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_green2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_green2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_green2_6_8;
			}else{
				iconId = R.drawable.car_green2_8_10;
			}
			break;
		case 9:
			if(score==0){
				iconId = R.drawable.car_yellow2;
			}else if(score<0){
				iconId = R.drawable.car_yellow2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_yellow2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_yellow2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_yellow2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_yellow2_6_8;
			}else{
				iconId = R.drawable.car_yellow2_8_10;
			}
			break;
		case 10:
			if(score==0){
				iconId = R.drawable.car_black;
			}else if(score<0){
				iconId = R.drawable.car_black_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_black_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_black_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_black_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_black_6_8;
			}else{
				iconId = R.drawable.car_black_8_10;
			}
			break;
		case 11:
			if(score==0){
				iconId = R.drawable.car_pink;
			}else if(score<0){
				iconId = R.drawable.car_pink_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_pink_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_pink_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_pink_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_pink_6_8;
			}else{
				iconId = R.drawable.car_pink_8_10;
			}
			break;
		case 12:
			if(score==0){
				iconId = R.drawable.car_blue;
			}else if(score<0){
				iconId = R.drawable.car_blue_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_blue_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_blue_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_blue_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_blue_6_8;
			}else{
				iconId = R.drawable.car_blue_8_10;
			}
			break;
		case 13:
			if(score==0){
				iconId = R.drawable.car_orange;
			}else if(score<0){
				iconId = R.drawable.car_orange_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_orange_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_orange_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_orange_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_orange_6_8;
			}else{
				iconId = R.drawable.car_orange_8_10;
			}
			break;
		case 14:
			if(score==0){
				iconId = R.drawable.car_orange2;
			}else if(score<0){
				iconId = R.drawable.car_orange2_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_orange2_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_orange2_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_orange2_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_orange2_6_8;
			}else{
				iconId = R.drawable.car_orange2_8_10;
			}
			break;
		// The last avatar index handled. Adding an avatar needs another case here with all six
		// drawables.
		case 15:
			if(score==0){
				iconId = R.drawable.car_green3;
			}else if(score<0){
				iconId = R.drawable.car_green3_0_2;
			}else if(score>0&&score<=2){
				iconId = R.drawable.car_green3_0_2;
			}else if(score>2&&score<=4){
				iconId = R.drawable.car_green3_2_4;
			}else if(score>4&&score<=6){
				iconId = R.drawable.car_green3_4_6;
			}else if(score>6&&score<=8){
				iconId = R.drawable.car_green3_6_8;
			}else{
				iconId = R.drawable.car_green3_8_10;
			}
			break;
		}
		// Returns the car_green default when no case matched.
		return iconId;
	}

}
