/*
 * Static accessors over the app's default SharedPreferences, each returning a fixed default when
 * its key is absent. getDeviceId is the only method that writes, storing a generated id the first
 * time it is asked for.
 */
package net.melvirix.android.jade.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Settings kept in the default shared preferences.
 */
public class PrefUtils {

    /**
     * The only key visible outside this class, so other code can read or set the same preference.
     */
    public static final String PREF_EXPERIENCES_SERVICE_URL = "experiences_service_url";
    private static final String PREF_EXPERIENCE_ID = "experience_id";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_TEST_MODE = "test_mode";
    private static final String PREF_SESSION_REPORTING = "session_reporting";

    private static final String DEFAULT_EXPERIENCES_SERVICE_URL = "https://cdn.example/api/experiences-service/";
    private static final String DEFAULT_EXPERIENCE_ID = "demo";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Base URL of the experiences service, ending with a slash.
     */
    public static String getExperiencesServiceUrl(Context context) {
        // A stored value is returned unchanged, so the trailing slash is guaranteed only for the
        // default.
        return getPreferences(context).getString(PREF_EXPERIENCES_SERVICE_URL, DEFAULT_EXPERIENCES_SERVICE_URL);
    }

    /**
     * The experience the launcher opens.
     */
    public static String getExperienceId(Context context) {
        return getPreferences(context).getString(PREF_EXPERIENCE_ID, DEFAULT_EXPERIENCE_ID);
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String deviceId = preferences.getString(PREF_DEVICE_ID, null);
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the next call reads this id back.
            preferences.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static boolean isTestModeEnabled(Context context) {
        // Test mode is off unless set.
        return getPreferences(context).getBoolean(PREF_TEST_MODE, false);
    }

    public static boolean isSessionReportingEnabled(Context context) {
        // Session reporting is on unless turned off.
        return getPreferences(context).getBoolean(PREF_SESSION_REPORTING, true);
    }
}
