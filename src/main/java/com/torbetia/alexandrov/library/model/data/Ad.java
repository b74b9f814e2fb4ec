/*
 * Describes one stored ad entry, keyed by its link, that ORMLite maps to the ad table and Android
 * passes between components as a Parcel. writeToParcel and the Parcel constructor move the four
 * fields in the same order, and getParcelSize measures that encoding. merge folds another Ad's
 * state into this one, and the Flags enum packs per-ad bits such as Viewed into the int flags
 * column.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ad")
public class Ad extends DbObject {

    // db
    public static final String COLUMN_NAME_LINK             = "link";
    public static final String COLUMN_NAME_COVER            = "url_cover";
    public static final String COLUMN_NAME_FILE_COVER       = "file_cover";
    public static final String COLUMN_NAME_FLAGS            = "flags";

    // data
    public enum Flags {
        none        (0x00),
        Viewed      (0x01);

        private int m_id;
        Flags (int id) { m_id = id; }
        public int toInt()              { return m_id; }
        public boolean isSet(int flags) { return (flags & m_id) != 0; }
        public int set(int flags)       { return flags | m_id; }
        public boolean isClear(int flags) { return (flags & m_id) == 0; }
        public int clear(int flags)       { return flags & ~m_id; }
    };

    /**
     * Primary key and the only input to equals and hashCode, so it must be non-null whenever those
     * run.
     */
    @DatabaseField(columnName = COLUMN_NAME_LINK, id = true, canBeNull = false)
    public String link = "";

    @DatabaseField(columnName = COLUMN_NAME_COVER, canBeNull = false)
    public String urlCover = "";

    @DatabaseField(columnName = COLUMN_NAME_FILE_COVER, canBeNull = true)
    public String fileCover = null;

    @DatabaseField(columnName = COLUMN_NAME_FLAGS, canBeNull = false)
    public int flags = Flags.none.toInt();

    public Ad() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Ad(Parcel in) {
        link  = in.readString();
        urlCover  = in.readString();
        fileCover = in.readString();
        flags = in.readInt();
    }

    // override DbObject methods
    @Override
    public boolean equals (Object obj) {
        boolean eq = false;
        if (obj instanceof Ad) {
            Ad ad = (Ad)obj;
            eq = link.equals(ad.link);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return link.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(link);
        parcel.writeString(urlCover);
        parcel.writeString(fileCover);
        parcel.writeInt(this.flags);
    }

    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    /**
     * Other must be an Ad or the cast fails. A cover file already set here is kept, flags are
     * always replaced by other's, and link and urlCover are left alone.
     */
    @Override
    public void merge(@NonNull DbObject other) {
        Ad otherAd = (Ad)other;
        if (fileCover == null)
            fileCover = otherAd.fileCover;
        flags = otherAd.flags;
    }

    public int getParcelSize () {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        int length = parcel.dataSize();
        parcel.recycle();
        return length;
    }
}
