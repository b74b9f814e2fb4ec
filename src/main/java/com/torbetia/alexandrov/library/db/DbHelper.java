package com.torbetia.alexandrov.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.model.migrate.BookInfoTitleId;
import com.torbetia.alexandrov.library.model.migrate.BookTitleId;
import com.torbetia.alexandrov.library.model.migrate.BookmarkTitleId;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base open helper of the local database. It creates the tables of the annotated model classes and
 * brings older files up to date.
 *
 * Schema versions: 1 and 2 keyed book_info (and the book and bookmark references to it) by title,
 * as the migrate classes map it; 2 added the application and ad tables. 3 keys book_info by id.
 *
 * LibraryApplication.getDbHelper() makes a new helper on every call, so the table helpers of this
 * package share one open connection through execute(). Closing any helper closes that shared
 * connection too, so callers can copy the database file after close(); the next query reopens it.
 */
public abstract class DbHelper extends OrmLiteSqliteOpenHelper
{
    private static final String TAG = "DbHelper";

    /** First version whose book_info is keyed by id instead of title. */
    private static final int VERSION_BOOK_INFO_ID = 3;

    /** Tables of the current schema. */
    private static final Class<?>[] TABLE_CLASSES = {
        BookInfo.class, BookViewParams.class, Book.class, Bookmark.class, Ad.class, Application.class
    };

    /** Classes whose DAOs may be cached for a connection; their cache entries go on close. */
    private static final Class<?>[] DAO_CLASSES = {
        BookInfo.class, BookViewParams.class, Book.class, Bookmark.class, Ad.class, Application.class,
        BookInfoTitleId.class, BookTitleId.class, BookmarkTitleId.class
    };

    /** Serialises every database operation of the table helpers. */
    private static final Object s_lock = new Object();

    /** The connection the table helpers share; null until first used or after close. */
    private static DbHelper s_shared = null;

    /** Version the file had when it was last created (0) or upgraded; -1 when already reported. */
    private static volatile int s_updatedFrom = -1;

    /** One operation on the shared connection. */
    interface IDbAction<R>
    {
        R run(DbHelper db) throws SQLException;
    }

    protected DbHelper(Context context, String name, int version)
    {
        // The null cursor factory leaves the default one in use.
        super(context, name, null, version);
        // A rollback journal keeps the whole database in one file, which AppDataCopyTask copies.
        setWriteAheadLoggingEnabled(false);
    }

    /**
     * Name of the database file, as Context.getDatabasePath takes it.
     */
    public abstract String getDbFileName();

