/*
 * A spot to find on a picture, with the points it is worth, which can cross a Parcel.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A spot on the picture: left and top are fractions of the drawn picture's width and height.
 */
public class Difference implements Parcelable {
    /**
     * For example, left 0.5 on a picture drawn 800 wide is 400 across.
     */
    public float left;
    public float top;
    public int points;

    public Difference() {
    }

    /**
     * Reads left, top, then points, the order writeToParcel writes them; a change to one order
     * must be made in the other.
     */
    protected Difference(Parcel in) {
        left = in.readFloat();
        top = in.readFloat();
        points = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeInt(points);
    }

    public static final Creator<Difference> CREATOR = new Creator<Difference>() {
        @Override
        public Difference createFromParcel(Parcel in) {
            return new Difference(in);
        }

        @Override
        public Difference[] newArray(int size) {
            return new Difference[size];
        }
    };
}
