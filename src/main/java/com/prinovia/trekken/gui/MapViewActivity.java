/*
 * Shows one day's recorded driving on a Google map, with a score summary dialog and a collapsible
 * footer. The path is coloured by its recorded colour code, and the map carries start, stop,
 * GPS-error, incident and final-position markers. onMapReady stores the map in the static map
 * field. onMapLoaded sets mapLoaded and calls refreshDate, which labels the date button and passes
 * selectedDate, or today, to drawRoute. drawRoute reads positions and incidents from two databases
 * and records each marker in markerInfo; some markers also go into the markers list that the
 * directions button steps through. onPause clears the map and both collections, and onResume
 * redraws once the map has loaded.
 */
package com.prinovia.trekken.gui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.dialogs.DialogOpenButtonListener;
import app.dialogs.DialogOpenListener;
import app.incident.EventType;
import app.incident.IncidentNotifier;
import driving.events.storage.IncidentDatabase;
import app.score.TripScore;
import app.location.activity.store.PositionDatabase;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.route.RouteCardsActivity;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The activity is its own map-ready, map-loaded and marker-click listener, so nothing is drawn
 * until onMapReady has handed it a map.
 */
public class MapViewActivity extends Activity implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback{

	/**
	 * Static, so every instance of this activity shares it; drawRoute, clearMap and onPause skip
	 * their work while it is null.
	 */
	public static GoogleMap map;
	/**
	 * Keeps the map this instance received, so onDestroy only detaches listeners and nulls the
	 * static field while it still holds this instance's map.
	 */
	private GoogleMap ownMap;
	public ImageButton directionsButton;
	public ImageButton refreshButton;
	public Tracker tracker;
	/**
	 * Height in pixels of the map container, read in onMapLoaded to place incident toasts.
	 */
	public int mapHeight;
	/**
	 * southEast holds the smallest latitude and longitude of the drawn route and northWest the
	 * largest; both stay null until drawRoute gets past its empty-day check.
	 */
	public LatLng northWest, southEast;

	public IncidentNotifier incidentNotifier;

	public TextView blueBar;
	public TextView greenBar;
	public TextView yellowBar;
	public TextView redBar;

	public int screenWidth;

	public TextView blueBarValue;
	public TextView greenBarValue;
	public TextView yellowBarValue;
	public TextView redBarValue;

	public TextView blueBarTitle;
	public TextView greenBarTitle;
	public TextView yellowBarTitle;
	public TextView redBarTitle;

	public LinearLayout footerGrid;
	public LinearLayout toggleGrid;

	public TextView routeToggle;
	public Button dateButton;
	public Button historyButton;

	public boolean footerVisible = true;
	public int footerHeight = 0;
	public ValueAnimator footerAnimator;

	public ImageButton dataButton;

	public ImageButton infoButton;

	// Date whose route is shown; null means today
	public Calendar selectedDate = null;

	// Lets us know whether google maps has finished drawing so we don't attempt
	// to draw route before
	public boolean mapLoaded = false;

	/**
	 * Dialogs are built on this activity context, while view inflation and the databases use
	 * getApplicationContext().
	 */
	public final Context activityContext = this;

	/**
	 * Set in onCreate from prefs.shouldSendDebugData() and passed as the last argument of both
	 * incidentNotifier.showIncident calls.
	 */
	public boolean useMetric = false;

	/**
	 * Holds every marker drawRoute adds, including stop and GPS-error markers that never enter
	 * markers, so taps on those still find their details.
	 */
	public Map<Marker, MarkerInfo> markerInfo = new HashMap<Marker, MarkerInfo>();

	/**
	 * Ordered list walked by the directions button: start pin first, then incidents in query
	 * order, then the final position pin.
	 */
	public LinkedList<Marker> markers = new LinkedList<Marker>();

	/**
	 * Index of the next markers entry the directions button will show; after the overview step it
	 * returns to 0.
	 */
	public int navigationIndex = 0;
	
	/**
	 * Per-marker details for popups and camera moves. For stops, speed holds the stop length in
	 * minutes and level runs from 1 to 4. For incidents, time holds the row's _id. The other pins
	 * keep zeros except for bearing.
	 */
	public class MarkerInfo {
		public EventType kind;
		public int level;
		public float bearing;
		public float speed;
		public long time;

		public MarkerInfo(EventType kind, int level, float bearing,
				float speed, long time) {
			this.kind = kind;
			this.level = level;
			this.bearing = bearing;
			this.speed = speed;
			this.time = time;
		}
	}

