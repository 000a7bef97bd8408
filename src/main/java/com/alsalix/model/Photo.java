/*
 * Parcelable record of a photo holding a timestamp, title, path and selected flag. writeToParcel
 * and the Parcel constructor handle the same four fields in the same order, and CREATOR lets
 * Android rebuild instances from a Parcel.
 */
package com.alsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Photo implements Parcelable {
    public static final Creator<Photo> CREATOR = new Creator() {
        public final Photo createFromParcel(Parcel parcel) {
            return new Photo(parcel);
        }

        public final Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
    private long timestamp;
    private String title;
    private String path;
    private boolean selected;

    public Photo(long timestamp, String title, String path, boolean selected) {
        this.timestamp = timestamp;
        this.title = title;
        this.path = path;
        this.selected = selected;
    }

    public final String getTitle () {
        return this.title;
    }

    public final String getPath() {
        return this.path;
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; the boolean goes out as one
     * byte, 1 for true and 0 for false.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.title);
        parcel.writeString(this.path);
        parcel.writeByte((byte)(this.selected ? 1 : 0));
    }

    /**
     * Reads in write order; any nonzero byte counts as selected.
     */
    protected Photo(Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.title = parcel.readString();
        this.path = parcel.readString();
        this.selected = parcel.readByte() != 0;
    }
}
