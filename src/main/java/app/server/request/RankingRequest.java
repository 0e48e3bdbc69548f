/*
 * Fetches the championship ranking from the server, caches it on the device, then tells the UI by
 * broadcast. The constructors build the JSON body. updateRanking posts it through
 * ServerRequest.send and reads the inherited response. The reply's "offset" then decides what is
 * stored: either up to three leading rows as separate RankingPrefs keys, or every row in the
 * private file ranking.csv. The send-and-store pass repeats while JsonRequests.isEof reports true
 * for the latest reply. Every completed call ends with broadcastFinish on "KEY_UPDATE_GUI" or
 * broadcastFailure on "KEY_FAILED" and returns the status.
 */
package app.server.request;

import android.content.Context;

import app.challenge.network.JsonRequests;
import app.update.BroadcastSender;
import app.contacts.db.RankingPrefs;
import app.network.error.NetworkException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingRequest extends ServerRequest {

    /**
     * Base body that only names the server action; the other constructors add to it or replace it.
     */
    public RankingRequest (Context context) throws JSONException {
        super(context);
        body = new JSONObject();
        body.put("request","return_ranking");
    }

    /**
     * The longer ranking for the championship list: limit rows from offset (ChallengeFragment asks
     * for 20 from -1). The reply's "offset" decides where updateRanking stores it.
     */
    public RankingRequest (Context context, int limit, int offset) throws JSONException {
        this(context);
        body.put("limit", limit);
        body.put("offset", offset);
    }

    /**
     * Rebuilds a request from a body already serialized as JSON text, such as a string from
     * getBody, so the same request can be sent again.
     */
    public RankingRequest (Context context,String body) throws JSONException {
        super(context);
        this.body = new JSONObject(body);
    }


    /**
     * Returns the last HTTP status, except that 404 is reported as 200 and a JSONException as 0. A
     * NetworkException from send is not caught here. The finally block still broadcasts, using the
     * status of the last completed send (0 if none), before the exception leaves the method.
     */
    public int updateRanking() throws NetworkException {
        final int STATUS_SUCCESS = 200;
        int status = 0;
        boolean liga_ate3 = false;

        // Must be set before send, which throws when url is still empty.
        url = "https://ranking.example/door/out/requests";

        try {
            // Each pass posts the same body; a non-200 status sets liga_ate3 to false so the loop
            // stops.
            do {
                status = send();

                if (status==STATUS_SUCCESS) {
                    response.toString();
                    liga_ate3 = JsonRequests.isEof(response);

                    JsonRequests.checkRankingData(response);

                    RankingPrefs rankingPrefs = new RankingPrefs(context);
                    // These getters throw JSONException if ranking_data, offset or league is
                    // missing or of the wrong type, which ends updateRanking with status 0.
                    JSONArray jsonArray = response.getJSONArray("ranking_data");
                    int quantidade = response.getInt("offset");
                    String league = response.getString("league");

                    rankingPrefs.openEditor();
                    rankingPrefs.editor.putString("pref_key_ranking_league", league);
                    rankingPrefs.editor.commit();

                    // An offset of 3 or less selects the top-three summary; anything larger
                    // selects the full list. Index 0 goes to the first slot, index 1 to the
                    // second, and every later index to the third. So with five rows the third slot
                    // ends with the values of the row at index 4.
                    if(quantidade <= 3) {
                        for(int i = 0;i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // A row marked as the current user also sets my points and position,
                            // whatever its index.
                            if(JsonRequests.isMyPosition(jsonObject)){
                                float me_score = (float) jsonObject.getDouble("points");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putFloat("pref_key_ranking_my_points", me_score);
                                rankingPrefs.editor.commit();
                                int me_position = jsonObject.getInt("ranking");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_my_position", me_position);
                                rankingPrefs.editor.commit();
                            }
                            if(i == 0) {
                                String name_score = jsonObject.getString("name");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putString("pref_key_ranking_first_name", name_score);
                                rankingPrefs.editor.commit();
                                float score = (float) jsonObject.getDouble("points");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putFloat("pref_key_ranking_first_points", score);
                                rankingPrefs.editor.commit();
                                int first_avatar = jsonObject.getInt("avatar_id");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_first_avatar_id",first_avatar);
                                rankingPrefs.editor.commit();
                                int first_position = jsonObject.getInt("ranking");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_first_position",first_position);
                                rankingPrefs.editor.commit();
                            }
                            else if(i == 1 ) {
                                String name_score = jsonObject.getString("name");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putString("pref_key_ranking_second_name", name_score);
                                rankingPrefs.editor.commit();
                                float score = (float) jsonObject.getDouble("points");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putFloat("pref_key_ranking_second_points", score);
                                rankingPrefs.editor.commit();
                                int second_avatar = jsonObject.getInt("avatar_id");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_second_avatar_id",second_avatar);
                                rankingPrefs.editor.commit();
                                int second_position = jsonObject.getInt("ranking");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_second_position",second_position);
                                rankingPrefs.editor.commit();
                            }
                            else {
                                String name_score = jsonObject.getString("name");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putString("pref_key_ranking_third_name", name_score);
                                rankingPrefs.editor.commit();
                                float score = (float) jsonObject.getDouble("points");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putFloat("pref_key_ranking_third_points", score);
                                rankingPrefs.editor.commit();
                                int third_avatar = jsonObject.getInt("avatar_id");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_third_avatar_id",third_avatar);
                                rankingPrefs.editor.commit();
                                int third_position = jsonObject.getInt("ranking");
                                rankingPrefs.openEditor();
                                rankingPrefs.editor.putInt("pref_key_ranking_third_position",third_position);
                                rankingPrefs.editor.commit();
                            }
                        }
                        // With fewer than three rows the third slot is reset to an empty name and
                        // zeros; for example, two rows fill first and second and clear third.
                        // First and second are not reset here, so with an empty array they keep
                        // their earlier values.
                        if(jsonArray.length() < 3){/*Limpa terceiro caso não exista*/
                            rankingPrefs.openEditor();
                            rankingPrefs.editor.putString("pref_key_ranking_third_name", "");
                            rankingPrefs.editor.commit();
                            rankingPrefs.openEditor();
                            rankingPrefs.editor.putFloat("pref_key_ranking_third_points", 0);
                            rankingPrefs.editor.commit();
                            rankingPrefs.openEditor();
                            rankingPrefs.editor.putInt("pref_key_ranking_third_avatar_id",0);
                            rankingPrefs.editor.commit();
                            rankingPrefs.openEditor();
                            rankingPrefs.editor.putInt("pref_key_ranking_third_position",0);
                            rankingPrefs.editor.commit();

                        }
                    } else {
                        String league_type = response.getString("league");
                        rankingPrefs.openEditor();
                        rankingPrefs.editor.putString("pref_key_ranking_league", league_type);
                        rankingPrefs.editor.commit();

                        // Time of this full-list save, in milliseconds since the epoch.
                        long actualTime = System.currentTimeMillis();
                        rankingPrefs.openEditor();
                        rankingPrefs.editor.putLong("pref_key_ranking_last_time", actualTime);
                        rankingPrefs.editor.commit();

                        FileOutputStream write = null;
                        try {
                            // The old file is removed before a new one is opened, so only this
                            // reply's rows remain.
                            context.deleteFile("ranking.csv");
                            write = context.openFileOutput("ranking.csv", Context.MODE_PRIVATE);
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                if(JsonRequests.isMyPosition(jsonObject)){
                                    rankingPrefs.setMyPoints((float) jsonObject.getDouble("points"));
                                    rankingPrefs.setMyPosition(jsonObject.getInt("ranking"));
                                }
                                // One CSV line per row: name, ranking, points as float, avatar_id,
                                // and whether the row is the user's. A row with ranking 4, 12.5
                                // points and avatar 3 that is not the user's gives
                                // "<name>,4,12.5,3,false". A comma inside the name is written as
                                // is.
                                String line = String.valueOf(jsonObject.getString("name")) + ","
                                        + String.valueOf(jsonObject.getInt("ranking")) + ","
                                        + String.valueOf((float) jsonObject.getDouble("points")) + ","
                                        + String.valueOf(jsonObject.getInt("avatar_id")) + ","
                                        + String.valueOf(JsonRequests.isMyPosition(jsonObject)) + "\n";
                                write.write(line.getBytes());
                            }
                            write.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (write != null) {
                                try {
                                    write.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    liga_ate3 = false;
                }
            } while (liga_ate3);
            // A 404 after the loop counts as success, so the UI gets the finish broadcast rather
            // than a failure message.
            if(status == 404) status = 200;
        } catch (JSONException e) {
            e.printStackTrace();
            // 0 makes getErrorMessage fall through to its default network-down text.
            status = 0;
        } finally {
            if (status == STATUS_SUCCESS) {
                BroadcastSender.broadcastFinish("KEY_UPDATE_GUI",
                        context);
            } else {
                BroadcastSender.broadcastFailure("KEY_FAILED",
                        getErrorMessage(status), context);
            }
        }
        return  status;
    }

}
