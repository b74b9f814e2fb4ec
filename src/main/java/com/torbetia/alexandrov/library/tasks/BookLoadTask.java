/*
 * Loads one book on a background thread and hands it to the listener. A book that BookDbHelper
 * already returns for the info and view params comes back with only its text reloaded. Otherwise
 * the text file is downloaded if absent, converted from plain text or XML into indented paragraphs
 * plus text marks, and split into pages that fit the view size. Progress reaches the listener as
 * Bundles keyed by NOTIFY_DATA_ID, which onProgressUpdate unpacks on the main thread, and the load
 * ends through onPostExecute or onCancelled. The download step blocks the worker thread on this
 * task's monitor until a download callback sets m_downloaded.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance runs once with a single ViewParams; only params[0] is read, and it is held for
 * layout.
 */
public class BookLoadTask extends AsyncTask<ViewParams, Bundle, Book> {

    /**
     * Prefix that starts each prose paragraph in both the plain-text and the XML output; layout
     * measures it as ordinary text.
     */
    private static final String PARAGRAPH_INDENT = "    ";
    /**
     * Minimum number of characters per StaticLayout pass; layout extends each block to just past
     * the next newline, so an 8192-character block whose next newline sits 40 characters later
     * covers 8233 characters.
     */
    private static final int LAYOUT_TEXT_BLOCK_LENGTH = 8 * 1024;

    // xml format status flags
    private static final int XML_BODY_TEXT = 1;
    private static final int XML_BODY_NOTES = 2;
    /**
     * Mask of both body bits (1 | 2), so a test against it is true inside any body, text or notes.
     */
    private static final int XML_BODY = 3;
    /**
     * Separate bit set while inside a section element; together with the notes bit it suppresses
     * title marks.
     */
    private static final int XML_SECTION = 4;

    // mandatory notifies
    public static final int NOTIFY_ID_FORMAT_ERROR = 0;
    /**
     * Key for the localized error string sent with NOTIFY_ID_FORMAT_ERROR.
     */
    public static final String NOTIFY_DATA_ERROR = "error";

    public static final int NOTIFY_ID_FORMAT_END = 1;
    public static final String NOTIFY_DATA_BOOK_INFO = "book_info";
    public static final String NOTIFY_DATA_VIEW_PARAMS = "view_params";
    /**
     * Shared key: it holds the formatted file's size for NOTIFY_ID_FORMAT_END and the block's
     * start offset for NOTIFY_ID_LAYOUT_PROGRESS.
     */
    public static final String NOTIFY_DATA_SIZE          = "size";

    // optional notifies
    public static final int NOTIFY_ID_LAYOUT_PROGRESS = 2;
    /**
     * Every notify Bundle carries its notify id under this key; onProgressUpdate switches on it
     * and ignores unknown ids.
     */
    public static final String NOTIFY_DATA_ID = "id";
    /**
     * Only NOTIFY_ID_LAYOUT_PROGRESS uses this key. Its value is a copy of the block's pages, and
     * onProgressUpdate reads it back as ArrayList<Page>.
     */
    public static final String NOTIFY_DATA_PAGES  = "pages";

    ///////////////////////////////////////////////////////////////////////////
    // Interfaces
    ///////////////////////////////////////////////////////////////////////////


    public interface IBookLoadListener{
        void onBookLoadBegin();
        /**
         * The book is null when memory ran out or the task was cancelled before it began. It is
         * partly built when the task was cancelled, or the download or formatting failed.
         */
        void onBookLoadEnd(Book book);
        /**
         * Receives the localized message from notifyFormatError, sent when the download left no
         * text or formatting failed.
         */
        void onBookFormatError(String error);
        /**
         * fileSize is the formatted text file's length in bytes, truncated to int; it is sent
         * before layout starts, and only for books that were not already stored.
         */
        void onBookFormatEnd(BookInfo bookInfo, BookViewParams viewParams, int fileSize);
        /**
         * Called once for each laid-out block except the final one; textOffset is where that block
         * starts, and pages holds only the pages closed within it.
         */
        void onBookLayoutProgress(PageArray pages, int textOffset);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////
    private BookInfo m_bookInfo;
    private IBookLoadListener m_listener;

    /**
     * Set from the first execute argument in doInBackground; layout reads the size, paint and
     * spacing from it.
     */
    private ViewParams m_viewParams = null;

    // set when the download task started by download() has ended or was cancelled
    private boolean m_downloaded = false;