	/**
	 * Draws the route, stops and incidents recorded on the given day.
	 */
	public final void drawRoute(Calendar date) {
		// Adds to whatever the map already shows without clearing it; the refresh button clears
		// first, and onPause clears before onResume redraws.
		if (map != null) {
			// Create instance of location history database
			Context context = getApplicationContext();
			// Each call opens its own PositionDatabase and stores the readable handle in its
			// database field; the finally block closes both cursor and database.
			PositionDatabase positionDatabase = new PositionDatabase(context);
			positionDatabase.database = positionDatabase.getReadableDatabase();

			// Declares data retrieved from our database to be used for drawing
			// and statistics.
			Cursor cursor = null;

			// Bounding box of the route, seeded from the first row and widened by each moving
			// point; stop rows never change it.
			double latitudeMin = 0.0, longitudeMin = 0.0, latitudeMax = 0.0, longitudeMax = 0.0;
				
			float last_bearing = 0.0f;
			int lastColor = -16768701;
			int currentColor;
					
			// Polyline being built; it is handed to the map whenever the colour changes or a jump
			// splits the path, and the last one is added at the end of the method.
			PolylineOptions rectOptions = new PolylineOptions();
			LatLng latlng = null, last_latlng = null;
			
			try {
				//Query database by the selected date
				cursor = positionDatabase.queryByDay(date);
				
				// On an empty day the dialog is shown and the method returns at once, so no
				// incidents, car pin or camera move follow; the finally block still closes the
				// cursor and database.
				if (cursor.getCount() == 0) {
					
					showEmptyMessage();
					return;
				}

				if (cursor.moveToFirst()) {

					final int latitudeIndex = cursor
							.getColumnIndexOrThrow("latitude");
					final int longitudeIndex = cursor
							.getColumnIndexOrThrow("longitude");
					final int speedIndex = cursor
							.getColumnIndexOrThrow("speed");
					final int stopIndex = cursor
							.getColumnIndexOrThrow("stop");
					final int stopTimeIndex = cursor
							.getColumnIndexOrThrow("stop_time");
					final int colorIndex = cursor
							.getColumnIndexOrThrow("color");
					final int timeIndex = cursor
							.getColumnIndexOrThrow("time");

					double latitude = cursor.getDouble(latitudeIndex);
					double longitude = cursor.getDouble(longitudeIndex);
					cursor.getFloat(speedIndex);
					cursor.getInt(colorIndex);
					cursor.getLong(timeIndex);

					BitmapDescriptor st_image = BitmapDescriptorFactory.fromResource(R.drawable.ic_start);
					
					//Draw first marker on journey
					Marker startPin = map.addMarker(new MarkerOptions().position(
							new LatLng(latitude, longitude)).icon(st_image));
					// The first row always becomes the start pin whatever its stop flag; its
					// bearing of 0 is replaced by the bearing of the first moving segment.
					markerInfo.put(startPin, new MarkerInfo(EventType.PIN_START, 0, 0.0f, 0, 0));
					markers.add(startPin);
					// Cleared after the first moving point has set the start pin's bearing.
					boolean startBearingPending = true;

					last_latlng = new LatLng(latitude, longitude);

					// Establishes location values to be accessed/altered
					// throughout drawing
					latitudeMin = latitude;
					longitudeMin = longitude;
					latitudeMax = latitude;
					longitudeMax = longitude;

					while (cursor.moveToNext()) {

						// A non-zero stop flag marks a stop row, which gets a pin but no line.
						if (cursor.getInt(stopIndex) != 0) {

							// Stop point: add a stop marker only
							latitude = cursor.getDouble(latitudeIndex);
							longitude = cursor.getDouble(longitudeIndex);
							// Integer division by 60: 540 gives 9 (blue, level 1), 600 gives 10
							// (green, level 2), 1200 gives 20 (yellow, level 3) and 1260 gives 21
							// (red, level 4).
							long stopTime = cursor.getLong(stopTimeIndex) / 60;
							int level;

							int stopmarker = R.drawable.pin_red;

							// Pin colour and level by stop duration in minutes
							if (stopTime <= 9) {
								stopmarker = R.drawable.pin_blue;
								level = 1;
							} else if (stopTime <= 12) {
								stopmarker = R.drawable.pin_green;
								level = 2;
							} else if (stopTime <= 20) {
								stopmarker = R.drawable.pin_yellow;
								level = 3;
							} else {
								level = 4;
							}

							LatLng stopLatLng = new LatLng(latitude, longitude);

							float[] bearingToStopMarker = { 0.0f, 0.0f, 0.0f };
							// The bearing is measured from the last moving point. distanceBetween
							// writes the distance in metres to [0], the initial bearing to [1] and
							// the final bearing to [2]; [2] is the one stored.
							Location.distanceBetween(last_latlng.latitude, last_latlng.longitude, stopLatLng.latitude, stopLatLng.longitude, bearingToStopMarker);
							
							Marker marker = map.addMarker(new MarkerOptions()
									.position(new LatLng(latitude, longitude))
									.icon(BitmapDescriptorFactory
											.fromResource(stopmarker)));
							
							markerInfo.put(marker, new MarkerInfo(EventType.PIN_STOP, level, bearingToStopMarker[2], 
									stopTime, 0));
							// Stop rows leave last_latlng, lastColor and the bounding box
							// untouched and are not added to markers, so the directions button
							// skips them and only a tap shows them.
							continue;
						}

						// Moving point: draw path and record location data
						latitude = cursor.getDouble(latitudeIndex);
						longitude = cursor.getDouble(longitudeIndex);
						cursor.getFloat(speedIndex);
						int intergerColor = cursor.getInt(colorIndex);

						// Set latitude and longitude min and max values here
						if (latitudeMin > latitude) {
							latitudeMin = latitude;
						}
						if (longitudeMin > longitude) {
							longitudeMin = longitude;
						}
						if (latitudeMax < latitude) {
							latitudeMax = latitude;
						}
						if (longitudeMax < longitude) {
							longitudeMax = longitude;
						}

						// Path colour by recorded colour code
						if (intergerColor == 1) {
							currentColor = 0xff36d900;
						} else if (intergerColor == 2) {
							currentColor = 0xffffbf00;
						} else if (intergerColor == 3) {
							currentColor = 0xffff3f00;
						} else {
							currentColor = 0xff0091ce;
						}

						LatLng current = new LatLng(latitude, longitude);
						float[] distanceBetweenLocations = { 0.0f, 0.0f, 0.0f };
						// distanceBetweenLocations[0] decides whether the path is split, and [2]
						// becomes the bearing carried forward.
						Location.distanceBetween(last_latlng.latitude, last_latlng.longitude, current.latitude, current.longitude, distanceBetweenLocations);
						
						// Split the path on large jumps between points
						if (distanceBetweenLocations[0] >= 200) {
							// distance of 200 meters or more
							if (distanceBetweenLocations[0] >= 700) {
								// distance of 700 meters or more: mark as GPS error
								// Finish the previously-drawn line here.
								map.addPolyline(rectOptions).setGeodesic(true);
								// Start an entirely new line here.
								rectOptions = new PolylineOptions();
								
								// A jump of 700 m or more ends the current polyline and starts an
								// empty one without joining the two points, and a GPS-error marker
								// goes on the far point; that marker is kept in markerInfo only.
								Marker marker = map.addMarker(new MarkerOptions()
										.position(current).
										icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_gps_error)));
								markerInfo.put(marker, new MarkerInfo(EventType.GPS_ERROR, 0, 0.0f, 0.0f, 0));
								
							} else {
								// Finish the previously-drawn line here.
								map.addPolyline(rectOptions).setGeodesic(true);
								// Start an entirely new line here.
								rectOptions = new PolylineOptions();
								// A jump of 200 m up to 700 m gets its own grey polyline. Setting
								// currentColor to grey means a following point with another
								// colour, such as green after a 300 m jump, starts a new polyline.
								rectOptions.add(last_latlng, current).color(0xffd3d3d3).geodesic(true).width(5);
								currentColor = 0xffd3d3d3;
							}
						}
						else {
							// distance less than 200 meters
							if (currentColor != lastColor) {
								// Finish the previously-drawn line here.
								map.addPolyline(rectOptions).setGeodesic(true);
								// Start an entirely new line here.
								rectOptions = new PolylineOptions();
							}
							// Below 200 m the segment joins the current polyline, which is first
							// replaced if the colour code changed; each segment adds both
							// endpoints, so shared points are repeated in the list.
							rectOptions.add(last_latlng, current).color(currentColor).geodesic(true).width(5);
						}
						
						// Store initial bearing
						if (startBearingPending) {

							// The start pin's bearing comes from the first moving segment,
							// including a split one, so the directions button faces along the
							// route at the start.
							markerInfo.get(startPin).bearing = distanceBetweenLocations[2];
							
							startBearingPending = false;
						}
						
						// Last moving point, used for the final car pin; it stays null when every
						// row after the first is a stop, and then no car pin is drawn.
						latlng = new LatLng(latitude, longitude);
						
						// Record current location values
						last_bearing = distanceBetweenLocations[2];
						last_latlng = current;
						lastColor = currentColor;
					}
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// The position database is closed before the incident database is opened.
				positionDatabase.close();
			}

			// Add any incidents that occurred during this journey.

			Context incidentContext = getApplicationContext();
			IncidentDatabase db = new IncidentDatabase(incidentContext);
			db.openReadable();
			try {
				// The same cursor variable is reused, so the second finally block closes the
				// incident cursor.
				cursor = db.queryByDate(date);

				final int id = cursor.getColumnIndexOrThrow("_id");
				final int latitudeIndex = cursor.getColumnIndexOrThrow("latitude");
				final int longitudeIndex = cursor.getColumnIndexOrThrow("longitude");
				final int levelIndex = cursor.getColumnIndexOrThrow("classification");
				final int typeIndex = cursor.getColumnIndexOrThrow("type");
				final int bearingIndex = cursor.getColumnIndexOrThrow("bearing");
				final int speedIndex = cursor.getColumnIndexOrThrow("speed");

				while (cursor.moveToNext()) {

					long _id = cursor.getLong (id);

					double incidentLatitude = cursor.getDouble(latitudeIndex);
					double incidentLongitude = cursor.getDouble(longitudeIndex);
					int level = cursor.getInt(levelIndex);
					// The stored type string is turned back into an EventType, whose ordinal picks
					// the icon below.
					EventType kind = EventType.fromKey(cursor.getString(typeIndex));

					float icon_bearing = cursor.getFloat(bearingIndex);
					float icon_speed = cursor.getFloat(speedIndex);

					BitmapDescriptor incident_marker;
					// Icon chosen by the position of the kind in EventType
					switch(kind.ordinal()) {
						// Ordinals 1 to 3 use the corner icon and 4 the acceleration icon, yellow
						// below level 3 and red from level 3. Ordinals 6 and 7 use the yellow
						// high-speed icon, 8 the red one and 9 the phone icon. Every other
						// ordinal, 0 and 5 included, falls back to the yellow acceleration icon.
						case 1 :
						case 2 :
						case 3 :
							if (level < 3)
							{
								incident_marker = BitmapDescriptorFactory
							.fromResource(R.drawable.ic_incident_corner_yellow);
							}
							else
							{
								incident_marker = BitmapDescriptorFactory
									.fromResource(R.drawable.ic_incident_corner_red);
							}
							break;
						case 4 :
							if (level < 3)
							{
								incident_marker = BitmapDescriptorFactory
										.fromResource(R.drawable.ic_incident_acceleration_yellow);
							}
							else
							{
								incident_marker = BitmapDescriptorFactory
										.fromResource(R.drawable.ic_incident_acceleration_red);
							}
							break;
						case 6 :
							incident_marker = BitmapDescriptorFactory
								.fromResource(R.drawable.ic_incident_highspeed_yellow);
							break;
						case 7 :
							incident_marker = BitmapDescriptorFactory
								.fromResource(R.drawable.ic_incident_highspeed_yellow);
							break;
						case 8 :
							incident_marker = BitmapDescriptorFactory
								.fromResource(R.drawable.ic_incident_highspeed_red);
							break;
						case 9 :
							incident_marker = BitmapDescriptorFactory
								.fromResource(R.drawable.ic_incident_phone);
							break;
						default:
							incident_marker = BitmapDescriptorFactory
								.fromResource(R.drawable.ic_incident_acceleration_yellow);
							break;
					}

					// SPEED_CITY_TEMP rows are skipped after their icon is chosen, so they get no
					// marker and are missing from both collections.
					if (kind == EventType.SPEED_CITY_TEMP) {
						continue;
					}
					
					Marker marker = map.addMarker(new MarkerOptions().position(
							new LatLng(incidentLatitude, incidentLongitude)).icon(
							incident_marker));
					// The row's _id goes in the time slot and later reaches showIncident as its
					// time argument.
					markerInfo.put(marker, new MarkerInfo(kind, level, icon_bearing, icon_speed, _id));
					markers.add(marker);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}

			// Add final position marker
			if (latlng != null) {
				// The car pin sits on the last moving point, facing the bearing of the last moving
				// segment.
				final BitmapDescriptor car_image = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_car_pos);

				Marker pin = map.addMarker(new MarkerOptions().position(
						latlng).icon(car_image));
				markerInfo.put(pin, new MarkerInfo(EventType.PIN_POSITION, 0, last_bearing, 0, 0));
				markers.add(pin);
			}

			// LatLngBounds takes the south-west corner first, so the minimum corner goes first
			// when the bounds are built below.
			northWest = new LatLng(latitudeMax, longitudeMax);
			southEast = new LatLng(latitudeMin, longitudeMin);

			// Equal corners, as when no moving point moved away from the first row, leave the
			// camera where it is; otherwise the box is fitted with 10 px padding.
			if (!southEast.equals(northWest)) {

				LatLngBounds bounds = new LatLngBounds(southEast, northWest);

				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						10));
			}
			// Adds the polyline still under construction, which the loop never handed over.
			map.addPolyline(rectOptions); // Add last color drawn
		}
	}

	
	/**
	 * Removes all markers and lines from the map.
	 */
	public final void clearMap() {
		// Both collections are cleared with the map so no removed Marker stays as a key in
		// markerInfo.
		if (map != null) {
			map.clear();
			markers.clear();
			markerInfo.clear();
		}
	}
	
	/**
	 * Builds the colour-legend dialog from its own inflated layout and binds it to the data
	 * button; it needs setContentView to have run, since it looks up map_button_data.
	 */
	public final void setupAccelerationDialog() {
		View accelerationColorView = View.inflate(getApplicationContext(),
				R.layout.dialog_map_acceleration_colors, null);

		TextView dialogBlueBar = (TextView) accelerationColorView
				.findViewById(R.id.dialog_blue_bar);
		dialogBlueBar.setText(R.string.txt_blue_line);

		TextView dialogGreenBar = (TextView) accelerationColorView
				.findViewById(R.id.dialog_green_bar);
		dialogGreenBar.setText(R.string.txt_green_line);

		TextView dialogYellowBar = (TextView) accelerationColorView
				.findViewById(R.id.dialog_yellow_bar);
		dialogYellowBar.setText(R.string.txt_yellow_line);

		TextView dialogRedBar = (TextView) accelerationColorView
				.findViewById(R.id.dialog_red_bar);
		dialogRedBar.setText(R.string.txt_red_line);

		Dialog accelerationColorDialog = new Dialog(activityContext, R.style.custom_dialog);
		accelerationColorDialog.setContentView(accelerationColorView);
		accelerationColorDialog.setTitle(R.string.txt_acceleration_title);

		dataButton = (ImageButton) findViewById(R.id.map_button_data);
		dataButton.setOnClickListener(new DialogOpenButtonListener(this, accelerationColorDialog));
	}

	/**
	 * The dialog cannot be cancelled, so only its OK button closes it.
	 */
	public void showEmptyMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_map_empty);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.txt_ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Refresh map view to display data for the selected date, or for today
	 * when no date is selected.
	 */
	public final void refreshDate()
	{
		// Pattern with day first, e.g. the fifth of March shows as 05-03 followed by the
		// four-digit year.
		DateFormat fo = new SimpleDateFormat("dd-MM-yyyy");
		// Only onCreate sets selectedDate, from the launching intent; without it each call reads
		// the current day afresh.
		if (selectedDate != null) {
			dateButton.setText(fo.format(selectedDate.getTime()));
			drawRoute(selectedDate);
		} else {
			Calendar now_cal = Calendar.getInstance();
			dateButton.setText(fo.format(now_cal.getTime()));
			drawRoute(now_cal);
		}
	}
	
	/* (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		// Set the type face
		Typeface mf = Typeface.createFromAsset(getApplicationContext().getAssets(),
				"fonts/Montserrat_Regular.ttf");

		// Change the title font
		getTitle();
		// Finds the platform's action bar title view by resource name; the lookup may return null,
		// hence the check before the font is set.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitleId);
		Typeface titleFont = Typeface.createFromAsset(getAssets(),
				"fonts/Montserrat_Regular.ttf");

		if (actionBarTitleView != null) {
			actionBarTitleView.setTypeface(titleFont);
		}

		// Style action bar
		// Back button style

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.c_blue)));

		AppPreferences prefs = new AppPreferences(this.getApplicationContext());

		prefs.getBlueSpeedCity();
		prefs.getGreenSpeedCity();
		prefs.getYellowSpeedCity();
		prefs.getRedSpeedCity();

		// The unit flag for incident popups comes from this preference call.
		useMetric = prefs.shouldSendDebugData();

		// Re-center on incident button
		directionsButton = (ImageButton) findViewById(R.id.map_button_directions);
		
		// Each press moves the camera to the next markers entry at zoom 17, tilted and facing the
		// stored bearing, and updates the popup. Past the last entry, the next press fits the
		// whole route and resets to 0. With three markers, presses visit 0, 1, 2, then the
		// overview, then 0 again.
		directionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (markers.isEmpty())
					return;
				
				if (navigationIndex == 0){
					//animate to first point
					
					Marker firstMarker = markers.get(0);
					MarkerInfo info = markerInfo.get(firstMarker);
					
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(firstMarker.getPosition()).zoom(17).bearing(info.bearing).tilt(90).build();

					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						
					//Register incident pop-up as well

					navigationIndex++;
					// Details are shown for every kind except INCIDENT, which instead dismisses
					// any open popup.
					if (info.kind != EventType.INCIDENT) {
						showIncident(info.kind, info.level, info.speed, info.time);
					} else {
						dismissPopup();
					}
				}
				else if (navigationIndex < markers.size()) {

					Marker currentMarker = markers.get(navigationIndex);
					MarkerInfo info = markerInfo.get(currentMarker);
					
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(currentMarker.getPosition()).zoom(17).bearing(info.bearing).tilt(90).build();

					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					
					//Register incident pop-up as well
					if (info.kind != EventType.INCIDENT) {
						showIncident(info.kind, info.level, info.speed, info.time);
					} else {
						dismissPopup();
					}
					navigationIndex++;
				}
				else {
					navigationIndex = 0;
					
					// Relies on drawRoute having set both corners, which it has done whenever
					// markers is not empty.
					final LatLngBounds bounds = new LatLngBounds(southEast, northWest);
					
					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(bounds.getCenter()).zoom(15).bearing(90).tilt(0).build();

					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(
							bounds, 10));
					
					dismissPopup();
				}
			}
		});
		refreshButton = (ImageButton) findViewById(R.id.map_button_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clear map once it has finished loading

				if (mapLoaded) {
					// Clears only once the map has loaded; refreshDate still runs, and drawRoute
					// itself skips a null map.
					clearMap();
				}

				// Refresh the route history for the current
				// selected date

				refreshDate();
			}
		});

		// The map arrives later in onMapReady; nothing that draws may run before then.
		MapFragment mapFragment = (MapFragment) getFragmentManager()
		        .findFragmentById(R.id.map);
		 
		// Request the map asynchronously
		mapFragment.getMapAsync(this);

		// Handles the incident popups and toasts for this activity; onMapLoaded later sets its
		// toast offset.
		incidentNotifier = new IncidentNotifier(getApplicationContext(),this);

		prefs.getBlueSpeedCity();
		prefs.getGreenSpeedCity();
		prefs.getYellowSpeedCity();
		prefs.getRedSpeedCity();

		// Acceleration colour legend dialog
		setupAccelerationDialog();

		// Score/ score buttons
		
		routeToggle = (TextView) findViewById(R.id.route_toggle);
		routeToggle.setTypeface(mf);
		
		historyButton = (Button) findViewById(R.id.route_history);
		historyButton.setTypeface(mf);
		
		dateButton = (Button) findViewById(R.id.route_date);
		dateButton.setTypeface(mf);
		
		View scoreView = View.inflate(getApplicationContext(),
				R.layout.dialog_map_brief, null);

		Dialog scoreDialog = new Dialog(activityContext,
				R.style.custom_dialog);
		
		scoreDialog.requestWindowFeature(1);
		scoreDialog.setContentView(scoreView);
		
		dateButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			}
		});
		
		historyButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the route list and finishes this activity, so Back does not return to this
				// map.
				Intent intent = new Intent(getApplicationContext(), RouteCardsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		footerGrid = (LinearLayout) findViewById(R.id.GridFooter);
		toggleGrid = (LinearLayout) findViewById(R.id.GridToggle);
		
		footerGrid.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// Removes itself first, so the measurement runs only on the first draw.
				footerGrid.getViewTreeObserver().removeOnPreDrawListener(this);
				footerGrid.setVisibility(View.VISIBLE);

				final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				// UNSPECIFIED specs give the footer's natural height, used as the end value of an
				// animator that starts at 0.
				footerGrid.measure(widthSpec, heightSpec);

				footerAnimator = createHeightAnimator(0, footerGrid.getMeasuredHeight());
				return true;
			}
		});
		toggleGrid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapsed height in pixels, because createHeightAnimator writes its values
				// straight into the layout params.
				final int labelHeight = 70;
				if (footerVisible) {
					footerVisible = false;
					
					// The expanded height is saved on collapse and reused on expand, e.g. 240
					// collapses to 70 and expands back to 240.
					footerHeight = footerGrid.getHeight();
					
					ValueAnimator animator = createHeightAnimator(footerHeight, labelHeight);
					animator.start();
				}
				else {
					footerVisible = true;
					
					ValueAnimator animator = createHeightAnimator(labelHeight, footerHeight);
					animator.start();
				}
			}
		});
									
		// The date to show may be passed in the launching intent's extras.

		Intent intent = getIntent();

		if (intent != null) {

			Bundle extras = intent.getExtras();

			// A date is taken only when map_load_date is non-empty and all three parts are
			// present.
			if (extras != null && !extras.getString("map_load_date", "").equals(""))
			{
				String load_day = extras.getString("map_load_date_day", "");

				String load_month = extras.getString("map_load_date_month", "");

				String load_year = extras.getString("map_load_date_year", "");
				
				if (!(load_day.equals("") || load_month.equals("") || load_year.equals(""))) 
				{
					selectedDate = Calendar.getInstance();
					// Calendar.set takes a zero-based month, so the month string is used as that
					// index, where 0 is January; a non-numeric part throws NumberFormatException
					// here, and the time of day stays at now.
					selectedDate.set(Integer.valueOf(load_year), Integer.valueOf(load_month), Integer.valueOf(load_day));
				}
			}
		}

		// Maps code
		MapFragment myMapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// Makes a second request for the same fragment's map, so onMapReady is called once for
		// each request.
		myMapView.getMapAsync(this);

		Display display = getWindowManager().getDefaultDisplay();
		Point sizePt = new Point();
		display.getSize(sizePt);
		
		// Screen width in pixels, used below to scale the speed bars.
		screenWidth = sizePt.x;
		
		TripScore score = new TripScore(getApplicationContext());
		
		getApplicationContext();
		
		if (selectedDate != null) {
			// The score covers the same day the map shows; without a selected date TripScore keeps
			// its own date.
			score.date = selectedDate;
		}
		
		score.loadCurrentTrip();

		// Score Dialog
		View scoreDialogView = View.inflate(getApplicationContext(),
				R.layout.dialog_map_brief, null);

		blueBar = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_blue_bar);
		blueBarValue = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_blue_bar_value);
		greenBar = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_green_bar);
		greenBarValue = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_green_bar_value);
		yellowBar = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_yellow_bar);
		yellowBarValue = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_yellow_bar_value);
		redBar = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_red_bar);
		redBarValue = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_red_bar_value);
		
		blueBarTitle = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_blue_bar_title);
		greenBarTitle = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_green_bar_title);
		yellowBarTitle = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_yellow_bar_title);
		redBarTitle = (TextView) scoreDialogView
				.findViewById(R.id.score_tv_red_bar_title);

		// Score
		TextView tv = null;
		tv = (TextView) scoreDialogView.findViewById(R.id.info_note);
		// One decimal place in the default locale, e.g. 7.46 shows as 7.5.
		tv.setText(String.format("%.1f", score.getScore()));

		// Incident Count
		tv = (TextView) scoreDialogView.findViewById(R.id.info_incidents);
		tv.setText(Integer.toString(score.totalIncidents));
		
		// Odometer
		tv = (TextView) scoreDialogView.findViewById(R.id.info_odometer);
		// The odometer is always converted to miles for display, whatever useMetric holds.
		tv.setText(String.format("%.1f",
				AppPreferences.convertKmToMiles(score.odometer)));

		tv = (TextView) scoreDialogView.findViewById(R.id.info_incidents_corner);
		tv.setText(Integer.toString(score.cornerCount));

		tv = (TextView) scoreDialogView
				.findViewById(R.id.info_incidents_acceleration);
		tv.setText(Integer.toString(score.accelerationCount));

		tv = (TextView) scoreDialogView.findViewById(R.id.info_incidents_speed);
		tv.setText(Integer.toString(score.speedCount));

		tv = (TextView) scoreDialogView.findViewById(R.id.info_incidents_driving);
		tv.setText(Integer.toString(score.useWhileDrivingCount));

		// Display extended breakdown of speed score
		long blueTime = score.speedScoreTimeBlue;
		long greenTime = score.speedScoreTimeGreen;
		long yellowTime = score.speedScoreTimeYellow;
		long redTime = score.speedScoreTimeRed;

		// Set horizontal bars ----

		double totalTime = blueTime + greenTime + yellowTime + redTime;

		// A quarter of the screen width, or 90 when the width is unknown.
		int maxWidth = 90;
		if (screenWidth > 0) {

			maxWidth = screenWidth / 4;
		}

		blueTitleSet();

		// Set properties
		int blueBarPercent;
		int greenBarPercent;
		int yellowBarPercent;
		int redBarPercent;

		if (totalTime > 0) {
			// get proportion of total time for each bar, as a percentage
			blueBarPercent = (int) ((((long) ((blueTime * maxWidth) / totalTime)) * 100) / maxWidth);
			greenBarPercent = (int) ((((long) ((greenTime * maxWidth) / totalTime)) * 100) / maxWidth);
			yellowBarPercent = (int) ((((long) ((yellowTime * maxWidth) / totalTime)) * 100) / maxWidth);
			redBarPercent = (int) ((((long) ((redTime * maxWidth) / totalTime)) * 100) / maxWidth);

			// The bars get zero width and no text, so only the value labels show the percentages.
			blueBar.setWidth(0);
			String percent = Integer.toString(blueBarPercent) + "%";
			blueBar.setText("");
			blueBarValue.setText(percent);

			greenBar.setWidth(0);
			percent = Integer.toString(greenBarPercent) + "%";
			greenBar.setText("");
			greenBarValue.setText(percent);

			yellowBar.setWidth(0);
			percent = Integer.toString(yellowBarPercent) + "%";
			yellowBar.setText("");
			yellowBarValue.setText(percent);

			redBar.setWidth(0);
			percent = Integer.toString(redBarPercent) + "%";
			redBar.setText("");
			redBarValue.setText(percent);
		}

		// A new dialog with the filled-in view replaces the one built earlier, and the info button
		// opens this one.
		scoreDialog = new Dialog(activityContext, R.style.custom_dialog);

		scoreDialog.requestWindowFeature(1);
		scoreDialog.setContentView(scoreDialogView);

		infoButton = (ImageButton) findViewById(R.id.map_button_info);
		infoButton.setOnClickListener(new DialogOpenListener(this, scoreDialog));
		
		// Report the screen view to Google Analytics
		App app = (App) getApplication();
		tracker = app.getTracker();

		// Reports this screen view through the application's analytics tracker.
		tracker.setScreenName("Image/Map");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/* (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu) */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);

		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onMapLoaded(){
		
		// Setting this flag lets later onMapReady, onResume and refresh calls draw or clear
		// directly.
		mapLoaded = true;

		RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.map_container);
		
		mapHeight = mapContainer.getHeight();
		mapContainer.getWidth();
		
		// Toasts are raised by a fraction of the map height: 900 px gives -200, and 1000 px gives
		// -222 after truncation.
		incidentNotifier.toastYOffset = (int)( - mapHeight / 4.5);
		
		refreshDate();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Both fields get the same map; ownMap lets onDestroy recognise it later.
		map = googleMap;
		ownMap = googleMap;
		map.setMyLocationEnabled(true);
		map.setOnMarkerClickListener(this);
		map.setOnMapLoadedCallback(this);

		map.setTrafficEnabled(false);

		// Set up map
		UiSettings settings = map.getUiSettings();
		settings.setCompassEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setZoomControlsEnabled(false);

		// If the map has already reported loaded, the route is drawn now; otherwise onMapLoaded
		// draws it.
		if (mapLoaded) {
			refreshDate();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		MarkerInfo info = markerInfo.get(marker);
		if (info != null) {
			if (info.kind != EventType.INCIDENT) {
				incidentNotifier.showIncident(info.kind, info.level, info.speed, info.time, useMetric);
			}
		}
		// Returning false keeps the map's default marker-click behaviour after the popup.
		return false;					
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including the home/up button enabled in onCreate, opens MainActivity as the
		// root of a new task and finishes this activity.
		switch (item.getItemId()) {

		default:

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {

		// Clearing here means onResume redraws from an empty map instead of adding a second copy
		// of the route.
		if (map != null) {
			map.clear();
			markers.clear();
			markerInfo.clear();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Before the map has loaded there is nothing to redraw; onMapLoaded will draw it.
		if (mapLoaded) {
			refreshDate();
		}
	}

	@Override
	public void onDestroy() {
		// Another instance may already hold the static map; only this instance's own map is
		// detached and nulled.
		if (map != null && map == ownMap) {
			map.setOnMarkerClickListener(null);
			map.setOnMapLoadedCallback(null);
			map = null;
		}
		super.onDestroy();
	}
	
	public final void dismissPopup() {
		// incidentNotifier.dialogShown decides whether the dialog or the toast is the popup
		// currently in use.
		if (incidentNotifier.dialogShown) {
			incidentNotifier.dialog.dismiss();
		}
		else {
			incidentNotifier.toast.cancel();
		}
	}

	private void blueTitleSet(){
		blueBarTitle.setText(R.string.txt_blue_line2);
		greenBarTitle.setText(R.string.txt_green_line2);
		yellowBarTitle.setText(R.string.txt_yellow_line2);
		redBarTitle.setText(R.string.txt_red_line2);
	}
	
	/**
	 * Each frame writes the animated value into the footer's layout height; the caller starts the
	 * animator.
	 */
	public final ValueAnimator createHeightAnimator(int start, int end) {

		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = footerGrid.getLayoutParams();
				layoutParams.height = value;
				footerGrid.setLayoutParams(layoutParams);
			}
		});

		return animator;
	}
	
	public final void showIncident(EventType kind, int level, float speed, long time) {
		// Passes useMetric as showIncident's showAsToast flag, as onMarkerClick does.
		incidentNotifier.showIncident(kind, level, speed, time, useMetric);
	}

}
