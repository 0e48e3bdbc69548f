/*
 * Runs when the media scanner has finished a file and opens the system share chooser for it. The
 * scanned content URI goes in as the stream, typed as a JPEG image with a fixed title and text.
 * Read permission on that URI is granted so the receiving app can open it.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.prinovia.trekken.R;

public final class ShareImageScanListener implements MediaScannerConnection.OnScanCompletedListener {
	public final Activity activity;
	public final Context context;
	
	public ShareImageScanListener(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_TITLE, "Explorer -- http://app.example");
		i.putExtra(Intent.EXTRA_TEXT, "Explorer -- http://app.example");
		i.putExtra(Intent.EXTRA_STREAM, uri);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.setType("image/jpeg");
		// The chooser title is a string resource, resolved through the stored context rather than
		// the activity.
		activity.startActivity(Intent.createChooser(i, context.getString(R.string.txt_share)));
	}
}
