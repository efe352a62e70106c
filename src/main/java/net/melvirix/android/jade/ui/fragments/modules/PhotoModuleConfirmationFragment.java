/*
 * Shows a photo just taken for a photo module and lets the user share it or confirm it. The
 * picture Uri comes in through the arguments, is kept across re-creation in saved state, and is
 * loaded into the image view by its real file path. The continue button calls validate: the first
 * press stores and reports the photo, then either moves on at once or shows the score and
 * schedules the next module, while a second press skips the wait. A back key press deletes the
 * image from storage.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;

public class PhotoModuleConfirmationFragment extends ModuleFragment<PhotoModule> implements View.OnClickListener {

    private static final String TAG = PhotoModuleConfirmationFragment.class.getSimpleName();

    /**
     * The same key is used in the argument bundle and in the saved instance state.
     */
    private static final String STATE_PICTURE = "picture";
    /**
     * Both delays are in milliseconds: the score appears 250 ms after validation, and the next
     * module is posted 1750 ms after validation.
     */
    private static final int SCORE_DELAY = 250;
    private static final int TRANSITION_DELAY = 1750;

    private Uri mPicture;

    private ImageView mPictureView;
    private FloatingActionButton mFabShare;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * Set on the first continue press, so the photo is stored and reported at most once per
     * fragment instance.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(String scenarioId, String moduleId, Uri picture) {
        PhotoModuleConfirmationFragment fragment = new PhotoModuleConfirmationFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        args.putParcelable(STATE_PICTURE, picture);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after re-creation the picture comes only from
        // saved state.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PICTURE)) {
                mPicture = savedInstanceState.getParcelable(STATE_PICTURE);
            }
        } else if (getArguments() != null) {
            if (getArguments().containsKey(STATE_PICTURE)) {
                mPicture = getArguments().getParcelable(STATE_PICTURE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PICTURE, mPicture);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_module_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPictureView = view.findViewById(R.id.picture);
        mFabShare = view.findViewById(R.id.fab_share);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mBigScore = view.findViewById(R.id.big_score);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabShare.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        if (module == null)
            return;

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // The share button is shown only when the module allows sharing; otherwise it keeps the
        // state set by the layout.
        if (module.allowSharing) {
            mFabShare.show();
        }
        if (mPicture != null) {
            // The content Uri is turned into a file path for Ion. A failure is only logged, and
            // the image view stays empty.
            try {
                String path = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);
                Ion.with(mPictureView).load(path);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred loading photo", e);
            }
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mFabShare);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDestroyView() {
        // The pulse animator is released before the view goes away.
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The pulse on the continue button stops as soon as the user taps it.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            validate();
        } else if (v.getId() == R.id.fab_share) {
            Intent shareIntent = generateShareIntent(mPicture, module.shareText);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.photo_share_label)));
        }
    }

    /**
     * Builds an ACTION_SEND intent that carries the picture as a stream and adds the text only
     * when it is not empty. The read-permission flag lets the receiving app open the content Uri.
     */
    private Intent generateShareIntent(Uri picture, String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, picture);
        if (!Strings.isNullOrEmpty(shareText)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false in every case, after deleting the stored image on back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }
        return false;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    private void validate() {
        // Clears callbacks already posted, including the delayed transition from a first press. A
        // second press therefore moves on once, right away, instead of also firing the scheduled
        // call.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mValidated) {
            loadNextModule();
        } else {
            mValidated = true;
            String path = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);

            // Storage and the picture event are in separate try blocks, so a failure in one still
            // lets the other run.
            try {
                DataProvider.addPhoto(path);
                SessionProvider.reportPicture(path);
            } catch (Exception e) {
                Log.e(TAG, "Error reporting photo picture", e);
                SessionProvider.reportExceptionEvent("Error reporting photo: " + e.getMessage(), e, false);
            }
            try {
                SessionProvider.reportPictureEvent(module._id);
            } catch (Exception e) {
                Log.e(TAG, "Error reporting picture event", e);
            }

            // A module worth no points goes straight to the next module with no score shown. With
            // points = 10, score and maxScore both become 10, the score is reported, "10" is shown
            // through the template, and the transition fires after 1750 ms.
            if (module.points <= 0) {
                loadNextModule();
            } else {
                module.score = module.points;
                module.maxScore = module.points;
                SessionProvider.reportModuleScoreEvent(module);
                showScore(module.score);
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadNextModule();
                        }
                    }, TRANSITION_DELAY);
                }
            }
        }
    }

    /**
     * After SCORE_DELAY, a score of zero or less shows the wasted text with the buzzer sound; a
     * positive score fills the score template and plays the ring.
     */
    private void showScore(int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreStr = getString(R.string.module_score_wasted);
                int sound = R.raw.buzzer;
                if (score > 0) {
                    scoreStr = getString(R.string.module_score_template, score);
                    sound = R.raw.score_ring;
                }
                playSound(sound);
                mScoreAnimator.start(scoreStr);
            }
        }, SCORE_DELAY);
    }
}
