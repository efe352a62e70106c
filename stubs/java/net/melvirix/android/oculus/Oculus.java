/*
 * Stand-in for the Oculus photosphere library (net.melvirix.android.oculus), which no registry
 * serves. It keeps the camera, the plugins and the texture the app hands it, moves the look direction
 * with finger drags and reports a missing gyroscope; it draws and renders nothing.
 */
package net.melvirix.android.oculus;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

/**
 * A photosphere bound to a GLSurfaceView, made with {@link #with(Context)} ... {@link Builder#build}.
 * Callbacks (not supported, bitmap provider) run on the main thread after build() has returned.
 */
public class Oculus {

    public static final int DISPLAY_MODE_NORMAL = 101;
    /** Navigation by the motion sensors. */
    public static final int INTERACTIVE_MODE_MOTION = 1;
    /** Navigation by finger drags. */
    public static final int INTERACTIVE_MODE_TOUCH = 2;

    /** Degrees the look direction turns per pixel of finger drag. */
    private static final float DEGREES_PER_PIXEL = 0.2f;

    public interface INotSupportCallback {
        void onNotSupport(int requestMode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(OCBitmapTexture.Callback callback);
    }

    public interface IImageLoadProvider {
        void onProvideBitmap(Uri uri, OCBitmapTexture.Callback callback);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private INotSupportCallback notSupportCallback;
        private IBitmapProvider bitmapProvider;
        private int displayMode = DISPLAY_MODE_NORMAL;
        private int interactiveMode = INTERACTIVE_MODE_MOTION;
        private boolean eyePickEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            notSupportCallback = callback;
            return this;
        }

        public Builder displayMode(int mode) {
            displayMode = mode;
            return this;
        }

        public Builder interactiveMode(int mode) {
            interactiveMode = mode;
            return this;
        }

        public Builder eyePickEnabled(boolean enabled) {
            eyePickEnabled = enabled;
            return this;
        }

        public Builder asBitmap(IBitmapProvider provider) {
            bitmapProvider = provider;
            return this;
        }

        public Oculus build(GLSurfaceView glView) {
            return new Oculus(this, glView);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GLSurfaceView mGlView;
    private final OCCameraUpdate mCamera = new OCCameraUpdate();
    private final List<OCPlugin> mPlugins = new ArrayList<>();
    private final OCBitmapTexture.Callback mTexture = new OCBitmapTexture.Callback();
    private final int mDisplayMode;
    private int mInteractiveMode;
    private boolean mEyePickEnabled;
    private float mTextureWidth;
    private float mTextureHeight;

    private Oculus(final Builder builder, GLSurfaceView glView) {
        mGlView = glView;
        mDisplayMode = builder.displayMode;
        mInteractiveMode = builder.interactiveMode;
        mEyePickEnabled = builder.eyePickEnabled;

        // In touch mode a drag turns the look direction: dragging right looks left, dragging down
        // looks up, as if the picture were pulled by the finger.
        mGlView.setOnTouchListener(new View.OnTouchListener() {
            private float lastX;
            private float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mInteractiveMode != INTERACTIVE_MODE_TOUCH)
                    return false;
                if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    mCamera.setYaw(mCamera.yaw - (event.getX() - lastX) * DEGREES_PER_PIXEL);
                    mCamera.setPitch(Math.max(0, Math.min(180, mCamera.pitch + (event.getY() - lastY) * DEGREES_PER_PIXEL)));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });

        // Motion navigation needs a gyroscope; without one the app is told after build() returns.
        SensorManager sensorManager = (SensorManager) builder.context.getSystemService(Context.SENSOR_SERVICE);
        if(mInteractiveMode == INTERACTIVE_MODE_MOTION && builder.notSupportCallback != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            final int requestMode = mInteractiveMode;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    builder.notSupportCallback.onNotSupport(requestMode);
                }
            });
        }

        if(builder.bitmapProvider != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    builder.bitmapProvider.onProvideBitmap(mTexture);
                }
            });
        }
    }

    /** The camera; its setters change it in place and chain. */
    public OCCameraUpdate updateCamera() {
        return mCamera;
    }

    /**
     * Where the player looks: the point of the unit sphere (y up) in the camera's direction. A
     * camera pitch of 90 looks at the horizon, 180 straight up and 0 straight down; yaw 0 looks
     * along -z and yaw 90 along +x. The point's yaw is the camera's and its pitch is the elevation
     * above the horizon (camera pitch - 90), both in degrees: looking east at the horizon gives
     * (1, 0, 0), yaw 90, pitch 0.
     */
    public OCPosition getLookPosition() {
        float elevation = mCamera.pitch - 90;
        double yawRad = Math.toRadians(mCamera.yaw);
        double elevationRad = Math.toRadians(elevation);
        return OCPosition.newInstance()
                .setX((float) (Math.cos(elevationRad) * Math.sin(yawRad)))
                .setY((float) Math.sin(elevationRad))
                .setZ((float) (-Math.cos(elevationRad) * Math.cos(yawRad)))
                .setYaw(mCamera.yaw)
                .setPitch(elevation);
    }

    public void addPlugin(OCPlugin plugin) {
        mPlugins.add(plugin);
        plugin.onAdded();
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        mInteractiveMode = mode;
    }

    public int getInteractiveMode() {
        return mInteractiveMode;
    }

    public void setEyePickEnable(boolean enabled) {
        mEyePickEnabled = enabled;
    }

    /** The size of the picture about to be handed to the texture callback. */
    public void onTextureResize(float width, float height) {
        mTextureWidth = width;
        mTextureHeight = height;
    }

    public void onResume(Activity activity) {
        // Nothing to resume: the stand-in reads no sensor and runs no render loop.
    }

    public void onPause(Activity activity) {
        // Nothing to pause: the stand-in reads no sensor and runs no render loop.
    }

    public void onOrientationChanged(Activity activity) {
        // Nothing to re-project: the stand-in renders nothing.
    }

    /** Drops the pending callbacks, the plugins and the touch listener. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mPlugins.clear();
        mGlView.setOnTouchListener(null);
    }
}
