/*
 * Fetches driving data for a contact from the server, sending again while responses carry the EOF
 * flag, and records each page for the matching local contact. JsonRequests.checkDrivingData
 * validates each page, and ContactDao finds the contact by phone. For a known contact, it updates
 * the latest score, odometer, avatar and position, inserts a timeline position row and runs the
 * daily-winning notification. Pages for unknown phones are read but change nothing. Both databases
 * are created before the try so the finally block can close them.
 */
package app.server.request;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.challenge.network.JsonRequests;
import app.update.BroadcastSender;
import app.contacts.db.ContactDao;
import app.contacts.db.TimelineDb;
import app.network.error.NetworkException;
import app.notification.ChallengeNotifier;
import app.score.TripScore;

public class DrivingDataRequest extends ServerRequest {
	
	public DrivingDataRequest(Context ctx) throws JSONException {
		super(ctx);
		body = new JSONObject();
		body.put("request", "return_driving_data");
	}
	
	public DrivingDataRequest(Context ctx, String json) {
		super(ctx);
		try {
			body = new JSONObject(json);
		} catch(JSONException e)  {
			// passed on to the caller without being declared
			throw rethrow(e);
		}
	}

	@Override
	public int submit() throws NetworkException {

		url = "https://gateway.example/door/out/requests";
		boolean ok = false;
		boolean eof;
		int responseCode = 0;
		
		TimelineDb timelineDb = new TimelineDb(context);
		ContactDao dao = new ContactDao(context);
		
		try {
			// the request is repeated while isEof flags the response
			do {
				eof = false;
				responseCode = send();
				if (responseCode == 200) {
					ok = true;
					String log = " message "+response.toString();
					
					eof = JsonRequests.isEof(response);
								
					// check if has field necessary to transaction
					// throw exception if not
					JsonRequests.checkDrivingData(response);
					
					// if all is well, let's process the data
					JSONObject data = response.getJSONObject("driving_data");

					// first, check if contact already exist
					long _id = 0;
					float score = 0;
					float odometer = 0;
					
					dao.openReadable();
					_id = dao.getIdByPhone(response.getString("contact"));
					// An id of 0 or less means no contact has this phone, so every update below is
					// skipped for this page.
					if(_id > 0) {
						// The 30-day values are used when present; without score_30 the plain
						// score is used, and the odometer falls back the same way.
						if(data.has("score_30")) {
							score = (float) data.getDouble("score_30");
						} else {
							score = (float) data.getDouble("score");
						}
						if(data.has("odometer_30")) {
							odometer = (float) data.getDouble("odometer_30");
						} else {
							odometer = (float) data.getDouble("odometer");
						}
						// last_days always weighs the plain score and odometer, not the 30-day
						// values chosen above.
						float last_days = TripScore.computeWeightedScore((float)data.getDouble("score"), (float)data.getDouble("odometer"));
						dao.openWritable();
						dao.updateLastScore(_id, 
								data.getInt("avatar_id"), 
								score, 
								odometer,
								last_days,
								data.getDouble("latitude"), 
								data.getDouble("longitude"), 
								data.getLong("time")
						);
						timelineDb.open();
						timelineDb.insertPosition(_id,
								score,
								(float) data.getDouble("max_speed"), 
								odometer, 
								data.getInt("incidents"), 
								data.getInt("avatar_id"), 
								data.getDouble("latitude"), 
								data.getDouble("longitude"), 
								data.getLong("time")
						);
						timelineDb.database.close();
						
						ChallengeNotifier cn = new ChallengeNotifier(context);
						cn.notifyDailyWinning(_id, (float) data.getDouble("score"), (float) data.getDouble("odometer"));
					}
					dao.database.close();
				}
			} while (eof);
			if (responseCode == 404) {
				responseCode = 200;
			}
		} catch (JSONException e) {
			// Neither handler resets ok or responseCode, so a parse failure after a 200 page still
			// sends the finish broadcast and returns 200, while the 404 mapping is skipped.
			e.printStackTrace();
		} catch (SQLException e) { 
			e.printStackTrace();
		} catch(RuntimeException re) {
		} finally {
			// Runs on every exit, including a NetworkException from send or a runtime exception
			// caught above, so both DAOs are closed even when a page stops halfway.
			timelineDb.close();
			dao.close();
			if (ok) {
				BroadcastSender.broadcastFinish("KEY_UPDATE_GUI",context);			
			} else {
				if (responseCode != 200) {
					BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(responseCode),context);
				}
			}
		}
		return responseCode;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
