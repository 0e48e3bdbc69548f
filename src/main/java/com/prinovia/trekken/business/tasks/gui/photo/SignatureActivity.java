/*
 * Captures a handwritten signature on a SignaturePad and writes it as a PNG to the path given in
 * the "URI" extra. Extras that are missing, or an empty path, cancel at once. Save flattens the
 * drawing onto white, writes it, and returns RESULT_OK if the write succeeded, otherwise
 * RESULT_CANCELED; both outcomes close the screen.
 */
package com.prinovia.trekken.business.tasks.gui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.prinovia.trekken.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignatureActivity extends Activity {
    static {
        String[] permissionsStorage = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    public SignaturePad signaturePad;
    public Button clearButton;
    public Button saveButton;

    /**
     * Holds the target file path as parsed from the "URI" extra; saveSignature writes to its path.
     */
    public Uri outputUri;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_task_signature);

        Intent intent = getIntent ();
        if (intent != null) {
            Bundle bundle = intent.getExtras ();

            // Without extras there is no target file, so the caller gets RESULT_CANCELED right
            // away.
            if (bundle == null || bundle.isEmpty ()) {
                setResult (RESULT_CANCELED);
                finish ();

                return;
            }

            String filename = bundle.getString ("URI", "");

            if (filename.equals ("")) {
                setResult (RESULT_CANCELED);
                finish ();

                return;
            }

            outputUri = Uri.parse (filename);
        }

        signaturePad = findViewById (R.id.signature_pad);
        // All three signing callbacks are left empty, so signing events trigger nothing here.
        signaturePad.setOnSignedListener (new SignaturePad.OnSignedListener () {
            @Override
            public void onStartSigning () {
            }

            @Override
            public void onSigned () {
            }

            @Override
            public void onClear () {
            }
        });

        clearButton = findViewById (R.id.clear_button);
        saveButton = findViewById (R.id.save_button);

        clearButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                signaturePad.clear ();
            }
        });

        saveButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                Bitmap signatureBitmap = signaturePad.getSignatureBitmap ();

                // The caller's request 4002 result depends only on whether the file was written.
                if (saveSignature (signatureBitmap)) {
                    setResult (RESULT_OK);
                    finish ();
                } else {
                    setResult (RESULT_CANCELED);
                    finish ();
                }
            }
        });
    }

    public void saveBitmap (Bitmap bitmap, File file) throws IOException {
        // Copies onto a white ARGB canvas of the same size, so clear areas of the signature become
        // white in the saved PNG.
        Bitmap optimizedBitmap = Bitmap.createBitmap (bitmap.getWidth (), bitmap.getHeight (), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (optimizedBitmap);

        canvas.drawColor (Color.WHITE);
        canvas.drawBitmap (bitmap, 0f, 0f, null);
        OutputStream stream = new FileOutputStream (file);
        // PNG is lossless, so Android ignores the quality value of 90 for this format.
        optimizedBitmap.compress (Bitmap.CompressFormat.PNG, 90, stream);
        stream.close ();
    }

    /**
     * Returns true only when saveBitmap finishes without an IOException; any failure is logged and
     * reported as false.
     */
    public boolean saveSignature (Bitmap signatureBitmap) {
        boolean success = false;

        try {
            File output = new File (outputUri.getPath ());
            saveBitmap (signatureBitmap, output);
            success = true;
        } catch (IOException e) {
            e.printStackTrace ();
        }

        return success;
    }
}
