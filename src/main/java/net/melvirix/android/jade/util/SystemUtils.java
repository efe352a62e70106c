/*
 * Asks the system activity service whether the device counts as a low-RAM device, for callers
 * holding any Context.
 */
package net.melvirix.android.jade.util;

import android.app.ActivityManager;
import android.content.Context;

public class SystemUtils {

    public static boolean isLowRamDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }
}
