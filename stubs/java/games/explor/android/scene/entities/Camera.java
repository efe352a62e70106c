/*
 * Stand-in for the explor 3D scene library (games.explor.android.scene): the scene's camera, an
 * eye position, a point looked at and an up vector.
 */
package games.explor.android.scene.entities;

public class Camera {
    public float xPos = 0f, yPos = 0f, zPos = 6f;
    public float xView = 0f, yView = 0f, zView = -1f;
    public float xUp = 0f, yUp = 1f, zUp = 0f;

    private boolean changed;

    public void cancelAnimation() {
        // Nothing to cancel: the stand-in's camera never animates.
    }

    /** Marks the camera as moved since the last frame. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
