/*
 * Turns numeric incident codes into spoken driving feedback and, for one code, a status-bar
 * notification, and it records detected incidents locally and queues them for upload. The
 * constructor reads preference flags once and starts text-to-speech asynchronously. notifyIncident
 * checks those flags and the ready flag before speaking. recordIncident maps each handled code to
 * a remote type string and a JSON trip message, and stores the row through saveIncident. It then
 * broadcasts the event to the main screen when that screen is resumed, and inserts an upload task
 * whose form depends on which preference flag is set.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import app.badge.AppPreferences;
import app.incident.EventType;
import driving.events.storage.IncidentDatabase;
import app.server.messages.EmptyMessage;
import app.server.messages.JsonMessages;
import app.server.request.IncidentUpdateRequest;
import app.server.request.ServerRequest;
import app.db.upload.UploadDatabase;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds on NotificationHelper, whose context field and show overloads are used here; the
 * constructor reassigns context after the super call.
 */
public class IncidentVoiceAlert extends NotificationHelper {

	/**
	 * Created in the constructor; it is spoken through only when ttsReady is true, so calls made
	 * before initialization finishes are skipped.
	 */
	public TextToSpeech tts = null;
	/**
	 * Written from the onInit callback on success only; if the engine fails or the language lacks
	 * data it stays false and every speaking branch stays silent.
	 */
	public boolean ttsReady = false;
	public boolean voiceEnabled = false;
	public boolean logEnabled = false;
	public boolean remoteEnabled = false;
	/**
	 * An empty value means spoken alerts get no prefix; otherwise notifyIncident prefixes phrases
	 * with the name and a comma.
	 */
	public String userName = "";

