package app.server.messages;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.error.NetworkException;
import model.TaskDatabase;

/**
 * Sends the task changes made on the device and not yet acknowledged (tasks with upload_ack 0):
 * every check-in and close row of those tasks, with its status, observation, position and time.
 * A 200 marks the tasks as acknowledged, except a task that got a newer row while the request
 * ran; that one is sent again by the next record.
 */
public class TaskSyncer {
	public JSONObject json = null;
	public Context context = null;
	public String url = "https://server.example/mobile/tasks/sync";

	public TaskSyncer(Context context, long timeTag) throws JSONException {
		this.context = context;

		json = new JSONObject();
		json.put("time_tag", timeTag);
	}

	/**
	 * Returns the HTTP status, or 200 without a request when nothing is pending, so the queue
	 * record is removed.
	 */
	public int send() throws NetworkException, JSONException {
		int status = 0;

		TaskDatabase db = new TaskDatabase(context);
		db.open();

		try {
			String[] selArgs = { String.valueOf(0) };
			Cursor cursor = db.database.rawQuery(
					"SELECT o.task_id, o.status, o.observation, o.lat, o.lon, o.time FROM observations o"
					+ " JOIN tasks t ON t.task_id = o.task_id WHERE t.upload_ack = ? ORDER BY o.time ASC", selArgs);

			JSONArray tasks = new JSONArray();
			long lastTime = 0;
			try {
				while (cursor.moveToNext()) {
					JSONObject task = new JSONObject();
					task.put("id", cursor.getLong(0));
					task.put("status", cursor.getInt(1));
					task.put("observation", cursor.getString(2));
					task.put("lat", cursor.getDouble(3));
					task.put("lon", cursor.getDouble(4));
					task.put("time", cursor.getLong(5));
					tasks.put(task);
					lastTime = Math.max(lastTime, cursor.getLong(5));
				}
			} finally {
				cursor.close();
			}

			if (tasks.length() == 0) {
				return 200;
			}
			json.put("tasks", tasks);

			RequestSender rs = new RequestSender(url);
			rs.init(context);
			status = rs.send(json);

			if (status == 200) {
				for (int i = 0; i < tasks.length(); i++) {
					String taskId = String.valueOf(tasks.getJSONObject(i).getLong("id"));
					db.database.execSQL("UPDATE tasks SET upload_ack = 1 WHERE task_id = ?"
							+ " AND NOT EXISTS (SELECT 1 FROM observations WHERE task_id = ? AND time > ?)",
							new Object[] { taskId, taskId, lastTime });
				}
			}
		} finally {
			db.close();
		}

		return status;
	}
}
