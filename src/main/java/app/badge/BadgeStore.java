/*
 * Persists driving statistics, the driver's level category, a 0–100 progress value and badge flags
 * in the default SharedPreferences of the given Context. loadTripStats is the main entry point. It
 * computes a TripScore for a one-month window and then a two-month window, each ending at midnight
 * today, and saves each one with saveStats. It then moves the stored category between beginner,
 * cap and helmet, and stores the resulting progress. awardBadges checks a TripScore against
 * odometer tiers and per-100 km incident rates, sets or clears badge flags, and returns a code
 * that getBadgeTitle turns into text. Reads go through ensurePrefs and writes go through
 * beginEdit, which share the lazily created prefs and editor fields.
 */
package app.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.score.TripScore;

import com.prinovia.trekken.R;

import java.util.Calendar;

/*
 * Stores and retrieves badge information.
 */
public class BadgeStore {
	
	// Category
	private static final String CATEGORY = "category";
	/**
	 * Values stored under CATEGORY. Beginner is 0, which is also the default getCategory returns
	 * when nothing is stored, so a fresh install reads as beginner.
	 */
	private static final int CATEGORY_BEGINNER = 0;
	private static final int CATEGORY_CAP = 1;
	private static final int CATEGORY_HELMET = 2;
	
	// Needed to save stats
	private static final String DAYS_30 = "pref_days_30";
	/**
	 * Keys for the one-month window. Only saveStats writes them, when called with DAYS30.
	 */
	private static final String DAYS_GONE_30 = "pref_days_gone_30";
	private static final String DAYS_START_30 = "pref_days_start_30";
	private static final String ODOMETER_30 = "pref_odometer_30";
	private static final String SCORE_30 = "pref_score_30";
	private static final String SCORE_SPEED_30 = "pref_score_speed_30";
	private static final String MAX_SPEED_30 = "pref_max_speed_30";
	private static final String AVG_SPEED_30 = "pref_avg_speed_30";
	private static final String INCIDENTS_30 = "pref_incidents_30";
	private static final String CORNERS_30 = "pref_corners_30";
	private static final String ACC_30 = "pref_acc_30";
	private static final String USE_WHILE_DRIVING_30 = "pref_use_driving_30";
	private static final String LIMIT_30 = "pref_limit_30";

	/**
	 * Keys for the two-month window. saveStats writes them for DAYS60 and for any other length
	 * value.
	 */
	private static final String DAYS_60 = "pref_days_60";
	private static final String DAYS_GONE_60 = "pref_days_gone_60";
	private static final String ODOMETER_60 = "pref_odometer_60";
	private static final String SCORE_60 = "pref_score_60";
	private static final String DAY_START_60 = "pref_day_start_60";
	private static final String SCORE_SPEED_60 = "pref_score_speed_60";
	private static final String MAX_SPEED_60 = "pref_max_speed_60";
	private static final String AVG_SPEED_60 = "pref_avg_speed_60";
	private static final String INCIDENTS_60 = "pref_incidents_60";
	private static final String CORNERS_60 = "pref_corners_60";
	private static final String ACC_60 = "pref_acc_60";
	private static final String USE_WHILE_DRIVING_60 = "pref_use_driving_60";
	private static final String LIMIT_60 = "pref_limit_60";
	
	private static final String TIME_SPEED_GREEN_30 = "pref_time_speed_green_30";
	private static final String TIME_SPEED_BLUE_30 = "pref_time_speed_blue_30";
	private static final String TIME_SPEED_YELLOW_30 = "pref_time_speed_yellow_30";
	private static final String TIME_SPEED_RED_30 = "pref_time_speed_red_30";
	
	private static final String TIME_SPEED_GREEN_60 = "pref_time_speed_green_60";
	private static final String TIME_SPEED_BLUE_60 = "pref_time_speed_blue_60";
	private static final String TIME_SPEED_YELLOW_60 = "pref_time_speed_yellow_60";
	private static final String TIME_SPEED_RED_60 = "pref_time_speed_red_60";
	
