/*
 * Shows the score conversation module for scoreType track, after setting a stored score of 100, a
 * track score of 5 and an MCQ module score of 10. It then checks the title against the track's
 * score plus the scenario's points.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScoreConversationModuleTest extends ExperienceServiceTest {

    /** For scoreType track the title shows the current track's score plus the scenario's so far. */
    @Test
    public void showsTrackScore() {
        ScenarioActivity host = play();
        DataProvider.setScore(100);
        DataProvider.getTrack(DataProvider.getCurrentTrack()).score = 5;
        DataProvider.getModule("tour", "mcq").score = 10;
        show(host, "score_conversation");

        // 5 + 10 = 15: the stored score of 100 is not part of the track title.
        assertEquals(app().getString(R.string.score_template, 15), host.getSupportActionBar().getTitle().toString());
    }
}
