/*
 * Drives the player-count picker that comes before the multiplayer games and checks which game
 * each module type opens and in which mode. The test sets the session's party size to 2, the
 * picker's starting value, and marks the sonometer module as multiplayer. check then shows the
 * picker for one module id, clicks minus, plus or nothing, and presses continue. It then checks
 * the class and moduleId of the screen that opened and waits for its instruction text. The
 * expected instruction is the player-1 message when the count stays above 1, and the solo message
 * otherwise.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerModulePlayerTest extends ExperienceServiceTest {

    /**
     * The picker starts at the session's party size (2); its value, moved with minus and
     * plus, decides solo or multiplayer; continue opens each type's game.
     */
    @Test
    public void pickerDecidesPlayersAndGameByType() {
        ScenarioActivity host = play();
        // From 2, one minus click gives 1 player (solo), one plus click gives 3 (multiplayer).
        SessionProvider.getInstance().people = 2;
        ((MultiplayerModule) DataProvider.getModule("tour", "sonometer")).multiplayer = true;
        // No click leaves the count at 2, so the level game is expected to start in multiplayer
        // mode.
        check(host, "level", 0, QRCodeHuntLevelModuleFragment.class, true);
        // 2 − 1 = 1 player, so the silence game gets the solo message.
        check(host, "silence", -1, SilenceModuleFragment.class, false);
        // 2 + 1 = 3 players, so the slasher game gets the player-1 message.
        check(host, "slasher", 1, SlasherModuleFragment.class, true);
        // Sonometer was made multiplayer above, yet at 1 player it is still expected to open solo.
        check(host, "sonometer", -1, SonometerModuleFragment.class, false);
    }

    /**
     * change is the step applied to the picker: negative for minus, positive for plus, 0 for no
     * click.
     */
    private static void check(ScenarioActivity host, String type, int change, Class<?> game, boolean multiplayer) {
        MultiplayerModulePlayerFragment screen = show(host, type);
        ViewGroup picker = screen.requireView().findViewById(R.id.players_picker);
        if (change != 0) {
            // Relies on the picker's child 0 being minus and child 2 being plus; only one click is
            // made, whatever the size of change.
            picker.getChildAt(change < 0 ? 0 : 2).performClick();
        }
        screen.requireView().findViewById(R.id.fab_continue).performClick();
        // The continue click is expected to replace the picker synchronously, since the next lines
        // read the new screen at once.
        Fragment shown = shownScreen(host);
        assertEquals(game, shown.getClass());
        // The test uses the module type string as the module id, so the opened game must carry
        // that same id.
        assertEquals(type, ((ModuleFragment<?>) shown).moduleId);
        TextView instruction = shown.requireView().findViewById(R.id.instruction);
        // Player 1 is the first player called to play in a multiplayer round, so the expected
        // message is formatted with 1.
        String expected = multiplayer
                ? app().getString(R.string.multiplayer_module_message_player_prepare_yourself, 1)
                : app().getString(R.string.multiplayer_module_message_solo_prepare_yourself);
        // The engine games build their model first, off the main thread.
        waitUntil(() -> expected.contentEquals(instruction.getText()));
    }
}
