/*
 * Plays several audio clips at once, each held in a map under a string tag, so playing a tag again
 * replaces that tag's earlier player. Tracks come from a Uri or a raw resource id, and when no tag
 * is given the Uri's string or the id's decimal text becomes the tag. Each new player is created
 * already prepared, set to loop or not, and started through startMedia, which applies the shared
 * mute flag. Non-looping players release themselves and leave the map when they finish. The
 * exclusive variants stop every stream first, unless the requested tag is already playing.
 */
package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;

public class AudioPlayer {

    /**
     * Static and not final, so it is shared by every AudioPlayer. It is applied to both channels
     * whenever a stream is unmuted, and 1.0f is MediaPlayer's full volume.
     */
    private static float VOLUME_MULTIPLIER = 1.0f;

    private Context mContext;
    /**
     * Holds at most one player per tag, because put replaces the old entry. Entries leave only
     * through the completion listener, stop(tag) or stopAll.
     */
    private HashMap<String, MediaPlayer> mStreams;
    /**
     * Read by startMedia, so players created or resumed after muteAll start silent rather than at
     * full volume.
     */
    private boolean mMuted = false;

    public AudioPlayer(Context context) {
        mContext = context;
        mStreams = new HashMap<>();
        mMuted = false;
    }

    public void playTrack(Uri audioTrack, boolean repeat) {
        playTrack(audioTrack.toString(), audioTrack, repeat);
    }

