/*
 * Stores one listed application keyed by its package name, held in the url field and mapped by
 * ORMLite to the application table. It travels between components as a Parcel, written and read in
 * the same five-field order, and getParcelSize reports the byte length of that encoding. merge
 * takes only another record's flags, and the Viewed and Installed bits of flags are read and set
 * through the helper methods at the end.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "application")
public class Application extends DbObject {

    // db
    public static final String COLUMN_NAME_PACKAGE      = "package";
    public static final String COLUMN_NAME_NAME         = "name";
    public static final String COLUMN_NAME_LOGO         = "logo";
    public static final String COLUMN_NAME_DESCRIPTION  = "description";
    public static final String COLUMN_NAME_FLAGS        = "flags";

    // data
    public enum Flags {
        none        (0x00),
        Viewed      (0x01),
        Installed   (0x02);

        private int m_id;
        Flags (int id) { m_id = id; }
        public int toInt()              { return m_id; }
        public boolean isSet(int flags) { return (flags & m_id) != 0; }
        public int set(int flags)       { return flags | m_id; }
        public boolean isClear(int flags) { return (flags & m_id) == 0; }
        public int clear(int flags)       { return flags & ~m_id; }
    };

    /**
     * Primary key stored in the package column; equals and hashCode use only this field, and since
     * it has no default it must be assigned before either is called.
     */
    @DatabaseField(columnName = COLUMN_NAME_PACKAGE, id = true, canBeNull = false)
    public String url;

    @DatabaseField(columnName = COLUMN_NAME_NAME, canBeNull = true)
    public String name;

    @DatabaseField(columnName = COLUMN_NAME_LOGO, canBeNull = true)
    public String cover;

    @DatabaseField(columnName = COLUMN_NAME_DESCRIPTION, canBeNull = true)
    public String desc;

    @DatabaseField(columnName = COLUMN_NAME_FLAGS, canBeNull = false)
    public int flags = Flags.none.toInt();

    public Application() {
    }

    protected Application(Parcel in) {
        url  = in.readString();
        name  = in.readString();
        cover = in.readString();
        desc  = in.readString();
        flags = in.readInt();
    }

    public Application (String url) {
        this.url = url;
    }

    public boolean equals (Object obj) {
        boolean eq = false;
        if (obj instanceof Application) {
            Application application = (Application)obj;
            eq = url.equals(application.url);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags parameter shadows the field, so this.flags is needed to write the record's own
     * bits.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(name);
        parcel.writeString(cover);
        parcel.writeString(desc);
        parcel.writeInt(this.flags);
    }

    public static final Creator<Application> CREATOR = new Creator<Application>() {
        @Override
        public Application createFromParcel(Parcel in) {
            return new Application(in);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    /**
     * Only flags are taken from other; url, name, cover and desc keep this object's values. Other
     * must be an Application or the cast fails.
     */
    @Override
    public void merge(@NonNull DbObject other) {
        Application otherApplication = (Application)other;
        flags = otherApplication.flags;
    }

    /**
     * Writes into a pooled Parcel, reads its data size, then recycles the Parcel back to the pool;
     * the object's fields are not changed.
     */
    public int getParcelSize () {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        int length = parcel.dataSize();
        parcel.recycle();
        return length;
    }

    public boolean isViewed () { return Flags.Viewed.isSet(flags); }
    /**
     * Sets only the Viewed bit and keeps the others: flags 0x02 (Installed) becomes 0x03.
     */
    public void setViewed () { flags = Flags.Viewed.set(flags); }

    public boolean isInstalled () { return Flags.Installed.isSet(flags); }
    public void setInstalled () { flags = Flags.Installed.set(flags); }
}
