/*
 * Screen where the user writes an observation for the currently open task and closes it as done
 * (status 2) or cancelled (status 4). onResume reads the open task id from AppPreferences and
 * leaves at once if there is none or the task row already has status 2, 3 or 4. Otherwise it fills
 * the titles from the task and customer rows and starts fused location updates, which keep
 * latitude, longitude and accuracy current. saveTask queues photo and sync upload records, stores
 * the observation with the last position, clears the open task and the ongoing notification, and
 * then finishes. A broadcast carrying KEY_CANCEL shows a message whose OK button closes the
 * screen.
 */
package com.prinovia.trekken.business.tasks.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import model.CustomerDao;
import model.TaskDatabase;
import app.tasks.list.DismissProgressTask;
import app.tasks.list.TaskDescriptionDialog;
import app.badge.AppPreferences;
import app.score.StatsPreferences;
import app.server.messages.TaskSyncer;
import app.server.messages.TaskUpload;
import app.update.UploadTask;
import app.notification.NotificationHelper;
import app.notification.TaskNotifier;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.prinovia.trekken.R;
import com.prinovia.trekken.business.tasks.gui.photo.GridActivity;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with field of observation for task execution
 */
public class TasksPlaceActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	
	public EditText observationEdit;
	/**
	 * Id of the open task, read in onResume from AppPreferences; 0 means no task is open and makes
	 * the screen finish.
	 */
	public long taskId = 0;
	public TextView courseTitle;
	public TextView placeTitle;
	public GoogleApiClient googleApiClient;
	public LocationRequest locationRequest;
	/**
	 * Taken from the task row's customer_id and passed with taskId to the description dialog.
	 */
	public long customerId = 0;
	
	/**
	 * Each fix overwrites the three position fields, so saveTask always uses the most recent fix
	 * delivered while the client was connected.
	 */
	public LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			accuracy = location.getAccuracy(); 
		}
	};
	
	/**
	 * A latitude of exactly 0 is read by saveTask as "no fix yet" and triggers the stored fallback
	 * position.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public double accuracy = 0; 
	
	// Start process once
	public boolean loadStarted = false;
	
	
	/**
	 * Only builds views and listeners; task data, the notification and location updates are set up
	 * in onResume, so they are reloaded after each pause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    
		super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tasks_place);
		
		// setup action bar
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        
		// One font loaded from assets is applied to every text view and button on the screen.
		Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
		
		courseTitle = (TextView) findViewById(R.id.tasks_place_title_course);
		courseTitle.setTypeface(typeface);
		
		placeTitle = (TextView) findViewById(R.id.tasks_place_title);
		placeTitle.setTypeface(typeface);
		// Both the place title and the clipboard image open the same task description dialog.
		placeTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTaskDialog(TasksPlaceActivity.this);				
			}
		});
		
		ImageView clipboard = (ImageView) findViewById(R.id.tasks_pic_clibpoard);
		clipboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTaskDialog(TasksPlaceActivity.this);				
			}
		});
		
		TextView title = (TextView) findViewById(R.id.tasks_place_title_obs);
		title.setTypeface(typeface);
				
        observationEdit = (EditText) findViewById(R.id.tasks_place_edit_observation);
        observationEdit.setTypeface(typeface);
        observationEdit.setText("");

		// ACTIONS
        Button sendButton = (Button) findViewById(R.id.tasks_place_button_send);
        sendButton.setTypeface(typeface);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
								
				// Sending allows an empty observation but not more than 300 characters; a
				// 301-character text shows the too-long message and nothing is saved.
				if(observationEdit.getText().toString().length() > 300) {
					showMessage(getString(R.string.tasks_notification_observation_to_long), false);
				} else {
					// Status 2 marks the task as done; onResume treats a task with this status as
					// closed.
					saveTask(TasksPlaceActivity.this, 2);
				}
			}
		});		
		
		Button cancelButton = (Button) findViewById(R.id.tasks_place_button_cancel);
        cancelButton.setTypeface(typeface);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Cancelling is stricter than sending: the observation must have 1 to 300
				// characters before the confirmation dialog appears.
				if(observationEdit.getText().toString().length() <= 0) 
					showMessage(getString(R.string.tasks_notification_observation_empty), false);
				else if(observationEdit.getText().toString().length() > 300) {
					showMessage(getString(R.string.tasks_notification_observation_to_long), false);
				} else {
					confirmCancel();
				}
			}
		});
		
		// Hide camera button when disabled in settings
		LinearLayout layoutCamera = (LinearLayout) findViewById(R.id.tasks_place_camera_layout);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Photos are off unless pref_enable_photos is set, because getBoolean defaults to false.
        if(preferences.getBoolean("pref_enable_photos", false)) {
        	
        	ImageButton buttonCamera = (ImageButton) findViewById(R.id.tasks_place_button_camera);
        	buttonCamera.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				Intent callGridView = new Intent(getApplicationContext(), GridActivity.class);
    				startActivity(callGridView);
    			}
    		});
        	
        	// Dims the button to half opacity while pressed; returning false lets the click
        	// listener above still receive the tap.
        	buttonCamera.setOnTouchListener(new ImageView.OnTouchListener() {
        		@Override
        		public boolean onTouch(View view, MotionEvent motionEvent) {

        			switch (motionEvent.getAction()) {
        				case MotionEvent.ACTION_DOWN:
        					view.setAlpha((float) 0.5);
        					break;
        				case MotionEvent.ACTION_UP:
        				case MotionEvent.ACTION_CANCEL:
        					view.setAlpha((float) 1.0);
        					break;
    				}
    				return false;
    			}
    		});
        } else {
        	// INVISIBLE rather than GONE keeps the camera area's space in the layout.
        	layoutCamera.setVisibility(Button.INVISIBLE);
        }

	}
	
	
	
	/////////
	// GET LOCATION UPDATES
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}

	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnected(Bundle bundle) {		
		// GoogleApiClient delivers this callback on the main thread after onResume returns, so
		// locationRequest, which is built after connect(), is ready by then.
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);	
	}
	
	
	
	// GENERAL
    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates; onResume builds and connects a new client each time.
        googleApiClient.disconnect();
	    if(cancelReceiver != null) {
	    	// Pairs with the registerReceiver call in onResume, so cancel broadcasts are only
	    	// handled while the screen is resumed.
	    	unregisterReceiver(cancelReceiver);
	    }
	    // Reset so the next onResume loads the task again.
	    loadStarted = false;
    }
	
	
	@Override
	public void onResume() { 
		super.onResume();
		
		// Execute only once
		if(loadStarted) {
			return;
		} else {
			loadStarted = true;
		}	
				
		// Not cancelable; DismissProgressTask removes it after 4000 ms, however long the loading
		// takes.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading) + "...");
		dialog.setCancelable(false);
		dialog.show();
		Handler handler = new Handler();
		handler.postDelayed(new DismissProgressTask(this, dialog), 4000L);
		
		registerReceiver(cancelReceiver, new IntentFilter("BUSINESS_INTENT_FILTER"));

		// Show notification for running task
		NotificationHelper notifier = new TaskNotifier(getApplicationContext());
		// Replaces notification 1701 with the ongoing-task notification 1702, which every exit
		// path of this screen cancels again.
		notifier.cancel(1701);
		
		// Tapping the ongoing notification reopens this screen in a new task.
		Intent intent = new Intent(notifier.context, TasksPlaceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifier.show(intent, 1702, notifier.context.getString(R.string.message_attention), notifier.context.getString(R.string.tasks_notification_ongoing), true);
		
        // Location updates
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		googleApiClient.connect();
		
		// configure location updates
		locationRequest = LocationRequest.create();
		// Asks for a high-accuracy fix about every 30 s, never more often than every 10 s, and
		// only after at least 10 m of movement.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(30000);
		locationRequest.setFastestInterval(10000);
		locationRequest.setSmallestDisplacement(10);
        
		// GET TASK ID
		AppPreferences prefs = new AppPreferences(getApplicationContext());
		taskId = prefs.getTaskOpenId();
		
		// No open task: remove the ongoing notification and leave before any database access.
		if(taskId == 0) {
			notifier.cancel(1702);
			finish();
			return;
		}
		
		// Load task
		TaskDatabase taskDb = new TaskDatabase(getApplicationContext());
		taskDb.openReadOnly();

		try {
			// The task is looked up by its id together with the stored cpf value.
			Cursor cursor = taskDb.queryTask(taskId, prefs.getCpf());
			if (cursor.moveToFirst()) {
				
				int titleColumnIndex = cursor.getColumnIndex("work_todo");
				int statusColumnIndex = cursor.getColumnIndex("status");
				int idCustomerColumnIndex = cursor.getColumnIndex("customer_id");
				int descriptionColumnIndex = cursor.getColumnIndex("description");
				
				// Stored before the status check so the description dialog gets the customer even
				// while the screen is closing.
				customerId = cursor.getLong(idCustomerColumnIndex);
				
				int status = cursor.getInt(statusColumnIndex);
				String title = cursor.getString(titleColumnIndex);
				cursor.getString(descriptionColumnIndex);
				
				// If this task is already closed, leave the screen
				if(status == 3 || status == 4 || status == 2) {
					// This early return skips the cursor.close() below, so the cursor is closed
					// here; the finally block still closes the database.
					cursor.close();
					notifier.cancel(1702);
					finish();
					return;
				}
				
				// The task's work_todo text becomes the course title.
				courseTitle.setText(title);
				
				CustomerDao customerDao = new CustomerDao(getApplicationContext());
		        customerDao.open();
		        
		        // The customer name is shown only if a row exists for customerId; otherwise the
		        // place title keeps its layout text.
		        Cursor cursorCustomer = customerDao.getCustomer(customerId);
				
				if(cursorCustomer.moveToFirst()) {
					
					int nameColumnIndex = cursorCustomer.getColumnIndex("name");
					int streetColumnIndex = cursorCustomer.getColumnIndex("street");
					int numberColumnIndex = cursorCustomer.getColumnIndex("number");
					int phone1ColumnIndex = cursorCustomer.getColumnIndex("telephone1");
					int phone2ColumnIndex = cursorCustomer.getColumnIndex("telephone2");
			         
			        String customerName = cursorCustomer.getString(nameColumnIndex);
			        String customerStreet = cursorCustomer.getString(streetColumnIndex);
			        String customerNumber = cursorCustomer.getString(numberColumnIndex);
			        String customerTele1 = cursorCustomer.getString(phone1ColumnIndex);
			        String customerTele2 = cursorCustomer.getString(phone2ColumnIndex);
			        
			        String phoneText = customerStreet + " " + customerNumber + "\n" + customerTele1;
			        
			        if(!customerTele2.equals("")) {
			        	phoneText += " \\ " + customerTele2;
			        }
			        
			        // Only the name is shown in the place title.
			        placeTitle.setText(customerName);
				}
				cursorCustomer.close();
				customerDao.close();
		        
			} 
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closes both the helper and its underlying database handle.
			taskDb.close();
			taskDb.database.close();
		}
		
		
		
	}

	
	/**
	 * Show a popup message to user
	 * @param message
	 * @param finish
	 */
	public void showMessage(String message, final boolean finish) {
		
		
		// With finish true, OK also cancels both notifications and closes the screen; the cancel
		// broadcast uses this to end the task view.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_attention);
        builder.setMessage(message);
        builder.setCancelable(false);
        // wizard ok button
        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	if(finish) {
            		NotificationHelper notifier = new TaskNotifier(getApplicationContext());
        			notifier.cancel(1701);
        			notifier.cancel(1702);
        			finish();
            	}
   			}
        });
        builder.create();
        builder.show();
    }
	
	/**
	 * Save data on server and local database
	 * @param context
	 * @param status
	 */
	public static void saveTask(TasksPlaceActivity context, int status) {
		
		// CHECK IF VALUES OF LOCATION ARE AVAILABLE
		// otherwise get value from last location saved in preferences
		Toast.makeText(context.getApplicationContext(), String.valueOf(context.latitude) + " / " + String.valueOf(context.longitude) + " " + String.valueOf(context.accuracy), Toast.LENGTH_LONG).show();
		
		// Falls back to the last position saved in StatsPreferences when no fix arrived (latitude
		// 0) or the fix is too coarse; for example, an accuracy of 250 is above 100, so the stored
		// position replaces all three values.
		if(context.accuracy > 100 || context.latitude == 0) {
			StatsPreferences preferences = new StatsPreferences(context.getApplicationContext());
			context.latitude = preferences.getLatitude();
			context.longitude = preferences.getLongitude();
			context.accuracy = preferences.getAccuracy();
		}

		
		// UPDATE LOCAL DATABASE
		TaskDatabase taskDatabase = new TaskDatabase(context.getApplicationContext());
		// Two separate TaskDatabase instances are opened: taskDao reads the photos, taskDatabase
		// writes the observation; the finally block closes both.
		taskDatabase.open();
		boolean error = false;
		
		TaskDatabase taskDao = new TaskDatabase(context.getApplicationContext());
		taskDao.open();
		
		try {
		
			Cursor cursor = taskDao.queryPhotos(context.taskId);
			
			// Put record for each picture saved
			if(cursor.moveToFirst()) {
				
				// Every photo record points to the trekken/photos folder on external storage; only
				// the file name differs between rows.
				String directory = Environment.getExternalStorageDirectory().toString() + "/trekken/photos";
				int columnIndex = cursor.getColumnIndexOrThrow("file_name");
				
				do {
					String file = cursor.getString(columnIndex);
					
					Context attContext = context.getApplicationContext();
					long idTask = context.taskId;
					
					JSONObject priorities = new JSONObject();
					priorities.put("id", idTask);
					priorities.put("file_name", file);
					priorities.put("file_path", directory);
					
					// One TaskUpload record is queued per photo row, carrying the task id, file
					// name and folder as JSON.
					UploadTask.insertRecord(attContext, TaskUpload.class.toString(), priorities.toString(), 1);
					
				} while(cursor.moveToNext());
				
			}
			
			cursor.close();
			
			// Updates row
			long id = taskDatabase.insertObservation(context.taskId, status, context.observationEdit.getText().toString(), context.latitude, context.longitude);
			
			// A non-positive id counts as a failed write, so nothing is queued for sync and the
			// screen stays open.
			if(id > 0) {
				
				// register upload for sync between device and server
				Context uContext = context.getApplicationContext();
				JSONObject priorities = new JSONObject();
				// The TaskSyncer record carries an empty JSON object, {}.
				UploadTask.insertRecord(uContext, TaskSyncer.class.toString(), priorities.toString(), 4);
				
				// start service if not started yet
				if(!UploadService.running) {

					UploadService.firstRun = true;
					
					Intent intent = new Intent(context.getApplicationContext(), UploadService.class);
					
					// From Android O on, a service started in the background must be started as a
					// foreground service.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
						context.startService(intent);
					} else {
						context.startForegroundService(intent);
					}
				}
				
				// Disable task open
				AppPreferences prefs = new AppPreferences(context.getApplicationContext());
				// Clearing the open task makes the next onResume read id 0 and finish at once.
				prefs.setTaskOpen(0, 0);
				
				// Clean notifications
				TaskNotifier notifier = new TaskNotifier(context.getApplicationContext());
				notifier.cancel(1702);
				
			} else {
				error = true;
			}
			
		} catch (SQLException | JSONException e) {
			e.printStackTrace();
			// Database or JSON errors keep the screen open so the user can try again.
			error = true;
		} finally {
			// Runs on success and on error, so both database instances are always closed.
			taskDao.database.close();
			taskDao.close();
			taskDatabase.database.close();
			taskDatabase.close();
		}
				
		if(!error) {		
			context.finish();
		}
	
		
	}
	
	
	/**
	 * Confirm action
	 */
	public void confirmCancel() {
		
		// Confirm action
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        // Yes saves the task with status 4 (cancelled); No only closes the dialog and leaves the
        // task open.
        builder.setTitle(R.string.message_attention);
        builder.setMessage(R.string.tasks_cancel_confirm);
        builder.setCancelable(false);
        
        // wizard ok button
        builder.setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	saveTask(TasksPlaceActivity.this, 4);
   			}
        });
        
        builder.setNegativeButton(getString(R.string.txt_no), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();

   			}
        });
        
        builder.create();
        builder.show();
	}
	
	
	/**
	 * Customized dialog
	 * @param context
	 */
	public static void showTaskDialog(TasksPlaceActivity context) {
		
		// createDialog may return null, and then nothing is shown.
		TaskDescriptionDialog dialogBuiler = new TaskDescriptionDialog(context.getApplicationContext(), context);
		Dialog dialog = dialogBuiler.createDialog(context.taskId, context.customerId);
		
		if(dialog != null) {
			dialog.show();
		}
	}
	
	
	/**
	 * Reacts only to broadcasts whose extras carry KEY_CANCEL set to true; a missing extra reads
	 * as false and is ignored.
	 */
	public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extras = intent.getExtras();

			if(extras != null) {
				boolean cancel = extras.getBoolean("KEY_CANCEL");
				
				if(cancel) {
					// Passing true makes the message's OK button cancel both notifications and
					// close this screen.
					showMessage(getString(R.string.tasks_notification_cancelled_current), true);
				}		
			}
					
		}
	};
	
	
	
}
