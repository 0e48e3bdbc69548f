/*
 * Shows one stored picture with its title, both taken from the launching intent. The image is
 * scaled to 512 pixels wide with its aspect ratio kept; if the file cannot be decoded, only the
 * title is shown.
 */
package com.prinovia.trekken.business.tasks.gui.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovia.trekken.R;

public class PhotoActivity extends Activity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_task_photo_details);

        this.getActionBar ().setDisplayHomeAsUpEnabled (true);
        this.getActionBar ().setHomeButtonEnabled (true);

        this.getActionBar ().setIcon (new ColorDrawable (this.getResources ().getColor (android.R.color.transparent)));
        this.getActionBar ().setBackgroundDrawable (new ColorDrawable (this.getResources ().getColor (R.color.c_blue)));

        // Data from intent
        final String title = getIntent ().getStringExtra ("title");
        // The "uri" extra is a plain file path; parsing it and taking getPath gives that path
        // back.
        final Uri uri = Uri.parse (getIntent ().getStringExtra ("uri"));

        final Bitmap bitmap = BitmapFactory.decodeFile (uri.getPath ());
        // A missing or unreadable file yields a null bitmap, so only the title is set and no image
        // is shown.
        if (bitmap == null) {
            ((TextView) findViewById (R.id.title)).setText (title);
            return;
        }
        double height = bitmap.getHeight ();
        double width = bitmap.getWidth ();
        // The height keeps the aspect ratio, for example a 2048 by 1536 image becomes 512 by 384.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap (bitmap, 512, (int) (512.0 / width * height), true);

        // Set data
        ((TextView) findViewById (R.id.title)).setText (title);
        ((ImageView) findViewById (R.id.image)).setImageBitmap (scaledBitmap);
    }

}
