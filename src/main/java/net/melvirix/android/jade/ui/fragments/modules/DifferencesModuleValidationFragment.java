/*
 * Grades a spot-the-differences round by comparing the points the player marked against the
 * module's expected differences, then animates the result. The marked points arrive as a list
 * argument and are kept across recreation. Once the view exists, a global layout listener reacts
 * to each change in the picture view's size by loading the picture bitmap asynchronously, working
 * out the rect the bitmap is drawn into, and calling initializeDifferences. That method matches
 * each marked point to at most one expected difference, sets module.score and module.maxScore, and
 * posts the markers, the running counter and finally the score with a staggered delay. The
 * continue button reports the score and moves on.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;

/**
 * Registered as the picture's global layout listener in onViewCreated and as the click listener of
 * the continue button.
 */
public class DifferencesModuleValidationFragment extends ModuleFragment<DifferencesModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = DifferencesModuleValidationFragment.class.getSimpleName();
	private static final String STATE_DIFFERENCES = "differences";
	/**
	 * Delay step in milliseconds between markers appearing; the n-th posted marker shows at n
	 * times this value.
	 */
	private static final int DIFFERENCE_ADDITION_DELAY = 250;

	private ImageView mBackground;
	private ImageView mPicture;
	/**
	 * Marked points, with left and top read as fractions of the drawn picture's width and height;
	 * it starts empty, so a fragment created without the argument grades zero marks.
	 */
	private ArrayList<Difference> mDifferences = new ArrayList<>();
    private RelativeLayout mDifferencesContainer;
    private TextView tvMessage;
	private FloatingActionButton mFabContinue;
	private ClickMeAnimator mFabContinueAnimator;
	private ScoreTextAnimator mScoreAnimator;
	private TextView mBigScore;

	/**
	 * -1 is a size no laid-out view reports, so the first layout pass after onViewCreated triggers
	 * loadPicture.
	 */
	private float mPictureWidth = -1;
	private float mPictureHeight = -1;
	/**
	 * Area of the picture view actually covered by the bitmap, in view pixels; null until the
	 * first bitmap arrives, and initializeDifferences does nothing while it is null.
	 */
	private Rect mPictureDrawableRect = null;

	public static ModuleFragment newInstance(String scenario, String module, ArrayList<Difference> differences) {
		ModuleFragment fragment = new DifferencesModuleValidationFragment();
		Bundle arguments = new Bundle();
		arguments.putString("scenario", scenario);
		arguments.putString("module", module);
		arguments.putParcelableArrayList("differences", differences);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the arguments, so a recreated fragment keeps the list it
		// saved rather than re-reading the original argument.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_DIFFERENCES)) {
				mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
			}
		} else {
			if(getArguments() != null) {
				if(getArguments().containsKey("differences")) {
					mDifferences = getArguments().getParcelableArrayList("differences");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(mDifferences != null) {
			outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_differences_module_validation, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
				mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
			}
		}

		mBackground = view.findViewById(R.id.background);

		mPicture = getView().findViewById(R.id.picture);
        mDifferencesContainer = getView().findViewById(R.id.differences_container);
		tvMessage = view.findViewById(R.id.message);
		mFabContinue = view.findViewById(R.id.fab_continue);
		mBigScore = view.findViewById(R.id.big_score);

		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		mScoreAnimator = new ScoreTextAnimator(mBigScore);

		mFabContinue.setOnClickListener(this);

		// Without a module only the views and click listener are set up; no layout listener is
		// registered, so no picture, markers or score appear.
		if(module == null) {
			return;
		}

		// An empty list lets size() and clone() in the counter and in grading work when the module
		// defines no differences.
		if(module.differences == null) {
			module.differences = new ArrayList<>();
		}

		mFabContinueAnimator.start();
		tvMessage.setText(getString(R.string.difference_counter_template, 0, module.differences.size()));

		// Resetting the sentinels forces a reload even when the recreated view has the same
		// dimensions as before.
		mPictureWidth = -1;
		mPictureHeight = -1;
		mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

		mBackground.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(module.background)) {
			ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		Theme.getInstance().apply((CardView)getView().findViewById(R.id.message_card));
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().applyAccent(mBigScore);
	}

	@Override
	public void onGlobalLayout() {
		float height = mPicture.getHeight();
		float width = mPicture.getWidth();

		// Layout callbacks arrive on every pass; comparing with the last seen size limits
		// reloading and regrading to real size changes.
		if(width != mPictureWidth || height != mPictureHeight) {
			mPictureWidth = width;
			mPictureHeight = height;

			loadPicture();
		}
	}

	/**
	 * Clears the old bitmap first so nothing stale shows while loading; only a non-null bitmap
	 * goes on to compute the drawn rect and grade, otherwise the rect and markers stay as they
	 * were.
	 */
	private void loadPicture() {
		mPicture.setImageBitmap(null);

		if (!Strings.isNullOrEmpty(module.picture)) {
			String pictureURL = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.picture));

			ResourceLoader
					.loadBitmap(getActivity(), pictureURL)
					.setCallback(new FutureCallback<Bitmap>() {
						@Override
						public void onCompleted(Exception e, Bitmap bitmap) {
							if(bitmap != null) {
								float pictureAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
								mPicture.setImageBitmap(bitmap);

								// Are black stripes above and below or right and left?
								float iWidth = 0;
								float iHeight = 0;
								float iTop = 0;
								float iLeft = 0;
								float viewAspectRatio = (float) mPicture.getWidth() / (float) mPicture.getHeight();

								// The rect is computed as for a bitmap scaled to fit and centered.
								// A wider picture fills the width with bands above and below.
								// Example: a 1000x500 view (ratio 2) and a 4:3 bitmap (1.33) take
								// the else branch, giving width 666.7, height 500, left 166.7 and
								// a rect of (166, 0, 833, 500).
								if (pictureAspectRatio > viewAspectRatio) {
									iHeight = mPicture.getHeight() * (viewAspectRatio / pictureAspectRatio);
									iWidth = mPicture.getWidth();
									iTop = (mPicture.getHeight() - iHeight) / 2.f;
								} else {
									iWidth = mPicture.getWidth() * (pictureAspectRatio / viewAspectRatio);
									iHeight = mPicture.getHeight();
									iLeft = (mPicture.getWidth() - iWidth) / 2.f;
								}

								mPictureDrawableRect = new Rect((int) iLeft, (int) iTop, (int) (iLeft + iWidth), (int) (iTop + iHeight));
								initializeDifferences();
							}
						}
					});
		}
	}

    private void initializeDifferences() {
		// Clearing first means a regrade after a size change does not stack new markers on the old
		// ones.
		mDifferencesContainer.removeAllViews();

		if(mDifferences == null) {
			return;
		}

		if(mPictureDrawableRect == null) {
			return;
		}

        // Marker side is the square root of a twentieth of the drawn area, using integer division.
        // For an 800x600 rect, 480000 / 20 = 24000 and its root is 154.9, giving 154 pixels and a
        // centerOffset of 77.
        int sideLength =  (int)Math.sqrt((mPictureDrawableRect.width() * mPictureDrawableRect.height()) / 20);

        float centerOffset = sideLength / 2;

		@SuppressWarnings("unchecked")
        ArrayList<Difference> expectedDifferences = (ArrayList<Difference>)module.differences.clone();

		final int count = module.differences.size();
		// Score and maxScore are rebuilt from zero on each pass; maxScore ends as the total points
		// of every expected difference, matched or not.
		module.score = 0;
		module.maxScore = 0;
		tvMessage.setText(getString(R.string.difference_counter_template, 0, count));

		int correct = 0;
		int delayCount = 0;

		for (int i = 0; i < mDifferences.size(); i++) {
			delayCount++;

			Difference userDifference = mDifferences.get(i);

			// Hit square of side sideLength centred on the mark. With the 800x600 rect at the
			// origin, a mark at (0.5, 0.5) gives (323, 223, 477, 377).
			Rect userDifferenceRect = new Rect((int)(userDifference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left - centerOffset),
					(int)(userDifference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top - centerOffset),
					(int)(userDifference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left + centerOffset),
					(int)(userDifference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top + centerOffset));

			// On a miss this marker stays, drawn in the error colour at the marked spot.
			DifferenceView differenceView = createDifference(sideLength,
					(int)(userDifference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
					(int)(userDifference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                    Theme.getInstance().colorError);

			Iterator<Difference> it = expectedDifferences.iterator();
			while(it.hasNext()) {
				Difference difference = it.next();
				Point point = new Point((int)(difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
						(int)(difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top));
				// The first remaining expected point inside the square wins. For example, (0.55,
				// 0.45) maps to (440, 270), which lies inside the square above, so it counts. Its
				// marker replaces the error one and is drawn in the confirm colour at the expected
				// spot rather than at the mark.
				if(userDifferenceRect.contains(point.x, point.y)) {
					correct++;
					module.score += difference.points;
					module.maxScore += difference.points;

					differenceView = createDifference(sideLength,
							(int)(difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
							(int)(difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                            Theme.getInstance().colorConfirm);

					it.remove();
					break;
				}
			}

			// Grading above happens regardless; only showing this marker and updating the counter
			// depend on handler being set.
			if(handler != null) {
				final DifferenceView finalDifferenceView = differenceView;
				// Captures the count so far, so the counter ticks up as each marker appears
				// instead of jumping to the final total.
				final int finalCorrect = correct;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDifferencesContainer.addView(finalDifferenceView);
						finalDifferenceView.startGrowAnimation();
						tvMessage.setText(getString(R.string.difference_counter_template, finalCorrect, count));
					}
				}, delayCount * DIFFERENCE_ADDITION_DELAY);
			}
		}

		// Expected differences left unmatched are shown after all the marks, in the confirm
		// colour, and add their points only to maxScore.
		for(int i = 0; i < expectedDifferences.size(); i++) {
			delayCount++;

			Difference difference = expectedDifferences.get(i);
			module.maxScore += difference.points;
			final DifferenceView differenceView = createDifference(sideLength,
					(int)(difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
					(int)(difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                    Theme.getInstance().colorConfirm);

			if(handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDifferencesContainer.addView(differenceView);
						differenceView.startGrowAnimation();
					}
				}, delayCount * DIFFERENCE_ADDITION_DELAY);
			}
		}

		// Posted on the score view one step after the last marker, and not tied to handler. With 3
		// marks and 2 missed differences, the markers appear from 250 to 1250 ms and the score at
		// 1500 ms.
		mBigScore.postDelayed(new Runnable() {
			@Override
			public void run() {
				String text = getString(R.string.module_score_wasted);
				int sound = R.raw.buzzer;

				// A score of zero, including when no marks were made, shows the wasted text and
				// plays the buzzer.
				if(module.score > 0) {
					text = getString(R.string.module_score_template, module.score);
					sound = R.raw.score_ring;
				}

				playSound(sound);
				mScoreAnimator.start(text);
			}
		}, delayCount * DIFFERENCE_ADDITION_DELAY + DIFFERENCE_ADDITION_DELAY);
    }

	public DifferenceView createDifference(int size, int x, int y, int color) {
		DifferenceView differenceView = new DifferenceView(getActivity());
		differenceView.setColor(Theme.getInstance().colorPrimary);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		// Margins move the top-left corner back by half the side, so the square is centred on (x,
		// y) inside the RelativeLayout.
		int offset = size / 2;
        params.setMargins(x - offset, y - offset, 0, 0);
        differenceView.setLayoutParams(params);
		differenceView.setColor(color);

		return differenceView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// removeOnGlobalLayoutListener only exists from API 16; older releases need the deprecated
		// name. The picture is detached by now, so the listener is removed from the window's
		// observer, where it was registered.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.fab_continue) {
			if(mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}

			// Reports whatever the last grading pass set, or whatever the module already held if
			// no bitmap has loaded yet.
			SessionProvider.reportModuleScoreEvent(module);
			loadNextModule();
		}
	}

	@Override
	public boolean canGoBack() {
		return false;
	}
}
