/*
 * Tests the score diaporama screen: the title's experience score, the paging buttons, and the
 * release of the sound started with the play button. The release is checked twice, once when the
 * screen is left while the sound is still downloading and once when a player already exists. A
 * last test registers an open failure for the sound and checks that the player can still jump to
 * the MCQ module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScoreDiaporamaModuleTest extends ExperienceServiceTest {

    /**
     * The title shows the experience score (stored score plus the scenario's so far);
     * untimed pictures show both paging buttons.
     */
    @Test
    public void showsExperienceScoreAndPagingButtons() {
        ScenarioActivity host = play();
        DataProvider.setScore(7);
        DataProvider.getModule("tour", "mcq").score = 10;
        ScoreDiaporamaModuleFragment screen = show(host, "score_diaporama");

        // The stored 7 plus the MCQ's 10 gives 17: unlike the track title, the experience title
        // includes the stored score.
        assertEquals(app().getString(R.string.score_template, 17), host.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.fab_previous).getVisibility());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.fab_next).getVisibility());
    }

    /** Leaving releases the sound, whether it is still downloading or already playing. */
    @Test
    public void leavingReleasesSound() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        ScoreDiaporamaModuleFragment screen = show(host, "score_diaporama");
        screen.requireView().findViewById(R.id.fab_play).performClick();
        // The jump happens before the download ends, so the sound arrives after the screen is
        // gone.
        DiaporamaModuleTest.jump(host, "mcq");
        // Once the file exists, any player made for the late sound must already be released.
        waitUntil(narration.file::exists);
        assertTrue(narration.released());

        screen = show(host, "score_diaporama");
        screen.requireView().findViewById(R.id.fab_play).performClick();
        // This time the player exists before the jump, and leaving must release it.
        waitUntil(() -> narration.player() != null);
        DiaporamaModuleTest.jump(host, "mcq");
        assertTrue(narration.released());
    }

    /** A sound that cannot be opened leaves the screen usable. */
    @Test
    public void unreadableSoundKeepsScreenUsable() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        // Any attempt to open this source throws, which stands for a sound file that cannot be
        // read.
        ShadowMediaPlayer.addException(narration.source, new IOException("unreadable"));
        ScenarioActivity host = play();
        ScoreDiaporamaModuleFragment screen = show(host, "score_diaporama");
        screen.requireView().findViewById(R.id.fab_play).performClick();
        // Waiting for the file makes the failed open happen before the jump.
        waitUntil(narration.file::exists);
        DiaporamaModuleTest.jump(host, "mcq");
        assertTrue(shownScreen(host) instanceof MCQModuleFragment);
    }
}