	private static final String TIME_SCORE_GREEN_30 = "pref_time_score_green_30";
	private static final String TIME_SCORE_BLUE_30 = "pref_time_score_blue_30";
	private static final String TIME_SCORE_YELLOW_30 = "pref_time_score_yellow_30";
	private static final String TIME_SCORE_RED_30 = "pref_time_score_red_30";
	
	private static final String TIME_SCORE_GREEN_60 = "pref_time_score_green_60";
	private static final String TIME_SCORE_BLUE_60 = "pref_time_score_blue_60";
	private static final String TIME_SCORE_YELLOW_60 = "pref_time_score_yellow_60";
	private static final String TIME_SCORE_RED_60 = "pref_time_score_red_60";
	
	private static final String TIME_PERIOD_MORNING_30 = "pref_time_period_morning_30";
	private static final String TIME_PERIOD_AFTERNOON_30 = "pref_time_period_afternoon_30";
	private static final String TIME_PERIOD_NIGHT_30 = "pref_time_period_night_30";
	private static final String TIME_PERIOD_DAWN_30 = "pref_time_period_dawn_30";
	
	private static final String TIME_PERIOD_MORNING_60 = "pref_time_period_morning_60";
	private static final String TIME_PERIOD_AFTERNOON_60 = "pref_time_period_afternoon_60";
	private static final String TIME_PERIOD_NIGHT_60 = "pref_time_period_night_60";
	private static final String TIME_PERIOD_DAWN_60 = "pref_time_period_dawn_60";
	
	// Progress
	private static final String PROGRESS = "pref_progress";
	
	// badges
	private static final String BADGE_ACCELERATION = "pref_badges_acc";
	private static final String BADGE_CORNER = "pref_badges_corner";
	private static final String BADGE_50_KM = "pref_badges_odometer_50";
	private static final String BADGE_100_KM = "pref_badges_odometer_100";
	private static final String BADGE_250_KM = "pref_badges_odometer_250";
	private static final String BADGE_500_KM = "pref_badges_odometer_500";
	private static final String BADGE_1000_KM = "pref_badges_odometer_1000";
	private static final String BADGE_ECONOMIC = "pref_badges_economic";
	private static final String BADGE_MUSTANG = "pref_badges_mustang";

	/**
	 * Odometer thresholds for reaching cap and helmet. They are static and public, so the
	 * constructor's overwrite affects every instance and every reader in the process.
	 */
	public static float PROFESSIONAL_ODOMETER = 200;
	public static float EXPERT_ODOMETER = 500;
	
	/**
	 * Shared state: ensurePrefs creates prefs on first use, and each beginEdit replaces editor;
	 * every write path calls beginEdit, puts values, then commits.
	 */
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor editor = null;
	public Context context;

	public static enum PeriodLength {
		DAYS30,
		DAYS60
	}

	public BadgeStore(Context context) {
		super();
		this.context = context;
		
		// When hasCipaToken is true, both thresholds are replaced by stored ints defaulting to 800
		// and 1000. Otherwise they keep their current static values, 200 and 500 unless an earlier
		// instance changed them.
		AppPreferences prefs = new AppPreferences(this.context);
		
		if(prefs.hasCipaToken()){
			prefs.ensurePreferences();
			PROFESSIONAL_ODOMETER = prefs.preferences.getInt("pref_cipa_professional_odometer", 800);
			
			prefs.ensurePreferences();
			EXPERT_ODOMETER = prefs.preferences.getInt("pref_cipa_expert_odometer", 1000);
		}
	}

