/*
 * Shows the current trip score, odometer, badge progress, level title, car icon and a nearby
 * ranking on each home-screen widget. refreshWidgets sends the update broadcast that makes the
 * system call onUpdate. onUpdate loads the score, badges and rank once, closes the contact
 * database, then builds and pushes one RemoteViews per widget id. Shared preferences are read
 * inside the loop to decide whether the alert marker shows.
 */
package com.prinovia.trekken.gui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import app.badge.BadgeStore;
import app.contacts.db.ContactDao;
import app.score.TripScore;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import java.sql.SQLException;

public class WidgetProvider extends AppWidgetProvider {
	
    /**
     * Lets other app code redraw every placed widget; it returns early when the manager reports no
     * id array.
     */
    public static void refreshWidgets(Context mContext) {
    	AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
    	int[] ids = manager.getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
    	if(ids == null) {
    		return;
    	}
    	Intent intent = new Intent(mContext.getApplicationContext(), WidgetProvider.class);
    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    	// Also marks the list data of these widgets as changed, so any collection view in them
    	// reloads.
    	manager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
    	intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    	mContext.sendBroadcast(intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager manager,
    		int[] appWidgetIds) {
    	final int N = appWidgetIds.length;
    	
    	// The trip is loaded once here and the same values go to every widget in the loop.
    	TripScore score = new TripScore(context);
    	score.loadCurrentTrip();
    	
    	BadgeStore gamification = new BadgeStore(context);
    	
    	// "-" stays when the ranking query returns null or throws.
    	String rank = "-";
		
		ContactDao c = new ContactDao(context);
		c.openReadable();
		try {
			String[] rankdata = c.getNearbyRank(700.0F);
			if(rankdata != null)
				rank = rankdata[0];
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the database even when the query fails.
			c.database.close();
			c.close();
		}
    	
    	// Fetched lazily on the first loop pass and reused; with zero ids it is never fetched.
    	SharedPreferences sp = null;
    	
        // Perform this loop procedure for each App Widget that belongs to this provider
        for(int i = 0; i < N ; i++) {
            int appWidgetId = appWidgetIds[i];
   
            // Create an Intent to launch MainActivity
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every widget passes the same request code and intent, so all taps share one
            // PendingIntent that opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Get the layout for the App Widget and attach an on-click listener
            // to the widget layout
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            
            // "%.1f" rounds half up, so 7.25 shows as "7.3"; the odometer's "%.0f" turns 1234.6
            // into "1235".
            views.setTextViewText(R.id.widget_score, String.format("%.1f", score.getScore()));
            views.setTextViewText(R.id.widget_text_odometer, String.format("%.0f", score.odometer));
            views.setTextViewText(R.id.widget_text_progress, String.valueOf(gamification.getProgress()));
            
            views.setTextViewText(R.id.widget_text_ranking, rank);
            views.setTextViewText(R.id.widget_level_category, context.getString(gamification.getCurrentLevelTitle()));
			
			
			views.setImageViewResource(R.id.widget_avatar, score.getCarIcon());
			
			
			// Missing keys count as off, since tips default to false and rewards to -1.
			if(sp == null)
				sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Hide the alert when there are neither score tips nor rewards to show
			if (!sp.getBoolean("pref_show_tips_score", false)
					&& sp.getInt("pref_show_rewards", -1) <= 0)
				views.setViewVisibility(R.id.widget_alert, View.INVISIBLE);
			else
				views.setViewVisibility(R.id.widget_alert, View.VISIBLE);
           
            // Tell the AppWidgetManager to perform an update on the current app widget
            manager.updateAppWidget(appWidgetId, views);
        }
    }

}
