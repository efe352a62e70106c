/*
 * Downloads every resource of pinned experiences to local files, one experience per handled
 * ACTION_DOWNLOAD intent. pinExperience and unpinExperience edit the downloads map kept by
 * DataProvider and send ACTION_DOWNLOAD. downloadPendingExperience then takes the first remaining
 * entry, fetches its Experience from the store, downloads each resource with up to three attempts
 * and records DOWNLOADED or FAILED. Progress goes out as a local broadcast and an ongoing
 * notification, and the end result becomes a notification tagged with the experience id. After
 * each experience the service sends itself another ACTION_DOWNLOAD while remaining downloads
 * exist, and it stops early when the current entry is unpinned mid-run.
 */
package net.melvirix.android.jade.service.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.IntentService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

public class DownloadService extends IntentService {
    // Log TAG
    private static final String TAG = DownloadService.class.getSimpleName();

    // Extra identifier for download progress
    public static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";

    // Actions
    private static final String ACTION_DATA_UPDATED = "action.DATA_UPDATED";
    private static final String ACTION_DOWNLOAD_PROGRESS = "action.DOWNLOAD_PROGRESS";
    private static final String ACTION_DOWNLOAD = "action.DOWNLOAD";

    // Notification identifiers
    private static final int NOTIFICATION_ID_DOWNLOAD_PROGRESS = 10;
    /**
     * Used with the experience id as tag, so each experience keeps its own completed or failed
     * notification, while the progress id above is shared by all experiences.
     */
    private static final int NOTIFICATION_ID_DOWNLOAD = 20;

    // Download configuration
    private static final int MAX_DOWNLOAD_FAILS = 3;
    /**
     * Passed as the wake lock timeout at the start of every run, so each acquire starts a fresh 30
     * minutes.
     */
    private static final long DOWNLOAD_MAX_DURATION = 30 * 60 * 1000L; // 30 minutes to try downloading everything

    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mDownloadProgressNotificationBuilder;
    /**
     * Id and name of the experience being downloaded, used as the title, tag and tap target of the
     * notifications.
     */
    private NotificationInfo mNotificationInfo;
    private PowerManager.WakeLock mWakeLock;

    private Store<Experience, BarCode> mExperienceStore;

    /**
     * Ion future of the latest resource request, set in downloadResource before it blocks on it.
     */
    private Future mCurrentDownload;
    /**
     * State of the experience handled by the current run; checkForAbortion and abortDownload read
     * mCurrentProgress.
     */
    private Experience mCurrentExperience;
    private DownloadProgress mCurrentProgress;

    public DownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Each intent acquires again; the one release in onDestroy frees the lock.
        mWakeLock.setReferenceCounted(false);
        mNotificationInfo = new NotificationInfo();
        mNotificationManager = NotificationManagerCompat.from(this);
        // Removes a progress notification left by an earlier instance; being ongoing, the user
        // cannot swipe it away.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);

