/*
 * Lets the player look around a photosphere and mark the spots they think differ. onViewCreated
 * builds an Oculus view whose bitmap provider downloads the picture and decodes it within the GL
 * texture size, then sets the camera as the validation screen does. Each mark takes the current
 * look position, is stored as a PhotosphereDifference and drawn as a widget plugin. The list is
 * saved in the instance state, and its widgets are added again when the view is rebuilt. mOculus
 * follows the fragment lifecycle through resume, pause, orientation change and destroy, and
 * continue hands the marks to DifferencesPhotosphereModuleValidationFragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

/**
 * Shows the photosphere as the validation screen does. The mark button keeps the spot the player
 * looks at as a PhotosphereDifference; continue hands the marks to the validation screen.
 */
public class DifferencesPhotosphereModuleFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {
    private static final String TAG = DifferencesPhotosphereModuleFragment.class.getSimpleName();
    private static final String STATE_DIFFERENCES = "differences";
    /**
     * Width and height given to every mark widget through OCViewBuilder.size.
     */
    private static final float WIDGET_SIZE = 0.4f;

    /**
     * Marks in the order made. Their ids come from their position in this list, and each widget is
     * tagged with its id.
     */
    private ArrayList<PhotosphereDifference> mDifferences = new ArrayList<>();

    private Oculus mOculus;
    private GLSurfaceView mGlView;
    private ImageView mCover;
    private ProgressBar mProgress;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabNavMode;
    private FloatingActionButton mFabMark;
    private FloatingActionButton mFabContinue;

