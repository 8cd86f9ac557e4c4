/*
 * Holds one selected item's category, path, type, id, size and modification time so it can travel
 * in a Parcel or be serialized. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds items from that stream.
 */
package com.zalleria.powwow.android.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * Information about a selected item. Implements {@link Parcelable} and
 * {@link Serializable}.
 */
public class SelectedItem implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Android locates this static CREATOR field to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SelectedItem> CREATOR = new Parcelable.Creator<SelectedItem>() {

        @Override
        public SelectedItem createFromParcel(Parcel source) {
            return new SelectedItem(source);
        }

        @Override
        public SelectedItem[] newArray(int size) {
            return new SelectedItem[size];
        }
    };

    public int category;

    public String path;

    public SelectedItemsManager.Type type;

    public long id;
    
    public long fileSize;
    
    public Date modified;
    
    /**
     * Leaves fileSize at 0 and modified at null when the size and time are not known.
     */
    SelectedItem(int category, SelectedItemsManager.Type type, String filePath, long id) {
        this.category = category;
        this.path = filePath;
        this.type = type;
        this.id = id;
        this.fileSize = 0;
        this.modified = null;
    }
    
    SelectedItem(int category, SelectedItemsManager.Type type, String filePath, long id, long fileSize, Date modified) {
        this.category = category;
        this.path = filePath;
        this.type = type;
        this.id = id;
        this.fileSize = fileSize;
        this.modified = modified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel field for field, or every later value is read from
     * the wrong position.
     */
    private SelectedItem(Parcel source) {
        category = source.readInt();
        path = source.readString();
        type = (SelectedItemsManager.Type) source.readSerializable();
        id = source.readLong();
        fileSize = source.readLong();
        modified = (Date) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category);
        dest.writeString(path);
        // The type and date are written as serializable objects, so a null modified date
        // round-trips as null.
        dest.writeSerializable(type);
        dest.writeLong(id);
        dest.writeLong(fileSize);
        dest.writeSerializable(modified);
    }

    public SelectedItem(SelectedItem other) {
        category = other.category;
        path = other.path;
        type = other.type;
        id = other.id;
    }

    /**
     * Returns the text after the last '/', so "/a/b/c.pdf" gives "c.pdf"; a path with no slash is
     * returned whole because lastIndexOf gives -1.
     */
    public String getName() {
    	int lastIdx = path.lastIndexOf("/");
    	return path.substring(lastIdx+1);
    }
    
    public String getAbsolutePath() {
    	return path;
    }
}