	public IncidentVoiceAlert(Context context) {
		super(context);
		// The three flags are read once here, so preference changes made later are not seen by an
		// existing instance.
		AppPreferences prefs = new AppPreferences(context);
		this.voiceEnabled = prefs.isNotification();
		this.logEnabled = prefs.hasRegisterCode();
		this.remoteEnabled = prefs.hasChallengeToken();
		this.context = context;
		// Built on the application context, so the engine does not hold on to the caller's
		// context.
		tts = new TextToSpeech(context.getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					@SuppressLint("NewApi")
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							try {
								Locale loc = new Locale("por", "BRA");
								// setLanguage returns a status code; every result other than
								// missing-data or not-supported, including partial country or
								// variant matches, counts as ready.
								int result = tts.setLanguage(loc);
								if ((result != TextToSpeech.LANG_MISSING_DATA)
										&& (result != TextToSpeech.LANG_NOT_SUPPORTED)) {
									ttsReady = true;
									// A rate of 1 is the engine's normal speaking speed.
									tts.setSpeechRate(1);
								}
							} catch (IllegalArgumentException e) {
								// The exception is only printed, and ttsReady stays false.
								e.printStackTrace();
							}
						}
					}
				});
		String name = prefs.getName();
		if (!name.equals("")) {
			this.userName = prefs.getName();
		}
	}

	/**
	 * typeSend chooses the phrase, whether it is spoken, and the ringtone Uri. sound gates speech
	 * for the soft-event codes and picks the show overload for code 1037. msg is only spoken for
	 * 1038 and used as the body of the 1037 notification.
	 */
	public void notifyIncident(String msg, int typeSend, boolean sound) {
		// driving incidents are dropped entirely while voice alerts are disabled
		if (typeSend == 1050
				|| (typeSend >= 1021 && typeSend <= 1026)
				|| (typeSend >= 1028 && typeSend <= 1038)) {
			if (this.voiceEnabled == false) {
				return;
			}
		}
		// Assigned only in branches that speak; codes 1027, 1028 and the default branch never set
		// it, which is allowed because nothing reads it afterward.
		final String voiceAlert;
		String title = context.getString(R.string.message_incidents_title);

		Intent intentClickNot = null;
		Uri notification = null;
		String nameAlert = "";
		// For a stored name N the prefix is "N,", placed directly before the chosen phrase with no
		// space added.
		if (!this.userName.equals(""))
			nameAlert = this.userName + ",";
		boolean onGoingLED = false;
		switch (typeSend) {
		// Codes 1021 and 1022 speak only when logEnabled is also set, and they ignore the sound
		// flag.
		case 1021:
			voiceAlert = context
					.getString(R.string.message_incidents_voice_position);
			if (this.ttsReady && this.logEnabled)
				tts.speak(voiceAlert, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1022:
			voiceAlert = new StringBuilder(nameAlert)
					.append(context.getString(R.string.message_incidents_voice_pocket)).toString();
			if (this.ttsReady && logEnabled)
				tts.speak(voiceAlert, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1023:
			// A single draw splits evenly between the two soft-acceleration phrases.
			if (Math.random() * 10 < 5.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_acceleration_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_acceleration_2);
			}
			String voiceAccel = nameAlert + voiceAlert;
			// The soft-event groups (1023; 1025, 1029 and 1030; 1035) speak only when sound is
			// true, while the stronger groups speak whenever the engine is ready.
			if ((this.ttsReady) && (sound))
				tts.speak(voiceAccel, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			intentClickNot = new Intent(this.context, MainActivity.class);
			break;
		case 1024:
			// Each else-if makes a fresh draw, so the four phrases come out at about 20%, 32% (0.8
			// × 0.4), 28.8% (0.48 × 0.6) and 19.2% rather than an even spread.
			if (Math.random() * 10 < 2.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_acceleration_2);
			} else if (Math.random() * 10 < 4.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_acceleration_1);
			} else if (Math.random() * 10 < 6.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_acceleration_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_acceleration_2);
			}
			String voiceAccelRoad = nameAlert + voiceAlert;
			if (this.ttsReady)
				tts.speak(voiceAccelRoad, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1025:
		case 1029:
		case 1030:
			if (Math.random() * 10 < 5.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_corner_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_corner_2);
			}
			String voiceCurve = nameAlert + voiceAlert;
			if ((this.ttsReady) && (sound))
				tts.speak(voiceCurve, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			intentClickNot = new Intent(this.context, MainActivity.class);
			break;
		case 1026:
		case 1031:
		case 1032:
			// Uses the same chained fresh draws as 1024, giving roughly 20%, 32%, 28.8% and 19.2%
			// across the four corner phrases.
			if (Math.random() * 10 < 2.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_corner_2);
			} else if (Math.random() * 10.0D < 4.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_corner_1);
			} else if (Math.random() * 10.0D < 6.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_corner_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_corner_2);
			}
			String voiceCurveRoad = nameAlert + voiceAlert;
			if (this.ttsReady)
				tts.speak(voiceCurveRoad, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			intentClickNot = new Intent(this.context, MainActivity.class);
			break;
		// No speech and no ringtone; only the ongoing-LED flag is set, which has no effect because
		// the notification block below runs only for 1037.
		case 1027:
			onGoingLED = true;
			break;
		// Ringtone Uri only, with no phrase spoken.
		case 1028:
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1033:
			// Speed codes 1033 and 1034 each pick evenly between an advice phrase and a fun
			// phrase.
			if (Math.random() * 10 < 5.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_speed_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_speed_1);
			}
			String voiceSpeed = nameAlert + voiceAlert;
			if (this.ttsReady)
				tts.speak(voiceSpeed, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1034:
			if (Math.random() * 10 < 5.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_speed_2);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_speed_2);
			}
			String voiceSpeedViolat = nameAlert + voiceAlert;
			if (this.ttsReady)
				tts.speak(voiceSpeedViolat, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1035:
			if (Math.random() * 10 < 5.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_brake_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_soft_brake_2);
			}
			String voiceDeAccel = nameAlert + voiceAlert;
			if ((this.ttsReady) && (sound))
				tts.speak(voiceDeAccel, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			intentClickNot = new Intent(this.context, MainActivity.class);
			break;
		case 1036:
			if (Math.random() * 10 < 2.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_brake_2);
			} else if (Math.random() * 10 < 4.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_advice_brake_1);
			} else if (Math.random() * 10 < 6.0D) {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_brake_1);
			} else {
				voiceAlert = context
						.getString(R.string.message_incidents_voice_fun_brake_2);
			}
			String voiceDeAccelRoad = nameAlert + voiceAlert;
			if (this.ttsReady)
				tts.speak(voiceDeAccelRoad, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1037:
			voiceAlert = new StringBuilder(nameAlert)
					.append(context
							.getString(R.string.message_incidents_voice_non_authorized_use))
					.toString();
			if (this.ttsReady)
				tts.speak(voiceAlert, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 1038:
			// The caller's text is spoken exactly as given, without the name prefix, and no
			// ringtone Uri is set.
			voiceAlert = msg;
			if ((this.ttsReady))
				tts.speak(voiceAlert, TextToSpeech.QUEUE_FLUSH, null);
			break;
		case 1050:
			voiceAlert = new StringBuilder(nameAlert)
					.append(context
							.getString(R.string.message_incidents_voice_advice_road_lights))
					.toString();
			if (this.ttsReady)
				tts.speak(voiceAlert, TextToSpeech.QUEUE_FLUSH, null);
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		// Unknown codes only resolve the default notification sound and speak nothing.
		default:
			notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		// only the non-authorized-use alert ends up showing a notification
		if ((typeSend != 1022)
				&& (typeSend != 1027)
				&& (typeSend == 1037)) {
			// The notification opens MainActivity. With sound it goes to the overload that takes
			// the default ringtone Uri set in the 1037 branch; without sound it goes to the
			// overload without a Uri.
			Intent intent = new Intent(this.context, MainActivity.class);
			if (sound)
				show(intent, typeSend, title, msg, onGoingLED, notification);
			else {
				show(intent, typeSend, title, msg, onGoingLED);
			}
		}
	}

	/**
	 * The argument is passed straight to NotificationManager.cancel as the notification ID, so it
	 * must match the ID used when the notification was posted.
	 */
	public void cancelNotification(int typeNotification) {
		NotificationManager notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(typeNotification);
	}

	/**
	 * Only the handled codes are saved; any other code returns before touching storage. arr is
	 * sent only for acceleration, brake and corner codes. The speed, use and status codes send a
	 * fixed two-zero sample instead.
	 */
	public void recordIncident(Context context, int incidentType,
			long currentTime, double[] arr, String location, double lat,
			double lng, float vel, float maxSpeed, float vexY, float vexZ,
			double vex, double vey, double vez, double varianceReliability,
			int classificationReliability, int sourceCode,
			String classificationReliabilitySource) {

		AppPreferences prefs = new AppPreferences(context);
		String clientCpf = prefs.getCpf();
		// The larger of the two speeds is kept. For example, vel 72 and maxSpeed 90 give 90, which
		// goes to the local row and the broadcast, while the JSON message still receives vel and
		// maxSpeed separately.
		float velMax = (maxSpeed > vel) ? maxSpeed : vel;

		String remoteType = "";
		String stringData = "";
		// Starts as the caller's value. Codes 1033 and 1034 override it with 2 and 4, and the
		// overridden value then reaches saveIncident, the broadcast and the remote request.
		int classification = classificationReliability;

		// remoteType and stringData are filled per code. If buildTripMessage throws, stringData
		// stays empty and saving and queuing still go ahead.
		switch (incidentType) {
		case 1023:
		case 1024:
			try {
				String remoteData = "acceleration";
				remoteType = "acceleration";
				// If buildTripMessage throws, stringData stays "" and the incident is still saved and
				// queued with an empty payload.
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { arr })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability,
								classificationReliability,
								classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1035:
		case 1036:
			try {
				remoteType = "brake";
				stringData = JsonMessages
						.buildTripMessage(remoteType, currentTime, new JSONArray(
										Arrays.asList(new double[][] { arr })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability,
								classificationReliability,
								classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1025:
		case 1026:
		case 1029:
		case 1030:
		case 1031:
		case 1032:
			try {
				String remoteData = "corner";
				// Refines the corner type: 1029 and 1031 become corner_lane, 1030 and 1032 become
				// corner_u, and 1025 and 1026 keep corner.
				switch (incidentType) {
				case 1029:
				case 1031:
					remoteData = "corner_lane";
					break;
				case 1030:
				case 1032:
					remoteData = "corner_u";
					break;
				default:
					break;
				}
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { arr })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability,
								classificationReliability,
								classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1033:
			// The same constant 2 is also passed into the message, together with an empty
			// reliability source.
			classification = 2;
			try {
				String remoteData = "speed_city";
				double k[] = { 0.0D, 0.0D };
				remoteType = "speed_city";
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability, 2, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1034:
			classification = 4;
			try {
				String remoteData = "speed_road";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability, 4, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// This passes 4 into the message, but unlike 1034 it leaves classification at the caller's
		// value for the local row and the request.
		case 1037:
			try {
				String remoteData = "use_while_driving";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), location, lat, lng, vel,
								maxSpeed, vexY, vexZ, vey, vez,
								varianceReliability, 4, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Status codes 1039 to 1049 send an empty location and zeroed motion fields. Only 1039 and
		// 1049 keep vel and maxSpeed; the rest zero them too, and the trailing integer is 2 or 0
		// depending on the code.
		case 1039:
			try {
				String remoteData = "turned-off";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), "", lat, lng, vel,
								maxSpeed, 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 2,
								classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1040:
			try {
				String remoteData = "turned-on";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData,
								currentTime,
								new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), "", lat, lng,
								0.0F,
								0.0F,
								0.0F,
								0.0F, 0.0D, 0.0D,
								0.0D, 2, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1041:
			try {
				String remoteData = "gps-off";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 2,
						classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1042:
			try {
				String remoteData = "gps-on";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 2, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1043:
			try {
				String remoteData = "forced-shutdown";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 0, "").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1044:
			try {
				String remoteData = "gps-weak";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 0, "").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1045:
			try {
				String remoteData = "log-off";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 2, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1046:
			try {
				String remoteData = "log-on";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 2, "")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1047:
			try {
				String remoteData = "start-service";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 0, "").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1048:
			try {
				String remoteData = "stop-service";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages.buildTripMessage(remoteData, currentTime,
						new JSONArray(Arrays.asList(new double[][] { k })),
						prefs.getCpf(), prefs.getName(), prefs.getCarLicense(),
						"", lat, lng, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D,
						0.0D, 0, "").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 1049:
			try {
				String remoteData = "disabled-admin";
				double k[] = { 0.0D, 0.0D };
				remoteType = remoteData;
				stringData = JsonMessages
						.buildTripMessage(remoteData, currentTime, new JSONArray(
										Arrays.asList(new double[][] { k })),
								prefs.getCpf(), prefs.getName(),
								prefs.getCarLicense(), "", lat, lng, vel,
								maxSpeed, 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 2,
								classificationReliabilitySource).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Any code not listed above, such as 1021, 1022, 1027, 1028, 1038 or 1050, is neither
		// stored nor queued.
		default:
			return;
		}

		// The local save runs before the broadcast and the upload queue, and its returned row ID
		// is not used here.
		saveIncident(context, remoteType, currentTime, lat, lng, velMax,
				vexZ, vex, classification, sourceCode, clientCpf);
		// setPackage limits delivery to receivers inside this app, and the broadcast is sent only
		// while MainActivity.resumed is true.
		if (MainActivity.resumed) {
			Intent intent = new Intent();
			intent.setAction("INCIDENTS_INTENT_FILTER");
			intent.setPackage(context.getPackageName());
			intent.putExtra("KEY_SPEED", velMax);
			intent.putExtra("KEY_CLASSIFICATION", classification);
			// Only the motion codes get a KEY_TYPE and are sent. For 1037 and the status codes the
			// intent is filled with speed and classification but never broadcast.
			switch (incidentType) {
			case 1023:
			case 1024:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.ACCELERATION));
				context.sendBroadcast(intent);
				break;
			case 1025:
			case 1026:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.CORNER));
				context.sendBroadcast(intent);
				break;
			case 1029:
			case 1031:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.CORNER_LANE));
				context.sendBroadcast(intent);
				break;
			case 1030:
			case 1032:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.CORNER_U));
				context.sendBroadcast(intent);
				break;
			case 1033:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.SPEED_CITY));
				context.sendBroadcast(intent);
				break;
			case 1034:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.SPEED_ROAD));
				context.sendBroadcast(intent);
				break;
			case 1035:
			case 1036:
				intent.putExtra("KEY_TYPE", EventType.toKey(EventType.BRAKE));
				context.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}

		// logEnabled takes priority: the JSON trip message is queued at priority 2 under the
		// EmptyMessage class name. Otherwise, with remoteEnabled, an IncidentUpdateRequest body is
		// queued. With neither flag set, nothing is queued, although the local row already exists.
		UploadDatabase upload = new UploadDatabase(context);
		upload.openWritable();
		try {
			if (this.logEnabled) {
				upload.insertTaskWithPriority(EmptyMessage.class.toString(),
						currentTime, stringData, 2);
			} else if (this.remoteEnabled) {
				ServerRequest request = new IncidentUpdateRequest(this.context, remoteType,
						currentTime, classification, lat, lng,
						vexZ, vexY, vel);
				upload.insertTask(IncidentUpdateRequest.class.toString(),
						currentTime, request.getBody());
			}
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
		} finally {
			// Both handles are closed in finally, so they are released even when the insert
			// throws.
			upload.database.close();
			upload.close();
		}
	}

	/**
	 * Returns the value from insertIncident, or 0L when it throws SQLException. Callers can
	 * therefore treat 0 as a failed save.
	 */
	public long saveIncident(Context context, String incidentRemoteType,
							 long currentTime, double lat, double lng, float vel, float vexZ,
							 double varianceReliability, int classificationReliability,
							 int sourceCode, String clientCpf) {
		// format receives the long autoboxed to Long, which Format treats as epoch milliseconds,
		// giving minute resolution with a literal Z appended.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		IncidentDatabase dbIncident = new IncidentDatabase(context);
		// The database is opened before the insert and closed in finally, which also runs on the
		// successful return path.
		dbIncident.openWritable();
		try {
			return dbIncident.insertIncident(clientCpf, incidentRemoteType,
					classificationReliability, lat, lng, vexZ,
					(float) varianceReliability, vel,
					sourceCode,
					dateFormat.format(currentTime), currentTime);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			dbIncident.database.close();
			dbIncident.close();
		}
		// Reached only when insertIncident threw and the exception was printed.
		return 0L;
	}
}
