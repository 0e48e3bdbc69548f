/*
 * Asks the server for new tasks by posting a time tag, and on a 200 reply stores each returned
 * task locally, notifies the user and queues follow-up records. Each task is inserted into or
 * updated in TaskDatabase, and a status of 3 counts as a cancellation that can clear the open task
 * in preferences. The ids of all received tasks are queued together as one TaskTag record.
 * Customers that are missing locally, or whose updated_at differs in CustomerDao, are queued as a
 * CustomerSync record. When the reply is not marked finished, an empty TaskRequest record is
 * queued and the upload service is started if its running flag is false.
 */
package app.server.messages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.prinovia.trekken.R;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import model.CustomerDao;
import model.TaskDatabase;
import app.network.error.NetworkException;
import app.update.BroadcastSender;
import app.update.UploadTask;
import app.notification.TaskNotifier;

public class TaskRequest {
	public JSONObject json = null;
	public Context context = null;
	public String url = "https://server.example/mobile/tasks/new";

	/**
	 * The request body holds only time_tag, and send() posts it unchanged.
	 */
	public TaskRequest(Context context, long timeTag) throws JSONException {
		this.context = context;

		json = new JSONObject();
        json.put("time_tag", timeTag);
	}

	/**
	 * Returns the HTTP status from RequestSender. JSON or SQL errors during storage are only
	 * printed, so the returned status stays the server's even when storing stopped partway.
	 */
	public int send() throws NetworkException {

        int status = 0;

        RequestSender rs = new RequestSender(url);
		rs.init(context);

        String msg = " Json send: " + json.toString();

        // Both databases are opened before the try so that the finally block closes them on every
        // path, including a rethrown NetworkException.
        TaskDatabase db = new TaskDatabase(context);
        db.open();

        CustomerDao db1 = new CustomerDao(context);
        db1.open();
        
        try {
        	status = rs.send(json);

            // A reply is processed only when a body came back; a status with no body is simply
            // returned.
            if (rs.response != null) {
                msg = " Json received: " + rs.response.toString();

                if (status == 200) {
                    boolean pending, cancelled;
                    int i;

                    TaskNotifier notifier = new TaskNotifier(context);
                    JSONArray list = JsonMessages.parseTasks(rs.response);

                    // Store received tasks into database.
                    List<Long> list1 = new ArrayList<Long>();
                    AppPreferences app_pref = new AppPreferences(context);
                    JSONArray customers;
                    String cpf = app_pref.getCpf();

                    // These flags make each notification fire at most once after the loop, however
                    // many tasks match.
                    pending = cancelled = false;

                    for (i = 0; i < list.length(); i++) {
                        JSONObject task_json = list.getJSONObject(i);
                        String agenda_at = JsonMessages.getAgendaAt(task_json);
                        String observation = JsonMessages.getObservation(task_json);
                        String visit_at = JsonMessages.getVisitedAt(task_json);
                        String task_type = JsonMessages.getWorkTodo(task_json);
                        String description = JsonMessages.getDescription(task_json);
                        long customer_id = JsonMessages.getCustomerId(task_json);
                        long id = JsonMessages.getId(task_json);
                        int task_status = JsonMessages.getStatus(task_json);
                        boolean upload_ack = JsonMessages.getUploadAck(task_json);
                        boolean validate_position = JsonMessages.getValidatePosition(task_json);
                        boolean sms_alert = JsonMessages.getSmsAlert(task_json);

                        list1.add(id);

                        Cursor cursor = db.getTask(id);

                        // An existing row is found by server id, and its local _id is used for the
                        // update.
                        if (cursor.moveToFirst()) {
                            long _id = cursor.getLong(cursor.getColumnIndex("_id"));

                            // Status 3 sets cancelled even when the task is not the open one, and
                            // the row is still updated below with that status.
                            if (task_status == 3) {
                                // Cancel task at pref if it is open.

                                if (id == app_pref.getTaskOpenId()) {
                                    app_pref.setTaskOpen(0, 0);
                                    BroadcastSender.sendEvent("KEY_CANCEL", context);
                                }

                                cancelled = true;
                            }

                            // Updating an existing task never sets pending; only inserting a new
                            // id does, so a task sent again raises no new-task notice.
                            db.updateTask(_id, id, customer_id, cpf, task_status, description, observation, 0.0, 0.0, agenda_at, visit_at, "", task_type, validate_position, sms_alert, upload_ack);
                        } else {
                            db.insertTask(id, customer_id, cpf, task_status, description, observation, 0.0, 0.0, agenda_at, visit_at, "", task_type, validate_position, sms_alert, upload_ack);
                            pending = true;
                        }

                        cursor.close();
                    }

                    if (pending) {
                        notifier.notifyTasksPending();
                    }

                    if (cancelled) {
                        notifier.notifyTasksCancelled();
                    }

                    // Sent after every 200 reply, even one with an empty task list.
                    BroadcastSender.sendEvent("KEY_UPDATE_GUI", context);

                    // The ids are copied into a long[] and then a JSONArray, so ids 7 and 9 become
                    // {"tasks":[7,9]}, queued under TaskTag.class.toString() with the value 2.
                    if (list1.size() > 0) {
                        long[] l = new long[list1.size()];

                        for (i = 0; i < list1.size(); i++) {
                            l[i] = list1.get(i);
                        }

                        JSONArray a = new JSONArray();

                        for (long t : l) {
                            a.put(t);
                        }

                        JSONObject json = new JSONObject();
                        json.put("tasks", a);

                        UploadTask.insertRecord(context, TaskTag.class.toString(), json.toString(), 2);
                    }

                    // Reset so that it now collects customer ids instead of task ids.
                    list1 = new ArrayList<Long>();
                    customers = JsonMessages.parseCustomers(rs.response);

                    for (i = 0; i < customers.length(); i++) {
                        JSONObject json = (JSONObject) customers.get(i);
                        long customer_id = JsonMessages.getRecordId(json);
                        String updated_at = JsonMessages.getUpdatedAt(json);
                        Cursor cursor1 = db1.getCustomer(customer_id);

                        // A customer is queued when it is missing locally or its stored updated_at
                        // string is not exactly equal to the reply's. For example, a local "a"
                        // against a reply "b" queues it, while equal strings skip it.
                        if (cursor1.moveToFirst()) {
                            String updated_at1 = cursor1.getString(cursor1.getColumnIndexOrThrow("updated_at"));

                            if (!updated_at1.equals(updated_at)) {
                                list1.add(customer_id);
                            }
                        } else {
                            list1.add(customer_id);
                        }

                        cursor1.close();
                    }

                    // Built the same way as the task list, for example {"customers":[4]}, and
                    // queued under CustomerSync.class.toString() with the value 3.
                    if (list1.size() > 0) {
                        long[] l = new long[list1.size()];

                        for (i = 0; i < list1.size(); i++) {
                            l[i] = list1.get(i);
                        }

                        JSONArray a = new JSONArray();

                        for (long t : l) {
                            a.put(t);
                        }

                        JSONObject json = new JSONObject();
                        json.put("customers", a);

                        UploadTask.insertRecord(context, CustomerSync.class.toString(), json.toString(), 3);
                    }

                    boolean finished = JsonMessages.getFinished(rs.response);

                    // Queues an empty JSON object keyed by TaskRequest.class.toString(). The
                    // service is started only when UploadService.running is false.
                    if (!finished) {
                        try {
                            JSONObject json = new JSONObject();

                            UploadTask.insertRecord(context, TaskRequest.class.toString(), json.toString(), 2);

                            if (!UploadService.running) {
                                Intent intent = new Intent(context, UploadService.class);

                                // From API level 26 a background app must start a service with
                                // startForegroundService; earlier levels use startService.
                                if (android.os.Build.VERSION.SDK_INT < 26) {
                                    context.startService(intent);
                                } else {
                                    context.startForegroundService(intent);
                                }
                            }
                        } catch (SQLException e) {

                            e.printStackTrace();
                        }
                    }
                } else if (status == 500) {
                    BroadcastSender.sendFailure("KEY_FAILED", getErrorMessage(status), context);
                }
            }
        } catch (NetworkException e) {
			
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {

            e.printStackTrace();
        } catch (SQLException e) {

            e.printStackTrace();
        } finally {
            // Each store closes its underlying database and then its own helper.
            db.database.close();
            db.close();

            db1.database.close();
            db1.close();
		}

		msg = "Task request send, code received: " + Integer.toString(status) + " / json send: " + json.toString();
		
		return status;
	}

	/**
	 * Maps a status to a localized string read through context: 200 gives an empty string, 403,
	 * 404 and 409 each have their own string, and every other code gets the generic server error.
	 */
	public final String getErrorMessage(int code) {
		String msg = "";

		switch (code) {
			case 200:
				msg = "";

				break;
			case 404:
				msg = context.getString(R.string.message_failed_install_code_unauthorized);

				break;
			case 403:
				msg = context.getString(R.string.message_failed_install_device_forbidden);

				break;
			case 409:
				msg = context.getString(R.string.message_failed_install_conflict);

				break;
			default:
				msg = context.getString(R.string.message_failed_network_server_error);
		}

		return msg;
	}
}
