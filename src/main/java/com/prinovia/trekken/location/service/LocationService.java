/*
 * Runs a foreground Android service that receives location fixes by broadcast and turns them into
 * trip statistics, driving-incident records and speed alerts, and stops itself when a trip ends or
 * GPS fails. onStartCommand restores saved totals through loadState, starts the fused or GPS
 * provider, registers four broadcast receivers and starts a 90 s watchdog. Each fix then flows
 * through handleLocation, which checks speed sanity and accuracy, updates the rolling speed
 * averages, feeds IncidentsService, and adds to odometer, time and colour bins. Running totals
 * live in static fields; saveState writes most of them to StatsPreferences and loadState reads
 * them back.
 */
package com.prinovia.trekken.location.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.GeomagneticField;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.SparseArray;
import android.widget.Toast;

import app.badge.AppPreferences;
import app.contacts.db.ContactDao;
import model.CustomerDao;
import model.TaskDatabase;
import app.incident.AccelerationIncident;
import app.incident.CornerIncident;
import app.update.UploadTask;
import app.server.request.IncidentRequest;
import app.server.request.NearbyRequest;
import app.server.request.ServerRequest;
import app.notification.IncidentTask;
import app.notification.IncidentVoiceAlert;
import app.notification.TaskNotifier;
import app.notification.TripNotifier;
import app.score.RollingAverage;
import app.score.StatsPreferences;
import app.tracking.geo.speedlimit.StopDatabase;
import app.location.activity.store2.SpeedChecker;
import app.location.activity.store2.SpeedDao;
import app.location.activity.store2.SpeedRecord;
import app.location.activity.store2.SpeedResult;
import app.rtree.BoundingBox;
import app.rtree.RTree;
import app.location.provider.FusedLocationManager;
import app.location.provider.GpsLocationManager;
import shared.util.codec.TransportModeCodec;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.widget.WidgetProvider;
import com.prinovia.trekken.incidents.service.IncidentsService;
import com.prinovia.trekken.network.business.service.UpdateDataService;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;

/**
 * Implements GpsStatus.Listener so that startGpsStatus can register the service itself for
 * satellite updates while fixes are weak or the vehicle stands still. onGpsStatusChanged then
 * decides whether to give up on GPS.
 */
public class LocationService extends Service implements GpsStatus.Listener
{
	//Instance of Trip Statistics
	public StatsPreferences stats;

	//Speed Thresholds
	public float cityAlertSpeed = 20.0F; //Speed Alert city
	/**
	 * Uses m/s like the two alert speeds. The non-registered speed check in handleLocation runs
	 * only above this value, which equals 46.8 km/h.
	 */
	public float minAlertSpeed = 13.0F; //Minimum speed to check speed alerts
	/**
	 * onCreate replaces both alert defaults with preference values given in km/h and divided by
	 * 3.6. A road setting of 120 therefore becomes 33.3 m/s.
	 */
	public float roadAlertSpeed = 30.0F; //Speed Alert road

	//Last speed recorded alert
	public long lastSpeedAlertTime = 0L;
	/**
	 * Fix time of the last non-registered speed check. handleLocation spaces those checks more
	 * than 15 s apart.
	 */
	public long lastSpeedCheckTime = 0L;
	/**
	 * showLightsReminder sets this on every call, even outside its daytime window, so the reminder
	 * is offered at most once per service instance.
	 */
	public boolean lightsReminderShown = false;
	/**
	 * updateAreaType recomputes this from the long speed average. It is also sent with trip
	 * events, passed to incident classification and used for colour binning, and "highway" turns
	 * off acceleration and corner incidents.
	 */
	public String areaType = "city"; //holds type of area, city, road, highway
	public boolean networkWifi = false;
	public boolean networkCharging = false;
	public boolean networkConnected = false;  //Holds state of network connection
	public boolean registered = false;  //Holds if device has a register code
	public boolean checkMaxSpeed = false;
	public String driverCpf = "";
	public boolean batteryOption = false;
	public boolean challenge = false;  //Holds if a challenge token is set
	public boolean cipaChallenge = false;
	public boolean sensibility = false;
	public boolean sendDebugData = false;
	public boolean useLocalClock = false; //Holds if GPS or LOCAL clock is to be used
	/**
	 * Becomes "SOn" in onCreate when notifications are enabled for a non-registered device.
	 * sendIncident passes it, together with phoneComment, into every IncidentRequest.
	 */
	public String soundComment = "SOff"; //Used to send as comment for incidents
	public String phoneComment = ""; //Used to send as comment for incidents
	public String companyName = "";
	public String countryCode = "55"; //holds challenge country code

	public boolean notificationsEnabled = true;
	public float angularSpeed = 0.0F;
	public float lastAngularSpeed = 0.0F;
	public float centripetalAcceleration = 0.0F;
	public String vehicleType = "";
	public IncidentVoiceAlert incidentAlert = null;

	public boolean ignoreUseWhileDriving = false;
	/**
	 * Returned from onBind. Clients in the same process use LocationBinder.getService to reach
	 * this instance and its public fields directly.
	 */
	public final IBinder binder = new LocationBinder();
	public long lastLocationTime = 0L;
	public Location lastLocation = null;
	/**
	 * Set only in the connected, registered path. While it is null the next connected fix is sent
	 * at once; after that, sends need a speed and more than 30 s of wall-clock time since this
	 * fix.
	 */
	public Location lastTripLocation = null;  //last position sent to the trip monitor
	/**
	 * True while the 3-sample short speed average exceeds 4 m/s. It is recomputed on every fix
	 * before the accuracy branch, so rejected fixes update it too.
	 */
	public boolean driving = false; //holds if user is driving
	public GeomagneticField geomagneticField = null;

	//STATICS
	public static long cityTime;
	/**
	 * Hold elapsed seconds per binned fix by area type, city against road or highway. Unlike most
	 * totals here, saveState and loadState do not persist these two.
	 */
	public static long nonCityTime;
	public static boolean isActive;  //Holds if LocationService is active
	/**
	 * When set, the next fix makes handleLocation save and stop, and the delayed unauthorised-use
	 * alert in screenReceiver is skipped.
	 */
	public static boolean isClosing;  //Holds if LocationService is closing
	/**
	 * Consumed by the first connected, registered fix. That fix records category 1040 (turned-on)
	 * or 1047 (start-service) at its own position and clears the flag; onStartCommand sets
	 * pendingStartEvent.
	 */
	public static boolean pendingTurnedOnEvent;
	public static boolean pendingStartEvent;
	/**
	 * While true, unlocking the screen during driving raises no unauthorised-use incident.
	 * onDestroy clears it.
	 */
	public static boolean alertsSuppressed;
	/**
	 * Set to -1 while inactive and to 0 after a start or a GPS failure. Accepted fixes give 50 to
	 * 100, and rejected fixes give lower values, both computed in handleLocation.
	 */
	public static int gpsStatus = -1; //Holds GPS status based on accuracy
	public static long lastIncidentTime;
	/**
	 * Accuracy radius in metres; fixes above it take the rejected path in handleLocation.
	 * onStartCommand raises it to 30 for registered devices with the weak-signal preference, and
	 * being static the change lasts for the whole process.
	 */
	public static long maxAccuracy = 20L;   //Maximum accepted accuracy
	/**
	 * Speed colour limits in m/s, replaced in onCreate from km/h preferences. The defaults equal
	 * 20, 50, 80 and 80 km/h divided by 3.6.
	 */
	public static float blueSpeedLimit = 5.5555553F;
	public static float greenSpeedLimit = 13.888889F;
	public static float yellowSpeedLimit = 22.222221F;
	public static float redSpeedLimit = 22.222221F;
	/**
	 * Both hold milliseconds, while the colour bins hold seconds. A gap over 180 s between moved
	 * fixes goes to stopTime, a shorter gap goes to runTime, and the stationary branch adds its
	 * gaps to stopTime as well.
	 */
	public static long stopTime;
	public static long runTime;
	/**
	 * Metres. handleLocation adds only hops shorter than 1000 m between moved fixes.
	 */
	public static float odometer; //Holds total odometer
	public static float maxSpeed; //Holds Max Speed
	/**
	 * Seconds in each colour band, binned against the blue, green, yellow and red limits for every
	 * moved fix that is 1 to 9 s after the previous one.
	 */
	public static long speedGreenTime; //Speed Spectogram values for time
	public static long speedYellowTime;
	public static long speedRedTime;
	public static long speedBlueTime;
	/**
	 * A fix counts as good when its accuracy is at most 10 m. Every other fix counts as poor,
	 * including one without accuracy. saveState turns the good share into a provider preference.
	 */
	public static double goodSignalCount;    //Counts positions with good GPS signal
	public static double poorSignalCount;    //Counts positions with poor GPS signal

	/**
	 * A second colour spectrum whose rules depend on registration, area type and steadiness.
	 * saveState scores it with blue 0.7, green 1, yellow -0.5 and red -1.
	 */
	public static long cityGreenTime;
	public static long cityYellowTime;
	public static long cityRedTime;
	public static long cityBlueTime;
	/**
	 * Milliseconds added in 30 s steps by updatePeriods, which does this only for non-registered
	 * devices while driving.
	 */
	public static long morningTime;
	public static long afternoonTime;
	public static long nightTime;
	public static long dawnTime;

	/**
	 * Updated only when the connected, registered path sends a trip event.
	 */
	public static double lastLatitude;
	public static double lastLongitude;

	/**
	 * Path number stamped on trip events and incidents. saveState increments the stored path
	 * unless keepPath is set, then copies the stored value back here.
	 */
	public static int currentPath;
	/**
	 * Holds whether GPS was enabled at the last updateSettingFlag call. It is sent with every trip
	 * event.
	 */
	public static boolean settingFlag = true;

	/**
	 * Id of the foreground notification that onCreate posts through startForeground.
	 */
	public int notificationId = 129403;
	public TripNotifier notifier;
	public long lastUnauthorizedUseTime;
	/**
	 * Created only in the start branch of onStartCommand. onDestroy treats null as proof that no
	 * receivers were registered and no wake lock was taken.
	 */
	public Handler handler;

	public GpsLocationManager gpsLocationManager;
	public FusedLocationManager fusedLocationManager;
	/**
	 * The value "FUSED_LOCATION" selects FusedLocationManager at start and on destroy; any other
	 * value selects GpsLocationManager. activeProvider is what updateProvider obtains after a GPS
	 * failure, and it is what saveState persists.
	 */
	public String locationProvider;
	public String activeProvider;

	/**
	 * Milliseconds without driving before a stationary stop ends the service. The first driving
	 * fix multiplies it by 4, to 360000, and stopDelayExtended makes sure this happens only once.
	 */
	public long stopDelay = 90000L;
	/**
	 * Wall-clock-compared start of the non-registered daily reset interval. It is seeded from the
	 * first fix time.
	 */
	public long lastDailyCheck = 0L;

	public boolean incidentsStarted = false;
	public long lastStopSaveTime = 0L;
	public long lastDrivingTime = 0L;
	/**
	 * Fix time of the first rejected fix in a run of rejected ones. Any accepted fix resets it to
	 * 0, and a run longer than 90 s can stop the service.
	 */
	public long weakSignalStart = 0L;
	public long lastBearingTime = 0L;
	public long lastBearingSampleTime = 0L;
	/**
	 * Compared with new bearings in whole degrees to decide whether IncidentsService enters steady
	 * mode.
	 */
	public float currentBearing = -1.0F;	//Holds Current Bearing
	public float lastBearing = -1.0F;  //Holds last Bearing
	public float maxCentripetal = 0.0F; //Holds Centripetal Acceleration
	public double cornerLatitude = 0.0; //Holds Latitude of Centripetal acceleration
	public double cornerLongitude = 0.0; //Holds Longitude of Centripetal acceleration
	public float cornerSpeed = 0.0F; //Holds Speed of Centripetal acceleration
	/**
	 * Becomes -1 after a fix without speed, which keeps the acceleration sample (it needs
	 * lastSpeed of at least 8) off for the next fix.
	 */
	public float lastSpeed = -1.0F; //Holds Last speed used for acceleration
	public float acceleration = 0.0F; //Holds Current Calculated Acceleration
	/**
	 * Signed peak acceleration in m/s² since the last evaluation. A positive peak becomes an
	 * acceleration incident and a negative one a brake incident, and the peak is reset to 0 after
	 * each evaluation.
	 */
	public float maxAcceleration = 0.0F; //Holds Acceleration
	public float accelerationSpeed = 0.0F; //Holds Speed Acceleration
	public long lastSpeedTime = 0L; //Holds Time variable of acceleration
	public long lastCornerTime = 0L; //Holds Time variable of Corner detection
	public long lastAccelerationTime = 0L; //Holds Time of last Linear Acceleration

	public float previousSpeed = 0.0F; //Holds Last Speed variable
	/**
	 * Counts down once per connected fix of a registered device. An upload starts when it reaches
	 * 0, and the counter is then reset to 15.
	 */
	public int uploadCounter = 30; //Holds counter for uploads
	public long lastGpsErrorTime = 0L;  //Holds the last time of the GPS error report
	public long lastWeakReportTime = 0L;  //Holds the last time of the weak GPS report

