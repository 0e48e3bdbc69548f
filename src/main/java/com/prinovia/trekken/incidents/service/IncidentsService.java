/*
 * Detects driving incidents (hard braking, hard acceleration and sharp cornering) from the
 * accelerometer inside a started Android service, and uses the proximity sensor to track when the
 * phone is covered. Each accelerometer sample is split into gravity and linear parts, and the sum
 * of the smoothed linear axes is tracked as a signed signal that must show a peak, a sign change
 * and then an opposite peak. A completed pattern goes to evaluateIncident, which measures it
 * against 900-sample windows of the externally supplied bearing and accelSample values. Incidents
 * that pass raise a notification, may be recorded locally, and may be queued for upload. The
 * static setters let other components push location, bearing, thresholds and road context while
 * the service runs.
 */
package com.prinovia.trekken.incidents.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import app.badge.AppPreferences;
import app.notification.IncidentVoiceAlert;
import app.incident.LogisticClassifier;
import app.incident.MovingAverage;
import app.server.request.IncidentRequest;
import app.server.request.ServerRequest;
import app.update.UploadTask;

import com.prinovia.trekken.R;
import com.prinovia.trekken.location.service.LocationService;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Runs as a started, unbound service that receives its own sensor callbacks; detection state lives
 * in instance fields and is only touched from onSensorChanged.
 */
public class IncidentsService extends Service implements SensorEventListener {

    public SensorManager sensorManager;

    public static boolean steadyMode;

    /**
     * Static rolling windows of the externally set bearing and accelSample, each holding 900
     * samples; evaluateIncident reads them back from index snapshots taken at the peaks and the
     * transition.
     */
    public static MovingAverage accelWindow;
    public static MovingAverage angleWindow;

    /**
     * Running gravity estimate and the gravity-free remainder of the latest sample, both created
     * in onStartCommand before any sensor listener is registered.
     */
    public Float[] gravity;
    public Float[] linearAcceleration;

    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public static boolean isRunning;

    /**
     * Per-axis smoothing windows: the accel ones hold 50 linear-acceleration samples, and the gyro
     * ones hold 100 raw accelerometer samples for updateOrientation; all are null until
     * onStartCommand.
     */
    public MovingAverage accelXWindow = null;
    public MovingAverage accelZWindow = null;
    public MovingAverage accelYWindow = null;
    public MovingAverage gyroXWindow = null;
    public MovingAverage gyroZWindow = null;
    public MovingAverage gyroYWindow = null;

    /**
     * Thresholds set from outside; speedThreshold goes into the classifier features and upload
     * payloads.
     */
    public static float accelThreshold;
    public static float gyroThreshold;
    public static float speedThreshold;

    public static boolean deadlineMode;
    /**
     * Built once when the instance is created, so the day of month embedded in it is the day the
     * service object was made.
     */
    public String dataFilePrefix = Environment.getExternalStorageDirectory() + "/trekken/accelerometer/data_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "_";
    public static boolean pausedFlag;

    /**
     * proximityClear is true while the last proximity reading was at or beyond the sensor's
     * maximum range; the range defaults to 1 until onStartCommand reads the real sensor.
     */
    public boolean proximityClear = true;
    public float proximityMaxRange = 1;

    public IncidentVoiceAlert incidentNotifier = null;

    /**
     * Filters weak classifications: "city" keeps all, "road" needs 3 or more, "highway" needs 5 or
     * more, and any other value also keeps all.
     */
    public static String roadType = "city";

    /**
     * Current context pushed in by other components; each detection snapshot copies these at the
     * moment a peak or transition is seen.
     */
    public static float bearing;
    public static float accelSample;
    public static double currentLat;
    public static double currentLng;
    public static float currentSpeed;

    public boolean offline = false;

    public boolean proximityEnabled = false;

    /**
     * Written with wall-clock milliseconds whenever an incident is reported.
     */
    public static long lastIncidentTime;
    public boolean sendIncidentData = false;
    public String sensorStatus = "SOff";
    public String userName = "";
    /**
     * Counts low-class warnings; once it passes 3, the brake flag for later low-class events
     * becomes false.
     */
    public int warningCount = 0;
    public boolean positionSeen = false;
    public boolean pocketActive = false;
    /**
     * Sensor timestamp in nanoseconds of the last pocket detection; 0 means none yet.
     */
    public long lastPocketTime = 0;

    public enum PhonePosition {
        POCKET, POSITION
    }

