/*
 * Checks whether this app's own process is currently in the foreground.
 */
package com.dalvivo.actibook.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtil {

    /**
     * 自アプリのプロセスがフォアグラウンドで動作しているかを返す
     */
    public static boolean isAppOnForeground(Context context) {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return ret;
        }

        // A match needs the process name equal to the package name and IMPORTANCE_FOREGROUND; a
        // process named otherwise, such as one with a suffix after the package name, does not
        // count.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(context.getPackageName()) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                ret = true;
                // The first match ends the search.
                break;
            }
        }

        return ret;
    }
}
