/*
 * Hosts the app's main screen: a navigation drawer whose rows depend on whether a register code is
 * stored, and a frame into which fragments are swapped. onCreate builds the drawer and copies
 * one-shot launch intent extras (fragment to open, pending reward, score, treks, logout, update
 * and GPS flags) into fields, removing each extra after reading it. onResume then acts on those
 * fields: it restores or starts a logoff, routes to registration, login or help screens, checks
 * permissions and device admin, and shows tip, reward or feedback dialogs. Logoff runs through a
 * bound and started CloseSessionService whose outcome comes back as a broadcast, with a blocking
 * progress dialog shown in between.
 */
package com.prinovia.trekken.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.badge.SnoozeUtils;
import app.contacts.db.ContactsUtil;
import app.challenge.dialog.ProfileFragment;
import app.challenge.current.ChallengeCurrentFragment;
import app.challenge.list.ChallengeFragment;
import app.club.card.ClubMissionFragment;
import app.game.level.GameLevelFragment;
import app.game.level.RewardDialog;
import app.incident.EventType;
import app.incident.IncidentNotifier;
import app.score.LocationSettingsListener;
import app.score.StatsPreferences;
import app.location.activity.ActivityRecognitionManager;
import app.location.activity.ActivityRecognitionState;
import app.location.activity.ActivityStopFailureListener;
import app.location.activity.ActivityStopSuccessListener;
import app.dialogs.VoucherDialog;
import app.notification.data.NotificationData;
import app.drawer.DrawerListAdapter;
import app.notification.NewPhoneNotificationHelper;
import app.notification.TripNotifier;
import app.screens.DashboardFragment;
import app.screens.FeedbackFragment;
import app.screens.SettingsFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognition;
import com.prinovia.trekken.R;
import com.prinovia.trekken.administration.BootStarterReceiver;
import com.prinovia.trekken.administration.DeviceAdminBroadcastReceiver;
import com.prinovia.trekken.administration.RemoveAppActivity;
import com.prinovia.trekken.business.tasks.gui.TasksActivity;
import com.prinovia.trekken.business.tasks.gui.TasksPlaceActivity;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;
import com.prinovia.trekken.gui.help.AdviceBusinessHelpActivity;
import com.prinovia.trekken.gui.help.AdviceHelpActivity;
import com.prinovia.trekken.gui.help.CipaHelpActivity;
import com.prinovia.trekken.gui.help.ClubHelpActivity;
import com.prinovia.trekken.gui.help.FleetHelpActivity;
import com.prinovia.trekken.gui.help.GameLevelHelpActivity;
import com.prinovia.trekken.gui.help.GpsHelpActivity;
import com.prinovia.trekken.gui.help.HelpActivity;
import com.prinovia.trekken.gui.help.LoginHelpActivity;
import com.prinovia.trekken.gui.help.StartHelpActivity;
import com.prinovia.trekken.gui.notifications.NotificationRecieverService;
import com.prinovia.trekken.gui.widget.WidgetProvider;
import com.prinovia.trekken.location.service.ActiveRecognitionService;
import com.prinovia.trekken.location.service.LocationService;
import com.prinovia.trekken.network.business.service.CloseSessionService;
import shared.util.codec.TransportModeCodec;

import java.util.ArrayList;

