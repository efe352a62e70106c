package net.melvirix.android.jade.ui.fragments.modules;

import net.melvirix.android.jade.R;

/**
 * The sonometer game: each player in turn makes as much noise as they can; the score is the mean
 * level, from 0 to 100.
 */
public class SonometerModuleFragment extends SoundLevelModuleFragment {

    public static ModuleFragment newInstance(String scenario, String module, int players) {
        ModuleFragment fragment = new SonometerModuleFragment();
        fragment.setArguments(arguments(scenario, module, players));
        return fragment;
    }

    @Override
    protected int scoreFor(float meanLevel) {
        return Math.round(meanLevel);
    }

    @Override
    protected int getPlayInstruction() {
        return R.string.sonometer_message_play;
    }
}
