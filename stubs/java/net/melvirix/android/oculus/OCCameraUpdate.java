/*
 * Stand-in for the Oculus photosphere library's camera update (net.melvirix.android.oculus). It
 * keeps the values it is given; Oculus reads yaw and pitch for the look direction.
 */
package net.melvirix.android.oculus;

/** The camera of an {@link Oculus}: angles in degrees; each setter returns this camera. */
public class OCCameraUpdate {
    float eyeZ;
    float nearScale;
    float pitch;
    float roll;
    float yaw;

    OCCameraUpdate() {
    }

    public OCCameraUpdate setEyeZ(float eyeZ) {
        this.eyeZ = eyeZ;
        return this;
    }

    public OCCameraUpdate setNearScale(float nearScale) {
        this.nearScale = nearScale;
        return this;
    }

    public OCCameraUpdate setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public OCCameraUpdate setRoll(float roll) {
        this.roll = roll;
        return this;
    }

    public OCCameraUpdate setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }
}
