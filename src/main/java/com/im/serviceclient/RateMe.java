/*
 * Decides on each call to Show whether to ask the user to rate the app, and if so shows a
 * three-button dialog that opens an installed store. All counters and timestamps live in the
 * private "rate_me" preferences file under the keys in PREF, so the decision carries across
 * launches. Show updates those values and commits the prompt time before ShowDialog runs. Each
 * button listener may write the opt-out flag and then calls Destroy, which drops the activity and
 * preferences, so the instance has nothing left to work with afterwards.
 */
package com.im.serviceclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class RateMe {

    /**
     * Keys in the preferences file. DONT_SHOW_AGAIN is set by the rate and decline buttons and
     * cleared in Show when the app version changes.
     */
    static class PREF {
        public static final String NAME = "rate_me";
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        public static final String VERSION_OF_LAST_PROMPT = "PREF_VERSION_OF_LAST_PROMPT";
    }

    /**
     * Supplies the package manager, the dialog context and the store intents; Destroy sets it to
     * null.
     */
    private Activity mActivity;
    private SharedPreferences mPreferences;

    private String mDialogTitle = "Love using Discover TV by Radio Times?";
    private String mDialogMessage = "Please rate us on Google Play";
    private String mPositiveBtn = "Rate us";
    private String mNeutralBtn = "Remind me later";
    private String mNegativeBtn = "No thanks";

    /**
     * The first prompt needs at least 14 counted launches and 7 days since the first counted
     * launch. Later prompts need both 14 launches and 30 days since the last prompt.
     */
    private int mMinLaunchesUntilInitialPrompt = 14;
    private int mMinDaysUntilInitialPrompt = 7;
    private int mMinLaunchesUntilNextPrompt = 14;
    private int mMinDaysUntilNextPrompt = 30;

    public RateMe(Activity activity) {
        super();
        mActivity = activity;
        // Private mode keeps the counters readable only by this app.
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);
    }

    private String getDialogTitle() { return mDialogTitle; }
    private String getDialogMessage() { return mDialogMessage; }
    private String getPositiveBtn() { return mPositiveBtn; }
    private String getNegativeBtn() { return mNegativeBtn; }
    private String getNeutralBtn() { return mNeutralBtn; }

    /**
     * Each call counts as one launch, so calling it more than once per app launch advances the
     * thresholds faster.
     */
    public void Show() {

        // Get version
        String version = "";
        // Any failure here is ignored and leaves version as the empty string.
        try{
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch(Exception e) { }

        SharedPreferences.Editor prefEditor = mPreferences.edit();

        // Read version from preferences
        String versionOfLastPrompt = mPreferences.getString(PREF.VERSION_OF_LAST_PROMPT, "0");

        // If current version different, reset values once, storing the version
        if(!versionOfLastPrompt.equalsIgnoreCase(version)) {
            // These writes are only queued in the editor, so the checks below still read the
            // stored values until a commit.
            prefEditor.putBoolean(PREF.DONT_SHOW_AGAIN, false);
            prefEditor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0); // Resets launch count since last prompt
            prefEditor.putString(PREF.VERSION_OF_LAST_PROMPT, version);
        }

        // A user who declined or rated is skipped. If the version just changed, this commit clears
        // the flag, so they become eligible again from the next call.
        if ( mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false) ) {
            prefEditor.commit();
        } else if (!isPlayStoreInstalled() && !isAmazonStoreInstalled()) {
            // Nothing is counted or committed on this path, so launches on a device without either
            // store never advance the thresholds.
            Log.d("DTV", "No Store installed on device.");
        } else {

            // Increment launch counter
            long current_time = System.currentTimeMillis();
            // Includes this call, so the very first counted call stores 1.
            int total_launch_count = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
            prefEditor.putInt(PREF.TOTAL_LAUNCH_COUNT, total_launch_count);

            // Get date of first launch
            long time_of_first_launch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
            // A stored 0 means no launch has been counted yet, so this call starts the
            // initial-days window.
            if (time_of_first_launch == 0) {
                time_of_first_launch = current_time;
                prefEditor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, time_of_first_launch);
            }

            // Read time of last prompt
            long time_of_last_prompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

            // Read launches since last prompt, counting from 0 again after a version change
            int launches_since_last_prompt = (versionOfLastPrompt.equalsIgnoreCase(version) ? mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) : 0) + 1;
            // For example, a stored 13 with an unchanged version becomes 14, which meets the
            // next-prompt minimum.
            prefEditor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launches_since_last_prompt);

            // Check if we have reached minimum qualifying launches and days
            if (total_launch_count >= mMinLaunchesUntilInitialPrompt) {
                // The 24L keeps the day-to-millisecond arithmetic in long. For example, 30 days is
                // 2,592,000,000 ms, which is beyond int range.
                if(current_time - time_of_first_launch >= mMinDaysUntilInitialPrompt * 24L * 60 * 60 * 1000) {

                    // Ensure the next prompts adhere to the minimums
                    if (time_of_last_prompt == 0 ||
                            ( launches_since_last_prompt >= mMinLaunchesUntilNextPrompt &&
                                    (current_time - time_of_last_prompt) >= mMinDaysUntilNextPrompt * 24L * 60 * 60 * 1000 )) {

                        // Record it was shown
                        prefEditor.putLong(PREF.TIME_OF_LAST_PROMPT, current_time);
                        // Reached on the first prompt ever (stored time 0) or when both
                        // since-last-prompt minimums pass. Resetting the counter and stamping the
                        // time and version makes the next prompt measure from now.
                        prefEditor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
                        prefEditor.putString(PREF.VERSION_OF_LAST_PROMPT, version);
                        // Committed before the dialog, so the prompt counts as shown even if the
                        // user ignores or cancels it.
                        prefEditor.commit();

                        // Show
                        ShowDialog();

                    } else {
                        // The paths that don't prompt still commit, so the incremented counters
                        // and first-launch time persist.
                        prefEditor.commit();
                    }

                } else {
                    prefEditor.commit();
                }
            } else {
                prefEditor.commit();
            }

        }

    }

    /**
     * The dialog is cancellable, and cancelling fires none of the listeners. It then acts like the
     * neutral button, except that Destroy is not called.
     */
    private void ShowDialog() {

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mActivity);
        dlgAlert.setMessage(getDialogMessage());
        dlgAlert.setTitle(getDialogTitle());
        dlgAlert.setCancelable(true);

        dlgAlert.setPositiveButton(getPositiveBtn(), new OnClickPositive());
        dlgAlert.setNegativeButton(getNegativeBtn(), new OnClickNegative());
        dlgAlert.setNeutralButton(getNeutralBtn(), new OnClickNeutral());
        dlgAlert.create().show();

    }

    /**
     * Leaves preferences untouched, so the next prompt waits for the since-last-prompt minimums
     * that Show already recorded.
     */
    private class OnClickNeutral implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Destroy();
        }
    }

    /**
     * Sets the opt-out flag, so Show skips the prompt until the app version changes.
     */
    private class OnClickNegative implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mPreferences != null) {
                SharedPreferences.Editor prefEditor = mPreferences.edit();
                prefEditor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
                prefEditor.commit();
            }
            Destroy();
        }
    }

    /**
     * Writes the opt-out flag before opening a store, so a failed launch still stops further
     * prompts for this version. The Play Store is preferred when both stores are present. A failed
     * launch shows a toast instead of throwing.
     */
    private class OnClickPositive implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
            prefEditor.commit();

            if(isPlayStoreInstalled()) {
                try {
                    String url = "market://details?id=com.im.discovertv";
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
                }
            } else if (isAmazonStoreInstalled()) {
                try {
                    String url = "amzn://apps/android?p=com.im.discovertv";
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, "Could not launch Amazon Store!", Toast.LENGTH_SHORT).show();
                }
            }
            Destroy();
        }

    }

    /**
     * After this, Show and the store checks have no activity to call getPackageManager on.
     */
    private void Destroy() {
        mActivity = null;
        mPreferences = null;
    }

    /**
     * Tests for the store by looking up its package. NameNotFoundException means it is absent.
     */
    private Boolean isPlayStoreInstalled() {
        PackageManager pm = mActivity.getPackageManager();
        Boolean app_installed;
        try {
            pm.getApplicationInfo("com.android.vending", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same lookup as isPlayStoreInstalled, for the second store's package.
     */
    private Boolean isAmazonStoreInstalled() {
        PackageManager pm = mActivity.getPackageManager();
        Boolean app_installed;
        try {
            pm.getApplicationInfo("com.android.venezia", 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
