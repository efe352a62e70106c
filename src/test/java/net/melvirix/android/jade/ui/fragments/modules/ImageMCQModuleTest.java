package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQImage;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageMCQModuleTest extends ExperienceServiceTest {

    /** Tick pictures, confirm; the score shows, then the next module loads. */
    @Test
    public void tickConfirmScoreAndContinue() {
        ScenarioActivity host = play();
        ImageMCQModule module = (ImageMCQModule) DataProvider.getModule("tour", "image_mcq");

        // Red and yellow are right (+5 each), green is wrong (-5).
        assertEquals(app().getString(R.string.module_score_template, 5), answer(host, 0, 1, 2));
        assertEquals(5, module.score);
        assertEquals(10, module.maxScore);

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(shownScreen(host) instanceof ChoiceModuleFragment);
    }

    /** Wrong ticks take points off down to 0; the score never passes answers*points. */
    @Test
    public void scoreIsClampedAtBothEnds() {
        ScenarioActivity host = play();
        ImageMCQModule module = (ImageMCQModule) DataProvider.getModule("tour", "image_mcq");

        assertEquals(app().getString(R.string.module_score_wasted), answer(host, 1));
        assertEquals(0, module.score);

        // Two pictures of the same right answer: 15 points, kept to the 10 available.
        module.images.get(1)._id = "img_red";
        answer(host, 0, 1, 2);
        assertEquals(10, module.score);
    }

    /** Shows the module afresh, ticks the pictures at positions, confirms, and returns the big score. */
    private static String answer(ScenarioActivity host, int... positions) {
        for (MCQImage image : ((ImageMCQModule) DataProvider.getModule("tour", "image_mcq")).images) {
            image.ticked = false;
        }
        ImageMCQModuleFragment screen = show(host, "image_mcq");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View view = screen.requireView();
        RecyclerView list = view.findViewById(android.R.id.list);
        for (int position : positions) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        view.findViewById(R.id.fab_continue).performClick();
        view.findViewById(R.id.module_confirmation).findViewById(R.id.fab_confirm).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return ((TextView) view.findViewById(R.id.big_score)).getText().toString();
    }
}
