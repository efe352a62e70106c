/*
 * Draws the model's actors, fitting the 540x960 world into the view with one uniform scale and
 * centring it with equal margins. The camera shake offset is subtracted, so the whole scene moves
 * with the shake. Drawing holds the model's monitor and draws actors in list order.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

public class SlasherView extends View {

	private static final String TAG = SlasherView.class.getSimpleName();
	private SlasherModel mModel;

	private float currentOffsetX = 0f, currentOffsetY = 0f, currentScale;

	public SlasherView(Context context) {
		this(context, null);
	}

	public SlasherView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlasherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setModel(SlasherModel model) {
		this.mModel = model;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sanity check.
		if (mModel == null) return;

		synchronized (mModel) {
			super.onDraw(canvas);

			canvas.save();

			// For example, a 1080x1800 canvas gives min(2, 1.875) = 1.875.
			currentScale = Math.min(canvas.getWidth() / (float) SlasherModel.WIDTH, canvas.getHeight() / (float) SlasherModel.HEIGHT);

			// Offsets are in world units because they apply after scaling: (1080 / 1.875 - 540) /
			// 2 = 18.
			currentOffsetX = ((canvas.getWidth() / currentScale) - SlasherModel.WIDTH) / 2;
			currentOffsetY = ((canvas.getHeight() / currentScale) - SlasherModel.HEIGHT) / 2;

			canvas.scale(currentScale, currentScale);
			canvas.translate(currentOffsetX - mModel.cameraShake.position.x, currentOffsetY - mModel.cameraShake.position.y);

			try {
				for (int i = 0; i < mModel.actors.size(); i++) {
					Actor actor = mModel.actors.get(i);
					if (!actor.hidden) actor.draw(canvas);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error drawing actors", e);
			}

			// Restoring undoes the scale and translate so later drawing on this canvas is
			// unaffected.
			canvas.restore();
		}
	}
}
