/*
 * Uploads one task's file to the server as a multipart request carrying the authenticity token and
 * the task id. The task is given as a JSON string whose id, file_path and file_name are read at
 * upload time, and time_tag is added to it in the constructor. A 200 reply deletes the local file,
 * and a 500 broadcasts a failure message.
 */
package app.server.messages;

import android.content.Context;

import com.prinovia.trekken.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.badge.AppPreferences;
import app.update.BroadcastSender;
import app.network.transfer.MultipartUploader;

public class TaskUpload {
	public JSONObject json = null;
	public Context context = null;
	public String url = "https://server.example/mobile/tasks/upload";

	/**
	 * Throws JSONException when the string is not a valid JSON object.
	 */
	public TaskUpload(Context context, String json, long timeTag)
			throws JSONException {
		this.context = context;

		this.json = new JSONObject(json);
        this.json.put("time_tag", timeTag);
	}

	/**
	 * Returns the status from finish(), or 0 when a JSON or I/O error stops it before then.
	 */
	public int upload() {
		String msg = " Upload task file : " + json.toString();

		int status = 0;

		try {
			MultipartUploader mpu = new MultipartUploader(url, "UTF-8");
			AppPreferences app_pref = new AppPreferences(context);
			mpu.addField("token", app_pref.getAuthenticityToken());
			mpu.addField("task_id", Long.toString(json.getLong("id")));

			// The path joins the two fields with "/", so file_path "/data/x" and file_name "t.zip"
			// give "/data/x/t.zip".
			File file_task = new File(json.getString("file_path") + "/" + json.getString("file_name"));

			mpu.addFile("archive", file_task);

			status = mpu.finish();

			if (status == 200) {
				file_task.delete();
			} else {
				if (status == 500) {
					BroadcastSender.sendFailure("KEY_FAILED", getErrorMessage(status), context);
				}
			}
		} catch (JSONException je) {

			je.printStackTrace();
		} catch (FileNotFoundException fe) {

			status = 200;
		} catch (IOException e) {

			e.printStackTrace();
		}

		msg = "Task Upload send, code received: " + Integer.toString(status) + " / json send: " + json.toString();

		return status;
	}

    /**
     * Same mapping as in TaskRequest: 200 gives an empty string, 403, 404 and 409 their own
     * strings, and every other code the server error.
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
