package com.domain.imagePicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A picked image, copied into a file of the app's own; it travels in intents as a Parcelable.
 */
public class MediaFile implements Parcelable {
    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getPath());
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(new File(in.readString()));
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
