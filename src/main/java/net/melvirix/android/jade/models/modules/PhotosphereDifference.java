/*
 * A spot to find in a photosphere, keyed by _id, with the points it is worth, carried through a
 * Parcel field by field.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A spot in the photosphere: x, y, z is its direction, yaw and pitch the camera angles that face it.
 */
public class PhotosphereDifference implements Parcelable {
    /**
     * May be null; writeString and readString carry a null through unchanged.
     */
    public String _id;
    public float x;
    public float y;
    public float z;
    public float yaw;
    public float pitch;
    public int points;

    public PhotosphereDifference() {
    }

    /**
     * Reads _id, x, y, z, yaw, pitch, then points, exactly the order writeToParcel writes them; a
     * Parcel has no field names, so a mismatch shifts every later value.
     */
    protected PhotosphereDifference(Parcel in) {
        _id = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
        yaw = in.readFloat();
        pitch = in.readFloat();
        points = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(z);
        dest.writeFloat(yaw);
        dest.writeFloat(pitch);
        dest.writeInt(points);
    }

    public static final Creator<PhotosphereDifference> CREATOR = new Creator<PhotosphereDifference>() {
        @Override
        public PhotosphereDifference createFromParcel(Parcel in) {
            return new PhotosphereDifference(in);
        }

        @Override
        public PhotosphereDifference[] newArray(int size) {
            return new PhotosphereDifference[size];
        }
    };
}
