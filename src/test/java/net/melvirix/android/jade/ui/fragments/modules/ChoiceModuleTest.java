package net.melvirix.android.jade.ui.fragments.modules;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChoiceModuleTest extends ExperienceServiceTest {

    /** Choosing "jump" and confirming runs its load_module action: the photo screen shows. */
    @Test
    public void chosenActionLoadsItsModule() {
        ScenarioActivity host = play();
        ChoiceModuleFragment screen = show(host, "choice");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        ((RecyclerView) screen.requireView().findViewById(android.R.id.list))
                .findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.requireView().findViewById(R.id.fab_continue).performClick();
        screen.requireView().findViewById(R.id.module_confirmation).findViewById(R.id.fab_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shownScreen(host) instanceof PhotoModuleFragment);
    }

    /**
     * With nothing chosen when time runs out, the default choice is taken ("continue": the next
     * module); with no default, a random one of the choices (over several runs, both).
     */
    @Test
    public void timeoutTakesDefaultElseRandomChoice() throws InterruptedException {
        ScenarioActivity host = play();
        ChoiceModule module = (ChoiceModule) DataProvider.getModule("tour", "choice");
        // The screen counts wall-clock time (System.currentTimeMillis): a 1 s limit keeps the wait short.
        module.timeLimit = 1;
        assertEquals(SessionModuleFragment.class, timeOut(host));

        module.defaultChoice = null;
        Set<Class<?>> reached = new HashSet<>();
        for (int i = 0; i < 20 && reached.size() < 2; i++) {
            reached.add(timeOut(host));
        }
        assertEquals(Set.of(SessionModuleFragment.class, PhotoModuleFragment.class), reached);
    }

    /** Shows the choice, lets its time run out, and returns the kind of screen shown then. */
    private static Class<?> timeOut(ScenarioActivity host) throws InterruptedException {
        show(host, "choice");
        // The countdown re-checks the wall clock every 25 ms of looper time: let both run.
        for (int i = 0; i < 300 && shownScreen(host) instanceof ChoiceModuleFragment; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return shownScreen(host).getClass();
    }
}
