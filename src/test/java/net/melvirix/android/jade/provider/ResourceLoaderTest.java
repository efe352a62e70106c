/*
 * Tests ResourceLoader against the local stub server: choosing a resource file for the device,
 * downloading into the app's resource folder, loading pictures into a view and decoding bitmaps.
 * Each download test first deletes its local copy so that the network is used, then compares the
 * result with the stub file's bytes. Asynchronous results are awaited with waitUntil, which keeps
 * the main looper running so callbacks posted there can complete the futures.
 */
package net.melvirix.android.jade.provider;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.ResourceFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest extends ExperienceServiceTest {

    /**
     * Resource addresses on the stub server, all under files/resources/.
     */
    private static String url(String name) {
        return serviceUrl() + "files/resources/" + name;
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(SERVICE_ROOT, "files/resources/" + name).toPath());
    }

    /**
     * Where the downloaded copy of a resource is kept on the device.
     */
    private static File local(String name) {
        return new File(ResourceLoader.getResourceFolder(app()), name);
    }

    /** Whether a download of the name left its cache file behind. */
    private static boolean cacheLeft(String name) {
        // Drops the extension, so for "nothing_here.wav" any cache file whose name ends in
        // "nothing_here" counts.
        String base = name.substring(0, name.lastIndexOf('.'));
        return Arrays.stream(app().getCacheDir().listFiles()).anyMatch(f -> f.getName().endsWith(base));
    }

    private static <T> T await(java.util.concurrent.Future<T> future) throws Exception {
        waitUntil(future::isDone);
        return future.get();
    }

    /** The blocking download runs on a worker thread while the main looper keeps running. */
    private static File downloadSync(String url) throws Exception {
        // supplyAsync runs the blocking call on the common pool, leaving the test thread free to
        // run the looper.
        return await(CompletableFuture.supplyAsync(() -> ResourceLoader.downloadFileSync(app(), url)));
    }

    @Test
    public void bestFileOrLowestOnALowRamDevice() {
        Resource resource = new Resource();
        resource.files = new ArrayList<>();
        // A resource with no files has no address.
        assertNull(ResourceLoader.getBestAvailableResource(app(), resource));
        for (String name : new String[] {"low.png", "mid.png", "high.png"}) {
            ResourceFile file = new ResourceFile();
            file.file = name;
            resource.files.add(file);
        }
        // Files are listed low, mid, high; a normal device gets high.png and a low-RAM device gets
        // low.png.
        assertEquals(url("high.png"), ResourceLoader.getBestAvailableResource(app(), resource));
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        assertEquals(url("low.png"), ResourceLoader.getBestAvailableResource(app(), resource));
    }

    @Test
    public void downloadFileSyncKeepsTheFileInTheResourceFolder() throws Exception {
        local("picture_red.png").delete();
        assertEquals(local("picture_red.png"), downloadSync(url("picture_red.png")));
        assertArrayEquals(served("picture_red.png"), Files.readAllBytes(local("picture_red.png").toPath()));
        int requests = sRequests.size();
        assertEquals(local("picture_red.png"), downloadSync(url("picture_red.png")));
        // An unchanged request count shows that a local copy already present is returned without
        // fetching it again.
        assertEquals(requests, sRequests.size());

        // A 404 gives null and leaves no file behind.
        assertNull(downloadSync(url("nothing_here.png")));
        assertFalse(local("nothing_here.png").exists());
    }

    @Test
    public void downloadFileCompletesWithTheFileOrTheError() throws Exception {
        local("tone.wav").delete();
        assertArrayEquals(served("tone.wav"),
                Files.readAllBytes(await(ResourceLoader.downloadFile(app(), url("tone.wav"))).toPath()));
        Future<File> missing = ResourceLoader.downloadFile(app(), url("nothing_here.wav"));
        waitUntil(missing::isDone);
        // A missing file completes the future with an exception.
        assertNotNull(missing.tryGetException());
        assertFalse(cacheLeft("nothing_here.wav"));
    }

    /** A picture is kept only when served; a missing one leaves neither a file nor a cache file. */
    @Test
    public void loadPictureFileKeepsOnlyAServedPicture() throws Exception {
        local("picture_green.png").delete();
        ImageView view = new ImageView(app());
        ResourceLoader.loadPictureFile(app(), url("picture_green.png"), view);
        waitUntil(() -> local("picture_green.png").exists());
        assertArrayEquals(served("picture_green.png"), Files.readAllBytes(local("picture_green.png").toPath()));

        // The future completes even for a missing picture.
        await(ResourceLoader.loadPictureFile(app(), url("nothing_here.png"), view));
        assertFalse(local("nothing_here.png").exists());
        assertFalse(cacheLeft("nothing_here.png"));
    }

    @Test
    public void loadBitmapDecodesTheLocalCopyOrTheServedFile() throws Exception {
        local("banner.png").delete();
        Bitmap banner = await(ResourceLoader.loadBitmap(app(), url("banner.png")));
        assertEquals(320, banner.getWidth());
        // The stub banner is 320 by 160 pixels.
        assertEquals(160, banner.getHeight());
        // A local copy wins over the served file: here the copy holds the banner's picture.
        Files.write(local("avatar.png").toPath(), served("banner.png"));
        // A width of 320 shows that the banner bytes written under the avatar name were decoded.
        assertEquals(320, await(ResourceLoader.loadBitmap(app(), url("avatar.png"))).getWidth());
    }
}
