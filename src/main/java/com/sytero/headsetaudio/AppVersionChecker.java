/*
 * Classifies each start as a fresh install, an upgrade or an unchanged version by comparing the
 * package versionCode with the code stored in preferences. It then stores the current code so the
 * next start compares against it.
 */
package com.sytero.headsetaudio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppVersionChecker {
    Activity activity;

    // 0 = fresh install, 1 = upgrade, 2 = same version
    public int compareVersion(int currentVersion, int storedVersion) {
        // Any stored code not below the current one keeps 2, including a downgrade; e.g. stored 5
        // with current 7 gives 1, stored 7 with current 5 gives 2.
        int result = 2;

        if (storedVersion == -1) {
            result = 0;

        }
        else if (storedVersion < currentVersion) {
            result = 1;
        }

        return result;
    }

    public int checkVersionChange(Context context, SharedPreferences prefs) {
        int result = 0;

        try {
            // The context must be an Activity; a failed cast is not caught here.
            activity = (Activity)context;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int storedVersion = prefs.getInt("PHTL.BAM.VERSION", -1);
            int currentVersion = packageInfo.versionCode;

            result = compareVersion(currentVersion, storedVersion);

            //update the current version in the shared prefs
            prefs.edit().putInt("PHTL.BAM.VERSION", currentVersion).apply();

        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("TripAssist", "Unable to determine current app version from package manager. Defensively assuming normal app start.");
        }

        // If the package lookup fails, result stays 0 and no version is stored.
        return result;
    }
}
