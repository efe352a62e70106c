/*
 * Shows a module's pictures as a slider: dragging a seek bar crossfades between neighbouring
 * pictures in their sort order, while an optional sound plays and optional markdown text is shown.
 * The seek position is kept as a fraction from 0 to 1 in mCurrentPosition, and loadPicture turns
 * it into a pair of adjacent pictures, their alphas and the caption and credits to show. The view
 * fields point at one of two layouts, fullscreen or normal, and switchFullscreen rebinds them and
 * redraws whenever landscape changes. The sound file is downloaded asynchronously, and the
 * MediaPlayer is created once it arrives, started on resume, paused on pause and released when the
 * view is destroyed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * The fragment is its own click, seek bar and MediaPlayer error and completion listener, so every
 * callback works on the same fields.
 */
public class PictureSliderModuleFragment extends ModuleFragment<PictureSliderModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = PictureSliderModuleFragment.class.getSimpleName();

    private ImageView mPrimaryPicture;
    private ImageView mSecondaryPicture;
    private TextView mCaption;
    private TextView mCredits;
    private ProgressBar mProgress;
    private FloatingActionButton mFabContinue;
    private SeekBar mSliderSeekbar;
    /**
     * Slider position as a fraction of the seek bar's maximum, kept across layout switches so the
     * new seek bar and pictures show the same place.
     */
    private float mCurrentPosition;
    /**
     * Pending sound download; it is cancelled before a new download starts and when the view is
     * destroyed.
     */
    private Future mRequest;
    private ArrayList<Picture> mPictures;
    /**
     * The -1 values match no real index, so the first loadPicture always loads the pictures and
     * caption.
     */
    private int mFirstPictureIndex = -1;
    private int mSecondPictureIndex = -1;
    private int mPrimaryPictureIndex = -1;

    private TextView mTextView;
    private MediaPlayer mMediaPlayer;
    private View mFullscreen;

    /**
     * The scenario and module ids go into the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        PictureSliderModuleFragment fragment = new PictureSliderModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scenario", scenario);
        bundle.putString("module", module);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_picture_slider_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFullscreen = view.findViewById(R.id.fullscreen);
        // On a first creation mPictures is still null here, so this only binds the views and hides
        // the seek bar; the pictures are loaded further down.
        switchFullscreen(landscape);

        mPictures = new ArrayList<>();

        if(module == null) {
            return;
        }

        if(module.pictures != null) {
            // Works on a shallow copy, so removing nulls and sorting leave the module's own list
            // unchanged.
            mPictures = (ArrayList<Picture>) module.pictures.clone();
        }

        // Nulls are removed before sorting so the comparator never reads order from a null entry.
        mPictures.removeAll(Collections.singleton(null));
        Collections.sort(mPictures, new Comparator<Picture>() {
            @Override
            public int compare(Picture lhs, Picture rhs) {
                // Ascending by order, so a picture with order 1 comes before one with order 3 and
                // sits at the left end of the slider.
                return lhs.order - rhs.order;
            }
        });

        // The slider only makes sense with two or more pictures; with one or none it is hidden.
        if(mPictures != null && mPictures.size() > 1) {
            mSliderSeekbar.setVisibility(View.VISIBLE);
        } else {
            mSliderSeekbar.setVisibility(View.GONE);
        }
        // Not forced, because the sentinel indices already differ from any real index.
        loadPicture(mCurrentPosition, false);

        if(module.sound!=null) {
            startPlayer();
        }

        if(!Strings.isNullOrEmpty(module.text)) {
            MarkdownUtils.applyMarkdown(mTextView, module.text);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
        } else {
            // Force landscape orientation
            try {
                // With no text to show, the pictures get the whole screen in landscape.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch(Exception e) {
                Log.e(TAG, "Error setting screen orientation", e);
            }
        }

        applyTheme();
    }

    @Override
    protected void setOrientation() {
        try {
            // Lets the sensor choose any orientation; onConfigurationChanged then moves between
            // the two layouts.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } catch(Exception e) {
            Log.e(TAG, "Error setting screen orientation", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The value is read before super runs because the comparison below needs the value from
        // before super updates it.
        boolean oldLandscape = landscape;
        super.onConfigurationChanged(newConfig);
        if(oldLandscape != landscape) {
            switchFullscreen(landscape);
        }
    }

    /**
     * Runs twice when there is no player yet: the first call starts a download, and its callback
     * builds the player and calls again, which then takes the start branch. When the player
     * already exists it only resumes it.
     */
    private void startPlayer() {
        if (mMediaPlayer == null && module != null && module.sound != null) {
            // A download still pending from an earlier call is dropped so only one callback can
            // build a player.
            if (mRequest != null) {
                mRequest.cancel(true);
            }
            mProgress.setVisibility(View.VISIBLE);

            // The module's sound is looked up as a resource and resolved to its best available
            // source before downloading.
            String soundPath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.sound));
            mRequest = ResourceLoader.downloadFile(getActivity(), soundPath)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            mProgress.setVisibility(View.GONE);
                            if(file != null) {
                                mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                                // A sound that cannot be opened leaves nothing playing.
                                if (mMediaPlayer == null) return;
                                mMediaPlayer.setOnErrorListener(PictureSliderModuleFragment.this);
                                mMediaPlayer.setOnCompletionListener(PictureSliderModuleFragment.this);
                                // Looping sounds never reach release in onCompletion; other sounds
                                // are released when they finish.
                                mMediaPlayer.setLooping(module.loop);
                                startPlayer();
                            }
                        }
                    });
        } else if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }

    }

    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    private void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Also nulls the field, so a later startPlayer downloads the sound again and builds a new
     * player; after a non-looping sound ends, the next resume plays it again from the start.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // The completion listener is removed before release so the released player cannot call
            // back into onCompletion.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlayer();
        // Returning false makes MediaPlayer call onCompletion next, so a non-looping sound that
        // fails is also released.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if(!module.loop) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the download and player on the first resume and resumes a paused player after
        // that.
        startPlayer();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Theming can run before the fullscreen view is found, so it checks for null first.
        if(mFullscreen!=null) {
            mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
        }
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.fullscreen_player_card));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mSliderSeekbar);
        if(mCaption != null) {
            mCaption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
        }
    }

    @Override
    public void onPause() {
        // Pausing rather than releasing keeps the playback position for onResume.
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling first keeps a late download callback from creating a player after the view is
        // gone.
        if (mRequest != null) {
            mRequest.cancel(true);
        }
        releasePlayer();
        super.onDestroyView();
    }

    /**
     * Both layouts stay in the view hierarchy: the fullscreen one is shown or made invisible, and
     * the fields are pointed at the matching set of views, which then get listeners, the seek
     * position, the pictures and the theme.
     */
    private void switchFullscreen(boolean fullscreen) {
        if(mFullscreen==null) {
            return;
        }
        if(fullscreen) {
            mFullscreen.setVisibility(View.VISIBLE);
            mPrimaryPicture = getView().findViewById(R.id.fullscreen_primary_picture);
            mSecondaryPicture = getView().findViewById(R.id.fullscreen_secondary_picture);
            mCaption = getView().findViewById(R.id.fullscreen_caption);
            mCredits = getView().findViewById(R.id.fullscreen_credits);
            mProgress = getView().findViewById(R.id.fullscreen_progress);
            mFabContinue = getView().findViewById(R.id.fullscreen_fab_continue);
            mSliderSeekbar = getView().findViewById(R.id.fullscreen_slider_seekbar);
        } else {
            mFullscreen.setVisibility(View.INVISIBLE);
            mPrimaryPicture = getView().findViewById(R.id.primary_picture);
            mSecondaryPicture = getView().findViewById(R.id.secondary_picture);
            mCaption = getView().findViewById(R.id.caption);
            mCredits = getView().findViewById(R.id.credits);
            mProgress = getView().findViewById(R.id.progress);
            mFabContinue = getView().findViewById(R.id.fab_continue);
            mSliderSeekbar = getView().findViewById(R.id.slider_seekbar);
        }

        mTextView = getView().findViewById(R.id.text);
        mFabContinue.setOnClickListener(this);
        mSliderSeekbar.setOnSeekBarChangeListener(this);
        // Moves the current fraction onto the new seek bar; for example 0.5 with a maximum of 100
        // gives progress 50. The change is not from the user, so onProgressChanged ignores it.
        mSliderSeekbar.setProgress((int)(mCurrentPosition * mSliderSeekbar.getMax()));

        if(mPictures != null && mPictures.size() > 1) {
            mSliderSeekbar.setVisibility(View.VISIBLE);
        } else {
            mSliderSeekbar.setVisibility(View.GONE);
        }

        // Forced, because the newly bound ImageViews and texts are still empty even when the
        // indices are unchanged.
        loadPicture(mCurrentPosition, true);
        applyTheme();

    }

    @Override
    public void onClick(View v) {
        // Either layout's continue button advances; the sound is paused first.
        if(v.getId() == R.id.fab_continue || v.getId() == R.id.fullscreen_fab_continue) {
            pausePlayer();
            loadNextModule();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes such as the restore in switchFullscreen are skipped so they do not
        // trigger loads.
        if(mSliderSeekbar==null || !fromUser) {
            return;
        }
        mCurrentPosition = (float)seekBar.getProgress()/seekBar.getMax();
        loadPicture(mCurrentPosition, false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mSliderSeekbar==null) {
            return;
        }
        // The position is read again when the drag ends so the last value is applied even if it
        // came with no user change.
        mCurrentPosition = (float)seekBar.getProgress()/seekBar.getMax();
        loadPicture(mCurrentPosition, false);
    }

    private void loadPicture(float progress, boolean forceRefresh) {
        // Without pictures nothing is loaded here. A single picture fills both views of the pair.
        if(mPictures == null || mPictures.isEmpty()) {
            return;
        }

        // Example with four pictures at progress 0.5: moduleProgress is 1.5, so the pair is
        // pictures 1 and 2 and each gets alpha 0.5.
        float moduleProgress = progress * (mPictures.size() - 1);
        int firstPictureIndex = (int) Math.floor(moduleProgress);
        int secondPictureIndex = firstPictureIndex + 1;

        // At the right end, for example progress 1.0 with four pictures gives index 3; the pair
        // becomes 2 and 3 so there is still a second picture, and the fade below comes out as 0,
        // showing picture 3 fully.
        if(firstPictureIndex == mPictures.size() - 1) {
            secondPictureIndex = mPictures.size() - 1;
            firstPictureIndex--;
        }

        firstPictureIndex = Math.max(0, firstPictureIndex);
        secondPictureIndex = Math.min(mPictures.size() - 1, secondPictureIndex);

        // The share of the lower picture: it is 1 exactly on the first index and falls linearly
        // toward the second; at moduleProgress 2.25 with first index 2 it is 0.75.
        float fadeAmount = 1.0F - Math.abs(moduleProgress - firstPictureIndex);

        // Caption and credits follow the nearest picture, so at 1.5 rounding gives 2 and the text
        // switches at the midpoint.
        int primaryPictureIndex = Math.round(moduleProgress);

        // Pictures are only requested again when the pair changes, so dragging within one gap only
        // changes the alphas.
        if(firstPictureIndex != mFirstPictureIndex || secondPictureIndex != mSecondPictureIndex || forceRefresh) {
            mFirstPictureIndex = firstPictureIndex;
            mSecondPictureIndex = secondPictureIndex;

            Picture firstPicture = null;
            try {
                firstPicture = firstPictureIndex>=0?mPictures.get(firstPictureIndex):null;
            } catch (Exception e) {
                Log.e(TAG, "Error loading first picture", e);
            }

            Picture secondPicture = null;
            try {
                secondPicture = secondPictureIndex>=0?mPictures.get(secondPictureIndex):null;
            } catch (Exception e) {
                Log.e(TAG, "Error loading second picture", e);
            }

            if (firstPicture != null) {
                Resource resource = DataProvider.getResource(firstPicture.file);
                if(resource != null) {
                    ResourceLoader.loadPictureResource(getActivity(), resource, mPrimaryPicture);
                }
            }

            if (secondPicture != null) {
                Resource resource = DataProvider.getResource(secondPicture.file);
                if(resource != null) {
                    ResourceLoader.loadPictureResource(getActivity(), resource, mSecondaryPicture);
                }
            }

        }

        // Text is updated only when the nearest picture changes or after a layout switch.
        if(primaryPictureIndex != mPrimaryPictureIndex || forceRefresh) {
            mPrimaryPictureIndex = primaryPictureIndex;
            Picture primaryPicture = primaryPictureIndex>=0?mPictures.get(primaryPictureIndex):null;

            if(!Strings.isNullOrEmpty(primaryPicture.caption)) {
                mCaption.setText(primaryPicture.caption);
                mCaption.setVisibility(View.VISIBLE);
            } else {
                mCaption.setVisibility(View.GONE);
            }

            if(!Strings.isNullOrEmpty(primaryPicture.credits)) {
                mCredits.setText(primaryPicture.credits);
                mCredits.setVisibility(View.VISIBLE);
            } else {
                mCredits.setVisibility(View.GONE);
            }
        }

        // The primary view holds the lower picture and the secondary the upper, so their alphas
        // always add up to 1.
        mPrimaryPicture.setAlpha(fadeAmount);
        mSecondaryPicture.setAlpha(1.0F - fadeAmount);

    }
}
