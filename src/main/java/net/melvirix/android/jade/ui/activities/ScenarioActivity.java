package net.melvirix.android.jade.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.modules.ChoiceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesPhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.GalleryModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ImageMCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MarkdownModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MultiplayerModulePlayerFragment;
import net.melvirix.android.jade.ui.fragments.modules.Object3DModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotoModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PictureSliderModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreDiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScratchModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SessionModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ShakeContestModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SilenceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SlasherModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SonometerModuleFragment;

/**
 * Plays the current experience: its scenarios in order, and each scenario's modules by order,
 * one module screen at a time in the container.
 */
public class ScenarioActivity extends BaseActivity implements ModuleFragment.Callbacks {
    private static final String TAG = ScenarioActivity.class.getSimpleName();

    private Experience mExperience;
    private int mScenarioIndex = -1;
    private Scenario mScenario;
    /**
     * The current scenario's modules sorted by order, and the index of the one shown.
     */
    private ArrayList<Module> mModules = new ArrayList<>();
    private int mModuleIndex = -1;
    /**
     * The sum of maxScore over the scenarios played, beside the experience score.
     */
    private int mMaxScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyTheme();

        mExperience = DataProvider.getCurrentExperience();
        if (mExperience == null) {
            finish();
            return;
        }

        // A new play starts with no score, no track and nothing pending.
        DataProvider.setScore(0);
        DataProvider.setCurrentTrack(null);
        DataProvider.setPendingActions(null);
        if (mExperience.tracks != null) {
            for (Track track : mExperience.tracks) {
                track.score = 0;
                track.maxScore = 0;
            }
        }

