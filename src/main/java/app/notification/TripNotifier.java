/*
 * Turns a finished trip and each recorded position into user-facing notifications and queued
 * upload records. The constructor reads the app preferences once to fix two flags, loggedIn and
 * inBrazil, which later methods check to decide what to show and what to queue. processTripStatus
 * compares the stored odometer with the "last_odometer" baseline, builds a challenge, level,
 * reward or summary notification, and resets that baseline before each normal return.
 * saveTripEvent and saveChallengeEvent write to the local position and upload databases, opening
 * and closing each database within the same call. Display goes through show and showInbox,
 * inherited from NotificationHelper.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.game.level.GameLevelFragment;
import app.score.StatsPreferences;
import app.score.TripScore;
import app.location.activity.store.PositionDatabase;
import app.server.messages.MessageRequest;
import app.server.messages.PositionReport;
import app.server.request.ProfileRequest;
import app.server.request.ServerRequest;
import app.server.request.StopDataRequest;
import app.update.UploadTask;
import app.challenge.WorkScheduler;
import app.db.upload.UploadDatabase;
import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.widget.WidgetProvider;
import com.prinovia.trekken.network.challenge.service.UploadGCMChallengeService;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TripNotifier extends NotificationHelper {
	/**
	 * Set when a non-empty register code is stored; decides whether buildNotification makes an
	 * ongoing notification, whether the incorrect-time notice is shown, and whether
	 * saveChallengeEvent and the last stage of saveTripEvent queue anything.
	 */
	public boolean loggedIn = false;
	/**
	 * True only when there is no register code, a challenge token is stored and the challenge
	 * country code equals "55"; it gates the stop-data upload in saveTripEvent.
	 */
	public boolean inBrazil = false;

	public TripNotifier(Context context) {
		super(context);
		this.context = context;

		AppPreferences p = new AppPreferences(context);
		// equals is called on the returned code, so getRegisterCode must not return null here;
		// this read comes before ensurePreferences, while inBrazil is read after it.
		loggedIn = !p.getRegisterCode().equals("");
		p.ensurePreferences();
		inBrazil = (p.getRegisterCode().equals("") && !p.getChallengeToken().equals("")
				&& p.getChallengeCountryCode().equals("55"));
	}

	public void showNotification(int id, String caption, String daugtherCaption) {
		/* show simple notification */
		Intent notificationIntent = new Intent(context, MainActivity.class);
		show(notificationIntent, id, caption, daugtherCaption, loggedIn);
	}

	/**
	 * Passes true as the last argument of show whatever loggedIn is, unlike showNotification, and
	 * flags the intent with "incorrect_time" for MainActivity.
	 */
	public void showIncorrectTimeNotification() {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("incorrect_time", true);
		show(notificationIntent, 5223, context.getString(R.string.txt_attention), context.getString(R.string.message_incorrect_local_time_short),
				true);
	}

	/**
	 * Acts only when the current trip odometer is positive and the stored odometer has grown past
	 * "last_odometer"; for example, last_odometer 12000 and getOdometer 15500 continue, while
	 * equal values skip straight to the baseline save.
	 */
	public void processTripStatus() {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		List<String> notificationLines = new ArrayList<>();

		StatsPreferences prefs = new StatsPreferences(context);
		TripScore sc = new TripScore(context);
		BadgeStore badge = new BadgeStore(context);

		sc.loadCurrentTrip();
		if (sc.odometer > 0) {
			float tripOdometer = prefs.getOdometer();
			// initPrefs must run before the prefs.prefs field is read.
			prefs.initPrefs();
			if (tripOdometer > prefs.prefs.getFloat("last_odometer", 0)) {
				AppPreferences prefsApp = new AppPreferences(context);

				if (loggedIn && prefsApp.isIncorrectLocalTime()) {
					showIncorrectTimeNotification();
				}

				notificationLines.add(context.getString(R.string.message_location_notification_summary_line_score) + " "
						+ sc.getScore());
				prefsApp.ensureEditor();
				// Re-enables both tip flags after every trip that passes the odometer check.
				prefsApp.editor.putBoolean("pref_show_tips_score", true);
				prefsApp.editor.putBoolean("pref_show_tips_gps_signal", true);
				prefsApp.editor.commit();

				// notify challenge
				if (!prefsApp.hasRegisterCode() && prefsApp.hasChallengeToken()) {
					int levelCategory;

					// calculate treks from the distance since the last summary
					float tripScore = sc.getScore();
					float odometer = prefs.getOdometer();
					prefs.initPrefs();
					// Uses only the distance since the last summary: odometer 15500 and
					// last_odometer 12000 pass 3.5 together with the trip score.
					Float points =
							TripScore.computeWeightedScore(tripScore,
									(odometer - prefs.prefs.getFloat("last_odometer", 0)) / 1000.0f);
					// Truncates to whole treks and caps at 999: 57.9 points give 5 treks, 12000
					// points give 999.
					long treks = (long) (points / 10);
					if (treks > 999L) {
						treks = 999L;
					}
					prefsApp.addChallengeBalanceTreks(treks);

					// store points
					float currentPoints = TripScore.computeWeightedScore(sc.getScore(), prefs.getOdometer() / 1000.0f);
					prefsApp.ensureEditor();
					prefsApp.editor.putFloat("pref_challenge_last_points", currentPoints);
					prefsApp.editor.commit();
					float currentScore = sc.getScore();
					prefsApp.ensureEditor();
					prefsApp.editor.putFloat("pref_challenge_last_score", currentScore);
					prefsApp.editor.commit();
					float currentOdometer = sc.odometer / 1000.0f;
					prefsApp.ensureEditor();
					prefsApp.editor.putFloat("pref_challenge_last_odometer", currentOdometer);
					prefsApp.editor.commit();
					float currenLat = prefs.getLatitude();
					prefsApp.ensureEditor();
					prefsApp.editor.putFloat("pref_challenge_last_lat", currenLat);
					prefsApp.editor.commit();
					float currenLon = prefs.getLongitude();
					prefsApp.ensureEditor();
					prefsApp.editor.putFloat("pref_challenge_last_lon", currenLon);
					prefsApp.editor.commit();

					ContactDao contactDB = new ContactDao(context);
					contactDB.openReadable();
					TimelineDb timelineDB = new TimelineDb(context);
					timelineDB.open();

					// get contact rankin nearby
					try {
						String[] ranking;

						// ranking[0] becomes the ranking line, and at most elements 1 to 3 are
						// joined into the friends line; a six-element result lists elements 1, 2
						// and 3, while a one-element result adds no friends line.
						if ((ranking = contactDB.getNearbyRank(700)) != null) {
							String rankText;
							int i = 1, count = 4;

							notificationLines.add(
									context.getString(R.string.message_challenge_header_ranking) + ": " + ranking[0]);

							rankText = "";

							while (i < ranking.length && i < count) {
								rankText += (ranking[i] + " ");
								i++;
							}

							if (!rankText.equals("")) {
								notificationLines.add(
										context.getString(R.string.message_challenge_friends_nearby) + ": " + rankText);
							}
						}
						ServerRequest r = new ProfileRequest(context);
						// The record expires unsent after 3 * 3600000 ms, three hours (time_live).
						UploadTask.insertTask(context, ProfileRequest.class.toString(), r.getBody(), 3 * 3600000, 1, true);
						timelineDB.saveCurrentStats();
						// schedule the challenge upload service
						WorkScheduler.enqueueWork(context, UploadGCMChallengeService.class);
					} catch (JSONException ex) {
						ex.printStackTrace();
					} catch (SQLException ex) {
						ex.printStackTrace();
					} finally {
						// Both helpers and their database fields are closed even when JSON or SQL
						// errors are logged; any other exception still closes them but leaves the
						// method before the baseline is saved.
						contactDB.close();
						contactDB.database.close();
						timelineDB.close();
						timelineDB.database.close();
					}

					// compare the level category before and after this trip
					int category = badge.getCategory();
					badge.loadTripStats();
					if (category > badge.getCategory()) {
						levelCategory = -1;
					} else if (category < badge.getCategory()) {
						levelCategory = 1;
					} else {
						levelCategory = 0;
					}

					// Widgets are refreshed after the stats reload and before any notification is
					// chosen.
					WidgetProvider.refreshWidgets(context);

					// A level change takes priority over badges and score: it shows inbox
					// notification 1220, saves the baseline and returns, so the summary inbox 1218
					// is not shown.
					if (0 != levelCategory) {
						String title, action_body;
						int category_title = badge.getCurrentLevelTitle();
						List<String> action_buttons = new ArrayList<>();
						boolean plus = false;

						if (levelCategory > 0) {
							title = context.getString(R.string.level_notification_plus_title);
							action_body =
									context.getString(R.string.level_notification_plus_message1) + " " + context.getString(category_title);
							action_buttons.add(action_body);
							action_buttons.add(context.getString(R.string.level_notification_plus_message2));
							// setShowRewards gets 3 for a rise here and 2 for a drop in the else
							// branch, with the level title resource id.
							prefsApp.setShowRewards(3/*type*/, category_title);
							plus = true;
						} else {
							title = context.getString(R.string.level_notification_minus_title);
							action_body =
									context.getString(R.string.level_notification_minus_message1) + " " + context.getString(category_title);
							action_buttons.add(action_body);
							action_buttons.add(context.getString(R.string.level_notification_minus_message2));
							prefsApp.setShowRewards(2/*type*/, category_title);
							plus = false;
						}
						// A fresh intent carries the level fragment class name, the title resource
						// id and the direction, so the extras from the base intent are not reused.
						notificationIntent = new Intent(context, MainActivity.class);
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("fragment_selection", GameLevelFragment.class.toString());
						notificationIntent.putExtra("show_category", category_title);
						notificationIntent.putExtra("show_category_up", plus);

						showInbox(notificationIntent,
								1220/*id*/,
								title,
								action_body,
								null,
								action_buttons,
								null);
						saveLastOdometer(prefs);
						return;
					}

					float gps_signal = prefs.getGpsSignalRatio();
					int reward = 0;
					TripScore tripStats = badge.loadTripStats();

					reward = badge.awardBadges(tripStats);
					// A signal ratio below 0.8 beats a reward: a ratio of 0.75 only adds the
					// weak-signal extra even when a badge was awarded. The weak-signal and score
					// branches only add extras and fall through to the summary inbox 1218, while a
					// reward shows notification 1220 and returns.
					if (gps_signal < 0.8f) {
						// weak GPS signal during the trip
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("show_gps_weak_signal", true);
					} else if (0 != reward) {
						// show the reward
						String title = context.getString(R.string.level_notification_plus_title);
						String body;

						notificationIntent = new Intent(context, MainActivity.class);
						body = context.getString(R.string.txt_reward) + " " + badge.getBadgeTitle(reward);
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("show_reward", reward);

						show(notificationIntent, 1220/*id*/ , title, body, false);
						saveLastOdometer(prefs);
						return;
					} else {
						// Scores above 9 or below 7 send the score; a score from 7 to 9 inclusive
						// sends the treks earned, so 8.2 sends treks and 9.5 sends the score.
						if (sc.getScore() > 9 || sc.getScore() < 7) {
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							notificationIntent.putExtra("show_score", sc.getScore());
						} else {
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							notificationIntent.putExtra("show_treks", (float) treks);
						}
					}
				} else {
					notificationLines.add(context.getString(R.string.message_location_notification_summary_line_odometer) + " "
							+ sc.odometer + " " + context.getString(R.string.message_location_notification_summary_distance_unit));
					notificationLines.add(sc.totalIncidents + " "
							+ context.getString(R.string.message_location_notification_summary_line_incidents));
				}

				String ticker = context.getString(R.string.message_location_notification_summary_text);
				String title = context.getString(R.string.message_location_notification_summary_line_score) + sc.getScore();

				/*show inbox */
				showInbox(notificationIntent, 1218, ticker, title, null, notificationLines, null);
			}
		}

		// Runs on every path, including when the trip odometer is zero.
		saveLastOdometer(prefs);
	}

	/** Makes the current odometer the baseline for the next comparison. */
	private static void saveLastOdometer(StatsPreferences prefs) {
		// The odometer is read at call time, so the next processTripStatus call compares against
		// the value seen now.
		float lastOdometer = prefs.getOdometer();
		prefs.openEditor();
		prefs.prefsEditor.putFloat("last_odometer", lastOdometer);
		prefs.prefsEditor.commit();
	}

	/**
	 * Returns the built notification without posting it. Request code 0 with FLAG_UPDATE_CURRENT
	 * means repeated calls share one PendingIntent, whose extras are replaced by each call.
	 */
	public Notification buildNotification(String title, String message) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		boolean background = loggedIn;

		PendingIntent contentIntent =
				PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int color = 0;
		// Only API levels above LOLLIPOP get the accent colour; older ones keep 0.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			color = ContextCompat.getColor(context, R.color.c_blue);
		}

		NotificationCompat.Builder notification =
				new NotificationCompat.Builder(context);
		notification.setSmallIcon(R.drawable.ic_notification_bar);
		notification.setColor(color);

		notification.setContentTitle(title);
		notification.setContentText(message);
		// channelId comes from NotificationHelper.
		notification.setChannelId(channelId);

		// When logged in the notification is ongoing, so the user cannot swipe it away.
		if (background) {
			notification.setOngoing(true);
		}


		notification.setContentIntent(contentIntent);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return notification.build();
	}

	@Override
	public void cancel(int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public void cancelAll() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, including ones shown through show and
		// showInbox.
		nm.cancelAll();
	}
	
	/**
	 * Queues a message upload only for logged-in users. If the MessageRequest constructor throws,
	 * r stays null and the deliberate SQLException logs "Empty json string" instead of inserting;
	 * intervalMs is passed straight to insertTaskWithPriority with priority 2.
	 */
	public void saveChallengeEvent(String message, String messageFrom, long intervalMs) {
		if (!loggedIn)
			return;

		UploadDatabase data=new UploadDatabase(context);
		data.openWritable();
		
		MessageRequest r = null;
		
		try {
			r = new MessageRequest(context,message,messageFrom);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		try {
			if (r != null)
				data.insertTaskWithPriority(MessageRequest.class.toString(), intervalMs, r.payload.toString(), 2);
			else 
				throw new SQLException(" Empty json string");
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			data.database.close();
			data.close();
		}
	}
	
	/**
	 * Works in three stages: store the position locally when enqueued, queue stop data for
	 * inBrazil users who are not logged in, and queue a PositionReport for logged-in users. Each
	 * stage catches and logs its own failures, so a failure in one does not stop the next.
	 */
	public void saveTripEvent(double lat,double lon, double alt, float horizontalAccuracy,
			float speed, float bearing, long timestamp,boolean stop,long tripId, boolean enqueued,
			String locationProvider,int sensorStatus,float accelerometerx,float accelerometery,
			float accelerometerz,
			boolean fakeSpeed,boolean reportErrors,int gpsBroadcastInterval) {
		PositionDatabase posDB=new PositionDatabase(context);
		
		try {
			posDB.open();
			
			/* positions are only stored locally when enqueued */
			if (enqueued) {
				// The pattern keeps minutes only and writes a literal Z, while SimpleDateFormat
				// formats in the device's default time zone.
				String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(timestamp);
				posDB.insertPosition(lat, lon, horizontalAccuracy, bearing,
						timestamp, date,locationProvider,sensorStatus,stop,tripId,gpsBroadcastInterval);
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			posDB.database.close();
			posDB.close();
		}
		
		/* stops of users that are not logged in are sent as stop data */
		if(stop && enqueued && (inBrazil && !loggedIn)) {
			try {
				ServerRequest r = new StopDataRequest(context,timestamp,tripId,lat,lon,horizontalAccuracy);
				UploadTask.insertRecord(context,StopDataRequest.class.toString(), r.getBody(), 2);
			} catch (SQLException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		/* just save if user is logged */
		if (!loggedIn)
			return;

		PositionReport r = null;

		try {
			// Three report shapes: an enqueued stop carries the open task and customer ids, an
			// enqueued non-stop omits tripId, and a non-enqueued report carries tripId but no
			// sensorStatus.
			if (enqueued) {
				if (stop) {
					Context context=this.context;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					long lastIdOpen = prefs.getLong("pref_task_last_open_id", 0);
					long openCustomer = 0, lastNotificationTime = 0;

					if (prefs == null)
						prefs = PreferenceManager.getDefaultSharedPreferences(context);

					lastNotificationTime = prefs.getLong("pref_task_last_checkin", 0);

					if (prefs == null)
						prefs = PreferenceManager.getDefaultSharedPreferences(context);

					openCustomer = prefs.getLong("pref_task_last_open_customer_id",0);

					// Ids older than 600000 ms (ten minutes) since the last check-in are dropped:
					// a check-in eleven minutes ago sends 0 for both ids.
					if (System.currentTimeMillis() - lastNotificationTime >= 600000) {
						lastIdOpen = 0;
						openCustomer = 0;
					}

					r = new PositionReport(this.context, lat, lon, alt,
							horizontalAccuracy, speed, bearing, timestamp,
							tripId,locationProvider,sensorStatus,accelerometerx,accelerometery,accelerometerz,fakeSpeed,reportErrors,lastIdOpen,openCustomer);
				} else
					r = new PositionReport(this.context, lat, lon, alt,
							horizontalAccuracy, speed, bearing, timestamp,
							locationProvider,sensorStatus,accelerometerx,accelerometery,accelerometerz,fakeSpeed,reportErrors);
			} else
				r = new PositionReport(this.context, lat, lon, alt,
						horizontalAccuracy, speed, bearing, timestamp,
						tripId,locationProvider,accelerometerx,accelerometery,accelerometerz,fakeSpeed,reportErrors);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		UploadDatabase data=new UploadDatabase(context);

		try {
			data.openWritable();

			if (r != null) {
				// Enqueued non-stop positions use insertTask, non-enqueued ones use insertTaskFull
				// with 60000L and priority 2, and enqueued stops use insertTaskWithPriority with
				// priority 2.
				if (enqueued && !stop)
					data.insertTask(PositionReport.class.toString(), timestamp, r.payload.toString());
				else if (!enqueued)
					data.insertTaskFull(PositionReport.class.toString(), timestamp, 60000L, r.payload.toString(), 2);
				else
					data.insertTaskWithPriority(PositionReport.class.toString(), timestamp, r.payload.toString(), 2);
			} else 
				throw new SQLException(" Empty json string");
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (SQLiteDatabaseLockedException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			data.database.close();
			data.close();
		}
	}
}
