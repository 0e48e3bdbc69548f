/*
 * Keeps daily driving statistics in the default SharedPreferences and maintains the related
 * position, score, incident, contact and timeline databases. Reads go through initPrefs or
 * openEditor, which load prefs once; each setter takes a fresh editor from openEditor and commits
 * at once. Two capped vote counters record which location source worked, and getLocationProvider
 * weighs them with SDK level, a user setting and registration state. resetDailyDataIfNeeded drives
 * the once-a-day rollover: registered users get a plain wipe, while others get queued uploads,
 * trimming of old stored days, an archived score and zeroed stats, and then the reset time is
 * stamped.
 */
package app.score;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import app.badge.AppPreferences;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;
import driving.events.storage.IncidentDatabase;
import app.location.activity.store.PositionDatabase;
import app.location.activity.store.ScoreDatabase;
import app.update.UploadTask;
import app.challenge.WorkScheduler;
import app.server.request.ScoreUpdateRequest;
import app.server.request.ServerRequest;
import app.server.request.TripReportRequest;

import com.prinovia.trekken.network.challenge.service.UploadGCMChallengeService;

import shared.util.codec.TransportModeCodec;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

public class StatsPreferences {
    /**
     * Replaced by every openEditor call; code must call openEditor before using it and commit
     * right after, so no edit is left on a stale editor.
     */
    public SharedPreferences.Editor prefsEditor = null;
    /**
     * Loaded lazily by initPrefs and then reused for the life of this object.
     */
    public SharedPreferences prefs = null;
    public Context context;

    public StatsPreferences(Context context) {
        this.context = context;
    }

    public final void clearPositions() {
        // The finally block closes the underlying handle even when deleteAll throws, so a failed
        // delete does not leave the database open.
        PositionDatabase positionDatabase = new PositionDatabase(this.context);
        positionDatabase.open();
        try {
            positionDatabase.deleteAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            positionDatabase.database.close();
        }
    }

    public void resetStats() {
        this.openEditor();
        // Zeroes every running total for a new day; the start time is set to now rather than zero,
        // and the GPS signal ratio to 1.0, the same default getGpsSignalRatio returns.
        prefsEditor.putFloat("pref_key_odometer", (float) 0.00);
        Date today = new Date();
        prefsEditor.putLong("pref_key_start_time", today.getTime());
        prefsEditor.putLong("pref_key_stop_time", 0);
        prefsEditor.putLong("pref_key_run_time", 0);
        prefsEditor.putLong("pref_key_speed_blue", 0);
        prefsEditor.putLong("pref_key_speed_green", 0);
        prefsEditor.putLong("pref_key_speed_yellow", 0);
        prefsEditor.putLong("pref_key_speed_red", 0);
        prefsEditor.putLong("pref_key_speed_city_blue", 0);
        prefsEditor.putLong("pref_key_speed_city_green", 0);
        prefsEditor.putLong("pref_key_speed_city_yellow", 0);
        prefsEditor.putLong("pref_key_speed_city_red", 0);
        prefsEditor.putLong("pref_key_period_afternoon", 0);
        prefsEditor.putLong("pref_key_period_dawn", 0);
        prefsEditor.putLong("pref_key_period_morning", 0);
        prefsEditor.putLong("pref_key_period_night", 0);
        prefsEditor.putFloat("pref_key_max_speed", (float) 0.00);
        prefsEditor.putInt("path", 0);
        prefsEditor.putFloat("altitude", (float) 0.00);
        prefsEditor.putFloat("pref_key_latitude", (float) 0.00);
        prefsEditor.putFloat("pref_key_longitude", (float) 0.00);
        prefsEditor.putFloat("pref_key_accuracy", (float) 0.00);
        prefsEditor.putFloat("last_odometer", (float) 0.00);
        prefsEditor.putLong("pref_key_time", 0);
        prefsEditor.putFloat("pref_key_gps_signal_ratio", (float) 1.00);
        // commit writes synchronously, so reads right after this call see the zeroed values.
        prefsEditor.commit();
    }

