package app.server.request;

import android.content.Context;
import android.database.Cursor;

import com.prinovia.trekken.network.challenge.service.UploadGCMChallengeService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.update.BroadcastSender;
import app.update.UploadTask;
import app.challenge.WorkScheduler;
import app.challenge.network.JsonRequests;
import app.challenge.network.JsonRequests.ClubListScope;
import app.challenge.network.JsonRequests.ValueType;
import app.club.db.MissionDao;
import app.network.error.NetworkException;
import app.notification.ClubMissionNotificationHelper;
import org.apache.commons.lang3.ArrayUtils;

public class ClubListRequest extends ServerRequest {
	
	public ValueType mode;
	public String tag = "SendGetClubList";

	public ClubListRequest(Context ctx, ClubListScope clubListScope, int offset) throws JSONException {
		super(ctx);
		
		AppPreferences prefs = new AppPreferences(ctx);
		
		int countryCode = Integer.parseInt(prefs.getChallengeCountryCode());
		int areaCode = Integer.parseInt(prefs.getChallengeCityCode());
		
		JSONObject json = new JSONObject();
		json.put("area_code", areaCode);
		json.put("country_code", countryCode);

		body = new JSONObject();
		body.put("club_data", json);
		body.put("request", clubListScope.toString());
		body.put("offset", offset);
		if(!prefs.getCipaToken().equals("")) body.put("cipa_token", prefs.getCipaToken());
		mode = ValueType.TIME_TAG;
	}
	
	public ClubListRequest(Context ctx, String string) {
		super(ctx);
		try {
			body = new JSONObject(string);
			
			AppPreferences prefs = new AppPreferences(ctx);
			if(!prefs.getCipaToken().equals("")) body.put("cipa_token", prefs.getCipaToken());
			
			if(body.has("club_data")) {
				JSONObject club = (JSONObject) body.get("club_data");
				mode = club.has("ids") ? ValueType.VALUE : ValueType.TIME_TAG;
			} else throw new JSONException("Missing variables - mission type");
		} catch (JSONException e) {
			throw rethrow(e);
		}
	}
	
	public ClubListRequest(Context ctx, long[] missionIds) throws JSONException {
		super(ctx);
		
		JSONArray array = new JSONArray();
		for(long missionId : missionIds)
			array.put(missionId);
		
		JSONObject data = new JSONObject();
		data.put("ids", array);

		body = new JSONObject();
		body.put("club_data", data);
		body.put("request", "cached_get_club_data");
		body.put("offset", 0);
		mode = ValueType.VALUE;
		
		AppPreferences prefs = new AppPreferences(ctx);
		if(!prefs.getCipaToken().equals("")) body.put("cipa_token", prefs.getCipaToken());
	}
	
