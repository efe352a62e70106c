/*
 * Wraps one MediaPlayer with its own status field, so calls the player would reject in its current
 * state are skipped instead of thrown. The expected order is init, setDataSource, optionally
 * setSurface, then prepare, which starts asynchronous preparation. onPrepared marks the player
 * prepared, starts playback at once, and then forwards the event to any listener set through
 * setOnPreparedListener. destroy stops the player, detaches the surface, releases it and clears
 * the reference, after which init must run again before any other call does anything.
 */
package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener {
    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    /**
     * These values mirror the player's state only as changed through this class's own methods.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_PREPARING = 1;
    private static final int STATUS_PREPARED = 2;
    private static final int STATUS_STARTED = 3;
    private static final int STATUS_PAUSED = 4;
    private static final int STATUS_STOPPED = 5;

    protected MediaPlayer mPlayer;
    private Surface mSurface;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private int mStatus = STATUS_IDLE;

    public void init(Context context) {
        mStatus = STATUS_IDLE;

        mPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off, and
        // it needs the WAKE_LOCK permission.
        mPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * The surface is remembered even when no player exists, and getSurface returns it.
     */
    public void setSurface(Surface surface) {
        if(mPlayer != null) {
            try {
                mPlayer.setSurface(surface);
            } catch (Exception ignored) {
            }
        }

        mSurface = surface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Any failure, including a call before init, is logged rather than thrown, and the status is
     * not changed.
     */
    public void setDataSource(String url) {
        try {
            mPlayer.setDataSource(url);
        } catch (Exception e) {
            Log.e(TAG, "Error setting media player data source", e);
        }
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    public void prepare() {
        if(mPlayer == null) {
            return;
        }

        // MediaPlayer accepts prepareAsync only from the idle or stopped state. The status changes
        // only after the call returns, so a failed call leaves the status as it was.
        if(mStatus == STATUS_IDLE || mStatus == STATUS_STOPPED) {
            try {
                mPlayer.prepareAsync();
                mStatus = STATUS_PREPARING;
            } catch (Exception e) {
                Log.e(TAG, "Error preparing asynchronously media player", e);
            }
        }
    }

    public void stop() {
        if(mPlayer == null) {
            return;
        }

        if(mStatus == STATUS_STARTED || mStatus == STATUS_PAUSED) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) { }

            mStatus = STATUS_STOPPED;
        }
    }

    public void pause() {
        if(mPlayer == null) {
            return;
        }

        // Both the player's own flag and the status must agree, so a player that finished on its
        // own is not paused.
        if(mPlayer.isPlaying() && mStatus == STATUS_STARTED) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
            }
            mStatus = STATUS_PAUSED;
        }
    }

    public void start() {
        if(mPlayer == null) {
            return;
        }

        // Resets volume to full on every start, and marks the player started even if start threw.
        if(mStatus == STATUS_PREPARED || mStatus == STATUS_PAUSED || mStatus == STATUS_STARTED) {
            try {
                mPlayer.setVolume(1.0f, 1.0f);
                mPlayer.start();
            } catch (IllegalStateException e) { }

            mStatus = STATUS_STARTED;
        }
    }

    public boolean isReadyToPlay() {
        return mStatus == STATUS_PREPARED || mStatus == STATUS_PAUSED || mStatus == STATUS_STARTED;
    }

    public boolean isPlaying() {
        if(mPlayer == null) {
            return false;
        }

        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The status is set first so that start passes its check. The outside listener runs after
        // playback has begun.
        mStatus = STATUS_PREPARED;

        start();
        if(mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    public void destroy() {
        if(mPlayer == null) {
            return;
        }

        // Stops before detaching the surface and releasing. Clearing mPlayer makes every later
        // call except init return early.
        stop();

        try {
            mPlayer.setSurface(null);
        } catch (Exception ignored) {}
        mSurface = null;
        try {
            mPlayer.release();
        } catch (Exception ignored) {}
        mPlayer = null;
    }
}
