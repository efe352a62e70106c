package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays short clips from res/raw through a SoundPool, keyed by their raw resource id. Loading is
 * asynchronous: a clip played before its load completes plays when the load completes.
 */
public class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    private Context mContext;
    private SoundPool mSoundPool;
    // Raw resource id to SoundPool sound id.
    private HashMap<Integer, Integer> mSoundIds = new HashMap<>();
    // Sound ids whose load completed.
    private HashSet<Integer> mLoaded = new HashSet<>();
    // Sound ids to play once loaded, with their volume.
    private HashMap<Integer, Float> mPendingPlays = new HashMap<>();

    public SoundPlayer(Context context, int streamType, int maxStreams) {
        mContext = context;
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .build();
        mSoundPool.setOnLoadCompleteListener(this);
    }

    /**
     * Starts loading the clip, once per raw id, and returns its SoundPool sound id.
     */
    public int loadSound(int rawResId) {
        Integer soundId = mSoundIds.get(rawResId);
        if(soundId == null) {
            soundId = mSoundPool.load(mContext, rawResId, 1);
            mSoundIds.put(rawResId, soundId);
        }
        return soundId;
    }

    public boolean isSoundLoaded(int rawResId) {
        Integer soundId = mSoundIds.get(rawResId);
        return soundId != null && mLoaded.contains(soundId);
    }

    /**
     * Plays the clip once at a volume from 0 to 1. Returns the stream id, or 0 when the clip
     * is still loading and will play once loaded.
     */
    public int play(int rawResId, float volume) {
        int soundId = loadSound(rawResId);
        if(mLoaded.contains(soundId)) {
            return mSoundPool.play(soundId, volume, volume, 1, 0, 1f);
        }
        mPendingPlays.put(soundId, volume);
        return 0;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        Float volume = mPendingPlays.remove(sampleId);
        if(status != 0) return;
        mLoaded.add(sampleId);
        if(volume != null) {
            soundPool.play(sampleId, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Frees the SoundPool; the player cannot be used afterwards.
     */
    public void release() {
        mSoundPool.release();
        mSoundIds.clear();
        mLoaded.clear();
        mPendingPlays.clear();
    }
}
