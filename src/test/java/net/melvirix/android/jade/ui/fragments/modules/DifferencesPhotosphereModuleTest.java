package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The demo's spots: spot_east at (1, 0, 0) and spot_north at (0, 0, -1), 5 points each; the
 * camera starts looking at spot_north.
 */
@RunWith(RobolectricTestRunner.class)
public class DifferencesPhotosphereModuleTest extends ExperienceServiceTest {

    /** A mark where the player looks goes to the validation screen, which scores it. */
    @Test
    public void markWhereThePlayerLooksIsValidated() {
        ScenarioActivity host = play();
        DifferencesPhotosphereModuleFragment screen = show(host, "differences_photosphere");
        ShadowLooper.idleMainLooper();
        screen.getView().findViewById(R.id.fab_mark).performClick();
        screen.getView().findViewById(R.id.fab_continue).performClick();

        assertTrue(shownScreen(host) instanceof DifferencesPhotosphereModuleValidationFragment);
        DifferencesPhotosphereModule module = module();
        assertEquals(5, module.score);
        assertEquals(10, module.maxScore);
        assertEquals("1 of 2 differences found", ((TextView) host.findViewById(R.id.message)).getText().toString());
    }

    /** A pick takes the nearest unmatched spot within 0.4, and each spot scores once. */
    @Test
    public void picksMatchTheNearestUnmatchedSpotWithin04() {
        ScenarioActivity host = play();
        DifferencesPhotosphereModule module = module();
        // 0.39 from north, north again, and 0.41 from east: only the first scores.
        validate(host, pick(0, 0.39f, -1), pick(0, 0, -1), pick(1, 0.41f, 0));
        assertEquals(5, module.score);
        assertEquals(10, module.maxScore);
        assertEquals("1 of 2 differences found", ((TextView) host.findViewById(R.id.message)).getText().toString());

        // Spots north, then 0.3 east of it (7 points); a pick 0.2 and 0.1 from them takes the
        // nearer, not the first listed.
        PhotosphereDifference near = pick(0.3f, 0, -1);
        near.points = 7;
        module.differences.add(near);
        module.differences.remove(0);
        validate(host, pick(0.2f, 0, -1));
        assertEquals(7, module.score);
        assertEquals(12, module.maxScore);
    }

    /** A picture above the texture limit is scaled down whole, not cropped. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureAboveTheTextureLimitIsScaledDownWhole() {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 0, 10, 20, red);

        Bitmap texture = new DifferencesPhotosphereModuleValidationFragment.MaxSizeTransform(10, 10).transform(picture);
        assertEquals(10, texture.getWidth());
        assertEquals(5, texture.getHeight());
        assertEquals(Color.RED, texture.getPixel(0, 2));
        assertEquals(Color.BLUE, texture.getPixel(9, 2));
    }

    private static DifferencesPhotosphereModule module() {
        return (DifferencesPhotosphereModule) DataProvider.getModule("tour", "differences_photosphere");
    }

    private static void validate(ScenarioActivity host, PhotosphereDifference... picks) {
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                DifferencesPhotosphereModuleValidationFragment.newInstance("tour", "differences_photosphere",
                        new ArrayList<>(Arrays.asList(picks)))).commitNow();
    }

    private static PhotosphereDifference pick(float x, float y, float z) {
        PhotosphereDifference difference = new PhotosphereDifference();
        difference._id = "pick";
        difference.x = x;
        difference.y = y;
        difference.z = z;
        return difference;
    }
}
