/*
 * Drives the demo tour's gallery screen through a real host. It reverses the model's picture list
 * first, so the pager's captions still coming out as Red, Green, Yellow show that the adapter sets
 * its own order rather than keeping list order. It then checks that previous and next wrap round
 * the three pages and that continue shows the slideshow screen.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryModuleTest extends ExperienceServiceTest {

    /** Pictures by order, next and previous wrap around, continue loads the next module. */
    @Test
    public void sortsPicturesWrapsAndContinues() {
        ScenarioActivity host = play();
        // Reversing the shared model must happen before show, because the screen reads the
        // pictures when it is created.
        Collections.reverse(((GalleryModule) DataProvider.getModule("tour", "gallery")).pictures);
        GalleryModuleFragment screen = show(host, "gallery");

        ViewPager pager = screen.requireView().findViewById(R.id.viewpager);
        List<String> captions = new ArrayList<>();
        // Reads the adapter's own list, so the check sees the order the pager pages through, not
        // the model's list.
        for (Picture picture : ((GalleryModuleFragment.PicturePagerAdapter) pager.getAdapter()).mPictures) {
            captions.add(picture.caption);
        }
        assertEquals(List.of("Red", "Green", "Yellow"), captions);

        assertEquals(0, pager.getCurrentItem());
        // From page 0, previous wraps to the last page, 2; next from 2 wraps back to 0, and
        // another next goes on to 1.
        screen.requireView().findViewById(R.id.fab_previous).performClick();
        assertEquals(2, pager.getCurrentItem());
        screen.requireView().findViewById(R.id.fab_next).performClick();
        assertEquals(0, pager.getCurrentItem());
        screen.requireView().findViewById(R.id.fab_next).performClick();
        assertEquals(1, pager.getCurrentItem());

        // The next module (the slideshow) starts its narration at once: let it load here.
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        screen.requireView().findViewById(R.id.fab_continue).performClick();
        assertTrue(shownScreen(host) instanceof DiaporamaModuleFragment);
        // The test ends only once the slideshow's narration has a player, so the load it starts
        // finishes inside this test.
        waitUntil(() -> narration.player() != null);
    }
}