    public final void saveDailyScore() {
        TripScore tripScore = new TripScore(this.context);
        tripScore.yesterday = true;
        tripScore.loadCurrentTrip();
        SimpleDateFormat dateFormatPathReport = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        // Subtracting one gives day 0 on the 1st of a month; GregorianCalendar is lenient by
        // default, so day 0 rolls back to the last day of the previous month, e.g. 1 March becomes
        // 28 or 29 February.
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        // Hour and minute are 0, so newDate is yesterday's local midnight; its millis become the
        // row's time and tripDate its formatted label.
        GregorianCalendar date = new GregorianCalendar(year, month, dayOfMonth, 0, 0);
        Date newDate = date.getTime();
        String tripDate = dateFormatPathReport.format(newDate);

        ScoreDatabase scoreDatabase = new ScoreDatabase(this.context);
        scoreDatabase.openWritable();
        try {
            scoreDatabase.insertScore(newDate.getTime(), tripDate,
                    tripScore.getScore(),
                    tripScore.weightedAvg,
                    tripScore.rawScore,
                    tripScore.timeBlue,
                    tripScore.timeGreen,
                    tripScore.timeYellow,
                    tripScore.timeRed,
                    tripScore.speedScoreTimeBlue,
                    tripScore.speedScoreTimeGreen,
                    tripScore.speedScoreTimeYellow,
                    tripScore.speedScoreTimeRed,
                    tripScore.periodMorningTime,
                    tripScore.periodAfternoonTime,
                    tripScore.periodNightTime,
                    tripScore.periodDawnTime,
                    tripScore.odometer,
                    tripScore.maxSpeed,
                    tripScore.getAverageSpeed(),
                    tripScore.cornerCount,
                    tripScore.accelerationCount,
                    tripScore.speedCount,
                    tripScore.useWhileDrivingCount);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the handle is released whether or not the insert fails.
            scoreDatabase.database.close();
        }
    }

    public void setBatteryLow(boolean batteryLow) {
        this.openEditor();
        prefsEditor.putBoolean("battery_low", batteryLow);
        prefsEditor.commit();
    }

    public void setSaveState(boolean saveState) {
        this.openEditor();
        prefsEditor.putBoolean("save_state", saveState);
        prefsEditor.commit();
    }

    /**
     * Decrements the matching counter but stops at zero, so counts never go negative; provider
     * strings other than GPS and FUSED_LOCATION are ignored.
     */
    public void removeLocationProvider(String provider) {
        int counter;
        int minCount = 0;
        if (provider.equals("GPS")) {
            counter = getGpsCount();
            if (counter != minCount) {
                setGpsCount(--counter);
            }
        } else if (provider.equals("FUSED_LOCATION")) {
            counter = getFusedCount();
            if (counter != minCount) {
                setFusedCount(--counter);
            }
        }
    }

    public float getAccuracy() {
        this.initPrefs();
        return prefs.getFloat("pref_key_accuracy", (float) 0.00);
    }

    public float getLatitude() {
        this.initPrefs();
        return prefs.getFloat("pref_key_latitude", (float) 0.00);
    }

    public float getLongitude() {
        this.initPrefs();
        return prefs.getFloat("pref_key_longitude", (float) 0.00);
    }

    public long getLastLocationTime() {
        this.initPrefs();
        return prefs.getLong("pref_key_time", 0);
    }

