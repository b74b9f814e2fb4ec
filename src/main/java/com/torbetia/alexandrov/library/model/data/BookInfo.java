/*
 * Holds one book's catalogue data and its local reading state, keyed by id, mapped by ORMLite to
 * the book_info table and passed between components as a Parcel. Catalogue fields such as title,
 * authors and URLs sit beside local ones: downloaded file paths, the start offset, serialized text
 * marks, the downloaded and opened values, and a bit field of Flags. merge, copyParams and reset
 * move or clear that local state, the copy constructor duplicates a record, and the static
 * comparators order books by index, title, downloaded or opened for BookInfoArray's sorts.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.TextMarkArray;

import java.util.ArrayList;
import java.util.Comparator;

@DatabaseTable(tableName = "book_info")
public class BookInfo extends DbObject {

    // db
    public static final String COLUMN_NAME_ID           = "id";

    public static final String COLUMN_NAME_TITLE        = "title";
    public static final String COLUMN_NAME_AUTHORS      = "authors";
    public static final String COLUMN_NAME_SERIES       = "series";
    public static final String COLUMN_NAME_CYCLE        = "cycle";
    public static final String COLUMN_NAME_CYCLE_NUMBER = "cycle_number";
    public static final String COLUMN_NAME_DESCRIPTION  = "description";
    public static final String COLUMN_NAME_URL_COVER    = "url_cover";
    public static final String COLUMN_NAME_URL_TEXT     = "url_text";
    public static final String COLUMN_NAME_FILE_COVER   = "file_cover";
    public static final String COLUMN_NAME_FILE_TEXT    = "file_text";
    public static final String COLUMN_NAME_START_OFFSET = "start_offset";
    public static final String COLUMN_NAME_TEXT_MARKS   = "text_marks";
    public static final String COLUMN_NAME_DB_VERSION   = "db_version";
    public static final String COLUMN_NAME_FLAGS        = "flags";
    public static final String COLUMN_NAME_INDEX        = "index";
    public static final String COLUMN_NAME_DOWNLOADED   = "downloaded";
    public static final String COLUMN_NAME_OPENED       = "opened";

    // data
    public enum Flags {
        none        (0x0000),
        mergeMask   (0x00FF),
        Fanfic      (0x0001),
        Read        (0x0002),
        Viewed      (0x0004),
        Gold        (0x0100);

        private int m_id;
        Flags (int id) { m_id = id; }
        public int toInt()                { return m_id; }
        public boolean isSet  (int flags) { return (flags & m_id) != 0; }
        public int set  (int flags)       { return flags | m_id; }
        public boolean isClear(int flags) { return (flags & m_id) == 0; }
        public int clear(int flags)       { return flags & ~m_id; }
    };

    /**
     * Reduces the index difference to -1, 0 or 1 via signum and round: index 3 against 7 gives -4,
     * then -1.0, then -1.
     */
    public static final Comparator<BookInfo> comparatorByIndex = new Comparator<BookInfo>() {
        @Override
        public int compare(BookInfo object1, BookInfo object2) {
            return Math.round(Math.signum(object1.index - object2.index));
        }
    };

    /**
     * Compares titles with leading and trailing whitespace removed, case-sensitively by
     * String.compareTo; both titles must be non-null.
     */
    public static final Comparator<BookInfo> comparatorByTitle = new Comparator<BookInfo>() {
        @Override
        public int compare(BookInfo object1, BookInfo object2) {
            return object1.title.trim().compareTo(object2.title.trim());
        }
    };

    /**
     * Same signum reduction as comparatorByIndex, applied to the long downloaded values;
     * comparatorByOpened does the same for opened.
     */
    public static final Comparator<BookInfo> comparatorByDownloaded = new Comparator<BookInfo>() {
        @Override
        public int compare(BookInfo object1, BookInfo object2) {
            return Math.round(Math.signum(object1.downloaded - object2.downloaded));
        }
    };

    public static final Comparator<BookInfo> comparatorByOpened = new Comparator<BookInfo>() {
        @Override
        public int compare(BookInfo object1, BookInfo object2) {
            return Math.round(Math.signum(object1.opened - object2.opened));
        }
    };


    @DatabaseField(columnName = COLUMN_NAME_ID, id = true, canBeNull = false)
    public String id = "";

    @DatabaseField(columnName = COLUMN_NAME_TITLE, canBeNull = false)
    public String title = "";

    @DatabaseField(columnName = COLUMN_NAME_AUTHORS, canBeNull = false)
    public String authors = "";

    @DatabaseField(columnName = COLUMN_NAME_SERIES, canBeNull = false)
    public String series = "";

    @DatabaseField(columnName = COLUMN_NAME_CYCLE, canBeNull = false)
    public String cycle = "";

    /**
     * Boxed Long; writeToParcel unboxes it, so it must not be null when the book is parcelled.
     */
    @DatabaseField(columnName = COLUMN_NAME_CYCLE_NUMBER, canBeNull = false)
    public Long cycleNumber = 0L;

    @DatabaseField(columnName = COLUMN_NAME_DESCRIPTION, canBeNull = false)
    public String description = "";

    @DatabaseField(columnName = COLUMN_NAME_URL_COVER, canBeNull = false)
    public String urlCover = "";

    @DatabaseField(columnName = COLUMN_NAME_URL_TEXT, canBeNull = false)
    public String urlText = "";

    @DatabaseField(columnName = COLUMN_NAME_FILE_COVER, canBeNull = true)
    public String fileCover = null;

    @DatabaseField(columnName = COLUMN_NAME_FILE_TEXT, canBeNull = true)
    public String fileText = null;

    /**
     * -1 marks an unset offset; merge treats any negative value as unset and reset restores -1.
     */
    @DatabaseField(columnName = COLUMN_NAME_START_OFFSET, canBeNull = false)
    public int startOffset = -1;

    /**
     * Stored as a Java-serialized column and may be null; the copy constructor and getDump both
     * check for that.
     */
    @DatabaseField(columnName = COLUMN_NAME_TEXT_MARKS, canBeNull = true, dataType = DataType.SERIALIZABLE)
    public TextMarkArray textMarks = null;

    @DatabaseField(columnName = COLUMN_NAME_DB_VERSION, canBeNull = false)
    public int dbVersion = 0;

    @DatabaseField(columnName = COLUMN_NAME_FLAGS, canBeNull = false)
    public int flags = Flags.none.toInt();

    /**
     * Ordering key for comparatorByIndex, which BookInfoArray.sortByDate sorts on.
     */
    @DatabaseField(columnName = COLUMN_NAME_INDEX, canBeNull = false)
    public int index = 0;

    @DatabaseField(columnName = COLUMN_NAME_DOWNLOADED, canBeNull = false)
    public long downloaded = 0;

    @DatabaseField(columnName = COLUMN_NAME_OPENED, canBeNull = false)
    public long opened = 0;

    public BookInfo() {
    }

    /**
     * Reads all eighteen fields in the order writeToParcel writes them, including textMarks
     * through Java serialization; the two must change together.
     */
    protected BookInfo(Parcel in) {
        id  = in.readString();
        title = in.readString();
        authors = in.readString();
        series = in.readString();
        cycle = in.readString();
        cycleNumber = in.readLong();
        description = in.readString();
        urlCover = in.readString();
        urlText = in.readString();
        fileCover = in.readString();
        fileText = in.readString();
        startOffset = in.readInt();
        textMarks = (TextMarkArray)in.readSerializable();
        dbVersion = in.readInt();
        flags = in.readInt();
        index = in.readInt();
        downloaded = in.readLong();
        opened = in.readLong();
    }

    /**
     * Copies every field; strings and cycleNumber are immutable so sharing them is harmless, and
     * textMarks is rebuilt through new TextMarkArray so the copy holds a different array object,
     * or stays null when the source's is null.
     */
    protected BookInfo(@NonNull BookInfo in) {
        id  = in.id;
        title = in.title;
        authors = in.authors;
        series = in.series;
        cycle = in.cycle;
        cycleNumber = in.cycleNumber;
        description = in.description;
        urlCover = in.urlCover;
        urlText = in.urlText;
        fileCover = in.fileCover;
        fileText = in.fileText;
        startOffset = in.startOffset;
        if (in.textMarks != null)
            textMarks = new TextMarkArray(in.textMarks);
        dbVersion = in.dbVersion;
        flags = in.flags;
        index = in.index;
        downloaded = in.downloaded;
        opened = in.opened;
    }

    // override DbObject methods
    @Override
    public boolean equals (Object obj) {
        boolean eq = false;
        if (obj instanceof BookInfo) {
            BookInfo book = (BookInfo)obj;
            eq = id.equals(book.id);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags parameter shadows the field, hence this.flags.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(authors);
        parcel.writeString(series);
        parcel.writeString(cycle);
        parcel.writeLong(cycleNumber);
        parcel.writeString(description);
        parcel.writeString(urlCover);
        parcel.writeString(urlText);
        parcel.writeString(fileCover);
        parcel.writeString(fileText);
        parcel.writeInt(startOffset);
        parcel.writeSerializable(textMarks);
        parcel.writeInt(dbVersion);
        parcel.writeInt(this.flags);
        parcel.writeInt(index);
        parcel.writeLong(downloaded);
        parcel.writeLong(opened);
    }

    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel in) {
            return new BookInfo(in);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };

    /**
     * Used by BookInfoArray's copy constructor to build a per-item copy.
     */
    public BookInfo getCopy () {
        return new BookInfo(this);
    }

    /**
     * Takes only local state from other (file paths, flags, downloaded, opened); unlike merge it
     * overwrites the paths even when this book already has them and copies all flag bits,
     * including Gold.
     */
    public void copyParams (@NonNull BookInfo other) {
        fileCover   = other.fileCover;
        fileText    = other.fileText;
        flags       = other.flags;
        downloaded  = other.downloaded;
        opened      = other.opened;
    }

    @Override
    public void setDbVersion(int version) {
        dbVersion = version;
    }

    /**
     * Fills each local field still unset here (null paths, negative startOffset, null textMarks)
     * from book, then always takes book's dbVersion, downloaded and opened. Flags keep this
     * record's bits above 0x00FF and take book's low byte: this 0x0101 with book 0x0006 gives
     * 0x0100 | 0x0006 = 0x0106.
     */
    @Override
    public void merge(@NonNull DbObject other) {
        BookInfo book = (BookInfo)other;
        if (fileCover == null)
            fileCover = book.fileCover;
        if (fileText == null)
            fileText = book.fileText;
        if (startOffset < 0)
            startOffset = book.startOffset;
        // Assigns book's TextMarkArray reference, so both records then share the same object.
        if (textMarks == null)
            textMarks = book.textMarks;

        dbVersion = book.dbVersion;
        flags = (flags & ~Flags.mergeMask.toInt()) | (book.flags & Flags.mergeMask.toInt());
        downloaded = book.downloaded;
        opened = book.opened;
    }

    /**
     * Measures the encoded size by writing into a pooled Parcel, reading dataSize and recycling
     * it.
     */
    public int getParcelSize () {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        int length = parcel.dataSize();
        parcel.recycle();
        return length;
    }

    /**
     * Returns the local state to its defaults; catalogue fields, flags, dbVersion and index are
     * left unchanged.
     */
    public void reset () {
        fileCover = null;
        fileText = null;
        startOffset = -1;
        textMarks = null;
        downloaded = 0;
        opened = 0;
    }

    public String getId () { return id; }
    public void setId (String value) { id = value; }

    public boolean isFanfic () { return Flags.Fanfic.isSet(flags); }

    public boolean isRead () { return Flags.Read.isSet(flags); }
    public void setRead () { flags = Flags.Read.set(flags); }
    public void clearRead () { flags = Flags.Read.clear(flags); }

    public boolean isGold () { return Flags.Gold.isSet(flags); }

    /**
     * Builds one "label: value" line per field for inspection; description is cut to its first 20
     * characters plus an ellipsis, textMarks is shown by its size, and flags in hex, so Gold plus
     * Read prints as 102.
     */
    public ArrayList<String> getDump () {
        ArrayList<String> strings = new ArrayList<>();
        strings.add("id: " + id);
        strings.add("title: " + title);
        strings.add("authors: " + authors);
        strings.add("series: " + series);
        strings.add("cycle: " + cycle);
        strings.add("cycleNumber: " + cycleNumber);
        strings.add("description: " + description.substring(0, Math.min(20, description.length())) + "...");
        strings.add("urlCover: " + urlCover);
        strings.add("urlText: " + urlText);
        if (fileCover != null)
            strings.add("fileCover: " + fileCover);
        else
            strings.add("fileCover: null");
        if (fileText != null)
            strings.add("fileText: " + fileText);
        else
            strings.add("fileText: null");
        strings.add("startOffset: " + String.valueOf(startOffset));
        if (textMarks != null)
            strings.add("textMarks: " + String.valueOf(textMarks.size()));
        else
            strings.add("textMarks: null");
        strings.add("dbVersion: " + String.valueOf(dbVersion));
        strings.add("flags: " + String.format("%X", flags));
        strings.add("index: " + String.valueOf(index));
        strings.add("downloaded: " + String.valueOf(downloaded));
        strings.add("opened: " + String.valueOf(opened));
        return strings;
    }
}
