/*
 * Decides on each call whether to ask the user to rate the app, and if the prompt is due, shows a
 * three-button dialog. The state lives in the private "apprater" preferences: a launch counter,
 * the first-launch time in milliseconds and a dontshowagain flag. showRatePromptIfDue updates the
 * counter and the time through one editor and passes that same editor to showRateDialog, whose
 * button handlers write to it later and commit again. The prompt is due once the counter reaches
 * 10 and 10 days have passed since the recorded first launch.
 */
package com.altetor.onetouchlocation.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altetor.onetouchlocation.R;

public class AppRater {
  public static void showRatePromptIfDue(final Context context) {
    final SharedPreferences prefs = context.getSharedPreferences(
            "apprater", Context.MODE_PRIVATE);
    // Once the Rate or No button sets this flag, the prompt never appears again and the counter
    // stops growing.
    if (prefs.getBoolean("dontshowagain", false)) {
      return;
    }

    final SharedPreferences.Editor editor = prefs.edit();

    // Increment launch counter
    final long launch_count = prefs.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launch_count);

    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // Zero means no launch has been recorded yet, so this call's time starts the 10-day window.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    // Wait for at least 10 launches and 10 days before opening
    if (launch_count >= 10) {
      // 10 days is 864,000,000 ms, which fits in an int. A tenth call 3 days after the first
      // launch shows nothing; the first call after day 10 shows the dialog.
      if (System.currentTimeMillis() >= date_firstLaunch
              + (10 * 24 * 60 * 60 * 1000)) {
        showRateDialog(context, editor);
      }
    }

    // Commits the counter and the first-launch time; the dialog's handlers commit their own
    // changes when a button is clicked.
    editor.commit();
  }

  public static void showRateDialog(final Context context,
                                    final SharedPreferences.Editor editor) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(
            context);
    builder.setTitle(R.string.rate_header);
    builder.setMessage(R.string.rate_text);

    builder.setNeutralButton(R.string.rate_btn_later,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                LogUtils.logDebug("AppRater",
                        "User clicked: Remind me later");

                // Change dateFirstLaunch to 8 days ago, so the dialog is due again in 2 days
                long dateFirstLaunch = System
                        .currentTimeMillis();
                dateFirstLaunch -= (10 - 2)
                        * (24 * 60 * 60 * 1000L);

                // The launch counter is left as it is, so only the date test still holds back the
                // next prompt.
                editor.putLong("date_firstlaunch", dateFirstLaunch);
                editor.commit();
              }
            });

    builder.setPositiveButton(R.string.rate_btn_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        LogUtils.logDebug("AppRater", "User clicked: Rate");

        // Marks the prompt as finished before leaving the app, so it stays off even if no store
        // app can open the link.
        if (editor != null) {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }

        String rateAppURL = "market://details?id=com.altetor.onetouchlocation";
        try {
          context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse(rateAppURL)));
        } catch (ActivityNotFoundException e) {
          // no app store on the device
          LogUtils.logError("AppRater", "No app to rate with", e);
        }
      }
    });

    builder.setNegativeButton(R.string.rate_btn_no,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                LogUtils.logDebug("AppRater",
                        "User clicked: No, thanks");

                if (editor != null) {
                  editor.putBoolean("dontshowagain", true);
                  editor.commit();
                }
              }
            });

    // Canceling changes no preference, so the prompt returns on the next call while both
    // thresholds are still met.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(final DialogInterface dialog) {
        LogUtils.logDebug("AppRater",
                "User canceled dialog");
      }
    });

    final AlertDialog ratingDialog = builder.create();
    ratingDialog.setCanceledOnTouchOutside(true);
    ratingDialog.show();

  }
}