    /**
     * Rules are checked in a fixed order: SDK above 26 returns GPS; otherwise a non-zero user
     * setting wins (1 for GPS, anything else fused); then unregistered car monitoring on SDK 22 or
     * lower forces fused; then the vote counters; and last the stored preference.
     */
    public String getLocationProvider() {

        String provider = "GPS";
        final int API_VERSION = Build.VERSION.SDK_INT;
        if (API_VERSION > 26)
            return "GPS";
        AppPreferences apPrefs = new AppPreferences(context);
        if (getLocationProviderSetting() != 0) {
            if (getLocationProviderSetting() == 1)
                return "GPS";
            return "FUSED_LOCATION";
        }
        boolean monitorCar = apPrefs.isActiveSensibility();
        // Registered means the register code is non-empty.
        boolean registered = apPrefs.getRegisterCode().equals("") == false;

        if (monitorCar && !registered && Build.VERSION.SDK_INT <= 22) {
            return "FUSED_LOCATION";
        }

        int gpsCount = getGpsCount();
        int fusedCount =  getFusedCount();

        // The counters vote only once either exceeds 10; the larger wins and a tie goes to fused,
        // e.g. GPS 12 and fused 12 give FUSED_LOCATION, while 8 and 9 give no vote.
        if ( gpsCount >10 || fusedCount >10) {
            if (gpsCount > fusedCount)
                provider = "GPS";
            else
                provider = "FUSED_LOCATION";
        } else {
            provider = null;
        }
        // The vote is returned only on SDK 22 or lower; on 23 to 26 it is computed but the stored
        // preference decides.
        if (provider != null && Build.VERSION.SDK_INT <= 22) {
            return provider;
        }
        this.initPrefs();
        // The fallback default differs by SDK: fused up to 22, GPS above.
        if (Build.VERSION.SDK_INT <= 22)
            return prefs.getString("pref_key_location_provider", "FUSED_LOCATION");
        else
            return prefs.getString("pref_key_location_provider", "GPS");
    }

    public final int getFusedCount() {
        // openEditor loads prefs if needed before the read.
        this.openEditor();
        return prefs.getInt("pref_key_location_provider_fused", 0);
    }

    public final int getGpsCount() {
        this.openEditor();
        return prefs.getInt("pref_key_location_provider_gps", 0);
    }

    public int getLocationProviderSetting() {
        this.openEditor();
        // The setting is stored as a string; Integer.valueOf throws NumberFormatException if it is
        // not a whole number, and the default 0 makes getLocationProvider fall through to its
        // other rules.
        return Integer.valueOf(prefs.getString("pref_key_location_provider_set", "0"));
    }

    public float getOdometer() {
        this.initPrefs();
        return prefs.getFloat("pref_key_odometer", (float) 0.00);
    }

    public int getPath() {
        this.initPrefs();
        return prefs.getInt("path", 0);
    }

