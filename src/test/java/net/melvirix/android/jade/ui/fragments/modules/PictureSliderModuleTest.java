/*
 * Tests the picture slider screen: the cross-fade and caption as the slider moves, the
 * single-picture case, and what happens to the narration's media player. The Narration helper from
 * DiaporamaModuleTest is created in each test before the scenario plays. The tests read the
 * players it records (player(), players), its source and downloaded file, and they register
 * failures against that source. slide sets the seek bar's progress and then calls the fragment's
 * stop-tracking callback, because the assertions after each slide depend on that callback having
 * run. The later tests check that the player ends when the screen goes, that a narration arriving
 * too late never plays, and that a narration that cannot be opened still lets the player move on.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureSliderModuleTest extends ExperienceServiceTest {

    /** The slider cross-fades the two pictures and the caption follows the nearest one. */
    @Test
    public void sliderCrossFadesAndCaptionFollows() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        PictureSliderModule module = (PictureSliderModule) DataProvider.getModule("tour", "picture_slider");
        module.pictures.get(0).caption = "Red";
        module.pictures.get(1).caption = "Yellow";
        // After the reversal, index 0 holds Yellow and index 1 holds Red; the assertions expect
        // Red at the slider's start and Yellow toward its end.
        Collections.reverse(module.pictures);
        PictureSliderModuleFragment screen = show(host, "picture_slider");

        SeekBar slider = screen.requireView().findViewById(R.id.slider_seekbar);
        TextView caption = screen.requireView().findViewById(R.id.caption);
        assertEquals("Red", caption.getText().toString());

        // At 30 %, the primary picture's alpha is 1 − 0.3 = 0.7 and the secondary's is 0.3; Red is
        // still the nearer picture, so its caption stays.
        slide(screen, slider, 30);
        assertEquals(0.7f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals(0.3f, screen.requireView().findViewById(R.id.secondary_picture).getAlpha(), 0.001f);
        assertEquals("Red", caption.getText().toString());

        // At 70 %, the primary's alpha is 0.3; past the midpoint the caption switches to Yellow.
        slide(screen, slider, 70);
        assertEquals(0.3f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals("Yellow", caption.getText().toString());

        // At 100 % the fade is complete: the primary is hidden and the secondary fully shown.
        slide(screen, slider, 100);
        assertEquals(0f, screen.requireView().findViewById(R.id.primary_picture).getAlpha(), 0.001f);
        assertEquals(1f, screen.requireView().findViewById(R.id.secondary_picture).getAlpha(), 0.001f);

        // The narration starts on its own once it is downloaded, so the test polls for a player
        // that is playing.
        waitUntil(() -> narration.player() != null && narration.player().isPlaying());
    }

    /** A single picture is shown at full strength with its caption and credits. */
    @Test
    public void singlePictureShowsWithCaptionAndCredits() {
        new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        PictureSliderModule module = (PictureSliderModule) DataProvider.getModule("tour", "picture_slider");
        // Removing the second picture leaves a single picture, which the assertions below expect
        // at full strength.
        module.pictures.remove(1);
        module.pictures.get(0).caption = "Red";
        module.pictures.get(0).credits = "Ann";
        View view = ((PictureSliderModuleFragment) show(host, "picture_slider")).requireView();

        TextView caption = view.findViewById(R.id.caption);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Red", caption.getText().toString());
        assertEquals("Ann", ((TextView) view.findViewById(R.id.credits)).getText().toString());
        assertEquals(1f, view.findViewById(R.id.primary_picture).getAlpha(), 0.001f);
    }

    /** The narration's player is released when the screen goes and when a single play ends. */
    @Test
    public void narrationPlayerIsReleasedWhenTheScreenGoesOrItEnds() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        show(host, "picture_slider");
        waitUntil(() -> narration.player() != null && narration.player().isPlaying());
        // Showing another module replaces the slider, and the slider's player must then be in the
        // END state, that is, released.
        show(host, "conversation");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(narration.player()).getState());

        // The first player is forgotten so that player() below refers to the one made by the
        // second showing.
        narration.players.clear();
        ((PictureSliderModule) DataProvider.getModule("tour", "picture_slider")).loop = false;
        // With looping off, the narration plays once and should be released when it finishes.
        show(host, "picture_slider");
        waitUntil(() -> narration.player() != null && narration.player().isPlaying());
        // Seven seconds of main-looper time let the single play reach its end.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(narration.player()).getState());
    }

    /** A narration still downloading when the screen goes never plays. */
    @Test
    public void narrationArrivingAfterTheScreenWentStaysSilent() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        ScenarioActivity host = play();
        // Shown and left at once, so no download can end in between.
        FragmentManager manager = host.getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.container, PictureSliderModuleFragment.newInstance("tour", "picture_slider")).commitNow();
        manager.beginTransaction().replace(R.id.container, MCQModuleFragment.newInstance("tour", "mcq")).commitNow();
        // Each download renames its cache file when done, just before its callback runs.
        File file = ResourceLoader.getResourceFile(app(), ResourceLoader.RESOURCE_BASE_URL + "narration.wav");
        // The wait ends once the final file exists and no temporary cache file ending in
        // "narration" is left.
        waitUntil(() -> file.exists() && app().getCacheDir().list((dir, name) -> name.endsWith("narration")).length == 0);
        // No player was ever made, because the screen was already gone when the download finished.
        assertNull(narration.player());
    }

    /** A narration that cannot be opened leaves the screen usable. */
    @Test
    public void unreadableSoundKeepsScreenUsable() {
        DiaporamaModuleTest.Narration narration = new DiaporamaModuleTest.Narration();
        // Any attempt to open this source throws, which stands for a narration that cannot be
        // read.
        ShadowMediaPlayer.addException(narration.source, new IOException("unreadable"));
        ScenarioActivity host = play();
        show(host, "picture_slider");
        // Waiting for the file makes the failed open happen before the jump.
        waitUntil(narration.file::exists);
        DiaporamaModuleTest.jump(host, "mcq");
        // Reaching the MCQ screen shows that the failure did not block navigation.
        assertTrue(shownScreen(host) instanceof MCQModuleFragment);
    }

    /** The player lets go of the slider at percent of its range. */
    private static void slide(PictureSliderModuleFragment screen, SeekBar slider, int percent) {
        // Integer math: with a maximum of 100 and percent 30, the progress is 100 × 30 / 100 = 30.
        slider.setProgress(slider.getMax() * percent / 100);
        screen.onStopTrackingTouch(slider);
    }
}