    ///////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////
    public BookLoadTask(@NonNull BookInfo bookInfo, @NonNull IBookLoadListener listener) {
        m_bookInfo = bookInfo;
        m_listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // notify load begin
        m_listener.onBookLoadBegin();

    }

    @Override
    protected Book doInBackground(ViewParams... params) {
        // Null is returned only when memory runs out; the other paths return the book object they
        // built, finished or not.
        Book book = null;

        m_viewParams = params[0];
        // Wrapped once, so the database lookup and a newly built Book share the same view params.
        BookViewParams bookViewParams = new BookViewParams(m_viewParams);

        try {
        // check whether already loaded
        BookDbHelper bookDbHelper = new BookDbHelper();
        // This branch only reloads the text. It skips download, formatting, the format-end notify
        // and layout, so the listener gets onBookLoadEnd without onBookFormatEnd.
        book = bookDbHelper.get(m_bookInfo, bookViewParams);
        if (book != null) {
            String text = BookUtils.readBookText(book);
            book.setText(text);
        }
        else {
            book = new Book(m_bookInfo, bookViewParams);

            if (!BookUtils.isBookDownloaded(book)) {
                // Blocks this worker thread until the download task reports its end or its cancel.
                download();
            }

            // A failed download leaves no text file to format.
            if (!isCancelled() && !BookUtils.isBookDownloaded(book)) {
                // The notify is queued before returning, so the listener sees the error before
                // onBookLoadEnd receives the unformatted book.
                notifyFormatError(R.string.error_book_load_download);
                return book;
            }

            // On cancel the rest is skipped, and the partly built book goes to onCancelled.
            if (!isCancelled()) {
                // generate text and text marks
                if (!BookUtils.isBookFormatted(book)) {
                    boolean result;
                    // The format is chosen from the file's first line. On success either formatter
                    // overwrites the text file with the converted text and sets the book's text
                    // marks.
                    boolean isXml = isXml(book);
                    if (isXml) {
                        result = formatXml(book);
                    }
                    else {
                        result = format(book);
                    }

                    // A cancelled format also returns false, so cancel is checked first to keep it
                    // from being reported as a format error.
                    if (isCancelled()) return book;

                    if (!result) {
                        notifyFormatError(R.string.error_book_load_format);
                        return book;
                    }

                    // as long as text formatted
                    // update book info
                    BookInfoDbHelper dbHelper = new BookInfoDbHelper();
                    // Only reached after a successful format, so a failed one leaves the stored
                    // info untouched.
                    dbHelper.set(book.getBookInfo());
                }

                // notify format end
                File textFile = FileManager.getInstance().getFile(m_bookInfo.fileText);
                // File.length gives 0 for a missing file, and the cast to int truncates sizes
                // above Integer.MAX_VALUE.
                int fileSize = (int)textFile.length();
                notifyFormatEnd(book.getBookInfo(), book.getBookViewParams(), fileSize);

                // layout on pages
                layout(book);

                // A cancelled layout returns early with only some pages added, and the book is
                // then not saved.
                if (!isCancelled()) {
                    // save book
                    BookUtils.saveBook(book);
                }
            }
        }
        }
        catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            // Running out of memory while reading, formatting or laying out a large text yields a
            // null book for onBookLoadEnd.
            book = null;
        }

        return book;
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        // Each publishProgress call passes one Bundle, so only the first value is read.
        Bundle notifyData = values[0];

        int notifyId = notifyData.getInt(NOTIFY_DATA_ID);

