/*
 * Drives ScenarioActivity through the demo experience served by the ExperienceServiceTest base,
 * checking module order, scores, track changes and the end of the session. Tests rewrite the
 * shared experience model through DataProvider before or during play, then read the shown screen
 * and the stored scores. One test plays the demo as served. The other replaces the scenarios with
 * two built here to check ordering, skipping and how each scenario's score reaches the global
 * score and the tracks.
 */
package net.melvirix.android.jade.ui.activities;

import android.util.Pair;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.models.*;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.*;
import net.melvirix.android.jade.ui.fragments.modules.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScenarioHostTest extends ExperienceServiceTest {

    /**
     * Casts the current screen to ModuleFragment; a screen that is not a module fragment fails the
     * test with a ClassCastException.
     */
    private static String shownId(ScenarioActivity host) {
        return ((ModuleFragment<?>) shownScreen(host)).moduleId;
    }

    @Test
    public void modulesPlayInOrderAndTheLastEndsTheSession() {
        ScenarioActivity host = play();
        ModuleFragment<?> first = (ModuleFragment<?>) shownScreen(host);
        assertTrue(first instanceof MarkdownModuleFragment);
        assertEquals("welcome", first.moduleId);
        first.loadNextModule();
        assertEquals("gallery", shownId(host));

        // Zeroes every module of the first scenario so the total counts only mcq and photo: 10 + 3
        // = 13 of 10 + 5 = 15.
        for (Module module : DataProvider.getCurrentExperience().scenarios.get(0).modules) {
            module.score = 0;
            module.maxScore = 0;
        }
        Module mcq = DataProvider.getModule("tour", "mcq");
        Module photo = DataProvider.getModule("tour", "photo");
        mcq.score = 10;
        mcq.maxScore = 10;
        photo.score = 3;
        photo.maxScore = 5;
        assertEquals(new Pair<>(13, 15), host.getScore());

        // Jumps straight to photo, the last module, so the next load has no module left and ends
        // the session.
        ModuleFragment<?> last = show(host, "photo");
        assertTrue(last instanceof PhotoModuleFragment);
        assertFalse(SessionProvider.isSessionEnded());
        last.loadNextModule();
        assertTrue(SessionProvider.isSessionEnded());
        assertTrue(host.isFinishing());
        // On session end the scenario total of 13 is written to both the global score and the main
        // track.
        assertEquals(13, DataProvider.getScore());
        assertEquals(13, DataProvider.getTrack("main").score);
    }

    @Test
    public void scenariosSortSkipAndScoreTheirTracks() {
        launch();
        Experience experience = DataProvider.getCurrentExperience();
        Module welcome = DataProvider.getModule("tour", "welcome");
        Module mcq = DataProvider.getModule("tour", "mcq");
        Module gallery = DataProvider.getModule("tour", "gallery");
        Module video = new Module();
        video._id = "video";
        video.type = Module.MODULE_TYPE_VIDEO;
        // The order fields sort scenario a as mcq (1), video (2), welcome (3). After mcq the next
        // screen shown is welcome, so the video module is skipped. The score then counts mcq 4/10
        // plus welcome 1/0, giving (5, 10).
        welcome.order = 3;
        video.order = 2;
        mcq.order = 1;
        mcq.score = 4;
        mcq.maxScore = 10;
        welcome.score = 1;
        welcome.maxScore = 0;
        gallery.score = 5;
        experience.scenarios = new ArrayList<>(Arrays.asList(
                scenario("a", welcome, video, mcq), scenario("b", gallery)));
        // Only scenario b belongs to the main track, so while scenario a plays the current track
        // is null.
        experience.tracks.get(0).scenarios = new ArrayList<>(Arrays.asList("b"));

        ScenarioActivity host = Robolectric.buildActivity(ScenarioActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("mcq", shownId(host));
        host.loadNextModule();
        assertEquals("welcome", shownId(host));
        assertEquals(new Pair<>(5, 10), host.getScore());
        assertNull(DataProvider.getCurrentTrack());

        // Leaving a commits its 5 to the global score. b belongs to main, which becomes current
        // with score 0 because gallery's 5 is not yet counted.
        host.loadNextModule();
        assertEquals("gallery", shownId(host));
        assertEquals(5, DataProvider.getScore());
        assertEquals("main", DataProvider.getCurrentTrack());
        assertEquals(0, DataProvider.getTrack("main").score);

        // A jump back into the first scenario ends the second one.
        show(host, "mcq");
        assertEquals("mcq", shownId(host));
        assertEquals(10, DataProvider.getScore());
        assertEquals(5, DataProvider.getTrack("main").score);
    }

    /**
     * Uses the id as the name too; the module list is a mutable ArrayList.
     */
    private static Scenario scenario(String id, Module... modules) {
        Scenario scenario = new Scenario();
        scenario._id = id;
        scenario.name = id;
        scenario.modules = new ArrayList<>(Arrays.asList(modules));
        return scenario;
    }
}