        // Requires the application object to be a JADEApplication, otherwise the cast throws.
        mExperienceStore = ((JADEApplication) getApplicationContext()).getExperienceStore();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        mNotificationInfo.reset();
        // Release errors are only logged so that super.onDestroy still runs.
        try {
            mWakeLock.release();
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WakeLock", e);
        }
        super.onDestroy();
    }

    /**
     * Receivers register with this filter to hear broadcastDataUpdated; LocalBroadcastManager
     * keeps these broadcasts inside the app's process.
     */
    public static IntentFilter getDataUpdatedIntentFilter() {
        return new IntentFilter(ACTION_DATA_UPDATED);
    }

    public static IntentFilter getDownloadProgressIntentFilter() {
        return new IntentFilter(ACTION_DOWNLOAD_PROGRESS);
    }

    public static void broadcastDataUpdated(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DATA_UPDATED);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Carries the progress object under EXTRA_DOWNLOAD_PROGRESS for receivers registered with
     * getDownloadProgressIntentFilter.
     */
    public static void broadcastDownloadProgress(Context context, final DownloadProgress progress) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Any Throwable from startService is caught and logged, so a refused start leaves pending
     * downloads waiting for the next ACTION_DOWNLOAD.
     */
    public static void startDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);

        try {
            context.startService(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Error occurred starting experience download", t);
        }
    }

    /**
     * Keeps an existing DownloadProgress for the id, with its counts, and only sets it back to
     * PENDING; a kept nonzero downloadedFiles later means no cache clear and no forced redownload
     * of files already on disk.
     */
    public static void pinExperience(Context context, String experienceId) {
        Log.d(TAG, "pin experience: " + experienceId);
        DownloadProgress progress = DataProvider.getDownloads().get(experienceId);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        if (progress == null) {
            progress = new DownloadProgress(experienceId);
        }
        progress.state = DownloadProgress.State.PENDING;
        downloads.put(experienceId, progress);
        DataProvider.setDownloads(downloads);

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        try {
            context.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "Error starting service", t);
        }

        broadcastDataUpdated(context);
    }

    /**
     * Does nothing for an id that is not pinned. Removing the entry is what stops a running
     * download: checkForAbortion sees the id missing before the next attempt.
     */
    public static void unpinExperience(Context context, String experienceId) {
        Log.d(TAG, "unpin experience: " + experienceId);
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        if (downloads.containsKey(experienceId)) {
            downloads.remove(experienceId);
            DataProvider.setDownloads(downloads);
            // Cancels the completed or failed notification tagged with this experience id.
            NotificationManagerCompat.from(context).cancel(experienceId, NOTIFICATION_ID_DOWNLOAD);

            // Restarting service to stop downloading the current unpinned experience if so.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);

            try {
                context.startService(intent);
            } catch (Throwable t) {
                Log.w(TAG, "Error starting service", t);
            }

            broadcastDataUpdated(context);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only ACTION_DOWNLOAD does work; a null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                downloadPendingExperience();
            }
        }
    }

    /**
     * Handles at most one experience per call and returns true on every path; later experiences
     * are handled by the ACTION_DOWNLOAD it sends to itself at the end.
     */
    private boolean downloadPendingExperience() {
        mWakeLock.acquire(DOWNLOAD_MAX_DURATION);
        mNotificationInfo.reset();
        boolean success = true;
        ArrayList<DownloadProgress> pendingExperiences = DataProvider.getRemainingDownloads();

        if (pendingExperiences.size() == 0) {
            return true;
        }

        // Only the first remaining entry is handled in this run.
        mCurrentProgress = pendingExperiences.get(0);
        mCurrentExperience = null;
        boolean missing = false;

        try {
            java.util.concurrent.Future<Experience> experienceFuture = getExperience(mCurrentProgress._id);
            // wait for 30s at max
            mCurrentExperience = experienceFuture.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred retrieving experience data", e);
            // The Future wraps a store error in an ExecutionException, so getCause is the store's
            // own exception. Example: a FileNotFoundException from the fetch sets missing and the
            // experience is unpinned; a TimeoutException after 30 seconds has no such cause and
            // leads to FAILED.
            missing = e.getCause() instanceof FileNotFoundException;
        }

        // A network error or timeout keeps the experience pinned, as a failed download.
        if (mCurrentExperience == null && !missing) {
            mCurrentProgress.state = DownloadProgress.State.FAILED;
            DataProvider.updateDownload(mCurrentProgress);
            broadcastDownloadProgress(this, mCurrentProgress);
            // Another run is queued only while remaining downloads exist.
            if (DataProvider.getRemainingDownloads().size() > 0) {
                startDownload(this);
            }
            return true;
        }

        if (mCurrentExperience == null) {
            // experience is no longer available, remove it from pinned list
            unpinExperience(this, mCurrentProgress._id);
            return true;
        }

        Log.d(TAG, "start download experience: " + mCurrentExperience._id);

        mNotificationInfo.id = mCurrentExperience._id;
        mNotificationInfo.name = mCurrentExperience.name;

        // Clears this experience's previous result notification before the new attempt.
        mNotificationManager.cancel(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD);
        // Must be read before the counters are zeroed below. Zero means nothing was downloaded
        // before, so the Ion caches are cleared and downloadResource deletes existing files;
        // otherwise files already on disk are kept and only missing ones are fetched.
        boolean reset = mCurrentProgress.downloadedFiles == 0;

        if (reset) {
            // clear cache, this is a full redownload
            Ion.getDefault(this).getCache().clear();
            Ion.getDefault(this).getBitmapCache().clear();
        }

        // Counts restart at zero each run; files already on disk are counted again as
        // downloadResource returns them without a request.
        mCurrentProgress.downloadedFiles = 0;
        mCurrentProgress.totalFiles = 0;
        mCurrentProgress.state = DownloadProgress.State.PENDING;

        ArrayList<Resource> resources = new ArrayList<>();

        if (mCurrentExperience.resources != null) {
            resources.addAll(mCurrentExperience.resources.values());
        }

        // Example: an experience with 4 resources first reports 0/4 before the loop starts.
        mCurrentProgress.totalFiles = resources.size();

        ArrayList<Resource> failedResources = new ArrayList<>();

        notifyDownloadProgress(mCurrentProgress);
        // Catches an unpin that happened while the experience was being fetched.
        if (checkForAbortion()) {
            return abortDownload();
        }

        if (mCurrentExperience.resources != null) {
            Iterator<Resource> resourcesIterator = mCurrentExperience.resources.values().iterator();

            while (resourcesIterator.hasNext()) {
                Resource resource = resourcesIterator.next();
                String mediaUri = ResourceLoader.getBestAvailableResource(this, resource);

                File file = null;
                int failCount = 0;
                // Each resource gets up to MAX_DOWNLOAD_FAILS attempts, with an abort check before
                // each. Example: null, null, then a file leaves failCount at 3 and counts as
                // downloaded; three nulls add the resource to failedResources and the loop goes on
                // to the next resource.
                while (failCount < MAX_DOWNLOAD_FAILS) {
                    if (checkForAbortion()) {
                        return abortDownload();
                    }
                    failCount++;
                    file = downloadResource(mediaUri, null, reset);
                    if (file != null) {
                        break;
                    }
                }

                if (file != null) {
                    mCurrentProgress.downloadedFiles++;
                    notifyDownloadProgress(mCurrentProgress);
                } else {
                    // One failed resource marks the whole experience FAILED, though the remaining
                    // resources are still tried.
                    success = false;
                    failedResources.add(resource);
                }
            }
        }


        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);

        if (success) {
            mCurrentProgress.state = DownloadProgress.State.DOWNLOADED;
            DataProvider.updateDownload(mCurrentProgress);

            notifyDownloadProgress(mCurrentProgress);
            notifyDownloadCompleted();
        } else {
            mCurrentProgress.state = DownloadProgress.State.FAILED;
            DataProvider.updateDownload(mCurrentProgress);

            notifyDownloadProgress(mCurrentProgress);
            // The notification text gets the number of resources that failed after all their
            // attempts.
            notifyDownloadFailed(failedResources.size());
        }
        Log.d(TAG, "experience downloaded: " + mCurrentProgress._id);

        if (DataProvider.getRemainingDownloads().size() > 0) {
            Log.d(TAG, "restart service for pending downloads");
            startDownload(this);
        } else {
            notifyAllWorkFinished();
        }
        return true;
    }

    /**
     * Fetches from the shared store on the io scheduler; the caller blocks on the returned Future
     * with a 30-second limit.
     */
    private java.util.concurrent.Future<Experience> getExperience(String experienceId) {
        BarCode barCode = new BarCode("Experience", experienceId);
        return mExperienceStore.fetch(barCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toFuture();
    }

    /**
     * Returns the local file for mediaUri, downloading it first when absent, or null when there is
     * no file path for the uri or the download fails. The callback goes to Ion's progress; the
     * caller here passes null.
     */
    private File downloadResource(final String mediaUri, ProgressCallback callback, boolean forceRefresh) {
        final File resourceFile = ResourceLoader.getResourceFile(this, mediaUri);
        // forceRefresh deletes the stored copy so that it is downloaded again.
        if (forceRefresh && resourceFile != null) {
            try {
                resourceFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Error occurred deleting file", e);
            }
        }
        if (resourceFile != null && !resourceFile.exists()) {
            // The download is written to a separate cache file and renamed only after it
            // completes. A partly written file therefore never makes resourceFile.exists() true on a
            // later run.
            File cache = ResourceLoader.getResourceCacheFile(this, mediaUri);
            try {
                Builders.Any.B builder = Ion.with(this)
                        .load(mediaUri);
                builder = builder.progress(callback);

                Future<Response<File>> download = builder
                        .write(cache)
                        .withResponse();
                mCurrentDownload = download;

                // Blocks until Ion completes. A download error or an HTTP error yields null.
                Response<File> response = download.get();
                // All three must hold: the response counts as served, Ion produced a file, and the
                // rename to the final path succeeds; otherwise the cache file is deleted and null
                // counts as one failed attempt for the caller.
                if (ResourceLoader.isServed(response) && response.getResult() != null && response.getResult().renameTo(resourceFile)) {
                    return resourceFile;
                }
                Log.e(TAG, "Error occurred downloading file synchronously: " + mediaUri, response.getException());
                cache.delete();
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Error occurred downloading file synchronously", e);
                return null;
            }
        } else {
            // An existing file is returned without a request; a null resourceFile makes this
            // return null as well.
            return resourceFile;
        }
    }

    /**
     * True when the current entry is gone from the downloads map, which unpinExperience causes, or
     * when there is no current entry.
     */
    private boolean checkForAbortion() {
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        return mCurrentProgress != null ? !downloads.containsKey(mCurrentProgress._id) : true;
    }

    /**
     * CANCELLED is broadcast and notified but not written with updateDownload, as the entry is
     * already gone from the map; the next remaining experience is then queued as after a finished
     * one.
     */
    private boolean abortDownload() {
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PROGRESS);
        if (mCurrentExperience != null) {
            Log.d(TAG, "experience download aborted: " + mCurrentExperience._id);
        }
        mCurrentProgress.state = DownloadProgress.State.CANCELLED;
        notifyDownloadProgress(mCurrentProgress);

        if (DataProvider.getRemainingDownloads().size() > 0) {
            Log.d(TAG, "restart service for pending downloads");
            startDownload(this);
        } else {
            notifyAllWorkFinished();
        }
        return true;
    }

    /**
     * Base builder for every notification of the service, on the channel_download channel.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(this, "channel_download")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(Theme.getInstance().colorPrimary)
                .setLocalOnly(true);
    }

    /**
     * Ongoing and not auto-cancelled, so the progress notification stays until the service cancels
     * it; setOnlyAlertOnce keeps updates after the first silent.
     */
    private NotificationCompat.Builder createDownloadingProgressNotificationBuilder() {
        final NotificationCompat.Builder builder = createNotificationBuilder();
        builder.setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        return builder;
    }


    protected void notifyDownloadProgress(DownloadProgress progress) {
        // Example: 3 of 4 files gives 0.75 and 75%. With totalFiles 0 the ratio is 0f/0, which is
        // NaN, and Math.round gives 0, so an experience without resources shows 0%. The clamp
        // below keeps the value within 0 to 100.
        float completionRatio = (float) progress.downloadedFiles / progress.totalFiles;
        Log.d(TAG, "progress: " + completionRatio);
        broadcastDownloadProgress(this, progress);

        if (mDownloadProgressNotificationBuilder == null) {
            mDownloadProgressNotificationBuilder = createDownloadingProgressNotificationBuilder();
        }

        int progressPercentage = Math.round(completionRatio * 100.0f);
        progressPercentage = Math.min(100, Math.max(0, progressPercentage));
        mDownloadProgressNotificationBuilder.setContentTitle(mNotificationInfo.name);
        mDownloadProgressNotificationBuilder.setContentText(progressPercentage + "%");
        mDownloadProgressNotificationBuilder.setProgress(100, progressPercentage, false);

        String summary = getString(R.string.download_progress_notification_summary,
                progress.downloadedFiles, progress.totalFiles);
        mDownloadProgressNotificationBuilder.setSubText(summary);

        Notification notification = mDownloadProgressNotificationBuilder.build();
        // Set on the built notification so that tapping it opens the experience of this progress
        // entry.
        notification.contentIntent = getExperienceIntent(progress._id);

        // Uses the single shared id, so each call replaces the previous progress notification.
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_PROGRESS, notification);
    }


    private void notifyDownloadCompleted() {
        Log.d(TAG, "notifyDownloadCompleted");

        Notification notification = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_complete_notification_message))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id))
                .build();

        // Tagged with the experience id so that unpinExperience and the next run can cancel it.
        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, notification);
    }

    private void notifyDownloadFailed(int failures) {
        Log.d(TAG, "notifyDownloadFailed");

        Notification notification = createNotificationBuilder()
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(mNotificationInfo.name)
                .setContentText(getString(R.string.download_failed_notification_message, failures))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getExperienceIntent(mNotificationInfo.id))
                .build();

        mNotificationManager.notify(mNotificationInfo.id, NOTIFICATION_ID_DOWNLOAD, notification);
    }

    private void notifyAllWorkFinished() {
        Log.d(TAG, "notifyAllWorkFinished");
    }

    private PendingIntent getExperienceIntent (String experienceId) {
        Intent intent = ExperienceDetailsActivity.getLaunchIntent(this, experienceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // One request code per experience, so each notification keeps its own experience.
        return PendingIntent.getActivity(this, experienceId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static class NotificationInfo {

        public String id;

        public String name;

        public boolean hasError;

        public NotificationInfo() {
            reset();
        }

        /**
         * Called on creation, at the start of each run and in onDestroy; name keeps its value.
         */
        private void reset() {
            id = null;
            hasError = true;
        }
    }
}