        switch (notifyId) {
            case NOTIFY_ID_FORMAT_END: {
                BookInfo bookInfo = notifyData.getParcelable(NOTIFY_DATA_BOOK_INFO);
                BookViewParams viewParams = notifyData.getParcelable(NOTIFY_DATA_VIEW_PARAMS);
                int fileSize = notifyData.getInt(NOTIFY_DATA_SIZE);

                m_listener.onBookFormatEnd(bookInfo, viewParams, fileSize);
            }
            break;

            case NOTIFY_ID_FORMAT_ERROR: {
                String error = notifyData.getString(NOTIFY_DATA_ERROR);
                m_listener.onBookFormatError(error);
            }
            break;

            case NOTIFY_ID_LAYOUT_PROGRESS: {
                // This cast matches the ArrayList that notifyLayoutProgress stores with
                // putSerializable.
                ArrayList<Page> pageList = (ArrayList<Page>)notifyData.getSerializable(NOTIFY_DATA_PAGES);
                // Here NOTIFY_DATA_SIZE holds the block's starting text offset, not a file size.
                int textOffset = notifyData.getInt(NOTIFY_DATA_SIZE);

                // Rewrapped because the listener takes a PageArray, while the Bundle carried a
                // plain ArrayList.
                PageArray pages = new PageArray();
                pages.addAll(pageList);

                m_listener.onBookLayoutProgress(pages, textOffset);
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onPostExecute(Book book) {
        super.onPostExecute(book);

        // notify load end
        m_listener.onBookLoadEnd(book);
    }

    @Override
    protected void onCancelled(Book book) {
        super.onCancelled(book);

        // a cancelled load ends here instead of in onPostExecute
        m_listener.onBookLoadEnd(book);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////
    private void notifyFormatError(int errorMessageId) {
        Bundle notifyData = new Bundle();
        notifyData.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_ERROR);
        // The message is resolved on the worker thread through the application instance, so the
        // listener receives ready text.
        String error = LibraryApplication.getInstance().getString(errorMessageId);
        notifyData.putString(NOTIFY_DATA_ERROR, error);

        publishProgress(notifyData);
    }

    private void notifyFormatEnd(BookInfo bookInfo, BookViewParams viewParams, int fileSize) {
        Bundle notifyData = new Bundle();
        notifyData.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_END);
        notifyData.putParcelable(NOTIFY_DATA_BOOK_INFO, bookInfo);
        notifyData.putParcelable(NOTIFY_DATA_VIEW_PARAMS, viewParams);
        notifyData.putInt(NOTIFY_DATA_SIZE, fileSize);

        publishProgress(notifyData);
    }

    private void notifyLayoutProgress(PageArray pages, int textOffset) {
        Bundle notifyData = new Bundle();
        notifyData.putInt(NOTIFY_DATA_ID, NOTIFY_ID_LAYOUT_PROGRESS);
        // a copy, as layout clears and refills pages for the next block
        notifyData.putSerializable(NOTIFY_DATA_PAGES, new ArrayList<>(pages));
        notifyData.putInt(NOTIFY_DATA_SIZE, textOffset);

        publishProgress(notifyData);
    }

    /**
     * Runs a BooksDownloadTask for this book alone and blocks the calling worker thread until one
     * of its end callbacks runs. The download's result is not read here; doInBackground checks the
     * files again afterwards.
     */
    private void download() {
        BookInfoArray bookInfoArray = new BookInfoArray();
        // The download task takes a list, so the single book is wrapped in one.
        bookInfoArray.add(m_bookInfo);

        // download book
        BooksDownloadTask downloadTask =
                new BooksDownloadTask(new BooksDownloadTask.IBooksDownloadListener() {
                    @Override
                    public void onBooksDownloadBegin() {

                    }

                    @Override
                    public void onBookDownloaded(int processedCount, BookInfo bookInfo) {

                    }

                    @Override
                    public void onBooksDownloadEnd(String error) {
                        try {
                            // Both the end path and the cancel path wake the thread waiting in
                            // download().
                            notifyDownloaded();
                        }
                        catch (InterruptedException ex) {

                        }
                    }

                    @Override
                    public void onBooksDownloadCancel(int downloadedCount, String error) {
                        try {
                            notifyDownloaded();
                        }
                        catch (InterruptedException ex) {

                        }
                    }
                });

        downloadTask.execute(bookInfoArray);

        try {
            // An interrupt while waiting is swallowed. The load then goes on with whatever files
            // the book has.
            waitDownloaded();
        }
        catch (InterruptedException ex) {
        }
    }

    /**
     * Converts a plain cp1251 text file in place. Each line is tested in a fixed order (author
     * name, book title, chapter, part, annotation, prologue, indented, empty, numbered, plain),
     * and the first match decides the output and any mark. Returns false on cancel, leaving the
     * file untouched, or on a read or write error, after deleting the cover and text files.
     */
    private boolean format(Book book) {
        FileManager fileManager = FileManager.getInstance();

        BookInfo bookInfo = book.getBookInfo();

        // init filter
        String conditionTitle = bookInfo.title.toLowerCase();
        ArrayList<String> authorsNames = combineAuthorsNames(book);

        // text mark array
        TextMarkArray textMarks = new TextMarkArray();

        // open file for read
        try (FileInputStream inputStream = fileManager.openFileInputStream(bookInfo.fileText)) {
            // The file is decoded as cp1251 and later written back in the same charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "cp1251"));

            // open output writer
            StringBuilder text = new StringBuilder();

            // True after an indented or empty line. The next plain line then joins that paragraph
            // with no newline or space before it, and the flag is reset, so a second plain line
            // starts a new indented paragraph.
            boolean isPassage = false;
            boolean isTitle;

            String line;
            // A non-empty start value keeps the first line from being tested as an author name.
            String previousLine = "something";
            while (!isCancelled()) {
                line = reader.readLine();
                if (line != null) {
                    // prepare
                    isTitle = false;
                    String lineLower  = line.toLowerCase();

                    // Author names are matched only on a line that follows an empty line or a line
                    // beginning with a space.
                    if (previousLine.equals("") || previousLine.startsWith(" ")) {
                        // check filter conditions
                        for (String authorName : authorsNames) {
                            // Skips the empty entry that combineAuthorsNames yields for an empty
                            // authors string; an empty prefix would match every line.
                            if (!TextUtils.isEmpty(authorName)) {
                                if (lineLower.startsWith(authorName)) {
                                    isTitle = true;
                                    break;
                                }
                            }
                        }
                    }

                    // process if title
                    if (isTitle) {
                        // An author line opens a new page: the page mark points at the line's
                        // first character, after the leading newline.
                        text.append("\n");
                        PageMark mark = new PageMark(text.length());
                        textMarks.add(mark);
                        text.append(line);
                        text.append("\n");
                        previousLine = line;
                        continue;
                    }
                    if (lineLower.startsWith(conditionTitle)) {
                        // A line starting with the book title is kept on its own line but gets no
                        // mark.
                        text.append("\n");
                        text.append(line);
                        text.append("\n");
                        previousLine = line;
                        continue;
                    }

                    if (isChapter(lineLower)) {
                        text.append("\n");
                        // The content mark's offset is the chapter line's first character, which
                        // is where layout will find a line start for it.
                        ContentMark mark = new ContentMark(line, text.length());
                        textMarks.add(mark);
                        text.append(line);
                        previousLine = line;
                        continue;
                    }
                    if (isPart(lineLower)) {
                        text.append("\n");
                        ContentMark contentMark = new ContentMark(line, text.length());
                        textMarks.add(contentMark);
                        text.append(line);
                        text.append("\n");

                        // A second mark after the part line and its newline makes the text that
                        // follows start on a new page.
                        PageMark pageMark = new PageMark(text.length());
                        textMarks.add(pageMark);
                        previousLine = line;
                        continue;
                    }

                    if (isAnnotation(lineLower)) {
                        text.append("\n");
                        // The annotation line starts a new page but adds no content entry.
                        PageMark pageMark = new PageMark(text.length());
                        textMarks.add(pageMark);
                        text.append(line);
                        previousLine = line;
                        continue;
                    }

                    if (isPrologue(lineLower)) {
                        text.append("\n");
                        ContentMark mark = new ContentMark(line, text.length());
                        textMarks.add(mark);
                        text.append(line);
                        previousLine = line;
                        continue;
                    }

                    // Three leading spaces mark a line that already carries its own indent, so it
                    // is copied after a newline without PARAGRAPH_INDENT.
                    if (line.startsWith("   ")) {
                        text.append("\n");
                        text.append(line);
                        previousLine = line;
                        isPassage = true;
                        continue;
                    }

                    if (line.equals("") || line.isEmpty()) {
                        // An empty line opens a new indented paragraph that the next plain line
                        // fills.
                        text.append("\n");
                        text.append(PARAGRAPH_INDENT);
                        previousLine = line;
                        isPassage = true;
                        continue;
                    }

                    if (line.length() > 1) {
                        // A digit followed by a dot marks a numbered heading with a content mark:
                        // "1. Start" matches, while "12. Start" does not, since its second
                        // character is a digit.
                        if (Character.isDigit(line.charAt(0)) && line.charAt(1) == '.') {
                            text.append("\n");
                            ContentMark mark = new ContentMark(line, text.length());
                            textMarks.add(mark);
                            text.append(line);
                            previousLine = line;
                            continue;
                        }
                    }

                    if (isPassage) {
                        text.append(line);
                    }
                    else {
                        text.append("\n");
                        text.append(PARAGRAPH_INDENT);
                        text.append(line);
                    }
                    isPassage = false;

                    previousLine = line;
                }
                else {
                    break;
                }
            }

            // close file
            reader.close();

            // A cancelled pass writes nothing, so the file stays as it was.
            if (!isCancelled()) {
                // save book
                try (FileOutputStream outputStream = fileManager.openFileOutputStream(bookInfo.fileText)) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "cp1251"));
                    writer.write(text.toString());
                    writer.close();
                }

                // set text mark array
                book.setTextMarks(textMarks);

                return true;
            }
            else {
                return false;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // After a read or write error both files are deleted, and each name is cleared only
            // when its delete succeeds; doInBackground then reports a format error.
            if (fileManager.deleteFile(bookInfo.fileCover)) {
                bookInfo.fileCover = "";
            }
            if (fileManager.deleteFile(bookInfo.fileText)) {
                bookInfo.fileText = "";
            }

            return false;
        }
    }