	public int sendCachedClubs() throws JSONException, NetworkException {
		url = "http://challenge.service.example/door/cached";
		
		String sentLog = "Cahced data send " + body.toString();
		int errorCode = send();
		if(errorCode == 200) {
			
			String receivedLog = "Cahced data received " + response.toString();
			
			try {
				JSONArray array;
				switch (mode) {
				case TIME_TAG:
					String listLog = "Cahced list received " + response.toString();
					List<Long> buffer = new ArrayList<Long>();
					List<Long> bufferExist = new ArrayList<Long>();
					MissionDao dao = new MissionDao(context);
					dao.openReadableDatabase();
					try {
						array = JsonRequests.getClubData(response);
						for(int i = 0; i < array.length(); i++) {
							JSONObject data = (JSONObject) array.get(i);
							if(data.has("mission_id") && data.has("updated_at")) {
								String timestamp = data.getString("updated_at");
								long missionId = data.getLong("mission_id");
								bufferExist.add(missionId);
								Cursor cursor = dao.getMission(missionId);
								if(cursor.moveToFirst()) {
									
									String dTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("msupdated_at"));
									if(!timestamp.equals(dTimestamp)) buffer.add(missionId);
									
								} else if(data.getString("category").equals("promotion")) {
									buffer.add(missionId);
								}
								cursor.close();
							}
						}
						
						if(buffer.size() > 0) {
							Long[] missionIdArray = new Long[buffer.size()];
							buffer.toArray(missionIdArray);
							ServerRequest request = new ClubListRequest(context, ArrayUtils.toPrimitive(missionIdArray));
							UploadTask.insertRecord(context, ClubListRequest.class.toString(), request.getBody(), 2);
						} else BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
						
						AppPreferences prefs = new AppPreferences(context);
						prefs.setChallengeLastClubRefresh(System.currentTimeMillis());
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						dao.close();
						dao.database.close();
					}
					
					try {
						Set<Long> set = new HashSet<Long>(bufferExist);
						dao.openWritableDatabase();
						dao.deleteMissionsNotIn(set);
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						dao.close();
						dao.database.close();
					}
					
					break;
				case VALUE:
					
					/// Updating local mission cache
					List<Long> partnerIds = new ArrayList<Long>();
					dao = new MissionDao(context);
					array = JsonRequests.getClubData(response);
					
					for(int i = 0; i < array.length(); i++) {
						JSONObject data = (JSONObject) array.get(i);
						if(JsonRequests.hasAllMissionFields(data)) {
							String dateStart,dateEnd,category,coverage,description,headline,timestamp,instructions;
							long missionId, partnerId;
							String challengeName, challengeVim, cipaToken, urlPolicies;
							int areaCode, countryCode, incidents, treks;
							float odometer, score;
							
							String command;
							String clubSegment;
							boolean cipa;
							boolean valCpf;
							boolean validateVoucher;
							boolean uploadCpf;
							boolean limitVoucher;
							int limitAmount;
							int user_category;
							int group_id;
	
							timestamp = data.getString("updated_at");
							missionId = data.getLong("mission_id");
							
							Cursor cursor = null;
							boolean hasEntry = false;
							int mStatus = 0;
							String dTimestamp = null;
							
							try {
								dao.openReadableDatabase();
								cursor = dao.getMission(missionId);
								if(cursor.moveToFirst()) {
									hasEntry = true;
									int timestampColumn = cursor.getColumnIndexOrThrow("msupdated_at");
									int statusColumn = cursor.getColumnIndexOrThrow("msstatus");
									dTimestamp = cursor.getString(timestampColumn);
									mStatus = cursor.getInt(statusColumn);
								}
								
								if(!timestamp.equals(dTimestamp) || !hasEntry) {
									dateStart = data.getString("date_start");
									dateEnd = data.getString("date_end");
									category = data.getString("category");
									coverage = data.getString("coverage");
									description = data.getString("description");
									headline = data.getString("headline");
									instructions = data.isNull("instructions") ? "" : data.getString("instructions");
									challengeVim = data.isNull("url") ? "" : data.getString("url");
									cipaToken = data.isNull("cipa_token") ? "" : data.getString("cipa_token");
									urlPolicies = data.isNull("policy_url") ? "" : data.getString("policy_url");
									urlPolicies = urlPolicies.replace("http://", "");
									areaCode = data.getInt("area_code");
									countryCode = data.getInt("country_code");
									challengeName = data.getString("title");
									incidents = data.isNull("incidents") ? 0 : data.getInt("incidents");
									odometer = data.has("odometer") ? (data.isNull("odometer") ? 0 : (float) data.getDouble("odometer")) : 0;
									score = data.isNull("score") ? 0 : (float) data.getDouble("score");
									treks = data.getInt("treks");
									partnerId = data.getLong("partner_id");
									clubSegment = data.getString("segment");
									cipa = !data.has("alpha") ? false : data.getBoolean("alpha");
									valCpf = !data.has("validate_cpf") ? false : data.getBoolean("validate_cpf");
									validateVoucher = !data.has("validate_voucher") ? false : data.getBoolean("validate_voucher");
									uploadCpf = !data.has("upload_profile") ? false : data.getBoolean("upload_profile");
									limitVoucher = !data.has("limit_voucher") ? false : data.getBoolean("limit_voucher");
									limitAmount = !data.has("limit_voucher_number") ? 0 : data.getInt("limit_voucher_number");
									user_category = !data.has("user_category") ? 1 : data.getInt("user_category");
									group_id = (!data.has("group_id") || data.isNull("group_id")) ? 0 : data.getInt("group_id");
									command = data.isNull("command") ? "nothing" : data.getString("command");
	
									partnerIds.add(partnerId);
	
									dao.openWritableDatabase();
									if(!hasEntry) dao.insertMission(missionId,
											partnerId, challengeName,
											headline, description, instructions,
											challengeVim, urlPolicies, cipaToken,
											group_id, dateStart, dateEnd,
											timestamp, countryCode, areaCode,
											coverage, category, odometer, score,
											incidents, treks, clubSegment, cipa, valCpf, validateVoucher, uploadCpf, user_category, limitVoucher, limitAmount, 0, 0);
									else {
										int newMissionStatus = -1;
										int newRafflesStatus = -1;
										if(command.equals("reset_status")) {
											newMissionStatus = 0;
											newRafflesStatus = 0;
										} else if(command.equals("reset_status_failed")) {
											if(mStatus == 4) {
												newMissionStatus = 0;
												newRafflesStatus = 0;
											}
										} else {
											if(command.equals("remove"))
												newMissionStatus = 5;
										}
										dao.updateMission(missionId, partnerId,
											challengeName, headline, description,
											instructions, challengeVim, urlPolicies,
											group_id, dateStart, dateEnd, timestamp,
											countryCode, areaCode, coverage,
											category, odometer, score, incidents,
											treks, clubSegment, cipa, valCpf, validateVoucher,
											uploadCpf, user_category, limitVoucher, limitAmount, newMissionStatus, newRafflesStatus);
									}
								}
								
							} catch (SQLException e) {
								e.printStackTrace();
							} finally {
								if(cursor != null) cursor.close();
								dao.close();
								dao.database.close();
							}
						}
	
					}
					
					new ClubMissionNotificationHelper(context).showNewMissionAlert();
					
					if(partnerIds.size() > 0) {
						Set<Long> set = new HashSet<Long>(partnerIds);
						Long[] partnerIdArray = new Long[set.size()];
						set.toArray(partnerIdArray);
						ServerRequest request = new CachedPartnerRequest(context, ArrayUtils.toPrimitive(partnerIdArray), ValueType.TIME_TAG);
						try {
							UploadTask.insertRecord(context, CachedPartnerRequest.class.toString(), request.getBody(), 2);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					} else  BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
					
					break;
				default:
					throw rethrow(new NetworkException());
				}
				
				WorkScheduler.enqueueWork(context, UploadGCMChallengeService.class);
				
			} catch (JSONException e) {
				e.printStackTrace();
				BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(0), context);
				throw e;
			}
		} else BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(errorCode), context);
		
		return errorCode;
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
