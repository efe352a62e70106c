/*
 * Lets the player tap the spots of a module picture they think differ, keeping each tap as a
 * Difference. The view waits for a layout pass to learn the ImageView's size, then loads the
 * bitmap and computes the rect it is drawn in. Taps count only inside that rect and are stored as
 * fractions of it, so they still fit after a resize or rotation. The tap list is saved in the
 * instance state, restored in onCreate and redrawn as markers each time the picture loads. The
 * continue button hands the list to DifferencesModuleValidationFragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Shows the module's picture. Each tap on the drawn picture is kept as a Difference, as fractions
 * of the drawn picture, and marked; continue hands the taps to the validation screen.
 */
public class DifferencesModuleFragment extends ModuleFragment<DifferencesModule> implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = DifferencesModuleFragment.class.getSimpleName();
    /**
     * Bundle key for the tap list. onCreate reads it only when present, so a fresh start keeps the
     * empty list.
     */
    private static final String STATE_DIFFERENCES = "differences";

    private ImageView mBackground;
    private ImageView mPicture;
    private RelativeLayout mDifferencesContainer;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;

    /**
     * Taps in the order made, each with left and top as fractions from 0 to 1 of
     * mPictureDrawableRect; onTouch adds to it, loadPicture redraws it and validate passes it on.
     */
    private ArrayList<Difference> mDifferences = new ArrayList<>();

    /**
     * The ImageView size seen at the last layout pass. -1 never equals a real size, so the first
     * pass always loads the picture.
     */
    private float mPictureWidth = -1;
    private float mPictureHeight = -1;
    /**
     * Where the bitmap sits inside mPicture, in view pixels. It stays null until a bitmap has
     * loaded, and onTouch ignores every tap while it is null.
     */
    private Rect mPictureDrawableRect = null;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        DifferencesModuleFragment fragment = new DifferencesModuleFragment();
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
            // Replaces the initial empty list, so taps made before the fragment was recreated are
            // kept.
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
        return inflater.inflate(R.layout.fragment_differences_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        mPicture = view.findViewById(R.id.picture);
        mDifferencesContainer = view.findViewById(R.id.differences_container);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabContinue.setOnClickListener(this);

        // Without a module only the continue button works, and it hands on the list as it stands.
        if (module == null) {
            return;
        }

        playMusic();

        // Cleared first so nothing is shown when the module has no background.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Touch coordinates come from the container but are compared with a rect computed from
        // mPicture's size, so both views must share the same origin.
        mDifferencesContainer.setOnTouchListener(this);

        // -1 makes the first layout pass load the picture.
        mPictureWidth = -1;
        mPictureHeight = -1;
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onGlobalLayout() {
        float width = mPicture.getWidth();
        float height = mPicture.getHeight();
        // Layout passes happen often. The size check reloads the picture only when mPicture's size
        // really changes, as after a rotation.
        if (width != mPictureWidth || height != mPictureHeight) {
            mPictureWidth = width;
            mPictureHeight = height;
            loadPicture();
        }
    }

    /**
     * Works out the rect the picture is drawn in (fitCenter), as the validation screen does, then
     * marks the taps already made.
     */
    private void loadPicture() {
        mPicture.setImageBitmap(null);
        if (Strings.isNullOrEmpty(module.picture)) {
            return;
        }

        String pictureURL = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.picture));
        ResourceLoader
                .loadBitmap(getActivity(), pictureURL)
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        if (e != null) {
                            Log.e(TAG, "Error loading differences picture", e);
                        }
                        // The view may be gone when the load finishes; returning then keeps the
                        // callback away from detached views.
                        if (bitmap == null || getView() == null) {
                            return;
                        }
                        mPicture.setImageBitmap(bitmap);

                        // fitCenter rect, for example: a 2000x1000 bitmap (ratio 2) in a 1000x1000
                        // view (ratio 1) is wider, so iHeight = 1000 * (1/2) = 500, iWidth = 1000,
                        // iTop = 250, giving Rect(0, 250, 1000, 750).
                        float pictureAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        float viewAspectRatio = (float) mPicture.getWidth() / (float) mPicture.getHeight();
                        float iWidth;
                        float iHeight;
                        float iTop = 0;
                        float iLeft = 0;
                        if (pictureAspectRatio > viewAspectRatio) {
                            iHeight = mPicture.getHeight() * (viewAspectRatio / pictureAspectRatio);
                            iWidth = mPicture.getWidth();
                            iTop = (mPicture.getHeight() - iHeight) / 2.f;
                        } else {
                            iWidth = mPicture.getWidth() * (pictureAspectRatio / viewAspectRatio);
                            iHeight = mPicture.getHeight();
                            iLeft = (mPicture.getWidth() - iWidth) / 2.f;
                        }
                        // The casts truncate toward zero, so the rect can be up to a pixel smaller
                        // than the float bounds.
                        mPictureDrawableRect = new Rect((int) iLeft, (int) iTop, (int) (iLeft + iWidth), (int) (iTop + iHeight));

                        // Old markers are removed before the redraw, so a reload after a resize
                        // leaves no markers at stale positions; redrawn markers do not animate.
                        mDifferencesContainer.removeAllViews();
                        for (Difference difference : mDifferences) {
                            addMarker(difference, false);
                        }
                    }
                });
    }

    /**
     * A tap inside the drawn picture becomes a Difference at its place in the picture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event is consumed, so the container keeps getting the gesture, but only the first
        // finger down adds a mark; moves and lifts add nothing.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (mPictureDrawableRect == null || !mPictureDrawableRect.contains((int) event.getX(), (int) event.getY())) {
            return true;
        }

        Difference difference = new Difference();
        // With the rect (0, 250, 1000, 750), a tap at (500, 375) gives left = 500 / 1000 = 0.5 and
        // top = (375 - 250) / 500 = 0.25.
        difference.left = (event.getX() - mPictureDrawableRect.left) / mPictureDrawableRect.width();
        difference.top = (event.getY() - mPictureDrawableRect.top) / mPictureDrawableRect.height();
        mDifferences.add(difference);
        addMarker(difference, true);
        return true;
    }

    /**
     * The marker has the size the validation screen gives its markers, centred on the tap.
     */
    private void addMarker(Difference difference, boolean animate) {
        // width() and height() are ints, so the area is divided by 20 as an integer before the
        // root. A 1000x500 rect gives 500000 / 20 = 25000, and sqrt is about 158.1, so the marker
        // is 158 px.
        int size = (int) Math.sqrt((mPictureDrawableRect.width() * mPictureDrawableRect.height()) / 20);
        // Turns the fractions back into view pixels: 0.5 * 1000 + 0 = 500 and 0.25 * 500 + 250 =
        // 375, the tap's own point.
        int x = (int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left);
        int y = (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top);

        DifferenceView marker = new DifferenceView(getActivity());
        marker.setColor(Theme.getInstance().colorPrimary);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // The top-left margins are moved back by half the size so the marker is centred on the
        // point. For 158 px at (500, 375) they are 421 and 296.
        params.setMargins(x - size / 2, y - size / 2, 0, 0);
        marker.setLayoutParams(params);
        mDifferencesContainer.addView(marker);
        // Only a live tap grows; markers redrawn after a reload appear at once.
        if (animate) {
            marker.startGrowAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        // The picture is detached by now; the listener is on the window's observer.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue) {
            validate();
        }
    }

    private void validate() {
        // Pending handler callbacks are dropped and both players released, so nothing from this
        // screen keeps running or playing on the next.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseSoundPlayer();
        releaseAudioPlayer();

        try {
            // The screen is replaced and added to the back stack, so back returns here.
            // commitAllowingStateLoss lets the switch happen even after the state was saved; any
            // failure is only logged.
            getFragmentManager().beginTransaction().replace(R.id.container, DifferencesModuleValidationFragment.newInstance(scenarioId, moduleId, mDifferences)).addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }
}
