package net.melvirix.android.jade.ui.fragments.modules;

import android.media.MediaPlayer;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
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
        final DataSource source;
        final List<MediaPlayer> players = new ArrayList<>();

        Narration() {
            File file = ResourceLoader.getResourceFile(app(), ResourceLoader.RESOURCE_BASE_URL + "narration.wav");
            source = DataSource.toDataSource(app(), Uri.fromFile(file));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(6000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        }

        /** The player opened on the narration, or null. */
        MediaPlayer player() {
            for (MediaPlayer player : players) {
                if (source.equals(shadowOf(player).getDataSource())) {
                    return player;
                }
            }
            return null;
        }
    }

    /** Job 8: autoplay starts the sound and the timer, the timer moves pictures, play/pause toggles, continue. */
    @Test
    public void playsSoundMovesPicturesTogglesAndContinues() {
        Narration narration = new Narration();
        ScenarioActivity host = play();
        DiaporamaModuleFragment screen = show(host, "diaporama");
        waitUntil(() -> narration.player() != null);
        MediaPlayer player = narration.player();
        assertTrue(player.isPlaying());

        ViewPager pager = screen.requireView().findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());

        screen.requireView().findViewById(R.id.fab_play).performClick();
        assertFalse(player.isPlaying());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        screen.requireView().findViewById(R.id.fab_play).performClick();
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(2, pager.getCurrentItem());

        screen.requireView().findViewById(R.id.fab_continue).performClick();
        assertFalse(player.isPlaying());
        assertTrue(shownScreen(host) instanceof ScoreDiaporamaModuleFragment);
    }
}
