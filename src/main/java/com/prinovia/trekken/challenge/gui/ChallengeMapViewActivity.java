/*
 * Shows the user's challenge contacts as car markers on a Google map and lets the user step
 * through them one at a time. The map arrives asynchronously: onMapReady stores it in the static
 * map field and registers this activity for marker clicks and the map-loaded event. onMapLoaded
 * sets mapLoaded and calls loadMarkers, which reads contacts through ContactDao, adds a marker for
 * each recent, located contact, fills the marker collections and fits the camera. The navigate
 * button walks markerList using navigateIndex, and the refresh button clears the markers and
 * reloads them. On pause the map fragment is removed, map is nulled and the activity finishes.
 */
package com.prinovia.trekken.challenge.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import androidx.collection.LongSparseArray;

import app.challenge.dialog.DistanceComparator;
import app.contacts.db.ContactDao;
import app.dialogs.VoucherDialog;
import app.score.TripScore;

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
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ChallengeMapViewActivity extends Activity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {
	
	/**
	 * Static, so it is shared by every instance; onPause and onDestroy set it to null, so the next
	 * onCreate requests the map again through getMapAsync.
	 */
	public static GoogleMap map;
	
	/**
	 * Set only by onMapLoaded; the refresh button clears existing markers only after this becomes
	 * true.
	 */
	public boolean mapLoaded = false;
	
	public Tracker tracker;
	
	public ImageButton navigateButton, refreshButton; 
	
	/**
	 * Contact id that loadMarkers centres on instead of fitting all markers; 0 means no selection.
	 */
	public long selectedId = 0;
	
	/**
	 * Corners of the box around all shown markers, written by loadMarkers only when at least one
	 * marker was added; the overview step of the navigate button reads them.
	 */
	public LatLng southWest, northEast;
	
	/**
	 * Filled together in loadMarkers, one entry per accepted contact; clearMarkers empties
	 * markerInfos and markerList but leaves markersById as it is.
	 */
	public Map<Marker, MarkerInfo> markerInfos = new HashMap<Marker, MarkerInfo>();
	public LongSparseArray<Marker> markersById = new LongSparseArray<Marker>();
	/**
	 * Visiting order for the navigate button: cursor order, or sorted by DistanceComparator when a
	 * last known latitude is stored.
	 */
	public LinkedList<Marker> markerList = new LinkedList<Marker>();
	
	/**
	 * Index of the next marker the navigate button shows; once it equals markerList.size(), the
	 * next press zooms out to all markers and resets it to 0.
	 */
	public int navigateIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_challenge_map_view);
		
		Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));

		this.navigateButton = (ImageButton) this.findViewById(R.id.map_challenge_navigate);
		// Each press advances one step: with markers A, B and C, presses show A, B, C, then the
		// overview of all, then A again.
		this.navigateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChallengeMapViewActivity context = ChallengeMapViewActivity.this;
				// Nothing to cycle through before markers are loaded, or when no contact passed
				// the filters.
				if(context.markerList.isEmpty()) {
					return;
				}
				// Both marker branches open the info window and fly to the marker at zoom 17 with
				// a 90 degree tilt, then advance the index.
				if (context.navigateIndex == 0) {
					Marker m = context.markerList.get(0);
					m.showInfoWindow();
					MarkerInfo mi = markerInfos.get(m);
					
					CameraPosition cp = new CameraPosition.Builder()
					.target(m.getPosition())
					.zoom(17f)
					.tilt(90f)
					.build();
						
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
					context.navigateIndex++;
				}
				else if (context.navigateIndex < context.markerList.size()) {
					Marker m = context.markerList.get(context.navigateIndex);
					m.showInfoWindow();
					MarkerInfo mi = markerInfos.get(m);
					
					CameraPosition cp = new CameraPosition.Builder()
					.target(m.getPosition())
					.zoom(17f)
					.tilt(90f)
					.build();
						
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
					context.navigateIndex++;
				}
				else {
					// Reset before zooming out, so the following press starts again at the first
					// marker.
					context.navigateIndex = 0;
					
					LatLngBounds bounds = new LatLngBounds(southWest, northEast);
					
					CameraPosition cp = new CameraPosition.Builder()
					.target(bounds.getCenter())
					.zoom(15f)
					.bearing(90.0f)
					.tilt(0f)
					.build();
						
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
					// A new animateCamera call cancels the running animation, so the 10 pixel
					// padded bounds fit is where the camera ends.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
				}
			}
			
		});
		
		this.refreshButton = (ImageButton) this.findViewById(R.id.map_challenge_refresh);
		this.refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// loadMarkers does nothing while map is null, so a press before the map is ready
				// has no effect.
				if(mapLoaded) {
					clearMarkers();
				}
				loadMarkers();
			}
			
		});
		
		if(map == null) {
	    	MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.challenge_friends_map);
	    	// onMapReady is called later with the map; no request is made while the static map is
	    	// still set.
	    	mapFragment.getMapAsync(ChallengeMapViewActivity.this);
	    }
		
		// One screen-view hit is sent each time the activity is created.
		tracker = ((App) this.getApplication()).getTracker();
		tracker.setScreenName("Image/Friends_Map");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		// Always close the activity for looking the challenge mode
		finish();

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onPause() {
		// Removes the map fragment and drops the map reference, then finishes, so this activity
		// does not outlive being paused; onDestroy repeats the removal in case the fragment is
		// still attached.
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.challenge_friends_map);
		if (mapFragment != null) {
			FragmentManager fm = this.getFragmentManager();
			fm.beginTransaction().remove(mapFragment).commit();
		}
		map = null;
		super.onPause();
		finish();
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.challenge_friends_map);
		if (mapFragment != null) {
			FragmentManager fm = this.getFragmentManager();
			fm.beginTransaction().remove(mapFragment).commit();
		}
		map = null;
	}
	
	
	public class MarkerInfo {
		
		public MarkerInfo(int avatar, float score, long id) {
		}
		
	}
	
	/**
	 * map.clear() removes every marker from the map, and the lists are emptied with it; nothing is
	 * cleared while map is null.
	 */
	public final void clearMarkers() {
		if(map != null) {
			map.clear();
			this.markerList.clear();
			this.markerInfos.clear();
		}
	}
	
	public final void loadMarkers() {
		
		Context context = this.getApplicationContext();
		if(map != null) {
			//Instantiate a new Location and fill it with the user last known position.
			Location userLocation = new Location("GPS");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			userLocation.setLatitude(prefs.getFloat("pref_challenge_last_lat", 0f));
			userLocation.setLongitude(prefs.getFloat("pref_challenge_last_lon", 0f));

			// The m values track the minimums and the M values the maximums; the first accepted
			// contact overwrites these start values, tracked through first.
			double mLat = Double.MIN_VALUE;
			double mLon = Double.MIN_VALUE;
			double MLat = Double.MAX_VALUE;
			double MLon = Double.MAX_VALUE;
			boolean first = true;
			
			ContactDao dao = new ContactDao(this.getApplicationContext());
			dao.openReadable();
			
			// 86400000 ms is 24 hours, so only contacts scored within the past day are shown.
			long lastScoreDates = System.currentTimeMillis() - 86400000L;
			
			try {
				Cursor challengerCursor = dao.queryOrdered(true);

				// With no contacts at all, the invite dialog is shown and the method returns; the
				// finally block still closes the dao.
				if(challengerCursor.getCount() == 0) {
					challengerCursor.close();
					showNoFriendsDialog();
					return;
				}
				else if(challengerCursor.moveToFirst()) {
					// Column indexes are looked up once before the loop; getColumnIndexOrThrow
					// throws IllegalArgumentException if a column is missing.
					int lat_id = challengerCursor.getColumnIndexOrThrow("last_latitude");
					int lon_id = challengerCursor.getColumnIndexOrThrow("last_longitude");
					int avatar_id = challengerCursor.getColumnIndexOrThrow("avatar");
					int id_id = challengerCursor.getColumnIndexOrThrow("_id");
					int last_score_id = challengerCursor.getColumnIndexOrThrow("last_score");
					int last_odometer_id = challengerCursor.getColumnIndexOrThrow("last_odometer");
					int last_score_date_id = challengerCursor.getColumnIndexOrThrow("last_score_date");
					int name_id = challengerCursor.getColumnIndexOrThrow("name");
					do {
						
						double lat = challengerCursor.getDouble(lat_id);
						double lon = challengerCursor.getDouble(lon_id);
						
						int avatar = challengerCursor.getInt(avatar_id);
						long id = challengerCursor.getLong(id_id);
						float score = challengerCursor.getFloat(last_score_id);
						float odometer = challengerCursor.getFloat(last_odometer_id);
						String name = challengerCursor.getString(name_id);
						
						long lscdate = challengerCursor.getLong(last_score_date_id);
						
						// A latitude or longitude of exactly 0 is treated as having no position,
						// and that contact is skipped along with stale scores.
						if(lat != 0 && lon != 0 && lscdate >= lastScoreDates) {
							
							// Example: contacts at (48.1, 11.5) then (48.3, 11.2) give mLat 48.1,
							// MLat 48.3, mLon 11.2, MLon 11.5.
							if(first) {
								first = false;
								mLon = MLon = lon;
								mLat = MLat = lat;
							}
							else {
								if(mLat > lat)
									mLat = lat;
								if(mLon > lon)
									mLon = lon;
								if(MLat < lat)
									MLat = lat;
								if(MLon < lon)
									MLon = lon;
							}
							
							// The icon is chosen from avatar, score and odometer, then scaled to a
							// 100 by 60 pixel bitmap for the marker.
							int resid = TripScore.getCarDrawable(avatar, score, odometer);
							
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
							Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, 100, 60, false);

							BitmapDescriptor icon_car_bitmap = BitmapDescriptorFactory.fromBitmap(bmpScaled);
							MarkerOptions markerOptions = new MarkerOptions()
							.position(new LatLng(lat, lon))
							.icon(icon_car_bitmap);
							
							Marker marker = map.addMarker(markerOptions);
							marker.setTitle(name);
							// The snippet shows the weighted score with one decimal after the
							// localized label; a score of 12.345 becomes 12.3.
							marker.setSnippet(String.format(getString(R.string.score_title_points_uppercase) + " %.1f", TripScore.computeWeightedScore(score, odometer)));
							
							markerInfos.put(marker, new MarkerInfo(avatar, score, id));
							markersById.put(id, marker);
							markerList.add(marker);

						}
					} while (challengerCursor.moveToNext());
					
				}

				// A latitude of 0 means no stored position, so the markers keep cursor order.
				if(userLocation.getLatitude() != 0) {
					Collections.sort(markerList, new DistanceComparator(ChallengeMapViewActivity.this,userLocation));
				}

				challengerCursor.close();
			}
			catch (SQLException err) {
				err.printStackTrace();
			}
			finally {
				dao.close();
			}
	                    
			// Centres on the chosen contact's marker with the same zoom and tilt the navigate
			// button uses.
			if(selectedId != 0) {
				// Look up the marker of the selected contact by its id
				Marker m = markersById.get(selectedId);
				m.showInfoWindow();
				
				CameraPosition cp = new CameraPosition.Builder()
				.target(m.getPosition())
				.zoom(17f)
				.tilt(90f)
				.build();
					
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
			}
			else if (!first) {
			
				this.northEast = new LatLng(MLat, MLon);
				this.southWest = new LatLng(mLat, mLon);
				
				// With a single marker, or all markers at one spot, the corners are equal, the
				// bounds fit is skipped and the camera stays where it is.
				if (!this.southWest.equals(this.northEast)) {
					LatLngBounds bounds = new LatLngBounds(southWest, northEast);
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
				}
			}

		}
	            
	}
	
	/**
	 * The Yes callback opens a share chooser with the invite text and install link; the No
	 * callback does nothing.
	 */
	public final void showNoFriendsDialog() {
		
		class SendInviteCallback implements VoucherDialog.VoucherCallback {

			@Override
			public void onConfirm(Activity parent) {
				// Set of actions to invite friends through social medias
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_challenge_invite_friends) + "\n" + getString(R.string.url_install_trekken_app));
				// NEW_TASK lets the chooser start as its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("text/plain");

				startActivity(Intent.createChooser(intent, ChallengeMapViewActivity.this.getString(R.string.txt_invite)));
			}
			
		};
		
		class NoopCallback implements VoucherDialog.VoucherCallback {

			@Override
			public void onConfirm(Activity parent) {
				// Nothing to do.
			}
			
		};
		
		// Offer to invite friends when there is none to show on the map.
		VoucherDialog.createDoubleVoucherDialog(this, 
				getString(R.string.txt_hello), 
				getString(R.string.message_challenge_map_no_friends), 
				getString(R.string.txt_yes), 
				getString(R.string.txt_no), 
				true, false, 
				new SendInviteCallback(), new NoopCallback()).show();
		
	}
	
	@Override
	public boolean onMarkerClick(Marker m) {
		MarkerInfo mi = markerInfos.get(m);
		// Returning false lets the map run its default handling, which centres on the marker and
		// opens its info window.
		return false;
	}

	@Override
	public void onMapLoaded() {
		mapLoaded = true;
		loadMarkers();
	}



	@Override
	public void onMapReady(GoogleMap googleMap) {
		
	    map = googleMap;
	    // Enabling the my-location layer needs location permission at runtime and throws
	    // SecurityException without it.
	    map.setMyLocationEnabled(true);
		map.setOnMarkerClickListener(this);
	    map.setOnMapLoadedCallback(this);
	    map.setTrafficEnabled(false);
	    
		UiSettings ust = map.getUiSettings();
	    ust.setCompassEnabled(false);
	    ust.setRotateGesturesEnabled(false);
	    ust.setZoomControlsEnabled(false);
	    
	    // Loads markers at once if the map has already reported loaded; otherwise onMapLoaded does
	    // it.
	    if(mapLoaded) {
	    	loadMarkers();
	    }
		
	}

}
