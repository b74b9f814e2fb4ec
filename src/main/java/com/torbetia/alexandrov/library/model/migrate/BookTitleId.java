/*
 * Maps a row of the "book" table whose book_info foreign key holds a title. migrate() builds a
 * Book that carries over the generated id, view params and pages. It then replaces the converted
 * book info with the entry from the supplied array whose title matches, if there is one.
 */
package com.torbetia.alexandrov.library.model.migrate;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

@DatabaseTable(tableName = "book")
public class BookTitleId
{
    public static final String COLUMN_NAME_BOOK_INFO = "book_info";
    public static final String COLUMN_NAME_BOOK_VIEW_PARAMS = "book_view_params";
    public static final String COLUMN_NAME_PAGES = "pages";

    @DatabaseField(columnName = "_id", generatedId = true)
    protected int m_id = 0;
    /**
     * ORMLite stores only the referenced row's id here, which is its title. Unless the object is
     * refreshed, only that title field is filled in.
     */
    @DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, canBeNull = false, foreign = true)
    private BookInfoTitleId m_bookInfo;
    @DatabaseField(columnName = COLUMN_NAME_BOOK_VIEW_PARAMS, canBeNull = false, foreign = true)
    private BookViewParams m_bookViewParams;
    @DatabaseField(columnName = COLUMN_NAME_PAGES, dataType = DataType.SERIALIZABLE, canBeNull = false)
    private PageArray m_pages;

    public Book migrate(@NonNull BookInfoArray bookInfos)
    {
        Book book = new Book();
        book.m_id = m_id;
        book.m_bookInfo = m_bookInfo.migrate();
        book.m_bookViewParams = m_bookViewParams;
        book.m_pages = m_pages;

        // Linear search where the first equal title wins, and the match is case-sensitive. With no
        // match, the book keeps the BookInfo converted from its own row, with its index-derived
        // id.
        for (BookInfo bookInfo : bookInfos)
        {
            if (book.m_bookInfo.title.equals(bookInfo.title))
            {
                book.m_bookInfo = bookInfo;
                break;
            }
        }
        return book;
    }
}
