package app.server.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.network.error.NetworkException;
import model.TaskDatabase;

/**
 * Sends the visit data of each task the driver acted on (it has a check-in or close row) and not
 * yet acknowledged (upload_ack 0): its status, the time of its check-in (visited_at) and of its
 * close (closed_at), and the observation and position of its last row. A 200 marks the task as
 * acknowledged; any other code stops here, and the queue record is sent again later.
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
	 * Returns the HTTP status of the last request, or 200 when nothing is pending, so the queue
	 * record is removed.
	 */
	public int send() throws NetworkException, JSONException {
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
		TaskDatabase db = new TaskDatabase(context);
		db.open();

		try {
			String[] pending = { String.valueOf(0) };
			Cursor tasks = db.database.query("tasks", new String[] { "task_id", "status" }, "upload_ack= ? AND task_id IN (SELECT task_id FROM observations)", pending, null, null, null);
			try {
				while (tasks.moveToNext()) {
					long taskId = tasks.getLong(0);
					String visited = null, closed = null, observation = null;
					double lat = 0, lon = 0;

					String[] selArgs = { String.valueOf(taskId) };
					Cursor rows = db.database.query("observations", new String[] { "status", "observation", "lat", "lon", "time" },
							"task_id= ?", selArgs, null, null, "time ASC");
					while (rows.moveToNext()) {
						String time = iso8601Format.format(new Date(rows.getLong(4)));
						if (rows.getInt(0) == 1)
							visited = time;
						else
							closed = time;
						observation = rows.getString(1);
						lat = rows.getDouble(2);
						lon = rows.getDouble(3);
					}
					rows.close();

					JsonMessages.addVisitData(json, taskId, tasks.getInt(1), observation, visited, closed, lat, lon);
					RequestSender rs = new RequestSender(url);
					rs.init(context);
					int status = rs.send(json);
					if (status != 200)
						return status;

					ContentValues values = new ContentValues();
					values.put("upload_ack", 1);
					db.database.update("tasks", values, "task_id= ?", selArgs);
				}
			} finally {
				tasks.close();
			}
		} finally {
			db.close();
		}

		return 200;
	}
}
