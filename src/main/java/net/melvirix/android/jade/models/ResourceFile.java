/*
 * Wraps one file name of a Resource so it can cross a Parcel, as an item of the list a Resource
 * writes with writeTypedList.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * file is the name under the resources base URL.
 */
public class ResourceFile implements Parcelable {
    public String file;

    public ResourceFile() {
    }

    /**
     * Reads the one string that writeToParcel writes, so a field added here must be written there
     * in the same place.
     */
    protected ResourceFile(Parcel in) {
        file = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
    }

    public static final Creator<ResourceFile> CREATOR = new Creator<ResourceFile>() {
        @Override
        public ResourceFile createFromParcel(Parcel in) {
            return new ResourceFile(in);
        }

        @Override
        public ResourceFile[] newArray(int size) {
            return new ResourceFile[size];
        }
    };
}
