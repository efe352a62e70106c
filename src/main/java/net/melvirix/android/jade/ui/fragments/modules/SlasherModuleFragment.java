/*
 * A multiplayer turn game drawn by SlasherView from a SlasherModel. createGame downloads every
 * entity's normal and slashed frames on a worker thread, builds the model, then on the main thread
 * attaches it to the view, routes touches to it and passes it to startGame with its update step.
 * The superclass's turn callbacks then reset the model and set PLAYING and GAME_OVER; each of
 * these, like each touch, locks the model, which the game loop also updates.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.game.slasher.SlasherView;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * The slasher game: each player in turn swipes across the flying targets to slash them for their
 * points.
 */
public class SlasherModuleFragment extends MultiplayerGameModuleFragment<SlasherModule> {

    private SlasherView mView;
    /**
     * Null until the posted runnable in createGame has run.
     */
    private SlasherModel mModel;

    public static ModuleFragment newInstance(String scenario, String module, int players) {
        ModuleFragment fragment = new SlasherModuleFragment();
        fragment.setArguments(arguments(scenario, module, players));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slasher_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, so the view is set if anything the superclass calls
        // from there needs it.
        mView = rootView.findViewById(R.id.game_view);
        super.onViewCreated(rootView, savedInstanceState);
    }

    /**
     * The model reads the targets' frames from downloaded files only, so they are downloaded
     * first, off the main thread.
     */
    @Override
    protected void createGame() {
        // Taken on the main thread, since getActivity() may return null once the worker runs after
        // a detach.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Null entities means nothing to download; the model is built anyway.
                if(module.entities != null) {
                    for(SlasherEntity entity : module.entities) {
                        // Both arrays must be non-null, as downloadFrames loops over them
                        // directly.
                        downloadFrames(context, entity.normalFrames);
                        downloadFrames(context, entity.slashedFrames);
                    }
                }
                final SlasherModel model = new SlasherModel(context, module);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view destroyed while frames downloaded drops the model, since mView
                        // belongs to it.
                        if(getView() == null) return;
                        mModel = model;
                        mView.setModel(model);
                        mView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Touches arrive on the main thread; the lock keeps them from
                                // interleaving with update, reset or setState.
                                synchronized (model) {
                                    model.touch(v, event);
                                }
                                // Returning true consumes the DOWN event, so the view keeps
                                // getting the MOVE and UP events that make up a swipe.
                                return true;
                            }
                        });
                        startGame(model, mView, model::update);
                    }
                });
            }
        }).start();
    }

    /**
     * Frames with no available URL are skipped. downloadFileSync blocks, so this runs only on
     * createGame's worker thread.
     */
    private static void downloadFrames(Context context, String[] frames) {
        for(String frame : frames) {
            String url = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(frame));
            if(url != null) {
                ResourceLoader.downloadFileSync(context, url);
            }
        }
    }

    @Override
    protected void onPrepareTurn() {
        // Needs mModel, which is set only once createGame's posted runnable has run.
        synchronized (mModel) {
            mModel.reset();
        }
    }

    @Override
    protected void onStartTurn() {
        synchronized (mModel) {
            mModel.setState(SlasherModel.State.PLAYING);
        }
    }

    @Override
    protected void onEndTurn() {
        synchronized (mModel) {
            mModel.setState(SlasherModel.State.GAME_OVER);
        }
    }

    @Override
    protected int getPlayInstruction() {
        return R.string.slasher_message_play;
    }
}
