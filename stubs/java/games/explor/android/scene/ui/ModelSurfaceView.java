/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): the GL view a model is
 * shown in, inflated from a layout. It renders only what its renderer does (a clear).
 */
package games.explor.android.scene.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class ModelSurfaceView extends GLSurfaceView {

    public ModelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The renderer is set after inflation, so the GLES version is chosen here.
        setEGLContextClientVersion(2);
    }
}