/**
 * 
 * Atividade principal da aplicação.
 * O usuário pode navegar para outras áreas através do drawer menu
 * e fazer logoff da aplicação.
 *
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

	// Nav drawer title, nav drawer icons from resources
	public String[] navTitles;
	/**
	 * Drawable ids parallel to navTitles; the array is recycled at the end of the drawer setup in
	 * onCreate, so it can only be read during that setup.
	 */
	public TypedArray navIcons;  

	
    /**
     * Connection used by startCloseSession to bind CloseSessionService; on connect it keeps the
     * service instance so onResume can ask whether the logoff is still running.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	        IBinder service) {
				// The cast holds because CloseSessionService is the only service bound through
				// this connection, and it hands back its LocalBinder.
				closeSessionService = ((CloseSessionService.LocalBinder) service).getService();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // Clearing the reference makes onResume treat the logoff as not running and take the
	        // unbind-and-route path.
	        closeSessionService = null;
	    }
    };	

	public DrawerLayout drawerLayout;
	public ListView drawerList;
	public ActionBarDrawerToggle drawerToggle;
	public CharSequence mainTitle;
	public CharSequence currentTitle;
	// list slide menu items
	public ArrayList<NotificationData> drawerItems;
	public DrawerListAdapter drawerAdapter;
	public IncidentNotifier incidentManager;
	/**
	 * Holds the Play Services or GPS dialog built in routeToStartScreen, so onPause can dismiss
	 * it.
	 */
	public Dialog alertDialog;
	/**
	 * Set only when routeToStartScreen lets the user continue; stopActivityRecognition does
	 * nothing while it is null.
	 */
	public ActivityRecognitionManager activityRecognizer;
	/**
	 * Blocking logoff dialog; dismissProgress sets it back to null, so showProgress always builds
	 * a fresh one.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Filled by serviceConnection once the bind completes, so it is still null right after
	 * startCloseSession returns.
	 */
	public CloseSessionService closeSessionService;
	
	/**
	 * Receives the logoff outcome broadcast under CLOSE_SESSION_INTENT_FILTER; it is registered on
	 * the application context by startCloseSession, or by onResume when a logoff is still running.
	 */
	public BroadcastReceiver closeSessionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// Unregisters itself first so the outcome is handled once; the helper also clears
			// closeSessionRegistered so onPause does not unregister it a second time.
			unregisterCloseSessionReceiver(MainActivity.this);
			
			Bundle params = intent.getExtras();
			// A missing "result" extra reads as false, so it is reported as a failed logoff; a
			// missing error text becomes an empty string.
			boolean result = params.getBoolean("result");
			String error = params.getString("error", "");
			
			dismissProgress();
			
			if (result) {
				showLogoffSuccess();

			} else {
				showLogoffFailed(error);
			}
		}
	};
	
	/**
	 * True while closeSessionReceiver is registered; it is saved in the instance state and checked
	 * by onPause before unregistering.
	 */
	public boolean closeSessionRegistered = false;
	public boolean serviceBound = false;
	/**
	 * From here on, most flags are one-shot values copied from launch intent extras in onCreate
	 * and cleared again in onResume or continueRewards once acted on.
	 */
	public boolean remoteLogout = false;
	public boolean updateAppPending = false;
	/**
	 * Badge id to celebrate; 10 to 13, 100, 250, 500 and 1000 pick a specific drawable in
	 * continueRewards, any other non-zero value a default icon.
	 */
	public int showReward = 0;
	public float showScore = (float)0.0;
	public float showTreks = (float)0.0;
	public int showCategory = 0;
	public boolean showGpsWeakSignal = false;
	public boolean stopLocationService = false;
	public boolean showCategoryUp = false;
	public boolean incorrectTime = false;
	/**
	 * Registered in onResume for INCIDENTS_INTENT_FILTER broadcasts; each one is forwarded to
	 * incidentManager, which onResume creates just before registering.
	 */
	public BroadcastReceiver incidentReceiver = new BroadcastReceiver()
	{
 		@Override
		public void onReceive(Context context, Intent intent)	{
			Bundle params = intent.getExtras();
			if (params != null) {
				// Missing extras fall back to an empty type key, classification 0 and speed 0; the
				// time argument is always 0 and the flag always false.
				EventType eventType = EventType.fromKey(params.getString("KEY_TYPE", ""));
				int classification = params.getInt("KEY_CLASSIFICATION", 0);
				float speed = params.getFloat("KEY_SPEED", 0.0f);
				incidentManager.showIncident(eventType, classification, speed, 0L, false);
			}
		}
	};

	/**
	 * From the mission_accepted extra; when set, onResume may show the mission feedback prompt
	 * instead of running the GPS and reward checks.
	 */
	public boolean missionAccepted = false;
	/**
	 * From the contact_id extra; passed as an argument only to ChallengeCurrentFragment.
	 */
	public long contactId = 0;
	
	/**
	 * 
	 * Classe DrawerItemClickListener.
	 * Ela será chamada quando o usuário clicar no item do drawer layout e selecionar o item correspondente
	 * @see OnItemClickListener
	 */
	public class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row index is also the index into navTitles and drawerItems, and the case
			// number in showFragment.
			selectItem(MainActivity.this, position);
		}
	}
	
	/**
	 * Metódo de seleção de item.
	 * Esta função, é chamada quando o usuário seleciona um determinado ambiente através do drawer layout.
	 * Sendo assim, a função showFragment é chamada e um parametro de posição é passado para a função renderizar.
	 * 
	 * @param act
	 * @param position
	 */
	public static void selectItem(MainActivity act, int position) {
		// Static entry point that only delegates to the instance method.
		act.showFragment(position);
	}
	

	
	/**
	 * Metódo showFragment da classe MainActivity.
	 * 
	 * Este metódo é chamado através do selectItem, após o usuário selecionar uma dos itens do drawer layout, resultando no carregamento
	 * do ambiente correspondente.
	 * 
	 * @param position
	 */
	public final void showFragment(int position) {
		
		AppPreferences pref = new AppPreferences(getApplicationContext());
		// An empty register code selects the twelve-position free menu, any other code the
		// five-position business menu; the positions must follow the order of the title array
		// onCreate loaded for the same account type.
		boolean freeUser = pref.getRegisterCode().equals(""); 
		
		Fragment fragment = null;
		
		if (freeUser) {
			 
			// Positions map to drawer rows: for example 3 puts GameLevelFragment in the frame,
			// while 2 and 4 start separate activities and leave fragment null, so the frame,
			// selection and title stay as they were.
			switch (position) {
				case 0:
					fragment = new ProfileFragment();
					break;
				case 1:
					fragment = new DashboardFragment();	
					break;
				case 2:
					fragment = null;
					startActivity(new Intent(getApplicationContext(), MapViewActivity.class));
					break;
				case 3:
					fragment = new GameLevelFragment();
					break;
				case 4:
					fragment = null;
					startActivity(new Intent(getApplicationContext(), GameLevelHelpActivity.class));
					break;
				case 5:
					fragment = new ChallengeFragment();
					break;
				case 6:
					fragment = new ClubMissionFragment();
					break;
				case 7:
					fragment = null;
					startActivity(new Intent(getApplicationContext(), FleetHelpActivity.class));
					// Positions 7 and 8 also finish this activity after starting the help screen,
					// so Back from that screen does not return here.
					finish();
					break;
				case 8:
					fragment = null;
					startActivity(new Intent(getApplicationContext(), CipaHelpActivity.class));
					finish();
					break;
					
				case 9:
					fragment = new SettingsFragment();
					break;
				case 10:
					// Share the app with friends
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);

					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_challenge_invite_friends) + "\n" + getString(R.string.url_install_trekken_app));
					
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					intent.setType("text/plain");
					// createChooser wraps the plain-text send intent so the system shows its app
					// picker under the txt_share title.
					startActivity(Intent.createChooser(intent, getString(R.string.txt_share)));
					fragment = null;
					break;
				case 11:
					fragment = new FeedbackFragment();
					break;

				// Any other position falls back to the dashboard.
				default:
					fragment = new DashboardFragment();
			}			
			
		} else switch (position) {
		
			case 0:
				fragment = new DashboardFragment();
				break;
					
			case 1:
				fragment = null;
				startActivity(new Intent(getApplicationContext(), AdviceBusinessHelpActivity.class));
				break;
				
			case 2:
				fragment = null;
				startActivity(new Intent(getApplicationContext(), TasksActivity.class));
				break;

			case 3:
				fragment = new SettingsFragment();
				break;

			// Logoff leaves the frame unchanged; confirmLogoff shows its own dialog and may start
			// the close-session flow.
			case 4:
				fragment = null;
				confirmLogoff();
				break;
				
			default:
				fragment = new DashboardFragment();
		}
		
		// Only in-frame screens update the selection and title; activity launches and the share
		// chooser just close the drawer below.
		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			// Position 0, the first screen of each menu, replaces without a back-stack entry;
			// other positions are pushed under the "main" name, so Back returns to the previous
			// frame content.
			if (position != 0) {
				fragmentManager
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.addToBackStack("main")
					.commit();
			} else {
				fragmentManager
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.commit();
			}	
			
			// update selected item and title
			drawerList.setItemChecked(position, true);
			drawerList.setSelection(position);
			// The overridden setTitle also records currentTitle, which the drawer toggle restores
			// when the drawer closes.
			setTitle(navTitles[position]);
				
		}
		// Runs for every position, including those that started another activity.
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Relies on onCreate having built drawerToggle.
		super.onConfigurationChanged(newConfig);
		// Reload the drawer toggle drawables and sync its state
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Passes results straight to the superclass; no request code is handled here.
		super.onActivityResult(arg0, arg1, arg2);
	}

	/**
	 * Metódo onCreate do Android Lifecycle.
	 * A função é executada, quando a classe MainActivity é renderizada para o usuário.
	 *  
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Both titles start as the activity label; mainTitle shows while the drawer is open,
		// currentTitle while it is closed.
		mainTitle = currentTitle = getTitle();
		
		// Looks up the platform's action bar title view by name; if the id is not found the view
		// lookup gives null and the custom typeface is skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView yourTextView = (TextView) getWindow().findViewById(titleId);
		Typeface typeFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
		if (yourTextView != null){
			  yourTextView.setTypeface(typeFont);
		}
		
		AppPreferences pref = new AppPreferences(getApplicationContext());
		
		pref.setLoginControlIncident(3);
		
		
		// Set layout of menu items according to account type (business or normal)
		if (!pref.hasRegisterCode()) {
			// load slide menu items
            navTitles = getResources().getStringArray(R.array.nav_drawer_items);
             

            // Free accounts: titles and icons come from parallel arrays, and exactly the first
            // twelve entries become rows, so both arrays need at least twelve items; getResourceId
            // returns -1 for an index with no resource.
            navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
            // nav drawer layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ListView) findViewById(R.id.list_slidermenu);
            drawerItems = new ArrayList<NotificationData>();
             
            // adding nav drawer items to array
            drawerItems.add(new NotificationData(navTitles[0], navIcons.getResourceId(0, -1)));
            drawerItems.add(new NotificationData(navTitles[1], navIcons.getResourceId(1, -1)));
            drawerItems.add(new NotificationData(navTitles[2], navIcons.getResourceId(2, -1)));
            drawerItems.add(new NotificationData(navTitles[3], navIcons.getResourceId(3, -1)));
            drawerItems.add(new NotificationData(navTitles[4], navIcons.getResourceId(4, -1)));
            drawerItems.add(new NotificationData(navTitles[5], navIcons.getResourceId(5, -1)));
            drawerItems.add(new NotificationData(navTitles[6], navIcons.getResourceId(6, -1)));
            drawerItems.add(new NotificationData(navTitles[7], navIcons.getResourceId(7, -1)));
            drawerItems.add(new NotificationData(navTitles[8], navIcons.getResourceId(8, -1)));
            drawerItems.add(new NotificationData(navTitles[9], navIcons.getResourceId(9, -1)));
            drawerItems.add(new NotificationData(navTitles[10], navIcons.getResourceId(10, -1)));
            drawerItems.add(new NotificationData(navTitles[11], navIcons.getResourceId(11, -1)));            

		} else {

            // Business accounts get five rows from the business arrays; row i is handled by case i
            // of the business switch in showFragment.
            navTitles = getResources().getStringArray(R.array.nav_drawer_items_business);
            navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons_business);
            // nav drawer layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ListView) findViewById(R.id.list_slidermenu);
            drawerItems = new ArrayList<NotificationData>();
             
            // adding nav drawer items to array
            drawerItems.add(new NotificationData(navTitles[0], navIcons.getResourceId(0, -1)));
            drawerItems.add(new NotificationData(navTitles[1], navIcons.getResourceId(1, -1)));
            drawerItems.add(new NotificationData(navTitles[2], navIcons.getResourceId(2, -1)));
            drawerItems.add(new NotificationData(navTitles[3], navIcons.getResourceId(3, -1)));
            drawerItems.add(new NotificationData(navTitles[4], navIcons.getResourceId(4, -1)));
		}

		// Recycled once every icon id has been copied into drawerItems; navIcons must not be read
		// after this.
		navIcons.recycle();
         
        // setting the nav drawer list adapter
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The adapter gets drawerItems, whose order defines the row positions used by
        // showFragment.
        drawerAdapter = new DrawerListAdapter(getApplicationContext(),
        		drawerItems);
        drawerList.setAdapter(drawerAdapter);
         
		// Home-as-up together with the toggle turns the action bar's home button into the drawer
		// button; the app icon is made transparent so only the toggle's indicator shows.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
		
        // The toggle swaps the action bar title between mainTitle while open and currentTitle
        // while closed, and invalidates the options menu so it is prepared again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                MainActivity.this.getActionBar().setTitle(mainTitle);
                MainActivity.this.invalidateOptionsMenu();
            }
 
            @Override
            public void onDrawerClosed(View drawerView) {
                MainActivity.this.getActionBar().setTitle(currentTitle);
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
         
        // Extras on the launch intent choose the first screen; with none, home position 0 is
        // shown.
        Intent creator = this.getIntent();
        
        if (creator != null) {
	        Bundle params = creator.getExtras();
	        
	        if (params == null || params.isEmpty()) {
	        	// Mostrar 'Home'
	        	showFragment(0);
			} else {
				// Each extra is removed from the intent after reading, so the same value is not
				// acted on again if the intent is read later.
				String intentFragment = params.getString("fragment_selection", "");
				creator.removeExtra("fragment_selection");
				
				missionAccepted = params.getBoolean("mission_accepted", false);
				creator.removeExtra("mission_accepted");
	        	        	
				// A non-empty fragment_selection names a fragment in Class.toString() form, e.g.
				// "class app.challenge.list.ChallengeFragment"; the match is committed without a
				// back-stack entry and without touching the drawer selection or title, and an
				// unknown name leaves the frame empty.
				if (!intentFragment.equals("")) {
					showCategory = params.getInt("show_category", 0);
					creator.removeExtra("show_category");
					
					showCategoryUp = params.getBoolean("show_category_up", false);
					creator.removeExtra("show_category_up");
					
					contactId = params.getLong("contact_id", 0);
					creator.removeExtra("contact_id");
					
					
					if (intentFragment.equals(ChallengeFragment.class.toString())) {
						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, new ChallengeFragment())
							.commit();

					} else if (intentFragment.equals(ProfileFragment.class.toString())) {
						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, new ProfileFragment())
							.commit();
					} else if (intentFragment.equals(ClubMissionFragment.class.toString())) {
						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, new ClubMissionFragment())
							.commit();

					} else if (intentFragment.equals(GameLevelFragment.class.toString())) {
						// Show game level statistics
						
						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, new GameLevelFragment())
							.commit();
					} else if (intentFragment.equals(DashboardFragment.class.toString())) {
						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, new DashboardFragment())
							.commit();
					} else if (intentFragment.equals(ChallengeCurrentFragment.class.toString())) {
						// Only this screen takes an argument: the contact_id read above, 0 when
						// the extra was absent.
						Fragment fragment = new ChallengeCurrentFragment();
						Bundle b = new Bundle();
						b.putLong("contact_id", contactId);
						fragment.setArguments(b);

						getFragmentManager()
							.beginTransaction()
							.replace(R.id.frame_container, fragment)
							.commit();

					}
				} else {
		        	// Without a fragment selection the extras describe pending work for onResume;
		        	// remote_logout and update_app arrive as strings and go through
		        	// Boolean.valueOf, so only a case-insensitive "true" sets them.
		        	incorrectTime = params.getBoolean("incorrect_time", false);
		        	creator.removeExtra("incorrect_time");

		        	remoteLogout = Boolean.valueOf(params.getString("remote_logout", "false"));
		        	creator.removeExtra("remote_logout");

		        	updateAppPending = Boolean.valueOf(params.getString("update_app", "false"));
		        	creator.removeExtra("update_app");

		        	showReward = params.getInt("show_reward", 0);
		        	creator.removeExtra("show_reward");
		        	
		        	showScore = params.getFloat("show_score", (float) 0.0);
		        	creator.removeExtra("show_score");
		        	
		        	showTreks = params.getFloat("show_treks", (float) 0.0);
		        	creator.removeExtra("show_treks");
		        	
		        	showGpsWeakSignal = params.getBoolean("show_gps_weak_signal", false);
		        	creator.removeExtra("show_gps_weak_signal");

		        	stopLocationService = params.getBoolean("stop_location_service", false);
		        	creator.removeExtra("stop_location_service");

		        	// Mostrar 'Home'
		        	showFragment(0);
				}
				
				// Cleared once every value has been copied into fields.
				params.clear();
			
				// Cancel outstanding 'Trip' notifications, if any
				new TripNotifier(getApplicationContext()).cancelAll();    	
			}
        } else {
        	// Mostrar 'Home'
        	showFragment(0);
        }
	}
	
	/**
	 * Every fragment shares the same help menu; the help item's target is chosen later in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The toggle consumes the home button press to open or close the drawer; only other items
		// reach the switch.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}		
	
		FragmentManager fragmentManager = getFragmentManager();
		// The fragment currently in the frame decides which help screen the help item opens.
		Fragment fragment = fragmentManager.findFragmentById(R.id.frame_container);
		
		switch (item.getItemId()) {
			case R.id.action_settings:
				// Navega para a pagina de configuração e Settings fragment
				SettingsFragment settingsFragment = new SettingsFragment();
				
				// Settings from the menu is pushed under "main" like drawer navigation, but the
				// drawer selection is not updated, only the title.
				fragmentManager
					.beginTransaction()
					.replace(R.id.frame_container, settingsFragment)
					.addToBackStack("main")
					.commit();
		    	getActionBar().setTitle(getString(R.string.txt_settings_low));
		    	
				return true;
				
			case R.id.action_help:

				// Compares class names as strings: ClubMissionFragment and GameLevelFragment have
				// their own help screens, any other fragment opens the general help.
				if (fragment.getClass().toString().equals(ClubMissionFragment.class.toString())) {
			    	Intent itClub = new Intent(getApplicationContext(), ClubHelpActivity.class);
			    	startActivity(itClub);
				} else if (fragment.getClass().toString().equals(GameLevelFragment.class.toString())) {
					Intent itGame = new Intent(getApplicationContext(), GameLevelHelpActivity.class);
					startActivity(itGame);
				} else {
			    	Intent it = new Intent(getApplicationContext(), HelpActivity.class);
			    	startActivity(it);
				}
	    		return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override	
	public void onPause() {
		
		Intent creator = this.getIntent();
        
        if (creator != null) {
	        Bundle params = creator.getExtras();
	        if (params != null) {
	        	if (!params.isEmpty()) {
	        		params.clear();
	        	}
	        }
        }
  
		// The notifier and incident receiver are released only when onResume has not run a second
		// time while started was still true.
		if (!resumedAgain) {
			incidentManager = null;
			getApplicationContext().unregisterReceiver(incidentReceiver);
		}
	
		// Static, so it reflects the state for the whole process: set by a full onResume, cleared
		// here.
		resumed = false;
		
		// Guarded by the flag so the receiver is unregistered at most once; if the logoff is still
		// running, onResume registers it again.
		if (closeSessionRegistered) {
			closeSessionRegistered = false;
			getApplicationContext().unregisterReceiver(closeSessionReceiver);
		}

		// Dismisses the Play Services or GPS dialog so it does not stay open over a paused screen.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		
		super.onPause();
		
		// Clearing started after super.onPause lets the next onResume run its full checks again.
		started = false;
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
        // Syncing after onRestoreInstanceState sets the drawer indicator to match the restored
        // open or closed state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        drawerToggle.syncState();
    }
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}	
	
	// Save and restore local state across activity instances
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the receiver flag is saved; onRestoreInstanceState reads it back with false as the
		// default.
		outState.putBoolean("close_session", closeSessionRegistered);
	}
	
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        closeSessionRegistered = savedInstanceState.getBoolean("close_session", false);
    }

	/**
	 * Set in the full onResume path and cleared in onPause; this class only writes it.
	 */
	public static boolean resumed;

	/**
	 * Set when onResume is entered while started is still true; onPause then keeps the incident
	 * receiver registered.
	 */
	public boolean resumedAgain = false;
	/**
	 *	Metódo onResume do Android LifeCycle.
	 *	Este metódo é chamado assim que a classe MainActivity é executada na tela do usuário.
	 *	
	 */
	@Override
	public void onResume() {
		
		// While started is true the full resume work is skipped: only the superclass runs and
		// resumedAgain is set; onPause clears started.
		if (started) {
			super.onResume();
			resumedAgain = true;
			return;
		}
		
		started = true;
		
		resumed = true;

		StatsPreferences statsPref = new StatsPreferences(getApplicationContext());
		// Daily statistics are reset first so the later score and GPS checks read current-day
		// data.
		statsPref.resetDailyDataIfNeeded();
		
		 
		// Initialize incident manager
		incidentManager = new IncidentNotifier(getApplicationContext(), this);
		// Registra eventos de incidentes ocorridos
		getApplicationContext().registerReceiver(incidentReceiver, new IntentFilter("INCIDENTS_INTENT_FILTER"));

		
		// A bound service that is still running means a logoff is in progress, so the progress
		// dialog and result receiver are restored; a bound service that has finished is unbound
		// and normal routing runs; otherwise a pending remote logout starts a logoff, and if there
		// is none, routing runs.
		if (serviceBound) {
			CloseSessionService service = closeSessionService;
			if (service != null && service.isRunning()) {
				// Mostrar tela de progresso por causa de logoff
				dismissProgress();
				showProgress();
				closeSessionRegistered = true;
				getApplicationContext().registerReceiver(closeSessionReceiver, new IntentFilter("CLOSE_SESSION_INTENT_FILTER"));			
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				progressDialog = null;
				unbindService(serviceConnection);
				serviceBound = false;
				closeSessionService = null;
				routeToStartScreen();
			}
		} else if (remoteLogout) {
			// Verifica se existe alguma solicitacao de LOGOFF
			remoteLogout = false;
			// remoteLogout is cleared first so the launch request triggers one logoff only.
			startCloseSession();
		} else {
			serviceBound = false;
			closeSessionService = null;
			routeToStartScreen();
		}
		
		AppPreferences pref = new AppPreferences(getApplicationContext());
		
		pref.getGcmKey();
		
		// Recarrega a atividade, se solicitado
		pref.ensurePreferences();
		// A stored reload request rebuilds the layout and drawer by calling onCreate again with no
		// saved state, then clears the request so this happens once.
		if (pref.preferences.getBoolean("pref_login_reload", false)) {
			onCreate(null);
			pref.ensureEditor();
			pref.editor.putBoolean("pref_login_reload", false);
			pref.editor.commit();
		}		
		
		
		
		if (pref.isFirstTime())	{
			// Navegar para a pagina de ajuda, para a primeira utilização desta atividade
			Intent help = new Intent(getApplicationContext(),StartHelpActivity.class);
			startActivity(help);
		}
		
        // Notification access is offered once, on API 19 and up: the preference is set to "true"
        // right after the dialog is shown, whether or not access is then granted.
        if (Build.VERSION.SDK_INT >= 19)
        {
                // Check set flag for notification access
                pref.ensurePreferences();
                String showing = pref.preferences.getString("pref_notification_permission", "false");
                boolean check = Boolean.parseBoolean(showing);
                if (!check && !NotificationRecieverService.isNotificationListenerEnabled(getApplicationContext())) {
                	// Show dialog to request notification access
                	NotificationRecieverService.showAccessDialog(getApplicationContext(), this);
                	
                	pref.ensureEditor();
                	pref.editor.putString("pref_notification_permission", "true");
                	pref.editor.commit();
                }
        }
        
		// Check for missing permissions (newer Android versions)
		checkPermissions(pref.getRegisterCode().equals(""), pref.hasChallengeToken());
        

		// Business accounts (non-empty register code) get the usage access, battery, device admin,
		// open task, update and clock checks; free accounts get the challenge, stop-location,
		// mission, GPS and reward flow.
		if (!pref.getRegisterCode().equals("")) {
			
			// Check for usage access
			if (Build.VERSION.SDK_INT >= 22) {
				// Usage access is checked only on API 22 and up, and only when a CPF value is
				// stored.
				if (!pref.getCpf().equals("")) {
					checkUsageAccess();
				}
			}
			
			
			// isIgnoringBatteryOptimizations exists from API 23 on, hence the version guard.
			if (Build.VERSION.SDK_INT >= 23) {
				// Emitir recomendação - desativar otimização de bateria para o aplicativo
				checkBatteryOptimization();
			}
			
			
			// Admin state is checked against this app's own admin receiver; when inactive,
			// requestDeviceAdmin asks for it, and refusing there finishes the activity.
			ComponentName demoDeviceAdmin = new ComponentName(getApplicationContext(), DeviceAdminBroadcastReceiver.class);
			getApplicationContext();
			DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
			
			boolean admin = dpm.isAdminActive(demoDeviceAdmin);
			if (!admin) {
				// Device admin permission is not active, ask the user for it
				requestDeviceAdmin();
			}
			
			// A non-zero open task id sends the user to the task screen and finishes this
			// activity; the update prompt is then skipped, but the clock check below still runs.
			long taskOpen = pref.getTaskOpenId();
			if (taskOpen != 0) {
				Intent it = new Intent(getApplicationContext(), TasksPlaceActivity.class);
			   	startActivity(it);
			   	
			   	finish();
			} else 
			if (updateAppPending) {
				updateAppPending = false;
				// Ask for download update
				promptAppUpdate();
			}
			
			// Both the incorrect_time extra and the stored clock state must agree before the
			// warning shows; the flag is then cleared.
			if (incorrectTime && pref.isIncorrectLocalTime()) {
				incorrectTime = false;
				
				showMessageDialog(getString(R.string.txt_attention), getString(R.string.message_incorrect_local_time), false);
			}
			
		} else {

			if (pref.hasChallengeToken()) {
				String phoneNumber = pref.getChallengePhoneNumber();
				String cityCode = pref.getChallengeCityCode();
				
				// A phone number whose length does not fit its country and city code raises the
				// new-phone alert.
				if (!ContactsUtil.isValidPhoneLength(pref.getChallengeCountryCode(), cityCode, phoneNumber)) {
					new NewPhoneNotificationHelper(getApplicationContext()).showNewPhoneAlert();
				}
				
				
				if (pref.hasCipaToken()) {
					if (Build.VERSION.SDK_INT >= 23) {
						// Emitir recomendação - desativar otimização de bateria para o aplicativo
						checkBatteryOptimization();
					}
				
					new BadgeStore(getApplicationContext());
				}
			}

			String gpsSignalLog = "Gps Sinal " + statsPref.getGpsSignalRatio();
			
			// The stop_location_service extra marks the location service as closing and snoozes it
			// for 5 h, 1000 × 60 × 60 × 5 = 18,000,000 ms from now, with auto start set; OK on the
			// dialog then finishes the activity.
			if (stopLocationService) {
				stopLocationService = false;
				
				LocationService.isClosing = true;
			
				// Snooze the GPS service for five hours
				pref.setSnoozeUntil(System.currentTimeMillis() + (1000 * 60 * 60 * 5));
				pref.setAutoStart(true);

				showMessageDialog(getString(R.string.stop_dialog_title), getString(R.string.stop_dialog_message), true);
				
				// Cancel outstanding 'Trip' notifications, if any
				new TripNotifier(getApplicationContext()).cancel(1221);
			}
			
			// Mission acceptance takes priority over the GPS and reward checks; the prompt appears
			// only if a reminder time is stored (above 0) and more than 24 h (86,400,000 ms) have
			// passed, e.g. stored 30 h ago: the prompt shows and the time is reset to now.
			if (missionAccepted) {
			    missionAccepted = false;

				// Get last give feedback request timestamp
				long timeLastRemindFeedback = pref.getChallengeRemindFeedback();
				if (timeLastRemindFeedback > 0 && (System.currentTimeMillis() - timeLastRemindFeedback) > (1000 * 60 * 60 * 24)) {
					
					pref.setChallengeRemindFeedback(System.currentTimeMillis());
					
					String message = getString(R.string.message_give_feedback_mission);
					
					showFeedbackPrompt(message);
				}
				
			} else 
			if (showGpsWeakSignal || (statsPref.getGpsSignalRatio() < (float).65)) {
					
				// Reached when the weak-signal extra is set or the stored GPS signal ratio is
				// under 0.65, e.g. 0.6; the GPS help opens only while pref_show_tips_gps_signal is
				// true, which is then turned off, so later resumes go on to continueRewards.
				pref.ensurePreferences();
				boolean showTipsGps = pref.preferences.getBoolean("pref_show_tips_gps_signal", false);

				// Show help window if gps signal is too weak
				if (showTipsGps) {
					showGpsWeakSignal = false;
					// Switch off future calls to display tips
					pref.ensureEditor();
					pref.editor.putBoolean("pref_show_tips_gps_signal", false);
					pref.editor.commit();
					Intent help = new Intent(getApplicationContext(),GpsHelpActivity.class);
					startActivity(help);
				} else {
					// Check to continue with tips, rewards and prompts
					continueRewards(pref, statsPref);
				}
				
			} else {
				// Check to continue with tips, rewards and prompts
				continueRewards(pref, statsPref);
			}
			
			// Runs for free accounts only, after any screen or dialog above has been started.
			WidgetProvider.refreshWidgets(getApplicationContext());
		}
		
		// The full path calls the superclass last, the early-return path calls it first.
		super.onResume();
	}
	

	// Título na barra superior da tela
	@Override
	public void setTitle(CharSequence title) {
		// Recording the title lets the drawer toggle restore it in onDrawerClosed.
		currentTitle = title;
		getActionBar().setTitle(currentTitle);
	}
	
	// Stops activity recognition updates, if a recognizer was started
	public final void stopActivityRecognition() {

		// Works on a local copy of the field; a null recognizer means routeToStartScreen never
		// started one, and nothing happens.
		ActivityRecognitionManager recognizer = activityRecognizer;
		if (recognizer != null) {
			// With no stored PendingIntent, one is built for ActiveRecognitionService with request
			// code 0 and FLAG_UPDATE_CURRENT so removeActivityUpdates has one to pass; API 26 and
			// up need a foreground-service PendingIntent.
			if (recognizer.pendingIntent == null) {
				Intent intent = new Intent(recognizer.context.getApplicationContext(), ActiveRecognitionService.class);
				if (Build.VERSION.SDK_INT < 26) {
					recognizer.pendingIntent = PendingIntent.getService(recognizer.context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					recognizer.pendingIntent = PendingIntent.getForegroundService(recognizer.context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
			}
			ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(recognizer.apiClient, recognizer.pendingIntent);
			// On API 26 and up, transition updates held in the recognizer's state are removed as
			// well, only when both its context and PendingIntent are set; both listeners get that
			// state to act on the outcome.
			if (Build.VERSION.SDK_INT >= 26) {
				ActivityRecognitionState state = recognizer.state;
				Context context = state.context;
				if (context != null && state.pendingIntent != null) {
					ActivityRecognition.getClient(context).removeActivityTransitionUpdates(state.pendingIntent)
							.addOnSuccessListener(new ActivityStopSuccessListener(state))
							.addOnFailureListener(new ActivityStopFailureListener(state));
				}
			}
		}

	}
	
	// Score tips, rewards and feedback prompts
	private void continueRewards(AppPreferences pref, StatsPreferences statsPref) {
		
		// Check if monthly score can be improved by easy to correct bad practices 
		if ((showScore != 0) || ((StatsPreferences.computeScore
				(
					statsPref.getSpeedBlue(), 
					statsPref.getSpeedGreen(), 
					statsPref.getSpeedYellow(), 
					statsPref.getSpeedRed()) 
				<= (float) 7.5) 
			&& statsPref.getOdometer() > (float) 1.0)) {
			
			// Shows at most one of the score advice screen, a reward dialog or a feedback prompt.
			// Advice is considered when a score is pending, or when the score computed from the
			// four speed counters is at most 7.5 with the odometer above 1.0, e.g. 6.8 over 12.0;
			// it opens only while pref_show_tips_score is true, which is then turned off, and the
			// method returns.
			pref.ensurePreferences();
			if (pref.preferences.getBoolean("pref_show_tips_score", false)) {
				// Switch off future calls to display tips
				pref.ensureEditor();
				pref.editor.putBoolean("pref_show_tips_score", false);
				pref.editor.commit();
				Intent advice = new Intent(getApplicationContext(),AdviceHelpActivity.class);
				startActivity(advice);
				return;
			}
		}

		pref.ensurePreferences();
		// pref_show_rewards defaults to -1; values 1 to 3 restore the pending badge id, and 2 or 3
		// also set showCategoryUp to false or true respectively.
		int rewardRange = pref.preferences.getInt("pref_show_rewards", -1);
	    // The stored pending reward is used only when the intent carried no reward, score, treks
	    // or category; the stored value is then reset so the same reward is not restored again.
	    if (showReward == 0 && showScore == (float) 0.0 && showTreks == (float) 0.0 && showCategory == 0) {
	    	if (rewardRange > 0) {
	    		if (rewardRange == 1) {
	    			// Recover value from what is pending at the preferences
    	    		showReward = pref.getShowRewardsData();

	    		} else if (rewardRange == 2) {
	    			// Recover value from what is pending at the preferences
    	    		showReward = pref.getShowRewardsData();
    	    		
    	    		// Prevent category up 
    	    		showCategoryUp = false;
    	    		
	    		} else if (rewardRange == 3) {
	    			// Recover value from what is pending at the preferences
    	    		showReward = pref.getShowRewardsData();
    	    		
    	    		// Allow category up 
    	    		showCategoryUp = true;

	    		}	
    		}
	    	// Clear preference value for rewards show
	    	pref.setShowRewards(-1, 0);

	    }
    	
	    // Still nothing to show: prompt for feedback if the last reminder is over ten days old,
	    // 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms, which still fits in an int; a stored 0 skips
	    // the prompt.
	    if (showReward == 0 && showScore == (float) 0.0 && showTreks == (float) 0.0 && showCategory == 0)	{
		    // Check last feedback request (more than ten days)
		    long timeLastRemindFeedback = pref.getChallengeRemindFeedback();
		    if (timeLastRemindFeedback > 0 && (System.currentTimeMillis() - timeLastRemindFeedback) > (1000 * 60 * 60 * 24 * 10)) {
		    	pref.setChallengeRemindFeedback(System.currentTimeMillis());
		    
				String message = getString(R.string.message_give_feedback);
				
				showFeedbackPrompt(message);
		    }
	    } else {
			// Show reward dialog
	    	String title = getString(R.string.level_dialog_reward_title);
	    	String msg1 = getString(R.string.level_dialog_reward_msg1);
			String msg2 = "";
			// Defaults serve the treks case and scores of 7.0 or more: the reward title, first
			// message and best badge; each branch overrides what differs, and only the first
			// non-zero value among reward, score, treks and category is shown.
			int draweableId = R.drawable.badge_thebest;
			
			// Show badge reward information
			if (showReward != 0) {
				BadgeStore bs = new BadgeStore(getApplicationContext());
				
				int li_badge_x = R.drawable.level_ic_cap; 
				// Maps badge ids to drawables: 10 to 13 are driving badges, 100, 250, 500 and 1000
				// the distance badges; any other id gets the level cap icon.
				switch (showReward) {
					case 10:
						li_badge_x = R.drawable.badge_light_corner;
						break;
					case 11:
						li_badge_x = R.drawable.badge_light_accelerate;
						break;
					case 12:
						li_badge_x = R.drawable.badge_economic;
						break;
					case 13:
						li_badge_x = R.drawable.badge_horse;
						break;
					case 100:
						li_badge_x = R.drawable.badge_100km;
						break;	
					case 250:
						li_badge_x = R.drawable.badge_250km;
						break;	
					case 500:
						li_badge_x = R.drawable.badge_500km;
						break;	
					case 1000:
						li_badge_x = R.drawable.badge_1000km;
						break;	
					default:
						li_badge_x = R.drawable.level_ic_cap;
						break;	
				}	
				
				draweableId = li_badge_x;
				// The badge title comes from BadgeStore for the same id, appended after a space.
				msg2 = getString(R.string.level_dialog_reward_mg2) + " " + bs.getBadgeTitle(showReward);
				
			// Show score reward information
			} else if (showScore != (float) 0.0) {
				
				// Scores under 7.0 get the negative title and poor badge; %.0f rounds for display,
				// so 6.4 shows as "6".
				if (showScore < (float) 7.0) {
					title = getString(R.string.level_notification_minus_title);
					msg1 = getString(R.string.level_dialog_reward_msg3);
					draweableId = R.drawable.ic_challenge_badge_poor;
				} else {
					draweableId = R.drawable.badge_thebest;			
				}
				msg2 = getString(R.string.level_dialog_score_mg2) + " " + String.format("%.0f", showScore);
			
			// Show treks reward information
			} else if (showTreks != (float) 0.0) {
				msg1 = getString(R.string.level_dialog_treks_msg1);
				// For example, 12.3 treks shows as "12" followed by the txt_treks word.
				msg2 = getString(R.string.level_dialog_treks_mg2) + " " + String.format("%.0f", showTreks) + " " + getString(R.string.txt_treks);
				draweableId = R.drawable.gallon;
				
			} else if (showCategory != 0) {
				
				BadgeStore bs = new BadgeStore(getApplicationContext());
				
				// showCategoryUp picks the level-up or level-down texts; the level icon and title
				// come from BadgeStore's current level.
				if (showCategoryUp) {
					draweableId = bs.getCurrentLevelIcon();

					title = getString(R.string.level_notification_plus_title);
					msg1 = getString(R.string.level_notification_plus_message) + "\n\n" + getString(bs.getCurrentLevelTitle());
					msg2 = getString(R.string.level_notification_plus_message2);
					
				} else {
					title = getString(R.string.level_notification_minus_title);
					msg1 = getString(R.string.level_notification_minus_message) + "\n\n" + getString(bs.getCurrentLevelTitle());
					msg2 = getString(R.string.level_notification_minus_message2);
					draweableId = R.drawable.ic_challenge_badge_poor;
				}
			}
			
			// Every pending value is cleared before the dialog shows, so the same reward is not
			// repeated on the next resume.
			showReward = 0;
	    	showScore = (float) 0.0;
	    	showTreks = (float) 0.0;
	    	showCategory = 0;
	    	missionAccepted = false;

			RewardDialog.createRewardDialog(MainActivity.this, 
					MainActivity.this.findViewById(android.R.id.content),
					title, msg1, msg2, draweableId).show();
		}
	}

	/**
	 * Guards onResume: true from the start of a full resume until onPause.
	 */
	public boolean started = false;


	public final void dismissProgress() {
		// Works with or without a dialog shown and always leaves progressDialog null.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		progressDialog = null;
	}
	
	public final void showProgress() {
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.message_sending));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the user waits until closeSessionReceiver dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	
	public final void startCloseSession() {
		// Marks the location service as closing before the session service starts.
		LocationService.isClosing = true;
		
		// Snooze by five minutes
		if (SnoozeUtils.isSnoozed(getApplicationContext()))
		{
			AppPreferences pref = new AppPreferences(getApplicationContext());
			// Only when already snoozed, the snooze end is moved to five minutes from now, 1000 ×
			// 60 × 5 = 300,000 ms.
			pref.setSnoozeUntil(System.currentTimeMillis() + (1000 * 60 * 5));
		}
		
		Intent serviceIntent = new Intent(this, CloseSessionService.class);
		// Binding lets serviceConnection receive the instance that onResume polls; starting as
		// well keeps the service running after it is unbound.
		bindService(serviceIntent, serviceConnection, Context.BIND_IMPORTANT);
		startService(serviceIntent);
		
		serviceBound = true;

		// Registered on the application context and tracked by the flag that onPause and the
		// receiver itself check.
		closeSessionRegistered = true;
		getApplicationContext().registerReceiver(closeSessionReceiver, new IntentFilter("CLOSE_SESSION_INTENT_FILTER"));
		
		// Showing for close session notification
		showProgress();
		
		// Runs after the progress dialog is shown; it removes recognition updates only if a
		// recognizer was started.
		stopActivityRecognition();

	}
	
	public static void confirmCloseSession(MainActivity mainActivity) {
		// Static entry used by the logoff confirmation dialog; it only delegates.
		mainActivity.startCloseSession();
	}
	
	public void promptAppUpdate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_update_app));

		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.txt_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					String appPackageName = getPackageName();
					try {
					    // Opens the store listing for this package through the market scheme; if
					    // no app handles it, ActivityNotFoundException falls back to the web
					    // listing.
					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					}
										
					dialog.dismiss();
				}
		});

		builder.setNegativeButton(getString(R.string.txt_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		builder.create();
		builder.show();
	}
	
    // Checks Google Play Services and location, routes to the registration or login screens
    // when needed and returns whether both services are available
    public final boolean routeToStartScreen() {

    	Context applicationContext = getApplicationContext();
    	boolean start;
    	boolean servicesValid;
    	// Account routing happens only when both Play Services and the GPS setting are available;
    	// otherwise the method returns false and explains which one is missing.
    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS
    			&& TransportModeCodec.isGpsEnabled(applicationContext.getContentResolver())) {
    		AppPreferences pref = new AppPreferences(applicationContext);
    		// Neither a challenge token nor a register code: the registration screen opens and
    		// recognition is not started.
    		if (pref.getChallengeToken().equals("") && pref.getRegisterCode().equals("")) {
        		// Exibir interface de registro
    			startActivity(new Intent(applicationContext, RegisterChallengeActivity.class));
    			start = false;
    		} else if (pref.getRegisterCode().equals("0000")) {
    			if (pref.getRegisterCode().equals("")) {
    				startActivity(new Intent(applicationContext, FleetHelpActivity.class));
	    		} else {
	    			startActivity(new Intent(applicationContext, InstallActivity.class));
	    		}
    			start = false;
            } else if (pref.getRegisterCode().equals("") || !pref.getCpf().equals("")) {
            	// Check to restart daily partial data, if necessary
            	new StatsPreferences(applicationContext).resetDailyDataIfNeeded();
            	
        		// Reached for free accounts, or business accounts with a CPF; only this branch
        		// sets start to true. Business accounts go to UpdateDataActivity when the last
        		// authorized sync is over seven days old, 1000L × 60 × 60 × 24 × 7 = 604,800,000
        		// ms, computed in long.
        		if (!pref.getRegisterCode().equals("")) {

        			long lastSyncTimestamp = pref.getAuthorizedLastSyncApp();
                	if ((System.currentTimeMillis() - lastSyncTimestamp) > (1000l * 60 * 60 * 24 * 7)) {
	        			// Enviar para a tela de update e sincronização de dados complementares
                		startActivity(new Intent(applicationContext, UpdateDataActivity.class));
                	} else {
    	            	try {
    	            		applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
    	            	
    	        		// Otherwise RemoveAppActivity opens when the authorized remove set is
    	        		// non-empty and local settings are enabled.
    	        		if (!pref.getAuthorizedRemoveAppSet().isEmpty() && pref.isLocalSettingsEnabled()) {
    	        			startActivity(new Intent(applicationContext, RemoveAppActivity.class));
    	        		}
                    }	
                }
        		start = true;
            } else {
            	pref.ensurePreferences();
            	// Business accounts without a CPF go to login, or to login help while
            	// pref_login_first_time is true, which is also its default.
            	boolean firstTime = pref.preferences.getBoolean("pref_login_first_time", true);
            	if (!firstTime) {
            		startActivity(new Intent(applicationContext, LoginActivity.class));
            	} else {
                	startActivity(new Intent(applicationContext, LoginHelpActivity.class));
            	}
            	start = false;
            }
    		servicesValid = true;
    	} else {
    		servicesValid = false;
    		start = false;
    	}
    	
    	// The explanation dialog is skipped while the activity is finishing.
    	if (!servicesValid && !isFinishing()) {
    		Dialog dialog;
	    	// Play Services available means the GPS check failed; that dialog cannot be cancelled
	    	// and its OK is handled by LocationSettingsListener.
	    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
				// determine what's wrong with phone location service
	    		applicationContext.getApplicationContext();
				if (!TransportModeCodec.isGpsEnabled(applicationContext.getContentResolver())) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);	
					b.setTitle(getResources().getString(R.string.gps_not_enabled));
					b.setMessage(getResources().getString(R.string.open_location_settings));
					b.setCancelable(false);
					b.setPositiveButton(getResources().getString(R.string.txt_ok), new LocationSettingsListener(MainActivity.this));
					
					dialog = b.create();
				} else {
					dialog = null;
				}
	    	} else {
	    		int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext.getApplicationContext());
		    	if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
		    		// Play Services' own error dialog for the result code, request code 0, made
		    		// non-cancelable so the user must act on it.
		    		dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 0);
		    		dialog.setCanceledOnTouchOutside(false);
		    		dialog.setCancelable(false);
		    	} else {
		    		dialog = null;
		    	}
	    	}

	    	// Kept in the field so onPause can dismiss it.
	    	alertDialog = dialog;
	    	if (alertDialog != null) {
	    		alertDialog.show();
	    	}
    	}
		
    	// When the user may continue, activity recognition starts and the boot starter is
    	// initialized; in every other case a running LocationService is stopped and recognition
    	// updates are removed.
    	if (start) {
    		// Start activity recognizer
    		activityRecognizer = new ActivityRecognitionManager(getApplicationContext());
    		activityRecognizer.start();
    		getApplicationContext();
    		BootStarterReceiver.initialize();
    	} else {
    		if (LocationService.isActive) {
	           	Intent it = new Intent(getApplicationContext(), LocationService.class);
	           	getApplicationContext().stopService(it);
			}
			stopActivityRecognition();
        }
		
    	// True whenever Play Services and GPS passed, even when the user was routed to another
    	// screen.
    	return servicesValid;
	}
    
    public void checkUsageAccess() {
		// Check usage access permission
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);

			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
			// Checks the usage stats op for this app's uid; any mode other than 0, AppOpsManager's
			// allowed mode, prompts the user, and a missing package also prompts.
			int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);
			if (mode != 0) {
				showUsageAccessDialog();
			}
		} catch (PackageManager.NameNotFoundException e) {
			showUsageAccessDialog();
		}
    }
    
    // Asks the user to grant usage access in the system settings
    public void showUsageAccessDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(R.string.message_permission_attention);
		builder.setMessage(R.string.message_permission_request_usage_access);
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.txt_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
		            	// Opens the system usage access settings by action string; the dialog can
		            	// only be confirmed, not cancelled.
		            	Intent it = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
		            	startActivity(it);	            
					}
			});
		
        builder.create();
        builder.show();
    }
 
    
    // Asks for logoff confirmation, unless logoff is blocked
    public void confirmLogoff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read from the default shared preferences; when true only an informational dialog shows
        // and no logoff starts.
        boolean blockLogout = prefs.getBoolean("pref_block_logout", false);
		if (!blockLogout) {
        
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.message_logoff));
			
			builder.setCancelable(false);
			
			builder.setPositiveButton(getString(R.string.txt_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Starts the close-session flow, which shows the progress dialog and
							// registers the result receiver.
							confirmCloseSession(MainActivity.this);
							dialog.dismiss();
						}
			});
			builder.setNegativeButton(getString(R.string.txt_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
			});
			
	        builder.create();
	        builder.show();
		} else {
	        
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.message_block_logoff));
			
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
    }
    
	public void showLogoffSuccess() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.message_success_logoff);
		builder.setCancelable(false);
	    
		builder.setPositiveButton(getString(R.string.txt_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						// Release service connection, if any
						if (serviceBound) {
							// Unbinds only while still bound and clears the flag so onResume does
							// not unbind again; the activity then finishes.
							unbindService(serviceConnection);
							serviceBound = false;
						}
						
						finish();
					}
		});

        builder.create();
        builder.show();
	}

    public void requestDeviceAdmin() {
	    // Build a dialog to request device administrator permission
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(R.string.device_admin_label);
		builder.setMessage(R.string.device_admin_description);
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.txt_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ComponentName demoDeviceAdmin = new ComponentName(getApplicationContext(), DeviceAdminBroadcastReceiver.class);
		            	// The system's add-device-admin request, naming this app's admin receiver
		            	// and carrying the explanation text.
		            	Intent it = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		            	it.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
		            	it.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
		            	startActivity(it);	            
						dialog.dismiss();

					}
			});
		
		builder.setNegativeButton(getString(R.string.txt_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Declining finishes the activity; the next full onResume asks again.
						finish();
					}
		});

        builder.create();
        builder.show();
    }
    
    // Check and request required permissions for this application
    public void checkPermissions(boolean freeUser, boolean hasChallenge) {
    	
		// Free users with a challenge token: if location, contacts or extra location commands is
		// missing, an explanatory dialog comes first and its OK requests location and contacts.
		// Business users: any missing location, phone state, camera, storage or extra location
		// permission triggers a direct request for the listed set, with request code 0.
		if (freeUser && hasChallenge) {
			if (hasChallenge && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED)) {
				requestLocationPermission();
			}
		} else if (!freeUser && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA},
					0);
		}
    }
    
    public final void showMessageDialog(String title, String message, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
	    builder.setMessage(message);
	    
        // set dialog message
        builder
                .setPositiveButton(getString(R.string.txt_ok),
	                        new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog,
	                                                int id) {
	                                		
	                                	// With exit true, OK also finishes the activity; the
	                                	// stop-location message uses this.
	                                	if (exit) {
	                                		finish();
	                                	}
	                                	
	                                        dialog.dismiss();
	                                		
	                                }
	                        });
    
    	builder.create();
    	builder.show();
	}
    
	/**
	 * 
	 * O metódo showFeedbackPrompt, é chamada passando o parametro da mensagem. 
	 * 
	 * O usúario é capaz de definir se o link será aberto ou não.
	 * 
	 * @param message
	 */
	public final void showFeedbackPrompt(String message) {
        // Confirm resets the stored reminder time to 0, which the feedback checks treat as no
        // reminder, so no further prompts follow, then opens the feedback URL; Later does nothing
        // and keeps the time just stored by the caller.
        VoucherDialog.createDoubleVoucherDialog(MainActivity.this, 
        		getString(R.string.txt_hello), 
        		message,
			    getString(R.string.txt_yes),
			    getString(R.string.txt_later),
        		true,
        		false,
        		new VoucherDialog.VoucherCallback() {
		    		@Override
		    		public void onConfirm(Activity activity) {
						new AppPreferences(activity.getApplicationContext()).setChallengeRemindFeedback(0L);
		    			Uri uri = Uri.parse(getString(R.string.url_feedback2));
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
		        	}
		    	}, 
			    
			    new VoucherDialog.VoucherCallback() {
			    	@Override
			    	public void onConfirm(Activity activity) {
			        }
			    }).show();
	}
    
    public static void unregisterCloseSessionReceiver(MainActivity a) {
    	// The flag is cleared before unregistering so onPause does not try again.
    	a.closeSessionRegistered = false;
    	a.getApplicationContext().unregisterReceiver(a.closeSessionReceiver);
    }
    
	
	public void showLogoffFailed(String strError) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The error text from the broadcast follows " : " and may be empty.
	    builder.setMessage(getString(R.string.message_failed_logoff) + " : " + strError);
	    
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
	
	
	public void requestLocationPermission() {
		
        VoucherDialog.createVoucherDialog(MainActivity.this, 
        		getString(R.string.dialog_permission_title), 
        		getString(R.string.dialog_permission_text),
			    getString(R.string.txt_ok),
        		false,
        		false,
        		new VoucherDialog.VoucherCallback() {
		    		@Override
		    		public void onConfirm(Activity activity) {
						
						// Runs when the user confirms; requests fine location and contacts, with
						// request code 0, from the activity the dialog passes in.
						ActivityCompat.requestPermissions(activity, 
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION, 
								Manifest.permission.READ_CONTACTS}, 
								0);
		        	}
		    	}).show();
	}
	
	/**
	 * 
	 * Recomenda ao usuário desativar a otimização de bateria para o aplicativo,
	 * caso ela ainda esteja ativa.
	 */
	public final void checkBatteryOptimization() {
		// Shown only while the app is still under battery optimization; the dialog has no confirm
		// action because its callback is null.
		if (!((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
			VoucherDialog.createVoucherDialog(MainActivity.this, 
	        		getString(R.string.dialog_battery_title), 
	        		getString(R.string.dialog_battery_text),
				    getString(R.string.txt_ok),
	        		false,
	        		false,
	        		null).show();
		}
	}
	
}