	/**
	 * Writes every field of stats under the key set chosen by length in one editor session and
	 * commits once at the end, so either all values of a window are written or none.
	 */
	public void saveStats(TripScore stats, PeriodLength length) {
		this.beginEdit();
		
		switch(length){
			case DAYS30:
				editor.putInt(DAYS_30, stats.tripDays);
				editor.putInt(DAYS_GONE_30, stats.daysSinceFirst);
				editor.putLong(DAYS_START_30, stats.firstTripTime);
				editor.putFloat(ODOMETER_30, stats.odometer);
				editor.putFloat(SCORE_30, stats.getScore());
				editor.putFloat(SCORE_SPEED_30, stats.weightedAvg);
				editor.putFloat(MAX_SPEED_30, stats.maxSpeed);
				editor.putFloat(AVG_SPEED_30, stats.getAverageSpeed());
				editor.putInt(INCIDENTS_30, stats.totalIncidents);
				editor.putInt(CORNERS_30, stats.cornerCount);
				editor.putInt(ACC_30, stats.accelerationCount);
				editor.putInt(USE_WHILE_DRIVING_30, stats.useWhileDrivingCount);
				editor.putInt(LIMIT_30, stats.speedCount);
				
				// Travel time
				editor.putLong(TIME_SPEED_GREEN_30, stats.timeBlue);
				editor.putLong(TIME_SPEED_BLUE_30, stats.timeGreen);
				editor.putLong(TIME_SPEED_YELLOW_30, stats.timeYellow);
				editor.putLong(TIME_SPEED_RED_30, stats.timeRed);
				
				editor.putLong(TIME_SCORE_GREEN_30, stats.speedScoreTimeBlue);
				editor.putLong(TIME_SCORE_BLUE_30, stats.speedScoreTimeGreen);
				editor.putLong(TIME_SCORE_YELLOW_30, stats.speedScoreTimeYellow);
				editor.putLong(TIME_SCORE_RED_30, stats.speedScoreTimeRed);

				editor.putLong(TIME_PERIOD_MORNING_30, stats.periodMorningTime);
				editor.putLong(TIME_PERIOD_AFTERNOON_30, stats.periodAfternoonTime);
				editor.putLong(TIME_PERIOD_NIGHT_30, stats.periodNightTime);
				editor.putLong(TIME_PERIOD_DAWN_30, stats.periodDawnTime);
				
				
				break;
				
			case DAYS60:
			default:
				editor.putInt(DAYS_60, stats.tripDays);
				editor.putInt(DAYS_GONE_60, stats.daysSinceFirst);
				editor.putLong(DAY_START_60, stats.firstTripTime);
				editor.putFloat(ODOMETER_60, stats.odometer);
				editor.putFloat(SCORE_60, stats.getScore());
				editor.putFloat(SCORE_SPEED_60, stats.weightedAvg);
				editor.putFloat(MAX_SPEED_60, stats.maxSpeed);
				editor.putFloat(AVG_SPEED_60, stats.getAverageSpeed());
				editor.putInt(INCIDENTS_60, stats.totalIncidents);
				editor.putInt(CORNERS_60, stats.cornerCount);
				editor.putInt(ACC_60, stats.accelerationCount);
				editor.putInt(USE_WHILE_DRIVING_60, stats.useWhileDrivingCount);
				editor.putInt(LIMIT_60, stats.speedCount);
				
				// Travel time
				editor.putLong(TIME_SPEED_GREEN_60, stats.timeBlue);
				editor.putLong(TIME_SPEED_BLUE_60, stats.timeGreen);
				editor.putLong(TIME_SPEED_YELLOW_60, stats.timeYellow);
				editor.putLong(TIME_SPEED_RED_60, stats.timeRed);

				editor.putLong(TIME_SCORE_GREEN_60, stats.speedScoreTimeBlue);
				editor.putLong(TIME_SCORE_BLUE_60, stats.speedScoreTimeGreen);
				editor.putLong(TIME_SCORE_YELLOW_60, stats.speedScoreTimeYellow);
				editor.putLong(TIME_SCORE_RED_60, stats.speedScoreTimeRed);

				editor.putLong(TIME_PERIOD_MORNING_60, stats.periodMorningTime);
				editor.putLong(TIME_PERIOD_AFTERNOON_60, stats.periodAfternoonTime);
				editor.putLong(TIME_PERIOD_NIGHT_60, stats.periodNightTime);
				editor.putLong(TIME_PERIOD_DAWN_60, stats.periodDawnTime);
		}
		// commit writes synchronously, so getters called right after loadTripStats see the new
		// values.
		editor.commit();
	}
	
