package net.melvirix.android.jade.util;

import android.os.SystemClock;

/**
 * A countdown of a given length that can be started, paused, moved and expired. Each operation
 * returns the Timer to use from then on (mTimer = mTimer.start()), except reset(), which resets
 * this Timer itself and returns it. Times are in milliseconds on SystemClock.elapsedRealtime();
 * Long.MIN_VALUE means "not started".
 */
public class Timer {

    public enum State {
        RESET, RUNNING, PAUSED, EXPIRED
    }

    // Not final: reset() changes this Timer in place, because some callers drop its result.
    private State mState;
    private long mLength;
    private long mTotalLength;
    private long mLastStartTime;
    private long mRemainingTime;

    /**
     * @param length        the length of the current run
     * @param totalLength   the length that reset() returns to
     * @param lastStartTime the clock time of the last start while RUNNING, else Long.MIN_VALUE
     * @param remainingTime the time left at the last start or pause
     */
    public Timer(State state, long length, long totalLength, long lastStartTime, long remainingTime) {
        mState = state;
        mLength = length;
        mTotalLength = totalLength;
        mLastStartTime = lastStartTime;
        mRemainingTime = remainingTime;
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The time left, counted down live while RUNNING, never below 0.
     */
    private long getRemainingTime() {
        long remaining = mRemainingTime;
        if(mState == State.RUNNING) {
            remaining -= now() - mLastStartTime;
        }
        return Math.max(0, remaining);
    }

    public long getLength() {
        return mLength;
    }

    public long getElapsedTime() {
        return mLength - getRemainingTime();
    }

    /**
     * A running timer whose time is up is expired too.
     */
    public boolean isExpired() {
        return mState == State.EXPIRED || (mState == State.RUNNING && getRemainingTime() <= 0);
    }

    public boolean isRunning() {
        return mState == State.RUNNING && !isExpired();
    }

    public Timer start() {
        if(mState == State.RUNNING) return this;
        return new Timer(State.RUNNING, mLength, mTotalLength, now(), mRemainingTime);
    }

    public Timer pause() {
        if(mState != State.RUNNING) return this;
        return new Timer(State.PAUSED, mLength, mTotalLength, Long.MIN_VALUE, getRemainingTime());
    }

    /**
     * Moves to elapsedMillis from the start; a running timer keeps running from there.
     */
    public Timer seekTo(long elapsedMillis) {
        long remaining = Math.max(0, Math.min(mLength, mLength - elapsedMillis));
        if(mState == State.RUNNING) {
            return new Timer(State.RUNNING, mLength, mTotalLength, now(), remaining);
        }
        return new Timer(State.PAUSED, mLength, mTotalLength, Long.MIN_VALUE, remaining);
    }

    public Timer expire() {
        return new Timer(State.EXPIRED, mLength, mTotalLength, Long.MIN_VALUE, 0);
    }

    /**
     * Resets this Timer itself to its total length, not started, and returns it.
     */
    public Timer reset() {
        mState = State.RESET;
        mLength = mTotalLength;
        mLastStartTime = Long.MIN_VALUE;
        mRemainingTime = mTotalLength;
        return this;
    }
}