	public long lastGpsUpdate = 0L;  //Holds last time for GPS update
	public boolean checkPending = false;
	/**
	 * Lets the stop lookup run once per stationary spell: the lookup clears it, and any driving
	 * fix sets it again.
	 */
	public boolean checkStops = true;
	public boolean stopDelayExtended = false;

	/**
	 * Set to 1 when a speed alert limit is exceeded and to -1 when a check found no excess;
	 * otherwise it holds the status returned by SpeedChecker.
	 */
	public int speedLimitStatus = 0;  //Holds last status of speed alert limit
	/**
	 * 0 blue, 1 green, 2 yellow, 3 red, as set by the binning in handleLocation. It is sent with
	 * every trip event.
	 */
	public int speedColor = 1;  //Holds last status of speed colors

	public long lastPeriodTime = 0L;  //Holds last Time for time incrementation
	public long lastRankingTime = 0L;  //Holds last time for ranking check
	public int lastRankingPosition = 0;  //Holds last ranking position

	public long lastSmsCheckTime = 0L;  //Holds last time for SMS distance check
	public long lastSmsLoadTime = 0L;  //Holds last time the SMS position was loaded
	/**
	 * Customer position loaded by handleSmsPosition. It is cleared after the arrival message is
	 * sent.
	 */
	public Location smsTarget = null;  //Holds position of the SMS destination

	public int restartCount = 0;

	/**
	 * Wall-clock time of the last status event that had satellites in fix. startGpsStatus resets
	 * it, so the 120 s no-fix limit counts from when listening begins.
	 */
	public long lastFixTime = 0L; //Holds the last time of a gps fix
	public boolean gpsStatusListening = false;  //Holds the state of GPS Satellite Status Listener

	/**
	 * Standard deviation, in m/s, of the short speed window, as computed by computeSteadiness.
	 */
	public float steadySpeed = 0.0F; //Holds Current Calculated Steady Speed
	public float lastSteadySpeed = 0.0F; //Holds Last Calculated Steady Speed
	public long lastNetworkCheck = 0L;
	public PowerManager powerManager;
	/**
	 * Partial wake lock acquired in the start branch of onStartCommand and released at the end of
	 * onDestroy. onDestroy gets there only when handler exists, so each acquire has one release.
	 */
	public PowerManager.WakeLock wakeLock;

	/**
	 * Built only for challenge devices in onStartCommand. Every use in handleLocation is guarded
	 * by the challenge flag.
	 */
	public SpeedChecker speedChecker;  //Holds R-Tree for Speed Limits
	/**
	 * Created in onStartCommand: the short average holds 3 samples, the long one 150 for a
	 * challenge or 50 otherwise, and the heading average 1. A fix without speed adds 0 to both
	 * speed averages.
	 */
	public RollingAverage shortSpeedAverage;
	public RollingAverage longSpeedAverage;
	public RollingAverage headingAverage;
	public boolean batteryLow = false;
	/**
	 * onLowMemory and onTrimMemory set this around saveState, so saving under memory pressure does
	 * not start a new path number.
	 */
	private boolean keepPath = false; //Holds if a state save keeps the current path

