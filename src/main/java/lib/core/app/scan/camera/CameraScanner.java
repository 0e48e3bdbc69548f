package lib.core.app.scan.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Reads a barcode or QR code with the camera through a scanner app (the ZXing Barcode Scanner
 * intent): startScan opens the scanner for a result, and the activity hands its
 * onActivityResult arguments to parseResult.
 */
public class CameraScanner {

    public static final int REQUEST_CODE = 0x0000c0de;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public final Activity activity;

    public CameraScanner(Activity activity) {
        this.activity = activity;
    }

    public void startScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            String scannerPackage = ACTION_SCAN.substring(0, ACTION_SCAN.lastIndexOf('.'));
            Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + scannerPackage));
            try {
                activity.startActivity(install);
            } catch (ActivityNotFoundException ignored) {
                // no app store available either
            }
        }
    }

    /**
     * The scanned text, or null when the result is not this scanner's (another request code)
     * or the scan was cancelled.
     */
    public static ScanResult parseResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return new ScanResult(intent.getStringExtra("SCAN_RESULT"));
    }
}
