/*
 * Checks the app's two media helpers against Robolectric's shadow media player. AudioPlayer keeps
 * one player per tag, either a raw resource id or a URI string, and replacing or stopping a tag
 * ends its player. MediaPlayerWrapper skips calls that the player's current state does not allow
 * and has the player started once preparation completes.
 */
package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import net.melvirix.android.jade.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    /**
     * Every player created during a test, in creation order, so the tests can reach them by index.
     */
    private final List<MediaPlayer> created = new ArrayList<>();
    private Context app;

    @Before
    public void acceptAnyMedia() {
        app = RuntimeEnvironment.getApplication();
        // Every data source is described as 1000 ms long with no preparation delay, so any URI can
        // be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void audioPlayerPlaysTaggedTracksAndStopsThem() {
        AudioPlayer audio = new AudioPlayer(app);
        audio.playTrack(R.raw.countdown, true);
        MediaPlayer raw = created.get(0);
        assertEquals(State.STARTED, state(raw));
        assertTrue(raw.isLooping());
        // A raw track is tagged with its resource id as a string.
        assertTrue(audio.isPlaying(String.valueOf(R.raw.countdown)));

        Uri uri = Uri.parse("file:///sounds/tone.wav");
        String tag = uri.toString();
        audio.playTrack(uri, false);
        MediaPlayer file = created.get(1);
        assertEquals(DataSource.toDataSource(app, uri), shadowOf(file).getDataSource());
        assertEquals(State.STARTED, state(file));
        assertFalse(file.isLooping());

        // Playing a tag again replaces its player.
        audio.playTrack(uri, false);
        assertEquals(State.END, state(file));
        ShadowLooper.idleMainLooper();
        audio.stop(tag);
        // Index 2 is the player that replaced the first URI player.
        assertEquals(State.END, state(created.get(2)));
        assertFalse(audio.isPlaying(tag));
        // The looping raw track is still playing under its own tag.
        assertTrue(audio.isPlaying());

        audio.stopAll();
        assertEquals(State.END, state(raw));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void wrapperStartsWhenPreparedAndSkipsCallsInTheWrongState() {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        wrapper.init(app);
        wrapper.setDataSource("file:///videos/clip.mp4");
        MediaPlayer player = wrapper.getPlayer();
        AtomicBoolean prepared = new AtomicBoolean();
        wrapper.setOnPreparedListener(mp -> prepared.set(true));
        wrapper.start();
        wrapper.pause();
        wrapper.stop();
        // Before prepare, start, pause and stop are all skipped, so the player stays INITIALIZED.
        assertEquals(State.INITIALIZED, state(player));

        wrapper.prepare();
        // The second prepare is skipped while the first is still PREPARING.
        wrapper.prepare();
        assertEquals(State.PREPARING, state(player));
        // Idling delivers the prepared callback, and by then the wrapper has started the player.
        ShadowLooper.idleMainLooper();
        assertTrue(prepared.get());
        assertEquals(State.STARTED, state(player));
        assertTrue(wrapper.isReadyToPlay());

        wrapper.pause();
        assertEquals(State.PAUSED, state(player));
        wrapper.start();
        assertEquals(State.STARTED, state(player));
        wrapper.stop();
        assertEquals(State.STOPPED, state(player));
        wrapper.pause();
        // Pausing a stopped player is skipped too.
        assertEquals(State.STOPPED, state(player));
        // A stopped player can be prepared again and starts as before.
        wrapper.prepare();
        ShadowLooper.idleMainLooper();
        assertEquals(State.STARTED, state(player));

        wrapper.destroy();
        assertEquals(State.END, state(player));
        assertNull(wrapper.getPlayer());
        assertFalse(wrapper.isPlaying());
    }
}
