/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): the scene's renderer. It
 * draws no model; each frame it only clears to the scene's background colour.
 */
package games.explor.android.scene.ui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.services.Scene;

public class ModelRenderer implements GLSurfaceView.Renderer {
    private final Scene scene;
    private final Camera camera = new Camera();

    public ModelRenderer(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        float[] color = scene.backgroundColor;
        GLES20.glClearColor(color[0], color[1], color[2], color[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
