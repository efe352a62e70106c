/*
 * Exercises the multiple-choice screen and its validation screen on the demo tour, where Blue is
 * the right proposition and is worth the full 10 points among Blue, Red and Green. One test
 * answers through the UI. One checks that a time limit running out under the validation screen
 * does not make the question validate again. One feeds picks straight into the validation screen
 * to check that the score is kept between 0 and the points available.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MCQModuleTest extends ExperienceServiceTest {

    /** Pick an answer, confirm; the validation screen scores it and shows the big score. */
    @Test
    public void answerConfirmAndScore() {
        ScenarioActivity host = play();
        MCQModuleFragment screen = show(host, "mcq");
        // Advances the main looper 300 ms so any posted setup of the proposition views has run
        // before they are counted and clicked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View view = screen.requireView();
        assertEquals(3, ((android.view.ViewGroup) view.findViewById(R.id.propositions)).getChildCount());

        // Each proposition view is tagged with its text, so the test picks Blue by tag.
        view.findViewById(R.id.propositions).findViewWithTag("Blue").performClick();
        view.findViewById(R.id.fab_continue).performClick();
        // Continue only opens the confirmation panel; the answer goes to validation when confirm
        // is pressed in it.
        assertEquals(View.VISIBLE, view.findViewById(R.id.module_confirmation).getVisibility());
        view.findViewById(R.id.module_confirmation).findViewById(R.id.fab_confirm).performClick();

        assertTrue(shownScreen(host) instanceof MCQModuleValidationFragment);
        // Blue earns the full 10, so the big score uses the score template rather than the wasted
        // text.
        assertEquals(app().getString(R.string.module_score_template, 10), bigScore(host));
        MCQModule module = (MCQModule) DataProvider.getModule("tour", "mcq");
        assertEquals(10, module.score);
        assertEquals(10, module.maxScore);
    }

    /**
     * A timed question answered in time: continue on the validation screen after the limit
     * resumes no screen beneath, so the question does not validate again; the next module shows.
     */
    @Test
    @Config(instrumentedPackages = "net.melvirix.android.jade.ui.fragments.modules")
    public void continueAfterTheTimeLimitShowsOnlyTheNextModule() {
        ScenarioActivity host = play();
        ((MCQModule) DataProvider.getModule("tour", "mcq")).timeLimit = 5;
        View view = ((MCQModuleFragment) show(host, "mcq")).requireView();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        view.findViewById(R.id.propositions).findViewWithTag("Blue").performClick();
        view.findViewById(R.id.fab_continue).performClick();
        view.findViewById(R.id.fab_confirm).performClick();
        // Idles past the limit while the validation screen is on top, so the question's timer runs
        // out beneath it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        List<Fragment> resumed = new ArrayList<>();
        // Registered only after the limit has passed, so it counts only resumes caused by the
        // continue click; false keeps it to this manager's fragments and leaves out child
        // fragments.
        host.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                resumed.add(fragment);
            }
        }, false);
        shownScreen(host).requireView().findViewById(R.id.fab_continue).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Exactly one resume, the next module's screen; if the question screen beneath had
        // resumed, it would be listed here too.
        assertEquals(1, resumed.size());
        assertTrue(resumed.get(0) instanceof ImageMCQModuleFragment);
        assertEquals(resumed.get(0), shownScreen(host));
    }

    /** Each right pick adds points, each wrong one takes them off, and the score stays in 0..answers*points. */
    @Test
    public void scoreIsClampedAtBothEnds() {
        ScenarioActivity host = play();
        MCQModule module = (MCQModule) DataProvider.getModule("tour", "mcq");

        // Both picks are wrong, so each takes points off, and the score stops at 0 rather than
        // going below it.
        validate(host, "Red", "Green");
        assertEquals(0, module.score);
        assertEquals(app().getString(R.string.module_score_wasted), bigScore(host));

        // The same right proposition listed twice: 20 points, kept to the 10 available.
        validate(host, "Blue", "Blue");
        assertEquals(app().getString(R.string.module_score_template, 10), bigScore(host));
        // The score held on the model is clamped as well, not only the text shown.
        assertEquals(10, module.score);
        assertEquals(10, module.maxScore);
    }

    /**
     * Puts a validation screen for Blue, Red and Green with the given picks straight into the
     * container, without the question screen; commitNow makes it current before the method
     * returns.
     */
    private static void validate(ScenarioActivity host, String... picks) {
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                MCQModuleValidationFragment.newInstance("tour", "mcq",
                        new ArrayList<>(Arrays.asList("Blue", "Red", "Green")), new ArrayList<>(Arrays.asList(picks))))
                .commitNow();
    }

    /** Runs the validation screen's delays (propositions, then the score) and reads its big score. */
    private static String bigScore(ScenarioActivity host) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Reads the big score from the shown screen's own view, so it must still be the validation
        // screen after the 600 ms.
        return ((TextView) shownScreen(host).requireView().findViewById(R.id.big_score)).getText().toString();
    }
}
