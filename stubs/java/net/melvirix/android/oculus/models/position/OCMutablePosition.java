/*
 * Stand-in for the Oculus photosphere library's mutable position (net.melvirix.android.oculus):
 * an OCPosition whose setters chain.
 */
package net.melvirix.android.oculus.models.position;

import net.melvirix.android.oculus.models.OCPosition;

/**
 * Holds a point and its yaw and pitch, set by chained setters and read back unchanged by the
 * getters.
 */
public class OCMutablePosition extends OCPosition {
    private float x;
    private float y;
    private float z;
    private float yaw;
    private float pitch;

    public OCMutablePosition setX(float x) {
        this.x = x;
        return this;
    }

    public OCMutablePosition setY(float y) {
        this.y = y;
        return this;
    }

    public OCMutablePosition setZ(float z) {
        this.z = z;
        return this;
    }

    public OCMutablePosition setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public OCMutablePosition setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getZ() {
        return z;
    }

    @Override
    public float getYaw() {
        return yaw;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