	//Stops the service when no GPS update arrived in time
	public Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			long currentTimeMillis = System.currentTimeMillis();
			// lastGpsUpdate holds the fix time written by handleLocation and is compared here with
			// wall-clock time. While the gap is at most 90 s and the service is not closing, the
			// check is simply repeated 90 s later.
			if (currentTimeMillis - LocationService.this.lastGpsUpdate <= 90000L && !LocationService.isClosing) {
				LocationService.this.handler.postDelayed(LocationService.this.watchdog, 90000L);
			} else {
				// No update for more than 90 s, or closing: GPS is marked as failed, the provider
				// is rotated, state is saved and the service stops. saveState with a null
				// lastLocation only advances the path.
				LocationService.gpsStatus = 0;
				if (LocationService.this.registered) {
					LocationService.this.notifier.saveChallengeEvent("gps-noUpdate",
							LocationService.this.getString(R.string.message_location_report_gps_no_update),
							System.currentTimeMillis());
				}
				LocationService.this.updateProvider();
				LocationService.this.stats.setSaveState(true);
				LocationService.this.saveState(LocationService.this.lastLocation);
				LocationService.this.stopIncidents();
				LocationService.this.stopForeground(true);
				LocationService.this.stopSelf();
			}
		}
	};

	/**
	 * Binding is local only; the returned LocationBinder exposes this instance.
	 */
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Saves the last position without advancing the path. If no fix was seen yet, nothing is
	 * saved.
	 */
	public void onLowMemory()
	{
		if (this.lastLocation != null) {
			this.keepPath = true;
			saveState(this.lastLocation);
			this.keepPath = false;
		}
		// batteryOption is read only for registered devices in onCreate, so only those devices log
		// the low-memory event.
		if (this.batteryOption)
			this.notifier.saveChallengeEvent("low-memory", getString(R.string.message_location_report_low_memory), System.currentTimeMillis());

		super.onLowMemory();
	}

	public void onTrimMemory(int level)
	{
		if (this.lastLocation != null) {
			this.keepPath = true;
			saveState(this.lastLocation);
			this.keepPath = false;
		}
		super.onTrimMemory(level);
	}

	/**
	 * Reads preferences once per instance. Colour limits and alert speeds are converted from km/h
	 * to m/s, so the default city alert of 80 km/h becomes 22.2 m/s. Registered devices take the
	 * battery option and CPF; other devices take challenge, company, country, sensitivity, debug
	 * and comment settings. The method ends by moving to the foreground with notification 129403.
	 */
	public void onCreate()
	{
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		this.stats = new StatsPreferences(getApplicationContext());
		this.powerManager = ((PowerManager)getSystemService(Context.POWER_SERVICE));
		this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.prinovia.trekken:geoservice_lock");
		blueSpeedLimit = (float)(appPreferences.getBlueSpeedCity()/3.6);
		greenSpeedLimit = (float)(appPreferences.getGreenSpeedCity()/3.6);
		yellowSpeedLimit = (float)(appPreferences.getYellowSpeedCity()/3.6);
		redSpeedLimit = (float)(appPreferences.getRedSpeedCity()/3.6);
		appPreferences.ensurePreferences();
		this.cityAlertSpeed = ((float)(appPreferences.preferences.getInt("pref_speed_alert_city", 80)/3.6));
		appPreferences.ensurePreferences();
		// A challenge device whose country code is "33" gets a default road alert of 130 km/h;
		// every other device gets 120 km/h. A stored preference overrides either default.
		if (!appPreferences.getChallengeToken().equals("") && appPreferences.getChallengeCountryCode().equals("33")) {
			this.roadAlertSpeed = ((float)(appPreferences.preferences.getInt("pref_speed_alert_road", 130)/3.6));
		} else {
			this.roadAlertSpeed = ((float)(appPreferences.preferences.getInt("pref_speed_alert_road", 120)/3.6));
		}

		this.vehicleType = appPreferences.getVehicleType();

		this.registered = (!appPreferences.getRegisterCode().equals(""));
		appPreferences.ensurePreferences();
		this.checkMaxSpeed = appPreferences.preferences.getBoolean("pref_check_max_speed", true);
		appPreferences.ensurePreferences();

		// With "LOCAL", incident times use the device clock instead of the fix time.
		this.useLocalClock = (appPreferences.preferences.getString("pref_clock_choice", "gps").equals("LOCAL"));

		if (this.registered) {
			this.batteryOption = appPreferences.isBatteryOption();
			this.driverCpf = appPreferences.getCpf();
		} else {
			this.challenge = (!appPreferences.getChallengeToken().equals(""));
			if (!appPreferences.getCompanyName().equals("")) {
				this.companyName = appPreferences.getCompanyName();
			}
			if (this.challenge) {
				this.countryCode = appPreferences.getChallengeCountryCode();
				this.cipaChallenge = appPreferences.hasCipaToken();
				if (this.cipaChallenge) {
					appPreferences.ensurePreferences();
					this.ignoreUseWhileDriving = appPreferences.preferences.getBoolean("pref_cipa_ignore_incident_use_while_driving", false);
					appPreferences.ensurePreferences();
					appPreferences.preferences.getFloat("pref_cipa_define_min_speed_limit", 80.0F);
				}
			}
			this.sensibility = appPreferences.isActiveSensibility();
			this.sendDebugData = appPreferences.shouldSendDebugData();

			if (appPreferences.isNotification()) 
				this.soundComment = "SOn";
			if (!appPreferences.getChallengePhoneNumber().equals(""))
				this.phoneComment = appPreferences.getChallengePhoneNumber();
		}
		this.incidentAlert = new IncidentVoiceAlert(getApplicationContext());
		this.notifier = new TripNotifier(getApplicationContext());
		startForeground(this.notificationId, buildNotification(
				getString(R.string.message_location_notification_title), 
				getString(R.string.message_location_notification_on)));
	}

	/**
	 * Undoes onStartCommand: it stops the provider, unregisters the four receivers, records the
	 * stop incident, saves state and writes closed_ok as true, so the next start does not report a
	 * forced close. It returns at once when handler is null, because then nothing was registered
	 * or acquired.
	 */
	public void onDestroy()
	{
		if (this.handler == null) {
			return;
		}
		this.notifier.cancelAll();

		// Must match the provider chosen in onStartCommand, because each manager is created only
		// for its own provider.
		if (this.locationProvider.equals("FUSED_LOCATION")) {
			this.fusedLocationManager.stop();
		} else {
			((LocationManager) this.gpsLocationManager.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this.gpsLocationManager.pendingIntent);
		}
		getApplicationContext().unregisterReceiver(this.providerReceiver);
		getApplicationContext().unregisterReceiver(this.batteryReceiver);
		getApplicationContext().unregisterReceiver(this.screenReceiver);
		getApplicationContext().unregisterReceiver(this.locationReceiver);
		stopIncidents();
		saveState(this.lastLocation);
		this.restartCount += 1;
		// With sensibility on and no driving seen in this instance, further starts are refused for
		// 5 minutes through pref_snooze_until, which onStartCommand compares with the current
		// time.
		if (this.sensibility) {
			if (!this.stopDelayExtended) {
				new AppPreferences(getApplicationContext()).setSnoozeUntil(System.currentTimeMillis() + 300000L);
				this.restartCount = 0;
			}
		}
		isActive = false;
		gpsStatus = -1;
		this.handler.removeCallbacks(this.watchdog);
		stopGpsStatus();
		alertsSuppressed = false;

		// An upload starts at once only when neither the charging-only nor the Wi-Fi-only network
		// option is set.
		if (this.registered)
			if (!networkCharging) {
				if (!networkWifi) {
					if (!UploadService.running) {
						startUpload();
					}			
				}
			}
		this.stats.openEditor();
		this.stats.prefsEditor.putBoolean("closed_ok", true);
		this.stats.prefsEditor.commit();
		isActive = false;
		isClosing = false;
		// closed_ok has already been committed, so the trip status is processed after a clean
		// shutdown has been recorded.
		this.notifier.processTripStatus();

		if (this.registered)
		{
			// If records are still queued, notification 1219 tells the user and another upload is
			// attempted.
			if (!app.update.UploadTask.isQueueEmpty(getApplicationContext())) {
				TripNotifier tripNotifier = new TripNotifier(getApplicationContext());
				tripNotifier.showNotification(1219, 
						getString(R.string.message_attention), 
						getString(R.string.message_notification_route_to_send));
				startUpload();
			}
		}
		this.wakeLock.release();
	}

	/**
	 * Counts the satellites used in the current fix. If none are used and more than 120 s have
	 * passed since lastFixTime, it rotates the provider, reports gps-noFix for registered devices
	 * and stops without calling saveState. Any used satellite refreshes lastFixTime.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String s = "Time to first fix = " + locationManager.getGpsStatus(null).getTimeToFirstFix();
		int satellites = 0;
		int usedInFix = 0;
		for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
			if (satellite.usedInFix()) {
				usedInFix++;
			}
			satellites++;
		}
		if (usedInFix == 0 && System.currentTimeMillis() - this.lastFixTime > 120000L) {
			updateProvider();
			if (this.registered) {
				this.notifier.saveChallengeEvent("gps-noFix", getString(R.string.message_location_report_gps_no_fix),
						System.currentTimeMillis());
			}
			this.stats.setSaveState(true);
			stopIncidents();
			stopForeground(true);
			stopSelf();
		} else if (usedInFix > 0) {
			this.lastFixTime = System.currentTimeMillis();
		}
	}

	/**
	 * Lets a bound client in the same process reach the running service.
	 */
	public class LocationBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	/**
	 * Processes one fix in stages, and several stages can save, stop the service and return:
	 * closing and registration checks, a speed sanity check, registered network work and trip
	 * events, IncidentsService thresholds, rolling averages and bearing steadiness. Then comes
	 * either the rejected-accuracy path or the accepted path with incident detection, colour
	 * binning, odometer and stop detection. Averages are updated before driving is decided, and
	 * lastLocation is replaced only when the fix moved enough.
	 */
	public void handleLocation(Location location) {
		// Storing the fix time lets the watchdog measure how long ago the last fix was taken.
		this.lastGpsUpdate = location.getTime();

		if (this.checkPending)
		{
			Location checkLocation = new Location("Check");
			checkLocation.setLatitude(-20.43772063);
			checkLocation.setLongitude(-54.58022254);
			checkLocation.setAccuracy(10f);
			long incidentId = this.incidentAlert.saveIncident(this, 
					"speed_city", 
					location.getTime(), 
					checkLocation.getLatitude(), 
					checkLocation.getLongitude(), 
					110.0f, 
					checkLocation.getAccuracy(),
					this.headingAverage.average(), 
					0, 
					getCurrentPath(), 
					"0");
			try
			{
				ServerRequest request = new NearbyRequest(
						this, 
						incidentId, 
						checkLocation.getLatitude(),
						checkLocation.getLongitude(), 
						this.headingAverage.average());
				UploadTask.insertRecord(
						getApplicationContext(), 
						NearbyRequest.class.toString(), 
						request.getBody(),
						2);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			this.checkPending = false;
		}

		// isClosing is checked only when a fix arrives, so closing takes effect on the next
		// location.
		if (LocationService.isClosing)
		{
			this.stats.setSaveState(true);
			saveState(this.lastLocation);
			stopIncidents();
			stopForeground(true);
			stopSelf();
			return;
		}

		if (!this.registered)
		{
			// Non-registered devices reset daily counters at most once every 2 minutes. The first
			// fix only starts that interval.
			if (this.lastDailyCheck == 0) {
				this.lastDailyCheck = location.getTime();
			}
			if (System.currentTimeMillis() - this.lastDailyCheck > 120000L) {
				this.stats.resetDailyDataIfNeeded();
				this.lastDailyCheck = location.getTime();
			}
		}

		// A registered device without a driver CPF cannot record trips, so the service saves state
		// and stops on the first fix.
		if (this.registered && this.driverCpf.equals(""))
		{
			this.stats.setSaveState(true);
			saveState(this.lastLocation);
			stopIncidents();
			stopForeground(true);
			stopSelf();
			return;
		}

		// A speed above 58.33 m/s (210 km/h), or a change of more than 10 m/s from the previous
		// speed, is treated as a GPS error; for example, 12 m/s followed by 25 m/s differs by 13
		// and stops the service. A previousSpeed of 0 disables the change test.
		if ((location.hasSpeed()) 
				&& ((location.getSpeed() > 58.33333333333333)
						|| ((this.previousSpeed != 0.0F)
								&& (Math.abs(location.getSpeed() - this.previousSpeed) > 10.0f))))
		{
			LocationService.gpsStatus = 0;
			this.previousSpeed = location.getSpeed();

			// The error event and the gps-weak incident 1044 are recorded at most once every 5
			// minutes of wall-clock time.
			if ((this.registered) && (System.currentTimeMillis() - this.lastGpsErrorTime > 300000L)) {
				this.notifier.saveChallengeEvent("system-status", getString(R.string.message_location_report_gps_error), System.currentTimeMillis());
				this.incidentAlert.recordIncident(
						getApplicationContext(), 
						1044, 
						this.useLocalClock ? System.currentTimeMillis() : location.getTime(), 
						null, 
						"", 
						location.getLatitude(), 
						location.getLongitude(), 
						location.getSpeed(), 
						this.previousSpeed, 
						location.getAccuracy(), 
						0.0f, 
						0.0D, 
						0.0D, 
						0.0D,
						0.0D, 
						0, 
						0, 
						"gps-weak");
				this.lastGpsErrorTime = System.currentTimeMillis();
			}

			updateProvider();
			this.stats.setSaveState(true);
			saveState(this.lastLocation);
			stopIncidents();
			stopForeground(true);
			stopSelf();
			return;
		}

		if (this.registered) {
			checkNetwork();

			if (this.networkConnected) {
				// Starting at 30, the 31st connected fix triggers an upload and resets the count
				// to 15, so later uploads come every 16 connected fixes.
				if ((this.registered) && (this.uploadCounter <= 0)) {
					startUpload();
					this.uploadCounter = 15;
				} else if (this.registered) {
					this.uploadCounter -= 1;
				}
			}
			if ((this.networkConnected) 
					&& ((this.lastTripLocation == null) 
							|| ((System.currentTimeMillis() - this.lastTripLocation.getTime() > 30000L) && (location.hasSpeed()))))
			{
				// The interval argument is the time since the last moved fix, in whole seconds.
				this.notifier.saveTripEvent(
						location.getLatitude(), 
						location.getLongitude(), 
						Math.round(location.getAltitude() * 10.0D) / 10.0D, 
						Math.round(location.getAccuracy() * 10.0F) / 10.0F, 
						Math.round(location.getBearing() * 10.0F) / 10.0F, 
						location.getSpeed(), 
						location.getTime(),
						false, 
						(location.getTime() - this.lastLocationTime) / 1000L, 
						false, 
						this.areaType, 
						LocationService.currentPath,
						LocationService.odometer, 
						-1.0F, 
						LocationService.maxSpeed, 
						this.batteryLow, 
						LocationService.settingFlag, 
						this.speedColor);

				this.lastTripLocation = location;
				LocationService.lastLatitude = location.getLatitude();
				LocationService.lastLongitude = location.getLongitude();

				// The pending events are recorded only once a trip event could be sent, so they
				// carry a real position.
				if (LocationService.pendingStartEvent) {
					LocationService.pendingStartEvent = false;
					this.incidentAlert.recordIncident(getApplicationContext(), 
							1047, 
							this.useLocalClock ? System.currentTimeMillis() : location.getTime(),
							null, 
							"", 
							location.getLatitude(),
							location.getLongitude(), 
							0.0F, 
							0.0F, 
							0.00F, 
							0.0F, 
							0.0D, 
							0.0D, 
							0.0D, 
							0.0D, 
							0, 
							0, 
							"start-service");
				}
				if (LocationService.pendingTurnedOnEvent) {
					LocationService.pendingTurnedOnEvent = false;
					this.incidentAlert.recordIncident(
							getApplicationContext(), 
							1040, 
							this.useLocalClock ? System.currentTimeMillis() : location.getTime(), 
									null, 
									"", 
									location.getLatitude(), 
									location.getLongitude(), 
									0.0F, 
									0.0F, 
									0.00F, 
									0.0F, 
									0.0D, 
									0.0D, 
									0.0D,
									0.0D, 
									0, 
									0, 
									"turned-on");
				}
			}
		}

		if (location.hasSpeed())
		{
			this.previousSpeed = location.getSpeed();
		}

		// IncidentsService receives every position, including rejected ones; its thresholds are
		// zeroed below when accuracy is poor.
		IncidentsService.setLocation(location.getLatitude(), location.getLongitude());

		// An accuracy equal to maxAccuracy counts as poor and zeroes the thresholds here, yet it
		// still takes the accepted path below, which rejects only strictly larger values.
		if ((!location.hasAccuracy()) || (location.getAccuracy() >= LocationService.maxAccuracy))
		{
			IncidentsService.setBearing(0.0F);
			IncidentsService.setSpeedThreshold(0.0F);
			IncidentsService.setAccelThreshold(0.0F);
			LocationService.poorSignalCount += 1.0D;
		}
		else
		{
			if (location.hasSpeed()) {
				IncidentsService.setSpeedThreshold(location.getSpeed());
			} else {
				IncidentsService.setSpeedThreshold(0.0F);
			}
			if (location.hasBearing()) {
				IncidentsService.setBearing(location.getBearing());
			} else {
				IncidentsService.setBearing(0.0F);
			}
			if (location.hasAccuracy()) {
				IncidentsService.setAccelThreshold(location.getAccuracy());
			} else {
				IncidentsService.setAccelThreshold(0.0F);
			}

			if (location.getAccuracy() <= 10.0f)
				LocationService.goodSignalCount += 1.0D;
			else {
				LocationService.poorSignalCount += 1.0D;
			}
		}
		float speed;
		// A fix without speed feeds 0 into the averages but keeps speed at -1, which excludes it
		// from acceleration sampling, incident starts and maximum speed.
		if (location.hasSpeed()) {
			speed = location.getSpeed();
			if (speed == Float.NaN) {
				speed = 0.0F;
			}
			this.shortSpeedAverage.add(speed);
			this.longSpeedAverage.add(speed);
			IncidentsService.setAccelSample(speed);
		}
		else {
			this.shortSpeedAverage.add(0.0F);
			this.longSpeedAverage.add(0.0F);
			IncidentsService.setAccelSample(0.0F);
			speed = -1.0F;
		}

		// On the first fix, saved totals and the last position are restored before any of them are
		// used.
		if ((this.lastLocationTime == 0) || (this.lastLocation == null)) {
			loadState();
		}
		if (this.shortSpeedAverage.average() > 4.0) {
			this.driving = true;
		} else {
			this.driving = false;
		}
		// Steady mode is on when this bearing equals the previous accepted one in whole degrees:
		// 87.2 and 87.9 both give 87, while 87.9 and 88.1 do not.
		if ((location.hasBearing()) 
				&& (location.getAccuracy() <= LocationService.maxAccuracy))
		{
			if (this.geomagneticField == null) {
				this.geomagneticField = new GeomagneticField(
						(float) location.getLatitude(),
						(float) location.getLongitude(),
						(float) location.getAltitude(),
						System.currentTimeMillis());
			}
			float bearing = location.getBearing();
			if ((int)this.currentBearing == (int)bearing) {
				IncidentsService.enableSteadyMode(bearing);
				String s = "Angles : Bearing" + bearing + " Average " + this.headingAverage.average();
			} else {
				String s = "Angles Diff : Bearing" + bearing + " Diff " + (this.headingAverage.average() - bearing);
				IncidentsService.disableSteadyMode();
			}
			IncidentsService.onSpeedUpdate(bearing);

			this.currentBearing = bearing;
			this.lastBearingTime = location.getTime();
			IncidentsService.setGyroThreshold(bearing);
		} else {
			IncidentsService.disableSteadyMode();
		}

		// Rejected fix: incident detection state is cleared and no statistics are updated from it.
		if (location.getAccuracy() > LocationService.maxAccuracy)
		{
			new StringBuilder("Position rejected with accuracy ").append(location.getAccuracy()).toString();
			// The status falls below 50 because accuracy exceeds maxAccuracy: with maxAccuracy 20
			// and accuracy 40, 20/40/2×100 gives 25.
			LocationService.gpsStatus = (int)(LocationService.maxAccuracy/location.getAccuracy()/2.0F*100.0F);
			IncidentsService.clearState();
			IncidentsService.disableDeadlineMode();
			IncidentsService.setPausedFlag(false);
			IncidentsService.disableSteadyMode();
			// A registered device records a gps-weak incident with the accuracy in its text, at
			// most once a minute and only while driving.
			if ((this.registered) && this.driving) {
				if (System.currentTimeMillis() - this.lastWeakReportTime > 60000L) {
					this.incidentAlert.recordIncident(
							getApplicationContext(), 
							1044, 
							this.useLocalClock ? System.currentTimeMillis() : location.getTime(), 
							null, 
							"GPS accuracy " + location.getAccuracy(), 
							location.getLatitude(), 
							location.getLongitude(), 
							0, 
							0, 
							0, 
							0, 
							0.0D, 
							0.0D, 
							0.0D,
							0.0D, 
							0, 
							0, 
							"gps-weak");

					this.lastWeakReportTime = System.currentTimeMillis();
				}
			}
			// When more than 90 s have passed since both the last moved fix and the last stop
			// save, the fix is written as a stop-marked trip event and satellite listening begins.
			// A weak run longer than 90 s also rotates the provider and stops the service.
			if ((this.lastLocation != null) 
					&& (location.getTime() - this.lastLocationTime > 90000L)
					&& (location.getTime() - this.lastStopSaveTime > 90000L))
			{
				startGpsStatus();
				this.notifier.saveTripEvent(
						location.getLatitude(), 
						location.getLongitude(),
						Math.round(location.getAltitude() * 10.0D) / 10.0D, 
						Math.round(location.getAccuracy() * 10.0F) / 10.0F, 
						Math.round(location.getBearing() * 10.0F) / 10.0F, 
						speed,
						location.getTime(), 
						true, 
						(location.getTime() - this.lastLocationTime) / 1000L, 
						false, 
						this.areaType, 
						LocationService.currentPath,
						LocationService.odometer, 
						-1.0F, 
						LocationService.maxSpeed, 
						this.batteryLow, 
						LocationService.settingFlag, 
						this.speedColor);
				if ((this.weakSignalStart > 0) 
						&& (location.getTime() - this.weakSignalStart > 90000L)) {
					updateProvider();
					saveState(this.lastLocation);
					if (this.registered) {
						this.notifier.saveChallengeEvent("system-status", getString(R.string.message_location_report_gps_signal), System.currentTimeMillis());
					}
					this.stats.setSaveState(true);
					stopIncidents();
					stopForeground(true);
					stopSelf();
				}

				this.lastStopSaveTime = location.getTime();
			}
			// If the first fix of a run is rejected, it still becomes lastLocation, so later gaps
			// are measured from it.
			if (this.lastLocation == null)
			{
				this.lastLocationTime = location.getTime();
				this.lastLocation = location;
				this.lastStopSaveTime = 0;
			}
			if (this.weakSignalStart == 0) {
				this.weakSignalStart = location.getTime();
			}
			// A challenge device that is near a known stop point ends the service even while the
			// signal is weak.
			if (this.challenge && this.speedChecker.hasStopNearby(location) > 0) {
				saveState(this.lastLocation);
				this.stats.setSaveState(true);
				stopIncidents();
				stopForeground(true);
				stopSelf();
			}
		}
		else 
		{
			// While stopped, ranking is checked, and a challenge device looks up nearby stops once
			// per stationary spell.
			if (!this.driving)
			{
				checkRanking();
				if (this.challenge && this.checkStops) {
					if (this.speedChecker.hasStopNearby(location) > 0)
					{
						saveState(this.lastLocation);
						this.stats.setSaveState(true);
						stopIncidents();
						stopForeground(true);
						stopSelf();
					}
					this.checkStops = false;
				}
			} else {
				this.checkStops = true;
				stopGpsStatus();
				this.lastDrivingTime = System.currentTimeMillis();
			}
			if (this.lastDrivingTime == 0) {
				this.lastDrivingTime = System.currentTimeMillis();
			}

			//Generate GPS status based on Accuracy Variable
			if (location.getAccuracy() <= 6.0F) 
				LocationService.gpsStatus = 100;
			else
			{
				int range = (int)(LocationService.maxAccuracy - 6L) + 1;
				int diff = range - (int)(location.getAccuracy() - 6.0F);
				LocationService.gpsStatus = 50 * diff / range + 50;
				new StringBuilder("GPS STATUS ").append(LocationService.gpsStatus).append(" ").append(range).append(" ").append(diff).append(" ").append(location.getAccuracy()).toString();
			}

			handleSmsPosition(location);

			// The stop delay is extended on the first driving fix of this instance, and only
			// driving time counts toward the day periods.
			if (this.driving) {
				if (!this.stopDelayExtended)
				{
					this.stopDelayExtended = true;
					this.stopDelay *= 4L;
				}
				updatePeriods();
			}

			// Any accepted fix ends a weak-signal run.
			this.weakSignalStart = 0;

			//Acceleration and brake incidents are not detected on highways
			if (!this.areaType.equals("highway")
					&& (System.currentTimeMillis() - IncidentsService.lastIncidentTime > 3000L) 
					&& (location.getTime() - this.lastAccelerationTime > 2000L))
			{
				// Evaluates the peak gathered from earlier fixes. A nonzero peak is classified by
				// AccelerationIncident and then cleared whether or not an incident results. The
				// surrounding gates, which skip highways and require over 3 s since any incident
				// and over 2 s since the last acceleration incident, keep one manoeuvre to one
				// record.
				float currentMax = this.maxAcceleration;
				if (currentMax != 0.0F)
				{
					if (currentMax != 0.0F)
					{
						AccelerationIncident accelerationIncident = new AccelerationIncident(this.vehicleType, this.lastSpeed, 0.0f);
						if (accelerationIncident.classify(this.maxAcceleration, this.areaType) != 0)
						{
							double [] arrayLite = { 0.0D, 0.0D, 0.0D, 0.0D };

							// Only classifications above 2 are recorded, and only when the current
							// or previous spread of recent speeds is at least 0.7 m/s.
							if ((accelerationIncident.getClassification() > 2) && 
									((this.lastSteadySpeed >= 0.7f) || (this.steadySpeed >= 0.7f)))
							{
								long curTime = System.currentTimeMillis();
								LocationService.lastIncidentTime = curTime;
								String code;
								// The sign of the peak decides between acceleration and braking.
								// With classification above 2 the category is 1024 for
								// acceleration and 1036 for braking.
								if (this.maxAcceleration > 0.0F) {
									int cat;
									if (accelerationIncident.getClassification() >= 2) {
										cat = 1024;
									} else {
										cat = 1023;
									}
									this.incidentAlert.notifyIncident(getString(R.string.message_incidents_speed_acceleration) + " " 
											+ getString(R.string.message_incidents_classification) + accelerationIncident.getClassification(),
											cat,
											true);
									this.incidentAlert.recordIncident(
											getApplicationContext(), 
											cat,  //category
											curTime,  //time incident
											arrayLite, 
											"0",
											location.getLatitude(), //latitude
											location.getLongitude(), //longitude  
											this.accelerationSpeed,
											speed, //last speed 
											this.maxAcceleration, // max linear acceleration
											this.maxAcceleration,
											location.getBearing(), 
											0.0,
											0.0,
											0.0,
											accelerationIncident.getClassification(), //incident level
											LocationService.currentPath, 
											Float.toString(this.maxAcceleration) + ";" + Float.toString(this.accelerationSpeed));
									code = "acceleration";
								} else {
									int cat;
									if (accelerationIncident.getClassification() >= 2) {
										cat = 1036;
									} else {
										cat = 1035;
									}
									this.incidentAlert.notifyIncident(getString(R.string.message_incidents_speed_brake) + " " 
											+ getString(R.string.message_incidents_classification) + accelerationIncident.getClassification(),
											cat,
											true);
									this.incidentAlert.recordIncident(
											getApplicationContext(), 
											cat,  //category
											curTime,  //time incident
											arrayLite, 
											"0",
											location.getLatitude(), //latitude
											location.getLongitude(), //longitude  
											this.accelerationSpeed,
											speed, //last speed 
											this.maxAcceleration, // max linear acceleration
											this.maxAcceleration,
											location.getBearing(), 
											0.0,
											0.0,
											0.0,
											accelerationIncident.getClassification(), //incident level
											LocationService.currentPath, 
											Float.toString(this.maxAcceleration) + ";" + Float.toString(this.accelerationSpeed));
									code = "brake";
								}
								// Stamping the fix time here blocks the next acceleration sample
								// and evaluation for 2 s.
								this.lastAccelerationTime = location.getTime();
								// With debug data on, the incident is also queued as an
								// IncidentRequest through sendIncident.
								if (this.sendDebugData) {
									sendIncident(
											code, 
											curTime, 
											20,
											accelerationIncident.getClassification(), 
											"",
											location.getLatitude(), 
											location.getLongitude(), 
											location.getAccuracy(), 
											this.maxAcceleration, 
											this.accelerationSpeed, 
											0f, 
											0f, 
											0f, 
											0f, 
											0f, 
											0f,
											0, 
											0f, 
											0, 
											0f, 
											0f, 
											0f, 
											0f, 
											this.steadySpeed);
								}
							}
						}
					}
					this.maxAcceleration = 0f;
					this.accelerationSpeed = 0f;
				}
			}

			// A sample needs both speeds at or above 8 m/s, accuracy of at most 6 m and a previous
			// speed time. For example, 12 m/s followed by 15 m/s one second later gives
			// (15-12)/1000×1000 = 3 m/s².
			if ((location.getTime() - this.lastAccelerationTime > 2000L) 
					&& (this.lastSpeedTime != 0) 
					&& (speed >= 8.0F) 
					&& (this.lastSpeed >= 8.0F)
					&& (location.getAccuracy() <= 6.0F)) {		
				this.acceleration = ((speed - this.lastSpeed) / (location.getTime() - this.lastSpeedTime) * 1000.0F);
				new StringBuilder("Acceleration ").append(this.acceleration)
				.append(" v: ").append(speed)
				.append("/").append(this.lastSpeed)
				.append(" time:").append(location.getTime() - this.lastSpeedTime)
				.append(" accuracy ").append(location.getAccuracy()).toString();

				// A sample becomes the new peak only when it exceeds 1.5 m/s² in magnitude, beats
				// the current peak, and the fixes are 700 to 1200 ms apart. accelerationSpeed
				// keeps the lower speed for acceleration and the higher one for braking, which is
				// the speed at the start.
				if ((speed >= 0.0F)
						&& (Math.abs(this.acceleration) > 1.5D)
						&& (Math.abs(this.acceleration) > Math.abs(this.maxAcceleration))
						&& (location.getTime() - this.lastSpeedTime > 700L) 
						&& (location.getTime() - this.lastSpeedTime < 1200L))
				{
					this.maxAcceleration = this.acceleration;
					this.accelerationSpeed = speed;
					if (this.maxAcceleration >= 0.0F)
					{
						if (this.lastSpeed < speed) {
							this.accelerationSpeed = this.lastSpeed;
						}
					}
					else {
						if (this.lastSpeed > speed) {
							this.accelerationSpeed = this.lastSpeed;
						}
					}

					location.getTime();
				}
			} else if (location.getAccuracy() > 6.0F) {
				new StringBuilder("Acc rejected accuracy of ").append(location.getAccuracy()).toString();
			}
			// These are updated on every accepted fix, so the next sample always spans just one
			// fix interval.
			this.lastSpeedTime = location.getTime();
			this.lastSpeed = speed;

			//Corner incidents are not detected on highways
			if (!this.areaType.equals("highway")
					&& (System.currentTimeMillis() - IncidentsService.lastIncidentTime > 3000L) 
					&& (this.maxCentripetal != 0.0F)
					&& (location.getTime() - this.lastCornerTime > 2000L)) {
				// Evaluates the corner peak from earlier fixes under the same highway and timing
				// gates as acceleration. The peak and the corner speed are cleared afterwards
				// whether or not CornerIncident detects anything, and a record needs a
				// classification above 2, which gives category 1026.
				CornerIncident CD = new CornerIncident(this.vehicleType);
				if (CD.detect(this.centripetalAcceleration, this.cornerSpeed))
				{
					double [] arrayLite = { 0.0D, 0.0D, 0.0D, 0.0D };
					if (CD.getClassification() > 2) {
						long curTime = System.currentTimeMillis();
						LocationService.lastIncidentTime = curTime;
						int cat;
						if (CD.getClassification() >= 2) {
							cat = 1026;
						} else {
							cat = 1025;
						}
						if (this.sendDebugData) {
							sendIncident("corner", 
									curTime, 
									20, 
									CD.getClassification(), 
									"", 
									this.cornerLatitude, 
									this.cornerLongitude,
									location.getAccuracy(), 
									this.maxCentripetal, 
									this.accelerationSpeed, 
									0f, 
									0f, 
									0f, 
									0f, 
									0f, 
									0f,
									0, 
									0f, 
									0, 
									0f, 
									0f, 
									0f, 
									0f, 
									this.steadySpeed);
						}

						this.incidentAlert.notifyIncident(getString(R.string.message_incidents_corner), cat, true);
						this.incidentAlert.recordIncident(getApplicationContext(), 
								cat, 
								curTime,  //time incident
								arrayLite, 
								"0",
								this.cornerLatitude,
								this.cornerLongitude,
								this.cornerSpeed,
								this.cornerSpeed,
								this.maxCentripetal, 
								this.maxCentripetal,
								location.getBearing(), 
								0.0, 
								0.0, 
								0.0,
								CD.getClassification(), //Incident class
								LocationService.currentPath,
								Float.toString(this.maxCentripetal) + ";" + Float.toString(this.cornerSpeed));
						this.lastCornerTime = location.getTime();
					}
				}
				this.maxCentripetal = 0.0f;
				this.cornerSpeed = 0.0f;
			}

			// Corner sampling needs a previous bearing, a bearing on this fix, accuracy of at most
			// 6 m and more than 2 s since the last corner incident.
			if ((location.getTime() - this.lastCornerTime > 2000L) 
					&& (this.lastBearing >= 0.0F) && 
					(location.hasBearing())
					&& (this.lastBearingSampleTime != 0) 
					&& (location.getAccuracy() <= 6.0F)) {
				float previousBearing = this.lastBearing;
				float bearing = location.getBearing();
				// Handles the 0/360 wrap: with a previous bearing of 350 and a new one of 10, the
				// raw difference is 340, so 350 becomes -10 and the difference becomes 20.
				if (Math.abs(previousBearing - bearing) > 180.0F) {
					if (previousBearing > 180.0F) {
						previousBearing = -(360.0F - previousBearing);
					}
					if (bearing > 180.0F) {
						bearing = -(360.0F - bearing);
					}
				}
				float bearingDiff = Math.abs(previousBearing - bearing);

				// Centripetal acceleration is computed only for turns above 9 degrees whose
				// previous angular speed was positive. Otherwise the angular speed is still stored
				// and the centripetal value is zeroed.
				if (bearingDiff > 9.0f
						&& this.lastAngularSpeed > 0.0F) {
					this.angularSpeed = (Math.abs(bearingDiff / (location.getTime() - this.lastBearingSampleTime)) * 1000.0F);
					new StringBuilder("Angular speed ").append(this.angularSpeed).append(" ").append(" bearings:").append(location.getBearing()).append(" - ").append(this.lastBearing).append(" time:").append(location.getTime() - this.lastBearingSampleTime).toString();

					if ((speed > CornerIncident.minimumSpeed)
							&& (this.lastAngularSpeed != 0.0F)) {
						double sin = Math.sin(Math.toRadians(bearingDiff));
						// Radius in metres: a 20 degree turn in 1 s at 10 m/s gives sin 20° × 10 /
						// 0.349 ≈ 9.8 m. Radii of 50 m or more give no centripetal value.
						float radius = (float)(sin * speed / Math.toRadians(this.angularSpeed));
						if (radius < 50.0F) {
							// Angular acceleration is the change in angular speed per second, in
							// radians. Multiplied by the radius, it gives the centripetal
							// estimate.
							double angularAcceleration = Math.toRadians(Math.abs((this.angularSpeed - this.lastAngularSpeed) / (location.getTime() - this.lastBearingSampleTime)) * 1000.0F);
							double radiusValue = radius;
							this.centripetalAcceleration = (float)Math.abs(angularAcceleration * radiusValue);
						} else {
							this.centripetalAcceleration = 0.0F;
						}
					}
					else
					{
					}
				}
				else
				{
					this.angularSpeed = (Math.abs(bearingDiff / (location.getTime() - this.lastBearingSampleTime)) * 1000.0F);
					this.centripetalAcceleration = 0.0F;
					String s = "Reject diff " + bearingDiff + " with bearings " + location.getBearing() + " " + this.lastBearing
							+ " last angular speed " + this.lastAngularSpeed;
				}
				float centripetal = this.centripetalAcceleration;
				// The peak is taken only from values above 1 m/s² with fixes 800 to 1100 ms apart.
				// Its position is kept so the incident is recorded where the turn happened.
				if ((centripetal > 1.0F)
						&& (centripetal > this.maxCentripetal) 
						&& (location.getTime() - this.lastBearingSampleTime < 1100L) && (location.getTime() - this.lastBearingSampleTime > 800L)) {
					this.maxCentripetal = this.centripetalAcceleration;
					if (this.cornerSpeed < speed) {
						this.cornerSpeed = speed;
					}
					this.cornerLatitude = location.getLatitude();
					this.cornerLongitude = location.getLongitude();
					new StringBuilder("Centript acceleration of ").append(this.centripetalAcceleration).append(" w:").append(this.angularSpeed).append(" v:").append(location.getSpeed()).toString();
				}
				this.lastAngularSpeed = this.angularSpeed;
			} else {
				new StringBuilder("Rejected centript acceleration  accuracy ").append(location.getAccuracy()).append(" v:").append(location.getSpeed()).toString();
				// -1 blocks the centripetal computation on the next fix, because that needs a
				// positive previous angular speed.
				this.lastAngularSpeed = -1.0F;
			}
			if (location.hasBearing()) {
				this.lastBearing = location.getBearing();
			} else {
				this.lastBearing = -1.0F;
			}
			this.lastBearingSampleTime = location.getTime();

			// Motion above 4 m/s, by the current speed or the short average, keeps the
			// IncidentsService state alive; otherwise it is cleared.
			if ((speed > 4.0) || (this.shortSpeedAverage.average() > 4.0))
			{
				IncidentsService.resetState();
			}
			else {
				IncidentsService.clearState();
			}

			if (this.shortSpeedAverage.average() < 0.9)
			{
				IncidentsService.setPausedFlag(true);
			}
			else
			{
				IncidentsService.setPausedFlag(false);
			}

			// Deadline mode needs both the current speed and the short average at 4 m/s or more.
			if ((speed < 4.0) || (this.shortSpeedAverage.average() < 4.0))
			{
				IncidentsService.disableDeadlineMode();
			}
			else
			{
				IncidentsService.enableDeadlineMode();
			}
			updateAreaType();

			// For registered devices above 20 m/s the margin is the speed in tens times 2: 35 m/s
			// gives 3×2 = 6, so the fix must move more than accuracy plus 60 m. Other cases use 1,
			// meaning accuracy plus 10 m.
			long margin;
			if (this.registered)
			{
				if (speed > 20.0f) {
					margin = (long)speed / 10L * 2L;
				} else {
					margin = 1L;
				}
				if (margin < 1L) {
					margin = 1L;
				}
			}
			else {
				margin = 1L;
			}
			// Only the first fix or a driving fix that moved beyond the margin updates statistics.
			// A slow or jittering fix falls to the stop detection below.
			if ((this.lastLocation == null) 
					|| ((this.driving) 
							&& (location.distanceTo(this.lastLocation) > location.getAccuracy() + margin * 10L)))
			{
				this.stats.initPrefs();

				// The maximum speed comes only from fixes with accuracy of at most 10 m.
				if ((speed > 0.0F) 
						&& (location.getAccuracy() <= 10.0f)
						&& (speed > LocationService.maxSpeed)) {
					if (location.getAccuracy() <= 10.0f) {
						LocationService.maxSpeed = speed;
					}
				}

				this.notifier.saveTripEvent(
						location.getLatitude(), 
						location.getLongitude(),
						Math.round(location.getAltitude() * 10.0D) / 10.0D, 
						Math.round(location.getAccuracy() * 10.0F) / 10.0F, 
						Math.round(location.getBearing() * 10.0F) / 10.0F, 
						speed, 
						location.getTime(), 
						false, 
						0L, 
						true, 
						this.areaType, 
						LocationService.currentPath,
						LocationService.odometer, 
						-1.0F, 
						LocationService.maxSpeed, 
						this.batteryLow, 
						LocationService.settingFlag, 
						this.speedColor);

				// Steadiness is computed for every moved fix, even when no binning follows,
				// because it also updates IncidentsService.currentSpeed and the spread used by
				// acceleration incidents.
				int steadiness = computeSteadiness();

				if (this.lastLocation != null)
				{
					float distance = location.distanceTo(this.lastLocation);
					// Hops of 1000 m or more are treated as jumps and not added to the odometer.
					if (distance < 1000.0f) {
						LocationService.odometer += distance;
					}
					long elapsed = (location.getTime() - this.lastLocation.getTime()) / 1000L;
					// Binning uses only gaps of 1 to 9 whole seconds. Longer gaps come after a
					// pause and would skew the bins.
					if ((elapsed > 0) && (elapsed < 10))
					{
						// With the default limits, 15 m/s is at least 13.89 and below 22.22, so it
						// is binned as yellow.
						if (speed < LocationService.blueSpeedLimit) {
							LocationService.speedBlueTime += elapsed;
							this.speedColor = 0;
						} else if (speed < LocationService.greenSpeedLimit) {
							LocationService.speedGreenTime += elapsed;
							this.speedColor = 1;
						} else if (speed < LocationService.yellowSpeedLimit) {
							LocationService.speedYellowTime += elapsed;
							this.speedColor = 2;
						} else {
							LocationService.speedRedTime += elapsed;
							this.speedColor = 3;
						}
						// Shown once per instance when a road fix exceeds 22 m/s or a highway fix
						// exceeds 17 m/s.
						if (!this.lightsReminderShown
								&& ((this.areaType.equals("road") && speed > 22.0) || (this.areaType.equals("highway") && speed > 17.0))) {
							showLightsReminder();
						}
						if (this.registered) {

							// Registered alert: needs accuracy of at most 10 m and more than 90 s
							// since the last alert. The speed must exceed the city limit in a city
							// or the road limit anywhere.
							if ((location.getAccuracy() <= 10.0f) 
									&& (location.getTime() - this.lastSpeedAlertTime > 90000L)
									&& (((speed > this.cityAlertSpeed) && (this.areaType.equals("city")))
											|| (speed > this.roadAlertSpeed)))
							{
								String message = getString(R.string.message_location_notification_speed_alert_before) 
										+ Float.toString((float)(3.6*speed)) 
										+ getString(R.string.message_location_notification_speed_alert_after) 
										+ " (" + this.areaType +")";
								int category;
								if (this.areaType.equals("city")) {
									category = 1033;
								} else {
									category = 1034;
								}

								// Only category 1034 (non-city) leads to a notification and a
								// record in this branch.
								if (category == 1034) {
									this.incidentAlert.notifyIncident(message, category, true);
									this.incidentAlert.recordIncident(
											this, 
											category,  //category
											this.useLocalClock ? System.currentTimeMillis() : location.getTime(), 
													null,
													"",
													location.getLatitude(), //latitude
													location.getLongitude(), //longitude  
													speed, 
													speed, 
													0.0f, //max linear acceleration
													location.getAccuracy(), 															
													this.headingAverage.average(),
													0.0,
													0.0,
													0.0,
													3,  //incident level
													getCurrentPath(), 
													"");
									this.lastSpeedAlertTime = location.getTime();
								} 
							}
							// Registered city bins: outside cities, speeds between the blue limit
							// and the road alert count as green only below the city alert. All
							// other cases are banded by the blue, green and yellow limits.
							if ((!this.areaType.equals("city"))
									&& !(speed > this.roadAlertSpeed) && !(speed < LocationService.blueSpeedLimit))
							{
								if (speed < this.cityAlertSpeed) {
									LocationService.cityGreenTime += elapsed;
								}
							}
							else if (speed < LocationService.blueSpeedLimit) {
								LocationService.cityBlueTime += elapsed;
							} else if (speed < LocationService.greenSpeedLimit) {
								LocationService.cityGreenTime += elapsed;
							} else if (speed < LocationService.yellowSpeedLimit) {
								LocationService.cityYellowTime += elapsed;
							} else {
								LocationService.cityRedTime += elapsed;
							}
						} else {
							// Non-registered speed check, at most every 15 s and only above
							// minAlertSpeed. A challenge device with country code "55" and the
							// maximum-speed check on uses the per-street limits from SpeedChecker
							// in cities; otherwise only the fixed road alert applies.
							if (speed > this.minAlertSpeed && location.getTime() - this.lastSpeedCheckTime > 15000L) {
								if ((this.challenge) 
										&& (this.countryCode.equals("55")) 
										&& (this.checkMaxSpeed) 
										&& (this.areaType.equals("city"))) {
									SpeedResult speedResult = this.speedChecker.checkSpeed(location, speed);

									this.speedLimitStatus = speedResult.status;
									float excessRatio = speedResult.excessRatio;

									// A speed limit of 0 from SpeedChecker triggers the lights
									// reminder.
									if ((speedResult.speedLimit == 0) 
											&& (!this.lightsReminderShown)) {
										showLightsReminder();
									}

									// Per-street excesses alert every 45 s and are saved locally
									// with the postcode from the matched record.
									if ((this.speedLimitStatus == 1) 
											&& (location.getAccuracy() <= 10.0f)
											&& (location.getTime() - this.lastSpeedAlertTime > 45000L)) {
										String message = getString(R.string.message_location_notification_speed_alert_before) 
												+ Float.toString((float)(3.6*speed)) 
												+ getString(R.string.message_location_notification_speed_alert_after)
												+ " (" + this.areaType +")";

										this.incidentAlert.notifyIncident(message, 1033, true);
										this.incidentAlert.saveIncident(this, 
												"speed_city", 
												location.getTime(), 
												location.getLatitude(), 
												location.getLongitude(), 
												speed, 
												location.getAccuracy(),
												location.getBearing(),
												0, 
												speedResult.postCode, 
												"0");

										this.lastSpeedAlertTime = location.getTime();
									}
								}
								else if (speed > this.roadAlertSpeed)
								{
									this.speedLimitStatus = 1;

									if ((location.getAccuracy() <= 10.0f) 
											&& (location.getTime() - this.lastSpeedAlertTime > 90000L))
									{
										String message = getString(R.string.message_location_notification_speed_alert_before) 
												+ Float.toString((float)(3.6*speed)) 
												+ getString(R.string.message_location_notification_speed_alert_after)
												+ " (" + this.areaType +")";

										this.incidentAlert.notifyIncident(message, 1034, true);
										this.incidentAlert.recordIncident(
												this, 
												1034, 
												this.useLocalClock ? System.currentTimeMillis() : location.getTime(), 
														null, 
														"", 
														location.getLatitude(), 
														location.getLongitude(), 
														speed, 
														speed, 
														0.0f, 
														location.getAccuracy(),
														this.headingAverage.average(),
														0.0,
														0.0,
														0.0,
														3, //incident level
														0, 
														"");
										this.lastSpeedAlertTime = location.getTime();
									}
								} else
								{
									this.speedLimitStatus = -1;
								}
								this.lastSpeedCheckTime = location.getTime();
							} else {
							}

							// Non-registered colours outside cities: at or above the road alert is
							// red; otherwise steadiness 0, 1 and 2 give green, yellow and red.
							if (!this.areaType.equals("city") && !(speed < LocationService.blueSpeedLimit))
							{
								if (speed >= this.roadAlertSpeed) {
									LocationService.cityRedTime += elapsed;
									this.speedColor = 3;
								} else if (steadiness == 0)
								{
									LocationService.cityGreenTime += elapsed;
									this.speedColor = 1;
								} else if (steadiness == 1)
								{
									LocationService.cityYellowTime += elapsed;
									this.speedColor = 2;
								} else if (steadiness == 2)
								{
									LocationService.cityRedTime += elapsed;
									this.speedColor = 3;
								}
								else
								{
									LocationService.cityBlueTime += elapsed;
									this.speedColor = 0;
								}
							} else {

								// In cities or at slow speed: below the blue limit is blue. Below
								// the green limit, or steady and below the road alert, is green.
								// Below the yellow limit with steadiness up to 1 is yellow, and
								// anything else is red.
								if (speed < LocationService.blueSpeedLimit) {
									LocationService.cityBlueTime += elapsed;
									this.speedColor = 0;
								} else if (!(speed < LocationService.greenSpeedLimit)
										&& (steadiness != 0 || !(speed < this.roadAlertSpeed))) {
									if ((speed < LocationService.yellowSpeedLimit) 
											&& (steadiness <= 1))
									{
										LocationService.cityYellowTime += elapsed;
										this.speedColor = 2;
									} else
									{
										LocationService.cityRedTime += elapsed;
										this.speedColor = 3;
									}
								} else {
									LocationService.cityGreenTime += elapsed;
									this.speedColor = 1;
								}
							}
						}
						if (this.areaType.equals("city")) {
							LocationService.cityTime += elapsed;
						} else {
							LocationService.nonCityTime += elapsed;
						}
						new StringBuilder(" TimeSpeed ").append(this.shortSpeedAverage.average()).append(" / ").append(LocationService.speedBlueTime).append(" ").append(LocationService.speedGreenTime).append(" ").append(LocationService.speedYellowTime).append(" ").append(LocationService.speedRedTime).toString();
					}
				}
				// Incident detection starts on the first moved fix above 4 m/s. startIncidents
				// does nothing once started.
				if (speed > 4.0) {
					startIncidents();
				}
				// A gap over 180 s since the last moved fix means the vehicle stood still. The
				// previous position is written as a stop-marked event and the gap is added to
				// stopTime.
				if ((this.lastLocationTime > 0L) && (location.getTime() - this.lastLocationTime > 180000L)) {
					this.notifier.saveTripEvent(
							this.lastLocation.getLatitude(), 
							this.lastLocation.getLongitude(), 
							Math.round(this.lastLocation.getAltitude() * 10.0D) / 10.0D, 
							Math.round(this.lastLocation.getAccuracy() * 10.0F) / 10.0F, 
							Math.round(this.lastLocation.getBearing() * 10.0F) / 10.0F, 
							Math.round(this.lastLocation.getSpeed() * 10.0F) / 10.0F, 
							this.lastLocation.getTime(), 
							true, 
							(location.getTime() - this.lastLocationTime) / 1000L, 
							true, 
							this.areaType, 
							LocationService.currentPath,
							LocationService.odometer, 
							-1.0F, 
							LocationService.maxSpeed, 
							this.batteryLow, 
							LocationService.settingFlag, 
							this.speedColor);

					LocationService.stopTime += location.getTime() - this.lastLocationTime; 
				} else if (this.lastLocationTime > 0L) {
					LocationService.runTime += location.getTime() - this.lastLocationTime;
				}

				this.lastLocationTime = location.getTime();

				this.lastLocation = location;
			}
			else
			{
				// Stop detection for non-driving fixes that did not move enough: every check more
				// than 90 s after the last moved fix and the last stop save adds the gap to
				// stopTime and starts satellite listening.
				if ((this.lastLocation != null) && (!this.driving) 
						&& (location.getTime() - this.lastLocationTime > 90000L)
						&& (location.getTime() - this.lastStopSaveTime > 90000L)) {
					startGpsStatus();
					long previousStopTime = LocationService.stopTime;
					LocationService.stopTime = (previousStopTime + (location.getTime() - this.lastLocationTime));
					// The service ends once the time since the last driving exceeds stopDelay: 90
					// s before any driving in this instance, 360 s after it.
					if ((location.getTime() - this.lastDrivingTime > this.stopDelay)) {
						saveState(this.lastLocation);

						this.stats.setSaveState(true);
						stopIncidents();
						stopForeground(true);
						stopSelf();
					}
				}
			}
		}
	}

	/**
	 * Returns 0, 1 or 2 from the standard deviation of the short speed window: speeds of 10, 11
	 * and 12 have mean 11 and deviation √(2/3) ≈ 0.82, which lies between 0.6 and 1.6 and gives 1.
	 * The previous deviation is kept for the acceleration gate.
	 */
	public final int computeSteadiness() {
		this.lastSteadySpeed = this.steadySpeed;
		RollingAverage average = this.shortSpeedAverage;
		double mean = average.average();
		double sum = 0.0;

		for (float value : average.values)
		{
			sum += Math.pow(mean - value, 2.0D);
		}
		double size = average.size;
		this.steadySpeed = (float)Math.sqrt(sum / size);

		float steady = this.steadySpeed;
		IncidentsService.currentSpeed = steady;
		if (steady < 0.6F)
			return 0;
		if (steady < 1.6F) {
			return 1;
		}
		return 2;
	}

	/**
	 * Only for non-registered challenge devices with notifications on, at most every 5 minutes. It
	 * reads the nearby rank within 700 from ContactDao and notifies category 1038 when the
	 * position improved on a previous positive one. The first rank seen is only stored.
	 */
	public final void checkRanking()
	{
		if (this.registered) {
			return;
		}
		if ((this.challenge) 
				&& (this.notificationsEnabled) 
				&& (System.currentTimeMillis() - this.lastRankingTime > 300000L))
		{
			ContactDao contactDao = new ContactDao(getApplicationContext());
			contactDao.openReadable();
			String message;

			try {
				String[] strArray = contactDao.getNearbyRank(700.0f);
				if (strArray != null) {
					message = "Ranking position " + strArray[0];
				}
				if ((strArray != null) 
						&& (strArray.length > 0))
				{
					int position = Integer.parseInt(strArray[0]);
					message = "Ranking position " + strArray[0] + " and last position " + this.lastRankingPosition;
					if ((position > 0) 
							&& (this.lastRankingPosition > 0) 
							&& ((position < this.lastRankingPosition) || (this.lastRankingPosition == 0)))
					{
						message = this.companyName + "," + getString(R.string.message_incidents_ranking) + " " + String.valueOf(position) + "!";
						this.incidentAlert.notifyIncident(message, 1038, true);
					}
					this.lastRankingPosition = position;
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
				message = "Ranking exception " + e.toString();
			}
			finally {
				contactDao.database.close();
				contactDao.close();
			}
			this.lastRankingTime = System.currentTimeMillis();
		}
	}

	/**
	 * Notifies only between 06:00 and 18:59 and schedules IncidentTask 6 minutes later. The shown
	 * flag is set even outside those hours, so no retry follows later in the day.
	 */
	public final void showLightsReminder() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if ((hour > 5) && (hour < 19)) {
			String title = this.notifier.context.getString(R.string.txt_reminder);
			String text = this.notifier.context.getString(R.string.message_incidents_road_lights);
			this.notifier.show(new Intent(this.notifier.context, MainActivity.class), 1222, title, text, this.notifier.loggedIn);
			new Handler().postDelayed(new IncidentTask(this.notifier), 360000L);
			this.incidentAlert.notifyIncident(getString(R.string.message_incidents_road_lights), 1050, true);
		}
		this.lightsReminderShown = true;
		System.currentTimeMillis();
	}

	/**
	 * Paired with startGpsStatus through gpsStatusListening, so the listener is added and removed
	 * at most once per cycle.
	 */
	public final void stopGpsStatus()
	{
		if (!this.gpsStatusListening) {
			return;
		}
		this.gpsStatusListening = false;
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeGpsStatusListener(this);
	}


	/**
	 * Rebuilds lastLocation from StatsPreferences, with accuracy and speed set to 0, and restores
	 * the static totals, the battery flag and the location provider. handleLocation calls it on
	 * the first fix and onStartCommand calls it before choosing a provider.
	 */
	public final void loadState()
	{
		if (this.stats == null) {
			this.stats = new StatsPreferences(getApplicationContext());
		}
		this.lastLocation = new Location("LOCAL");

		this.lastLocation.setAccuracy(this.stats.getAccuracy());
		this.lastLocation.setAccuracy(0.0F);
		this.lastLocation.setLongitude(this.stats.getLongitude());
		this.lastLocation.setLatitude(this.stats.getLatitude());
		this.lastLocation.setTime(this.stats.getLastLocationTime());

		this.lastLocation.setSpeed(0.0F);

		this.stats.initPrefs();

		LocationService.stopTime = this.stats.prefs.getLong("pref_key_stop_time", 0L);
		LocationService.odometer = this.stats.getOdometer();
		this.lastLocationTime = this.stats.getLastLocationTime();
		this.stats.initPrefs();
		this.batteryLow = this.stats.prefs.getBoolean("battery_low", false);
		LocationService.speedBlueTime = this.stats.getSpeedBlue();
		LocationService.speedGreenTime = this.stats.getSpeedGreen();
		LocationService.speedYellowTime = this.stats.getSpeedYellow();
		LocationService.speedRedTime = this.stats.getSpeedRed();

		LocationService.cityBlueTime = this.stats.getSpeedCityBlue();
		LocationService.cityGreenTime = this.stats.getSpeedCityGreen();
		LocationService.cityYellowTime = this.stats.getSpeedCityYellow();
		LocationService.cityRedTime = this.stats.getSpeedCityRed();

		this.stats.initPrefs();
		LocationService.morningTime = this.stats.prefs.getLong("pref_key_period_morning", 0L);
		this.stats.initPrefs();
		LocationService.afternoonTime = this.stats.prefs.getLong("pref_key_period_afternoon", 0L);
		this.stats.initPrefs();
		LocationService.nightTime = this.stats.prefs.getLong("pref_key_period_night", 0L);
		this.stats.initPrefs();
		LocationService.dawnTime = this.stats.prefs.getLong("pref_key_period_dawn", 0L);

		this.stats.initPrefs();
		LocationService.maxSpeed = this.stats.prefs.getFloat("pref_key_max_speed", 0.0f);

		this.locationProvider = this.stats.getLocationProvider();

		this.activeProvider = this.locationProvider;
	}

	/**
	 * Uses the long average, in m/s: above 22 means highway, above 17 means road, and anything
	 * else means city. The result is shared with IncidentsService.roadType.
	 */
	public final void updateAreaType()
	{
		if (this.longSpeedAverage.average() > 22.0F)
			this.areaType = "highway";
		else if (this.longSpeedAverage.average() > 17.0F)
			this.areaType = "road";
		else
			this.areaType = "city";
		IncidentsService.roadType = this.areaType;
	}

	/**
	 * Resetting lastFixTime here gives GPS 120 s to report a fix before onGpsStatusChanged stops
	 * the service.
	 */
	public final void startGpsStatus() {
		if (this.gpsStatusListening) {
			return;
		}

		this.gpsStatusListening = true;
		this.lastFixTime = System.currentTimeMillis();

		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(this);
	}

	/**
	 * The started flag keeps repeated fast fixes from re-sending start intents. IncidentsService
	 * runs only when pref_login_control_incident is above 0, with a default of 3.
	 */
	public final void startIncidents() {
		if (!this.incidentsStarted) {
			this.incidentsStarted = true;
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("pref_login_control_incident", 3) > 0) {
				if (!IncidentsService.isRunning) {
					Intent intent = new Intent(getApplicationContext(), IncidentsService.class);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Calling this also refreshes the static settingFlag as a side effect.
	 */
	public static boolean isServiceActive(LocationService service) {
		return service.updateSettingFlag();
	}

	public static int getCurrentPath() {
		return currentPath;
	}

	/**
	 * Only registered devices upload. API 26 and above need startForegroundService for a
	 * background start.
	 */
	public final void startUpload() {

		Intent uploadIntent = new Intent(this, UploadService.class);
		if (this.registered) {
			if (!UploadService.running) {
				if (Build.VERSION.SDK_INT >= 26) {
					startForegroundService(uploadIntent);
				} else {
					startService(uploadIntent);
				}
			}
		}
	}

	/**
	 * Registered devices record a stop-service incident (1048) at the last position before
	 * IncidentsService is stopped. The started flag is cleared so that a later start is possible.
	 */
	public final void stopIncidents() {
		if (this.registered) {
			if (this.lastLocation != null) {
				this.incidentAlert.recordIncident(
						getApplicationContext(), 
						1048, 
						this.useLocalClock ? System.currentTimeMillis() : this.lastLocation.getTime(), 
						null, "", 
						this.lastLocation.getLatitude(), 
						this.lastLocation.getLongitude(), 
						0.0F, 
						0.0F, 
						0.00F, 
						0.0F, 
						0.0D, 
						0.0D, 
						0.0D,
						0.0D, 
						0, 
						0, 
						"stop-service");
			}
		}
		if (IncidentsService.isRunning) {
			Intent intent = new Intent(getApplicationContext(), IncidentsService.class);
			stopService(intent);
			this.incidentsStarted = false;
		}
	}

	/**
	 * Starts tracking only when the snooze time has passed, the service is not already active and,
	 * for registered devices, the current time falls within the working hours. It then acquires
	 * the wake lock, restores state, starts the provider, registers the receivers and builds the
	 * averages before returning START_STICKY; otherwise it returns START_NOT_STICKY and stays
	 * idle.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int inWorkingHours = 1;
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		if (this.registered) {
			appPreferences.ensurePreferences();
			String hoursStart = appPreferences.preferences.getString("pref_working_hours_start", "--");
			appPreferences.ensurePreferences();
			String hoursEnd = appPreferences.preferences.getString("pref_working_hours_end", "--");
			appPreferences.ensurePreferences();
			String workingDays = appPreferences.preferences.getString("pref_working_days", "--");

			if (!hoursStart.equals("--")) {
				if (!hoursEnd.equals("--")) {
					if (!hoursStart.equals("")) {
						if (!hoursEnd.equals("")) {
							String[] startParts = hoursStart.split(":");
							String[] endParts = hoursEnd.split(":");
							if ((startParts != null) && (endParts != null)) {
								int startHour = Integer.parseInt(startParts[0]);
								int startMinute = Integer.parseInt(startParts[1]);
								int endHour = Integer.parseInt(endParts[0]);
								int endMinute = Integer.parseInt(endParts[1]);
								Date date = new Date();
								Calendar calendar = GregorianCalendar.getInstance();
								calendar.setTime(date);
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);

								// Days are matched as substrings of Calendar.DAY_OF_WEEK numbers,
								// Sunday being 1. With "23456", 08:00 to 18:00, a Monday at 18:05
								// has hour equal to the end hour and minute above 0, so it is out
								// of hours.
								if ((!workingDays.contains(Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)))) || (hour < startHour) || ((hour == startHour) && (minute < startMinute)) || (hour > endHour) || ((hour == endHour) && (minute > endMinute)))
								{
									Toast.makeText(getApplicationContext(), "Out of working hours", Toast.LENGTH_LONG).show();
									inWorkingHours = 0;
								}
							}
						}
					}
				}
			}
		}
		long now = System.currentTimeMillis();
		appPreferences.ensurePreferences();
		if ((now > appPreferences.preferences.getLong("pref_snooze_until", 0L)) && (!isActive)) {
			if (inWorkingHours != 0) {
				pendingStartEvent = true;
				this.notifier.cancelAll();

				this.wakeLock.acquire();

				this.stats.initPrefs();
				// closed_ok is false here from the previous start until onDestroy commits true.
				// Finding it still false at the next start means the last instance was not shut
				// down cleanly.
				if ((!this.stats.prefs.getBoolean("closed_ok", false)) && 
						(this.registered)) {
					this.notifier.saveChallengeEvent("turned-off", getString(R.string.message_location_report_force_closed), System.currentTimeMillis());
					String message = getString(R.string.message_location_notification_force_closed);
					showNotification(1214, getString(R.string.message_location_notification_title), message);
				}

				this.stats.openEditor();
				this.stats.prefsEditor.putBoolean("closed_ok", false);
				this.stats.prefsEditor.commit();

				this.stats.resetDailyDataIfNeeded();
				// Must run before the provider choice, because locationProvider comes from the
				// restored state.
				loadState();
				if (this.locationProvider.equals("FUSED_LOCATION")) {
					this.fusedLocationManager = new FusedLocationManager(getApplicationContext());
					this.fusedLocationManager.start();
				} else {
					this.gpsLocationManager = new GpsLocationManager(getApplicationContext());
					this.gpsLocationManager.requestGpsUpdates();
				}

				IntentFilter intentFilter;
				intentFilter = new IntentFilter();

				if (Build.VERSION.SDK_INT >= 19) {
					intentFilter.addAction("android.location.MODE_CHANGED");
				}
				intentFilter.addAction("android.location.PROVIDERS_CHANGED");
				getApplicationContext().registerReceiver(this.providerReceiver, intentFilter);

				intentFilter = new IntentFilter();
				intentFilter.addAction("android.intent.action.BATTERY_LOW");
				intentFilter.addAction("android.intent.action.BATTERY_OKAY");
				getApplicationContext().registerReceiver(this.batteryReceiver, intentFilter);

				intentFilter = new IntentFilter();
				intentFilter.addAction("android.intent.action.SCREEN_OFF");
				intentFilter.addAction("android.intent.action.USER_PRESENT");
				getApplicationContext().registerReceiver(this.screenReceiver, intentFilter);

				intentFilter = new IntentFilter();
				intentFilter.addAction("LOCATION_CHANGED_INTENT_FILTER");
				// From API 33 the location receiver is registered as not exported, so only this
				// app can deliver fixes to it.
				if (Build.VERSION.SDK_INT >= 33) {
					getApplicationContext().registerReceiver(this.locationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					getApplicationContext().registerReceiver(this.locationReceiver, intentFilter);
				}

				checkNetwork();
				this.incidentsStarted = false;
				isActive = true;
				gpsStatus = 0;
				// Setting the update time to now before running the watchdog makes its first check
				// pass and schedules the next one 90 s later.
				this.lastGpsUpdate = System.currentTimeMillis(); //Resets GPS first position
				this.handler = new Handler();
				this.watchdog.run();

				this.lastStopSaveTime = 0;
				this.notificationsEnabled = appPreferences.isNotification();

				// The averages are assigned after the receivers are registered. Broadcasts reach
				// the main thread only after this method returns, so they exist by the first fix.
				if (this.challenge) {
					this.longSpeedAverage = new RollingAverage(150);
				} else {
					this.longSpeedAverage = new RollingAverage(50);
				}
				this.shortSpeedAverage = new RollingAverage(3);
				this.headingAverage = new RollingAverage(1);

				intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
				// Registering a null receiver returns the sticky BATTERY_CHANGED intent, which
				// gives the current level at once.
				onBatteryChanged(getApplicationContext().registerReceiver(null, intentFilter));

				appPreferences.ensurePreferences();
				this.networkCharging = appPreferences.preferences.getBoolean("pref_network_charging", false);

				this.networkWifi = appPreferences.isNetworkWifi();
				isActive = true;
				isClosing = false;
				if (this.registered) {

					//To accommodate low gps signal
					appPreferences.ensurePreferences();
					if (appPreferences.preferences.getBoolean("pref_local_weak_gps_signal", false)) {
						LocationService.maxAccuracy = 30L;
					}

					updateSettingFlag();
					if (this.registered) {
						if (!this.networkCharging) {
							if (!this.networkWifi) {
								if (!UploadService.running) {
									startUpload();
								}
							}			
						}
					}

					long lastSyncApp = appPreferences.getAuthorizedLastSyncApp();		
					// The data update service runs when the last authorised sync is more than one
					// day old.
					if (System.currentTimeMillis() - lastSyncApp > 86400000L) { //once a day
						Intent updateDataIntent = new Intent(getApplicationContext(), UpdateDataService.class);
						startService(updateDataIntent);
					}
				}

				if (this.challenge) {

					//Checks if Should reset speed db data
					appPreferences.ensurePreferences();
					// The local speed file is deleted once when the reset preference is true, and
					// the preference is then cleared.
					if (appPreferences.preferences.getBoolean("pref_reset_max_speed", true)) {
						getApplicationContext().deleteFile("speed.csv");

						appPreferences.ensureEditor();
						appPreferences.editor.putBoolean("pref_reset_max_speed", false);
						appPreferences.editor.commit();
					}

					//Loads Speed RTree
					this.speedChecker = new SpeedChecker(getApplicationContext());
					SpeedChecker checker = this.speedChecker;
					// Builds the R-tree only once per checker. Each speed record and each stop
					// becomes a box stretching 100 m north and east of its point, keyed by an
					// index into points, so hasStopNearby and checkSpeed can look up records by
					// position.
					if (checker.rtree == null) {
						double longitudeDelta = checker.metersToLonDegrees(100.0);
						double latitudeDelta = checker.metersToLatDegrees(100.0);
						checker.rtree = new RTree();
						checker.rtree.clear();
						SparseArray<SpeedRecord> records = checker.points;
						if (records != null) {
							records.clear();
						}
						checker.points = new SparseArray<>();
						SpeedDao speedDao = new SpeedDao(checker.context);
						speedDao.openReadable();
						int index = 0;
						try {
							Cursor cursor = speedDao.queryAll();
							String s = "Database size " + cursor.getCount();
							int idColumn = cursor.getColumnIndexOrThrow("_id");
							int latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
							int longitudeColumn = cursor.getColumnIndexOrThrow("longitude");
							int speedColumn = cursor.getColumnIndexOrThrow("speed");
							int bearingColumn = cursor.getColumnIndexOrThrow("bearing");
							int postcodeColumn = cursor.getColumnIndexOrThrow("postcode");
							int statusColumn = cursor.getColumnIndexOrThrow("status");
							if (cursor.moveToFirst()) {
								do {
									long id = cursor.getLong(idColumn);
									double latitude = cursor.getDouble(latitudeColumn);
									double longitude = cursor.getDouble(longitudeColumn);
									int speedLimit = cursor.getInt(speedColumn);
									int bearing = cursor.getInt(bearingColumn);
									int postcode = cursor.getInt(postcodeColumn);
									int status = cursor.getInt(statusColumn);
									SpeedRecord record = new SpeedRecord(latitude, longitude, speedLimit, bearing, id, postcode, status);
									BoundingBox box = new BoundingBox(record.latitude, record.latitude + latitudeDelta,
											record.longitude, record.longitude + longitudeDelta);
									checker.rtree.insert(box, index);
									checker.points.append(index, record);
									index++;
								} while (cursor.moveToNext());
							}
							cursor.close();
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							speedDao.db.close();
							speedDao.close();
						}
						StopDatabase stopDatabase = new StopDatabase(checker.context);
						stopDatabase.db = stopDatabase.getReadableDatabase();
						try {
							Cursor cursor = stopDatabase.queryStops();
							int latitudeColumn = cursor.getColumnIndexOrThrow("latitude");
							int longitudeColumn = cursor.getColumnIndexOrThrow("longitude");
							if (cursor.moveToFirst()) {
								index++;
								do {
									double latitude = cursor.getDouble(latitudeColumn);
									double longitude = cursor.getDouble(longitudeColumn);
									SpeedRecord record = new SpeedRecord(latitude, longitude, 0, 0, SpeedRecord.RecordType.STOP);
									BoundingBox box = new BoundingBox(record.latitude, record.latitude + latitudeDelta,
											record.longitude, record.longitude + longitudeDelta);
									checker.rtree.insert(box, index);
									checker.points.append(index, record);
									index++;
								} while (cursor.moveToNext());
							}
							cursor.close();
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							stopDatabase.db.close();
							stopDatabase.close();
						}
					}
				}
				checkRanking();
				// START_STICKY asks the system to recreate the service if it is killed while
				// tracking.
				return START_STICKY;
			}
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Forwards BATTERY_LOW and BATTERY_OKAY broadcasts to onBatteryChanged.
	 */
	public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocationService.notifyBatteryChanged(LocationService.this, intent);
		}
	};

	/**
	 * The level is the fraction level/scale, so 10 of 100 gives 0.1. Below 0.15 marks the battery
	 * as low, both on the instance and in StatsPreferences.
	 */
	public final void onBatteryChanged(Intent intent) {
		float batteryLevel = (float) intent.getIntExtra("level", -1) / intent.getIntExtra("scale", -1);
		StatsPreferences statsPreferences  = new StatsPreferences(getApplicationContext());
		if (batteryLevel < 0.15D) {
			this.batteryLow = true;
			statsPreferences.setBatteryLow(true);
		} else {
			this.batteryLow = false;
			statsPreferences.setBatteryLow(false);
		}
	}

	/**
	 * Screen off cancels notification 1217. An unlock refreshes the widgets and, when the device
	 * is driving above 4 m/s with a fix of at most 10 m taken within 5 s, records unauthorised use
	 * (1037) after 3 s unless the service is closing.
	 */
	public final BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		public void onReceive(final Context context, Intent intent)
		{
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				LocationService.this.notifier.cancel(1217);
			} else if (intent.getAction().equals("android.intent.action.USER_PRESENT"))
			{
				WidgetProvider.refreshWidgets(LocationService.this.getApplicationContext());
				if (!LocationService.alertsSuppressed) {
					//Show alert in case of non authorized use of device
					if ((!LocationService.this.cipaChallenge || !LocationService.this.ignoreUseWhileDriving)
							&& LocationService.this.shortSpeedAverage.average() > 4.0D) {
						if (LocationService.this.driving) {
							Location location = LocationService.this.lastLocation;
							if ((location != null) 
									&& (location.getAccuracy() <= 10.0f)
									&& (LocationService.this.lastLocation.hasSpeed()) 
									&& (LocationService.this.lastLocation.getSpeed() > 4.0) 
									&& (System.currentTimeMillis() - LocationService.this.lastLocationTime) / 1000L < 5L
									&& !LocationService.isClosing)
							{
								new Handler().postDelayed(new Runnable()
								{
									public void run() {

										if (!LocationService.isClosing) {
											LocationService.this.incidentAlert.notifyIncident(LocationService.this.getString(R.string.message_incidents_non_authorized_use), 1037, true);
											LocationService.this.incidentAlert.recordIncident(
													context, 
													1037, 
													LocationService.this.useLocalClock ? System.currentTimeMillis() : LocationService.this.lastLocation.getTime(), 
															null, 
															"", 
															LocationService.this.lastLocation.getLatitude(), 
															LocationService.this.lastLocation.getLongitude(), 
															LocationService.this.shortSpeedAverage.average(), 
															LocationService.this.shortSpeedAverage.average(), 
															0.0F, 
															LocationService.this.lastLocation.getAccuracy(),
															LocationService.this.headingAverage.average(),
															0.0,
															0.0,
															0.0,
															3, //incident level
															LocationService.currentPath, 
															"");
											LocationService.this.lastUnauthorizedUseTime = System.currentTimeMillis();
										}
									}
								}
								, 3000L);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Rebuilds a Location from the extras sent by the provider managers and passes it to
	 * handleLocation.
	 */
	public final BroadcastReceiver locationReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("LOCATION_CHANGED_INTENT_FILTER")) {
				LocationService.this.getApplicationContext();
				Bundle extras = intent.getExtras();

				Location location;

				if (extras == null) {
					location = null;
				} else {
					String provider = extras.getString("KEY_PROVIDER");
					double latitude = extras.getDouble("KEY_LATITUDE");
					double longitude = extras.getDouble("KEY_LONGITUDE");
					float speed = extras.getFloat("KEY_SPEED");
					float bearing = extras.getFloat("KEY_BEARING");
					long timestamp = extras.getLong("KEY_TIMESTAMP");
					float accuracy = extras.getFloat("KEY_ACCURACY");

					location = new Location(provider);
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					location.setSpeed(speed);
					location.setBearing(bearing);
					location.setAccuracy(accuracy);
					location.setTime(timestamp);
				}

				LocationService.this.handleLocation(location);
			}
		}
	};

	/**
	 * On any location provider or mode change, notification 1213 is shown while GPS is off and
	 * cancelled once it is on again.
	 */
	public final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!LocationService.isServiceActive(LocationService.this)) {
				LocationService.this.showNotification(1213, 
						LocationService.this.getString(R.string.message_location_notification_title), 
						LocationService.this.getString(R.string.message_location_gps_off));
			}
			else {
				LocationService.this.notifier.cancel(1213);
			}
		}
	};

	public Notification buildNotification(String title,
			String text) {
		return this.notifier.buildNotification(title, text);
	}

	/**
	 * Notifications 1214 and 1217 respect the notifications setting; every other id is always
	 * shown.
	 */
	public void showNotification(int id, String title, String text) {

		if (((id != 1214) && (id != 1217)) || (this.notificationsEnabled))
			this.notifier.showNotification(id, title, text);
	}

	/**
	 * Registered devices only. The customer target is reloaded at most once a minute, and the
	 * distance is checked at most every 5 s. Within 700 m, one SMS is sent to the customer's first
	 * phone number, the pending task is cleared and the target reset, so each delivery is messaged
	 * once.
	 */
	public final void handleSmsPosition(Location location) {
		if (!this.registered) {
			return;
		}
		if (System.currentTimeMillis() - this.lastSmsLoadTime > 60000L) {
			AppPreferences preferences = new AppPreferences(getApplicationContext());
			long taskId = preferences.getTaskDeliverSmsTaskId();
			long customerId = preferences.getTaskDeliverSmsCustomerId();
			if (taskId != 0L && customerId != 0L) {
				CustomerDao customerDao = new CustomerDao(getApplicationContext());
				customerDao.open();
				try {
					Cursor cursor = customerDao.getCustomer(customerId);
					if (cursor.moveToFirst()) {
						int latitudeColumn = cursor.getColumnIndexOrThrow("lat");
						int longitudeColumn = cursor.getColumnIndexOrThrow("lon");
						double latitude = cursor.getDouble(latitudeColumn);
						double longitude = cursor.getDouble(longitudeColumn);
						this.smsTarget = new Location("SMS");
						this.smsTarget.setLatitude(latitude);
						this.smsTarget.setLongitude(longitude);
					}
					cursor.close();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					customerDao.database.close();
					customerDao.close();
				}
			}
			this.lastSmsLoadTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - this.lastSmsCheckTime > 5000L) {
			Location target = this.smsTarget;
			if (target != null && target.distanceTo(location) < 700.0 && this.registered) {
				AppPreferences preferences = new AppPreferences(getApplicationContext());
				long customerId = preferences.getTaskDeliverSmsCustomerId();
				long taskId = preferences.getTaskDeliverSmsTaskId();
				if (customerId != 0L && taskId != 0L) {
					SmsManager manager = SmsManager.getDefault();
					TaskDatabase taskDatabase = new TaskDatabase(getApplicationContext());
					taskDatabase.open();
					CustomerDao customerDao = new CustomerDao(getApplicationContext());
					customerDao.open();
					try {
						Cursor taskCursor = taskDatabase.getTask(taskId);
						Cursor customerCursor = customerDao.getCustomer(customerId);
						if (taskCursor.moveToFirst() && customerCursor.moveToFirst()) {
							int workColumn = taskCursor.getColumnIndexOrThrow("work_todo");
							String phone = customerCursor.getString(customerCursor.getColumnIndexOrThrow("telephone1"));
							manager.sendTextMessage(phone, null,
									"Entrega " + taskCursor.getString(workColumn)
									+ " a caminho, por favor prepara para receber.", null, null);
							preferences.setTaskDeliverSms(0L, 0L);
							this.smsTarget = null;
							new TaskNotifier(getApplicationContext()).notifyTaskSms(customerId);
						}
						taskCursor.close();
						customerCursor.close();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						taskDatabase.database.close();
						taskDatabase.close();
						customerDao.database.close();
						customerDao.close();
					}
				}
			}
			this.lastSmsCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Queues an incident for upload via UploadTask.insertRecord, together with the sound and phone
	 * comments and the app version code. The version code is 0 if the package lookup fails.
	 */
	public final void sendIncident(
			String code, 
			long incidentTime, 
			int wait_time, 
			int incident_level, 
			String comment, 
			double latitude, 
			double longitude,
			double accuracy, 
			float maxSpeed, 
			float minSpeed, 
			float maxAcceleration, 
			float minAcceleration, 
			float maxBearing, 
			float minBearing, 
			float maxLat,
			float minLat, 
			int first_incident, 
			float duration, 
			int direction, 
			float maxRadius, 
			float minRadius,
			float maxSteadiness, 
			float minSteadiness, 
			float maxvertical) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = 0;
		}
		try {
			ServerRequest incidentrequest = new IncidentRequest(
					getApplicationContext(),
					code, 
					incidentTime, 
					this.soundComment, 
					this.phoneComment, 
					wait_time, 
					incident_level, 
					comment, 
					latitude, 
					longitude,
					accuracy,
					maxSpeed, 
					minSpeed, 
					maxAcceleration, 
					minAcceleration, 
					maxBearing,
					minBearing, 
					maxLat,
					minLat,
					first_incident, 
					duration, 
					direction, 
					maxRadius, 
					minRadius,
					maxSteadiness, 
					minSteadiness, 
					maxvertical,
					versionCode);
			UploadTask.insertRecord(getApplicationContext(), IncidentRequest.class.toString(), incidentrequest.getBody(), 1);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void notifyBatteryChanged(LocationService service, Intent intent) {
		service.onBatteryChanged(intent);
	}

	/**
	 * Asks StatsPreferences for a different provider after a GPS failure. The result is persisted
	 * by the next saveState.
	 */
	public final void updateProvider()
	{
		this.activeProvider = this.stats.changeLocationProvider(this.locationProvider);
	}

	/**
	 * Refreshes networkConnected from the active network when more than 30 s have passed since
	 * lastNetworkCheck.
	 */
	public final void checkNetwork() {
		if (System.currentTimeMillis() - this.lastNetworkCheck > 30000L) {
			ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			this.networkConnected = ((networkInfo != null) && (networkInfo.isConnected()));
		}
	}

	/**
	 * With a location, writes the position, totals, colour bins, score, periods, provider and
	 * signal ratio, each batch with its own commit. With or without one, it then advances the
	 * stored path unless keepPath is set and copies the result to currentPath.
	 */
	public final void saveState(Location location) {
		if (this.stats == null) {
			this.stats = new StatsPreferences(getApplicationContext());
		}
		if (location != null) {
			this.stats.openEditor();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double altitude = location.getAltitude();
			float accuracy = location.getAccuracy();
			long time = location.getTime();
			this.stats.openEditor();
			this.stats.prefsEditor.putFloat("altitude", (float)altitude);
			this.stats.prefsEditor.putFloat("pref_key_latitude", (float)latitude);
			this.stats.prefsEditor.putFloat("pref_key_longitude", (float)longitude);
			this.stats.prefsEditor.putFloat("pref_key_accuracy", accuracy);
			this.stats.prefsEditor.putLong("pref_key_time", time);
			this.stats.prefsEditor.commit();
			float maxSpeedValue = LocationService.maxSpeed; //saves max speed
			this.stats.openEditor();
			this.stats.prefsEditor.putFloat("pref_key_max_speed", maxSpeedValue);
			this.stats.prefsEditor.commit();
			this.stats.setBatteryLow(this.batteryLow);

			long duration = LocationService.stopTime; //saves stop time
			this.stats.openEditor();
			this.stats.prefsEditor.putLong("pref_key_stop_time", duration);
			this.stats.prefsEditor.commit();

			duration = LocationService.runTime; //saves run time
			this.stats.openEditor();
			this.stats.prefsEditor.putLong("pref_key_run_time", duration);
			this.stats.prefsEditor.commit();

			float odometerValue = LocationService.odometer; //saves odometer
			this.stats.openEditor();
			this.stats.prefsEditor.putFloat("pref_key_odometer", odometerValue);
			this.stats.prefsEditor.commit();

			long speedBlue = LocationService.cityBlueTime; //Speed spectogram blue
			long	speedGreen = LocationService.cityGreenTime; //Speed spectogram green
			long	speedYellow = LocationService.cityYellowTime; //Speed spectogram yellow
			long	speedRed = LocationService.cityRedTime; //Speed spectogram red
			this.stats.initPrefs();
			// Example: blue 100, green 200, yellow 50 and red 50 s give (70+200-25-50)/400 =
			// 0.4875. With a total of 0 the score stays 0.
			long total = speedBlue + speedGreen + speedYellow + speedRed;
			float score = 0;
			if (total > 0)
			{
				//Score Blue 0.7, Green 1.0, Yellow -0.5, Red -1
				score  =  (float)
						((		( 	0.7 * ((double)		(speedBlue)))
								+	((double) 		speedGreen)
								-	( 	0.5 * ((double)		(speedYellow)))
								-	((double)	(speedRed))
								)/(double)total);
			}
			this.stats.openEditor();
			this.stats.prefsEditor.putLong("pref_key_speed_city_blue", speedBlue);
			this.stats.prefsEditor.putLong("pref_key_speed_city_green", speedGreen);
			this.stats.prefsEditor.putLong("pref_key_speed_city_yellow", speedYellow);
			this.stats.prefsEditor.putLong("pref_key_speed_city_red", speedRed);
			this.stats.prefsEditor.putFloat("pref_key_score", score);
			this.stats.prefsEditor.commit();

			//Time per period
			speedBlue = LocationService.morningTime;
			speedGreen = LocationService.afternoonTime;
			speedYellow = LocationService.nightTime;
			speedRed = LocationService.dawnTime;

			this.stats.openEditor();
			this.stats.prefsEditor.putLong("pref_key_period_morning", speedBlue);
			this.stats.prefsEditor.putLong("pref_key_period_afternoon", speedGreen);
			this.stats.prefsEditor.putLong("pref_key_period_night", speedYellow);
			this.stats.prefsEditor.putLong("pref_key_period_dawn", speedRed);
			this.stats.prefsEditor.commit();

			speedBlue = LocationService.speedBlueTime; //Speed spectogram blue
			speedGreen = LocationService.speedGreenTime; //Speed spectogram green
			speedYellow = LocationService.speedYellowTime; //Speed spectogram yellow
			speedRed = LocationService.speedRedTime; //Speed spectogram red

			this.stats.openEditor();
			this.stats.prefsEditor.putLong("pref_key_speed_blue", speedBlue);
			this.stats.prefsEditor.putLong("pref_key_speed_green", speedGreen);
			this.stats.prefsEditor.putLong("pref_key_speed_yellow", speedYellow);
			this.stats.prefsEditor.putLong("pref_key_speed_red", speedRed);
			this.stats.prefsEditor.commit();

			String provider = this.activeProvider;
			this.stats.openEditor();
			this.stats.prefsEditor.putString("pref_key_location_provider", provider);
			this.stats.prefsEditor.commit();

			double poor = LocationService.poorSignalCount;
			double good = LocationService.goodSignalCount;
			// A good share of 0.1 or less is not stored. Above 0.6 the provider is added to the
			// preferred list; between those values it is removed. For example, 70 good and 30 poor
			// fixes give 0.7 and add it.
			if ((poor + good) > 0 && (float)(good / (poor + good)) > 0.1f)
			{
				float gpsSignalRatio = (float)(good / (poor + good));
				this.stats.openEditor();
				this.stats.prefsEditor.putFloat("pref_key_gps_signal_ratio", gpsSignalRatio);
				this.stats.prefsEditor.commit();
				if (gpsSignalRatio > 0.6F) {
					this.stats.addLocationProvider(this.locationProvider);
				} else {
					this.stats.removeLocationProvider(this.locationProvider);
				}
			}
		}

		int path = this.stats.getPath();
		if (!this.keepPath)
			path++;
		this.stats.openEditor();
		this.stats.prefsEditor.putInt("path", path);
		this.stats.prefsEditor.commit();
		currentPath = this.stats.getPath();
	}

	/**
	 * Non-registered devices only, called while driving. Every 30 s or more, 30 s are added to the
	 * period of the current hour: 0–5 dawn, 6–12 morning, 13–19 afternoon, 20–23 night.
	 */
	public final void updatePeriods() {
		if (this.registered) {
			return;
		}

		if (System.currentTimeMillis() - this.lastPeriodTime > 30000L) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			if (calendar.get(Calendar.HOUR_OF_DAY) <= 5) {
				LocationService.dawnTime += 30000L;
			} else if (calendar.get(Calendar.HOUR_OF_DAY) <= 12) {
				LocationService.morningTime += 30000L;
			} else if (calendar.get(Calendar.HOUR_OF_DAY) <= 19) {
				LocationService.afternoonTime += 30000L;
			} else {
				LocationService.nightTime += 30000L;
			}

			this.lastPeriodTime = System.currentTimeMillis();
		}
	}

	/**
	 * Stores the current GPS setting from TransportModeCodec in the static settingFlag and returns
	 * it.
	 */
	public final boolean updateSettingFlag() {
		if (TransportModeCodec.isGpsEnabled(getContentResolver()))
		{
			settingFlag = true;
			return true;
		}
		settingFlag = false;
		return false;
	}

}