    /**
     * MediaPlayer.create returns a prepared player, so playback starts directly after create.
     */
    public void playTrack(final String tag, Uri audioTrack, boolean repeat) {
        // An earlier player under the same tag is stopped and released before being replaced, so
        // it does not keep playing unreferenced.
        MediaPlayer stream = mStreams.get(tag);

        if (stream != null) {
            stream.stop();
            stream.release();
        }

        stream = MediaPlayer.create(mContext, audioTrack);
        mStreams.put(tag, stream);

        stream.setLooping(repeat);

        // The listener captures the tag. Because looping players are skipped by the isLooping
        // check, they stay in the map until stop(tag) or stopAll removes them.
        stream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(!mp.isLooping()) {
                    try {
                        mp.stop();
                    }catch(IllegalStateException ignored) {}
                    try {
                        mp.release();
                    }catch(Exception ignored) {}

                    mStreams.remove(tag);
                }
            }
        });
        startMedia(stream);
    }

    public void playTrack(int resourceId, boolean repeat) {
        // A resource id becomes its decimal text as the tag, so id 42 is stored under "42" in the
        // same map as Uri tags.
        playTrack(String.valueOf(resourceId), resourceId, repeat);
    }

    public void playTrack(final String tag, int resourceId, boolean repeat) {
        MediaPlayer stream = mStreams.get(tag);

        // Here stop and release are each wrapped, so a player already stopped or in an illegal
        // state does not abort the replacement.
        if (stream != null) {
            try {
                stream.stop();
            }catch(IllegalStateException ignored) {}

            try {
                stream.release();
            }catch(Exception ignored) {}
        }

        stream = MediaPlayer.create(mContext, resourceId);
        mStreams.put(tag, stream);

        stream.setLooping(repeat);
        stream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(!mp.isLooping()) {
                    try {
                        mp.stop();
                    }catch(IllegalStateException ignored) {}
                    try {
                        mp.release();
                    }catch(Exception ignored) {}

                    mStreams.remove(tag);
                }
            }
        });
        startMedia(stream);
    }

    public void playTrackExclusive(Uri audioTrack, boolean repeat) {
        playTrackExclusive(audioTrack.toString(), audioTrack, repeat);
    }
    
    public void playTrackExclusive(String tag, Uri audioTrack, boolean repeat) {
        // Starts true, so an unknown tag, or a player whose isPlaying throws, counts as not
        // playing.
        boolean notPlaying = true;

        MediaPlayer stream = mStreams.get(tag);

        if (stream != null) {
            try {
                notPlaying = !stream.isPlaying();
            } catch(IllegalStateException e) {}
        }

        // If the tag is already playing, nothing changes and the other streams keep going.
        // Otherwise stopAll releases everything, including a paused player under this tag, and the
        // track restarts from the beginning.
        if (notPlaying) {
            stopAll();

            playTrack(tag, audioTrack, repeat);
        }
    }
    
    public void playTrackExclusive(int resourceId, boolean repeat) {
        playTrackExclusive(String.valueOf(resourceId), resourceId, repeat);
    }

    public void playTrackExclusive(String tag, int resourceId, boolean repeat) {
        boolean notPlaying = true;

        MediaPlayer stream = mStreams.get(tag);

        if (stream != null) {
            try {
                notPlaying = !stream.isPlaying();
            } catch(IllegalStateException e) {}
        }

        if (notPlaying) {
            stopAll();

            playTrack(tag, resourceId, repeat);
        }
    }

    /**
     * The null check covers a player that MediaPlayer.create could not build. Volume is set before
     * start so a muted player never sounds, and an IllegalStateException from a released player is
     * swallowed.
     */
    private void startMedia(MediaPlayer player) {
        if (player == null) {
            return;
        }

        try {
            if (mMuted) {
                player.setVolume(0.0f, 0.0f);
            } else {
                player.setVolume(VOLUME_MULTIPLIER, VOLUME_MULTIPLIER);
            }

            player.start();
        } catch (IllegalStateException e) {}
    }

    public boolean isPlaying() {

        // Returns true at the first stream reporting playback, and a stream whose isPlaying throws
        // counts as silent.
        for (MediaPlayer stream : mStreams.values()) {
            if (stream != null) {
                try {
                    if (stream.isPlaying()) {
                        return true;
                    }
                } catch(IllegalStateException e) {
                }
            }
        }

        return false;
    }

    public boolean isPlaying(String tag) {
        MediaPlayer stream = mStreams.get(tag);
        if(stream != null) {
            try {
                if(stream.isPlaying()) {
                    return true;
                }
            }catch (IllegalStateException e) {}
        }

        return false;
    }

    /**
     * Does nothing for an unknown tag. Otherwise it stops, releases and forgets the player,
     * ignoring errors from a player already released.
     */
    public void stop(String tag) {
        MediaPlayer stream = mStreams.get(tag);
        if(stream != null) {
            try {
                stream.stop();
            }catch(IllegalStateException e) {}

            try {
                stream.release();
            }catch(Exception e) {}

            mStreams.remove(tag);
        }
    }

    public void muteAll() {
        // The flag is set before the loop so later startMedia calls also stay silent.
        mMuted = true;

        for (MediaPlayer stream : mStreams.values()) {
            if (stream != null) {
                try {
                    stream.setVolume(0.0f, 0.0f);
                } catch(IllegalStateException e) {
                }
            }
        }
    }

    public void unMuteAll() {
        mMuted = false;

        for (MediaPlayer stream : mStreams.values()) {
            if (stream != null) {
                try {
                    stream.setVolume(VOLUME_MULTIPLIER, VOLUME_MULTIPLIER);
                } catch(IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Leaves the map and mute flag untouched, so resumeAll can restart the same players.
     */
    public void pauseAll() {

        for (MediaPlayer stream : mStreams.values()) {
            if (stream != null) {
                try {
                    stream.pause();
                } catch(IllegalStateException e) {
                }
            }
        }
    }

    public void resumeAll() {

        // Calls startMedia on every stored player, not only those that pauseAll paused, and
        // reapplies the current mute state.
        for (MediaPlayer stream : mStreams.values()) {
            startMedia(stream);
        }
    }

    public void stopAll() {

        // Uses an explicit iterator so entries can be removed during traversal without a
        // ConcurrentModificationException. Players are released without a stop call, and the map
        // ends empty.
        Iterator<MediaPlayer> iter = mStreams.values().iterator();
        while (iter.hasNext()) {
            MediaPlayer stream = iter.next();
            if (stream != null) {
                try {
                    stream.release();
                } catch(Exception e) {}
            }

            iter.remove();
        }
    }
}
