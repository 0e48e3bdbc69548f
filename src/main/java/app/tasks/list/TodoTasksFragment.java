/*
 * Shows the user's to-do tasks in a list grouped under date headers, with a customer autocomplete
 * that filters it. onResume registers the update receiver, builds and connects a fresh location
 * client, then calls loadTasks; onPause undoes the receiver and client. loadTasks rebuilds both
 * adapters from the task and customer databases each time it runs. It runs again when the clear
 * button is pressed, when a customer is picked and when an update broadcast arrives. Location
 * fixes are kept in the latitude, longitude and accuracy fields and in the static lastLocation.
 */
package app.tasks.list;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.prinovia.trekken.R;

import app.badge.AppPreferences;
import model.CustomerDao;
import model.TaskDatabase;
import app.tasks.data.TaskStatus;
import model.named.NamedId;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class TodoTasksFragment
        extends Fragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public ListView taskList;

    public ImageButton clearButton;

    public AutoCompleteTextView searchField;

    public GoogleApiClient apiClient;
    public LocationRequest locationRequest;
    public double accuracy;
    /**
     * Static, so it is shared by every instance of this fragment; it stays null until the first
     * fix arrives.
     */
    public static Location lastLocation;
    public static boolean locationAvailable = false;

    /**
     * Each fix overwrites the coordinate fields and replaces lastLocation with a new object that
     * carries only latitude and longitude, not accuracy.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            lastLocation = new Location("GPS");
            lastLocation.setLatitude(latitude);
            lastLocation.setLongitude(longitude);
        }
    };

    /**
     * Both stay 0.0 until the first location update.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;

    /**
     * Zero means no filter; otherwise only tasks whose customer id equals this value are listed.
     * Picking a customer sets it and the clear button resets it.
     */
    public long customerFilter = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tasks_tab_todo, container, false);

        // The font is loaded from assets on every view creation and applied to the search field
        // and the empty-list text.
        Typeface fonts = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");

        taskList = (ListView) rootView.findViewById(R.id.challenge_list_tasks_todo);
        searchField = (AutoCompleteTextView) rootView.findViewById(R.id.tasks_autoComplete);
        searchField.setTypeface(fonts);

        clearButton = (ImageButton) rootView.findViewById(R.id.tasks_button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter is reset before reloading, so that the list shows every customer's
                // tasks again.
                customerFilter = 0;
                loadTasks();
                searchField.setText("");
            }
        });

        clearButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                // The button is dimmed to half opacity while pressed. Returning false leaves the
                // event unconsumed, so the click listener above still fires.
                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        arg0.setAlpha(0.5f);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        arg0.setAlpha(1f);
                        break;
                }

                return false;
            }
        });

        TextView empty = (TextView) rootView.findViewById(R.id.tasks_tabtodo_tv_empty);
        empty.setTypeface(fonts);

        // The list shows this layout instead whenever the adapter has no rows.
        taskList.setEmptyView(rootView.findViewById(R.id.tasks_tabtodo_linear_empty));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
        }

        // apiClient is created in onResume, so this relies on onResume having run first; a new
        // client is built on each resume.
        apiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause, so broadcasts only reload the
        // list while the fragment is resumed.
        getActivity().registerReceiver(updateReceiver, new IntentFilter(
                "BUSINESS_INTENT_FILTER"));

        // Initalize google api client
        apiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        // onConnected reads locationRequest, which is assigned only after this call; this works
        // because the connection completes asynchronously.
        apiClient.connect();

        // Create the location request
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30 * 1000).setFastestInterval(10 * 1000).setSmallestDisplacement(10);

        loadTasks();
    }

    /**
     * Failures and suspensions are ignored, so the coordinates simply keep their last values.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Updates follow locationRequest: high accuracy, every 30000 ms, no faster than every
        // 10000 ms, and only after moving at least 10 metres.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                locationListener);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    public final void loadTasks() {
        List<TaskItem> items = new ArrayList<TaskItem>();
        Set<NamedId> customerList = new HashSet<NamedId>();

        // The adapter wraps this same items list, so rows added below become visible once
        // notifyDataSetChanged runs at the end.
        final TaskListAdapter adapter = new TaskListAdapter(getActivity(), items);
        taskList.setAdapter(adapter);

        Context appContext = getActivity().getApplicationContext();
        AppPreferences appPrefs = new AppPreferences(appContext);

        Context appCtx = getActivity().getApplicationContext();
        TaskDatabase taskDb = new TaskDatabase(appCtx);
        taskDb.open();

        try {
            long currentTaskId = appPrefs.getCurrentTaskId();
            long currentCustomerId = appPrefs.getCurrentCustomerId();

            // Zero stands for "none stored"; the current-task block runs only when both a task id
            // and a customer id are set.
            if (currentTaskId != 0l && currentCustomerId != 0l) {
                Cursor current = taskDb.getTask(currentTaskId);

                Context appCtxAll = getActivity().getApplicationContext();
                CustomerDao customerDb = new CustomerDao(appCtxAll);
                customerDb.open();
                Cursor currentCustomer = customerDb.getCustomer(currentCustomerId);

                // If either row is missing, nothing is added for the current task, but both
                // cursors are still closed below.
                if (current.moveToFirst() && currentCustomer.moveToFirst()) {
                    items.add(new TaskRow(getActivity(), getActivity().getApplicationContext()));

                    int wtbIdx = current.getColumnIndexOrThrow("work_todo");
                    int agendaIdx = current.getColumnIndexOrThrow("agenda_at");
                    int validateIdx = current.getColumnIndexOrThrow("validate_position");
                    int alertIdx = current.getColumnIndexOrThrow("sms_alert");

                    int cstNameIdx = currentCustomer.getColumnIndexOrThrow("name");
                    int cstStreetIdx = currentCustomer.getColumnIndexOrThrow("street");
                    int cstNoIdx = currentCustomer.getColumnIndexOrThrow("number");
                    int cstLatIdx = currentCustomer.getColumnIndexOrThrow("lat");
                    int cstLonIdx = currentCustomer.getColumnIndexOrThrow("lon");

                    String work_todo = current.getString(wtbIdx);
                    String cst_name = currentCustomer.getString(cstNameIdx);
                    // For work "Repair" at customer "Main office" the name becomes "Repair (Main
                    // office)".
                    String name = work_todo + " (" + cst_name + ")";
                    String ts = current.getString(agendaIdx);

                    SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                    String agenda = "";
                    // If parsing fails, agenda stays empty and the address ends in a bare space.
                    try {
                        Date d = simp.parse(ts);
                        DateFormat df = DateFormat.getDateTimeInstance();
                        // The time is shown in the zone stored in preferences rather than the
                        // device default.
                        df.setTimeZone(TimeZone.getTimeZone(appPrefs.getTimeZone()));
                        agenda = df.format(d);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // For street "Main St" and number "12" this gives "Main St, 12 " followed by
                    // the formatted agenda.
                    String address = currentCustomer.getString(cstStreetIdx) + ", "
                            + currentCustomer.getString(cstNoIdx) + " " + agenda;
                    double lat = currentCustomer.getDouble(cstLatIdx);
                    double lon = currentCustomer.getDouble(cstLonIdx);
                    // The flags are stored as integers, and only exactly 1 counts as true.
                    boolean validate = current.getInt(validateIdx) == 1;
                    boolean alert = current.getInt(alertIdx) == 1;
                    // ll holds "street,number" with no space, not coordinates; those are passed
                    // separately as lat and lon.
                    String ll = currentCustomer.getString(cstStreetIdx) + ","
                            + currentCustomer.getString(cstNoIdx);

                    // the agenda column is read again; its value is not used
                    current.getString(agendaIdx);
                    items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(),
                            currentTaskId, currentCustomerId, lat, lon, ll, TaskStatus.TODO, name,
                            address, validate, alert));
                }
                current.close();
                currentCustomer.close();
                customerDb.close();
            }

            String currentWtb = appPrefs.getCpf();
            Cursor todo = taskDb.getTasksWithStatus(currentWtb, TaskStatus.TODO);

            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. That is
            // not an SQLException, so it escapes the catch below, although the finally block still
            // closes the database.
            int idIdx = todo.getColumnIndexOrThrow("task_id");
            int wtbIdx = todo.getColumnIndexOrThrow("work_todo");
            int agendaAtIdx = todo.getColumnIndexOrThrow("agenda_at");
            int validateIdx = todo.getColumnIndexOrThrow("validate_position");
            int alertIdx = todo.getColumnIndexOrThrow("sms_alert");
            int idCustomerIdx = todo.getColumnIndexOrThrow("customer_id");
            int nameIdx = todo.getColumnIndexOrThrow("name");
            int streetIdx = todo.getColumnIndexOrThrow("street");
            int numberIdx = todo.getColumnIndexOrThrow("number");
            int latIdx = todo.getColumnIndexOrThrow("lat");
            int lonIdx = todo.getColumnIndexOrThrow("lon");

            // dateLast holds the date of the previous listed task. It starts empty, so if the
            // first task's timestamp fails to parse, its agendaDate is also empty and it gets no
            // header row.
            String dateLast = "";
            while (todo.moveToNext()) {
                long id = todo.getLong(idIdx);
                long idCustomer = todo.getLong(idCustomerIdx);

                String wtb = todo.getString(wtbIdx);
                String custName = todo.getString(nameIdx);
                String name = wtb + " (" + custName + ")";
                String ts = todo.getString(agendaAtIdx);

                // Get all customers for a dropdown
                NamedId item = new NamedId();
                item.id = idCustomer;
                item.label = custName;
                customerList.add(item);

                // if filter by customer is available check if the customer
                // matches
                if (customerFilter != 0 && idCustomer != customerFilter) {
                    // Skipped tasks also leave dateLast untouched, so headers only reflect the
                    // tasks that are shown.
                    continue;
                }

                SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                String agenda = "";
                String agendaDate = "";
                try {
                    Date d = simp.parse(ts);

                    DateFormat df = DateFormat.getDateTimeInstance();
                    df.setTimeZone(TimeZone.getTimeZone(appPrefs.getTimeZone()));
                    agenda = df.format(d);

                    // The date-only format is used as the grouping key. It uses the same
                    // preference zone, so day boundaries follow that zone.
                    df = DateFormat.getDateInstance();
                    df.setTimeZone(TimeZone.getTimeZone(appPrefs.getTimeZone()));
                    agendaDate = df.format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A header is added only when the date changes. The same date is therefore grouped
                // under one header only if the query returns its tasks consecutively.
                if (!agendaDate.equals(dateLast)) {
                    items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(),
                            agendaDate));
                    dateLast = agendaDate;
                }

                String address = todo.getString(streetIdx) + ", " + todo.getString(numberIdx) + " "
                        + agenda;
                double lat = todo.getDouble(latIdx);
                double lon = todo.getDouble(lonIdx);
                boolean validate = todo.getInt(validateIdx) == 1;
                boolean alert = todo.getInt(alertIdx) == 1;
                String ll = todo.getString(streetIdx) + "," + todo.getString(numberIdx);

                // the agenda column is read again; its value is not used
                todo.getString(agendaAtIdx);
                items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(), id,
                        idCustomer, lat, lon, ll, TaskStatus.TODO, name, address, validate, alert));
            }
            todo.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // close database
            taskDb.close();
            taskDb.database.close();
        }

        // The whole list is built synchronously before this single refresh.
        adapter.notifyDataSetChanged();

        // The copy follows the HashSet's iteration order, so the dropdown entries are not sorted.
        ArrayList<NamedId> items_dd = new ArrayList(customerList);
        ArrayAdapter<NamedId> adapter_dd = new ArrayAdapter<NamedId>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, items_dd);

        searchField.setAdapter(adapter_dd);
        // The listener is replaced on every load. A pick sets the filter and reloads, which
        // rebuilds both adapters.
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NamedId item = (NamedId) ((AdapterView<?>) parent).getItemAtPosition(position);
                new StringBuilder("Clicked ").append(item.label).append(" / ").append(item.id).toString();

                customerFilter = item.id;
                loadTasks();
            }
        });

        adapter_dd.notifyDataSetChanged();
    }

    /**
     * With no extras the broadcast is ignored. KEY_UPDATE_GUI takes precedence: if both flags are
     * true, the list is reloaded and no error is shown. A failure alone shows the dialog and then
     * reloads.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            boolean error = extras.getBoolean("KEY_FAILED");

            if (extras.getBoolean("KEY_UPDATE_GUI")) {
                reloadTasks(TodoTasksFragment.this);
            } else if (error) {
                // A missing message yields an empty dialog body.
                String errMessage = extras.getString("KEY_ERROR_MESSAGE", "");
                showError(errMessage);
                loadTasks();
            }
        }
    };

    /**
     * Static helper used by the receiver to reach the enclosing fragment's loadTasks.
     */
    public static void reloadTasks(TodoTasksFragment fragment) {
        fragment.loadTasks();
    }

    /**
     * The dialog is not cancelable, so it can only be closed with its OK button.
     */
    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_attention);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.txt_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

}
