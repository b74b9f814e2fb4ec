/*
 * Maps a row of the "bookmark" table whose book_info foreign key holds a title. migrate() builds a
 * Bookmark with the same id, text and inherited offset. It then links the Bookmark to the BookInfo
 * in the supplied array whose title matches, falling back to the converted one.
 */
package com.torbetia.alexandrov.library.model.migrate;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

@DatabaseTable(tableName = "bookmark")
public class BookmarkTitleId extends TextMark
{
    public static final String COLUMN_NAME_TEXT = "text";
    public static final String COLUMN_NAME_BOOK_INFO = "book_info";

    @DatabaseField(columnName = "_id", generatedId = true)
    protected int m_id = 0;
    @DatabaseField(columnName = COLUMN_NAME_TEXT, canBeNull = false)
    private String m_text;
    @DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, foreign = true, canBeNull = false)
    private BookInfoTitleId m_bookInfo;

    private boolean m_checked = false;

    /**
     * Works the same way as BookTitleId.migrate: convert the foreign row, then prefer the first
     * array entry whose title is equal.
     */
    public Bookmark migrate(@NonNull BookInfoArray bookInfos)
    {
        Bookmark bookmark = new Bookmark();
        bookmark.m_id = m_id;
        bookmark.m_text = m_text;
        bookmark.m_bookInfo = m_bookInfo.migrate();
        bookmark.m_offset = m_offset;

        for (BookInfo bookInfo : bookInfos)
        {
            if (bookmark.m_bookInfo.title.equals(bookInfo.title))
            {
                bookmark.m_bookInfo = bookInfo;
                break;
            }
        }
        return bookmark;
    }

    @Override
    public TextMark getCopy()
    {
        return null;
    }
}
