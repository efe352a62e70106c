/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): one loaded model, its
 * vertices and faces. It holds no GL buffers and is drawn by nothing.
 */
package games.explor.android.scene.model;

import java.util.List;

public class Object3DData {
    private final String id;
    /** Each vertex is {x, y, z}. */
    private final List<float[]> vertices;
    /** Each face lists zero-based indices into vertices. */
    private final List<int[]> faces;
    /** Degrees around x, y and z. */
    private float[] rotation = {0f, 0f, 0f};

    public Object3DData(String id, List<float[]> vertices, List<int[]> faces) {
        this.id = id;
        this.vertices = vertices;
        this.faces = faces;
    }

    public void loadTexture() {
        // Nothing to load: the stand-in reads no material and makes no GL texture.
    }

    /**
     * Moves and scales the vertices so that the model's bounding box is centred on the position and
     * its largest side measures size.
     */
    public void centerAndScale(float size, float[] position) {
        float[] min = vertices.get(0).clone();
        float[] max = vertices.get(0).clone();
        for(float[] v : vertices) {
            for(int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], v[i]);
                max[i] = Math.max(max[i], v[i]);
            }
        }
        float largest = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        float factor = size / largest;
        for(float[] v : vertices) {
            for(int i = 0; i < 3; i++) {
                v[i] = (v[i] - (min[i] + max[i]) / 2f) * factor + position[i];
            }
        }
    }

    public void setRotation(float[] rotation) {
        this.rotation = rotation;
    }
}
