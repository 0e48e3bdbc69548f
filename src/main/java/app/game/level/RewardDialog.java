/*
 * Builds a reward dialog with a title, two messages, an optional picture and close and share
 * buttons in a font loaded from the assets, and returns it for the caller to show. Share takes a
 * snapshot of the given content view through its drawing cache and writes it as a JPEG to the
 * app's files directory. It then asks the media scanner to scan that file; ShareImageScanListener
 * receives the scanned URI and opens the share chooser. Each share overwrites the same file name.
 */
package app.game.level;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovia.trekken.R;

import app.dialogs.ShareImageScanListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RewardDialog {

    public static Dialog createRewardDialog(final Activity activity, final View contentView, String title, String msg1, String msg2, int resImage) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_reward);

        //Set Custom Font
        String fontPath = "fonts/Montserrat_Regular.ttf";
        Typeface tfNormal = Typeface.createFromAsset(activity.getAssets(), fontPath);

        TextView txt = (TextView) dialog.findViewById(R.id.reward_dialog_title);
        txt.setTypeface(tfNormal);
        txt.setText(title);

        txt = (TextView) dialog.findViewById(R.id.reward_dialog_message1);
        txt.setTypeface(tfNormal);
        txt.setText(msg1);

        txt = (TextView) dialog.findViewById(R.id.reward_dialog_message2);
        txt.setTypeface(tfNormal);
        txt.setText(msg2);

        // A resImage of 0 leaves the picture that the layout itself defines.
        if (resImage != 0) {
            ImageView image = (ImageView) dialog.findViewById(R.id.reward_dialog_pic);
            image.setImageResource(resImage);
        }

        Button button = (Button) dialog.findViewById(R.id.reward_dialog_bt_close);
        button.setTypeface(tfNormal);
        // if button is clicked, close the dialog
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button = (Button) dialog.findViewById(R.id.reward_dialog_bt_share);
        button.setTypeface(tfNormal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // share a screenshot of the content view
                Activity context = activity;
                // The file write and the scan use the application context, while the chooser is
                // later started from the activity.
                Context ctx = context.getApplicationContext();

                // With the cache enabled, getDrawingCache returns a rendered bitmap of the view,
                // which is copied before the cache is turned off and freed.
                contentView.setDrawingCacheEnabled(true);

                //retrieve a stable snapshot of the view
                Bitmap backBitmap = Bitmap.createBitmap(contentView.getDrawingCache());

                // clear drawing cache
                contentView.setDrawingCacheEnabled(false);


                Bitmap bmp = backBitmap;


                if (bmp.getConfig() == null) {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                }
                FileOutputStream fos;
                // Writes screen.jpg at JPEG quality 80 of 100, which drops any transparency; if
                // the file cannot be opened, the error is printed, no scan is requested and the
                // chooser never opens.
                try {
                    // save internal image file to share
                    fos = ctx.openFileOutput("screen.jpg", Context.MODE_WORLD_READABLE);
                    // png to transparent image;
                    // jpeg for non-transparent image
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    try {
                        // The stream is closed before the scan so the scanner reads the complete
                        // file; a failed close is only printed and the scan still runs.
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // share dialog
                    MediaScannerConnection.scanFile(ctx, new String[]{new File(ctx.getFilesDir(), "screen.jpg").getAbsolutePath()},
                            new String[]{"image/jpeg"}, new ShareImageScanListener(context, ctx));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Returned without being shown.
        return dialog;
    }
}
