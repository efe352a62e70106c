package net.melvirix.android.jade.game.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A sprite of one or more frame bitmaps, played at a frame rate. The anchor, in frame pixels, is
 * the point of the frame drawn at the position; scale and rotation (radians) turn around it.
 */
public class AnimatedSprite {
    public int frameWidth;
    public int frameHeight;

    private final List<Bitmap> frames;
    private int frameIndex;
    private float fps;
    private float frameTime;

    private float anchorX;
    private float anchorY;
    private float x;
    private float y;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;
    private float alpha = 1;
    private boolean hidden;

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private AnimatedSprite(List<Bitmap> frames) {
        this.frames = frames;
        frameWidth = frames.get(0).getWidth();
        frameHeight = frames.get(0).getHeight();
    }

    /**
     * Decodes the frame files, skipping null paths and files that do not decode. Returns null when
     * no frame decodes.
     */
    public static AnimatedSprite fromFrames(String[] absoluteFilePaths) {
        List<Bitmap> frames = new ArrayList<>();
        for (String path : absoluteFilePaths) {
            if (path == null) continue;
            Bitmap frame = BitmapFactory.decodeFile(path);
            if (frame != null) frames.add(frame);
        }
        return frames.isEmpty() ? null : new AnimatedSprite(frames);
    }

    /**
     * Decodes the frame drawables. Returns null when none decodes.
     */
    public static AnimatedSprite fromFrames(Resources res, int[] drawableIds) {
        List<Bitmap> frames = new ArrayList<>();
        for (int id : drawableIds) {
            Bitmap frame = BitmapFactory.decodeResource(res, id);
            if (frame != null) frames.add(frame);
        }
        return frames.isEmpty() ? null : new AnimatedSprite(frames);
    }

    public float getScaledWidth() {
        return frameWidth * scaleX;
    }

    /**
     * Advances the animation by the milliseconds given. Without a frame rate it stays on its
     * frame.
     */
    public void update(float dtMs) {
        if (fps <= 0 || frames.size() < 2) return;
        float frameDuration = 1000f / fps;
        frameTime += dtMs;
        frameIndex = (frameIndex + (int) (frameTime / frameDuration)) % frames.size();
        frameTime %= frameDuration;
    }

    public void setFPS(int fps) {
        this.fps = fps;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        frameTime = 0;
    }

    public void setAnchor(float ax, float ay) {
        anchorX = ax;
        anchorY = ay;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setRotation(float radians) {
        rotation = radians;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void draw(Canvas canvas) {
        if (hidden) return;
        matrix.setTranslate(-anchorX, -anchorY);
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate((float) Math.toDegrees(rotation));
        matrix.postTranslate(x, y);
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(frames.get(frameIndex), matrix, paint);
    }
}
