/*
 * Maps a row of the "book_info" table in the layout where the title column is the primary key.
 * migrate() turns such a row into a BookInfo. It copies every column one to one and then builds
 * the BookInfo id from a fanfic-or-book prefix and the stored index. BookTitleId and
 * BookmarkTitleId call migrate() on their foreign book info.
 */
package com.torbetia.alexandrov.library.model.migrate;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;

@DatabaseTable(tableName = "book_info")
public class BookInfoTitleId
{
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_AUTHORS = "authors";
    public static final String COLUMN_NAME_SERIES = "series";
    public static final String COLUMN_NAME_CYCLE = "cycle";
    public static final String COLUMN_NAME_CYCLE_NUMBER = "cycle_number";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_URL_COVER = "url_cover";
    public static final String COLUMN_NAME_URL_TEXT = "url_text";
    public static final String COLUMN_NAME_FILE_COVER = "file_cover";
    public static final String COLUMN_NAME_FILE_TEXT = "file_text";
    public static final String COLUMN_NAME_START_OFFSET = "start_offset";
    public static final String COLUMN_NAME_TEXT_MARKS = "text_marks";
    public static final String COLUMN_NAME_DB_VERSION = "db_version";
    public static final String COLUMN_NAME_FLAGS = "flags";
    public static final String COLUMN_NAME_INDEX = "index";
    public static final String COLUMN_NAME_DOWNLOADED = "downloaded";
    public static final String COLUMN_NAME_OPENED = "opened";

    /**
     * The title is the row id (id = true), so the table holds at most one row per title, and
     * foreign keys in other tables store this title.
     */
    @DatabaseField(columnName = COLUMN_NAME_TITLE, id = true, canBeNull = false)
    public String title = "";
    @DatabaseField(columnName = COLUMN_NAME_AUTHORS, canBeNull = false)
    public String authors = "";
    @DatabaseField(columnName = COLUMN_NAME_SERIES, canBeNull = false)
    public String series = "";
    @DatabaseField(columnName = COLUMN_NAME_CYCLE, canBeNull = false)
    public String cycle = "";
    @DatabaseField(columnName = COLUMN_NAME_CYCLE_NUMBER, canBeNull = false)
    public Long cycleNumber = 0L;
    @DatabaseField(columnName = COLUMN_NAME_DESCRIPTION, canBeNull = false)
    public String description = "";
    @DatabaseField(columnName = COLUMN_NAME_URL_COVER, canBeNull = false)
    public String urlCover = "";
    @DatabaseField(columnName = COLUMN_NAME_URL_TEXT, canBeNull = false)
    public String urlText = "";

    /**
     * Only fileCover, fileText and textMarks may be stored as NULL. The other columns are NOT NULL
     * and default to empty strings or zero, except startOffset, which defaults to -1.
     */
    @DatabaseField(columnName = COLUMN_NAME_FILE_COVER, canBeNull = true)
    public String fileCover = null;
    @DatabaseField(columnName = COLUMN_NAME_FILE_TEXT, canBeNull = true)
    public String fileText = null;
    @DatabaseField(columnName = COLUMN_NAME_START_OFFSET, canBeNull = false)
    public int startOffset = -1;
    /**
     * Stored as a Java-serialized blob, so existing rows can only be read while TextMarkArray
     * still deserializes from the stored bytes.
     */
    @DatabaseField(columnName = COLUMN_NAME_TEXT_MARKS, dataType = DataType.SERIALIZABLE, canBeNull = true)
    public TextMarkArray textMarks = null;

    @DatabaseField(columnName = COLUMN_NAME_DB_VERSION, canBeNull = false)
    public int dbVersion = 0;
    @DatabaseField(columnName = COLUMN_NAME_FLAGS, canBeNull = false)
    public int flags = 0;
    @DatabaseField(columnName = COLUMN_NAME_INDEX, canBeNull = false)
    public int index = 0;
    @DatabaseField(columnName = COLUMN_NAME_DOWNLOADED, canBeNull = false)
    public long downloaded = 0;
    @DatabaseField(columnName = COLUMN_NAME_OPENED, canBeNull = false)
    public long opened = 0;

    /**
     * Assigns references, so the returned BookInfo shares this row's textMarks array and Long
     * cycleNumber rather than holding copies.
     */
    public BookInfo migrate()
    {
        BookInfo bookInfo = new BookInfo();
        bookInfo.title = title;
        bookInfo.authors = authors;
        bookInfo.series = series;
        bookInfo.cycle = cycle;
        bookInfo.cycleNumber = cycleNumber;
        bookInfo.description = description;
        bookInfo.urlCover = urlCover;
        bookInfo.urlText = urlText;

        bookInfo.fileCover = fileCover;
        bookInfo.fileText = fileText;
        bookInfo.startOffset = startOffset;
        bookInfo.textMarks = textMarks;

        bookInfo.dbVersion = dbVersion;
        bookInfo.flags = flags;
        bookInfo.index = index;
        bookInfo.downloaded = downloaded;
        bookInfo.opened = opened;

        // The id is built only after all fields are copied, so isFanfic() sees the migrated
        // values. Moving this above the copies would make it test the defaults of a new BookInfo.
        String prefix = bookInfo.isFanfic() ? LibraryDefines.BOOK_INFO_ID_PREFIX_FANFIC : LibraryDefines.BOOK_INFO_ID_PREFIX_BOOK;
        // For example, index 7 gives the chosen prefix followed by "7". Two rows of the same kind
        // with the same index get the same id.
        bookInfo.id = prefix + Integer.toString(index);
        return bookInfo;
    }
}