    /**
     * Creates every current table in a new file. s_updatedFrom 0 lets the next update() report a
     * fresh file.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
    {
        try
        {
            createTables(connectionSource);
        }
        catch (SQLException e)
        {
            // Android's unchecked SQLException passes out of getWritableDatabase; execute()
            // catches it and returns its fail value.
            throw new android.database.SQLException("Can't create database", e);
        }
        s_updatedFrom = 0;
    }

    /**
     * Final, so subclasses change upgrade() instead. s_updatedFrom is set only when upgrade
     * returns, so a failed upgrade is never reported as done.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        upgrade(db, connectionSource, oldVersion, newVersion);
        s_updatedFrom = oldVersion;
    }

    /**
     * A file written by a newer version is kept as it is; only tables it lacks are added.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(TAG, "database version " + oldVersion + " is newer than " + newVersion);
        try
        {
            // onDowngrade gets no connection source, so one is wrapped round db.
            createTables(new AndroidConnectionSource(db));
        }
        catch (SQLException e)
        {
            throw new android.database.SQLException("Can't open newer database", e);
        }
    }

    /**
     * Runs inside the upgrade transaction. Title-keyed book rows are converted to id keys; tables
     * the old file lacks are created. Should the conversion fail, the book tables are made anew
     * and empty, so the lists are loaded again.
     */
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        Log.i(TAG, "upgrade database from " + oldVersion + " to " + newVersion);
        try
        {
            // The column check also covers a file with an old version number whose book_info
            // already has an id column; such a file is left as it is.
            if (oldVersion < VERSION_BOOK_INFO_ID && isTitleKeyed(db))
            {
                try
                {
                    migrateTitleIds(db, connectionSource);
                }
                catch (SQLException | RuntimeException e)
                {
                    Log.e(TAG, "book rows could not be converted, tables are made anew", e);
                    // Tables that reference book_info go first, in the same order migrateTitleIds
                    // uses.
                    dropTable(db, Bookmark.class, connectionSource);
                    dropTable(db, Book.class, connectionSource);
                    dropTable(db, BookInfo.class, connectionSource);
                }
            }
            // Also adds tables the old file lacks, such as application and ad for a version 1
            // file.
            createTables(connectionSource);
        }
        catch (SQLException e)
        {
            throw new android.database.SQLException("Can't upgrade database", e);
        }
    }

    /**
     * Closes this helper and the connection the table helpers share.
     */
    @Override
    public void close()
    {
        // Held under s_lock so no execute() runs on the connection while it closes.
        synchronized (s_lock)
        {
            closeConnection();
            // getDbHelper makes a new helper on each call, so this one may differ from the shared
            // one. Both are closed.
            if (s_shared != null && s_shared != this)
                s_shared.closeConnection();
            // The next execute() opens a new shared helper.
            s_shared = null;
        }
    }

    private void closeConnection()
    {
        // DAO lookups below still work after this, since connectionSource is only the key into
        // DaoManager's cache.
        super.close();
        // DaoManager caches DAOs per connection; drop those of the closed one.
        for (Class<?> cls : DAO_CLASSES)
        {
            Dao<?, ?> dao = DaoManager.lookupDao(connectionSource, cls);
            if (dao != null)
                DaoManager.unregisterDao(connectionSource, dao);
        }
    }

    /**
     * Runs an action on the shared connection, one action at a time. SQL errors are logged and
     * give failValue.
     */
    static <R> R execute(IDbAction<R> action, R failValue)
    {
        synchronized (s_lock)
        {
            try
            {
                // A closed helper is replaced, so a query after close() reopens the database.
                if (s_shared == null || !s_shared.isOpen())
                    s_shared = LibraryApplication.getInstance().getDbHelper();
                return action.run(s_shared);
            }
            catch (SQLException | android.database.SQLException e)
            {
                Log.e(TAG, "database operation failed", e);
                return failValue;
            }
        }
    }

    /**
     * Opens the database, creating or upgrading the file as needed. Returns the version the file
     * had before when it was created (0) or upgraded since the last call, otherwise -1.
     */
    public static int update()
    {
        return execute(new IDbAction<Integer>()
        {
            @Override
            public Integer run(DbHelper db) throws SQLException
            {
                // Opening runs onCreate, onUpgrade or onDowngrade as the file needs, and those set
                // s_updatedFrom.
                db.getWritableDatabase();
                int from = s_updatedFrom;
                // Reset, so each creation or upgrade is reported only once.
                s_updatedFrom = -1;
                return from;
            }
        }, -1);
    }

    /**
     * DAO of a model class on this helper's connection.
     */
    <T, ID> Dao<T, ID> dao(Class<T> cls) throws SQLException
    {
        // getDao caches the DAO per connection; closeConnection drops those entries.
        return getDao(cls);
    }

    private static void createTables(ConnectionSource connectionSource) throws SQLException
    {
        for (Class<?> cls : TABLE_CLASSES)
            TableUtils.createTableIfNotExists(connectionSource, cls);
    }

    private static void dropTable(SQLiteDatabase db, Class<?> cls, ConnectionSource connectionSource)
        throws SQLException
    {
        // The table name comes from the class's mapping. A table that doesn't exist is skipped.
        if (hasTable(db, DaoManager.createDao(connectionSource, cls).getTableName()))
            TableUtils.dropTable(connectionSource, cls, true);
    }

    private static boolean hasTable(SQLiteDatabase db, String table)
    {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
            new String[] { table });
        try
        {
            return cursor.moveToFirst();
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * True when book_info exists and has no id column, as in versions 1 and 2.
     */
    private static boolean isTitleKeyed(SQLiteDatabase db)
    {
        if (!hasTable(db, "book_info"))
            return false;
        Cursor cursor = db.rawQuery("PRAGMA table_info(book_info)", null);
        try
        {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext())
            {
                if (BookInfo.COLUMN_NAME_ID.equals(cursor.getString(nameIndex)))
                    return false;
            }
            return true;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Reads the title-keyed rows through the migrate classes, makes the tables anew and writes the
     * converted rows. Books and bookmarks whose title matches no book info are dropped.
     */
    private static void migrateTitleIds(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException
    {
        // Every old row is read into memory before any table is dropped.
        Dao<BookInfoTitleId, String> oldInfoDao = DaoManager.createDao(connectionSource, BookInfoTitleId.class);
        BookInfoArray bookInfos = new BookInfoArray();
        for (BookInfoTitleId oldInfo : oldInfoDao.queryForAll())
            bookInfos.add(oldInfo.migrate());

        List<Book> books = new ArrayList<>();
        if (hasTable(db, "book"))
        {
            Dao<BookTitleId, Integer> oldBookDao = DaoManager.createDao(connectionSource, BookTitleId.class);
            for (BookTitleId oldBook : oldBookDao.queryForAll())
            {
                Book book = oldBook.migrate(bookInfos);
                // Kept only when its book info is one of these very objects, compared by identity
                // rather than equals.
                if (containsInstance(bookInfos, book.m_bookInfo))
                    books.add(book);
            }
        }

        List<Bookmark> bookmarks = new ArrayList<>();
        if (hasTable(db, "bookmark"))
        {
            Dao<BookmarkTitleId, Integer> oldBookmarkDao = DaoManager.createDao(connectionSource, BookmarkTitleId.class);
            for (BookmarkTitleId oldBookmark : oldBookmarkDao.queryForAll())
            {
                Bookmark bookmark = oldBookmark.migrate(bookInfos);
                if (containsInstance(bookInfos, bookmark.m_bookInfo))
                    bookmarks.add(bookmark);
            }
        }

        // Tables that reference book_info are dropped first.
        dropTable(db, BookmarkTitleId.class, connectionSource);
        dropTable(db, BookTitleId.class, connectionSource);
        dropTable(db, BookInfoTitleId.class, connectionSource);
        createTables(connectionSource);

        Dao<BookInfo, String> infoDao = DaoManager.createDao(connectionSource, BookInfo.class);
        for (BookInfo bookInfo : bookInfos)
            infoDao.createOrUpdate(bookInfo);
        Dao<Book, Integer> bookDao = DaoManager.createDao(connectionSource, Book.class);
        for (Book book : books)
            bookDao.create(book);
        Dao<Bookmark, Integer> bookmarkDao = DaoManager.createDao(connectionSource, Bookmark.class);
        for (Bookmark bookmark : bookmarks)
            bookmarkDao.create(bookmark);

        Log.i(TAG, "converted " + bookInfos.size() + " book infos, " + books.size() + " books, "
            + bookmarks.size() + " bookmarks");
    }

    private static boolean containsInstance(List<BookInfo> bookInfos, BookInfo bookInfo)
    {
        for (BookInfo item : bookInfos)
        {
            // Identity, not equals: only the objects made by this conversion count.
            if (item == bookInfo)
                return true;
        }
        return false;
    }
}
