/*
 * Downloads an update package over HTTP on a background thread to a fixed file on external
 * storage, while an ongoing notification with id 2021 is shown. doInBackground sets downloaded
 * only when the copy loop ends without error, a bad status or cancellation. onPostExecute then
 * runs on the main thread, removes the notification, and either launches the package installer for
 * a file whose signatures match the running app or posts a failure notification under the same id.
 * A cancelled task only removes the notification.
 */
package app.update;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.prinovia.trekken.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
    public Context context;
    public final String apkPath = Environment.getExternalStorageDirectory().toString() + "/trekken/trekken.apk";
    /**
     * Set only by a completed download; onPostExecute decides success from this flag, not from the
     * returned string.
     */
    public boolean downloaded = false;

    public ApkDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    public String doInBackground(String... apkPath) {
        final NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder m = new NotificationCompat.Builder(context);
        m.setContentTitle(context.getString(R.string.message_update_notification_title));
        m.setContentText(context.getString(R.string.message_update_notification_download));
        m.setProgress(0, 0, true);
        m.setOngoing(true);
        m.setSmallIcon(R.drawable.ic_launcher);
        // The same id 2021 is used by the cancel and failure calls, so each removes or replaces
        // this one notification.
        mNotifyManager.notify(2021, m.build());
        int count;
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL("http://www.updates.example/apk/app.apk");
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A status other than 200 ends the task with downloaded still false, and the finally
            // block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Failed";
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            // Creates the parent folder first, because FileOutputStream cannot open a file in a
            // directory that does not exist.
            new File(this.apkPath).getParentFile().mkdirs();
            output = new FileOutputStream(this.apkPath);
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // Checked once per 4096-byte chunk, so cancel stops the copy quickly; returning
                // here leaves downloaded false and the partial file on disk.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // getContentLength is -1 when no length is sent, and the percentage is then
                // skipped; 2048 of 8192 bytes gives 25, and total is a long so total * 100 stays
                // exact.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception becomes the result string, and downloaded stays false.
            return e.toString();
        } finally {
            try {
                // Output is closed before input, and close errors are ignored so the connection is
                // still released.
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        downloaded = true;
        return null;
    }

    @Override
    public void onCancelled() {
        final NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(2021);
    }

    @Override
    public void onPostExecute(String result) {
        cancelNotification();
        if(downloaded) {
            File appApk = new File(apkPath);
            if (appApk.exists()) {
                // Install only proceeds when the archive's signatures match the installed app's;
                // otherwise the file is deleted and a failure is reported.
                if (isSignedLikeThisApp(appApk)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + appApk.toString()), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } else {
                    appApk.delete();
                    notifyDownloadFailed();
                }
            }
        } else {
            notifyDownloadFailed();
        }
    }

    private void notifyDownloadFailed() {
        final NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder m = new NotificationCompat.Builder(context);
        m.setContentTitle(context.getString(R.string.message_update_notification_title));
        m.setContentText(context.getString(R.string.message_update_notification_download_failed));
        m.setSmallIcon(R.drawable.ic_launcher);
        mNotifyManager.notify(2021, m.build());
    }

    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An archive that cannot be read or has no signatures counts as a mismatch.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals requires the same signatures in the same order.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final void cancelNotification(){
        final NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(2021);
    }
}
