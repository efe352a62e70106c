/*
 * Loads one experience from the application's experience store and binds it to this screen; the
 * experience id comes from the launch intent, or from the stored preference when the intent has
 * none. Loading runs off the main thread, and its result lands in showExperience or showError on
 * the main thread. showExperience stores the experience as DataProvider's current experience,
 * which ScenarioActivity reads when it starts. play() goes through the terms screen when the
 * experience has terms, and onActivityResult then starts the session with the accepted checkboxes.
 * Each new load disposes the previous request, so only the latest load updates the views.
 */
package net.melvirix.android.jade.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nytimes.android.external.store3.base.impl.BarCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PrefUtils;

/**
 * Launcher screen: loads one experience, shows its name and banner, lets the player keep it
 * offline and starts it, through the terms screen when the experience has terms.
 */
public class ExperienceDetailsActivity extends BaseActivity {
    private static final String TAG = ExperienceDetailsActivity.class.getSimpleName();

    private static final String EXTRA_EXPERIENCE = "experience";
    /**
     * Matched in onActivityResult to pick out the result of the terms screen.
     */
    private static final int REQUEST_TOS = 1;

    private Toolbar mToolbar;
    private TextView tvName;
    private ImageView mBanner;
    private Button mBtnPlay;
    private CompoundButton mSwitchDownload;
    private TextView tvMessage;
    private ProgressBar mProgress;

    /**
     * Set by showExperience before the play button is enabled, so play() can use it; during a
     * reload it still holds the previous experience.
     */
    private Experience mExperience;
    /**
     * The running store load, or the finished one; disposed before each new load and in onDestroy,
     * so a late result never reaches a destroyed screen.
     */
    private Disposable mRequest;

    public static Intent getLaunchIntent(Context context, String experienceId) {
        Intent intent = new Intent(context, ExperienceDetailsActivity.class);
        intent.putExtra(EXTRA_EXPERIENCE, experienceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_details);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        tvName = findViewById(R.id.name);
        mBanner = findViewById(R.id.banner);
        mBtnPlay = findViewById(R.id.btn_play);
        mSwitchDownload = findViewById(R.id.switch_download);
        tvMessage = findViewById(R.id.message);
        mProgress = findViewById(R.id.progress);

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        loadExperience();
    }

    /**
     * The download notifications reopen this screen with SINGLE_TOP, possibly for another
     * experience.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // loadExperience reads getIntent(), so without this the previous intent's experience would
        // load again.
        setIntent(intent);
        loadExperience();
    }

    @Override
    protected void onDestroy() {
        if (mRequest != null) {
            mRequest.dispose();
        }
        super.onDestroy();
    }

    private void loadExperience() {
        // A missing extra falls back to the experience id kept in preferences.
        String experienceId = getIntent().getStringExtra(EXTRA_EXPERIENCE);
        if (experienceId == null) {
            experienceId = PrefUtils.getExperienceId(this);
        }

        // Otherwise a slower earlier load could finish last and show the wrong experience.
        if (mRequest != null) {
            mRequest.dispose();
        }
        // The controls stay disabled until showExperience succeeds; after an error they stay
        // disabled until a new intent reloads.
        mBtnPlay.setEnabled(false);
        mSwitchDownload.setEnabled(false);
        tvMessage.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        // The key pairs the type "Experience" with the id; results are observed on the main thread
        // because both callbacks touch views.
        mRequest = ((JADEApplication) getApplication()).getExperienceStore()
                .get(new BarCode("Experience", experienceId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showExperience, this::showError);
    }

    private void showExperience(Experience experience) {
        mExperience = experience;
        // ScenarioActivity finishes at once if this is still null.
        DataProvider.setCurrentExperience(experience);

        // An experience without a theme keeps the theme values already set, which may be a
        // previous experience's.
        if (experience.theme != null) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(experience.theme.colors);
            Theme.getInstance().loadRes(experience.theme.assets);
        }

        mProgress.setVisibility(View.GONE);
        tvName.setText(experience.name);
        getSupportActionBar().setTitle(experience.name);
        ResourceLoader.loadPictureResource(this, DataProvider.getResource(experience.banner), mBanner, R.mipmap.ic_launcher);

        // The listener is set after the state so that showing the state pins nothing.
        mSwitchDownload.setOnCheckedChangeListener(null);
        // The switch shows whether the downloads map already holds this experience's id.
        mSwitchDownload.setChecked(DataProvider.getDownloads().containsKey(experience._id));
        mSwitchDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Uses mExperience rather than the parameter, so the listener always acts on
                    // the experience now shown.
                    DownloadService.pinExperience(ExperienceDetailsActivity.this, mExperience._id);
                } else {
                    DownloadService.unpinExperience(ExperienceDetailsActivity.this, mExperience._id);
                }
            }
        });

        mSwitchDownload.setEnabled(true);
        mBtnPlay.setEnabled(true);
        // Runs after the theme is loaded so the bars take the new primary colour.
        applyTheme();
    }

    private void showError(Throwable throwable) {
        Log.e(TAG, "Error loading experience", throwable);
        mProgress.setVisibility(View.GONE);
        tvMessage.setText(R.string.experience_details_load_error);
        tvMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyTheme() {
        Theme.getInstance().apply(this);
    }

    private void play() {
        // The terms and the banner resource go to the terms screen, which returns its result under
        // REQUEST_TOS.
        if (mExperience.tos != null) {
            startActivityForResult(ExperienceTOSActivity.getLaunchIntent(this, mExperience.tos,
                    DataProvider.getResource(mExperience.banner)), REQUEST_TOS);
        } else {
            // An empty list means the session starts with no accepted terms.
            startExperience(new ArrayList<String>());
        }
    }

    /**
     * Only an accepted terms screen starts the experience; a cancelled one leaves this screen as
     * it is.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or back-pressed terms screen gives no RESULT_OK, so nothing starts.
        if (requestCode == REQUEST_TOS && resultCode == RESULT_OK && data != null) {
            startExperience((ArrayList<String>) data.getSerializableExtra(ExperienceTOSActivity.EXTRA_CHECKBOXES));
        }
    }

    private void startExperience(ArrayList<String> tos) {
        // The session must exist before ScenarioActivity starts, since that activity reports
        // scenario and score events to it.
        SessionProvider.initSession(this, mExperience, tos);
        startActivity(new Intent(this, ScenarioActivity.class));
    }
}