        startScenario(0);
        loadNextModule();
    }

    @Override
    public void applyTheme() {
        Theme.getInstance().apply(this);
    }

    /**
     * Makes the scenario at index the current one, before its first module. Past the last
     * scenario, the session ends and the activity finishes.
     */
    private void startScenario(int index) {
        mScenarioIndex = index;
        mModuleIndex = -1;
        mModules = new ArrayList<>();

        if (mExperience.scenarios == null || index >= mExperience.scenarios.size()) {
            mScenario = null;
            SessionProvider.endSession();
            finish();
            return;
        }

        mScenario = mExperience.scenarios.get(index);
        if (mScenario.modules != null) {
            mModules.addAll(mScenario.modules);
        }
        Collections.sort(mModules, new Comparator<Module>() {
            @Override
            public int compare(Module left, Module right) {
                return Integer.compare(left.order, right.order);
            }
        });

        SessionProvider.reportScenarioStartedEvent(mScenario);

        Track track = getTrack(mScenario);
        if (track != null && !track._id.equals(DataProvider.getCurrentTrack())) {
            DataProvider.setCurrentTrack(track._id);
            SessionProvider.reportTrackLoadedEvent(track);
        }
    }

    /**
     * Adds the scenario's score to the experience score and to the score of its track, and
     * reports both to the session.
     */
    private void endScenario() {
        Pair<Integer, Integer> score = getScore();
        DataProvider.setScore(DataProvider.getScore() + score.first);
        mMaxScore += score.second;
        SessionProvider.updateScore(DataProvider.getScore(), mMaxScore);
        Track track = getTrack(mScenario);
        if (track != null) {
            track.score += score.first;
            track.maxScore += score.second;
            SessionProvider.reportTrackScoreEvent(track._id, track.score, track.maxScore);
        }
        SessionProvider.reportScenarioEndedEvent(mScenario);
    }

    /**
     * The experience's track that lists the scenario, or null.
     */
    private Track getTrack(Scenario scenario) {
        if (mExperience.tracks != null) {
            for (Track track : mExperience.tracks) {
                if (track.scenarios != null && track.scenarios.contains(scenario._id)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Shows the next module that has a screen; modules of other types are skipped. After the
     * scenario's last module the next scenario starts.
     */
    @Override
    public void loadNextModule() {
        while (mScenario != null) {
            mModuleIndex++;
            if (mModuleIndex >= mModules.size()) {
                endScenario();
                startScenario(mScenarioIndex + 1);
                continue;
            }

            Module module = mModules.get(mModuleIndex);
            ModuleFragment fragment = createFragment(module);
            if (fragment != null) {
                showFragment(fragment);
                return;
            }
            Log.w(TAG, "No screen for module " + module._id + " of type " + module.type);
        }
    }

    private ModuleFragment createFragment(Module module) {
        String scenarioId = mScenario._id;
        String moduleId = module._id;
        // A game for several players first asks for the player count.
        if (module instanceof MultiplayerModule && ((MultiplayerModule) module).multiplayer) {
            return MultiplayerModulePlayerFragment.newInstance(scenarioId, moduleId);
        }
        switch (module.type == null ? "" : module.type) {
            case Module.MODULE_TYPE_MARKDOWN:
                return MarkdownModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_GALLERY:
                return GalleryModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_DIAPORAMA:
                return DiaporamaModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_SCORE_DIAPORAMA:
                return ScoreDiaporamaModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_PICTURE_SLIDER:
                return PictureSliderModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_CONVERSATION:
                return ConversationModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_SCORE_CONVERSATION:
                return ScoreConversationModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_MCQ:
                return MCQModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_IMAGE_MCQ:
                return ImageMCQModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_CHOICE:
                return ChoiceModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_SESSION:
                return SessionModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_OBJECT3D:
                return Object3DModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_SCRATCH:
                return ScratchModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_SHAKE_CONTEST:
                return ShakeContestModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_QRCODE_HUNT_LEVEL:
                return QRCodeHuntLevelModuleFragment.newInstance(scenarioId, moduleId, 1);
            case Module.MODULE_TYPE_SILENCE:
                return SilenceModuleFragment.newInstance(scenarioId, moduleId, 1);
            case Module.MODULE_TYPE_SLASHER:
                return SlasherModuleFragment.newInstance(scenarioId, moduleId, 1);
            case Module.MODULE_TYPE_SONOMETER:
                return SonometerModuleFragment.newInstance(scenarioId, moduleId, 1);
            case Module.MODULE_TYPE_DIFFERENCES:
                return DifferencesModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_DIFFERENCES_PHOTOSPHERE:
                return DifferencesPhotosphereModuleFragment.newInstance(scenarioId, moduleId);
            case Module.MODULE_TYPE_PHOTO:
            case Module.MODULE_TYPE_SELFIE:
                return PhotoModuleFragment.newInstance(scenarioId, moduleId);
            default:
                return null;
        }
    }

    /**
     * Replaces whatever the container shows, dropping the screens a module pushed on the back
     * stack. The pops and the replace then run together, reordered, so no screen beneath is
     * resumed on the way. When the state is already saved, the back stack cannot be popped and is
     * left as is.
     */
    private void showFragment(ModuleFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                // Each entry is the transaction a module committed.
                ((FragmentTransaction) fragmentManager.getBackStackEntryAt(i)).setReorderingAllowed(true);
            }
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.setReorderingAllowed(true);
        }
        transaction.replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Runs and empties the pending actions. "load_module" shows the module with that _id, looked
     * for in the current scenario first, then in every scenario; other types are dropped.
     */
    @Override
    public void handlePendingActions() {
        List<Action> actions = DataProvider.getPendingActions();
        DataProvider.setPendingActions(null);
        if (actions == null) {
            return;
        }

        for (Action action : actions) {
            if (action == null) {
                continue;
            }
            if ("load_module".equals(action.type)) {
                loadModule(action.module);
            } else {
                Log.w(TAG, "Dropped action of type " + action.type);
            }
        }
    }

    private void loadModule(String moduleId) {
        int index = indexOf(mModules, moduleId);
        if (index < 0 && mExperience.scenarios != null) {
            for (int i = 0; i < mExperience.scenarios.size(); i++) {
                Scenario scenario = mExperience.scenarios.get(i);
                if (scenario.modules != null && indexOf(scenario.modules, moduleId) >= 0) {
                    if (mScenario != null) {
                        endScenario();
                    }
                    startScenario(i);
                    index = indexOf(mModules, moduleId);
                    break;
                }
            }
        }

        if (index < 0) {
            Log.w(TAG, "No module " + moduleId + " to load");
            return;
        }
        // The module is shown by the next step, or the one after it when it has no screen.
        mModuleIndex = index - 1;
        loadNextModule();
    }

    private static int indexOf(List<Module> modules, String moduleId) {
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i)._id != null && modules.get(i)._id.equals(moduleId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sums of score and maxScore over the current scenario's modules.
     */
    @Override
    public Pair<Integer, Integer> getScore() {
        int score = 0;
        int maxScore = 0;
        for (Module module : mModules) {
            score += module.score;
            maxScore += module.maxScore;
        }
        return new Pair<>(score, maxScore);
    }

    /**
     * What the current scenario adds to the stored experience and track scores.
     */
    @Override
    public Pair<Integer, Integer> getTotalScore() {
        return getScore();
    }

    private ModuleFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof ModuleFragment ? (ModuleFragment) fragment : null;
    }

    /**
     * The module screen sees the key first; what it consumes goes no further.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ModuleFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        ModuleFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