    /**
     * Looked up once in onViewCreated; the bitmap provider reads it whenever Oculus asks for a
     * texture.
     */
    private Resource mPicture;
    /**
     * The running request: the download first, then the decode that replaces it. onDestroyView can
     * therefore cancel whichever step is live.
     */
    private Future mPictureRequest;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        DifferencesPhotosphereModuleFragment fragment = new DifferencesPhotosphereModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIFFERENCES)) {
            mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_photosphere_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGlView = view.findViewById(R.id.glview);
        mCover = view.findViewById(R.id.cover);
        mProgress = view.findViewById(android.R.id.progress);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabNavMode = view.findViewById(R.id.fab_nav_mode);
        mFabMark = view.findViewById(R.id.fab_mark);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabNavMode.setOnClickListener(this);
        mFabMark.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module, initOculus never runs and mOculus stays null, so onClick ignores mark
        // and nav mode; continue still works.
        if (module == null) {
            return;
        }

        playMusic();

        mCover.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.cover)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.cover), mCover);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Set before initOculus builds the view whose bitmap provider reads it.
        mPicture = DataProvider.getResource(module.picture);

        applyTheme();

        // Must come before the camera setup and the widget loop, since both use mOculus.
        initOculus();

        // The same camera as the validation screen, so a mark lands where it will be checked.
        float pitch = 0;
        float roll = 0;
        float yaw = 0;
        // module.rotation's x, y and z are read as pitch, roll and yaw; without a rotation all
        // three stay 0.
        if (module.rotation != null) {
            pitch = module.rotation.x;
            roll = module.rotation.y;
            yaw = module.rotation.z;
        }
        // For example, no rotation and orientation 0 give a pitch of 90; orientation 30 gives 60.
        mOculus.updateCamera()
                .setEyeZ(0)
                .setNearScale(0)
                .setPitch(90f + pitch - module.orientation)
                .setRoll(roll)
                .setYaw(yaw);

        // Marks restored from the saved state get their widgets again, at their stored positions
        // and with their stored ids.
        for (PhotosphereDifference difference : mDifferences) {
            addMarkWidget(difference);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabNavMode);
        Theme.getInstance().apply(mFabMark);
        Theme.getInstance().apply(mFabContinue);
    }

    private void initOculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int requestMode) {
                        mOculus.switchInteractiveMode(getActivity(), Oculus.INTERACTIVE_MODE_TOUCH);
                        mFabNavMode.hide();
                    }
                })
                .displayMode(Oculus.DISPLAY_MODE_NORMAL)
                .interactiveMode(Oculus.INTERACTIVE_MODE_MOTION)
                .eyePickEnabled(true)
                .asBitmap(new Oculus.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(OCBitmapTexture.Callback callback) {
                        loadPicture(mPicture, callback);
                    }
                })
                .build(mGlView);

        // The icon follows the mode: ic_nav_finger in motion mode, ic_nav_sensors in touch mode.
        updateNavModeButton();
    }

    private void switchNavMode() {
        // Touch mode goes to motion, and any other mode goes to touch.
        mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == Oculus.INTERACTIVE_MODE_TOUCH ? Oculus.INTERACTIVE_MODE_MOTION : Oculus.INTERACTIVE_MODE_TOUCH);
        updateNavModeButton();
    }

    private void updateNavModeButton() {
        if (mOculus.getInteractiveMode() == Oculus.INTERACTIVE_MODE_MOTION) {
            mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
        } else {
            mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
        }
    }

    /**
     * Keeps the point the player looks at, with its yaw and its elevation as pitch.
     */
    private void mark() {
        // The look position at the moment of the tap; every field of the mark comes from it.
        OCPosition look = mOculus.getLookPosition();
        PhotosphereDifference difference = new PhotosphereDifference();
        // Ids run mark_1, mark_2 and so on from the list size, so they stay distinct while marks
        // are only appended.
        difference._id = "mark_" + (mDifferences.size() + 1);
        difference.x = look.getX();
        difference.y = look.getY();
        difference.z = look.getZ();
        difference.yaw = look.getYaw();
        difference.pitch = look.getPitch();
        mDifferences.add(difference);
        addMarkWidget(difference);
    }

    private void addMarkWidget(PhotosphereDifference difference) {
        DifferenceView widget = new DifferenceView(getActivity());
        widget.setColor(Theme.getInstance().colorPrimary);
        // The widget is placed at the stored coordinates and angles, so a restored mark appears
        // where it was made.
        OCViewBuilder builder = OCViewBuilder.create()
                .provider(widget, 400, 400)
                .tag(difference._id)
                .size(WIDGET_SIZE, WIDGET_SIZE)
                .position(OCPosition.newInstance().setX(difference.x).setY(difference.y).setZ(difference.z)
                        .setYaw(difference.yaw).setPitch(difference.pitch));
        // Wrapped in the validation screen's SpotWidgetView class and added to Oculus as a plugin.
        mOculus.addPlugin(new DifferencesPhotosphereModuleValidationFragment.SpotWidgetView(builder));
    }

    private void loadPicture(Resource resource, final OCBitmapTexture.Callback callback) {
        String src = ResourceLoader.getBestAvailableResource(getActivity(), resource);
        // With no usable source, no texture is ever passed to the callback and the progress bar
        // stays hidden.
        if (src == null) {
            return;
        }
        // Loading has two steps: download the file, then decode it with Ion into a bitmap Oculus
        // can take as a texture.
        mProgress.setVisibility(View.VISIBLE);
        mPictureRequest = ResourceLoader.downloadFile(getActivity(), src)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            Log.e(TAG, "Error loading photosphere picture", e);
                        }
                        // A failed download only hides the progress bar; no texture is supplied.
                        if (file == null) {
                            mProgress.setVisibility(View.GONE);
                            return;
                        }
                        // Replaces the download request, so a cancel in onDestroyView reaches the
                        // decode.
                        mPictureRequest = Ion.with(getActivity())
                                .load(file)
                                .withBitmap()
                                .transform(new DifferencesPhotosphereModuleValidationFragment.MaxSizeTransform(callback.getMaxTextureSize(), callback.getMaxTextureSize()))
                                .smartSize(false)
                                .asBitmap()
                                .setCallback(new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap bitmap) {
                                        mProgress.setVisibility(View.GONE);
                                        if (e != null) {
                                            Log.e(TAG, "Error loading photosphere picture", e);
                                        }
                                        // mOculus is null once the view is destroyed, so a late
                                        // decode is dropped. The size is set before the texture is
                                        // handed over.
                                        if (bitmap != null && mOculus != null) {
                                            mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                                            callback.texture(bitmap);
                                        }
                                    }
                                });
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOculus != null) {
            mOculus.onResume(getActivity());
            // Eye pick is turned on with each resume and off again in onPause.
            mOculus.setEyePickEnable(true);
        }
    }

    @Override
    public void onPause() {
        if (mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels the download or decode still running before Oculus is destroyed.
        if (mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }
        if (mOculus != null) {
            // Nulling it makes late callbacks and the onClick checks see that the view is gone.
            mOculus.onDestroy();
            mOculus = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOculus != null) {
            // Passes configuration changes on to Oculus, so the view follows the new orientation.
            mOculus.onOrientationChanged(getActivity());
        }
    }

    @Override
    public void onClick(View view) {
        // Mark and nav mode need a live mOculus; continue does not.
        if (view.getId() == R.id.fab_mark) {
            if (mOculus != null) {
                mark();
            }
        } else if (view.getId() == R.id.fab_nav_mode) {
            if (mOculus != null) {
                switchNavMode();
            }
        } else if (view.getId() == R.id.fab_continue) {
            validate();
        }
    }

    private void validate() {
        // Clears pending callbacks and releases the players before leaving, as the flat
        // differences screen does.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseSoundPlayer();
        releaseAudioPlayer();

        try {
            getFragmentManager().beginTransaction().replace(R.id.container, DifferencesPhotosphereModuleValidationFragment.newInstance(scenarioId, moduleId, mDifferences)).addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }
}
