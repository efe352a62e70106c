package net.melvirix.android.jade.ui.fragments.modules;

import net.melvirix.android.jade.R;

/**
 * The silence game: each player in turn stays as quiet as they can; the score is 100 less the
 * mean level.
 */
public class SilenceModuleFragment extends SoundLevelModuleFragment {

    public static ModuleFragment newInstance(String scenario, String module, int players) {
        ModuleFragment fragment = new SilenceModuleFragment();
        fragment.setArguments(arguments(scenario, module, players));
        return fragment;
    }

    @Override
    protected int scoreFor(float meanLevel) {
        return Math.round(100 - meanLevel);
    }

    @Override
    protected int getPlayInstruction() {
        return R.string.silence_message_play;
    }
}
