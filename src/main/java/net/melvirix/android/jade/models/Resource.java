package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A media resource. files is ordered from the lowest to the best quality.
 */
public class Resource implements Parcelable {
    public String _id;
    public ArrayList<ResourceFile> files;

    public Resource() {
    }

    protected Resource(Parcel in) {
        _id = in.readString();
        files = in.createTypedArrayList(ResourceFile.CREATOR);
    }

    /**
     * The last file, or null when there is none.
     */
    public ResourceFile getBestAvailableFile() {
        if(files == null || files.isEmpty()) {
            return null;
        }
        return files.get(files.size() - 1);
    }

    /**
     * The first file, or null when there is none.
     */
    public ResourceFile getLowestAvailableFile() {
        if(files == null || files.isEmpty()) {
            return null;
        }
        return files.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeTypedList(files);
    }

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
