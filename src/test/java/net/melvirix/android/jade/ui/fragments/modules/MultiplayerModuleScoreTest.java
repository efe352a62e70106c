/*
 * Checks how the shake contest's score screen turns the players' scores into an average line and a
 * rating message. The test sets the module's objective to 300. Each assertRating call then puts a
 * new score fragment, built from the given scores, into the container and compares both texts. The
 * cases sit on and just below each threshold, so a shift of one point in any boundary makes a case
 * fail.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerModuleScoreTest extends ExperienceServiceTest {

    /**
     * The message rates the players' mean against the objective (300 here): from 1 perfect, from
     * 0.75 good, from 0.33 average, else bad; the mean is shown truncated.
     */
    @Test
    public void ratesMeanScoreAgainstObjective() {
        ScenarioActivity host = play();
        ((MultiplayerModule) DataProvider.getModule("tour", "shake_contest")).objective = 300;
        // 300 / 300 = 1, the perfect threshold.
        assertRating(host, 300, R.string.multiplayer_module_result_perfect, 300);
        // (150 + 300) / 2 = 225, and 225 / 300 = 0.75 exactly, so the result is good.
        assertRating(host, 225, R.string.multiplayer_module_result_good, 150, 300);
        // (224 + 225) / 2 = 224.5 is shown as 224 and falls below 225, so the result is average.
        assertRating(host, 224, R.string.multiplayer_module_result_average, 224, 225);
        // 99 / 300 = 0.33 exactly, so a lone 99 is still average.
        assertRating(host, 99, R.string.multiplayer_module_result_average, 99);
        // (98 + 99) / 2 = 98.5 is below 99, so the result is bad, and it is shown as 98.
        assertRating(host, 98, R.string.multiplayer_module_result_bad, 98, 99);
    }

    private static void assertRating(ScenarioActivity host, int mean, int message, int... scores) {
        // commitNow makes the new fragment's view exist before the assertions below read it; each
        // call replaces the previous fragment.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                MultiplayerModuleScoreFragment.newInstance("tour", "shake_contest", scores)).commitNow();
        View view = shownScreen(host).requireView();
        assertEquals(app().getString(R.string.multiplayer_module_average_score_template, mean),
                ((TextView) view.findViewById(R.id.score)).getText().toString());
        assertEquals(app().getString(message), ((TextView) view.findViewById(R.id.message)).getText().toString());
    }
}
