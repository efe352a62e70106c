/*
 * Draws the level model's actors into an Android View, fitting the fixed model space into the
 * canvas. It takes the smaller of the width and height ratios so the whole 540x960 area is
 * visible, centres it with offsets in model units, and subtracts the camera-shake position.
 * Drawing holds the model's monitor, so code that also synchronizes on the model can't interleave
 * with it. Actors are drawn in list order, and hidden ones are skipped.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

public class QRCodeHuntLevelView extends View {
    private static final String TAG = QRCodeHuntLevelView.class.getSimpleName();


    private QRCodeHuntLevelModel mModel;

    private float currentScale;
    private float currentOffsetX = 0;
    private float currentOffsetY = 0;

    public QRCodeHuntLevelView(Context context) {
        this(context, null);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setModel(QRCodeHuntLevelModel model) {
        this.mModel = model;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until setModel has been called.
        if (mModel == null) return;

        synchronized (mModel) {
            super.onDraw(canvas);

            canvas.save();

            // A 1080x2400 canvas gives min(2.0, 2.5) = 2.0, so width fills the canvas and height
            // is letterboxed.
            currentScale = Math.min(canvas.getWidth() / (float) QRCodeHuntLevelModel.WIDTH, canvas.getHeight() / (float) QRCodeHuntLevelModel.HEIGHT);

            currentOffsetX = ((canvas.getWidth() / currentScale) - QRCodeHuntLevelModel.WIDTH) / 2;
            // Offsets are in model units because they are applied after scaling: with the canvas
            // above, (1200 - 960)/2 = 120 on each side.
            currentOffsetY = ((canvas.getHeight() / currentScale) - QRCodeHuntLevelModel.HEIGHT) / 2;

            canvas.scale(currentScale, currentScale);

            canvas.translate(currentOffsetX - mModel.cameraShake.position.x, currentOffsetY - mModel.cameraShake.position.y);

            try {

                // An exception in any actor's draw skips the remaining actors, but restore() below
                // still runs.
                for (int i = 0; i < mModel.actors.size(); i++) {
                    Actor actor = mModel.actors.get(i);
                    if (!actor.hidden) actor.draw(canvas);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error drawing actors", e);
            }

            canvas.restore();
        }

    }
}