    /**
     * Splits the formatted text into pages no taller than m_viewParams.m_height, working in blocks
     * so that no StaticLayout holds the whole book. A page closes when a line's bottom passes the
     * page limit, or when a line starts exactly at the next text mark's offset; marks are consumed
     * in order. Each block's pages go to the book, and every block except the last is also sent as
     * progress.
     */
    private void layout(Book book) {
        // read text
        String text = BookUtils.readBookText(book);
        book.setText(text);

        // get text marks
        TextMarkArray textMarks = book.getTextMarks();

        // allocate intermediate page array
        PageArray pages = new PageArray();

        // prepare layout
        int maxHeight  = m_viewParams.m_height;
        int textLength = text.length();
        int textOffset = 0;
        // The offset of the next mark. With no marks, textLength + 1 is used, and no line start can
        // ever equal it.
        int nextMarkOffset = textMarks.size() > 0 ? textMarks.get(0).getOffset() : textLength + 1;
        int markIndex      = 0;

        // A three-line probe: the middle line gives the plain line height, and the extra height of
        // the first and last lines gives topGap and botGap, the padding a layout adds only at its
        // ends.
        StaticLayout layout = new StaticLayout("Top\nGap\nBot",
                                                m_viewParams.m_textPaint,
                                                m_viewParams.m_width,
                                                Layout.Alignment.ALIGN_NORMAL,
                                                m_viewParams.m_lineSpacingMultiplier,
                                                m_viewParams.m_lineSpacingExtra,
                                                m_viewParams.m_includeFontPadding);
        int lineHeight = layout.getLineBottom(1) - layout.getLineTop(1);
        int topGap = layout.getLineBottom(0) - lineHeight;
        int botGap = layout.getLineBottom(2) - layout.getLineTop(2) - lineHeight;

        // split into pages
        int pageHeightLeft = maxHeight;
        // pageHeight is the current page's limit in the coordinates of the current block's layout,
        // where y is 0 at the block's top.
        int pageHeight;
        // Offset where the open page begins; each Page gets a start offset and an end offset, and
        // the end is the next page's start.
        int pageStart = 0;
        int lineStart = 0;
        int lineFinish = 0;
        // Bottom of the last measured line in the current block; after a block it carries the room
        // left on the page into the next block.
        int lineHeightAccum = 0;
        while (textOffset < textLength) {
            // If 8192 more characters would reach the end, the block runs to the end. Otherwise it
            // is extended to include the next newline, so blocks split between paragraphs, or at
            // the end of the text if no newline follows.
            int textSuboffset = textOffset + LAYOUT_TEXT_BLOCK_LENGTH;
            if (textSuboffset < textLength) {
                // try to search forward to the next carriage return symbol
                for (; textSuboffset < textLength; ++textSuboffset) {
                    if (text.charAt(textSuboffset) != '\n') {
                        continue;
                    }
                    else {
                        break;
                    }
                }

                if (textSuboffset < textLength) {
                    // Including the newline in this block makes the next block begin at a
                    // paragraph start.
                    ++textSuboffset;
                }
            }
            else {
                textSuboffset = textLength;
            }

            // split in layout
            String subtext = text.substring(textOffset, textSuboffset);
            layout = new StaticLayout(subtext,
                    m_viewParams.m_textPaint,
                    m_viewParams.m_width,
                    Layout.Alignment.ALIGN_NORMAL,
                    m_viewParams.m_lineSpacingMultiplier,
                    m_viewParams.m_lineSpacingExtra,
                    m_viewParams.m_includeFontPadding);

            int lineCount = layout.getLineCount();
            // page height limit in the coordinates of the current block
            pageHeight = pageHeightLeft - lineHeightAccum;

            // pages is reused for each block and holds only the pages closed in this block, which
            // is why notifyLayoutProgress sends a copy.
            pages.clear();

            // paginate
            for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                if (isCancelled()) return;

                // Layout offsets are relative to the block, so adding textOffset turns them into
                // offsets in the whole text.
                lineStart = textOffset + layout.getLineStart(lineIndex);
                lineFinish = textOffset + layout.getLineEnd(lineIndex);

                // skip empty last line
                if (lineIndex == lineCount - 1 && text.substring(lineStart, lineFinish).isEmpty()) {
                    // A block ending in a newline gets a final empty line from StaticLayout; it
                    // holds no text and is not measured.
                    continue;
                }

                lineHeightAccum = layout.getLineBottom(lineIndex);

                // special case when last line is empty
                if (lineIndex == lineCount - 2) {
                    // When that empty last line follows, botGap is taken off this line's bottom
                    // before it is compared with the page limit.
                    int lastLineStart = textOffset + layout.getLineStart(lineCount - 1);
                    int lastLineFinish = textOffset + layout.getLineEnd(lineCount - 1);
                    if (text.substring(lastLineStart, lastLineFinish).isEmpty()) {
                        lineHeightAccum -= botGap;
                    }
                }

                // search next chapters
                if (lineStart == nextMarkOffset) {
                    // Moves to the next mark as soon as one is reached, and past the last mark
                    // uses textLength + 1. A match needs the mark's offset to equal a line's start
                    // exactly.
                    nextMarkOffset = ++markIndex < textMarks.size() ?textMarks.get(markIndex).getOffset() : textLength + 1;

                    // finalize current page
                    if (lineStart != 0) {
                        // NOTE : pageBegin can be greater than pageFinish and in this case
                        // the page is empty
                        // Page finishing at the next notEmpty line position
                        Page page = new Page(pageStart, lineStart);
                        pages.add(page);

                        // setup page attributes
                        pageStart = lineStart;
                        // Same page setup as for a height break below; a mark at offset 0 only
                        // advances the index, because the first page already starts there.
                        pageHeight = maxHeight + layout.getLineTop(lineIndex);
                        if (lineIndex != 0) {
                            pageHeight -= topGap;
                        }

                        // skip page height check
                        continue;
                    }
                }

                // finish page on max height

                // check for height
                if (lineHeightAccum > pageHeight) {
                    // NOTE : pageBegin can be greater than pageFinish and in this case
                    // the page is empty
                    // Page finishing at the next notEmpty line position
                    Page page = new Page(pageStart, lineStart);
                    pages.add(page);

                    // setup page attributes
                    pageStart = lineStart;
                    pageHeight = maxHeight + layout.getLineTop(lineIndex);
                    if (lineIndex != 0) {
                        pageHeight -= topGap;
                    }
                }
            }

            // carry the page height over to the next block
            pageHeightLeft = pageHeight + topGap;

            // Catches a cancel that came after the block's last line was checked; the blocks
            // already added stay in the book.
            if (isCancelled()) {
                return;
            }

            // manage last page
            if (textSuboffset >= textLength) {
                // The final page runs from the last break to the end of the text, and it is
                // skipped when it would be empty.
                if (pageStart < textLength) {
                    Page lastPage = new Page(pageStart, textLength);
                    pages.add(lastPage);
                }
            }
            else {
                // notify
                notifyLayoutProgress(pages, textOffset);
            }

            // add pages
            book.addPages(pages);

            // update offset
            textOffset = textSuboffset;
        }
    }

    private void logPage(String msg) {
    }

    private void logXmlFormat(String msg) {
    }

    /**
     * Builds the author prefixes that format matches. The authors string is lowercased and split
     * on commas; a one-word name is kept as is, a two-word name is added in both orders, and names
     * of three or more words are dropped. For "First Last, Mono" the result is "first last", "last
     * first" and "mono". Words are split on single spaces, so two spaces between words yield three
     * parts and the name is dropped.
     */
    private ArrayList<String> combineAuthorsNames(Book book) {
        ArrayList<String> conditionAuthor = new ArrayList<>();
        BookInfo bookInfo = book.getBookInfo();
        String[] namesArray = bookInfo.authors.toLowerCase().split(",");
        for (String nameEntry : namesArray) {
            String[] partsArray = nameEntry.trim().split(" ");
            switch (partsArray.length) {
                case 1: {
                    conditionAuthor.add(partsArray[0]);
                }
                break;

                case 2: {
                    conditionAuthor.add(partsArray[0] + " " + partsArray[1]);
                    conditionAuthor.add(partsArray[1] + " " + partsArray[0]);
                }
                break;

                default:
                    break;
            }
        }

        return conditionAuthor;
    }

    /**
     * Trims the line so indented headings still match the fixed prefix.
     */
    private boolean isAnnotation(String lineLower) {
        lineLower = lineLower.trim();
        if (lineLower.startsWith("аннотация"))
            return true;

        return false;
    }

    /**
     * Same trimmed prefix test as isAnnotation.
     */
    private boolean isPrologue(String lineLower) {
        lineLower = lineLower.trim();
        if (lineLower.startsWith("пролог"))
            return true;

        return false;
    }

    /**
     * The prefix ends with a space, so the word must be followed by one to count as a chapter.
     */
    private boolean isChapter(String lineLower) {
        lineLower = lineLower.trim();
        if (lineLower.startsWith("глава "))
            return true;

        return false;
    }

    /**
     * Same trimmed test as isChapter, with its own prefix that also ends with a space.
     */
    private boolean isPart(String lineLower) {
        lineLower = lineLower.trim();
        if (lineLower.startsWith("часть "))
            return true;

        return false;
    }


    /**
     * Both methods lock this task, so the download callbacks can wake the thread blocked in
     * download(). The flag keeps an end that comes before the wait from being lost.
     */
    synchronized private void waitDownloaded() throws InterruptedException {
        while (!m_downloaded) wait();
    }

    /**
     * The flag is never reset, so this task can wait for only one download.
     */
    synchronized private void notifyDownloaded() throws InterruptedException {
        m_downloaded = true;
        notify();
    }

    /**
     * Reports XML when the first line, read as cp1251, starts with an XML declaration. A missing
     * file or a read error gives false, so that text goes to the plain formatter.
     */
    private boolean isXml(Book book) {
        FileManager fileManager = FileManager.getInstance();

        BookInfo bookInfo = book.getBookInfo();

        boolean result = false;

        BufferedReader reader = null;
        try {
            FileInputStream inputStream = fileManager.openFileInputStream(bookInfo.fileText);
            reader = new BufferedReader(new InputStreamReader(inputStream, "cp1251"));

            String line = reader.readLine();
            if (line != null) {
                if (line.startsWith("<?xml")) {
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {

                }
            }
        }

        return result;
    }

    /**
     * Parses the UTF-8 text as a DOM document and writes the converted text over the same file in
     * cp1251. Returns true only when a body element was found, the pass was not cancelled and the
     * write succeeded; any exception, including a parse error, gives false.
     */
    private boolean formatXml(Book book) {
        boolean result = false;

        try {
            String text = BookUtils.readBookText(book, "UTF-8");

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ex) {
                // the parser does not support these features
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(text));
            Document document = builder.parse(inputSource);

            // text mark array
            TextMarkArray textMarks = new TextMarkArray();
            // open output writer
            StringBuilder outputText = new StringBuilder();

            // Starts with no status bits; the recursion returns true only if some body element
            // exists in the tree.
            if (formatXml(document.getChildNodes(), outputText, textMarks, 0)) {
                // save book
                FileManager fileManager = FileManager.getInstance();

                if (!isCancelled()) {
                    try (FileOutputStream outputStream = fileManager.openFileOutputStream(book.getBookInfo().fileText)) {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "cp1251"));
                        writer.write(outputText.toString());
                        writer.close();
                    }

                    book.setTextMarks(textMarks);

                    result = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Walks the nodes depth first. For each element it appends text and marks on open, recurses
     * into the children with the status bits set so far, then appends the closing newlines. status
     * is a by-value copy, so bits set by a body or a section stay for later siblings in this loop
     * until that element's close clears them, and never reach the caller. Returns true when a body
     * element is in this list or below.
     */
    private boolean formatXml(NodeList nodes, StringBuilder outputText, TextMarkArray textMarks, int status) {
        boolean result = false;

        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String originalNodeName = node.getNodeName();
                    logXmlFormat("node '" + originalNodeName + "' [OPEN]");
                    String nodeName = originalNodeName.toLowerCase();

                    switch (nodeName) {
                        case "body": {
                            // find out whether the body holds notes or the text
                            boolean isNotes = false;
                            if (node.hasAttributes()) {
                                NamedNodeMap attributes = node.getAttributes();
                                for (int a = 0; a < attributes.getLength(); ++a) {
                                    Node attribute = attributes.item(a);

                                    if (attribute.getNodeName().toLowerCase().equals("name")) {
                                        if (attribute.getNodeValue().toLowerCase().equals("notes")) {
                                            isNotes = true;
                                        }
                                    }
                                }
                            }
                            // A body named notes sets the notes bit and any other body sets the
                            // text bit; both pass the XML_BODY test, so note paragraphs are output
                            // too.
                            if (isNotes) {
                                status |= XML_BODY_NOTES;
                            }
                            else {
                                status |= XML_BODY_TEXT;
                            }
                            result = true;
                        }
                        break;

                        case "title": {
                            // Titles inside sections of the notes body get no content mark.
                            if (((status & XML_BODY_NOTES) != 0) && ((status & XML_SECTION) != 0)) {
                                break;
                            }
                            if ((status & XML_BODY) != 0) {
                                // The mark's name is filled in when the title closes, from the
                                // text its children appended.
                                ContentMark mark = new ContentMark("", outputText.length());
                                textMarks.add(mark);
                            }
                        }
                        break;

                        case "subtitle": {
                            if ((status & XML_BODY) != 0) {
                                outputText.append("\n");
                                // getTextContent joins the text of all descendants, so inline
                                // markup inside the element is flattened into plain text.
                                outputText.append(node.getTextContent());
                            }
                        }
                        break;

                        case "text-author": {
                            if ((status & XML_BODY) != 0) {
                                outputText.append(node.getTextContent());
                            }
                        }
                        break;

                        case "section": {
                            status |= XML_SECTION;
                        }
                        break;

                        case "p": {
                            if ((status & XML_BODY) != 0) {
                                // A paragraph becomes one indented line; its inline child elements
                                // add nothing more, because they fall to the default cases.
                                outputText.append(PARAGRAPH_INDENT);
                                outputText.append(node.getTextContent());
                            }
                        }
                        break;

                        case "epigraph":
                        case "cite": {
                            // Epigraphs and citations force a page break at their start, even
                            // outside a body; the closing blank line is added only inside one.
                            PageMark mark = new PageMark(outputText.length());
                            textMarks.add(mark);
                        }
                        break;

                        default:
                            break;
                    }

                    // Children see this element's bits, such as the body bit set just above.
                    if (formatXml(node.getChildNodes(), outputText, textMarks, status)) {
                        result = true;
                    }

                    switch (nodeName) {
                        case "body": {
                            // Clears both body bits at once.
                            status &= ~XML_BODY;
                        }
                        break;

                        case "title": {
                            if (((status & XML_BODY_NOTES) != 0) && ((status & XML_SECTION) != 0)) {
                                break;
                            }
                            if ((status & XML_BODY) != 0) {
                                // retrieve the nearest ContentMark
                                for (int m = textMarks.size() - 1; m >= 0; --m) {
                                    TextMark mark = textMarks.get(m);
                                    if (mark instanceof ContentMark) {
                                        String name = outputText.substring(mark.getOffset());
                                        while (name.endsWith("\n")) {
                                            name = name.substring(0, name.length() - 1);
                                        }
                                        ((ContentMark) mark).setText(name);
                                        break;
                                    }
                                }

                                // A newline after the title separates it from the text that
                                // follows.
                                outputText.append("\n");
                            }
                        }
                        break;

                        case "subtitle": {
                            if ((status & XML_BODY) != 0) {
                                outputText.append("\n");
                            }
                        }
                        break;

                        case "section": {
                            status &= ~XML_SECTION;
                        }
                        break;

                        case "text-author": {
                            if ((status & XML_BODY) != 0) {
                                outputText.append("\n");
                            }
                        }
                        break;

                        case "p": {
                            if ((status & XML_BODY) != 0) {
                                outputText.append("\n");
                            }
                        }
                        break;

                        case "epigraph":
                        case "cite": {
                            if ((status & XML_BODY) != 0) {
                                // Two newlines leave a blank line after an epigraph or citation.
                                outputText.append("\n\n");
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    logXmlFormat("node '" + nodeName + "' [CLOSE]");
                }
            }
        }

        return result;
    }


}
