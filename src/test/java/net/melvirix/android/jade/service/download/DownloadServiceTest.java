/*
 * Runs DownloadService against the local stub server, starting it with the intent that the
 * launcher's download switch sends. Progress broadcasts are collected in order. The tests wait on
 * the last broadcast state, the stored DownloadProgress for the experience, the request log or the
 * posted notifications. Cases cover a full download, files the server lacks, unpinning
 * mid-download, an unreachable service, one result notification per experience and the wake lock
 * after the service stops.
 */
package net.melvirix.android.jade.service.download;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.*;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.download.DownloadProgress.State;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends ExperienceServiceTest {
    /**
     * Filled by the receiver registered in listen and read by last; the synchronized list guards
     * each add and get.
     */
    private final List<DownloadProgress> broadcasts = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<DownloadService> service;

    @Before
    public void listen() {
        // A fresh download map and request log keep one test's pins and request counts out of the
        // next.
        DataProvider.setDownloads(new LinkedHashMap<>());
        synchronized (sRequests) {
            sRequests.clear();
        }
        // Android lists an app's own running services; Ion loads nothing for a service it does not see.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), DownloadService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Collects each DownloadProgress extra that the service broadcasts locally.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add((DownloadProgress) intent.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_PROGRESS));
            }
        }, DownloadService.getDownloadProgressIntentFilter());
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        DataProvider.setDownloads(new LinkedHashMap<>());
    }

    /** Pins with the launcher's switch and runs the service with the intent that sends. */
    private ExperienceDetailsActivity pinAndRun() {
        ExperienceDetailsActivity launcher = launch();
        ((CompoundButton) launcher.findViewById(R.id.switch_download)).setChecked(true);
        // Checking the switch starts the service, but Robolectric only records the intent, so the
        // test takes it and runs the service itself.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(State.PENDING, DataProvider.getDownloads().get("demo").state);
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return launcher;
    }

    private static long requests(String path) {
        synchronized (sRequests) {
            // Counts exact path matches; locked because server threads append to the log.
            return sRequests.stream().filter(path::equals).count();
        }
    }

    private State last() {
        // null before the first broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).state;
    }

    @Test
    public void pinningDownloadsEveryResource() throws Exception {
        pinAndRun();
        File folder = ResourceLoader.getResourceFolder(app());
        List<Resource> resources = new ArrayList<>(DataProvider.getCurrentExperience().resources.values());
        // Waits for both the DOWNLOADED broadcast and every resource's chosen file on disk.
        waitUntil(() -> last() == State.DOWNLOADED
                && resources.stream().allMatch(r -> new File(folder, r.getBestAvailableFile().file).isFile()));

        DownloadProgress stored = DataProvider.getDownloads().get("demo");
        assertEquals(State.DOWNLOADED, stored.state);
        // One file per resource: the total and downloaded counts both equal the resource count.
        assertEquals(resources.size(), stored.totalFiles);
        assertEquals(resources.size(), stored.downloadedFiles);
        for (Resource resource : resources) {
            String name = resource.getBestAvailableFile().file;
            // The file name is the failure message.
            assertArrayEquals(name, Files.readAllBytes(new File(SERVICE_ROOT, "files/resources/" + name).toPath()),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
    }

    @Test
    public void resourcesTheServiceLacksEndFailed() {
        // Points resource downloads at a path the stub does not serve, so every file request gets
        // 404.
        ResourceLoader.RESOURCE_BASE_URL = serviceUrl() + "missing/";
        pinAndRun();
        waitUntil(() -> last() == State.FAILED || last() == State.DOWNLOADED);

        assertEquals(State.FAILED, DataProvider.getDownloads().get("demo").state);
        assertEquals(0, DataProvider.getDownloads().get("demo").downloadedFiles);
        // tone.wav is asked for three times before the download gives up.
        assertEquals(3, requests("/missing/tone.wav"));
    }

    @Test
    public void unpinningDuringTheDownloadCancelsIt() throws InterruptedException {
        ExperienceDetailsActivity launcher = pinAndRun();
        // The service's own fetch of the experience is answered on the main looper, which does not
        // run until the experience is unpinned.
        long end = System.currentTimeMillis() + 15000;
        // Plain sleeping keeps the main looper still; the second /experiences/demo request is the
        // service's, after the launcher's own.
        while (requests("/experiences/demo") < 2) {
            assertTrue("no fetch by the service", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        ((CompoundButton) launcher.findViewById(R.id.switch_download)).setChecked(false);
        waitUntil(() -> last() == State.CANCELLED);

        assertFalse(DataProvider.getDownloads().containsKey("demo"));
        // No resource was fetched before the cancel.
        assertEquals(0, requests("/files/resources/tone.wav"));
    }

    @Test
    public void aNetworkErrorKeepsTheExperiencePinnedAsFailed() throws Exception {
        ExperienceDetailsActivity launcher = launch();
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set after launch, so the launcher loads from the stub and only the service tries the
        // closed port.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("experiences_service_url", "http://127.0.0.1:" + closedPort + "/").commit();
        ((CompoundButton) launcher.findViewById(R.id.switch_download)).setChecked(true);
        service = Robolectric.buildService(DownloadService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
        // Waiting for either outcome makes a dropped pin fail the assertion below instead of
        // timing out.
        waitUntil(() -> DataProvider.getDownloads().get("demo") == null
                || DataProvider.getDownloads().get("demo").state == State.FAILED);

        assertEquals(State.FAILED, DataProvider.getDownloads().get("demo").state);
    }

    @Test
    public void eachResultNotificationOpensItsOwnExperience() throws Exception {
        File second = new File(SERVICE_ROOT, "experiences/second");
        // A second stub experience with only an id and a name, removed again in the finally block.
        Files.write(second.toPath(), "{\"_id\": \"second\", \"name\": \"Second\"}".getBytes(StandardCharsets.UTF_8));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            pinAndRun();
            // Result notifications are tagged with the experience id and use id 20.
            waitUntil(() -> shadowOf(manager).getNotification("demo", 20) != null);
            DownloadService.pinExperience(app(), "second");
            // The same service gets a second start command, with start id 2.
            service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
            waitUntil(() -> shadowOf(manager).getNotification("second", 20) != null);
        } finally {
            second.delete();
        }

        for (String id : Arrays.asList("demo", "second")) {
            Intent opens = shadowOf(shadowOf(manager).getNotification(id, 20).contentIntent).getSavedIntent();
            // Each notification's content intent carries its own experience id.
            assertEquals(id, opens.getStringExtra("experience"));
        }
    }

    @Test
    public void theWakeLockIsFreedWhenTheServiceStops() {
        // Two download start commands, and the intent carries no experience extra.
        Intent download = new Intent(app(), DownloadService.class).setAction("action.DOWNLOAD");
        service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).startCommand(0, 2);
        // Waits until the service stops itself with the latest start id.
        waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 2);
        service.destroy();
        service = null;

        // After destroy, the newest wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
