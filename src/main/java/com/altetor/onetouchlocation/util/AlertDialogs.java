/*
 * Builds and immediately shows a platform AlertDialog from the caller's title, message, button
 * labels and listeners. Every method runs the same steps: set cancelability, attach the buttons,
 * set the text, create, then show. Any exception in those steps is printed and swallowed, so the
 * caller gets neither a dialog nor an error when showing fails.
 */
package com.altetor.onetouchlocation.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.altetor.onetouchlocation.R;

public class AlertDialogs {

    /**
     * Shows one positive button labelled buttonText; when onClickListener is null, the button
     * still dismisses the dialog.
     */
    public static void showCustomButtonAlert(Context context, String buttonText, String title, String message, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // With cancelable false, the back key does not dismiss the dialog, so a button press
            // is the only way to close it.
            builder.setCancelable(cancelable);

            builder.setPositiveButton(buttonText, onClickListener);

            builder.setTitle(title);
            builder.setMessage(message);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (
                Exception e
                )

        {
            e.printStackTrace();
        }
    }

    public static void showOkAlert(Context context, String title, String msg, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(cancelable);

            // The label comes from the app's string resources, so it follows the device locale.
            builder.setPositiveButton(context.getString(R.string.ok), onClickListener);

            builder.setTitle(title);
            builder.setMessage(msg);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive and negative buttons each get their own listener, and the caller supplies both
     * labels.
     */
    public static void showYesNoAlert(Context context, String title,
                                      String msg, boolean cancelable, String yesButtonText, String noButtonText,
                                      DialogInterface.OnClickListener positiveClickListener,
                                      DialogInterface.OnClickListener negativeClickListener
    ) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(cancelable);

            builder.setPositiveButton(yesButtonText, positiveClickListener);
            builder.setNegativeButton(noButtonText, negativeClickListener);

            builder.setTitle(title);
            builder.setMessage(msg);

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
