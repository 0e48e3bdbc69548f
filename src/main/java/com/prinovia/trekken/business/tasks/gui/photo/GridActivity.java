/*
 * Shows a grid of the open task's stored photos and signatures, up to five, and adds new ones.
 * loadPhotos reads the task's rows from TaskDatabase and fills the grid, putting two action tiles
 * first while fewer than five rows exist. Tapping an action tile launches the camera (request
 * 4001) or SignatureActivity (request 4002). Each launcher first sets the shared static
 * pendingFileName, and onActivityResult reads it to save the file under photoDirectory, insert a
 * row and reload the grid. Tapping a stored item opens PhotoActivity on its file path.
 */
package com.prinovia.trekken.business.tasks.gui.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.badge.AppPreferences;
import app.tasks.list.media.MediaAdapter;
import app.tasks.list.media.MediaItem;
import model.TaskDatabase;

import com.prinovia.trekken.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public class GridActivity extends Activity {

    /**
     * Root folder for saved pictures and signatures; database rows hold only names relative to it.
     */
    public static String photoDirectory = "" + android.os.Environment.getExternalStorageDirectory ().toString () + "/trekken/photos";

    static {
        String appDirectory = "" + Environment.getExternalStorageDirectory ().toString () + "/trekken";
    }

    public MediaAdapter adapter;
    public TextView countText;
    public GridView gridView;

    /**
     * Set only on Android N and later, to the temporary file the camera writes through the
     * FileProvider.
     */
    public File photoFile = null;
    /**
     * Name of the file being captured: set by startCamera or startSignature, read in
     * onActivityResult, then reset to empty after each handled result.
     */
    public static String pendingFileName = "";

    /**
     * Rebuilds the grid from the database, so it must run after countText and gridView are bound.
     */
    public final void loadPhotos() {
        ArrayList<MediaItem> uris = new ArrayList<MediaItem>();
        AppPreferences appPrefs = new AppPreferences (this.getApplicationContext ());

        // Query pictures
        TaskDatabase database = new TaskDatabase (this.getApplicationContext ());
        database.open ();

        Cursor photos = null;
        try {
            photos = database.queryPhotos (appPrefs.getTaskOpenId ());
            // Shows how many of the five slots are left; for example, three stored rows display
            // "2".
            countText.setText (String.valueOf (5 - photos.getCount ()));

            // The add-photo and add-signature tiles go first, so they lead the grid, and appear
            // only while a slot is free.
            if (photos.getCount () < 5) {
                String title = getString (R.string.txt_add_photo);

                uris.add (new MediaItem (title, 3));
                String title2 = getString (R.string.txt_add_signature);

                uris.add (new MediaItem (title2, 4));
            }

            // Numbers stored items from 1 in cursor order, giving titles "Foto 1", "Foto 2" and so
            // on.
            int count = 1;

            if (photos.moveToFirst ()) {
                int fileNameId = photos.getColumnIndex ("file_name");
                int fileType = photos.getColumnIndex ("file_type");

                do {
                    String filename = photos.getString (fileNameId);
                    int type = photos.getInt (fileType);

                    // The stored file name is joined to photoDirectory to rebuild the full file
                    // location.
                    Uri uri = Uri.fromFile (new File (photoDirectory, filename));
                    String title = "Foto " + (count);

                    uris.add (new MediaItem (uri, title, count++, type));
                } while (photos.moveToNext ());
            }

        } catch (SQLException e) {
            // Log db query error
            e.printStackTrace ();
        }
        finally {
            // Runs whether or not the query failed, so the cursor and database are closed. The
            // grid is then filled with whatever items were collected, which may be only the action
            // tiles.
            if (photos != null) {
                photos.close ();
            }
            database.database.close ();
            database.close ();
        }

        // Fill grid view
        adapter = new MediaAdapter (this, R.layout.row_task_photo_grid, uris);
        gridView.setAdapter (adapter);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Only the camera (4001) and signature (4002) request codes are handled; any other result
        // is ignored.
        switch (requestCode) {
            case 4001:
            case 4002:
                if (resultCode == RESULT_OK) {
                    // SignatureActivity has already written the PNG to
                    // photoDirectory/pendingFileName, so a signature needs no re-encoding here.
                    if (requestCode == 4002) {

                    } else {
                        // Save photo to photo directory
                        String absolutePath;
                        // From Android N the camera wrote to the FileProvider temp file in
                        // photoFile; before that it wrote straight to
                        // photoDirectory/pendingFileName.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On N and later the camera wrote to the temporary file made in
                            // startCamera, whose name differs from pendingFileName.
                            absolutePath = photoFile.getAbsolutePath ();
                            String name = photoFile.getName ();
                        } else {
                            // temp file
                            File photoTempPath = new File (photoDirectory, pendingFileName);
                            absolutePath = photoDirectory + "/" + pendingFileName;
                        }

                        // Decodes the whole captured image into memory before it is re-encoded.
                        Bitmap bitmap = BitmapFactory.decodeFile (absolutePath);

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
                        // Re-encodes as JPEG at quality 65 into photoDirectory/pendingFileName,
                        // overwriting the camera's output on older versions, where the source is
                        // that same path.
                        bitmap.compress (Bitmap.CompressFormat.JPEG, 65, bytes);

                        OutputStream stream = null;
                        try {
                            // The final file always goes to photoDirectory/pendingFileName, the
                            // name the database row records.
                            stream = new FileOutputStream (photoDirectory + "/" + pendingFileName);
                            bytes.writeTo (stream);
                            bytes.close ();
                            stream.close ();
                        } catch (IOException e) {
                            e.printStackTrace ();

                            // On a write failure the name is cleared and the method returns before
                            // inserting, so no row points at an unwritten file; the message
                            // finishes the activity once OK is pressed.
                            showMessage (getString (R.string.message_photo_save_failed), true);
                            pendingFileName = "";
                            return;
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close ();
                                } catch (IOException e) {
                                    e.printStackTrace ();
                                }
                            }
                        }
                    }

                    AppPreferences appPrefs = new AppPreferences (this.getApplicationContext ());

                    TaskDatabase database = new TaskDatabase (this.getApplicationContext ());
                    // Opens a writable connection into the helper's field, which the finally block
                    // closes.
                    database.database = database.getWritableDatabase ();

                    try {
                        // Type 2 marks a signature and 1 a photo; the row stores only the file
                        // name, relative to photoDirectory.
                        database.insert (appPrefs.getTaskOpenId (),
                                System.currentTimeMillis (),
                                pendingFileName,
                                requestCode == 4002 ? 2 : 1);
                    } catch (SQLException e) {
                        e.printStackTrace ();

                        showMessage (getString (R.string.message_photo_save_failed), true);
                    }
                    finally {
                        // The grid is reloaded even if the insert failed. pendingFileName is
                        // cleared only after that, so a later result cannot reuse this name.
                        database.database.close ();
                        database.close ();
                        loadPhotos ();         // RELOAD PHOTOS/SIGNATURES
                        pendingFileName = "";
                    }

                } else {
                    // Display message
                    showMessage (getString (R.string.message_photo_capture_failed), true);
                }
                break;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_task_photo_grid);

        // Font
        Context context = this.getApplicationContext ();
        // The asset font is applied to the close button and the count label.
        Typeface font = Typeface.createFromAsset (context.getAssets (), "fonts/Montserrat_Regular.ttf");

        // ActionBar
        this.getActionBar ().setDisplayHomeAsUpEnabled (true);
        this.getActionBar ().setHomeButtonEnabled (true);

        this.getActionBar ().setIcon (new ColorDrawable (this.getResources ().getColor (android.R.color.transparent)));
        this.getActionBar ().setBackgroundDrawable (new ColorDrawable (this.getResources ().getColor (R.color.c_blue)));

        // Photo directory
        File photoPath = new File (photoDirectory);

        // Creates the folder tree before any capture tries to write into it.
        if (!photoPath.exists ()) {
            photoPath.mkdirs ();
        }

        // Close button
        Button closeButton = findViewById (R.id.task_photo_grid_button_close);
        closeButton.setTypeface (font);
        closeButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });

        // Image count
        countText = findViewById (R.id.task_photo_grid_count_images);
        countText.setTypeface (font);

        gridView = findViewById (R.id.gridView);

        // Called only after countText and gridView are bound, because loadPhotos writes to both.
        loadPhotos ();

        // Listener
        gridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
                MediaItem image = (MediaItem) parent.getItemAtPosition (position);

                // Action tiles start a capture; any other item is a stored file and opens in
                // PhotoActivity.
                if (image.isCamera ()) {
                    // Start take photo activity
                    startCamera ();
                } else if (image.isSignature ()) {
                    // Start take signature activity
                    startSignature ();
                } else {
                    Intent photoIntent = new Intent (getApplicationContext (), PhotoActivity.class);

                    photoIntent.putExtra ("title", image.label);
                    // Passes a plain file path; PhotoActivity parses it back and decodes from its
                    // path.
                    photoIntent.putExtra ("uri", image.uri.getPath ());

                    // Start photo activity
                    startActivity (photoIntent);
                }
            }
        });
    }

    public final void startCamera () {
        // Take photo
        Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp makes the name, for example "task_<millis>.jpeg".
        pendingFileName = "task_" + System.currentTimeMillis () + ".jpeg";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                File photoPath = getExternalFilesDir (Environment.DIRECTORY_PICTURES);
                // createTempFile adds random characters and the ".jpg" suffix to this prefix
                // inside the app's pictures folder. The result is later re-encoded to
                // pendingFileName.
                File file = File.createTempFile (pendingFileName, ".jpg", photoPath);

                // The authority string must match the one the FileProvider is registered under, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile (this.getApplicationContext (), "com.prinovia.trekken.fileProvider", file);
                photoFile = file;
                // The read and write grants let the camera app write into the content URI.
                cameraIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags (Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.putExtra (MediaStore.EXTRA_OUTPUT, uri);

            } catch (IOException e) {
                Log.i ("GridActivity", "FAiled to create file");
                // Error occurred while creating the File
                e.printStackTrace ();
            }

        } else {
            // Temp file
            Uri file = Uri.fromFile (new File (photoDirectory, pendingFileName));
            // Before N the camera is given a file URI and writes straight to the final location.
            cameraIntent.putExtra (MediaStore.EXTRA_OUTPUT, file);
        }

        // 4001 is the code onActivityResult treats as a camera photo.
        startActivityForResult (cameraIntent, 4001);
    }

    public final void startSignature () {
        // Capture signature
        Intent intent = new Intent (getApplicationContext (), SignatureActivity.class);

        // Signatures are saved as PNG, with the same timestamp naming as photos.
        pendingFileName = "task_" + System.currentTimeMillis () + ".png";
        Uri file = Uri.fromFile (new File (photoDirectory, pendingFileName));

        // SignatureActivity reads this path from the "URI" extra and writes the PNG there itself.
        intent.putExtra ("URI", file.getPath ());

        // 4002 tells onActivityResult to skip re-encoding and record the row as type 2.
        startActivityForResult (intent, 4002);
    }

    /**
     * Shows a dialog with one OK button; when finishActivity is true, tapping OK also closes this
     * activity.
     */
    public void showMessage (String message, final boolean finishActivity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this);

        alertDialogBuilder.setTitle (R.string.message_attention);
        alertDialogBuilder.setMessage (message);
        // Not cancelable, so only the OK button can dismiss it and trigger any finish.
        alertDialogBuilder.setCancelable (false);
        alertDialogBuilder.setPositiveButton (getString (R.string.txt_ok), new DialogInterface.OnClickListener () {
            public void onClick (DialogInterface dialog, int id) {
                dialog.dismiss ();

                if (finishActivity) {
                    finish ();
                }
            }
        });

        alertDialogBuilder.create ();
        alertDialogBuilder.show ();
    }

}
