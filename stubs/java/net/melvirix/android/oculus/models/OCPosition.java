/*
 * Stand-in for the Oculus photosphere library's position (net.melvirix.android.oculus): a point in
 * the sphere's space (y up) with yaw and pitch in degrees.
 */
package net.melvirix.android.oculus.models;

import net.melvirix.android.oculus.models.position.OCMutablePosition;

public abstract class OCPosition {

    public static OCMutablePosition newInstance() {
        return new OCMutablePosition();
    }

    public abstract float getX();

    public abstract float getY();

    public abstract float getZ();

    public abstract float getYaw();

    public abstract float getPitch();
}
