/*
 * Holds the terms text and its checkboxes and carries them through a Parcel, the checkboxes being
 * rebuilt with TosCheckbox.CREATOR.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * text is markdown. checkboxes may be null.
 */
public class TermsOfService implements Parcelable {
    public String text;
    public ArrayList<TosCheckbox> checkboxes;

    public TermsOfService() {
    }

    /**
     * Reads text, then checkboxes, in the order writeToParcel writes them; a null checkbox list
     * written by writeTypedList comes back null, not empty.
     */
    protected TermsOfService(Parcel in) {
        text = in.readString();
        checkboxes = in.createTypedArrayList(TosCheckbox.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeTypedList(checkboxes);
    }

    public static final Creator<TermsOfService> CREATOR = new Creator<TermsOfService>() {
        @Override
        public TermsOfService createFromParcel(Parcel in) {
            return new TermsOfService(in);
        }

        @Override
        public TermsOfService[] newArray(int size) {
            return new TermsOfService[size];
        }
    };
}
