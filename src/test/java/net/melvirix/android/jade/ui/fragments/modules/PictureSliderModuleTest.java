package net.melvirix.android.jade.ui.fragments.modules;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PictureSliderModuleTest extends ExperienceServiceTest {

    /** Job 10: the slider cross-fades the two pictures and the caption follows the nearest one. */
    @Test
    public void sliderCrossFadesAndCaptionFollows() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        PictureSliderModule module = (PictureSliderModule) DataProvider.getModule("tour", "picture_slider");
        module.pictures.get(0).caption = "Red";
        module.pictures.get(1).caption = "Yellow";
        Collections.reverse(module.pictures);
        PictureSliderModuleFragment screen = show(host, "picture_slider");

        SeekBar slider = screen.requireView().findViewById(R.id.slider_seekbar);
        TextView caption = screen.requireView().findViewById(R.id.caption);
        assertEquals("Red", caption.getText().toString());

        slide(screen, slider, 30);
        assertEquals(0.7f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals(0.3f, screen.requireView().findViewById(R.id.secondary_picture).getAlpha(), 0.001f);
        assertEquals("Red", caption.getText().toString());

        slide(screen, slider, 70);
        assertEquals(0.3f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals("Yellow", caption.getText().toString());

        slide(screen, slider, 100);
        assertEquals(0f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals(1f, screen.requireView().findViewById(R.id.secondary_picture).getAlpha(), 0.001f);

        waitUntil(() -> narration.player() != null && narration.player().isPlaying());
    }

    /** The player lets go of the slider at percent of its range. */
    private static void slide(PictureSliderModuleFragment screen, SeekBar slider, int percent) {
        slider.setProgress(slider.getMax() * percent / 100);
        screen.onStopTrackingTouch(slider);
    }
}
