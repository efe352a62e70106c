package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScoreDiaporamaModuleTest extends ExperienceServiceTest {

    /**
     * Job 9: the title shows the experience score (stored score plus the scenario's so far);
     * untimed pictures show both paging buttons.
     */
    @Test
    public void showsExperienceScoreAndPagingButtons() {
        ScenarioActivity host = play();
        DataProvider.setScore(7);
        DataProvider.getModule("tour", "mcq").score = 10;
        ScoreDiaporamaModuleFragment screen = show(host, "score_diaporama");

        assertEquals(app().getString(R.string.score_template, 17), host.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.fab_previous).getVisibility());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.fab_next).getVisibility());
    }
}
