/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): the scene a model is put
 * in. It keeps the objects and the background colour.
 */
package games.explor.android.scene.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.ui.ModelSurfaceView;

public class Scene {
    /** RGBA, each 0..1. */
    public float[] backgroundColor = {0f, 0f, 0f, 1f};

    private final List<Object3DData> objects = new ArrayList<>();

    public Scene(Context context, ModelSurfaceView view) {
    }

    public void addObject(Object3DData object) {
        objects.add(object);
    }
}
