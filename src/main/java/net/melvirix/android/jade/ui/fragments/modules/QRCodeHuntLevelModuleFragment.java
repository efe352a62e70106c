/*
 * A multiplayer turn game in which QRCodeHuntLevelView draws a QRCodeHuntLevelModel built on a
 * worker thread and then passed to startGame with its update step. The superclass drives turns
 * through onPrepareTurn, onStartTurn and onEndTurn. A turn resets the model, clears the codes
 * scanned, sets PLAYING and registers an accelerometer listener whose readings become the model's
 * tilt; ending it unregisters the listener and sets GAME_OVER. Scans start from the button through
 * the scanner app's SCAN intent and score in onActivityResult only while the last state event was
 * PLAYING. Every access here locks the model, which the game loop also updates.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashSet;
import java.util.Set;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelView;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.ui.Theme;

/**
 * The marble level of the QR code hunt: each player in turn tilts the device to keep the marble
 * off the arena's edge (each touch costs the module's penalty) and scans the module's codes with
 * the device's scanner app; each code gives the module's reward once per turn.
 */
public class QRCodeHuntLevelModuleFragment extends MultiplayerGameModuleFragment<QRCodeHuntLevelModule> implements SensorEventListener {

    private static final int REQUEST_SCAN = 1;
    /**
     * SCAN and the SCAN_RESULT extra are the ZXing Barcode Scanner intent contract; any app
     * answering the action can serve.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";

    private QRCodeHuntLevelView mView;
    private FloatingActionButton mScanButton;
    private QRCodeHuntLevelModel mModel;
    private SensorManager mSensorManager;
    private QRCodeHuntLevelModel.State mState;
    /**
     * Codes scored in the current turn; add() returning false marks a repeat. Cleared at each turn
     * start, so every player can score each code once.
     */
    private final Set<String> mScannedCodes = new HashSet<>();

    public static ModuleFragment newInstance(String scenario, String module, int players) {
        ModuleFragment fragment = new QRCodeHuntLevelModuleFragment();
        fragment.setArguments(arguments(scenario, module, players));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_hunt_level_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, so any overridden method it reaches, such as
        // applyTheme using mScanButton, sees them set.
        mView = rootView.findViewById(R.id.game_view);
        mScanButton = rootView.findViewById(R.id.fab_scan);
        // onClick handles this button and passes every other view to the superclass.
        mScanButton.setOnClickListener(this);
        super.onViewCreated(rootView, savedInstanceState);
        soundPlayer.loadSound(R.raw.penalty_buzzer);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mScanButton);
    }

    /**
     * The model's constructor downloads the level's pictures, so it is built off the main thread.
     */
    @Override
    protected void createGame() {
        // Taken on the main thread: getActivity() may return null once the fragment detaches while
        // the worker runs, and the application context does not hold the activity.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QRCodeHuntLevelModel model = new QRCodeHuntLevelModel(context, module);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was destroyed while the model was built, the model is
                        // dropped, since mView belongs to the destroyed view.
                        if(getView() == null) return;
                        mModel = model;
                        mView.setModel(model);
                        startGame(model, mView, model::update);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        // Stops the sensor with the screen even if a turn is still running.
        stopSensor();
        super.onDestroyView();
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
        mScannedCodes.clear();
        synchronized (mModel) {
            mModel.setState(QRCodeHuntLevelModel.State.PLAYING);
        }
        // The manager is kept only while a turn runs; stopSensor reads its being non-null as a
        // registered listener.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onEndTurn() {
        stopSensor();
        synchronized (mModel) {
            mModel.setState(QRCodeHuntLevelModel.State.GAME_OVER);
        }
    }

    @Override
    protected int getPlayInstruction() {
        return R.string.level_message_play;
    }

    @Override
    protected int getMaxScore() {
        return module.points;
    }

    /**
     * A second call does nothing, since the manager is nulled. Zeroing the tilt stops the marble
     * being pushed once the turn ends or the view goes.
     */
    private void stopSensor() {
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            synchronized (mModel) {
                mModel.tilt.set(0, 0);
            }
        }
    }

    /**
     * The device's tilt rolls the marble: tilting the right edge down rolls it right, the top
     * edge down rolls it up.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mModel) {
            // Only x is negated: the accelerometer's x is negative when the right edge is down, so
            // -values[0] pushes right. values[2], the axis through the screen, is unused.
            mModel.tilt.set(-event.values[0], event.values[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The scan button shows only while a turn is played.
     */
    @Override
    protected void onGameEvent(int id, Object data) {
        super.onGameEvent(id, data);
        if(id == EVENT_STATE) {
            // Kept so onActivityResult can refuse scans that come back after the turn left
            // PLAYING.
            mState = (QRCodeHuntLevelModel.State) data;
            if(mState == QRCodeHuntLevelModel.State.PLAYING) {
                mScanButton.show();
            } else {
                mScanButton.hide();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_scan) {
            try {
                // ActivityNotFoundException is thrown when no installed app answers the SCAN
                // action.
                startActivityForResult(new Intent(SCAN_ACTION), REQUEST_SCAN);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.level_scanner_missing, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or one with no data returns quietly.
        if(requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK || data == null) return;
        // The timer can end the turn while the scanner is open; such a code scores nothing and is
        // not recorded.
        if(mState != QRCodeHuntLevelModel.State.PLAYING) return;

        String code = data.getStringExtra(SCAN_RESULT);
        // Unknown codes are rejected before the set is touched, so they never block a real code.
        if(!module.codes.contains(code)) {
            Toast.makeText(getActivity(), R.string.level_code_unknown, Toast.LENGTH_SHORT).show();
        } else if(!mScannedCodes.add(code)) {
            Toast.makeText(getActivity(), R.string.level_code_already_scanned, Toast.LENGTH_SHORT).show();
        } else {
            synchronized (mModel) {
                // Example: with a reward of 10, three different codes in a turn add 30; scanning
                // one of them again adds nothing.
                mModel.addPoints(module.reward);
            }
        }
    }
}
