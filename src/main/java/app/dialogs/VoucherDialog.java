/*
 * Builds custom dialogs with a title, a message, a success or error picture and one or two
 * buttons, all set in a font loaded from the assets. Only one dialog is tracked, in a static
 * field: each builder first dismisses the dialog held there and then stores the new one, so
 * building a second dialog closes the first. The builders return the dialog without showing it, so
 * the caller must call show. Button taps run an optional callback with the activity that built the
 * dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovia.trekken.R;

public class VoucherDialog {
    /**
     * Last dialog built by either builder; it is replaced by the next build and not cleared on
     * dismiss, so it may refer to a dialog that is already closed.
     */
    public static Dialog currentDialog;

    /**
     * One-button dialog labelled with the close string and no callback, which the back key cannot
     * cancel.
     */
    public static Dialog showVoucher(Activity activity, String title, String message, boolean success) {
        return createVoucherDialog(activity, title, message, activity.getString(R.string.txt_close), success, false, null);
    }

    /**
     * The callback runs only when the button is tapped, just before the dialog closes.
     */
    public static Dialog showVoucherWithDismissCallback(Activity activity, String title, String message, boolean success, VoucherCallback callback) {
        return createVoucherDialog(activity, title, message, activity.getString(R.string.txt_close), success, false, callback);
    }

    /**
     * Builds exactly the same dialog as the method above from the same arguments.
     */
    public static Dialog showVoucherWithCallback(Activity activity, String title, String message, boolean success, VoucherCallback callback) {
        return createVoucherDialog(activity, title, message, activity.getString(R.string.txt_close), success, false, callback);
    }

    /**
     * shouldDismiss decides whether the back key can cancel the dialog; the button closes it in
     * either case.
     */
    public static Dialog createVoucherDialog(Activity activity, String title,
                                             String message, String button, boolean success,
                                             boolean shouldDismiss, VoucherCallback callback) {
        // Closes the previous dialog so that at most one dialog built here is open at a time.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);

        // This must come before setContentView, because requesting a window feature after the
        // content is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_voucher);

        dialog.setCancelable(shouldDismiss);

        final VoucherCallback okCallback = callback;
        final Activity confirmActivity = activity;

        //Set Custom Font
        String fontPath = "fonts/Montserrat_Regular.ttf";
        // A new typeface is read from the asset file on every build.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontPath);


        TextView txt = (TextView) dialog.findViewById(R.id.voucher_dialog_button);
        txt.setText(button);
        txt.setTypeface(tf);
        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here the callback runs before dismiss, whereas the two-button dialog dismisses
                // first and then calls back.
                if (okCallback != null) {
                    okCallback.onConfirm(confirmActivity);
                }
                dialog.dismiss();
            }

        });

        txt = (TextView) dialog.findViewById(R.id.voucher_dialog_title);
        txt.setTypeface(tf);
        txt.setText(title);

        ImageView image = (ImageView) dialog.findViewById(R.id.voucher_dialog_pic);
        // The success flag picks between the success and error drawables; nothing else in the
        // dialog depends on it.
        if (success) {
            image.setImageResource(R.drawable.success);
        } else {
            image.setImageResource(R.drawable.error);
        }


        txt = (TextView) dialog.findViewById(R.id.voucher_dialog_msg);
        txt.setTypeface(tf);
        txt.setText(message);

        currentDialog = dialog;
        return dialog;
    }

    /**
     * Two-button variant: each button closes the dialog and then runs its own callback, either of
     * which may be null; shouldDismiss works as in the one-button builder.
     */
    public static Dialog createDoubleVoucherDialog(Activity activity, String title,
                                                   String message, String okLbl,
                                                   String nokLbl, boolean success,
                                                   boolean shouldDismiss,
                                                   VoucherCallback okCallback,
                                                   VoucherCallback nokCallback) {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_voucher_double);

        dialog.setCancelable(shouldDismiss);

        //Set Custom Font
        String fontPath = "fonts/Montserrat_Regular.ttf";
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontPath);

        final Activity confirmActivity = activity;
        final VoucherCallback okC = okCallback;
        TextView txt = (TextView) dialog.findViewById(R.id.voucher_dialog_button_ok);
        txt.setText(okLbl);
        txt.setTypeface(tf);
        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is closed before the callback runs, so a callback that builds a new
                // voucher dialog only dismisses an already closed one.
                dialog.dismiss();
                if (okC != null) {
                    okC.onConfirm(confirmActivity);
                }
            }

        });

        final VoucherCallback nokC = nokCallback;
        txt = (TextView) dialog.findViewById(R.id.voucher_dialog_button_nok);
        txt.setText(nokLbl);
        txt.setTypeface(tf);
        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The negative button also calls onConfirm, because the interface has a single
                // method for both buttons.
                dialog.dismiss();
                if (nokC != null) {
                    nokC.onConfirm(confirmActivity);
                }
            }

        });

        txt = (TextView) dialog.findViewById(R.id.voucher_dialog_title);
        txt.setTypeface(tf);
        txt.setText(title);

        ImageView image = (ImageView) dialog.findViewById(R.id.voucher_dialog_pic);

        if (success) {
            image.setImageResource(R.drawable.success);
        } else {
            image.setImageResource(R.drawable.error);
        }


        txt = (TextView) dialog.findViewById(R.id.voucher_dialog_msg);
        txt.setTypeface(tf);
        txt.setText(message);

        currentDialog = dialog;
        return dialog;
    }

    /**
     * Single-method callback that receives the activity passed to the builder.
     */
    public interface VoucherCallback {
        void onConfirm(Activity activity);
    }
}
