/*
 * Queries and maintains book state: whether a book's files are downloaded, whether catalog entries
 * are newer than the version the user last saw, which stored page layout to use, and how to load
 * its cover and text. Stored layouts are told apart by orientation, which comes from page width
 * against height. getBook prefers a portrait layout, and saveBook replaces one of the same
 * orientation. deleteBook removes layouts, bookmarks, files and the last-opened reference, then
 * saves the reset catalog entry.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class BookUtils {

    /**
     * Default charset readBookText uses for a book's text file.
     */
    public static final String FILE_TEXT_CHARSET_NAME = "cp1251";
    public static final String FILE_TEXT_CHARSET_NAME_XML = "UTF-8";

    public static boolean isBookReading (BookInfo bookInfo){
        return isBookDownloaded(bookInfo);
    }

    public static boolean isBookDownloaded (BookInfo bookInfo){
        // Both the cover and the text file names must be recorded; if either is null, the book
        // counts as not downloaded.
        return !(bookInfo.fileCover == null || bookInfo.fileText == null);
    }

    public static boolean isBookDownloaded (Book book){
        return isBookDownloaded(book.getBookInfo());
    }

    public static boolean isBookFormatted(Book book){
        return book.getTextMarks() != null;
    }

    public static boolean isBookNew (BookInfo bookInfo, int version){
        // Strictly newer only: with version 5, a dbVersion of 6 is new and 5 is not.
        return bookInfo.dbVersion > version;
    }

    /**
     * @return true if at least one new book exist
     */
    public static boolean checkNewBooks (BookInfoArray bookInfoArray, boolean fanfics){

        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();

        // Books and fanfics keep their last-shown catalog version under separate settings keys.
        int version_shown = fanfics
                ? (int) settingsManager.get("db_version_shown_fanfics")
                : (int) settingsManager.get("db_version_shown_books");

        boolean result = false;

        for (BookInfo bookInfo : bookInfoArray){
            if(isBookNew(bookInfo, version_shown)) {
                result = true;
                break;
            }
        }

        // The flag is always overwritten, so a pass with no new entries, including an empty array,
        // clears it to false.
        if(fanfics)settingsManager.set("new_fanfics", result);
        else settingsManager.set("new_books", result);

        return result;
    }

    public static int getBookOrientation(Book book){
        int result;

        // Width greater than height means landscape, e.g. 800 by 600; equal sides count as
        // portrait.
        if(book.getBookViewParams().m_pageWidth>book.getBookViewParams().m_pageHeight) result = Configuration.ORIENTATION_LANDSCAPE;
        else result = Configuration.ORIENTATION_PORTRAIT;

        return result;
    }

    public static Book getBook(BookInfo bookInfo){
        BookDbHelper bookDbHelper = new BookDbHelper();
        List<Book> books = bookDbHelper.getAll(bookInfo);

        Book book = null;

        if(books.size()>0) {
            //looking for book with needed orientation mode
            for (Book bk : books) {
                if (getBookOrientation(bk) == Configuration.ORIENTATION_PORTRAIT) {
                    book = bk;
                    break;
                }
            }

            // With no portrait layout stored, this falls back to the first one; the method returns
            // null when none are stored.
            if(book==null)book = books.get(0);

        }
        return book;
    }

    public static void loadBookCover(Context context, BookInfo bookInfo, ImageView imageView, boolean cacheImage, boolean blurImage, Target target){
        GraphicsManager.LoadRequest request;
        if(bookInfo.fileCover!=null){
            File file = FileManager.getInstance().getFile(bookInfo.fileCover);
            request = GraphicsManager.with(context).from(file);
        }
        else {
            request = GraphicsManager.with(context).from(bookInfo.urlCover);
            // Caching is only requested for URL loads, not for a local file.
            if(cacheImage) request.cache();
        }
        request.fit(imageView);
        if(blurImage)request.blur(GraphicsManager.BLUR_RADIUS);
        request.cacheId(bookInfo.title);
        // A supplied target takes the image instead of imageView, though imageView still sets the
        // fit size.
        if(target!=null)request.into(target);
        else request.into(imageView);
    }

    public static String readBookText(Book book){
        return readBookText(book, FILE_TEXT_CHARSET_NAME);
    }

    public static String readBookText(Book book, String charsetName){
        BookInfo bookInfo = book.getBookInfo();
        StringBuilder stringBuilder = new StringBuilder();
        try (FileInputStream inputStream = FileManager.getInstance().openFileInputStream(bookInfo.fileText)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            String line;
            while((line = br.readLine()) != null) stringBuilder.append(line + "\n");
            br.close();
        }
        catch (IOException e){
            // On failure the text read so far, possibly empty, is returned.
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static void saveBook(Book book){
        int orientation = BookUtils.getBookOrientation(book);
        BookDbHelper bookDbHelper = new BookDbHelper();
        List<Book> books = bookDbHelper.getAll(book.getBookInfo());
        // Removes stored layouts of the same orientation so the new one replaces them, while the
        // other orientation's layout is kept.
        for (Book bk:books){
            if(BookUtils.getBookOrientation(bk)==orientation){
                bookDbHelper.delete(bk);
            }
        }
        bookDbHelper.set(book);
    }

    public static void deleteBook(BookInfo bookInfo){
        new BookDbHelper().deleteAll(bookInfo);
        new BookmarkDbHelper().deleteAll(bookInfo);

        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();

        String lastBook_id = settings.get("last_opened_book");
        if(lastBook_id!=null && !lastBook_id.isEmpty() && lastBook_id.equals(bookInfo.getId())){
            settings.remove("last_opened_book");
        }

        try {
            FileManager fileManager = FileManager.getInstance();
            // If deleting the cover throws, deleting the text file is skipped as well.
            if(bookInfo.fileCover!=null)fileManager.deleteFile(bookInfo.fileCover);
            if(bookInfo.fileText!=null)fileManager.deleteFile(bookInfo.fileText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bookInfo.reset();
        new BookInfoDbHelper().set(bookInfo);
    }
}
