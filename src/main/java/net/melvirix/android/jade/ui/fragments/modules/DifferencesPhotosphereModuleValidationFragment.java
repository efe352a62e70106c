/*
 * Shows the result screen of a spot-the-differences task set inside a 360-degree photosphere. The
 * player's picks come from the fragment arguments or saved state, and each is matched against the
 * module's true differences. Every match, miss and unfound difference becomes a coloured widget in
 * the sphere, and the score is then sounded and animated. onViewCreated drives the setup: it binds
 * views, builds the Oculus renderer and positions its camera, then scores. The renderer's bitmap
 * provider calls loadPicture, which downloads the panorama, shrinks it to the GL texture limit
 * with MaxSizeTransform, hands it to the renderer and adds the logo hotspots.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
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
import com.koushikdutta.ion.bitmap.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class DifferencesPhotosphereModuleValidationFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {

	private static final String TAG = DifferencesPhotosphereModuleValidationFragment.class.getSimpleName();

	/**
	 * Bundle key used for both the creation argument and the saved instance state, so a recreated
	 * fragment reads the list back under the same name.
	 */
	private static final String STATE_DIFFERENCES = "differences";

	/**
	 * Starts empty, so the matching loop in onViewCreated runs zero times when no picks were
	 * supplied.
	 */
	private ArrayList<PhotosphereDifference> mDifferences;

	private TextView tvMessage;
	private ScoreTextAnimator mScoreAnimator;
	private TextView mBigScore;
	private ImageView mCover;

	/**
	 * Serves both as the edge length of each spot widget in the sphere and as the largest
	 * straight-line distance at which a pick still counts as hitting a difference.
	 */
	private static final float WIDGET_SIZE = 0.4f;
	/**
	 * Milliseconds to wait before the score sound and animation start.
	 */
	private static final int SCORE_DELAY = 250;

	private Oculus mOculus;
	private GLSurfaceView mGlView;

	private ProgressBar mProgress;

	/**
	 * Holds whichever stage is in flight: first the file download, then the bitmap decode that
	 * replaces it, so cancelling it stops the current stage.
	 */
	private Future mPictureRequest;

	private Resource mPicture;

	private FloatingActionButton mFabContinue;
	private FloatingActionButton mFabNavMode;

	private ClickMeAnimator mFabContinueAnimator;

	/**
	 * Filled by addSpotWidget with every widget that was handed to the renderer.
	 */
	private List<SpotWidgetView> mSpots;

	private ValueAnimator animator;

	private OCPosition mBottomLogoPosition;
	private OCPosition mTopLogoPosition;

	/**
	 * The picks are stored under STATE_DIFFERENCES and read back in onCreate.
	 */
	public static ModuleFragment newInstance(String scenario, String module, ArrayList<PhotosphereDifference> differences) {
		DifferencesPhotosphereModuleValidationFragment fragment = new DifferencesPhotosphereModuleValidationFragment();
		Bundle args = new Bundle();
		args.putString("scenario", scenario);
		args.putString("module", module);
		args.putParcelableArrayList(STATE_DIFFERENCES, differences);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sets every collection and logo position up front, so these fields are non-null before any
	 * lifecycle callback runs.
	 */
	public DifferencesPhotosphereModuleValidationFragment() {
		mSpots = new LinkedList<>();
		// The logo hotspots sit one unit below and one unit above the centre, turned in opposite
		// yaw directions.
		mBottomLogoPosition = OCPosition.newInstance().setY(-1).setYaw(-90);
		mTopLogoPosition = OCPosition.newInstance().setY(1).setYaw(90);
		mDifferences = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the arguments; if saved state exists but lacks the
		// key, the arguments are not consulted and the list stays empty.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_DIFFERENCES))
				mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
		} else if(getArguments() != null && getArguments().containsKey(STATE_DIFFERENCES)) {
			mDifferences = getArguments().getParcelableArrayList(STATE_DIFFERENCES);
		}

		System.gc();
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
		return inflater.inflate(R.layout.fragment_differences_photosphere_module_validation, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(savedInstanceState != null && savedInstanceState.containsKey(STATE_DIFFERENCES)) {
			mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
		}

		mGlView = view.findViewById(R.id.glview);
		mCover = view.findViewById(R.id.cover);

		mProgress = view.findViewById(android.R.id.progress);

		mFabNavMode = view.findViewById(R.id.fab_nav_mode);

		tvMessage = view.findViewById(R.id.message);

		mFabContinue = view.findViewById(R.id.fab_continue);

		mBigScore = view.findViewById(R.id.big_score);

		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

		mScoreAnimator = new ScoreTextAnimator(mBigScore);

		mFabNavMode.setOnClickListener(this);
		mFabContinue.setOnClickListener(this);

		// Without a module, only the view binding and click listeners above take effect: no
		// renderer is built, no widgets are placed and no score is shown.
		if(module == null)
			return;

		// Replacing null with an empty list lets the clone and size calls below work, and it gives
		// a total of zero.
		if(module.differences == null)
			module.differences = new ArrayList<>();

		mCover.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(module.cover)) {
			ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.cover), mCover);
		}

		// The bitmap provider built in initOculus reads mPicture whenever the renderer asks for
		// its texture, so it is assigned first.
		mPicture = DataProvider.getResource(module.picture);

		applyTheme();

		// Must run before the camera update and before addSpotWidget, since both dereference
		// mOculus.
		initOculus();

		// Rotation x, y and z become pitch, roll and yaw. The pitch also gets a 90 degree offset
		// minus module.orientation, so with no rotation and an orientation of 30 the camera pitch
		// is 60.
		float pitch = 0;
		float roll = 0;
		float yaw = 0;
		if(module.rotation != null) {
			pitch = module.rotation.x;
			roll = module.rotation.y;
			yaw = module.rotation.z;
		}

		mOculus.updateCamera()
				.setEyeZ(0)
				.setNearScale(0)
				.setPitch(90f+pitch-module.orientation)
				.setRoll(roll)
				.setYaw(yaw);

		// A shallow copy, so matched differences can be removed from it without altering
		// module.differences.
		ArrayList<PhotosphereDifference> remaining = (ArrayList<PhotosphereDifference>) module.differences.clone();
		int total = module.differences.size();
		// Both totals are reset, so rebuilding the view recomputes them instead of adding to old
		// values.
		module.score = 0;
		module.maxScore = 0;
		tvMessage.setText(getString(R.string.difference_counter_template, 0, total));
		int currentFound = 0;
		// Match each picked spot with the closest unmatched difference within widget range
		for(PhotosphereDifference pick:mDifferences) {
			double bestDistance = Double.MAX_VALUE;
			PhotosphereDifference best = null;
			for(PhotosphereDifference difference:remaining) {
				// Plain 3D Euclidean distance. A pick at (0,0,1) against a difference at
				// (0.3,0,0.8) gives sqrt(0.09+0+0.04)≈0.36, which is within 0.4, so it is a
				// candidate; the strict < keeps the earlier candidate on a tie.
				double distance = Math.sqrt(Math.pow(difference.x-pick.x, 2) + Math.pow(difference.y-pick.y, 2) + Math.pow(difference.z-pick.z, 2));
				if(distance <= WIDGET_SIZE && distance < bestDistance) {
					bestDistance = distance;
					best = difference;
				}
			}
			// A hit is drawn at the difference's own position, not at the pick's. Its points go to
			// both score and maxScore, and removing it from remaining lets each difference be
			// credited to one pick at most.
			if(best != null) {
				currentFound++;
				module.score += best.points;
				module.maxScore += best.points;
				addSpotWidget(best._id, Theme.getInstance().colorConfirm, OCPosition.newInstance().setX(best.x).setY(best.y).setZ(best.z).setYaw(best.yaw).setPitch(best.pitch));
				remaining.remove(best);
			} else {
				// A miss is drawn at the pick's position in the error colour and changes neither
				// score nor maxScore.
				addSpotWidget(pick._id, Theme.getInstance().colorError, OCPosition.newInstance().setX(pick.x).setY(pick.y).setZ(pick.z).setYaw(pick.yaw).setPitch(pick.pitch));
			}
		}

		// Differences nobody found are still shown, and their points count only toward maxScore.
		for(PhotosphereDifference difference:remaining) {
			module.maxScore += difference.points;
			addSpotWidget(difference._id, Theme.getInstance().colorConfirm, OCPosition.newInstance().setX(difference.x).setY(difference.y).setZ(difference.z).setYaw(difference.yaw).setPitch(difference.pitch));
		}

		tvMessage.setText(getString(R.string.difference_counter_template, currentFound, total));

		showScore(module.score);
	}

	/**
	 * Runs on mBigScore's handler after SCORE_DELAY. A score of zero or below plays the buzzer
	 * with the wasted text; a positive score plays the ring with the score template.
	 */
	private void showScore(final int score) {
		mBigScore.postDelayed(new Runnable() {
			@Override
			public void run() {
				String text = getString(R.string.module_score_wasted);
				int sound = R.raw.buzzer;
				if(score > 0) {
					text = getString(R.string.module_score_template, score);
					sound = R.raw.score_ring;
				}
				playSound(sound);
				mScoreAnimator.start(text);
			}
		}, SCORE_DELAY);
	}

	/**
	 * Adds a 0.2 by 0.2 hotspot showing the launcher icon, whose bitmap is fetched through
	 * mLogoLoader.
	 */
	private void addLogo(String id, OCPosition position) {
		OCHotspotBuilder builder = OCHotspotBuilder.create(this.mLogoLoader)
				.provider(getActivity(), R.mipmap.ic_launcher)
				.size(0.2f, 0.2f)
				.tag(id).position(position);
		this.mOculus.addPlugin(new OCSimpleHotspot(builder));
	}

	/**
	 * The DifferenceView is given to the builder with a 400 by 400 provider size and the shared
	 * WIDGET_SIZE extent. The spot is recorded in mSpots as well as registered with the renderer.
	 */
	private void addSpotWidget(String id, int color, OCMutablePosition position) {
		DifferenceView widget = new DifferenceView(getActivity());
		widget.setColor(color);
		OCViewBuilder builder = OCViewBuilder.create()
				.provider(widget, 400, 400)
				.tag(id)
				.size(WIDGET_SIZE, WIDGET_SIZE)
				.position(position);
		SpotWidgetView spot = new SpotWidgetView(builder);
		mSpots.add(spot);
		mOculus.addPlugin(spot);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mOculus stays null when onViewCreated returned early for a missing module.
		if(mOculus != null) {
			mOculus.onResume(getActivity());
			mOculus.setEyePickEnable(true);
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		// Needs the fragment's view to exist, which holds because it is called from onViewCreated
		// after the view is inflated.
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().apply(mFabNavMode);
		Theme.getInstance().applyAccent(mBigScore);
	}

	@Override
	public void onPause() {
		// Eye picking is switched off while paused and switched back on in onResume.
		if(mOculus != null) {
			mOculus.onPause(getActivity());
			mOculus.setEyePickEnable(false);
		}
		if(mFabContinueAnimator != null)
			mFabContinueAnimator.release();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Stops any in-flight picture load before the renderer it would feed is destroyed.
		cancelPendingRequests();
		if(mOculus != null)
			mOculus.onDestroy();
		if(mFabContinueAnimator != null)
			mFabContinueAnimator.release();
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		// Reports the module with the score computed in onViewCreated, then moves on.
		if(view.getId() == R.id.fab_continue) {
			if(mFabContinueAnimator != null)
				mFabContinueAnimator.release();
			SessionProvider.reportModuleScoreEvent(module);
			loadNextModule();
		} else if(view.getId() == R.id.fab_nav_mode) {
			switchNavMode();
		}
	}

	/**
	 * Any exception from cancelling is logged and swallowed, so view teardown continues.
	 */
	private void cancelPendingRequests() {
		if(mPictureRequest != null) {
			try {
				mPictureRequest.cancel(true);
			} catch (Exception e) {
				Log.e(TAG, "Error cancelling resource request", e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mOculus != null)
			mOculus.onOrientationChanged(getActivity());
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

		updateNavModeButton();
	}

	/**
	 * Touch switches to motion; any other mode switches to touch. The button icon is refreshed
	 * either way.
	 */
	private void switchNavMode() {
		if(mOculus != null)
			mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == Oculus.INTERACTIVE_MODE_TOUCH ? Oculus.INTERACTIVE_MODE_MOTION : Oculus.INTERACTIVE_MODE_TOUCH);
		updateNavModeButton();
	}

	private void updateNavModeButton() {
		if(mOculus != null) {
			// Shows the finger icon while in motion mode and the sensors icon otherwise.
			if(mOculus.getInteractiveMode() == Oculus.INTERACTIVE_MODE_MOTION) {
				mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
			} else {
				mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
			}
		}
	}

	/**
	 * Shows the spinner and cancels any earlier request before starting. If no usable source is
	 * found, the spinner is hidden and the texture callback is never called.
	 */
	private void loadPicture(Resource resource, final OCBitmapTexture.Callback callback) {
		mProgress.setVisibility(View.VISIBLE);
		if(mPictureRequest != null) mPictureRequest.cancel(true);
		if(resource != null) {
			String src = ResourceLoader.getBestAvailableResource(getActivity(), resource);
			if(src == null) {
				mProgress.setVisibility(View.GONE);
				return;
			}
			mPictureRequest = ResourceLoader.downloadFile(getActivity(), src)
					.setCallback(new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File file) {
							if(e != null) {
								Log.e(TAG, "Error loading photosphere picture", e);
							}
							// A failed download leaves no file, so the spinner is hidden and the
							// decode stage is skipped.
							if(file == null) {
								mProgress.setVisibility(View.GONE);
								return;
							}

							// The decode replaces the download as the cancellable request. Both
							// limits are the renderer's maximum texture size, and smartSize(false)
							// turns off Ion's own automatic sizing so only MaxSizeTransform
							// decides the size.
							mPictureRequest = Ion.with(getActivity())
									.load(file)
									.withBitmap()
									.transform(new MaxSizeTransform(callback.getMaxTextureSize(), callback.getMaxTextureSize()))
									.smartSize(false)
									.asBitmap()
									.setCallback(new FutureCallback<Bitmap>() {
										@Override
										public void onCompleted(Exception e, Bitmap bitmap) {
											mProgress.setVisibility(View.GONE);
											if(e != null) {
												Log.e(TAG, "Error loading photosphere picture", e);
											}
											if(bitmap != null) {
												try {
													// The renderer is told the texture dimensions before
													// it receives the bitmap.
													if(mOculus != null)
														mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
													if(callback != null)
														callback.texture(bitmap);
												} catch (OutOfMemoryError error) {
													Log.e(TAG, "OutOfMemoryError loading photosphere picture", error);
												} catch (Exception ex) {
													Log.e(TAG, "Error loading photosphere picture", ex);
												}
											}
											// The logos are added after every decode attempt,
											// whether or not a bitmap arrived, when the module
											// asks for them.
											if(module != null) {
												if(module.displayLogo) {
													addLogo("bottom_logo", mBottomLogoPosition);
													addLogo("top_logo", mTopLogoPosition);
												}
											}
										}
									});
						}
					});
		}
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	/**
	 * Adds no behaviour to OCView; it gives the spot widgets their own type.
	 */
	public static class SpotWidgetView extends OCView {
		public SpotWidgetView(OCViewBuilder builder) {
			super(builder);
		}
	}

	/**
	 * Loads the URI straight through Ion. On an error the callback is not called, so the hotspot
	 * gets no texture.
	 */
	private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {

		@Override
		public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
			Ion.with(getActivity())
					.load(uri.toString())
					.asBitmap()
					.setCallback(new FutureCallback<Bitmap>() {
						@Override
						public void onCompleted(Exception e, Bitmap result) {
							if(e != null) {
								Log.e(TAG, "Error loading image", e);
							} else {
								try {
									callback.texture(result);
								} catch (Exception ex) {
									Log.e(TAG, "Error loading image", ex);
								}
							}
						}
					});
		}
	};

	/**
	 * Downloads the URI through ResourceLoader first and then decodes the file with Ion. An error
	 * in either stage is logged and leaves the callback uncalled.
	 */
	private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {

		@Override
		public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
			ResourceLoader.downloadFile(getActivity(), uri.toString())
					.setCallback(new FutureCallback<File>() {
									 @Override
									 public void onCompleted(Exception e, File file) {
										 if(e != null) {
											 Log.e(TAG, "Error loading image", e);
										 }
										 if(file == null) return;
										 Ion.with(getActivity())
												 .load(file)
												 .asBitmap()
												 .setCallback(new FutureCallback<Bitmap>() {
													 @Override
													 public void onCompleted(Exception e, Bitmap result) {
														 if(e != null) {
															 Log.e(TAG, "Error loading image", e);
														 } else {
															 try {
																 callback.texture(result);
															 } catch (Exception ex) {
																 Log.e(TAG, "Error loading image", ex);
															 }
														 }
													 }
												 });
									 }
								 }

					);
		}
	};

	/**
	 * Shrinks a bitmap to fit inside maxWidth by maxHeight while keeping its aspect ratio.
	 */
	public static class MaxSizeTransform implements Transform {
		/**
		 * Bitmap filtering smooths the downscaled result.
		 */
		final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		final int maxWidth;
		final int maxHeight;

		public MaxSizeTransform(int maxWidth, int maxHeight) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		public Bitmap transform(Bitmap bitmap) {
			// A bitmap with a null config is redrawn as ARGB_8888.
			Bitmap.Config conf = bitmap.getConfig();
			if (conf == null) {
				conf = Bitmap.Config.ARGB_8888;
			}

			int finalWidth = bitmap.getWidth();
			int finalHeight = bitmap.getHeight();
			// A bitmap that already fits is returned as is, without a copy.
			if(finalWidth <= maxWidth && finalHeight <= maxHeight) return bitmap;

			// Both sides are divided by the larger ratio. For 8000x4000 with a 4096 limit, xratio
			// is 1.953 and yratio is 0.977, so the result is 4096x2048; the int casts truncate any
			// fraction.
			float xratio = (float)finalWidth / (float)maxWidth;
			float yratio = (float)finalHeight / (float)maxHeight;

			if(xratio > yratio) {
				finalWidth = (int)((float)finalWidth / xratio);
				finalHeight = (int)((float)finalHeight / xratio);
			} else {
				finalWidth = (int)((float)finalWidth / yratio);
				finalHeight = (int)((float)finalHeight / yratio);
			}

			// The whole picture is drawn into the smaller bitmap.
			RectF dstRect = new RectF(0, 0, finalWidth, finalHeight);

			Bitmap bmpResult = Bitmap.createBitmap(finalWidth, finalHeight, conf);
			Canvas canvas = new Canvas(bmpResult);
			canvas.drawBitmap(bitmap, null, dstRect, bilinearSamplingPaint);
			return bmpResult;
		}

		@Override
		public String key() {
			// Ion uses this key to tell transforms apart in its cache, so different size limits do
			// not share cached results.
			return maxWidth+"x"+maxHeight;
		}
	}

}
