/*
 * Lists the tasks that TaskDatabase returns for the AppPreferences.getCpf() value with status 2,
 * grouped under date headers, and refreshes that list while the fragment is in the foreground. The
 * layout is inflated in onCreateView. A receiver for "BUSINESS_INTENT_FILTER" broadcasts is
 * registered in onResume and removed in onPause, and each resume also reloads. loadTasks maps
 * cursor rows to TaskRow entries inside a TaskListAdapter, inserting a header row whenever the
 * formatted date differs from the previous row's date. Update or failure broadcasts re-run
 * loadTasks, and a failure shows an error dialog first.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovia.trekken.R;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.badge.AppPreferences;
import model.TaskDatabase;

public class DoneTasksFragment extends Fragment {

    /**
     * Set in onCreateView; loadTasks uses it without a check, so it needs the view to have been
     * created.
     */
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Forwards to loadTasks on the instance the receiver passes in, which must still be attached
     * to an activity.
     */
    public static void refreshTasks(DoneTasksFragment tTasksFragment){
        tTasksFragment.loadTasks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tasks_tab_done, container, false);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");

        listView = (ListView) rootView.findViewById(R.id.challenge_list_tasks_done);

        TextView tvEmptyDone = (TextView)rootView.findViewById(R.id.tasks_tabdone_tv_empty);
        tvEmptyDone.setTypeface(typeface);

        // The ListView swaps to this layout whenever the adapter reports zero items, such as when
        // no task has this status.
        listView.setEmptyView(rootView.findViewById(R.id.tasks_tabdone_linear_empty));

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregistering mirrors the registration in onResume, so broadcasts reach the fragment
        // only between resume and pause.
        if(receiver!=null){
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume(){
        // Broadcasts sent while paused were missed, so every resume reloads from the database
        // after registering.
        super.onResume();

        //register for update.
        getActivity().registerReceiver(receiver, new IntentFilter("BUSINESS_INTENT_FILTER"));
        //update tasks
        loadTasks();
    }

    //receiver from business
    public BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            if(bundle != null){
                // Absent keys give false. The update flag wins over the failure flag, so a bundle
                // with both set reloads silently.
                boolean failed = bundle.getBoolean("KEY_FAILED");

                //check if the list has to be updated
                if(bundle.getBoolean("KEY_UPDATE_GUI")){
                    DoneTasksFragment.refreshTasks(DoneTasksFragment.this);
                }else if(failed){
                    // A missing message becomes an empty string, so the dialog then shows only its
                    // title and button.
                    String message = bundle.getString("KEY_ERROR_MESSAGE", "");
                    showError(message);
                    DoneTasksFragment.refreshTasks(DoneTasksFragment.this);
                }
            }
        }
    };


    /**
     * Each call makes a new adapter over an empty list, attaches it, fills the list from the
     * cursor, and calls notifyDataSetChanged at the end so that the rows appear.
     */
    public final void loadTasks(){

        List<TaskItem> items = new ArrayList<TaskItem>();

        ArrayAdapter<TaskItem> adapter = new TaskListAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());

        TaskDatabase taskDatabase = new TaskDatabase(getActivity().getApplicationContext());
        // Closed again in the finally block on every path.
        taskDatabase.open();

        try{

            // The cursor's row order sets the list order and the header grouping.
            Cursor c_tasks_done = taskDatabase.getTasksWithStatus(appPreferences.getCpf(), 2);

            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; that
            // bypasses the SQLException catch, but the finally block still runs.
            int idColumnIndex = c_tasks_done.getColumnIndexOrThrow("task_id");
            int workTodoColumnIndex = c_tasks_done.getColumnIndexOrThrow("work_todo");
            int agendaAtColumnIndex = c_tasks_done.getColumnIndexOrThrow("agenda_at");

            int customerIdColumnIndex = c_tasks_done.getColumnIndexOrThrow("customer_id");
            int nameColumnIndex = c_tasks_done.getColumnIndexOrThrow("name");
            int streetColumnIndex = c_tasks_done.getColumnIndexOrThrow("street");
            int numberColumnIndex = c_tasks_done.getColumnIndexOrThrow("number");

            int latColumnIndex = c_tasks_done.getColumnIndexOrThrow("lat");
            int lonColumnIndex = c_tasks_done.getColumnIndexOrThrow("lon");

            // Headers are only inserted on a change between neighbouring rows: D1, D1, D2 gives
            // two headers, but D1, D2, D1 gives three.
            String old_date = "";
            String new_date = "";

            while (c_tasks_done.moveToNext()){

                //item values
                long item_id = c_tasks_done.getLong(idColumnIndex);
                long customer_id = c_tasks_done.getLong(customerIdColumnIndex);
                String item_description = c_tasks_done.getString(workTodoColumnIndex) + " (" + c_tasks_done.getString(nameColumnIndex) + ")";

                String item_date = "";
                String item_hour = "";
                String item_address = "";

                //date
                String agenda_at = c_tasks_done.getString(agendaAtColumnIndex);

                // Text that does not fit this pattern, including its milliseconds and zone offset,
                // throws ParseException.
                final DateFormat iso8601Format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                Date date;

                try {
                    date = iso8601Format.parse(agenda_at);

                    // getDateTimeInstance yields date plus time, so item_hour carries both and is
                    // appended to the address.
                    final DateFormat timeFormat =  DateFormat.getDateTimeInstance();

                    // An unrecognized zone ID in preferences makes TimeZone.getTimeZone return
                    // GMT.
                    timeFormat.setTimeZone(TimeZone.getTimeZone(appPreferences.getTimeZone()));
                    item_hour = timeFormat.format(date);

                    final DateFormat dateFormat =  DateFormat.getDateInstance();
                    dateFormat.setTimeZone(TimeZone.getTimeZone(appPreferences.getTimeZone()));

                    item_date = dateFormat.format(date);

                } catch (ParseException e) {
                    // An empty date gets no header when it follows the initial empty old_date or
                    // another empty date; after a dated row it produces a header with empty text.
                    item_date = "";
                    item_hour = "";
                    e.printStackTrace();
                }

                //compare if date is changed
                new_date = item_date;
                if(!new_date.equals(old_date)){
                    items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(), new_date));
                    old_date = new_date;
                }

                //add address to item object
                String street = c_tasks_done.getString(streetColumnIndex);
                String number = c_tasks_done.getString(numberColumnIndex);
                // For street S, number N and time H the line reads "S, N H"; a failed parse leaves
                // a trailing space.
                item_address = street + ", " + number + " " + item_hour;

                //latlon values
                double lat = c_tasks_done.getDouble(latColumnIndex);
                double lon = c_tasks_done.getDouble(lonColumnIndex);

                c_tasks_done.getString(agendaAtColumnIndex);

                //item object array
                items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(), item_id, customer_id, lat, lon, "", 2, item_description, item_address, false, false));
            }

            c_tasks_done.close();

        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            // Closing the helper and its database field together means the next load opens a new
            // connection.
            taskDatabase.close();
            taskDatabase.database.close();
        }

        //notify update
        adapter.notifyDataSetChanged();
    }

    //show error dialog
    public void showError(String message){

        // Needs an attached activity. Because it is not cancelable, only the OK button closes it.
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
        errorDialog.setTitle(R.string.message_attention);
        errorDialog.setMessage(message);
        errorDialog.setCancelable(false);

        errorDialog.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                return;
            }
        });

        errorDialog.create();
        errorDialog.show();
    }
}
