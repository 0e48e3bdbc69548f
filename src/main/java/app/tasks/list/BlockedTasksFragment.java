/*
 * Lists the tasks that TaskDatabase returns for the AppPreferences.getCpf() value with status 3 or
 * 4, grouped under date headers, and keeps that list current while the fragment is in the
 * foreground. onCreateView inflates the layout and stores the ListView. onResume registers a
 * broadcast receiver for the "BUSINESS_INTENT_FILTER" action and then calls loadTasks, and onPause
 * unregisters it. loadTasks turns each cursor row into TaskRow entries and hands them to a
 * TaskListAdapter. A broadcast with the update flag or the failure flag set triggers a reload, and
 * a failure first shows an error dialog.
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

public class BlockedTasksFragment extends Fragment {

    /**
     * Assigned in onCreateView, and loadTasks dereferences it, so loading must not happen before
     * the view exists.
     */
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Static entry used by the receiver that only forwards to loadTasks, so the given instance
     * must still be attached to an activity.
     */
    public static void refreshTasks(BlockedTasksFragment tTasksFragment){
        tTasksFragment.loadTasks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tasks_tab_blocked, container, false);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat_Regular.ttf");

        listView = (ListView) rootView.findViewById(R.id.challenge_list_tasks_blocked);

        TextView tvEmptyBlocked = (TextView)rootView.findViewById(R.id.tasks_tabblocked_tv_empty);
        tvEmptyBlocked.setTypeface(typeface);

        // When the adapter holds zero items, the ListView hides itself and shows this layout,
        // which covers a query that returns no rows.
        listView.setEmptyView(rootView.findViewById(R.id.tasks_tabblocked_linear_empty));

        return rootView;
    }

    @Override
    public void onPause(){
        // Paired with the registration in onResume, so the receiver listens only while the
        // fragment is resumed.
        super.onPause();
        if(receiver!=null){
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume(){
        // Reloading on every resume picks up changes made while paused, when no broadcasts were
        // being received.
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
                // Missing keys read as false. KEY_UPDATE_GUI is checked first, so a bundle with
                // both flags set reloads without an error dialog, and a bundle with neither flag
                // does nothing.
                boolean failed = bundle.getBoolean("KEY_FAILED");

                //check if the list has to be updated
                if(bundle.getBoolean("KEY_UPDATE_GUI")){
                    BlockedTasksFragment.refreshTasks(BlockedTasksFragment.this);
                }else if(failed){
                    // An absent message becomes an empty string, giving a dialog with only the
                    // title and the OK button.
                    String message = bundle.getString("KEY_ERROR_MESSAGE", "");
                    showError(message);
                    BlockedTasksFragment.refreshTasks(BlockedTasksFragment.this);
                }
            }
        }
    };

    /**
     * Rebuilds the list from scratch: a new adapter over an empty list is attached first, the list
     * is filled from the cursor, and notifyDataSetChanged at the end makes the ListView draw the
     * added rows.
     */
    public final void loadTasks(){

        List<TaskItem> items = new ArrayList<TaskItem>();


        ArrayAdapter<TaskItem> adapter = new TaskListAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());

        TaskDatabase taskDatabase = new TaskDatabase(getActivity().getApplicationContext());
        // Opened here and closed in the finally block, whatever the query outcome.
        taskDatabase.open();

        try{

            // The row order of this cursor decides both the list order and the date grouping
            // below.
            Cursor c_tasks_blocked = taskDatabase.getTasksWithStatuses(appPreferences.getCpf(), 3, 4);

            // A missing column throws IllegalArgumentException, which the SQLException catch does
            // not intercept; the finally block still closes the database.
            int idColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("task_id");
            int workTodoColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("work_todo");
            int agendaAtColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("agenda_at");

            int customerIdColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("customer_id");
            int nameColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("name");
            int streetColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("street");
            int numberColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("number");


            int latColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("lat");
            int lonColumnIndex = c_tasks_blocked.getColumnIndexOrThrow("lon");

            // old_date starts empty, so the first dated row always gets a header. Rows dated D1,
            // D1, D2 give header D1, task, task, header D2, task. Rows dated D1, D2, D1 give three
            // headers, because only neighbouring rows are compared.
            String old_date = "";
            String new_date = "";

            while (c_tasks_blocked.moveToNext()){

                //item values
                long item_id = c_tasks_blocked.getLong(idColumnIndex);
                long customer_id = c_tasks_blocked.getLong(customerIdColumnIndex);
                String item_description = c_tasks_blocked.getString(workTodoColumnIndex) + " (" + c_tasks_blocked.getString(nameColumnIndex) + ")";

                String item_date = "";
                String item_hour = "";
                String item_address = "";

                //date
                String agenda_at = c_tasks_blocked.getString(agendaAtColumnIndex);

                // agenda_at must match this pattern, milliseconds and zone offset included; any
                // other text raises ParseException.
                final DateFormat iso8601Format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                Date date;

                try {
                    date = iso8601Format.parse(agenda_at);

                    // Default-style date-time format, so item_hour holds both the date and the
                    // time, and it ends up in the address line.
                    final DateFormat timeFormat =  DateFormat.getDateTimeInstance();

                    // TimeZone.getTimeZone falls back to GMT when the stored zone ID is not
                    // recognized.
                    timeFormat.setTimeZone(TimeZone.getTimeZone(appPreferences.getTimeZone()));
                    item_hour = timeFormat.format(date);

                    final DateFormat dateFormat =  DateFormat.getDateInstance();
                    dateFormat.setTimeZone(TimeZone.getTimeZone(appPreferences.getTimeZone()));

                    item_date = dateFormat.format(date);

                } catch (ParseException e) {
                    // An unparsable row has an empty date. As the first row, or after other
                    // unparsable rows, it gets no header; after a dated row it gets a header with
                    // empty text.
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
                String street = c_tasks_blocked.getString(streetColumnIndex);
                String number = c_tasks_blocked.getString(numberColumnIndex);
                // Street S, number N and formatted time H give "S, N H"; after a failed parse the
                // line ends with a trailing space.
                item_address = street + ", " + number + " " + item_hour;

                //latlon values
                double lat = c_tasks_blocked.getDouble(latColumnIndex);
                double lon = c_tasks_blocked.getDouble(lonColumnIndex);

                c_tasks_blocked.getString(agendaAtColumnIndex);

                //item object array
                items.add(new TaskRow(getActivity(), getActivity().getApplicationContext(), item_id, customer_id, lat, lon, "", 4, item_description, item_address, false, false));
            }

            c_tasks_blocked.close();

        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            // Both the helper and its database field are closed, so every loadTasks call works
            // with a freshly opened TaskDatabase.
            taskDatabase.close();
            taskDatabase.database.close();
        }

        //notify update
        adapter.notifyDataSetChanged();
    }


    //show error dialog
    public void showError(String message){

        // Built on the hosting activity, so the fragment must be attached. setCancelable(false)
        // means the dialog closes only through the OK button.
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