    /**
     * Number of accelerometer samples to skip before detection starts, so the gravity filter and
     * windows can fill first.
     */
    public int warmupCount = 801;
    public float peakAcc = 0;
    public float secondPeakAcc = 0;
    public boolean signChangePending = false;
    public boolean signFlipped = false;
    public int lastSign = 0;
    public int peakSign = 0;
    public int secondPeakSign = 0;
    /**
     * Times are sensor nanoseconds, with 0 meaning unset; the first peak, the sign transition and
     * the opposite second peak each store their own time, speed and position.
     */
    public long peakTime = 0, secondPeakTime = 0, transitionTime = 0;
    public float steadyAtPeak = 0, steadyAtSecondPeak = 0, steadyAtTransition = 0;
    public double peakLat = 0, secondPeakLat = 0;
    public double peakLng = 0, secondPeakLng = 0;
    public double transitionLat = 0, transitionLng = 0;
    /**
     * Window index snapshots, passed to windowAverage and stdDevOver so evaluateIncident can look
     * back from those points.
     */
    public int secondPeakWindowCount = 0, secondPeakAngleCount = 0, transitionAccelCount = 0, transitionAngleCount = 0;
    /**
     * Magnitude of the last in-band sample; a new peak is only taken when the magnitude has not
     * fallen below it.
     */
    public float lastAbsDelta = 0;
    public long startTime = 0;
    public int orientation = -1;

    public static void setPausedFlag(boolean flag) {
        pausedFlag = flag;
    }

    public static void enableSteadyMode(double speed) {
        steadyMode = true;
    }

    public static void setSpeedThreshold(float thres) {
        speedThreshold = thres;
    }

    public static void setGyroThreshold(float thres) {
        gyroThreshold = thres;
    }

    public static void setAccelThreshold(float thres) {
        accelThreshold = thres;
    }

    public static void disableDeadlineMode() {
        deadlineMode = false;
    }

    public static void setBearing(float value) {
        bearing = value;
    }

    public static void disableSteadyMode() {
        steadyMode = false;
    }

    public static void enableDeadlineMode() {
        deadlineMode = true;
    }

    /**
     * Coordinates are copied into peak and transition snapshots, so updates here affect only later
     * detections.
     */
    public static void setLocation(double lat, double lng) {
        currentLat = lat;
        currentLng = lng;
    }

    public static void setAccelSample(float value) {
        accelSample = value;
    }

    public static void onSpeedUpdate(double speed) {
    }

    public static void resetState() {
    }

    public static void clearState() {
    }

