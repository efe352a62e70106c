package net.melvirix.android.jade.ui.fragments.modules;

import androidx.fragment.app.Fragment;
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

    /** Job 15: choosing "jump" and confirming runs its load_module action: the photo screen shows. */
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
    public void timeoutTakesDefaultElseRandomChoice() {
        ScenarioActivity host = play();
        assertEquals(SessionModuleFragment.class, timeOut(host));

        ((ChoiceModule) DataProvider.getModule("tour", "choice")).defaultChoice = null;
        Set<Class<?>> reached = new HashSet<>();
        for (int i = 0; i < 10 && reached.size() < 2; i++) {
            reached.add(timeOut(host));
        }
        assertEquals(Set.of(SessionModuleFragment.class, PhotoModuleFragment.class), reached);
    }

    /** Shows the choice, lets its 30 s run out, and returns the kind of screen shown then. */
    private static Class<?> timeOut(ScenarioActivity host) {
        show(host, "choice");
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Fragment shown = shownScreen(host);
        return shown.getClass();
    }
}
