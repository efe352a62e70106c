package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.MultiplayerModule;

/**
 * Base of the microphone games. While a turn runs, the microphone's level (the peak of each read,
 * as a percentage of full scale) is sampled with the timer, and the turn's score comes from the
 * mean level by scoreFor(). Without the microphone (no permission, or no recorder) there is no
 * level, and the turn scores 0.
 */
public abstract class SoundLevelModuleFragment extends MultiplayerGameModuleFragment<MultiplayerModule> {
    private static final String TAG = SoundLevelModuleFragment.class.getSimpleName();

    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int SAMPLE_RATE = 44100;
    /**
     * The level while the microphone is not read.
     */
    private static final float NO_LEVEL = -1;

    private volatile boolean mListening;
    private volatile float mLevel;
    private float mLevelSum;
    private int mSamples;

    /**
     * The turn's score for a mean level from 0 (silence) to 100 (full scale).
     */
    protected abstract int scoreFor(float meanLevel);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sound_level_module, container, false);
    }

    @Override
    protected void createGame() {
        if(!hasPermission()) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        prepareTurn();
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroyView() {
        mListening = false;
        super.onDestroyView();
    }

    @Override
    protected void onPrepareTurn() {
        mLevel = NO_LEVEL;
        mLevelSum = 0;
        mSamples = 0;
    }

    @Override
    protected void onStartTurn() {
        if(hasPermission()) {
            mListening = true;
            new Thread(mListen).start();
        }
    }

    @Override
    protected void onTurnTick() {
        if(mLevel != NO_LEVEL) {
            mLevelSum += mLevel;
            mSamples++;
        }
        mCurrentScore = mSamples > 0 ? scoreFor(mLevelSum / mSamples) : 0;
        updateScore();
    }

    @Override
    protected void onEndTurn() {
        mListening = false;
    }

    /**
     * Reads the microphone until the turn ends, keeping the last read's level.
     */
    private final Runnable mListen = new Runnable() {
        @Override
        public void run() {
            AudioRecord recorder = null;
            try {
                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                recorder.startRecording();
                short[] buffer = new short[bufferSize / 2];
                while(mListening) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if(read <= 0) break;
                    int peak = 0;
                    for(int i = 0; i < read; i++) {
                        peak = Math.max(peak, Math.abs(buffer[i]));
                    }
                    mLevel = peak * 100f / 32768f;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading the microphone", e);
            } finally {
                mLevel = NO_LEVEL;
                if(recorder != null) {
                    recorder.release();
                }
            }
        }
    };
}
