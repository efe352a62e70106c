/*
 * Shows a module's pictures in a pager, with an optional sound track and optional timed page
 * changes, plus play, pause, seek, previous, next and continue controls. onViewCreated copies and
 * sorts the module's pictures and builds a Timer when no picture time is negative and at least one
 * is positive. It then starts playback if autoplay is set. The layout holds a normal and a
 * fullscreen set of views, and switchFullscreen points every view field at one set whenever
 * landscape changes, so other methods must go through the fields rather than fixed IDs. While
 * playing, a Runnable reposted every 200 ms on the inherited handler moves the seek bar and, in
 * timed mode, selects the page whose time has been reached.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

public class DiaporamaModuleFragment extends ModuleFragment<DiaporamaModule> implements View.OnClickListener,SeekBar.OnSeekBarChangeListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener {

    private static final String TAG = DiaporamaModuleFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    private TextView mTextView;
    private ProgressBar mProgress;
    /**
     * Sorted, null-free copy of the module's pictures; the adapter reads the same list through
     * mAdapter.mPictures, so both must be reassigned together.
     */
    private ArrayList<Picture> mPictures;
    private PicturePagerAdapter mAdapter;
    private FloatingActionButton mFabPlay;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;
    private View mFullscreen;
    private SeekBar mPlayerSeekbar;
    /**
     * Stays null until the downloaded sound file opens, and releasePlayer sets it back to null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Non-null only in timed mode. Every Timer call's result is stored back into this field, so a
     * call whose result is dropped has no effect here.
     */
    private Timer mTimer;
    /**
     * Pending sound download; it is cancelled when a new download starts and in onDestroyView.
     */
    private Future mRequest;
    /**
     * Play state seen on the previous updatePlayButton call, used to detect when it flips.
     */
    private boolean mIsPlaying;
    /**
     * Page last selected by loadPicture; switchFullscreen restores it on the newly bound pager.
     */
    private int mPictureIndex;
    /**
     * Hint animations on the two play buttons, released on the first play press.
     */
    private ClickMeAnimator mPlayAnimator;
    private ClickMeAnimator mFullscreenPlayAnimator;

    public DiaporamaModuleFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the argument bundle under the keys scenario and module.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        DiaporamaModuleFragment fragment = new DiaporamaModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diaporama_module, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // An empty list is set first so the adapter and switchFullscreen have a non-null list
        // before the module is read.
        mPictures = new ArrayList<>();
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
        mFullscreen = v.findViewById(R.id.fullscreen);
        // Binds every view field to the set for the current orientation and must run before
        // mViewPager or the buttons are used. The list is still empty here, so no Timer is built
        // by this call.
        switchFullscreen(landscape);
        mPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fab_play));
        mFullscreenPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fullscreen_fab_play));

        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        // Without a module the pager stays empty and only the theme is applied.
        if(module == null) {
            applyTheme();
            return;
        }
        if(module.pictures != null) {
            // ArrayList.clone gives a shallow copy, so the sort and null removal below leave the
            // module's own list unchanged.
            mPictures = (ArrayList<Picture>) module.pictures.clone();
        }
        // Removes every null entry, not just the first.
        mPictures.removeAll(Collections.singleton(null));
        // Timed mode needs every time to be non-negative. For times 0, 5000, 2000 the loop ends
        // with maxPictureTime 5000; one negative time stops the loop and disables timed mode.
        boolean timedTransitions = true;
        long maxPictureTime = 0;
        for(Picture picture : mPictures){
            if(picture.time < 0) {
                timedTransitions = false;
                break;
            } else if(picture.time > maxPictureTime) {
                maxPictureTime = picture.time;
            }
        }

        // If all times are zero, maxPictureTime stays 0 and the pictures fall back to manual,
        // order-based paging.
        if(timedTransitions && maxPictureTime > 0) {
            // Ascending time order is what lets loadPicture's scan stop at the latest picture
            // already reached.
            Collections.sort(mPictures, new Comparator<Picture>() {
                @Override
                public int compare(Picture pictureA, Picture pictureB) {
                    // ASC order
                    if (pictureA.time > pictureB.time) return 1;
                    if (pictureA.time < pictureB.time) return -1;
                    return 0;
                }
            });
            if(mPictures.size() > 0) {
                maxPictureTime = mPictures.get(mPictures.size() - 1).time;
            }
            // The timer spans up to the latest picture time; a loaded sound replaces it with one
            // as long as the sound. Swiping is turned off because the timer chooses the page.
            mTimer = new Timer(Timer.State.RESET, maxPictureTime, maxPictureTime, Long.MIN_VALUE, maxPictureTime);
            mViewPager.setSwipeable(false);
        } else {
            // Manual mode: pictures are sorted by their order field, and the previous and next
            // buttons appear only when there are at least two pictures.
            Collections.sort(mPictures, new Comparator<Picture>() {
                        @Override
                        public int compare ( final Picture object1, final Picture object2){
                            return object1.order - object2.order;
                        }
                    });
            if(mPictures.size() > 1) {
                mFabPrevious.show();
                mFabNext.show();
            }
        }

        // The adapter was built with the earlier empty list, so it must be pointed at the new copy
        // before notifyDataSetChanged.
        mAdapter.mPictures = mPictures;
        if(mPictures != null && mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
        } else {
            mViewPagerIndicator.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();

        // The play bar is shown only when there is something to play, either timed pictures or a
        // sound.
        if(mTimer != null || module.sound != null) {
            // Timed pictures or sound are defined
            v.findViewById(R.id.controls).setVisibility(View.VISIBLE);
            v.findViewById(R.id.fullscreen_controls).setVisibility(View.VISIBLE);
            // Hide continue button if controls are displayed
            v.findViewById(R.id.fullscreen_fab_continue).setVisibility(View.GONE);
            // Without autoplay, both play buttons animate until one is pressed.
            if(module.autoplay) {
                startPlayer();
            } else {
                mPlayAnimator.start();
                mFullscreenPlayAnimator.start();
            }

        }
        // Text is rendered as Markdown with clickable links; a module without text is forced into
        // sensor landscape instead.
        if(!Strings.isNullOrEmpty(module.text)) {
            MarkdownUtils.applyMarkdown(mTextView, module.text);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            v.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
        } else {
            try {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch(Exception e) {
                Log.e(TAG, "Error setting screen orientation", e);
            }
        }
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        // Themes both view sets by ID, whichever set is active. The null check covers a call made
        // before mFullscreen is bound.
        super.applyTheme();
        if(mFullscreen != null)
            mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
        Theme.getInstance().apply((FloatingActionButton)getView().findViewById(R.id.fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fab_play));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fab_previous));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fab_next));
        Theme.getInstance().apply((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_play));
        Theme.getInstance().apply((FloatingActionButton)getView().findViewById(R.id.fullscreen_controls_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_previous));
        Theme.getInstance().applyPrimary((FloatingActionButton)getView().findViewById(R.id.fullscreen_fab_next));
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.player_card));
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply((SeekBar)getView().findViewById(R.id.player_seekbar));
        Theme.getInstance().apply((SeekBar)getView().findViewById(R.id.fullscreen_player_seekbar));
    }

    @Override
    protected void setOrientation() {
        try {
            // Lets this module follow the sensor in all four orientations.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } catch(Exception e) {
            Log.e(TAG, "Error setting screen orientation", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // landscape is read before and after the superclass call, and the view sets are swapped
        // only when its value differs.
        boolean wasLandscape = landscape;
        super.onConfigurationChanged(newConfig);
        if(wasLandscape != landscape) {
            switchFullscreen(landscape);
        }
    }

    private void startPlayer() {
        // The first press with a sound defined and no player downloads the file; the callback
        // creates the player and calls startPlayer again, which then takes the else branch.
        // Without a sound the else branch runs the timer alone.
        if(mMediaPlayer == null && module.sound != null) {
            if(mRequest != null) {
                // Cancelling a pending download keeps two callbacks from each creating a player.
                mRequest.cancel(true);
            }
            mProgress.setVisibility(View.VISIBLE);
            String resource = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.sound));
            mRequest = ResourceLoader.downloadFile(getActivity(), resource).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    // A null file, or a sound that cannot be opened, leaves nothing playing.
                    mProgress.setVisibility(View.GONE);
                    if (file == null) return;
                    mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                    if (mMediaPlayer == null) return;
                    if(mTimer != null) {
                        // In timed mode the timer length becomes the sound's duration, so seek
                        // bar, pages and sound share one span. With pictures up to 5000 and a
                        // 12000 ms sound, the timer runs 12000.
                        long duration = mMediaPlayer.getDuration();
                        mTimer = new Timer(Timer.State.RESET, duration, duration, Long.MIN_VALUE, duration);
                    }
                    // The error and completion callbacks rely on these listeners being set on each
                    // new player.
                    mMediaPlayer.setOnErrorListener(DiaporamaModuleFragment.this);
                    mMediaPlayer.setOnCompletionListener(DiaporamaModuleFragment.this);
                    startPlayer();
                }
            });
        } else {
            if(mMediaPlayer != null) mMediaPlayer.start();
            if(mTimer != null) {
                // An expired timer is reset first so playback starts again from zero instead of
                // staying at the end.
                if(mTimer.isExpired())
                    mTimer.reset();
                mTimer = mTimer.start();
            }
            // Starts the 200 ms progress ticks.
            if(handler != null) handler.post(mUpdateTimeTask);
            updatePlayButton(true);
        }
    }

    private void pausePlayer() {
        // Pauses the sound and the timer together and stops the ticks, so progress and pages
        // freeze where they are.
        if(mMediaPlayer != null) mMediaPlayer.pause();
        if(mTimer != null) mTimer = mTimer.pause();
        if(handler != null) handler.removeCallbacks(mUpdateTimeTask);
        updatePlayButton(true);
    }

    private void seekTo(long timeMillis) {
        // When both exist, the timer's length wins; after a sound loads, it equals the sound's
        // duration anyway.
        long duration = 0;
        if(mMediaPlayer != null) {
            mMediaPlayer.seekTo((int)timeMillis);
            duration = mMediaPlayer.getDuration();
        }
        if(mTimer != null) {
            mTimer = mTimer.seekTo(timeMillis);
            duration = mTimer.getLength();
        }
        updateProgress(timeMillis, duration);
    }

    private void stopPlayer() {
        // Unlike pausePlayer, this expires the timer, so the next start resets it to zero.
        if(mMediaPlayer != null) mMediaPlayer.stop();
        if(mTimer != null) mTimer = mTimer.expire();
        if(handler != null) handler.removeCallbacks(mUpdateTimeTask);
        updatePlayButton(true);
    }

    /**
     * Clearing the completion listener stops onCompletion from running against views that are
     * being destroyed. The player is released and a later play creates a new one.
     */
    private void releasePlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The timer is expired and the ticks are removed as well, so nothing keeps updating views
        // after release.
        if(mTimer != null) mTimer = mTimer.expire();
        if(handler != null) handler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * The timer takes precedence: it drives the seek bar and the current page. Otherwise only the
     * sound's position is shown, and the play icon flips back once the sound stops.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if(mTimer != null) {
                updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
                loadPicture(mTimer.getElapsedTime());
            } else if(mMediaPlayer != null) {
                updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                updatePlayButton(false);
            }
            // Reposts itself every 200 ms until removeCallbacks is called in pause, stop, release
            // or completion.
            if(handler != null) handler.postDelayed(this, 200);
        }
    };

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call the completion listener too, so onCompletion
        // rewinds after an error.
        stopPlayer();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds the sound, the timer and the seek bar to 0 so the next play starts from the
        // beginning.
        pausePlayer();
        if(handler != null) handler.removeCallbacks(mUpdateTimeTask);
        seekTo(0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the finger lifts; progress is mapped onto the length, so progress 50 of
        // max 100 on a 12000 ms length seeks to 6000.
        if(mPlayerSeekbar == null) {
            return;
        }
        if(mTimer != null) {
            seekTo(seekBar.getProgress() * mTimer.getLength() / mPlayerSeekbar.getMax());
        } else if(mMediaPlayer != null) {
            seekTo(seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    private void updateProgress(long current, long duration){
        updatePlayButton(false);
        if(mPlayerSeekbar == null) return;

        // For current 3000, duration 12000 and max 100, the progress is 25. With a zero duration
        // the float division gives NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        int progress = (int)(((float)current / duration) * mPlayerSeekbar.getMax());
        mPlayerSeekbar.setProgress(progress);
    }

    /**
     * mIsPlaying follows the MediaPlayer or the timer. The icon is changed only when that state
     * flips, unless forceChange is set.
     */
    private void updatePlayButton(boolean forceChange){
        boolean wasPlaying = mIsPlaying;
        // Playing means either the sound or the timer is running, so timer-only modules show the
        // pause icon too.
        mIsPlaying = (mMediaPlayer != null && mMediaPlayer.isPlaying()) || (mTimer != null && mTimer.isRunning());
        if(wasPlaying != mIsPlaying || forceChange){
            if(mIsPlaying){
                mFabPlay.setImageResource(R.drawable.ic_pause);
            } else {
                mFabPlay.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * Picks the picture with the largest time not beyond the given time, falling back to the first
     * picture. With times 0, 2000, 5000 and time 3000, index 1 is chosen; the scan relies on the
     * ascending sort.
     */
    private void loadPicture(long time) {
        if(time < 0 || mPictures == null) return;

        int closestIndex = -1;
        Picture closestPicture = null;
        for(int index = 0, len = mPictures.size(); index < len; index++) {
            Picture pict = mPictures.get(index);
            if(closestPicture == null || (time >= pict.time && pict.time >= closestPicture.time)) {
                closestIndex = index;
                closestPicture = pict;
            }
        }
        // The page is set only when the index changes, so the 200 ms ticks don't re-select the
        // same page over and over.
        if(closestIndex >= 0 && closestIndex != mPictureIndex) {
            mPictureIndex = closestIndex;
            mViewPager.setCurrentItem(mPictureIndex);
        }
    }

    @Override
    public void onPause() {
        // Pausing here keeps sound and timer from running while the fragment is not in front.
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling the download keeps its callback from creating a player after the views are
        // gone.
        if(mRequest != null) mRequest.cancel(true);
        releasePlayer();
        if(mPlayAnimator != null) mPlayAnimator.release();
        if(mFullscreenPlayAnimator != null) mFullscreenPlayAnimator.release();
        super.onDestroyView();
    }

    /**
     * Both view sets exist in the layout. This rebinds every view field, listener and the adapter
     * to the active set, then repeats the sort for it, and the timer setup while there is no timer.
     */
    private void switchFullscreen(boolean fullscreen) {
        if(mFullscreen == null) {
            // Views are not created yet.
            return;
        }
        // INVISIBLE, not GONE, is used to hide the fullscreen set.
        if(fullscreen) {
            mFullscreen.setVisibility(View.VISIBLE);
            mViewPager = getView().findViewById(R.id.fullscreen_viewpager);
            mViewPagerIndicator = getView().findViewById(R.id.fullscreen_viewpager_indicator);
            mProgress = getView().findViewById(R.id.fullscreen_progress);
            mFabPlay = getView().findViewById(R.id.fullscreen_fab_play);
            mFabPrevious = getView().findViewById(R.id.fullscreen_fab_previous);
            mFabNext = getView().findViewById(R.id.fullscreen_fab_next);
            mFabContinue = getView().findViewById(R.id.fullscreen_controls_fab_continue);
            mPlayerSeekbar = getView().findViewById(R.id.fullscreen_player_seekbar);
        } else {
            mFullscreen.setVisibility(View.INVISIBLE);
            mViewPager = getView().findViewById(R.id.viewpager);
            mViewPagerIndicator = getView().findViewById(R.id.viewpager_indicator);
            mProgress = getView().findViewById(R.id.progress);
            mFabPlay = getView().findViewById(R.id.fab_play);
            mFabPrevious = getView().findViewById(R.id.fab_previous);
            mFabNext = getView().findViewById(R.id.fab_next);
            mFabContinue = getView().findViewById(R.id.fab_continue);
            mPlayerSeekbar = getView().findViewById(R.id.player_seekbar);
        }

        // The text view exists once in the layout and is shared by both sets.
        mTextView = getView().findViewById(R.id.text);
        mFabPlay.setOnClickListener(this);
        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        // The standalone fullscreen continue button is shown when no play controls are displayed,
        // so it needs a listener in both modes.
        getView().findViewById(R.id.fullscreen_fab_continue).setOnClickListener(this);
        mPlayerSeekbar.setOnSeekBarChangeListener(this);

        // The newly bound pager gets the adapter and indicator and is moved back to the page
        // selected by loadPicture.
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mPictureIndex);

        // On the first call from onViewCreated the list is still empty, so this work matters on
        // later rotations, where it re-sorts the same pictures.
        if(mPictures != null) {
            boolean timedTransitions = true;
            long maxPictureTime = 0;
            for (Picture picture : mPictures) {
                if (picture.time < 0) {
                    timedTransitions = false;
                    break;
                } else if (picture.time > maxPictureTime) {
                    maxPictureTime = picture.time;
                }
            }

            if (timedTransitions && maxPictureTime > 0) {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture pictureA, Picture pictureB) {
                        // ASC order
                        if (pictureA.time > pictureB.time) return 1;
                        if (pictureA.time < pictureB.time) return -1;
                        return 0;
                    }
                });
                if(mPictures.size() > 0) {
                    maxPictureTime = mPictures.get(mPictures.size() - 1).time;
                }
                // A rotation keeps the running timer and its sound-based length.
                if(mTimer == null) mTimer = new Timer(Timer.State.RESET, maxPictureTime, maxPictureTime, Long.MIN_VALUE, maxPictureTime);
                mViewPager.setSwipeable(false);
            } else {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(final Picture object1, final Picture object2) {
                        return object1.order - object2.order;
                    }
                });
                if (mPictures.size() > 1) {
                    mFabPrevious.show();
                    mFabNext.show();
                }
            }
        }
        mAdapter.mPictures = mPictures;
        if(mPictures != null && mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
        } else {
            mViewPagerIndicator.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
        // Forces the icon on the newly bound play button, which may not match the current state
        // yet.
        updatePlayButton(true);
        applyTheme();
    }

    @Override
    public void onClick(View v) {
        // The play buttons stop their hint animations and toggle between play and pause based on
        // the sound or the timer.
        if(v.getId() == R.id.fab_play || v.getId() == R.id.fullscreen_fab_play) {
            if(mPlayAnimator != null) mPlayAnimator.release();
            if(mFullscreenPlayAnimator != null) mFullscreenPlayAnimator.release();
            if(mMediaPlayer != null && mMediaPlayer.isPlaying() || (mTimer != null && mTimer.isRunning())) {
                pausePlayer();
            } else {
                startPlayer();
            }
        } else if(v.getId() == R.id.fab_previous || v.getId() == R.id.fullscreen_fab_previous){
            loadPreviousPicture();
        } else if(v.getId() == R.id.fab_next || v.getId() == R.id.fullscreen_fab_next){
            loadNextPicture();
        } else if(v.getId() == R.id.fab_continue || v.getId() == R.id.fullscreen_controls_fab_continue ||
                v.getId() == R.id.fullscreen_fab_continue) {
            // Playback is paused before moving on so sound and ticks don't carry into the next
            // module.
            pausePlayer();
            loadNextModule();
        }
    }

    /**
     * Wraps around: with 3 pictures, the page after index 2 is index 0.
     */
    private void loadNextPicture(){
        if(mAdapter == null || mViewPager == null) return;
        int currentIndex = mViewPager.getCurrentItem();
        if(currentIndex < mAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(currentIndex + 1);
        } else {
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Wraps around: with 3 pictures, the page before index 0 is index 2.
     */
    private void loadPreviousPicture(){
        if(mAdapter == null || mViewPager == null) return;
        int currentIndex = mViewPager.getCurrentItem();
        if(currentIndex > 0) {
            mViewPager.setCurrentItem(currentIndex - 1);
        } else {
            mViewPager.setCurrentItem(mAdapter.getCount() - 1);
        }
    }

    /**
     * Inflates one page per picture, showing the image plus its caption and credits when they are
     * not empty.
     */
    public static class PicturePagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * Public so the fragment can swap in its sorted list before notifyDataSetChanged.
         */
        public List<Picture> mPictures;

        public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh, so caption and credits are set only for pictures that
            // have them.
            View itemView = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);

            Picture pict = mPictures.get(position);
            TextView caption = itemView.findViewById(R.id.caption);
            TextView credits = itemView.findViewById(R.id.credits);
            ImageView picture = itemView.findViewById(R.id.picture);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // A picture whose file resolves to no resource keeps an empty image view.
            Resource res = DataProvider.getResource(pict.file);
            if(res != null) {
                ResourceLoader.loadPictureResource(mContext, res, picture);
            }

            if(!Strings.isNullOrEmpty(pict.caption)) {
                caption.setText(pict.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }
            if(!Strings.isNullOrEmpty(pict.credits)) {
                credits.setText(pict.credits);
                credits.setVisibility(View.VISIBLE);
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed from the container, so they are inflated again if
            // the user returns to them.
            container.removeView((View) object);
        }
    }

}
