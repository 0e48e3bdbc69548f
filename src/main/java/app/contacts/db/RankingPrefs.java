/*
 * Wraps the default shared preferences for a ranking display: getters read the user's position,
 * the league and the name, points, position and avatar id of the first three entries, while two
 * setters write the user's points and position. The SharedPreferences instance is loaded lazily by
 * ensurePreferences on first use and then reused; each setter opens a fresh editor and commits
 * synchronously.
 */
package app.contacts.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RankingPrefs {
  /**
   * Null until ensurePreferences or openEditor first runs; every getter calls ensurePreferences
   * before reading.
   */
  public SharedPreferences preferences = null;
  public SharedPreferences.Editor editor = null;
  public Context context;
  
  public RankingPrefs(Context context){
    this.context = context;
  }
  public void setMyPoints(float avgScore){
    openEditor();
    editor.putFloat("pref_key_ranking_my_points", avgScore);
    // commit writes to storage before returning; its success flag is not checked here.
    editor.commit();
  }
  public String getFirstName(){
    ensurePreferences();
    return preferences.getString("pref_key_ranking_first_name", "");
  }
  public float getFirstPoints(){
    ensurePreferences();
    return preferences.getFloat("pref_key_ranking_first_points", 0);  
  }
  public int getFirstPosition(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_first_position", 0);
  }
  public String getLeague(){
    ensurePreferences();
    // Unlike the other getters, this defaults to "50" rather than empty or zero when nothing is
    // stored.
    return preferences.getString("pref_key_ranking_league", "50");
  }
  public int getMyPosition(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_my_position", 0);
  }
  public int getSecondAvatarId(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_second_avatar_id", 0);

  }
  public String getSecondName(){
    ensurePreferences();
    return preferences.getString("pref_key_ranking_second_name", "");
  }
  public float getSecondPoints(){
    ensurePreferences();
    return preferences.getFloat("pref_key_ranking_second_points", 0);
  }
  public int getSecondPosition(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_second_position", 0);
  }
  public int getThirdAvatarId(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_third_avatar_id", 0);    
  }
  public String getThirdName(){
    ensurePreferences();
    return preferences.getString("pref_key_ranking_third_name", "");
  }
  public float getThirdPoints(){
    ensurePreferences();
    return preferences.getFloat("pref_key_ranking_third_points", 0);   
  }
  public int getThirdPosition(){
    ensurePreferences();
    return preferences.getInt("pref_key_ranking_third_position", 0);
  }
  public void openEditor(){

    if(preferences == null)ensurePreferences();
    // Builds a fresh Editor on every call, replacing the field; the setters put and commit on it
    // right away.
    editor =  preferences.edit();

  }
  public void ensurePreferences() {
    if (preferences == null) {
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
  }
  public void setMyPosition(int position){
    openEditor();
    editor.putInt("pref_key_ranking_my_position", position);
    editor.commit();
  }

  public int getFirstAvatarId() {
     ensurePreferences();
    return preferences.getInt("pref_key_ranking_first_avatar_id", 0);
  }
}
