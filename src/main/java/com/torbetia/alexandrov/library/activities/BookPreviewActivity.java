/*
 * Shows one book's details and lets the user download or read it. The book comes as a parcelable
 * from the start extras or the saved state, and the database copy replaces it when one exists, so
 * the stored files and reading position apply. A single BooksDownloadTask downloads the book and
 * reports through the listener methods, after which the book is re-read from the database, redrawn
 * and, when requested, opened in BookReadActivity. The activity result always carries the current
 * book, and a tap on the authors or the cycle also finishes with a search request.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * Экран с описанием книги: обложка, название, авторы, цикл и аннотация, кнопки скачивания и
 * чтения. Результат (книга и, по нажатию на автора или цикл, поиск) возвращается в список книг.
 */
public class BookPreviewActivity
    extends TitlebarWallpaperActivity
    implements BooksDownloadTask.IBooksDownloadListener
{
    /**
     * The same key is used for the start extras, the saved state and the result intents.
     */
    private static final String ARG_BOOK_INFO = "book_info";

    /** Книга. */
    protected BookInfo m_bookInfo;

    /** Скачивание книги, null если не идёт. */
    private BooksDownloadTask m_downloadTask = null;
    /** Открыть книгу после скачивания? */
    private boolean m_readAfterDownload = false;

    private ImageView ivCover;
    private TextView tvTitle;
    private TextView tvAuthors;
    private TextView tvCycle;
    private TextView tvDescription;
    private ProgressBar pbDownload;
    private Button btnDownload;
    private Button btnRead;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_book_preview );

        // Saved state wins over the start extras, so a recreated screen keeps the book as last
        // refreshed rather than as first passed in.
        Bundle args = ( savedInstanceState != null ) ? savedInstanceState : getIntent().getExtras();
        BookInfo bookInfo = args.getParcelable( ARG_BOOK_INFO );
        // Сохранённое состояние книги (файлы, позиция) берём из БД.
        BookInfo storedBookInfo = new BookInfoDbHelper().get( bookInfo );
        // Falls back to the passed book when the database has no record of it.
        m_bookInfo = ( storedBookInfo != null ) ? storedBookInfo : bookInfo;

        ivCover = (ImageView)findViewById( R.id.iv_cover );
        tvTitle = (TextView)findViewById( R.id.tv_title );
        tvAuthors = (TextView)findViewById( R.id.tv_authors );
        tvCycle = (TextView)findViewById( R.id.tv_cycle );
        tvDescription = (TextView)findViewById( R.id.tv_preview_description );
        pbDownload = (ProgressBar)findViewById( R.id.pb_preview_download );
        btnDownload = (Button)findViewById( R.id.btn_preview_download );
        btnRead = (Button)findViewById( R.id.btn_preview_read );

        StyleManager styleManager = StyleManager.getInstance( this );
        // Authors and cycle share one font because both act as search links.
        Typeface searchTypeface = styleManager.getTypeface( StyleManager.FONT_ID_PREVIEW_SEARCH );
        tvAuthors.setTypeface( searchTypeface );
        tvCycle.setTypeface( searchTypeface );
        tvDescription.setTypeface( styleManager.getTypeface( StyleManager.FONT_ID_PREVIEW_DESCRIPTION ) );
        tvTitle.setTypeface( styleManager.getTypeface( StyleManager.FONT_ID_BOOK_TITLE ) );
        // Автор и цикл - ссылки на поиск.
        tvAuthors.setPaintFlags( tvAuthors.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        tvCycle.setPaintFlags( tvCycle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

        tvAuthors.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Поиск по авторам ждёт текст в нижнем регистре.
                finishWithSearch( BookInfoSearchTask.SearchType.Author, m_bookInfo.authors.toLowerCase() );
            }
        } );
        tvCycle.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // An empty cycle starts no search, even when the line shows the series in its
                // place.
                if( !TextUtils.isEmpty( m_bookInfo.cycle ) ) {
                    finishWithSearch( BookInfoSearchTask.SearchType.Cycle, m_bookInfo.cycle );
                }
            }
        } );
        btnDownload.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                download( false );
            }
        } );
        btnRead.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // When the files are missing, Read downloads first and opens the book only after
                // the download succeeds.
                if( BookUtils.isBookDownloaded( m_bookInfo ) ) {
                    read();
                } else {
                    download( true );
                }
            }
        } );

        m_tvTitle.setText( m_bookInfo.title );
        showBookInfo();
        // The result is set at once, so leaving with back still returns the book to the list.
        setBookResult();
    }

    @Override
    protected void onDestroy()
    {
        if( m_downloadTask != null ) {
            // Cancelled without interrupting the task's thread; the field is cleared so no task
            // reference outlives the screen.
            m_downloadTask.cancel( false );
            m_downloadTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Saves the current book, possibly refreshed after a download or a read, and onCreate
        // restores it in preference to the start extras.
        outState.putParcelable( ARG_BOOK_INFO, m_bookInfo );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Only returns from the reader are handled; other request codes are ignored.
        if( requestCode == BookReadActivity.REQUEST_CODE ) {
            // Чтение поменяло позицию и признаки книги.
            refreshBookInfo();

            // Экран чтения вышел по ошибке с командой - уходим туда, куда она ведёт.
            if( ( resultCode == Activity.RESULT_OK ) && ( data != null ) && data.hasExtra( MainMenuActivity.INTENT_EXTRA_COMMAND ) ) {
                // COMMAND_PREVIOUS is only the default for a missing extra, which the hasExtra
                // check has already ruled out.
                LibraryApplication.getInstance().startCommandActivity( this, data.getIntExtra( MainMenuActivity.INTENT_EXTRA_COMMAND, LibraryDefines.COMMAND_PREVIOUS ) );
                // The preview closes so the command's screen does not sit on top of it.
                finish();
            }
        }
    }

    /**
     * Показывать ли рекламу при скачивании книги. Приложение переопределяет.
     */
    protected boolean isAdOnDownload()
    {
        // By default every download first shows an ad.
        return true;
    }

    // ================================================================================================================
    // BooksDownloadTask.IBooksDownloadListener
    // ================================================================================================================

    @Override
    public void onBooksDownloadBegin()
    {
        // Shows the progress bar and disables both buttons until the end or cancel callback.
        showDownloading( true );
    }

    /**
     * Per-book progress is not used, since the download holds only this book.
     */
    @Override
    public void onBookDownloaded( int processedCount, BookInfo bookInfo )
    {
    }

    @Override
    public void onBooksDownloadEnd( String error )
    {
        // Cleared before the finishing check so the field never keeps a finished task.
        m_downloadTask = null;
        // A finishing screen skips the UI update and the automatic read.
        if( isFinishing() ) {
            return;
        }
        showDownloading( false );
        refreshBookInfo();

        // An error takes priority over the read request. Otherwise the book opens only if its
        // files are now present, so a download that ends without error but leaves no files opens
        // nothing.
        if( error != null ) {
            Toast.makeText( this, error, Toast.LENGTH_LONG ).show();
        } else if( m_readAfterDownload && BookUtils.isBookDownloaded( m_bookInfo ) ) {
            read();
        }
    }

    @Override
    public void onBooksDownloadCancel( int downloadedCount, String error )
    {
        m_downloadTask = null;
        if( isFinishing() ) {
            return;
        }
        showDownloading( false );
        refreshBookInfo();

        // A cancel always informs the user, with a generic message when the task supplies none.
        Toast.makeText( this, ( error != null ) ? error : getString( R.string.read_preview_download_error ), Toast.LENGTH_LONG ).show();
    }

    // ================================================================================================================
    // Methods
    // ================================================================================================================

    /**
     * Скачать книгу.
     *
     * @param read открыть книгу после скачивания.
     */
    private void download( boolean read )
    {
        // One download at a time: taps are ignored while a task exists, and onBooksDownloadBegin
        // also disables the buttons.
        if( m_downloadTask != null ) {
            return;
        }
        // Kept for onBooksDownloadEnd, which decides whether to open the book.
        m_readAfterDownload = read;

        if( isAdOnDownload() ) {
            // The ad is requested before the task starts.
            LibraryAdManager.getInstance( this ).showNow();
        }

        // The task takes an array, so the single book is wrapped in a one-element BookInfoArray.
        BookInfoArray bookInfos = new BookInfoArray();
        bookInfos.add( m_bookInfo );
        m_downloadTask = new BooksDownloadTask( this );
        m_downloadTask.execute( bookInfos );
    }

    /**
     * Открыть книгу для чтения.
     */
    private void read()
    {
        // The analytics event is sent on every open, whether from the Read button or after a
        // download.
        getFirebaseEventSender().sendEventBookOpen( m_bookInfo );

        Intent intent = BookReadActivity.getStartIntent( this, m_bookInfo, true );
        // Started for a result so onActivityResult can refresh the book and follow any returned
        // command.
        startActivityForResult( intent, BookReadActivity.REQUEST_CODE );
    }

    /**
     * Вернуться в список книг с поиском.
     */
    private void finishWithSearch( BookInfoSearchTask.SearchType searchType, String searchText )
    {
        // The search result still carries the book so the list can update its row as well as run
        // the search.
        Intent data = createBookResult();
        data.putExtra( BooksListActivity.PARAM_SEARCH_TEXT, searchText );
        // The search type is sent as its enum name, so Author becomes the string "Author".
        data.putExtra( BooksListActivity.PARAM_SEARCH_TYPE, searchType.name() );
        setResult( Activity.RESULT_OK, data );
        finish();
    }

    /**
     * Перечитать книгу из БД и показать её.
     */
    private void refreshBookInfo()
    {
        // The in-memory book is kept when the database has no row for it.
        BookInfo bookInfo = new BookInfoDbHelper().get( m_bookInfo );
        if( bookInfo != null ) {
            m_bookInfo = bookInfo;
        }
        showBookInfo();
        // The result is rewritten after every refresh so the list always receives the latest
        // state.
        setBookResult();
    }

    /**
     * Результат для списка: книга, чтобы её строка обновилась.
     */
    private void setBookResult()
    {
        setResult( Activity.RESULT_OK, createBookResult() );
    }

    private Intent createBookResult()
    {
        Intent data = new Intent();
        data.putExtra( ARG_BOOK_INFO, m_bookInfo );
        return data;
    }

    private void showBookInfo()
    {
        BookUtils.loadBookCover( this, m_bookInfo, ivCover, true, false, null );

        tvTitle.setText( m_bookInfo.title );
        tvAuthors.setText( m_bookInfo.authors );
        // An empty authors line is hidden, so it cannot be tapped to start an empty search.
        tvAuthors.setVisibility( TextUtils.isEmpty( m_bookInfo.authors ) ? View.GONE : View.VISIBLE );

        if( !TextUtils.isEmpty( m_bookInfo.cycle ) ) {
            // The number is shown only when it is set and positive. A cycle with number 3 goes
            // through read_preview_cycle_format, while 0 or null shows only the cycle name.
            String cycle = ( ( m_bookInfo.cycleNumber != null ) && ( m_bookInfo.cycleNumber > 0 ) )
                ? getString( R.string.read_preview_cycle_format, m_bookInfo.cycle, m_bookInfo.cycleNumber )
                : m_bookInfo.cycle;
            tvCycle.setText( cycle );
            tvCycle.setVisibility( View.VISIBLE );
        } else if( !TextUtils.isEmpty( m_bookInfo.series ) ) {
            tvCycle.setText( m_bookInfo.series );
            tvCycle.setVisibility( View.VISIBLE );
        } else {
            tvCycle.setVisibility( View.GONE );
        }

        tvDescription.setText( m_bookInfo.description );

        // Download is hidden once the files are present; Read stays visible in both cases and
        // decides for itself whether to download.
        btnDownload.setVisibility( BookUtils.isBookDownloaded( m_bookInfo ) ? View.GONE : View.VISIBLE );
    }

    private void showDownloading( boolean downloading )
    {
        pbDownload.setVisibility( downloading ? View.VISIBLE : View.GONE );
        // Both buttons are disabled during a download so neither starts another action while the
        // task runs.
        btnDownload.setEnabled( !downloading );
        btnRead.setEnabled( !downloading );
    }

    /**
     * Возвращает параметры для запуска новой инстанции.
     *
     * @param bookInfo книга.
     *
     * @return параметры запуска.
     */
    public static Bundle createStartIntentData( BookInfo bookInfo )
    {
        // Used by getStartIntent, and also available to callers that build their own intent.
        Bundle args = new Bundle();
        args.putParcelable( ARG_BOOK_INFO, bookInfo );
        return args;
    }

    /**
     * Возвращает интент для запуска новой инстанции.
     *
     * @param bookInfo книга.
     *
     * @return интент для запуска.
     */
    public static Intent getStartIntent( Context context, BookInfo bookInfo )
    {
        Intent intent = new Intent( context, BookPreviewActivity.class );
        intent.putExtras( createStartIntentData( bookInfo ) );
        return intent;
    }
}