    public long getSpeedCityBlue() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_city_blue", 0);
    }

    public long getSpeedCityGreen() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_city_green", 0);
    }

    public long getSpeedCityRed() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_city_red", 0);
    }

    public long getSpeedCityYellow() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_city_yellow", 0);
    }


    public long getSpeedBlue() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_blue", 0);
    }

    public long getSpeedGreen() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_green", 0);
    }

    public long getSpeedRed() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_red", 0);
    }

    public long getSpeedYellow() {
        this.initPrefs();
        return prefs.getLong("pref_key_speed_yellow", 0);
    }

    /**
     * Loads prefs on first use, then puts a new editor into prefsEditor; anything left uncommitted
     * on the previous editor is lost.
     */
    public void openEditor() {
        if (this.prefs == null)
            this.initPrefs();
        this.prefsEditor = this.prefs.edit();
    }

    public void initPrefs() {
        if (this.prefs == null)
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void resetRoute() {
        ContactDao contactDao = new ContactDao(this.context);
        contactDao.openWritable();
        try {
            contactDao.updateStaleScores(0.0F, 0.0F);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            contactDao.database.close();
        }
    }

    public final void resetChallengeNotifications() {
        AppPreferences apPrefs = new AppPreferences(this.context);
        apPrefs.ensureEditor();
        // Each key is written and committed through its own ensureEditor call, so the two resets
        // are persisted separately.
        apPrefs.editor.putLong("pref_challenge_daily_notification_sent_at", 0);
        apPrefs.editor.commit();
        apPrefs.ensureEditor();
        apPrefs.editor.putInt("pref_challenge_daily_notification_sent", 0);
        apPrefs.editor.commit();
        // Reset timeline
        TimelineDb timelineDb = new TimelineDb(this.context);
        timelineDb.open();
        Date now =  new Date(System.currentTimeMillis());
        try {
            // A week in milliseconds is 604,800,000, which fits in an int, so the int
            // multiplication does not overflow before it is widened to long.
            Date aWeekAgo  = new Date(now.getTime() - (1000 * 60 * 60 * 24 * 7));
            // Delete timeline older than a week
            timelineDb.deleteOldPositions(aWeekAgo.getTime());
        } catch (SQLException sql) {
            sql.printStackTrace();
        } finally {
            // Both the helper and its database handle are closed, in that order, even when the
            // delete throws.
            timelineDb.close();
            timelineDb.database.close();
        }
    }

    public final void clearIncidents() {
        // Clear incidents
        IncidentDatabase incidentDatabase = new IncidentDatabase(this.context);
        incidentDatabase.openWritable();
        try {
            incidentDatabase.deleteAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            incidentDatabase.database.close();
        }
    }

    public void setLastRecognition(TransportMode mode) {
        // The mode is stored as its codec string, so readers must decode it with the same codec.
        String transport = TransportModeCodec.encode(mode);
        this.openEditor();
        prefsEditor.putString("last_recognition_1", transport);
        prefsEditor.commit();
    }

    public final void setGpsCount(int count) {
        this.openEditor();
        prefsEditor.putInt("pref_key_location_provider_gps", count);
        prefsEditor.commit();
    }

    public final void setFusedCount(int count) {
        this.openEditor();
        prefsEditor.putInt("pref_key_location_provider_fused", count);
        prefsEditor.commit();
    }

    /**
     * Integer halving makes room under the cap while keeping the counters' ratio roughly, e.g. GPS
     * 101 and fused 40 become 50 and 20.
     */
    public final void halveCounters() {
        setGpsCount(getGpsCount() /2);
        setFusedCount(getFusedCount() /2);
    }

    public float getGpsSignalRatio() {
        this.initPrefs();
        return prefs.getFloat("pref_key_gps_signal_ratio", (float) 1.00);
    }

    /**
     * A counter grows to at most 101: at 100 an add still increments, while at 101 the add halves
     * both counters instead of counting itself.
     */
    public void addLocationProvider(String provider) {
        int counter;
        if (provider.equals("GPS")) {
            counter = getGpsCount();
            if (counter <= 100) {
                setGpsCount(++counter);
            } else {
                this.halveCounters();
            }
        }
        else if (provider.equals("FUSED_LOCATION")) {
            counter = getFusedCount();
            if (counter <= 100) {
                setFusedCount(++counter);
            } else {
                this.halveCounters();
            }
        }
    }

    /**
     * Returns the other source; any value other than GPS, including unknown strings, maps to GPS.
     */
    public String changeLocationProvider(String provider) {


        if (provider.equals("GPS"))
            return "FUSED_LOCATION";
        else
            return "GPS";
    }

    public final void removeScoreForDate(Calendar date) {
        ScoreDatabase scoreDatabase = new ScoreDatabase(this.context);
        scoreDatabase.openWritable();
        try {
            scoreDatabase.deleteByDay(date);
        } catch (SQLException e) {
            String msg = " Failed to remove score for date"+date.toString();
            e.printStackTrace();
        } finally {
            scoreDatabase.database.close();
        }
    }

    public final void removePositionsForDate(Calendar date) {
        PositionDatabase positionDatabase = new PositionDatabase(this.context);
        positionDatabase.open();
        try {
            positionDatabase.deleteByDay(date);
        } catch (SQLException e) {
            String msg = " Failed to remove positions for date "+date.toString();
            e.printStackTrace();
        } finally {
            positionDatabase.database.close();
        }
    }

    // Score out of 10, weighted by the time spent in each speed band
    public static float computeScore(long timeBlue, long timeGreen, long timeYellow, long timeRed ) {
        long elapsedTime = timeBlue + timeGreen + timeYellow + timeRed;
        // With no time in any band the score stays 0, avoiding the NaN that 0.0 / 0 would give.
        float score = 0;
        // Blue counts at 0.9, green at 1, yellow at -0.5 and red at -1, so the result spans -10 to
        // 10; e.g. green 60, yellow 20, red 20 gives (60 - 10 - 20) / 100 * 10 = 3.0.
        if (elapsedTime > 0 )
            score = (float) ((timeBlue * 0.9 + timeGreen  - timeYellow * 0.5 - timeRed) / elapsedTime *10);
        return score;
    }

    public void resetDailyDataIfNeeded() {
        // Load today time
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // today is local midnight; any stamp before it belongs to an earlier day.
        GregorianCalendar today = new GregorianCalendar(year, month, dayOfMonth, 0, 0);
        Date todayDate = today.getTime();

        this.initPrefs();
        // Load last time it was reset
        long lastReset = this.prefs.getLong("pref_key_time_reset", 0);
        Date lastResetDate = new Date(lastReset);

        // If last reset was before today, continue
        if (! lastResetDate.before(todayDate))
            return;

        // If a location fix already arrived today, the day's data is kept and only the reset stamp
        // below is updated.
        long lastRunTime = this.getLastLocationTime();
        Date lastRunDate = new Date(lastRunTime);
        // If the last run was before today, reset the daily data
        if (lastRunDate.before(todayDate)) {
            AppPreferences appPreferences  = new AppPreferences(this.context);
            // Registered users get a plain wipe of incidents, positions and stats, with no
            // archived score or uploads.
            if (appPreferences.hasRegisterCode()) {
                clearIncidents();
                clearPositions();
                resetStats();
            } else {
                if (!appPreferences.getChallengeToken().equals("")) {
                    ServerRequest tripReport = null;
                    try {
                        // Both request bodies are built here, before the stats are zeroed further
                        // down.
                        tripReport = new TripReportRequest(this.context);
                        UploadTask.insertRecord(this.context, TripReportRequest.class.toString(), tripReport.getBody(), 2);
                        if (!appPreferences.getCipaToken().equals("")) {
                            ServerRequest scoreRequest = new ScoreUpdateRequest(this.context);
                            UploadTask.insertRecord(this.context, ScoreUpdateRequest.class.toString(), scoreRequest.getBody(), 4);
                        }
                        // Upload work is scheduled only after the records are inserted; a
                        // JSONException or SQLException skips the rest of this block, but the
                        // rollover below still runs.
                        WorkScheduler.enqueueWork(this.context, UploadGCMChallengeService.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // CHECK if need to roll back
                ScoreDatabase scoreDatabase = new ScoreDatabase(this.context);
                scoreDatabase.openReadable();
                try {
                    Cursor cursor = scoreDatabase.queryAll();
                    if (cursor.getCount() > 7 * 6) { // more than 42 stored scores
                        // The last row the cursor holds supplies the date whose incidents,
                        // positions and score are deleted, so at most one stored day is trimmed
                        // per rollover.
                        cursor.moveToLast();
                        long time = cursor.getLong(cursor.getColumnIndexOrThrow("time")); // calendar time
                        Calendar yesterday = Calendar.getInstance();
                        yesterday.setTimeInMillis(time);
                        removeIncidentsForDate(yesterday);
                        removePositionsForDate(yesterday);
                        removeScoreForDate(yesterday);
                        String msg = " Reset all data of date "+yesterday.toString();
                    }
                    cursor.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    scoreDatabase.close();
                    scoreDatabase.database.close();
                    // This runs in finally, so a failed query does not stop the rollover; the
                    // odometer is read before resetStats zeroes it, and only days with more than 1
                    // on it are archived.
                    if (getOdometer() > 1)
                        saveDailyScore();
                    resetStats();
                    // Challenge users also get route scores zeroed, notification state reset and
                    // timeline entries older than a week removed.
                    if (!appPreferences.getChallengeToken().equals("")) {
                        resetRoute();
                        resetChallengeNotifications();
                    }
                }
            }
        }

        // The stamp is written even when the last fix was today, so later calls that day return at
        // the early check.
        this.openEditor();
        this.prefsEditor.putLong("pref_key_time_reset", System.currentTimeMillis());
        this.prefsEditor.commit();
    }

    /**
     * Same open, delete and close-in-finally pattern as the other removals, keyed by the given
     * date.
     */
    public final void removeIncidentsForDate(Calendar date) {
        IncidentDatabase incidentDatabase = new IncidentDatabase(this.context);
        incidentDatabase.openWritable();
        try {
            incidentDatabase.deleteByDate(date);
        } catch (SQLException e) {
            String msg = " Failed to remove incidents for date"+date.toString();
            e.printStackTrace();
        } finally {
            incidentDatabase.database.close();
        }
    }

}
