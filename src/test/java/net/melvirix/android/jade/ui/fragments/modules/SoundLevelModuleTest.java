package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundLevelModuleTest extends ExperienceServiceTest {

    /** Microphone reads so far; the microphone hears a quarter of full scale. */
    private final AtomicInteger mReads = new AtomicInteger();

    @Before
    public void microphoneAtAQuarter() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 8192);
                mReads.incrementAndGet();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Two players; a level of 25 scores 75 for silence (good at objective 100), and the
     * round ends on the score screen with 7 of 10 points.
     */
    @Test
    public void silenceScoresQuietForEachPlayer() {
        ScenarioActivity host = play();
        MultiplayerModulePlayerFragment players = show(host, "silence");
        ((ViewGroup) players.requireView().findViewById(R.id.players_picker)).getChildAt(2).performClick();
        players.requireView().findViewById(R.id.fab_continue).performClick();
        assertTrue(shownScreen(host) instanceof SilenceModuleFragment);
        View view = shownScreen(host).requireView();

        for (int player = 1; player <= 2; player++) {
            playTurn(view, R.string.silence_message_play);
            assertEquals(app().getString(R.string.multiplayer_module_player_score_template, player, 75), text(view, R.id.score));
            assertEquals(app().getString(R.string.multiplayer_module_result_good), text(view, R.id.instruction));
            idle(5050);
        }
        assertTrue(shownScreen(host) instanceof MultiplayerModuleScoreFragment);
        assertEquals(app().getString(R.string.multiplayer_module_average_score_template, 75),
                text(shownScreen(host).requireView(), R.id.score));
        Module module = DataProvider.getModule("tour", "silence");
        assertEquals(7, module.score);
        assertEquals(10, module.maxScore);
    }

    /**
     * A module that is not multiplayer opens the game for one player; a level of 25
     * scores 25 for the sonometer (bad), 2 of 10 points shown big, then the next module.
     */
    @Test
    public void sonometerScoresLoudnessSolo() {
        ScenarioActivity host = play();
        SonometerModuleFragment screen = show(host, "sonometer");
        View view = screen.requireView();

        playTurn(view, R.string.sonometer_message_play);
        assertEquals(app().getString(R.string.multiplayer_module_solo_score_template, 25), text(view, R.id.score));
        assertEquals(app().getString(R.string.multiplayer_module_result_bad), text(view, R.id.instruction));
        idle(5300);
        assertEquals(2, DataProvider.getModule("tour", "sonometer").score);
        assertEquals(app().getString(R.string.module_score_template, 2), text(view, R.id.big_score));
        idle(1750);
        assertEquals("differences", ((ModuleFragment<?>) shownScreen(host)).moduleId);
    }

    /** A turn whose microphone can't be read gives no points, not a perfect silence. */
    @Test
    public void silenceScoresNothingWithoutTheMicrophone() {
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ScenarioActivity host = play();
        ((MultiplayerModule) DataProvider.getModule("tour", "silence")).multiplayer = false;
        View view = ((SilenceModuleFragment) show(host, "silence")).requireView();
        view.findViewById(R.id.fab_start).performClick();
        idle(13100);
        assertEquals(app().getString(R.string.multiplayer_module_solo_score_template, 0), text(view, R.id.score));
        assertEquals(0, mReads.get());
    }

    /**
     * Start, the 3 s countdown, then the 10 s turn once the microphone is heard: its level is set
     * when a second read begins (samples taken before the first read count for nothing).
     */
    private void playTurn(View view, int instruction) {
        view.findViewById(R.id.fab_start).performClick();
        idle(3050);
        assertEquals(app().getString(instruction), text(view, R.id.instruction));
        int reads = mReads.get();
        waitUntil(() -> mReads.get() >= reads + 2);
        idle(10050);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
