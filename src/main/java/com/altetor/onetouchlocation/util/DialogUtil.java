/*
 * Every alert method forwards to AlertDialogs.showOkAlert with true as the fourth argument, and
 * either null or the caller's listener as the last. showAlert, showInfo, showInfoDialog and
 * showMessageDialog without a listener make the same call, as do showMessage and showToast, which
 * both show a short toast. dpToPx turns density-independent pixels into pixels for the context's
 * display.
 */
package com.altetor.onetouchlocation.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Short messages for the user. The dialogs are the OK alert of AlertDialogs; the messages are
 * toasts, because some callers only have the application context, where a dialog can't show.
 */
public class DialogUtil {

    public static void showAlert(Context context, String title, String message) {
        AlertDialogs.showOkAlert(context, title, message, true, null);
    }

    /**
     * The listener goes straight to showOkAlert, which decides when it runs.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialogs.showOkAlert(context, title, message, true, onClickListener);
    }

    public static void showInfo(Context context, String title, String message) {
        AlertDialogs.showOkAlert(context, title, message, true, null);
    }

    public static void showInfoDialog(Context context, String title, String message) {
        AlertDialogs.showOkAlert(context, title, message, true, null);
    }

    public static void showInfoDialogWithAction(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialogs.showOkAlert(context, title, message, true, onClickListener);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        AlertDialogs.showOkAlert(context, title, message, true, null);
    }

    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialogs.showOkAlert(context, title, message, true, onClickListener);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * applyDimension multiplies by the display density and returns a float, which Math.round takes
     * to the nearest pixel: 3 dp at density 1.5 gives 4.5, so 5 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
