package net.melvirix.android.jade.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class AdminUtils {

    /**
     * True when the app runs pinned or in kiosk (lock task) mode.
     */
    public static boolean isLockTaskModeEnabled(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        // getLockTaskModeState() came with API 23.
        return activityManager.isInLockTaskMode();
    }
}
