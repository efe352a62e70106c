/*
 * Keeps one process-wide Session in a static field, persists it with Paper under one book and key,
 * and sends its events to Firestore through FirestoreUtil. initSession builds a fresh session from
 * the experience, preferences and device build data and saves it; the class initializer reads back
 * any saved session, so a restarted process resumes it. The event and update methods first check
 * isSessionAlive, so reporting stops once the report flag is off or an end time is set, and most
 * of them log exceptions instead of throwing. endSession stamps the end time, saves, emits the end
 * event and adopts the Session returned by updateSession.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melvirix.android.jade.firebase.FirestoreUtil;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.PrefUtils;

public class SessionProvider {

    public static final String TAG = SessionProvider.class.getSimpleName();

    /**
     * Both constants are the same string but play different roles: one names the Paper book, the
     * other the key the Session is stored under inside it.
     */
    private static final String SESSION_BOOK = "session";
    private static final String SESSION_DATA = "session";

    /**
     * Minimum gap between two location events, in milliseconds.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 60 * 1000;

    /**
     * Read from storage when the class is first used, and null when nothing is saved; loadSession
     * itself also assigns instance and resets lastLocationReport.
     */
    private static Session instance = loadSession();
    /**
     * Time of the last location event in milliseconds; zero means none yet, so the next location
     * is reported at once.
     */
    private static long lastLocationReport;

    public static Session getInstance() {
        return instance;
    }

    /**
     * Replaces any current session without ending it and saves the new one. The test and report
     * flags are read from preferences only here, and the build name stays null when the package
     * lookup fails.
     */
    public static void initSession(Context context, Experience experience, ArrayList tos) {
        instance = new Session();
        lastLocationReport = 0;
        instance.id = FirestoreUtil.createSessionId();
        instance.siteId = experience.siteId;
        instance.experienceId = experience._id;
        instance.deviceId = PrefUtils.getDeviceId(context);
        instance.locale = Locale.getDefault().getLanguage();
        instance.test = PrefUtils.isTestModeEnabled(context);
        instance.report = PrefUtils.isSessionReportingEnabled(context);
        instance.tos = tos;
        instance.applicationPackage = context.getPackageName();
        Session.MetaData metaData = new Session.MetaData();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            metaData.build = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error getting package info", e);
        }
        metaData.manufacturer = Build.MANUFACTURER;
        metaData.deviceBrand = Build.BRAND;
        metaData.deviceModel = Build.MODEL;
        metaData.deviceBoard = Build.BOARD;
        metaData.systemVersion = String.valueOf(Build.VERSION.SDK_INT);
        metaData.memory = Runtime.getRuntime().maxMemory();
        metaData.locked = AdminUtils.isLockTaskModeEnabled(context);
        instance.metadata = metaData;
        saveSession();
    }

    /**
     * Clears the session in memory and on disk, so a restart begins without a session; no end
     * event is sent.
     */
    public static void resetSession() {
        instance = null;
        lastLocationReport = 0;
        try {
            Paper.book(SESSION_BOOK).destroy();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting session", e);
        }
    }

    public static boolean isSessionEnded() {
        return (instance != null && instance.endTime != null);
    }

    /**
     * A session must exist, have reporting on and not have ended; every report method depends on
     * this.
     */
    public static boolean isSessionAlive() {
        return (instance != null && instance.report && instance.endTime == null);
    }

    /**
     * Acts once per session, because the end time set here fails the check on later calls. The end
     * time is saved locally before the network calls, so it is kept if they throw.
     */
    public static void endSession() {
        try {
            if (instance != null && instance.endTime == null) {
                instance.endTime = new Date();
                saveSession();
                FirestoreUtil.saveSessionEndedEvent(instance.id);

                instance = FirestoreUtil.updateSession(instance);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error ending session", e);
        }
    }

    /**
     * On a read failure the book is destroyed so the same bad data is not read again, and null is
     * returned.
     */
    public static Session loadSession() {
        instance = null;
        lastLocationReport = 0;
        try {
            instance = Paper.book(SESSION_BOOK).read(SESSION_DATA);
        } catch (Exception e) {
            Log.e(TAG, "Error reading session data", e);
            Paper.book(SESSION_BOOK).destroy();
        }
        return instance;
    }
    
    /**
     * Sends the whole session through updateSession and adopts the returned Session; nothing is
     * saved locally here.
     */
    public static void reportSession() {
        if (!isSessionAlive()) return;

        instance = FirestoreUtil.updateSession(instance);
    }

    /**
     * The session's location always takes the newest value, but an event goes out only when more
     * than LOCATION_UPDATE_INTERVAL has passed. Example: after an event at time T, a location at
     * T+30000 is not sent and one at T+61000 is, which restarts the window.
     */
    public static void updateLocation(Location location) {
        if (!isSessionAlive() || location == null) return;
        instance.location = new net.melvirix.android.jade.models.Location(location);
        long now = System.currentTimeMillis();
        // Location events are reported at most once per interval
        if (now > lastLocationReport + LOCATION_UPDATE_INTERVAL) {
            lastLocationReport = now;
            try {
                FirestoreUtil.saveLocationUpdatedEvent(instance.id, instance.location.latitude, instance.location.longitude);
            } catch (Exception e) {
                Log.e(TAG, "Error reporting session event", e);
            }
        }
    }

    /**
     * Only switches test mode on: a session already in test mode, or a preference still off, is
     * left as it is; otherwise the change is saved and the session reported.
     */
    public static void updateTestMode(Context context) {
        try {
            if (!isSessionAlive() || instance.test) return;
            if (PrefUtils.isTestModeEnabled(context)) {
                instance.test = true;
                saveSession();
                reportSession();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating test mode", e);
        }
    }

    /**
     * With report off, isSessionAlive turns false and every later event is skipped; saving keeps
     * this when the stored session is reloaded.
     */
    public static void disableReport() {
        try {
            if (!isSessionAlive()) return;
            instance.report = false;
            saveSession();
        } catch (Exception e) {
            Log.e(TAG, "Error disabling report", e);
        }
    }

    /**
     * The score is kept in memory and sent as an event but not written to storage here.
     */
    public static void updateScore(int score, int maxScore) {
        try {
            if (!isSessionAlive()) return;
            instance.score = score;
            instance.maxScore = maxScore;
            FirestoreUtil.saveScoreUpdatedEvent(instance.id, instance.score, instance.maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportExceptionEvent(String description, Throwable throwable, boolean fatal) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveExceptionEvent(instance.id, description, throwable, fatal);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    /**
     * Also records the track id on the in-memory session before sending the event.
     */
    public static void reportTrackLoadedEvent(Track track) {
        try {
            if (!isSessionAlive()) return;
            instance.trackId = track._id;
            FirestoreUtil.saveTrackLoadedEvent(instance.id, track._id, track.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportScenarioStartedEvent(Scenario scenario) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveScenarioStartedEvent(instance.id, scenario._id, scenario.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportScenarioEndedEvent(Scenario scenario) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveScenarioEndedEvent(instance.id, scenario._id, scenario.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportPointCheckedEvent(String pointId, String pointName) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.savePointCheckedEvent(instance.id, pointId, pointName);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    /**
     * Passes the module's id and scores to the String overload, which repeats the alive check.
     */
    public static void reportModuleScoreEvent(net.melvirix.android.jade.models.modules.Module module) {
        try {
            if (!isSessionAlive()) return;
            reportModuleScoreEvent(module._id, module.score, module.maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTrackScoreEvent(String trackId, int score, int maxScore) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveTrackScoreEvent(instance.id, trackId, score, maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportModuleScoreEvent(String moduleId, int score, int maxScore) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveModuleScoreEvent(instance.id, moduleId, score, maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportPictureEvent(String picture) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.savePictureEvent(instance.id, picture);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportEventTriggeredEvent(String eventId, String eventName) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveEventTriggeredEvent(instance.id, eventId, eventName);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTimerStartedEvent(String timerId, String timerName) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveTimerStartedEvent(instance.id, timerId, timerName);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTimerEndedEvent(String timerId, String timerName) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveTimerEndedEvent(instance.id, timerId, timerName);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportAutomatonLog(String automatonId, String automatonName, String log) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveAutomatonLog(instance.id, automatonId, automatonName, log);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    /**
     * On a write failure the whole book is destroyed, so a later loadSession finds no session
     * rather than an older record.
     */
    public static void saveSession() {
        try {
            Paper.book(SESSION_BOOK).write(SESSION_DATA, instance);
        } catch (Exception e) {
            Log.e(TAG, "Error writing session data", e);
            Paper.book(SESSION_BOOK).destroy();
        }
    }

    /**
     * A failure is also sent as a non-fatal exception event, which passes through the same alive
     * check.
     */
    public static void reportPicture(String url) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.savePicture(instance.id, url);
        } catch (Exception e) {
            Log.w(TAG, "Error reporting picture", e);
            reportExceptionEvent("Error reporting picture: " + e.getMessage(), e, false);
        }
    }

    /**
     * Failures here are only logged, unlike reportPicture, which also raises an exception event.
     */
    public static void reportRating(Rating rating) {
        try {
            if (!isSessionAlive()) return;
            FirestoreUtil.saveRating(instance.id, rating);
        } catch (Exception e) {
            Log.w(TAG, "Error reporting rating", e);
        }
    }
}