    @Override
    public void onDestroy() {
        // Relies on onStartCommand having created incidentNotifier and wakeLock; the three
        // notification ids cancelled here match those posted elsewhere by the notifier.
        IncidentsService.isRunning = false;
        getApplicationContext();
        incidentNotifier.cancelNotification(1027);
        getApplicationContext();
        incidentNotifier.cancelNotification(1022);
        getApplicationContext();
        incidentNotifier.cancelNotification(1021);
        // The lock is acquired in onStartCommand and released once here; the listener is
        // unregistered so callbacks stop after destruction.
        wakeLock.release();
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static isRunning guard makes repeated start intents reuse the existing setup instead
        // of creating a second wake lock and duplicate listener registrations.
        if (!IncidentsService.isRunning) {
            powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so sensor events keep
            // being processed.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "main_lock");
            wakeLock.acquire();

            // 50-sample per-axis means of linear acceleration feed the sign-and-peak signal.
            accelXWindow = new MovingAverage(50);
            accelZWindow = new MovingAverage(50);
            accelYWindow = new MovingAverage(50);
            // Recreated on each fresh start, so indices and history from an earlier run are
            // dropped.
            IncidentsService.accelWindow =  new MovingAverage(900);
            IncidentsService.angleWindow =  new MovingAverage(900);

            // 100-sample means of the raw axes, used only to steady the orientation estimate.
            this.gyroXWindow = new MovingAverage(100);
            this.gyroZWindow = new MovingAverage(100);
            this.gyroYWindow = new MovingAverage(100);

            // Starting gravity at zero means early linear values are close to the raw readings,
            // which is why warmupCount delays detection.
            this.gravity = new Float[3];
            this.gravity[0] = 0.0f;
            this.gravity[1] = 0.0f;
            this.gravity[2] = 0.0f;

            this.linearAcceleration = new Float[3];
            this.linearAcceleration[0] = 0.0f;
            this.linearAcceleration[1] = 0.0f;
            this.linearAcceleration[2] = 0.0f;

            // The accelerometer subdirectory is created only in the pass that also creates the
            // parent; if the parent already exists nothing here runs.
            File appDir = new File(Environment.getExternalStorageDirectory()+"/trekken");
            if (!appDir.exists() || !appDir.isDirectory()) {
                appDir.mkdir();
                if (appDir.exists() && appDir.isDirectory()) {
                    File appSubDir = new File(Environment.getExternalStorageDirectory()+"/trekken/accelerometer");
                    appSubDir.mkdir();
                    if (appSubDir.exists() && appSubDir.isDirectory()) {
                    }
                }
            }

            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            incidentNotifier = new IncidentVoiceAlert(this.getApplicationContext());

            AppPreferences settings = new AppPreferences(this.getApplicationContext());

            boolean notification = settings.isNotification();

            settings.getVehicleType();

            // A non-empty register code enables proximity handling and skips reading the debug,
            // notification and phone-number settings, leaving sendIncidentData false and the
            // defaults in place.
            String userId = settings.getRegisterCode();
            this.proximityEnabled = !userId.equals("");

            if (!this.proximityEnabled) {
                this.sendIncidentData = settings.shouldSendDebugData();

                if (settings.isNotification()) {
                    this.sensorStatus = "SOn";
                }

                if (!settings.getChallengePhoneNumber().equals("")) {
                    this.userName = settings.getChallengePhoneNumber();
                }
            }

            // Set before the listeners are registered so a second start request during setup takes
            // the guarded path.
            IncidentsService.isRunning = true;

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            // Each sensor is registered only if the device has it; without an accelerometer no
            // detection runs.
            if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
            if(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_GAME);
                // Kept so proximity readings can be compared as a fraction of the sensor's own
                // maximum.
                this.proximityMaxRange = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
            }
        }
        // The return value is the platform default restart mode for a started service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // stopSelf only requests shutdown, so this event is still processed below.
        if (!LocationService.isActive) {
            stopSelf();
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                processAccelerometer(event.values, event.accuracy, event.timestamp);
                break;
            case Sensor.TYPE_PROXIMITY:
                if (!this.proximityEnabled) {
                    break;
                }

                // Near when the reading is below the maximum range; with a range of 5, a reading
                // of 0 gives 0 and is near, a reading of 5 gives 1 and is not.
                boolean newValue = event.values[0] / this.proximityMaxRange < 1;
                if (newValue) {
                    // Only the change from clear to covered can start a pocket detection; repeated
                    // covered readings are ignored because proximityClear is already false.
                    if (this.proximityClear && !this.pocketActive) {
                        long now = event.timestamp;
                        switch (PhonePosition.POCKET) {
                            case POCKET:
                                // Timestamps are nanoseconds and the long division truncates to
                                // whole seconds, so a new pocket detection needs at least 12 full
                                // seconds since the last one.
                                if (!this.pocketActive && (
                                    lastPocketTime == 0 || (now - lastPocketTime) / 1000000000 >= 12)
                                ) {
                                    this.pocketActive = true;
                                    this.lastPocketTime = now;
                                }
                                break;
                            case POSITION:
                                if (!this.positionSeen) {
                                    this.positionSeen = true;
                                }
                                break;
                        }
                    }
                    this.proximityClear = false;
                } else {
                    // Uncovering after a covered reading ends the pocket state and cancels the
                    // matching notification.
                    if (!this.proximityClear) {
                        this.pocketActive = false;
                        getApplicationContext();
                        this.incidentNotifier.cancelNotification(1022);
                    }
                    this.proximityClear = true;
                }
                break;
        }
    }

    public final void processAccelerometer(float[] event, int accuracy, long eventTime) {
        if (!this.offline) {
            // Records the first event time when online; it is not reset later in this code.
            if (startTime == 0) {
                startTime = eventTime;
            }
        }

        // One bearing and one accelSample value is appended per accelerometer event, so window
        // indices advance at the accelerometer rate.
        IncidentsService.angleWindow.add(bearing);
        IncidentsService.accelWindow.add(accelSample);

        // These means are read before this sample is added below, so the signal used for detection
        // lags the newest sample by one.
        float accelXAverage = this.accelXWindow.average();
        float accelYAverage = this.accelYWindow.average();
        float accelZAverage = this.accelZWindow.average();

        // low-pass filter isolating gravity
        this.gravity[0] = 0.99f * this.gravity[0] + 0.00999999f * event[0];
        // With weight 0.99 on the old value, a steady 9.81 on one axis moves the estimate from 0
        // to about 0.098 after one sample and takes on the order of a few hundred samples to
        // approach the full value.
        this.gravity[1] = 0.99f * this.gravity[1] + 0.00999999f * event[1];
        this.gravity[2] = 0.99f * this.gravity[2] + 0.00999999f * event[2];

        // Linear acceleration is the raw reading minus the current gravity estimate, fed into the
        // 50-sample axis windows.
        this.linearAcceleration[0] = event[0] - this.gravity[0];
        this.linearAcceleration[1] = event[1] - this.gravity[1];
        this.linearAcceleration[2] = event[2] - this.gravity[2];

        accelXWindow.add(this.linearAcceleration[0]);
        accelYWindow.add(this.linearAcceleration[1]);
        accelZWindow.add(this.linearAcceleration[2]);

        // updateOrientation overwrites event's first three values with smoothed ones, so the raw
        // values must be used before this call.
        updateOrientation(event);

        // Starting at 801, the counter reaches 0 on the 801st sample, so detection runs from that
        // sample on; it then settles at -1.
        if (this.warmupCount >= 0) {
            this.warmupCount -= 1;
        }

        if (this.warmupCount <= 0) {
            // The sum of the three axis means is a signed scalar whose sign changes mark the
            // switch from one push to the opposite push.
            double accelSum = accelXAverage + accelYAverage + accelZAverage;

            // Long division truncates to whole seconds, so a peak is dropped only once it is at
            // least 9 seconds old; a pending pair is evaluated first.
            if (peakTime != 0 && (eventTime - peakTime) / 1000000000 > 8.0f) {
                if (secondPeakTime != 0) {
                    evaluateIncident();
                }
                resetDetection(eventTime);
            }

            // A sum of exactly 0 counts as negative; lastSign of 0 means no previous sample since
            // the last reset.
            int currentSign = accelSum > 0 ? 1 : -1;
            if (this.lastSign != currentSign && this.lastSign != 0) {
                this.signFlipped = true;
                this.lastAbsDelta = 0;
                
                // With both peaks present, the next flip closes the pattern; with only the first
                // peak, the flip is recorded as the transition point.
                if (peakTime != 0 && secondPeakTime != 0) {
                    evaluateIncident();
                    resetDetection(eventTime);
                } else if (peakTime != 0) {

                    // Snapshots the transition so evaluateIncident can average the windows between
                    // the peak and this point.
                    this.signChangePending = true;
                    transitionTime = eventTime;
                    transitionAngleCount = IncidentsService.angleWindow.index;
                    transitionAccelCount = IncidentsService.accelWindow.index;
                    transitionLat = IncidentsService.currentLat;
                    transitionLng = IncidentsService.currentLng;
                    steadyAtTransition = IncidentsService.currentSpeed;
                }
            }

            // Only magnitudes from 0.2 to 5.0 can become peaks or update lastAbsDelta; signFlipped
            // stays true through out-of-band samples.
            if (Math.abs(accelSum) >= 0.2f &&
                Math.abs(accelSum) <= 5.0) {

                // Requires a non-falling magnitude; lastAbsDelta is zeroed on each flip, so the
                // first in-band sample after a flip always passes.
                if (Math.abs(accelSum) >= this.lastAbsDelta) {
                    if (peakTime != 0 && this.signChangePending) {
                        // After a transition, a larger magnitude of opposite sign becomes the
                        // second peak; the same sign as the first peak instead restarts from a new
                        // first peak and drops the pending transition.
                        if (secondPeakAcc == 0 || secondPeakAcc < Math.abs(accelSum)) {
                            if (currentSign != peakSign) {
                                secondPeakTime = eventTime;
                                secondPeakAcc = Math.abs((float)accelSum);
                                secondPeakSign = currentSign;

                                secondPeakAngleCount = IncidentsService.angleWindow.index;
                                secondPeakWindowCount = IncidentsService.accelWindow.index;
                                secondPeakLat = IncidentsService.currentLat;
                                secondPeakLng = IncidentsService.currentLng;
                                steadyAtSecondPeak = IncidentsService.currentSpeed;
                            } else {
                                peakTime = eventTime;
                                peakAcc = Math.abs((float)accelSum);
                                peakSign = currentSign;
                                signChangePending = false;
                                
                                transitionTime = 0;
                                secondPeakAcc = 0;
                                secondPeakSign = 0;
                                secondPeakTime = 0;

                                secondPeakAngleCount = 0;
                                secondPeakWindowCount = 0;

                                peakLat = IncidentsService.currentLat;
                                peakLng = IncidentsService.currentLng;
                                steadyAtPeak = IncidentsService.currentSpeed;
                            }
                        }
                    } else if (peakAcc == 0 || peakAcc < Math.abs(accelSum)) {
                        peakTime = eventTime;
                        peakAcc = Math.abs((float)accelSum);
                        peakSign = currentSign;
                        peakLat = IncidentsService.currentLat;
                        peakLng = IncidentsService.currentLng;
                        steadyAtPeak = IncidentsService.currentSpeed;
                    }
                }

                // Updated only for in-band samples; signFlipped clears here so resetDetection sees
                // a flip only when it happened on this same sample.
                lastAbsDelta = Math.abs((float)accelSum);
                this.signFlipped = false;
            }

            // lastSign holds the previous sample's sign until this point.
            this.lastSign = currentSign;
        }
    }

    /**
     * Returns without reporting on any failed check; on success it sets lastIncidentTime,
     * notifies, and depending on offline and sendIncidentData records and queues the incident.
     */
    public final void evaluateIncident() {
        // Wall-clock cooldown: nothing is evaluated within 8000 ms of
        // LocationService.lastIncidentTime.
        long msSinceLastAlert = System.currentTimeMillis() - LocationService.lastIncidentTime;

        if (msSinceLastAlert < 8000L) {
            return;
        }

        // Time between the two peaks in seconds; only gaps from 2 up to but not including 8
        // seconds are evaluated.
        float deltaT = (secondPeakTime - peakTime) / 1000000000f;

        float totalAcc = peakAcc + secondPeakAcc;


        if (deltaT >= 2.0f && deltaT < 8.0f) {
            float area = totalAcc * deltaT / 2;
            // Window length in samples at 50 per second plus one second of margin; a gap of 3.2
            // seconds gives (4 + 1) * 50 = 250.
            int frames = (int)(((Math.ceil(deltaT) + 1) * 50.0));

            // The accelWindow mean over those frames ending at the second peak must reach 4.0 or
            // nothing is reported.
            float frameAverage = IncidentsService.accelWindow.windowAverage(secondPeakWindowCount, frames);

            if (frameAverage >= 4.0f) {
                float angleStdDev = IncidentsService.angleWindow.stdDevOver(secondPeakAngleCount, frames);
                float accelStdDev = IncidentsService.accelWindow.stdDevOver(secondPeakWindowCount, frames);
                double[] classificationVectorData = {0, 0, 0, 0};


                // Low heading spread is handled as braking or acceleration; higher spread falls to
                // the corner branch, which also needs an area above 6.
                if (angleStdDev < 20.0f) {
                    // Requires enough spread in accelWindow: above 4.5 when the mean is at most
                    // 10, above 2.0 when the mean exceeds 10.
                    if (!((frameAverage <= 10.0f && accelStdDev > 4.5f) ||
                        (frameAverage > 10.0f && accelStdDev > 2.0f))) {
                        return;
                    }

                    // Sample counts before and after the transition; 1.3 seconds becomes ceil(1.3)
                    // * 50 = 100 samples.
                    int previousDeltaT = (int)(Math.ceil((transitionTime - peakTime) / 1000000000f) * 50.0);
                    float speedPre = IncidentsService.accelWindow.windowAverage(transitionAccelCount, previousDeltaT);

                    int nextDeltaT = (int)(Math.ceil((secondPeakTime - transitionTime) / 1000000000f) * 50.0);
                    float speedPost = IncidentsService.accelWindow.windowAverage(secondPeakWindowCount, nextDeltaT);

                    // Class starts at 1 and rises by one per whole unit of spread over 4.5; a
                    // spread of 7.8 gives 3 + 1 = 4, and spreads of 17.5 or more exceed 13 and are
                    // dropped below.
                    int classification = (int)(accelStdDev > 4.5f ? accelStdDev - 4.5f : 0.0f) + 1;

                    if (frameAverage <= 10.0f && classification < 1) {
                        return;
                    }

                    // Change in the window mean per half gap; means of 6 and 2 with a 4-second gap
                    // give 4 / 2 = 2.
                    float steadyCorrection = Math.abs(speedPre - speedPost) / (deltaT / 2);


                    if (classification > 13) {
                        return;
                    }

                    // With roadType "road", class 1 and 2 are dropped; with "highway", class 1 to
                    // 4 are dropped.
                    if (!roadType.equals("city") && ((classification < 3 && roadType.equals("road")) ||
                        (classification < 5 && roadType.equals("highway")))) {
                        return;
                    }


                    boolean brake;
                    int eventType;
                    String incidentType = "brake";

                    // A higher mean before the transition than after takes the braking path, which
                    // needs a larger spread than the earlier gate and a false result from the
                    // classifier.
                    if (speedPre > speedPost) {
                        if (!((frameAverage <= 10.0f && accelStdDev > 5.0f) ||
                            (frameAverage > 10.0f && accelStdDev > 3.0f)) ||
                            LogisticClassifier.isIncident(
                                speedPre, frameAverage, classification, accelStdDev, 0.0,
                                speedThreshold, speedPost, steadyCorrection, area)) {
                            return;
                        }

                        // Class 3 and above always sets brake; lower classes set it only while
                        // warningCount is at most 3, and the count rises with each one.
                        if (classification > 2) {
                            eventType = 1036;
                            brake = true;
                        } else {
                            brake = warningCount <= 3;
                            warningCount += 1;
                            eventType = 1035;
                        }
                    } else {
                        // On the acceleration path the counter is advanced before the classifier
                        // check, so a candidate rejected there still counts.
                        if (classification > 2) {
                            brake = true;
                            eventType = 1024;
                        } else {
                            brake = warningCount <= 3;
                            warningCount += 1;
                            eventType = 1023;
                        }

                        if (LogisticClassifier.isIncident(
                            speedPre, frameAverage, classification, accelStdDev, 1.0,
                            speedThreshold, speedPost, steadyCorrection, area)) {
                            return;
                        }

                        incidentType = "acceleration";
                    }

                    // The report time doubles as the new cooldown reference for this service's
                    // lastIncidentTime.
                    long now = System.currentTimeMillis();
                    lastIncidentTime = now;

                    // Upload payloads use the transition coordinates on this path.
                    if (this.sendIncidentData) {
                        sendIncident(incidentType, now, 20, classification, "", this.transitionLat, this.transitionLng, speedThreshold, steadyCorrection, frameAverage, speedPre, speedPost, 0f, 0f, deltaT, peakAcc, peakSign, secondPeakAcc, secondPeakSign, area, frames, angleStdDev, accelStdDev, steadyAtTransition);
                    }

                    String notificationText = getString(R.string.message_incidents_speed_acceleration) + " " + getString(R.string.message_incidents_classification) + classification;
                    incidentNotifier.notifyIncident(notificationText, eventType, brake);

                    // Local recording is skipped when offline; the notification above is shown
                    // either way.
                    if (!this.offline) {
                        incidentNotifier.recordIncident(this.getApplicationContext(), eventType, now, classificationVectorData, "0", this.transitionLat, this.transitionLng, IncidentsService.accelWindow.average(), 0f, peakAcc, secondPeakAcc, IncidentsService.angleWindow.average(), 0.0, 0.0, 0.0, classification, 0, "");
                    }
                } else if (area > 6.0f) {
                    int previousDeltaT = (int)(Math.ceil((transitionTime - peakTime) / 1000000000f) * 50.0);
                    float anglePre = IncidentsService.angleWindow.windowAverage(transitionAngleCount, previousDeltaT);
                    int nextDeltaT = (int)(Math.ceil((secondPeakTime - transitionTime) / 1000000000f) * 50.0);
                    float anglePost = IncidentsService.angleWindow.windowAverage(secondPeakAngleCount, nextDeltaT);
                    float speedPre = IncidentsService.accelWindow.windowAverage(transitionAccelCount, previousDeltaT);
                    float speedPost = IncidentsService.accelWindow.windowAverage(secondPeakWindowCount, nextDeltaT);

                    // Bearings are in degrees; a difference above 180 is remapped so 350 and 10
                    // become -10 and 10, giving 20 instead of 340.
                    float cornerAngle = Math.abs(anglePre - anglePost);
                    if (cornerAngle > 180) {
                        if (anglePre > 180) anglePre = -(360 - anglePre);
                        if (anglePost > 180) anglePost = -(360 - anglePost);
                        cornerAngle = Math.abs(anglePre - anglePost);
                    }

                    // Turn rate in degrees per second; the radius and force steps reduce to
                    // speedPost times the sine of the turn angle.
                    float cornerSpeed = cornerAngle / deltaT;
                    float radius = (float)(speedPost * Math.sin(Math.toRadians(cornerAngle)) / Math.toRadians(cornerSpeed));
                    float centerForce = (float)Math.abs(Math.toRadians(cornerSpeed) * radius);
                    // With speedPost 10 and a 90-degree turn the force is 10, giving (int)(10 -
                    // 6.2) + 1 = 4; forces below 6.2 are rejected further down.
                    int classification = (int)(centerForce > 6.2f ? centerForce - 6.2f : 0.0f) + 1;

                    if (classification < 1) {
                        return;
                    }

                    boolean brake;
                    int eventType;
                    // Here class 3 and above counts toward warningCount, while class 1 and 2
                    // always set brake; the count rises before the later checks can reject.
                    if (classification > 2) {
                        brake = warningCount <= 3;
                        warningCount += 1;
                        eventType = 1026;
                    } else {
                        brake = true;
                        eventType = 1025;
                    }


                    if (classification > 13) {
                        return;
                    }

                    if (!roadType.equals("city") && ((classification < 3 && roadType.equals("road")) || 
                        (classification < 5 && roadType.equals("highway")))) {
                        return;
                    }

                    // Both peaks must be at least 1.6 and the force at least 6.2 before the
                    // classifier runs.
                    if (!(peakAcc >= 1.6f) ||
                        !(secondPeakAcc >= 1.6f) ||
                        !(centerForce >= 6.2f)) {
                        return;
                    }

                    // logistic regression over the corner features, with one of two coefficient sets
                    double modelValue = LogisticClassifier.manufacturerFactor();
                    double forceSquared = Math.pow(centerForce, 2.0);
                    double[] thetas;
                    // The weight set depends on whether manufacturerFactor is exactly 1.0; both
                    // sets are indexed 0 to 7 in the order of the terms below.
                    if (LogisticClassifier.manufacturerFactor() != 1.0) {
                        thetas = LogisticClassifier.sigmoidWeightsLong;
                    } else {
                        thetas = LogisticClassifier.sigmoidWeightsShort;
                    }
                    double thetaSum = thetas[7] * forceSquared
                            + (thetas[6] * accelStdDev
                            + (thetas[5] * classification
                            + (thetas[4] * speedThreshold
                            + (thetas[3] * modelValue
                            + (thetas[2] * frameAverage
                            + (thetas[1] * angleStdDev + thetas[0] * centerForce))))));
                    
                    String weightsStr = "[" + (double) centerForce + "," + (double) angleStdDev + "," + (double) frameAverage + "," + modelValue + "," + (double) speedThreshold + "," + (double) classification + "," + (double) accelStdDev + "," + forceSquared + "] " + thetaSum;
                    
                    double sigmoidResult = LogisticClassifier.sigmoid(thetaSum);

                    // Only a sigmoid output below 0.5 is reported; 0.5 and above returns without
                    // action.
                    if (sigmoidResult < 0.5) {

                        long now = System.currentTimeMillis();
                        lastIncidentTime = now;

                        if (sendIncidentData) {
                            sendIncident("corner", now, 20, classification, "", peakLat, peakLng, speedThreshold, centerForce, frameAverage, speedPre, speedPost, anglePre, anglePost, deltaT, peakAcc, peakSign, secondPeakAcc, secondPeakSign, area, frames, angleStdDev, accelStdDev, steadyAtTransition);
                        }

                        String cornerMessage = getString(R.string.message_incidents_corner) + " " + getString(R.string.message_incidents_classification) + classification;
                        incidentNotifier.notifyIncident(cornerMessage, eventType, brake);

                        if (!this.offline) {
                            double corner_transitionlat = transitionLat;
                            double corner_transitionlng = transitionLng;
                            
                            // For gaps over 4 seconds the local record uses the second peak's
                            // position instead of the transition's, while the upload above uses
                            // the first peak's.
                            if (deltaT > 4.0f) {
                                corner_transitionlat = secondPeakLat;
                                corner_transitionlng = secondPeakLng;
                            }

                            incidentNotifier.recordIncident(this.getApplicationContext(), eventType, now, classificationVectorData, "0", corner_transitionlat, corner_transitionlng, IncidentsService.accelWindow.average(), speedPost, peakAcc, secondPeakAcc, IncidentsService.angleWindow.average(), 0.0, 0.0, 0.0, classification, 0, ";");
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keeps a recent second peak as the new first peak, so one pattern's closing push can open the
     * next pattern.
     */
    public final void resetDetection(long eventTime) {
        // Whole-second truncation applies, so a second peak up to 8.99 seconds old is kept; its
        // stored position and speed are not copied.
        if (secondPeakTime != 0 && (eventTime - secondPeakTime) / 1000000000 < 8.0f) {
            peakTime = secondPeakTime;
            peakAcc = secondPeakAcc;
            peakSign = secondPeakSign;
        } else {
            peakTime = 0;
            peakAcc = 0;
            peakSign = 0;
            steadyAtPeak = 0;
        }

        // If the sign flipped on this sample, the current time becomes the transition so the
        // opposite push can still be caught.
        if (this.signFlipped) {
            this.signChangePending = true;
            transitionTime = eventTime;
        } else {
            this.signFlipped = false;
            this.signChangePending = false;
            steadyAtTransition = 0;
        }

        // The second peak and its snapshots are always cleared, leaving at most a first peak and a
        // transition.
        secondPeakTime = 0;
        secondPeakAcc = 0;
        secondPeakSign = 0;
        lastSign = 0;
        secondPeakAngleCount = 0;
        secondPeakWindowCount = 0;
        steadyAtSecondPeak = 0;
    }

    /**
     * Classifies phone posture as 0 for flat, 1 for pitch beyond 45 degrees, 2 for roll beyond 70
     * degrees; the latest matching test decides.
     */
    public final void updateOrientation(float[] sensors) {
        float[] rotationMatrix = new float[16];
        float[] remappedR = new float[16];
        float[] orientations = new float[3];

        // Smooths the raw axes over 100 samples and writes the means back into the caller's array.
        this.gyroXWindow.add(sensors[0]);
        this.gyroYWindow.add(sensors[1]);
        this.gyroZWindow.add(sensors[2]);

        sensors[0] = this.gyroXWindow.average();
        sensors[1] = this.gyroYWindow.average();
        sensors[2] = this.gyroZWindow.average();

        // A fixed {1, 1, 1} vector stands in for the magnetic field, so only the gravity direction
        // is meaningful; when the call reports failure, orientation is left unchanged.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, sensors, new float[]{1.0f, 1.0f, 1.0f})) {
            // Remapping X and Z treats the phone as upright; the roll sign is flipped after each
            // orientation read.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedR);
            SensorManager.getOrientation(remappedR, orientations);

            orientations[2] = -orientations[2];

            // Both pitch and roll within 45 degrees means flat.
            if (this.orientation != 0 && Math.abs(Math.toDegrees((double) orientations[1])) < 45.0 && Math.abs(Math.toDegrees((double) orientations[2])) < 45.0) {
                this.orientation = 0;
            }

            // Past 45 degrees of pitch, the angles are recomputed without the remap so the roll
            // test below uses the flat frame.
            if (Math.abs(Math.toDegrees((double) orientations[1])) > 45.0) {
                if (this.orientation != 1) {
                    this.orientation = 1;
                }

                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedR);
                SensorManager.getOrientation(remappedR, orientations);

                orientations[2] = -orientations[2];
            }

            // Roll over 70 degrees wins over the earlier results because it is tested last.
            if (Math.abs(Math.toDegrees((double) orientations[2])) > 70.0) {
                if (this.orientation != 2) {
                    this.orientation = 2;
                }
            }
        }
    }

    /**
     * Packs the features into an IncidentRequest and queues it for later upload; errors are
     * printed and the incident is dropped.
     */
    public final void sendIncident(String type, long timestamp, int speed, int classification, String notifications, double x, double y, double speedThreshold, float acc, float speedMaintained, float speedBefore, float speedAfter, float degreesBefore, float degreesAfter, float timeElapsed, float secondEventBefore, int signBefore, float secondEventAfter, int signAfter, float area, float window, float angleStd, float accelStd, float steadyMax) {
        int version = 0;

        PackageInfo pInfo = null;
        // The app's versionCode goes with the payload; 0 is sent if package info cannot be read.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                version = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
            e.printStackTrace();
        }

        try {
            // The request body is stored under the request class's name so the upload task can
            // send it later; sensorStatus and userName come from onStartCommand.
            ServerRequest req = new IncidentRequest(this.getApplicationContext(), type, timestamp, this.sensorStatus, this.userName, speed, classification, notifications, x, y, speedThreshold, acc, speedMaintained, speedBefore, speedAfter, degreesBefore, degreesAfter, timeElapsed, secondEventBefore, signBefore, secondEventAfter, signAfter, area, window, angleStd, accelStd, steadyMax, version);
            UploadTask.insertRecord(this.getApplicationContext(), IncidentRequest.class.toString(), req.getBody(), 1);
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
}
