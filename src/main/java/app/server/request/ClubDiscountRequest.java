/*
 * Asks the server for the outcome of a club discount request and applies it to the locally stored
 * mission. Either constructor fills the inherited body, and submit sends it and reads the discount
 * data from a 200 response. For a mission known locally, submit updates its status and voucher,
 * closes its group on success or refunds treks on refusal, then shows a notification. It always
 * ends by broadcasting a GUI update on status 200 or a failure message otherwise.
 */
package app.server.request;

import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.update.BroadcastSender;
import app.challenge.network.JsonRequests;
import app.club.db.MissionDao;
import app.network.error.NetworkException;
import app.notification.ClubMissionNotificationHelper;
import lombok.SneakyThrows;

public class ClubDiscountRequest extends ServerRequest {

	/**
	 * Lombok rethrows a JSONException from parsing a malformed body without declaring it.
	 */
	@SneakyThrows
	public ClubDiscountRequest(Context context, String body) {
		super(context);

		this.body = new JSONObject(body);
	}

	public ClubDiscountRequest(Context context) throws JSONException {
		super(context);

		body = new JSONObject();
		body.put("request", "return_ask_discount_club");
	}

	public int submit() throws NetworkException {

		url = "https://server.example/door/out/requests";
		int result = 0;

		// If send throws NetworkException, result stays 0, the finally block still broadcasts a
		// failure for code 0, and the exception then propagates.
		try {
			result = send();

			if (result == 200) {

				JSONObject jsonObject = JsonRequests.getDiscountData(response);

				MissionDao missionDao = new MissionDao(context);
				missionDao.openReadableDatabase();

				try {

					long missionId = JsonRequests.getMissionId(jsonObject);

					Cursor cursor;

					cursor = missionDao.getMission(missionId);
					// The cursor only tests that the mission exists locally; an unknown mission id
					// skips every write and the notification, but the GUI update broadcast still
					// fires.
					boolean missionFound = cursor.moveToFirst();
					cursor.close();

					if (missionFound) {
						ClubMissionNotificationHelper notificationHelper = new ClubMissionNotificationHelper(context);

						int error = jsonObject.getInt("error_code");
						boolean success = jsonObject.getBoolean("success");
						String voucher_key;
						if (jsonObject.has("voucher_key") && !jsonObject.isNull("voucher_key")) {
							voucher_key = jsonObject.getString("voucher_key");
						} else {
							voucher_key = "";
						}

						missionDao.openWritableDatabase();

						if (success) {
							missionDao.closeMissionGroup(missionId);
							missionDao.updateMissionStatusWithVoucher(missionId, 2, error, voucher_key);
							BroadcastSender.broadcastFinish("KEY_MISSION_CLUB_ACCEPTED", context);

						} else {
							// On refusal the mission gets status 4 and its stored mstreks value is
							// credited back to the challenge balance, while success uses status 2
							// after closing the mission group.
							missionDao.updateMissionStatusWithVoucher(missionId, 4, error, voucher_key);
							cursor = missionDao.getMission(missionId);
							if (cursor.moveToFirst()) {
								final long treks = cursor.getLong(cursor.getColumnIndexOrThrow("mstreks"));

								AppPreferences appPreferences = new AppPreferences(context);
								appPreferences.addChallengeBalanceTreks(treks);

							}
							cursor.close();
						}
						notificationHelper.showMissionResult(success);

					}
				} catch (SQLException e) {
					e.printStackTrace();

				} finally {
					missionDao.close();
					missionDao.database.close();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		} finally {

			switch (result) {
			case 200:
				BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
				break;
			default:
				BroadcastSender.broadcastFailure("KEY_FAILED",
						getErrorMessage(result), context);
				break;
			}
		}

		return result;
	}
}
