package com.torbetia.alexandrov.library.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Formatted books: the page bounds of one book laid out with one set of view params. A stored
 * book comes back with its book info and view params read in full; its text is not stored.
 */
public class BookDbHelper
{
    /**
     * The book stored for this book info and view params, or null when there is none.
     */
    @Nullable
    public Book get(@NonNull final BookInfo bookInfo, @NonNull final BookViewParams viewParams)
    {
        // The book row refers to view params by their stored id, and the given params may have
        // none. So the stored equal set is found first.
        return DbHelper.execute(new DbHelper.IDbAction<Book>()
        {
            @Override
            public Book run(DbHelper db) throws SQLException
            {
                BookViewParams storedParams = findViewParams(db, viewParams);
                // No stored equal params means no book was ever laid out with them.
                if (storedParams == null)
                    return null;

                Dao<Book, Integer> dao = db.dao(Book.class);
                QueryBuilder<Book, Integer> query = dao.queryBuilder();
                // ORMLite compares a foreign column with the id of the object passed.
                query.where().eq(Book.COLUMN_NAME_BOOK_INFO, new SelectArg(bookInfo))
                    .and().eq(Book.COLUMN_NAME_BOOK_VIEW_PARAMS, new SelectArg(storedParams));
                // If several rows share this book info and these params, only the first is
                // returned.
                Book book = query.queryForFirst();
                if (book == null)
                    return null;

                // The foreign fields hold only ids until replaced here.
                book.setBookInfo(readBookInfo(db, bookInfo));
                book.setBookViewParams(storedParams);
                return book;
            }
        }, null);
    }

    /**
     * Every book stored for this book info, whatever its view params; an empty list when none.
     */
    @NonNull
    public List<Book> getAll(@NonNull final BookInfo bookInfo)
    {
        return DbHelper.execute(new DbHelper.IDbAction<List<Book>>()
        {
            @Override
            public List<Book> run(DbHelper db) throws SQLException
            {
                Dao<Book, Integer> dao = db.dao(Book.class);
                Dao<BookViewParams, Integer> paramsDao = db.dao(BookViewParams.class);
                List<Book> books = dao.queryForEq(Book.COLUMN_NAME_BOOK_INFO, new SelectArg(bookInfo));
                // One book info read is shared by all returned books.
                BookInfo storedInfo = readBookInfo(db, bookInfo);
                for (Book book : books)
                {
                    book.setBookInfo(storedInfo);
                    // The foreign field holds only the id until refreshed.
                    paramsDao.refresh(book.getBookViewParams());
                }
                return books;
            }
        }, new ArrayList<Book>());
    }

    /**
     * Stores the book. Its view params are matched to a stored equal set or stored anew; the book
     * info is referenced by id and must be stored through BookInfoDbHelper.
     */
    public boolean set(@NonNull final Book book)
    {
        // The params must be stored before the book, or the book's foreign column would have no id
        // to refer to.
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                BookViewParams viewParams = book.getBookViewParams();
                BookViewParams storedParams = findViewParams(db, viewParams);
                if (storedParams != null)
                {
                    // Reusing the stored id keeps one params row per distinct set instead of one
                    // per book.
                    viewParams.setId(storedParams);
                }
                else
                {
                    Dao<BookViewParams, Integer> paramsDao = db.dao(BookViewParams.class);
                    // create assigns the generated id to viewParams, which the book row then
                    // references.
                    paramsDao.create(viewParams);
                }

                Dao<Book, Integer> dao = db.dao(Book.class);
                // Inserted when its id is not stored yet, otherwise replaced. The book info is
                // referenced by id only and is not written here.
                dao.createOrUpdate(book);
                return true;
            }
        }, false);
    }

    public boolean delete(@NonNull final Book book)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Book, Integer> dao = db.dao(Book.class);
                dao.deleteById(book.getId());
                return true;
            }
        }, false);
    }

    /**
     * Deletes every stored book of this book info.
     */
    public boolean deleteAll(@NonNull final BookInfo bookInfo)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Book, Integer> dao = db.dao(Book.class);
                DeleteBuilder<Book, Integer> delete = dao.deleteBuilder();
                // Only book rows go; view params rows stay for other books that share them.
                delete.where().eq(Book.COLUMN_NAME_BOOK_INFO, new SelectArg(bookInfo));
                delete.delete();
                return true;
            }
        }, false);
    }

    /**
     * The stored view params equal to the given ones. Font name and page size are matched in SQL;
     * the float font size is compared by equals.
     */
    private static BookViewParams findViewParams(DbHelper db, BookViewParams viewParams) throws SQLException
    {
        Dao<BookViewParams, Integer> dao = db.dao(BookViewParams.class);
        QueryBuilder<BookViewParams, Integer> query = dao.queryBuilder();
        // The SQL only narrows the candidates and equals decides. With several equal stored sets,
        // the first found is used.
        query.where().eq(BookViewParams.COLUMN_NAME_FONT_NAME, new SelectArg(viewParams.m_fontName))
            .and().eq(BookViewParams.COLUMN_NAME_PAGE_WIDTH, new SelectArg(viewParams.m_pageWidth))
            .and().eq(BookViewParams.COLUMN_NAME_PAGE_HEIGHT, new SelectArg(viewParams.m_pageHeight));
        for (BookViewParams stored : query.query())
        {
            if (stored.equals(viewParams))
                return stored;
        }
        return null;
    }

    /**
     * The stored row of the book info, or the given one when it is not stored.
     */
    private static BookInfo readBookInfo(DbHelper db, BookInfo bookInfo) throws SQLException
    {
        // Falls back to the given object so a book is never returned without a book info.
        Dao<BookInfo, String> dao = db.dao(BookInfo.class);
        BookInfo stored = dao.queryForId(bookInfo.getId());
        return stored != null ? stored : bookInfo;
    }
}