	public boolean hasAccelerationBadge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_ACCELERATION, false);
	}

	public boolean hasCornerBadge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_CORNER, false);
	}
	
	/**
	 * Uses its own edit session. loadTripStats calls it inside the level switch, before the
	 * separate commit of progress.
	 */
	public final void setCategory(int i) {
		this.beginEdit();
		editor.putInt(CATEGORY, i);
		editor.commit();
	}

	public boolean hasOdometer100Badge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_100_KM, false);
	}
	
	public boolean hasOdometer1000Badge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_1000_KM, false);
	}

	public boolean hasOdometer250Badge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_250_KM, false);
	}

	public boolean hasOdometer500Badge() {
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_500_KM, false);
	}

	public int getCategory() {
		this.ensurePrefs();
		return prefs.getInt(CATEGORY, 0);
	}
	
	/**
	 * Maps the stored category to a drawable id through getLevelIcon.
	 */
	public int getCurrentLevelIcon(){
		return this.getLevelIcon(getCategory());
	}
	
	public int getCurrentLevelTitle(){
		return this.getLevelTitle(getCategory());
	}

	public int getExpertTitle(){
		return this.getLevelTitle(CATEGORY_HELMET);
	}
	
	public float getOdometer30() {
		this.ensurePrefs();
		return prefs.getFloat(ODOMETER_30, 0);
	}

	public float getOdometer60() {
		this.ensurePrefs();
		return prefs.getFloat(ODOMETER_60, 0);
	}

	public int getProfessionalTitle(){
		return this.getLevelTitle(CATEGORY_CAP);
	}
	
	public int getProgress() {
		this.ensurePrefs();
		return prefs.getInt(PROGRESS, 0);
	}
	
	public float getScore30() {
		this.ensurePrefs();
		return prefs.getFloat(SCORE_30, 0);
	}

	public float getScore60() {
		this.ensurePrefs();
		return prefs.getFloat(SCORE_60, 0);
	}

	public boolean isExpert() {
		return getCategory() == CATEGORY_HELMET;
	}

	public boolean isProfessional() {
		return getCategory() == CATEGORY_CAP;
	}

	/**
	 * Each call creates a fresh editor; uncommitted puts on the previous editor are not carried
	 * into the new one.
	 */
	public void beginEdit() {
		if (prefs == null){
			ensurePrefs();
		}
		this.editor = prefs.edit();
	}

	/**
	 * Called before every read, so prefs is never null when prefs.getX runs.
	 */
	public void ensurePrefs() {
		if (this.prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
	}

	/**
	 * False for a beginner regardless of days; for cap or helmet it needs at least 32 days since
	 * the first trip. The cap-to-helmet step uses it.
	 */
	public boolean hasEnoughDaysForLevel(TripScore stats) {
		return ((getCategory() == CATEGORY_CAP || getCategory() == CATEGORY_HELMET) && stats.daysSinceFirst >= 32);
	}

	/**
	 * The beginner-to-cap day requirement, with no category gate.
	 */
	public boolean hasEnoughDays(TripScore stats) {
		return stats.daysSinceFirst >= 30;
	}

	public boolean reachedProfessionalOdometer(TripScore stats) {
		return stats.odometer >= PROFESSIONAL_ODOMETER;
	}
	
	/**
	 * Same category gate as hasEnoughDaysForLevel, so a beginner gets false even with a score of 9
	 * or more.
	 */
	public boolean hasHighScore(TripScore stats){
		return ((getCategory() == CATEGORY_CAP || getCategory() == CATEGORY_HELMET) && stats.getScore() >= 9);
	}
	
	public boolean hasScoreAtLeast8(TripScore stats){
		return stats.getScore() >= 8f;
	}
	
	public boolean hasEconomicBadge(){
		this.ensurePrefs();
		return prefs.getBoolean(BADGE_ECONOMIC, false);
	}
	
	/**
	 * Gated like hasHighScore and compared against the current static EXPERT_ODOMETER.
	 */
	public boolean reachedExpertOdometer(TripScore stats){
		return (getCategory() == CATEGORY_CAP || getCategory() == CATEGORY_HELMET) && stats.odometer >= EXPERT_ODOMETER;
	}

	/**
	 * The km codes are converted with AppPreferences.convertKmToMiles, printed with no decimals
	 * and followed by the unit string. Any code not listed, including 13, yields an empty string.
	 */
	public String getBadgeTitle(int badge) {
		String txt = "";
		
		// Codes 10, 11 and 12 match the corner, acceleration and economic results of awardBadges;
		// the odometer codes match its tier returns.
		switch(badge){
			case 10:
				txt = context.getString(R.string.level_title_badge_light_corner);
				break;
			case 11:
				txt = context.getString(R.string.level_title_badge_light_accelerate);
				break;
			case 12:
				txt = context.getString(R.string.level_title_badge_economic);
				break;
			case 50:
			case 100:
			case 250:
			case 500:
			case 1000:
				txt = String.format("%.0f", AppPreferences.convertKmToMiles((float) badge))+context.getString(R.string.odometer_unit);
				break;
		}
		
		return txt;	
	}
	
	/**
	 * Any category outside the three known values keeps the beginner icon.
	 */
	public int getLevelIcon(int category) {
		int resId = R.drawable.level_ic_beginner;

		switch (category) {
			case CATEGORY_BEGINNER:
				resId = R.drawable.level_ic_beginner;
				break;
				
			case CATEGORY_CAP:				
				resId = R.drawable.level_ic_cap;
				break;
				
			case CATEGORY_HELMET:	
				resId = R.drawable.level_ic_expert;
				break;
		}
		
		return resId;
	}
	
	/**
	 * Any value other than cap or helmet, beginner included, yields the beginner title.
	 */
	public int getLevelTitle(int category) {
		int resId = R.string.level_beginner;
		
		switch (category) {
			case CATEGORY_CAP:				
				resId = R.string.level_profissional;
				break;
				
			case CATEGORY_HELMET:	
				resId = R.string.level_expert;
				break;	
		}
		
		return resId;
	}
	
	public TripScore loadTripStats(){
		
		// One TripScore is reused for both windows, so the returned object and the level decision
		// below hold the two-month figures.
		TripScore score = new TripScore(context);
		// The category is read before any recomputation, so the switch acts on the level held
		// before this call.
		int level = getCategory();
		int progress = 0;

		// Last 30 days
		Calendar endTime = Calendar.getInstance();
		// Only hour and minute are zeroed; seconds and milliseconds keep the current time's values
		// in both end and start.
		endTime.set(Calendar.HOUR_OF_DAY, 0);
		endTime.set(Calendar.MINUTE, 0);
		
		int year = endTime.get(Calendar.YEAR);
		int month = endTime.get(Calendar.MONTH);
		int day = endTime.get(Calendar.DAY_OF_MONTH);
		
		// Start is the same day one month earlier; month index 0 wraps to 11 of the previous year.
		// With month index 5 and day 15, start is month index 4, day 15.
		if(month == 0){
			month = 11;
			year--;
		} else {
			month = month - 1;
		}

		Calendar startTime = Calendar.getInstance();
		// Calendar is lenient by default, so a day that does not exist in the target month, such
		// as 31 in a 30-day month, rolls into the following month.
		startTime.set(Calendar.DAY_OF_MONTH, day);
		startTime.set(Calendar.MONTH, month);
		startTime.set(Calendar.YEAR, year);
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		
		score.computeStats(startTime, endTime, true);
		// Stores the one-month figures before the same object is recomputed for the longer window.
		saveStats(score, PeriodLength.DAYS30);

		// Last 60 days
		Calendar endTime2 = Calendar.getInstance();
		endTime2.set(Calendar.HOUR_OF_DAY, 0);
		endTime2.set(Calendar.MINUTE, 0);
		
		int year2 = endTime2.get(Calendar.YEAR);
		int month2 = endTime2.get(Calendar.MONTH);
		int day2 = endTime2.get(Calendar.DAY_OF_MONTH);
		
		// Start is two months back; month index 0 becomes 10 of the previous year. Month index 1
		// yields -1, which the lenient Calendar resolves to month 11 of the previous year.
		if(month2 == 0){
			month2 = 10;
			year2--;
		} else {
			month2 = month2 - 2;
		}

		Calendar startTime2 = Calendar.getInstance();
		startTime2.set(Calendar.DAY_OF_MONTH, day2);
		startTime2.set(Calendar.MONTH, month2);
		startTime2.set(Calendar.YEAR, year2);
		startTime2.set(Calendar.HOUR_OF_DAY, 0);
		startTime2.set(Calendar.MINUTE, 0);
		
		// Overwrites the one-month figures in score; everything after this uses the two-month
		// window.
		score.computeStats(startTime2, endTime2, true);
		saveStats(score, PeriodLength.DAYS60);
		
		// Calculate level and progress
		switch(level){
			// Beginner: with a score below 8 progress stays 0. With at least 8, promotion needs
			// PROFESSIONAL_ODOMETER and 30 days; otherwise progress is the average of two capped
			// 0–49 parts.
			case CATEGORY_BEGINNER:
				if(hasScoreAtLeast8(score)){
					if(reachedProfessionalOdometer(score) && hasEnoughDays(score)){
						setCategory(CATEGORY_CAP);
						progress = 50;
					} else {
						// Calculate progress
						// 0-49
						float progOdometer = score.odometer * 49 / PROFESSIONAL_ODOMETER;
						if(progOdometer > 49) { progOdometer = 49; };
						
						// 0-30 days -> 0-49
						int days = score.daysSinceFirst;
						float progDays = (days * 49) / 30;
						if(progDays > 49) {progDays = 49;};
						
						// average of both, 0-49
						progress = (int)(progOdometer + progDays) / 2;
					}
				}
				
				break;
			// Cap: demoted when the score falls below 8 or the odometer falls below
			// PROFESSIONAL_ODOMETER. Progress is held at 50 while the score is under 9; promotion
			// needs EXPERT_ODOMETER and 32 days.
			case CATEGORY_CAP:
				if(!hasScoreAtLeast8(score) || !reachedProfessionalOdometer(score)){
					setCategory(CATEGORY_BEGINNER);
					progress = 50;
				} else if(!hasHighScore(score)){
					progress = 50;
				} else if (reachedExpertOdometer(score) && hasEnoughDaysForLevel(score)) {
					setCategory(CATEGORY_HELMET);
					progress = 100;
				} else {
					// 50-99
					float progOdometer = (float)(score.odometer - PROFESSIONAL_ODOMETER) * 49 / (EXPERT_ODOMETER - PROFESSIONAL_ODOMETER);
					if(progOdometer > 49) { progOdometer = 49; };
					
					// 30-32 days -> 0-49
					int days = score.daysSinceFirst - 30;
					float progDays = (days * 49) / 2;
					if(progDays > 49) {progDays = 49;};
					
					// 50 + 0-49
					progress = 50 + (int)(progOdometer + progDays) / 2;
				}
				
				break;
			case CATEGORY_HELMET:
			default:
				// Helmet and unknown values: dropped to cap when the score is under 9 or the
				// odometer is under EXPERT_ODOMETER; otherwise progress stays 100.
				if(!hasHighScore(score) || !reachedExpertOdometer(score)){
					setCategory(CATEGORY_CAP);
					progress = 50;
				} else {
					progress = 100;
				}
				
				break;
		}
		
		// Progress gets its own edit session after any category commit above; beginners who miss
		// the score requirement store 0.
		beginEdit();
		editor.putInt(PROGRESS, progress);
		editor.commit();
		
		return score;
	}
	
	/**
	 * Awards at most one new badge per call and returns its code, or 0. Odometer tiers are checked
	 * first and return immediately, so rate badges wait for a later call. Rate badges are cleared
	 * when their condition fails; odometer flags are never cleared here.
	 */
	public int awardBadges(TripScore stats){		
		// Odometer badges
		if(stats.odometer >= 1000){  
			// 1000 km
			this.ensurePrefs(); 
			// Reaching a tier sets every lower tier flag too. A first call at 1200 km returns 1000
			// once and marks 50 through 1000.
			if(!prefs.getBoolean(BADGE_1000_KM, false)){
				this.beginEdit();

				editor.putBoolean(BADGE_50_KM, true);
				editor.putBoolean(BADGE_100_KM, true);
				editor.putBoolean(BADGE_250_KM, true);
				editor.putBoolean(BADGE_500_KM, true);
				editor.putBoolean(BADGE_1000_KM, true);
				
				editor.commit();
				
				return 1000;
			}	
		} else if(stats.odometer >= 500){ 
			// 500 km
			this.ensurePrefs(); 
			if(!prefs.getBoolean(BADGE_500_KM, false)){
				this.beginEdit();

				editor.putBoolean(BADGE_50_KM, true);
				editor.putBoolean(BADGE_100_KM, true);
				editor.putBoolean(BADGE_250_KM, true);
				editor.putBoolean(BADGE_500_KM, true);
				
				editor.commit();
				
				return 500;
			}	
		} else if(stats.odometer >= 250){ 
			// 250 km
			this.ensurePrefs(); 
			if(!prefs.getBoolean(BADGE_250_KM, false)){
				this.beginEdit();
				
				editor.putBoolean(BADGE_50_KM, true);
				editor.putBoolean(BADGE_100_KM, true);
				editor.putBoolean(BADGE_250_KM, true);
				
				editor.commit();
				
				return 250;
			}	
		} else if(stats.odometer >= 100){ 
			// 100 km
			this.ensurePrefs(); 
			if(!prefs.getBoolean(BADGE_100_KM, false)){
				this.beginEdit();
				
				editor.putBoolean(BADGE_50_KM, true);
				editor.putBoolean(BADGE_100_KM, true);
				
				editor.commit();
				
				return 100;
			}	
		} else if(stats.odometer >= 50){ 
			// 50 km
			this.ensurePrefs(); 
			if(!prefs.getBoolean(BADGE_50_KM, false)){
				this.beginEdit();
				
				editor.putBoolean(BADGE_50_KM, true);
				
				editor.commit();
				
				return 50;
			}	
		}
		
		// Counts per 100 km
		float per100Km = stats.odometer / 100;
		int corners =(int)((float)stats.cornerCount / per100Km);
		int acc =(int)((float)stats.accelerationCount / per100Km);
		int limit =(int)((float)stats.speedCount / per100Km);

		// Corner -- at most 2 per 100 km and score of at least 8
		if (stats.odometer >= 100 && stats.getScore() >= 8f && corners <= 2) {

			if (!this.hasCornerBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_CORNER, true);

				editor.commit();

				return 10;
			}
		} else {
			if (this.hasCornerBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_CORNER, false);

				editor.commit();
			}
		}

		// Acceleration -- at most 4 per 100 km and score of at least 8
		if ((stats.odometer >= 100 && stats.getScore() >= 8f && acc <= 4)) {

			if (!this.hasAccelerationBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_ACCELERATION, true);

				editor.commit();

				return 11;
			}
		} else {
			if (this.hasAccelerationBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_ACCELERATION, false);

				editor.commit();
			}
		}
		
		// Economic -- at most 2 speed limit incidents per 100 km and score of at least 9
		if ((stats.odometer >= 100 && stats.getScore() >= 9f && limit <= 2)) {
			if (!this.hasEconomicBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_ECONOMIC, true);

				editor.commit();

				return 12;
			}
		} else {
			if (this.hasEconomicBadge()) {
				this.beginEdit();

				editor.putBoolean(BADGE_ECONOMIC, false);

				editor.commit();
			}
		}


		// Mustang -- at most 1 of each kind per 100 km, score of at least 9 and 600 km
		if (stats.odometer >= 600 && stats.getScore() >= 9f && limit <= 1 && acc <= 1 && corners <= 1) {

			this.ensurePrefs();
			if (!this.prefs.getBoolean(BADGE_MUSTANG, false)) {
				this.beginEdit();

				editor.putBoolean(BADGE_MUSTANG, true);

				editor.commit();

				return 13;
			}
		} else {
			this.ensurePrefs();
			if(this.prefs.getBoolean(BADGE_MUSTANG, false)){
				this.beginEdit();

				editor.putBoolean(BADGE_MUSTANG, false);

				editor.commit();
			}
		}
		
		// Also returned when the call only cleared flags.
		return 0;
	}
}
