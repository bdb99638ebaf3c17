/*
 * Runs on the UI thread with the outcome of the server save started by SaveSettingsRunnable. On
 * success it makes group 0's pending new password its current password, clears the pending one and
 * stores the settings. For non-silent saves it then dismisses the progress dialog and shows a
 * saved or error toast.
 */
package com.altetor.onetouchlocation.activity;

import android.widget.Toast;

import com.altetor.onetouchlocation.OTLManager;
import com.altetor.onetouchlocation.R;

class SaveResultRunnable implements Runnable {

    final boolean saved;
    final SaveSettingsRunnable settingsRunnable;

    SaveResultRunnable(SaveSettingsRunnable settingsRunnable, boolean saved) {
        this.settingsRunnable = settingsRunnable;
        this.saved = saved;
    }

    @Override
    public void run() {
        String message = saved ? settingsRunnable.activity.getString(R.string.settings_saved) : settingsRunnable.activity.getString(R.string.error_saving_user_data, "");

        // Once the server has accepted the entered password, it becomes the password of group 0,
        // which the tracking link carries.
        if (saved) {
            OTLManager.AccessGroupSettings settings = OTLManager.getInstance().getAccessGroupSettings(0);
            // A null pending password means no new password was entered, so the stored one stays
            // as it is.
            if (settings.getPasswordNew() != null) {
                settings.setPassword(settings.getPasswordNew());
                settings.setPasswordNew(null);
                OTLManager.getInstance().updateUserSettingsForAccessGroup(settings);
            }
        }

        if (!settingsRunnable.silent) {
            settingsRunnable.progressDialog.dismiss();
            Toast.makeText(settingsRunnable.activity, message, Toast.LENGTH_LONG).show();
        }
    }

}
