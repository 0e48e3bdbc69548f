/*
 * Lists route cards for driving history and rebuilds them from storage on every resume. loadRoutes
 * reads the current trip from TripScore and one row per past day from ScoreDatabase. It builds a
 * total card, the current-trip card and the day cards in that order, and binds them through
 * RouteCardAdapter. Tapping a card opens MapViewActivity, passing the card's date as extras. The
 * clear-history button asks for confirmation, then clears the StatsPreferences data and every
 * database row, resets the stats and reloads the list. The help menu item opens RouteHelpActivity,
 * and any other item returns to MainActivity in a fresh task.
 */
package com.prinovia.trekken.gui.route;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.location.activity.store.ScoreDatabase;
import app.score.StatsPreferences;
import app.score.TripScore;
import app.ui.routecard.RouteCard;
import app.ui.routecard.RouteCardAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.MapViewActivity;
import com.prinovia.trekken.gui.help.RouteHelpActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class RouteCardsActivity extends ListActivity {

    /**
     * Obtained from the App instance in onCreate and used to send this screen's view hit.
     */
    public Tracker tracker;

    /**
     * Stays null until loadRoutes runs. Its order matches the adapter rows, so onListItemClick can
     * index it by list position.
     */
    public ArrayList<RouteCard> routes = null;
    public ImageView clearHistoryButton;

    /**
     * Reload routes after we asked for cleaning them.
     */
    public static void reloadRoutes(RouteCardsActivity activity) {
        // Gives the dialog's anonymous listener a way to rebuild this activity's list.
        activity.loadRoutes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_cards);

        Typeface typeface = Typeface.createFromAsset(getApplicationContext()
                .getAssets(), "fonts/Montserrat_Regular.ttf");
     
        // change the font
        getTitle();
        // Looks up the platform action bar title view by resource name. If the id does not
        // resolve, the lookup yields null, which the check below guards.
        int titleId = Resources.getSystem().getIdentifier(
                "action_bar_title", "id", "android");
        TextView abTitle = ((TextView) getWindow().findViewById(titleId));
        
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (abTitle != null) {
        	abTitle.setTypeface(typeface);
        }
        
        // action bar back
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.c_blue)));
        
        clearHistoryButton = (ImageView) this.findViewById(R.id.route_button_clear_history);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(R.string.route_dialog_clean_history);

                builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User agreed to clean the history
                        // Clean cards using our preferences api
                        StatsPreferences prefs = new StatsPreferences(getApplicationContext());

                        // Incidents and positions are cleared from preferences first, then the
                        // database, then the stats, before the list reloads.
                        prefs.clearIncidents();
                        prefs.clearPositions();

                        // This cleans the database
                        ScoreDatabase scoreDb = new ScoreDatabase(prefs.context);
                        // The database is opened for writing before deleteAll. The finally block
                        // closes it whether or not the delete throws SQLException.
                        scoreDb.openWritable();
                        try {
                            scoreDb.deleteAll();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            scoreDb.database.close();
                        }

                        // Clean the stats now
                        prefs.resetStats();

                        // And reload view
                        reloadRoutes(RouteCardsActivity.this);

                        dialog.dismiss();

                    }
                });

                builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

                builder.create();
                builder.show();

            }
        });

        /// CUSTOM THE TITLE
        TextView headerTxt = (TextView) findViewById(R.id.route_title_history);
        headerTxt.setTypeface(typeface);
        
        // When there's no results also custom title
        TextView emptytxt = (TextView) findViewById(R.id.route_cards_tv_empty);
        emptytxt.setTypeface(typeface);
        
        // The empty view appears whenever the adapter has no rows. That happens when the database
        // returns no day rows, because routes is only filled inside the cursor loop branch.
        getListView().setEmptyView((LinearLayout) findViewById(R.id.route_cards_linear_empty));
        

        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        // The tracker is shared through the App instance, and a screen view is sent once per
        // creation of this activity.
        tracker = application.getTracker();
        tracker.setScreenName("Image/History");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Rows come from the same routes list given to the adapter, so the position maps straight
        // to its card.
        RouteCard r = routes.get(position);

        Intent intent = new Intent(getApplicationContext(), MapViewActivity.class);
        // Together, these flags start MapViewActivity in a new task and clear the existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Calendar date = r.date;
        // Total and current-trip cards carry a null date, so they open the map without any date
        // extras.
        if (date != null) {
            int year = date.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based and is passed on unchanged. For 5 March the extras are
            // day "5", month "2" and the year.
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);

            // Send intent to map view to load some date
            intent.putExtra("map_load_date", "true");
            intent.putExtra("map_load_date_day", Integer.toString(day));
            intent.putExtra("map_load_date_month", Integer.toString(month));
            intent.putExtra("map_load_date_year", Integer.toString(year));
        }

        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                // start help activity
            	Intent i = new Intent(getApplicationContext(), RouteHelpActivity.class);
                startActivity(i);
                break;
            // This branch also handles the action bar home button. It restarts MainActivity in a
            // cleared task and finishes this screen.
            default:
            	i = new Intent(getApplicationContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


	
	@Override
	public void onResume() {
		super.onResume();
        // Reloading on every resume keeps the cards current after a trip ends or the history is
        // cleared.
        loadRoutes();
	}


    /**
     * Loads route cards based on database and current trip.
     */
    public final void loadRoutes() {
        ScoreDatabase scoreDb;

        // A fresh list is built on each call, and the finally block below rebinds the adapter to
        // it.
        routes = new ArrayList<RouteCard>();

        ArrayList<RouteCard> days = new ArrayList<RouteCard>();

        scoreDb = new ScoreDatabase(getApplicationContext());

        Cursor cursor = null;

        // Also create a card for the current trip
        TripScore ts = new TripScore(getApplicationContext());
        ts.loadCurrentTrip();

        RouteCard current = new RouteCard();
        current.date = null;
        current.score = ts.getScore();
        current.maxSpeed = ts.maxSpeed;
        current.odometer = ts.odometer;
        current.cornerIncidents = ts.cornerCount;
        current.speedIncidents = ts.speedCount;
        current.accelerationIncidents = ts.accelerationCount;
        current.useWhileDrivingIncidents = ts.useWhileDrivingCount;
        // The current card's incident total is summed here from its four counts.
        current.totalIncidents = ts.cornerCount + ts.speedCount + ts.accelerationCount + ts.useWhileDrivingCount;
        current.period = RouteCard.Period.DAY;


        boolean isCurrentTrip = ts.getScore() > 0;

        scoreDb.openReadable();
        try {
            cursor = scoreDb.queryAll();
            int rows = cursor.getCount();


            // Create a total card with all scores
            RouteCard total = new RouteCard();
            total.date = null;

            // The total score is a distance-weighted average, today's trip included. Today 80 over 10
            // and a day of 60 over 30 give (800 + 1800) / 40 = 65.
            float weightedScore = ts.getScore() * ts.odometer;
            // The distance total also starts with today's odometer, so today's trip is part of the
            // average's denominator.
            float totalOdo = ts.odometer;

            // The total card is seeded with the current trip's figures, and each day row is then
            // added on top.
            total.maxSpeed = ts.maxSpeed;
            total.odometer = ts.odometer;
            total.cornerIncidents = ts.cornerCount;
            total.speedIncidents = ts.speedCount;
            total.accelerationIncidents = ts.accelerationCount;
            total.useWhileDrivingIncidents = ts.useWhileDrivingCount;
            total.totalIncidents = ts.totalIncidents;
            total.period = RouteCard.Period.ALL;

            // When the query returns no rows, nothing is added to routes, not even the
            // current-trip card.
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. That
                // exception is not caught by the SQLException handler, though the finally block
                // still runs.
                int timeIdx = cursor.getColumnIndexOrThrow("time");
                int scoreIdx = cursor.getColumnIndexOrThrow("score");
                int odometerIdx = cursor.getColumnIndexOrThrow("odometer");
                int maxSpeedIdx = cursor.getColumnIndexOrThrow("max_speed");

                int cornerIdx = cursor.getColumnIndexOrThrow("incidents_corner");
                int speedIdx = cursor.getColumnIndexOrThrow("incidents_speed");
                int accIdx = cursor.getColumnIndexOrThrow("incidents_acceleration");
                int useIdx = cursor.getColumnIndexOrThrow("incidents_use_while_driving");

                do {
                    RouteCard day = new RouteCard();
                    Calendar date = Calendar.getInstance();
                    // The time column is read as epoch milliseconds and turned into a Calendar in
                    // the device's default time zone.
                    date.setTimeInMillis(cursor.getLong(timeIdx));
                    day.date = date;
                    day.score = cursor.getFloat(scoreIdx);
                    day.maxSpeed = cursor.getFloat(maxSpeedIdx);
                    day.odometer = cursor.getFloat(odometerIdx);
                    day.cornerIncidents = cursor.getInt(cornerIdx);
                    day.accelerationIncidents = cursor.getInt(accIdx);
                    day.speedIncidents = cursor.getInt(speedIdx);
                    day.useWhileDrivingIncidents = cursor.getInt(useIdx);
                    day.totalIncidents = cursor.getInt(cornerIdx) + cursor.getInt(useIdx) + cursor.getInt(accIdx)
                            + cursor.getInt(speedIdx);
                    day.period = RouteCard.Period.DAY;

                    days.add(day);

                    // update total info from all days
                    weightedScore += cursor.getFloat(scoreIdx) * cursor.getFloat((odometerIdx));
                    totalOdo += cursor.getFloat(odometerIdx);
                    // The total's max speed is a running maximum. It starts at the current trip's
                    // max speed and rises with any higher daily value.
                    if (total.maxSpeed < cursor.getFloat(maxSpeedIdx)) {
                        total.maxSpeed = cursor.getFloat(maxSpeedIdx);
                    }
                    total.odometer += cursor.getFloat(odometerIdx);
                    total.cornerIncidents += cursor.getInt(cornerIdx);
                    total.accelerationIncidents += cursor.getInt(accIdx);
                    total.speedIncidents += cursor.getInt(speedIdx);
                    total.useWhileDrivingIncidents += cursor.getInt(useIdx);
                    total.totalIncidents += cursor.getInt(cornerIdx) + cursor.getInt(useIdx) + cursor.getInt(accIdx)
                            + cursor.getInt(speedIdx);
                } while (cursor.moveToNext());


                // Calculate the global average score
                weightedScore = weightedScore / totalOdo;

                total.score = weightedScore;

                // Total first, then the current trip, then the days in cursor order. This fixes
                // which card each list position refers to.
                routes.add(total);
                routes.add(current);
                routes.addAll(days);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            scoreDb.close();
            scoreDb.database.close();
            // The adapter is rebuilt in finally, so the list is bound even after an SQLException,
            // possibly with no cards.
            ArrayAdapter<RouteCard> adapter = new RouteCardAdapter(getApplicationContext(), R.layout.row_route_card, routes);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        //Hides the loading panel!
        View loader = (View) findViewById(R.id.loadingPanel);
        // The loading panel is hidden once the list has been bound.
        loader.setVisibility(View.GONE);
    }
}
