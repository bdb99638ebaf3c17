/*
 * Runs on the main thread after a successful reset and shows that user settings were reset to
 * defaults, using the application as context. Any exception from showing the message is printed
 * and dropped.
 */
package com.altetor.onetouchlocation;

import com.altetor.onetouchlocation.util.DialogUtil;

class ResetToastRunnable implements Runnable {
    final ResetCallback callback;

    ResetToastRunnable(ResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            DialogUtil.showMessage(callback.manager, callback.manager.getString(R.string.usersettings_have_been_reset_to_factory_defaults));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
