/*
 * Tests the slideshow screen: the narration drives a picture timer, play/pause stops and resumes
 * both, rotation keeps the position, leaving releases the player, and an unreadable sound does not
 * block the screen. Narration registers a 6 s length for the downloaded file with
 * ShadowMediaPlayer and records every player created, so a test can find the one opened on that
 * file. The download is asynchronous, so tests wait for the player or the file, then advance the
 * main looper to move the timer.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaporamaModuleTest extends ExperienceServiceTest {

    /**
     * The demo narration (6 s) registered with ShadowMediaPlayer, so MediaPlayer.create opens the
     * downloaded file, and the players created from then on.
     */
    static class Narration {
        /**
         * Where ResourceLoader stores the downloaded narration; it exists once the download has
         * finished.
         */
        final File file;
        /**
         * Built from the file's URI so it equals the data source of a player opened on that file.
         */
        final DataSource source;
        /**
         * Every player created after construction, including players opened on other sources.
         */
        final List<MediaPlayer> players = new ArrayList<>();

        Narration() {
            file = ResourceLoader.getResourceFile(app(), ResourceLoader.RESOURCE_BASE_URL + "narration.wav");
            source = DataSource.toDataSource(app(), Uri.fromFile(file));
            // MediaInfo(6000, 0): a duration of 6000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(6000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        }

        /** The player opened on the narration, or null. */
        MediaPlayer player() {
            // Returns the first player whose data source is the narration.
            for (MediaPlayer player : players) {
                if (source.equals(shadowOf(player).getDataSource())) {
                    return player;
                }
            }
            return null;
        }

        /** True when every player opened on the narration is released. */
        boolean released() {
            // A narration player counts as released in state END. With no narration player at all
            // this returns true.
            for (MediaPlayer player : players) {
                if (source.equals(shadowOf(player).getDataSource())
                        && shadowOf(player).getState() != ShadowMediaPlayer.State.END) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Autoplay starts the sound and the timer, the timer moves pictures, play/pause toggles, continue. */
    @Test
    public void playsSoundMovesPicturesTogglesAndContinues() {
        Narration narration = new Narration();
        ScenarioActivity host = play();
        DiaporamaModuleFragment screen = show(host, "diaporama");
        // The player appears only after the download lands, so poll for it.
        waitUntil(() -> narration.player() != null);
        MediaPlayer player = narration.player();
        assertTrue(player.isPlaying());

        ViewPager pager = screen.requireView().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // Just over two seconds of looper time moves the pager one page.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());

        screen.requireView().findViewById(R.id.fab_play).performClick();
        assertFalse(player.isPlaying());
        // While paused the timer stops too: another 2100 ms leaves the page at 1.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        screen.requireView().findViewById(R.id.fab_play).performClick();
        assertTrue(player.isPlaying());
        // After resuming, 2100 ms more reaches page 2.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(2, pager.getCurrentItem());

        screen.requireView().findViewById(R.id.fab_continue).performClick();
        // Continue stops the sound before showing the score screen.
        assertFalse(player.isPlaying());
        assertTrue(shownScreen(host) instanceof ScoreDiaporamaModuleFragment);
    }

    /** Rotating while the sound plays keeps the timer (6 s, the sound's length) and the picture. */
    @Test
    public void rotationKeepsPlaybackPosition() {
        Narration narration = new Narration();
        ScenarioActivity host = play();
        DiaporamaModuleFragment screen = show(host, "diaporama");
        waitUntil(() -> narration.player() != null);
        // About 2.1 s into the 6 s narration, on page 1.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);

        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Delivers the rotation directly. Afterwards the screen's fullscreen views show the state,
        // keeping the page it was on.
        host.onConfigurationChanged(landscape);
        ViewPager pager = screen.requireView().findViewById(R.id.fullscreen_viewpager);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        SeekBar seekbar = screen.requireView().findViewById(R.id.fullscreen_player_seekbar);
        // 2100 + 900 = 3000 ms of 6000 ms is half, so the bar reads 50.
        assertEquals(50, seekbar.getProgress());
    }

    /** Leaving releases the sound, whether it is still downloading or already playing. */
    @Test
    public void leavingReleasesSound() {
        Narration narration = new Narration();
        ScenarioActivity host = play();
        // Leaves before any looper run, so the download is still in progress. Once the file
        // exists, no narration player may remain open.
        jump(host, "diaporama");
        jump(host, "mcq");
        waitUntil(narration.file::exists);
        assertTrue(narration.released());

        DiaporamaModuleFragment screen = show(host, "diaporama");
        waitUntil(() -> narration.player() != null);
        // The second case: the player is playing when the screen is left.
        screen.requireView().findViewById(R.id.fab_continue).performClick();
        shownScreen(host);
        assertTrue(narration.released());
    }

    /** A sound that cannot be opened leaves the screen usable. */
    @Test
    public void unreadableSoundKeepsScreenUsable() {
        Narration narration = new Narration();
        // Opening the narration source now throws IOException.
        ShadowMediaPlayer.addException(narration.source, new IOException("unreadable"));
        ScenarioActivity host = play();
        DiaporamaModuleFragment screen = show(host, "diaporama");
        // No player ever opens, so wait for the file instead.
        waitUntil(narration.file::exists);
        screen.requireView().findViewById(R.id.fab_continue).performClick();
        assertTrue(shownScreen(host) instanceof ScoreDiaporamaModuleFragment);
    }

    /** Shows a module as a choice does, with no looper run, so before its download lands. */
    static void jump(ScenarioActivity host, String moduleId) {
        // A single load_module action queued and handled directly, as a choice would, without
        // running the looper.
        Action action = new Action();
        action.type = "load_module";
        action.module = moduleId;
        DataProvider.setPendingActions(new LinkedList<>(Arrays.asList(action)));
        host.handlePendingActions();
        shownScreen(host);
    }
}
