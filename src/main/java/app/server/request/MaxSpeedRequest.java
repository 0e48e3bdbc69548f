/*
 * Fetches max speed data from the server and uses it either to update the speed limit stored for a
 * postcode or to judge a recorded incident. Each 200 response carries one maxspeed_data entry, and
 * submit keeps requesting while JsonRequests.isEof returns true for it. An incident id of 0 means
 * a postcode update, while any other id selects an incident whose recorded speed is compared with
 * the limit, keeping it as a speeding incident or deleting it.
 */
package app.server.request;

import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.challenge.network.JsonRequests;
import driving.events.storage.IncidentDatabase;
import app.location.activity.store2.SpeedDao;
import app.network.error.NetworkException;
import lombok.SneakyThrows;

public class MaxSpeedRequest extends ServerRequest {

	@SneakyThrows
	public MaxSpeedRequest(Context context, String body) {

		super(context);
		this.body = new JSONObject(body);
	}

	public MaxSpeedRequest(Context context) throws JSONException {

		super(context);
		body = new JSONObject();
		body.put("request", "return_ask_maxspeed");
	}

	@Override
	public int submit() throws JSONException, NetworkException {
		url = "https://server.example/door/out/requests";
		boolean loopAgain = false;
		int result = 0;
		// A JSON or SQL error breaks out of the loop with result still 200, and any non-200 status
		// also ends it.
		do {
			result = send();

			if (result == 200) {

				try {
					loopAgain = JsonRequests.isEof(response);
					JSONObject jsonObject = response.getJSONObject("maxspeed_data");
					final int maxspeed = jsonObject.getInt("maxspeed");
					// the returned bearing is read but not used
					final double bearing = jsonObject.getDouble("bearing");
					final long incidentId = jsonObject.getLong("incident_id");
					final int postcode = jsonObject.getInt("postcode");

					float speedinkm;

					if (incidentId == 0) {

						if (jsonObject.getInt("type") == 1) {
							SpeedDao.updateSpeed(context, postcode, maxspeed);
						} else {
							long time = SpeedDao.getOldestTime(context, postcode);
							Date date = new Date();
							long currentTime = date.getTime();

							// Check if more than 3 days have passed
							if (time != 0 && currentTime - time > 3 * 24 * 60 * 60 * 1000) {
								SpeedDao.updateSpeed(context, postcode, maxspeed);
							}

						}
					} else {

						IncidentDatabase incidentDatabase = new IncidentDatabase(context);
						incidentDatabase.openReadable();

						Cursor cursor = incidentDatabase.queryById(incidentId);
						if (cursor.moveToFirst()) {

							int speedIndex = cursor.getColumnIndexOrThrow("speed");
							int latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
							int longitudeIndex = cursor.getColumnIndexOrThrow("longitude");
							int bearingIndex = cursor.getColumnIndexOrThrow("bearing");
							int typeIndex = cursor.getColumnIndexOrThrow("type");

							float actualSpeed = cursor.getFloat(speedIndex);
							// convert actual speed in m/s to km/h
							double d = actualSpeed;
							speedinkm = (float) (d * 3.6);
							double latitude = cursor.getDouble(latitudeIndex);
							double longitude = cursor.getDouble(longitudeIndex);
							float incidentBearing = cursor.getFloat(bearingIndex);
							String type = cursor.getString(typeIndex);

							if (maxspeed != 0)
								SpeedDao.saveRecord(context, latitude, longitude, maxspeed, 0, (int)incidentBearing, postcode);

							// The tolerance is 5% of the limit: with maxspeed 50 the factor is
							// 2.5, so a recorded 15 m/s (54 km/h) exceeds it by 4 and the incident
							// is kept as speed_city with status 2. A limit of 0 or the type
							// speed_city_temp_no_show deletes it instead.
							float factor = (maxspeed * 0.05f);
							if (!type.equals("speed_city_temp_no_show") && maxspeed != 0 && (speedinkm - maxspeed) > factor) {
								incidentDatabase.openWritable();
								incidentDatabase.updateIncident(incidentId, 2, "speed_city", postcode);
							} else {
								incidentDatabase.deleteById(incidentId);
							}

						}
						cursor.close();
						incidentDatabase.database.close();
						incidentDatabase.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				} catch (SQLException e) {
					e.printStackTrace();
					break;
				}

			} else {
				loopAgain = false;
			}
		} while (loopAgain);

		// A final 404 is reported to callers as success.
		if (result == 404) result = 200;

		return result;
	}
}
