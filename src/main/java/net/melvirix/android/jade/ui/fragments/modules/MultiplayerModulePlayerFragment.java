/*
 * Lets the group choose how many people will play a multiplayer module, then swaps in the concrete
 * game fragment for that module's type. onViewCreated wires a pulsing continue button, loads the
 * optional background, and sets the picker to show plural labels, preselecting the session's
 * people count. Tapping continue stops the pulse and calls launchModule. launchModule clears the
 * shared handler, chooses a fragment from module.type and replaces the container with it on the
 * back stack. The animator is also released in onDestroyView.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;

public class MultiplayerModulePlayerFragment extends ModuleFragment<Module> implements View.OnClickListener {

    private static final String TAG = MultiplayerModulePlayerFragment.class.getSimpleName();

    private ImageView mBackground;
    private NumberPicker mPlayersPicker;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        MultiplayerModulePlayerFragment fragment = new MultiplayerModulePlayerFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiplayer_module_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        mPlayersPicker = view.findViewById(R.id.players_picker);
        mFabContinue = view.findViewById(R.id.fab_continue);

        // The animator is created before the null-module check so that onClick and onDestroyView
        // always find it, but it is started only when a module is present.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);

        if (module == null)
            return;

        if(mFabContinueAnimator != null)
            mFabContinueAnimator.start();

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        // Each picker value is formatted through a plurals resource: getQuantityString uses the
        // value both to choose the plural form and as the format argument, so 1 and 3 can get
        // different wording.
        mPlayersPicker.setFormatter(new NumberPicker.Formatter() {
            // Resources are fetched once, while the fragment is attached, and reused for every
            // format call.
            Resources res = getResources();
            @Override public String format(int value) {
                return res.getQuantityString(R.plurals.multiplayer_module_players_template, value, value);
            }
        });
        // Without a session, the picker keeps whatever value it starts with.
        if(SessionProvider.getInstance() != null) {
            mPlayersPicker.setValue(SessionProvider.getInstance().people);
        }
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Apply theme
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.message));
        Theme.getInstance().apply(mPlayersPicker);
        Theme.getInstance().apply(mFabContinue);

    }

    @Override
    public void onDestroyView() {
        // The pulse animation is bound to the FAB, which goes away with this view.
        if(mFabContinueAnimator != null)
            mFabContinueAnimator.release();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fab_continue:
                // The pulse is stopped before the fragment is replaced.
                if(mFabContinueAnimator != null)
                    mFabContinueAnimator.release();
                launchModule();
                break;
        }
    }

    private void launchModule() {
        if (handler != null) {
            // Passing null removes every pending runnable and message on the handler, so nothing
            // queued for this screen runs after the switch.
            handler.removeCallbacksAndMessages(null);
        }

        int people = mPlayersPicker.getValue();

        // Each recognised type string maps to a game fragment that receives the same scenario and
        // module ids plus the chosen number of players.
        ModuleFragment fragment = null;
        if ("level".equals(module.type)) {
            fragment = QRCodeHuntLevelModuleFragment.newInstance(scenarioId, moduleId, people);
        } else if ("shake_contest".equals(module.type)) {
            fragment = ShakeContestModuleFragment.newInstance(scenarioId, moduleId, people);
        } else if ("silence".equals(module.type)) {
            fragment = SilenceModuleFragment.newInstance(scenarioId, moduleId, people);
        } else if ("slasher".equals(module.type)) {
            fragment = SlasherModuleFragment.newInstance(scenarioId, moduleId, people);
        } else if ("sonometer".equals(module.type)) {
            fragment = SonometerModuleFragment.newInstance(scenarioId, moduleId, people);
        }

        try {
            // Adding to the back stack lets back return to the player picker.
            // commitAllowingStateLoss lets the switch go through even after state has been saved,
            // and any exception, for example from a detached fragment, is logged instead of
            // crashing.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
        } catch(Exception e) {
            Log.e(TAG, "Error loading module fragment", e);
        }
    }
}
