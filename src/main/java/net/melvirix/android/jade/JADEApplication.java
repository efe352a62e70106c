/*
 * Sets up app-wide state when the process starts. It prepares Paper storage, creates the download
 * notification channel, and keeps ResourceLoader.RESOURCE_BASE_URL in step with the experiences
 * service URL preference. It also builds a Store whose fetcher loads experiences over HTTP. The
 * preference listener re-derives the base URL each time the service URL key changes.
 * fetchExperience reads the preference afresh at every fetch instead of using that cached base.
 */
package net.melvirix.android.jade;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;
import com.nytimes.android.external.store3.base.impl.StoreBuilder;

import io.paperdb.Paper;
import io.reactivex.Single;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.util.PrefUtils;

public class JADEApplication extends Application {

    /**
     * Android keys channels by id, so creating the channel again on each start updates its name
     * instead of adding a second channel.
     */
    private static final String NOTIFICATION_CHANNEL_DOWNLOAD = "channel_download";

    /**
     * Assigned once in onCreate and null before it; read only through getExperienceStore.
     */
    private Store<Experience, BarCode> mExperienceStore;

    /**
     * Kept in a field: SharedPreferences holds its listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The constant is on the left, so a null key compares false instead of
                    // throwing.
                    if(PrefUtils.PREF_EXPERIENCES_SERVICE_URL.equals(key)) {
                        updateResourceBaseUrl();
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Before anything touches Paper: SessionProvider reads its book when its class loads.
        Paper.init(this);

        createNotificationChannel();

        // Sets the base URL once at start, because the listener fires only on later changes.
        updateResourceBaseUrl();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mPreferenceListener);

        // The BarCode key is the experience id. Single.fromCallable turns an IOException thrown by
        // the blocking fetch into an error emission.
        mExperienceStore = StoreBuilder.<Experience>barcode()
                .fetcher(barCode -> Single.fromCallable(() -> fetchExperience(barCode.getKey())))
                .open();
    }

    /**
     * Loads experiences by id (the BarCode key) from the experiences service.
     */
    public Store<Experience, BarCode> getExperienceStore() {
        return mExperienceStore;
    }

    private void updateResourceBaseUrl() {
        // The suffix is appended directly, so the preference value needs its trailing slash: a
        // service URL S gives S + "files/resources/".
        ResourceLoader.RESOURCE_BASE_URL = PrefUtils.getExperiencesServiceUrl(this) + "files/resources/";
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26; older versions skip this and use no
        // channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD,
                    getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Blocking; the store runs it on the thread its caller subscribes on.
     */
    private Experience fetchExperience(String experienceId) throws IOException {
        // Reads the preference on every call, so a changed service URL takes effect at the next
        // fetch.
        URL url = new URL(PrefUtils.getExperiencesServiceUrl(this) + "experiences/" + experienceId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int responseCode = connection.getResponseCode();
            // A 404 becomes FileNotFoundException, a subclass of IOException, so callers can tell
            // a missing experience apart from other failures.
            if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(url.toString());
            }
            if(responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            // try-with-resources closes the stream before the finally block disconnects.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return DataProvider.getGson().fromJson(reader, Experience.class);
            }
        } finally {
            // Runs on success and on every thrown status or parse error.
            connection.disconnect();
        }
    }
}
