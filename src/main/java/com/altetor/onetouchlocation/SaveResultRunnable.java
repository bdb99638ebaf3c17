/*
 * Main-thread half of a settings upload: turns the success flag from SaveRunnable into a message.
 * Only for non-silent saves does it dismiss the progress dialog and show the message. On failure,
 * the text includes the last error log entry for the group and service when both ids are given.
 * Finally, the listener gets onResult with a null message and the flag, so failures arrive as
 * false, not through onError.
 */
package com.altetor.onetouchlocation;

import com.altetor.onetouchlocation.util.DialogUtil;
import com.altetor.onetouchlocation.util.ErrorReporter;

class SaveResultRunnable implements Runnable {
    final SaveRunnable saveRunnable;
    final boolean success;

    SaveResultRunnable(SaveRunnable saveRunnable, boolean success) {
        this.saveRunnable = saveRunnable;
        this.success = success;
    }

    @Override
    public void run() {
        String message = "";
        if (success) {
            message = saveRunnable.manager.getString(R.string.settings_saved);
        } else {
            String errorText = "";
            // Silent saves and saves without both ids get an empty error text in the message.
            if (!saveRunnable.silent && saveRunnable.accessGroupId != null && saveRunnable.serviceId != null) {
                ErrorReporter.ServiceLogEntry log = ErrorReporter.getInstance().getLastLogEntry(saveRunnable.accessGroupId, saveRunnable.serviceId, true);
                if (log != null) {
                    errorText = log.message;
                }
            }
            message = saveRunnable.manager.getString(R.string.error_saving_user_data, errorText);
        }

        if (!saveRunnable.silent) {
            // dialog is non-null exactly when the save is not silent, as created in
            // updateServerUserSettings.
            saveRunnable.dialog.dismiss();
            DialogUtil.showMessage(saveRunnable.manager.getApplicationContext(), message);
        }

        if (saveRunnable.listener != null) {
            saveRunnable.listener.onResult(null, success);
        }
    }
}
