/*
 * Covers behaviour the module screens share through ModuleFragment, on the demo tour whose first
 * screen is welcome. It checks screens whose module is missing, the tool button's sound, and
 * module music that arrives after its screen has gone. It also checks choosing the next screen
 * from the onNext logics and their score conditions, running logic actions before pending ones,
 * and back handling. Most tests change the shared modules from DataProvider before acting on a
 * screen.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.*;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ModuleLogicTest extends ExperienceServiceTest {

    /**
     * Casts whatever screen is on top, so it throws if that screen is not a module screen.
     */
    private static ModuleFragment<?> shown(ScenarioActivity host) {
        return (ModuleFragment<?>) shownScreen(host);
    }

    /** Screens whose module is not in the experience stay empty and still resume. */
    @Test
    public void screensWithoutTheirModuleResume() {
        ScenarioActivity host = play();
        // gone is no module id in the tour, so each screen has no model; each one replaces the
        // last in the container and must reach resumed by itself.
        for (Fragment screen : Arrays.asList(MCQModuleFragment.newInstance("tour", "gone"),
                ImageMCQModuleFragment.newInstance("tour", "gone"), PictureSliderModuleFragment.newInstance("tour", "gone"))) {
            host.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
            assertTrue(screen.isResumed());
        }
    }

    @Test
    public void toolButtonPlaysItsSound() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each media source reports a length of 1000 ms and prepares with no delay, so the shadow
        // player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player's shadow as it is made, so the test can read the first player's
        // state and source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ScenarioActivity host = play();
        View tool = shown(host).getView().findViewById(R.id.fab_tool);
        assertEquals(View.VISIBLE, tool.getVisibility());

        tool.performClick();
        // Waits until the first player has actually started, not just been created.
        waitUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        File tone = ResourceLoader.getResourceFile(app(), serviceUrl() + "files/resources/tone.wav");
        // The sound played is the local file of the tone resource under the service's URL,
        // compared as a data source.
        assertEquals(DataSource.toDataSource(app(), Uri.fromFile(tone)), players.get(0).getDataSource());
        // Playing the sound keeps the welcome screen shown and leaves no pending actions queued.
        assertEquals("welcome", shown(host).moduleId);
        assertNull(DataProvider.getPendingActions());
    }

    /** Module music whose download ends after its screen has gone does not start. */
    @Test
    public void musicArrivingAfterTheScreenWentStaysSilent() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        // The gallery module gets music named narration on the shared model before its screen is
        // shown.
        DataProvider.getModule("tour", "gallery").music = "narration";
        // Shown and left at once, so the download cannot end in between.
        FragmentManager manager = host.getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.container, GalleryModuleFragment.newInstance("tour", "gallery")).commitNow();
        manager.beginTransaction().replace(R.id.container, MCQModuleFragment.newInstance("tour", "mcq")).commitNow();
        File file = ResourceLoader.getResourceFile(app(), ResourceLoader.RESOURCE_BASE_URL + "narration.wav");
        // The file appears only after the gallery screen was replaced, so the download ends with
        // no screen to play it.
        waitUntil(file::exists);
        // The download finished, yet nothing made a player for the narration.
        assertNull(narration.player());
    }

    @Test
    public void onNextTakesTheFirstLogicWhoseConditionsAllHold() {
        ScenarioActivity host = play();
        ModuleFragment<?> welcome = shown(host);
        // 7 of 20 is exactly 35 percent.
        welcome.module.score = 7;
        welcome.module.maxScore = 20;
        // The first logic fails because 7 is not in 8..9. The second holds on both conditions and
        // loads gallery. The third has no conditions and would also hold, but it is never reached
        // because the first logic that holds wins.
        welcome.module.onNext = new ArrayList<>(Arrays.asList(
                logic(new Condition[] {condition("module.scorePercent", 35, 35), condition("module.score", 8, 9)}, load("mcq")),
                logic(new Condition[] {condition("module.scorePercent", 35, 35), condition("module.score", 7, 7)}, load("gallery")),
                logic(new Condition[0], load("photo"))));
        welcome.loadNextModule();
        assertEquals("gallery", shown(host).moduleId);

        // No logic holds: the screen stays and the host is not asked for the next module.
        ModuleFragment<?> gallery = shown(host);
        gallery.module.onNext = new ArrayList<>(Arrays.asList(
                logic(new Condition[] {condition("module.score", 1, 5)}, load("mcq"))));
        // The only logic needs a score from 1 to 5, which the gallery module's score does not
        // meet, so nothing loads and gallery stays shown.
        gallery.loadNextModule();
        assertEquals("gallery", shown(host).moduleId);
    }

    @Test
    public void conditionsCompareInclusively() {
        // A bare fragment with its own module is enough here, since these checks read only the
        // module's score and maxScore.
        ModuleFragment<Module> fragment = new ModuleFragment<>();
        fragment.module = new Module();
        // 7 of 20 is 35 percent, and both ends of the range count, so 35..35 holds.
        assertTrue(check(fragment, 7, 20, condition("module.scorePercent", 35, 35)));
        assertFalse(check(fragment, 7, 20, condition("module.scorePercent", 36, 100)));
        // 2 of 3 is 66.7 percent, and it must come out as 66, not 67, so the fraction is dropped
        // rather than rounded.
        assertTrue(check(fragment, 2, 3, condition("module.scorePercent", 66, 66)));
        // A maxScore of 0 gives 0 percent instead of dividing by zero.
        assertTrue(check(fragment, 5, 0, condition("module.scorePercent", 0, 0)));
        assertTrue(check(fragment, 5, 10, condition("module.score", 5, 9)));
        assertFalse(check(fragment, 5, 10, condition("module.score", 6, 9)));
        Condition noRange = condition("module.score", 0, 0);
        noRange.range = null;
        // With the range removed, a score of 0 still holds while -1 does not.
        assertTrue(check(fragment, 0, 10, noRange));
        assertFalse(check(fragment, -1, 10, noRange));
        // An unknown variable such as track.score fails even when the score is within the range.
        assertFalse(check(fragment, 5, 10, condition("track.score", 0, 10)));
        // A null variable holds whatever the range, and so does a null condition.
        assertTrue(check(fragment, 5, 10, condition(null, 6, 9)));
        assertTrue(fragment.checkLogicCondition(null));
    }

    @Test
    public void logicActionsGoInFrontOfPendingOnes() {
        ScenarioActivity host = play();
        List<String> created = new ArrayList<>();
        host.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                // Records the module id of each screen this manager creates, in order.
                created.add(((ModuleFragment<?>) f).moduleId);
            }
        }, false);
        ModuleFragment<?> welcome = shown(host);
        Action sound = new Action();
        sound.type = "play_sound";
        // The logic's sound plays and gallery is created first, then the pending load shows mcq
        // and the pending queue is emptied.
        welcome.module.onNext = new ArrayList<>(Arrays.asList(logic(new Condition[0], sound, load("gallery"))));
        DataProvider.setPendingActions(new LinkedList<>(Arrays.asList(load("mcq"))));
        welcome.loadNextModule();
        assertEquals("mcq", shown(host).moduleId);
        assertEquals(Arrays.asList("gallery", "mcq"), created);
        assertNull(DataProvider.getPendingActions());
    }

    @Test
    public void backIsConsumedUnlessTheModuleAllowsIt() {
        ScenarioActivity host = play();
        ModuleFragment<?> welcome = shown(host);
        // The welcome module does not allow going back, so back is consumed and the activity keeps
        // running.
        pressBack(host);
        assertFalse(host.isFinishing());
        welcome.module.canGoBack = true;
        pressBack(host);
        assertTrue(host.isFinishing());
    }

    private static void pressBack(ScenarioActivity host) {
        // Sends a full press, down then up, as a real key would reach the activity.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Sets score and maxScore on the fragment's own module before each check, because the
     * condition reads them from there.
     */
    private static boolean check(ModuleFragment<Module> fragment, int score, int maxScore, Condition condition) {
        fragment.module.score = score;
        fragment.module.maxScore = maxScore;
        return fragment.checkLogicCondition(condition);
    }

    /**
     * The range is inclusive at both ends, as the checks above show.
     */
    private static Condition condition(String variable, int min, int max) {
        Condition condition = new Condition();
        condition.variable = variable;
        condition.range = new Condition.Range();
        condition.range.min = min;
        condition.range.max = max;
        return condition;
    }

    /**
     * A load_module action that shows the module with the given id.
     */
    private static Action load(String moduleId) {
        Action action = new Action();
        action.type = "load_module";
        action.module = moduleId;
        return action;
    }

    /**
     * A logic holds only when all its conditions hold, so an empty condition list always holds.
     */
    private static Logic logic(Condition[] conditions, Action... actions) {
        Logic logic = new Logic();
        logic.conditions = new ArrayList<>(Arrays.asList(conditions));
        logic.actions = new ArrayList<>(Arrays.asList(actions));
        return logic;
    }
}
