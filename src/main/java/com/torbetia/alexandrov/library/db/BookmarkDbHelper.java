/*
 * Reads and writes bookmark rows, each through its own action passed to DbHelper.execute, which
 * runs actions one at a time on the shared connection. A SQL error inside an action is logged
 * there and turns into the fallback value given as the second argument: an empty BookmarkArray for
 * queries, false for writes. Callers therefore never see an exception and must check the result
 * instead.
 */
package com.torbetia.alexandrov.library.db;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.sql.SQLException;

/**
 * Bookmark rows. Each bookmark comes back with its book info read in full; lists are ordered by
 * book and then by offset.
 */
public class BookmarkDbHelper
{
    /**
     * Every bookmark; an empty array when there are none or the database can't be read.
     */
    @NonNull
    public BookmarkArray getAll()
    {
        return DbHelper.execute(new DbHelper.IDbAction<BookmarkArray>()
        {
            @Override
            public BookmarkArray run(DbHelper db) throws SQLException
            {
                Dao<Bookmark, Integer> dao = db.dao(Bookmark.class);
                QueryBuilder<Bookmark, Integer> query = dao.queryBuilder();
                // Sorting first by the book info column keeps each book's bookmarks together, and
                // within each book they ascend by offset.
                query.orderBy(Bookmark.COLUMN_NAME_BOOK_INFO, true).orderBy(TextMark.COLUMN_NAME_OFFSET, true);
                return new BookmarkArray(query.query());
            }
        }, new BookmarkArray());
    }

    /**
     * The bookmarks of one book, ordered by offset.
     */
    @NonNull
    public BookmarkArray getAll(@NonNull final BookInfo bookInfo)
    {
        return DbHelper.execute(new DbHelper.IDbAction<BookmarkArray>()
        {
            @Override
            public BookmarkArray run(DbHelper db) throws SQLException
            {
                Dao<Bookmark, Integer> dao = db.dao(Bookmark.class);
                QueryBuilder<Bookmark, Integer> query = dao.queryBuilder();
                // SelectArg binds bookInfo as a query argument instead of writing it into the SQL
                // text. The where clause narrows the rows, so only the offset ordering is needed.
                query.orderBy(TextMark.COLUMN_NAME_OFFSET, true)
                    .where().eq(Bookmark.COLUMN_NAME_BOOK_INFO, new SelectArg(bookInfo));
                return new BookmarkArray(query.query());
            }
        }, new BookmarkArray());
    }

    /**
     * Adds a new bookmark (its id is filled in) or updates a stored one.
     */
    public boolean set(@NonNull final Bookmark bookmark)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Bookmark, Integer> dao = db.dao(Bookmark.class);
                // createOrUpdate inserts the row when its id isn't stored yet and updates it
                // otherwise, so one call serves both new and edited bookmarks.
                dao.createOrUpdate(bookmark);
                // Reached only when the write threw nothing; an SQLException skips it and execute
                // returns false.
                return true;
            }
        }, false);
    }

    public boolean delete(@NonNull final Bookmark bookmark)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Bookmark, Integer> dao = db.dao(Bookmark.class);
                // Only m_id matters here. An id that matches no row deletes nothing, and the
                // method still returns true.
                dao.deleteById(bookmark.m_id);
                return true;
            }
        }, false);
    }

    /**
     * Deletes every bookmark of this book.
     */
    public boolean deleteAll(@NonNull final BookInfo bookInfo)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Bookmark, Integer> dao = db.dao(Bookmark.class);
                DeleteBuilder<Bookmark, Integer> delete = dao.deleteBuilder();
                delete.where().eq(Bookmark.COLUMN_NAME_BOOK_INFO, new SelectArg(bookInfo));
                // Deleting zero rows, for a book with no bookmarks, still counts as success.
                delete.delete();
                return true;
            }
        }, false);
    }
}
