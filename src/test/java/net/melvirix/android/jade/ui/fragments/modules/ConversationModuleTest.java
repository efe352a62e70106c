/*
 * Checks that the conversation screen steps through its dialogs with taps, goes back one with the
 * Back key while staying on screen, and moves on to the score screen after the last dialog.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationModuleTest extends ExperienceServiceTest {

    /** A tap shows the next dialog, Back the previous one; a tap on the last loads the next module. */
    @Test
    public void tapsAdvanceBackReturnsLastTapContinues() {
        ScenarioActivity host = play();
        ConversationModuleFragment screen = show(host, "conversation");
        assertEquals("Hello! I will be your guide.", dialogText(screen));

        screen.requireView().performClick();
        assertEquals("Let us go on.", dialogText(screen));

        // onKeyDown returns true: the screen consumes Back and the host stays on this module.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Hello! I will be your guide.", dialogText(screen));
        assertSame(screen, shownScreen(host));

        // The tap returns to the second dialog; the tap on its text then leaves for the score
        // screen.
        screen.requireView().performClick();
        screen.requireView().findViewById(R.id.dialog_text).performClick();
        assertTrue(shownScreen(host) instanceof ScoreConversationModuleFragment);
    }

    private static String dialogText(ConversationModuleFragment screen) {
        return ((TextView) screen.requireView().findViewById(R.id.dialog_text)).getText().toString();
    }
}
