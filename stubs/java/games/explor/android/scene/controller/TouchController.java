/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): turns finger drags on the
 * model view into camera moves. One finger orbits the camera around the point it looks at, along
 * the allowed axes; two fingers twisting roll it when allowed.
 */
package games.explor.android.scene.controller;

import android.view.MotionEvent;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

public class TouchController {

    /** Radians the camera turns per pixel of drag. */
    private static final float RADIANS_PER_PIXEL = 0.01f;

    private final ModelSurfaceView view;
    private final ModelRenderer renderer;

    private boolean allow2FingersRotation;
    private boolean allowXTranslation;
    private boolean allowYTranslation;

    private float lastX;
    private float lastY;
    private double lastAngle;
    private int lastPointerCount;

    public TouchController(ModelSurfaceView view, ModelRenderer renderer) {
        this.view = view;
        this.renderer = renderer;
    }

    public void allow2FingersRotation(boolean allow) {
        allow2FingersRotation = allow;
    }

    /** Horizontal drags orbit the camera around its up axis. */
    public void allowXTranslation(boolean allow) {
        allowXTranslation = allow;
    }

    /** Vertical drags orbit the camera around its right axis. */
    public void allowYTranslation(boolean allow) {
        allowYTranslation = allow;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = event.getX(0);
        float y = event.getY(0);
        double angle = pointerCount > 1 ? Math.atan2(event.getY(1) - y, event.getX(1) - x) : 0;

        // A move counts only when the same fingers were down at the previous event, so adding or
        // lifting a finger does not make the camera jump.
        if(event.getActionMasked() == MotionEvent.ACTION_MOVE && pointerCount == lastPointerCount) {
            Camera camera = renderer.getCamera();
            boolean moved = false;
            if(pointerCount == 1) {
                if(allowXTranslation) {
                    orbit(camera, new float[]{camera.xUp, camera.yUp, camera.zUp}, -(x - lastX) * RADIANS_PER_PIXEL);
                    moved = true;
                }
                if(allowYTranslation) {
                    orbit(camera, right(camera), -(y - lastY) * RADIANS_PER_PIXEL);
                    moved = true;
                }
            } else if(allow2FingersRotation) {
                float[] forward = {camera.xView - camera.xPos, camera.yView - camera.yPos, camera.zView - camera.zPos};
                float[] up = rotate(new float[]{camera.xUp, camera.yUp, camera.zUp}, forward, -(angle - lastAngle));
                camera.xUp = up[0];
                camera.yUp = up[1];
                camera.zUp = up[2];
                moved = true;
            }
            if(moved) {
                camera.setChanged(true);
                view.requestRender();
            }
        }

        lastX = x;
        lastY = y;
        lastAngle = angle;
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : pointerCount;
        return true;
    }

    /** The camera's right axis: forward x up. */
    private static float[] right(Camera camera) {
        float fx = camera.xView - camera.xPos, fy = camera.yView - camera.yPos, fz = camera.zView - camera.zPos;
        return new float[]{fy * camera.zUp - fz * camera.yUp, fz * camera.xUp - fx * camera.zUp, fx * camera.yUp - fy * camera.xUp};
    }

    /** Turns the eye and the up vector by the angle around the axis through the point looked at. */
    private static void orbit(Camera camera, float[] axis, double angle) {
        float[] eye = rotate(new float[]{camera.xPos - camera.xView, camera.yPos - camera.yView, camera.zPos - camera.zView}, axis, angle);
        float[] up = rotate(new float[]{camera.xUp, camera.yUp, camera.zUp}, axis, angle);
        camera.xPos = camera.xView + eye[0];
        camera.yPos = camera.yView + eye[1];
        camera.zPos = camera.zView + eye[2];
        camera.xUp = up[0];
        camera.yUp = up[1];
        camera.zUp = up[2];
    }

    /** Rodrigues' rotation of v by the angle (radians) around the axis. */
    private static float[] rotate(float[] v, float[] axis, double angle) {
        double length = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        double kx = axis[0] / length, ky = axis[1] / length, kz = axis[2] / length;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dot = kx * v[0] + ky * v[1] + kz * v[2];
        double cx = ky * v[2] - kz * v[1], cy = kz * v[0] - kx * v[2], cz = kx * v[1] - ky * v[0];
        return new float[]{
                (float) (v[0] * cos + cx * sin + kx * dot * (1 - cos)),
                (float) (v[1] * cos + cy * sin + ky * dot * (1 - cos)),
                (float) (v[2] * cos + cz * sin + kz * dot * (1 - cos))};
    }
}
