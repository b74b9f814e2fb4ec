/*
 * Runs the book-reading screen. The book is rebuilt either from saved state (a database lookup
 * plus a text reload) or from the launch intent, and each fresh open records the open time and the
 * last opened book. Reading fragments share one container and a back stack, and touch, key and
 * back events go to the current ReadFragment before the activity. When ads are on, the activity
 * registers with the shared LibraryAdManager in onCreate and unregisters in reverse order in
 * onDestroy, and mutes device sound while an ad is open. Screen orientation follows the reading
 * setting unless it is locked, and exit() hands the caller a command.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbetia.alexandrov.ad.AdManager;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.analytics.acra.AcraReporter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;
import com.torbetia.alexandrov.library.fragments.read.SettingsReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.AudioManager;
import com.torbetia.alexandrov.library.manager.BrightnessManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.DeviceUtils;

import java.util.Calendar;

/**
 * Экран с книгой.
 * 
 */
public class BookReadActivity
    extends BaseActivity
    implements BaseFragment.IFragmentListener, LibrarySettingsManager.ISettingsListener, AdManager.IAdListener
{
    /**
     * The book-info and show-ad keys are used for both the launch extras built by getStartIntent
     * and the saved instance state. The book-view-params and toolbar keys are used only in saved
     * state.
     */
    private static final String ARG_BOOK_INFO = "book_info";
    private static final String ARG_BOOK_VIEW_PARAMS = "book_view_params";
    private static final String ARG_TOOLBAR_VISIBLE = "toolbar_visible";
    private static final String ARG_SHOW_AD = "show_ad";

    /** Книга. */
    public Book m_book = null;
    /** ToolBar'ы (toolbar и statusbar) отображаются? */
    public boolean m_toolbarVisible = false;
    /** Показать рекламу? */
    public boolean m_showAd = true;
    /** Аудиоменеджер. */
    private AudioManager m_audioManager = null;
    /** Менеджер яркости. */
    private BrightnessManager m_brightnessManager;
    /** Блокировка поворота экрана? */
    private boolean m_orientationLocked = false;

    /** Код запроса на получения результата из строки чтения. */
    public static final int REQUEST_CODE = 1;

    /**
     * Restores from saved state first and only falls back to the launch intent when that leaves no
     * book. Orientation is set before the layout is inflated. The database is updated and the
     * first fragment added only on a fresh open, because after recreation the fragment manager
     * brings back its own fragments.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Created before any early return, because onStart and onStop call this manager even when
        // the load below fails and onCreate stops early.
        m_brightnessManager = new BrightnessManager( this );

        LibrarySettingsManager librarySettingsManager = getLibrarySettingsManager();

        // Если восстанавливаем Activity, после его уничтожения.
        if( savedInstanceState != null ) {
            // Восстанавливаем параметры отображения.
            m_toolbarVisible = savedInstanceState.getBoolean( ARG_TOOLBAR_VISIBLE );
            m_showAd = savedInstanceState.getBoolean( ARG_SHOW_AD );

            // Восстанавливаем книгу.
            BookInfo bookInfo = savedInstanceState.getParcelable( ARG_BOOK_INFO );
            BookViewParams viewParams = savedInstanceState.getParcelable( ARG_BOOK_VIEW_PARAMS );
            // Both parcels must be present. If either is missing, m_book stays null and the
            // launch-intent branch below builds the book instead.
            if( ( bookInfo != null ) && ( viewParams != null ) ) {
                BookDbHelper bookDbHelper = new BookDbHelper();
                m_book = bookDbHelper.get( bookInfo, viewParams );
                // A null result from the database lookup also sends control to the launch-intent
                // branch.
                if( m_book != null ) {
                    try {
                        // Загружаем текст.
                        m_book.setText( BookUtils.readBookText( m_book ) );
                    } catch( OutOfMemoryError error ) {
                        // Returns before the layout, orientation, ad setup and settings
                        // subscription. The only way forward is the dialog, and both of its
                        // buttons finish the screen through exit().
                        showLoadErrorDialog();
                        return;
                    }
                }
            }
        }

        // Reads the orientation setting. On restore this reapplies the setting even if the
        // orientation had been locked before recreation, because m_orientationLocked starts out
        // false.
        setOrientation();
        setContentView( R.layout.activity_book_read );

        // Если книга отсутствует (например этот метод выполнен не при восстановлении Activity).
        if( m_book == null ) {
            // The extras come from getStartIntent. In this branch m_showAd comes from the intent,
            // while on restore it came from the saved bundle. The stored record is looked up with
            // the passed info and must exist, since its title is read right after.
            Bundle args = getIntent().getExtras();
            m_showAd = args.getBoolean( ARG_SHOW_AD );
            BookInfo bookInfo = args.getParcelable( ARG_BOOK_INFO );
            BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
            BookInfo storedBookInfo = bookInfoDbHelper.get( bookInfo );
            m_book = new Book( storedBookInfo );

            AcraReporter.logData( AcraReporter.ACRA_LOG_DATA_KEY_BOOK_TITLE, storedBookInfo.title );
        }

        // Если открываем экран не с сохранения.
        if( savedInstanceState == null ) {
            // Обновлям книгу в БД.
            BookInfo bookInfo = m_book.getBookInfo();
            // Stamps the open moment in epoch milliseconds on the stored record and writes it back
            // before the book's id is saved as the last opened book.
            Calendar calendar = Calendar.getInstance();
            bookInfo.opened = calendar.getTimeInMillis();
            BookInfoDbHelper dbHelper = new BookInfoDbHelper();
            dbHelper.set( bookInfo );

            // Сохраняем id последней открытой книги.
            librarySettingsManager.set( "last_opened_book", bookInfo.getId() );

            // Отображаем главное окно чтения книги.
            BookReadFragment fragment = new BookReadFragment();
            // BookReadFragment becomes the first back-stack entry. onPreBackPressed relies on this
            // to tell the reader apart from screens stacked on top of it.
            showFragment( fragment );
        }

        // Если нужно показывать рекламу.
        if( m_showAd ) {
            // Registration order is listener, then active group, then periodical ads. onDestroy
            // undoes these steps in reverse.
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // Устанавливаем слушатель событий рекламы.
            adManager.registerAdListener( this );

            // Добавлем группу, на которой находится активити.
            adManager.pushActiveGroup( LibraryDefines.AD_GROUP_ID_BOOK_READ );

            // Включаем показ обязательной рекламы.
            adManager.startPeriodical( false );
        }

        // Подписываемся на изменение настроект.
        librarySettingsManager.registerSettingsListener( this );
    }

    /**
     * Uses the same m_showAd value that onCreate used, so only the ad steps that were performed
     * are undone.
     */
    @Override
    protected void onDestroy()
    {
        LibrarySettingsManager librarySettingsManager = getLibrarySettingsManager();

        // Отписываемся от прилёта событий настроек.
        librarySettingsManager.unregisterSettingsListener( this );

        // Если нужно показать рекламу.
        if( m_showAd ) {
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // Останавливаем показ обязательной рекламы.
            adManager.stopPeriodical();

            // Удаляем группу.
            adManager.popActiveGroup( LibraryDefines.AD_GROUP_ID_BOOK_READ );

            // Удаляем слушатель событий рекламы.
            adManager.unregisterAdListener( this );
        }

        super.onDestroy();
    }

    /**
     * Brightness control is active only between onStart and onStop. If an ad is already open when
     * the screen becomes visible again, sound is muted here, because onAdOpened will not fire
     * again for that ad.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Подключаем упралвение яркости экрана.
        m_brightnessManager.setControl( true );

        if( m_showAd ) {
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // если реклама открыта, отключаем все звуки на девайсе.
            if( adManager.isAdOpened() ) {
                m_audioManager = new AudioManager( this );
                m_audioManager.silence( true );
            }
        }
    }

    /**
     * Sound is restored here only if the ad is still open. If the ad was closed while the screen
     * was visible, onAdClosed has already restored it and cleared m_audioManager.
     */
    @Override
    protected void onStop()
    {
        if( m_showAd ) {
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // Если реклама открыта, включаем все звуки обратно на девайсе.
            if( adManager.isAdOpened() ) {
                if( m_audioManager != null ) {
                    m_audioManager.silence( false );
                    m_audioManager = null;
                }
            }
        }

        // Отключаем упралвение яркости экрана.
        m_brightnessManager.setControl( false );

        super.onStop();
    }

    /**
     * The keep-screen-on setting is re-read on every resume, so a changed setting takes effect on
     * the next return. onPause clears the flag, so it holds only while the screen is in the
     * foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Настраиваем постоянное включение экрана.
        Window window = getWindow();
        if( (Boolean)getLibrarySettingsManager().get( LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON ) ) {
            window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        } else {
            window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }

        // Если нужно показывать рекламу.
        if( m_showAd ) {
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // Показываем обязательную рекламу.
            adManager.showPeriodical();

            // Выполняем резьюм объекта рекламы.
            adManager.resume();
        }
    }

    /**
     * Ads are paused and the keep-screen-on flag is cleared on every pause. The decor view's
     * system UI visibility listener is also dropped here.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Если нужно показывать рекламу.
        if( m_showAd ) {
            LibraryAdManager adManager = LibraryAdManager.getInstance( this );

            // Выполняем паузу объекта рекламы.
            adManager.pause();
        }

        // Убираем признак постоянного включения экрана.
        Window window = getWindow();
        window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // Очищаем слушатель событий ui.
        View view = window.getDecorView();
        view.setOnSystemUiVisibilityChangeListener( null );
    }

    /**
     * The current reading fragment sees each touch first. When it returns true, the activity's own
     * dispatch, and therefore the views, never receive the event.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        // Пытаемся передать нажатие фрагменту.
        ReadFragment fragment = getReadFragment();
        if( ( fragment != null ) && ( fragment.dispatchTouchEvent( ev ) ) ) {
            return true;
        }

        // Обрабатываем нажатие Activity.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Key events follow the same order as touches: fragment first, then the activity only if the
     * fragment declines.
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // Пытаемся передать нажатие фрагменту.
        ReadFragment fragment = getReadFragment();
        if( ( fragment != null ) && ( fragment.dispatchKeyEvent( event ) ) ) {
            return true;
        }

        // Обрабатываем нажатие Activity.
        return super.dispatchKeyEvent( event );
    }

    /**
     * The fragment's own handling comes first, then the back stack. With the reader plus settings
     * there are two entries, so settings is popped. With the reader alone there is one entry, so
     * the base class decides.
     */
    @Override
    protected boolean onPreBackPressed()
    {
        // Если фрагмент обработал событие нажатия кнопки назад.
        ReadFragment fragment = getReadFragment();
        if( ( fragment != null ) && ( fragment.onBackPressed() ) ) {
            return true;
        }

        // В зависимости от позиции в стеке, возвращаем либо предудущий фрагмент, либо передаём обработку Activity.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if( fragmentManager.getBackStackEntryCount() > 1 ) {
            fragmentManager.popBackStack();
            return true;
        } else {
            return super.onPreBackPressed();
        }
    }

    /**
     * Both the book info and the view params are saved, because onCreate restores the book only
     * when both are present. m_book must be non-null at this point.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Сохраняем книгу.
        outState.putParcelable( ARG_BOOK_INFO, m_book.getBookInfo() );
        outState.putParcelable( ARG_BOOK_VIEW_PARAMS, m_book.getBookViewParams() );
        // Сохраняем параметры отображения.
        outState.putBoolean( ARG_TOOLBAR_VISIBLE, m_toolbarVisible );
        outState.putBoolean( ARG_SHOW_AD, m_showAd );
    }

    /**
     * A changed orientation setting is applied immediately unless the orientation is locked. In
     * that case it is applied when lockOrientation(false) calls setOrientation.
     */
    @Override
    public void onSettingChanged( String key )
    {
        // Если меняется ориентация для чтения.
        if( LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION.equals( key ) && !m_orientationLocked ) {
            setOrientation();
        }
    }

    @Override
    public void onFragmentCreated( BaseFragment fragment )
    {
    }

    /**
     * A new AudioManager is created on each open and kept so onAdClosed or onStop can unmute. The
     * event is tagged with the "read" screen name.
     */
    @Override
    public void onAdOpened( String token )
    {
        // Включаем на девайсе режим тишины всех звуков.
        m_audioManager = new AudioManager( this );
        m_audioManager.silence( true );

        // Отправляем соответствующий лог.
        getFirebaseEventSender().sendEventAd( token, "read" );
    }

    /**
     * The null check makes a second close, or a close after onStop already unmuted, do nothing.
     */
    @Override
    public void onAdClosed( String token )
    {
        // Выключаем на девайсе режим тишины всех звуков.
        if( m_audioManager != null ) {
            m_audioManager.silence( false );
            m_audioManager = null;
        }
    }

    @Override
    public void onAdFinished( String token )
    {
    }

    /**
     * Отобразить диалоговое окно для оправки об ошибке отправить лог.
     */
    public void showLoadErrorDialog()
    {
        // The dialog cannot be dismissed with back or an outside tap, so the user must pick a
        // button. Both buttons end in exit().
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setCancelable( false )
            .setMessage( R.string.read_book_load_error )
            .setPositiveButton( R.string.button_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int id )
                {
                    // Определеяем адрес получателя.
                    String[] recipients = getString( R.string.email_log ).split( "," );

                    // Создаём и отправлем новое сообщене.
                    String subject = getString( R.string.email_subject_out_of_memory );
                    // The recipient list is one comma-separated string resource. The body carries
                    // device and app details plus the book title.
                    String text = getLoadErrorEmailText();
                    ContactUtils.sendEmail( BookReadActivity.this, recipients, subject, text );

                    // Выходим как можно скорее.
                    exit();
                }
            } )
            .setNegativeButton( R.string.button_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int id )
                {
                    // Выходим как можно скорее.
                    exit();
                }
            } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Получить основное тело письма об ошибке при загрузки книги.
     * 
     * @return тело письма.
     */
    private String getLoadErrorEmailText()
    {
        // Builds one "label: value" line per item, each ending with a newline. It needs m_book to
        // be set, which is true on the out-of-memory path because the book was loaded before its
        // text failed.
        LibraryApplication application = LibraryApplication.getInstance();

        String text = "";
        text += "Производитель: " + DeviceUtils.getDeviceManufacturer() + "\n";
        text += "Модель: " + DeviceUtils.getDeviceModel() + "\n";
        text += "Размер RAM: " + DeviceUtils.getDeviceMemorySize( this ) + "\n";
        text += "Версия ОС: " + DeviceUtils.getOsVersion() + "\n";
        text += "Приложение: " + application.getAppPackageName() + "\n";
        text += "Версия приложения: " + application.getAppVersionName() + "\n";
        text += "Книга: \"" + m_book.getBookInfo().title + "\"\n";
        return text;
    }

    /**
     * Выходим как можно скорее.
     */
    public void exit()
    {
        // Проверяем, нужно ли возвращаться на книжную полку.
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // Tells the caller which screen to open next. When the start-bookshelf setting is true,
        // the result carries COMMAND_BOOKSHELF, otherwise COMMAND_LIBRARY, always with RESULT_OK.
        boolean startBookshelf = settingsManager.get( LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF );

        Intent returnIntent = new Intent();
        returnIntent.putExtra( MainMenuActivity.INTENT_EXTRA_COMMAND, startBookshelf ? LibraryDefines.COMMAND_BOOKSHELF : LibraryDefines.COMMAND_LIBRARY );
        setResult( Activity.RESULT_OK, returnIntent );
        finish();
    }

    /**
     * Возвращает объект, управляющий яркостью экрана.
     * 
     * @return управляющий объект.
     */
    public BrightnessManager getBrightnessManager()
    {
        return m_brightnessManager;
    }

    /**
     * Показать настройки.
     */
    public void showSettings()
    {
        SettingsReadFragment fragment = new SettingsReadFragment();
        showFragment( fragment );
    }

    /**
     * Показать просмотртр обучения.
     */
    public void showTutorial()
    {
        TutorialReadFragment fragment = new TutorialReadFragment();
        showFragment( fragment );
    }

    /**
     * Отображает фрагмент.
     *
     * @param fragment фрагмент.
     */
    private void showFragment( ReadFragment fragment )
    {
        // Does nothing while finishing. Each fragment replaces the one in rl_fragment and is added
        // to the back stack. An IllegalStateException from the transaction is swallowed, in which
        // case the fragment is simply not shown.
        if( !isFinishing() ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                    .replace( R.id.rl_fragment, fragment );
                fragmentTransaction.addToBackStack( null );
                fragmentTransaction.commit();
            } catch( IllegalStateException ignore ) {
            }
        }
    }

    /**
     * Возвращает фрагмент отображения книги.
     *
     * @return фрагмент отображения книги.
     */
    public ReadFragment getReadFragment()
    {
        // Returns null when the container is empty. The cast assumes the container only ever holds
        // ReadFragment subclasses, which holds for every fragment passed to showFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (ReadFragment)fragmentManager.findFragmentById( R.id.rl_fragment );
    }

    /**
     * Блокирует/разблокирует ориентацию экрана.
     */
    public void lockOrientation( boolean locked )
    {
        // Locking freezes whatever orientation the screen shows now. Unlocking reapplies the
        // user's setting instead of the orientation that was frozen.
        m_orientationLocked = locked;

        if( m_orientationLocked ) {
            setRequestedOrientation( getOrientation() );
        } else {
            setOrientation();
        }
    }

    /**
     * Устанавливает необходимую ориентацию на экране.
     */
    private void setOrientation()
    {
        // Устанавливаем жесткую ориентацию экрана, если это задано в настройках.
        int bookOrientation =
            getLibrarySettingsManager().get( LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION );

        // The setting is compared with integer resources. Any value other than the portrait or
        // landscape resource falls through to SCREEN_ORIENTATION_USER.
        if( bookOrientation == getResources().getInteger( R.integer.orientation_portrait ) ) {
            // Книжная.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else if( bookOrientation == getResources().getInteger( R.integer.orientation_landscape ) ) {
            // Альбомная.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        } else {
            // Автоматическая.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
        }
    }

    /**
     * Возвращает текущую ориентацию в формате ActivityInfo.SCREEN_ORIENTATION_*
     *
     * @return константа ориентации.
     */
    @SuppressWarnings("deprecation")
    private int getOrientation()
    {
        // Finds the device's natural orientation from its size and rotation, then maps the
        // rotation to a fixed constant. A phone at ROTATION_90 measuring 1920×1080 (wider than
        // tall) takes the first branch and gets LANDSCAPE. A device that is naturally landscape,
        // at ROTATION_90 and taller than wide, takes the second branch and gets PORTRAIT.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( dm );
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if( ( ( rotation == Surface.ROTATION_0 ) || ( rotation == Surface.ROTATION_180 ) ) && ( height > width ) ||
            ( ( rotation == Surface.ROTATION_90 ) || ( rotation == Surface.ROTATION_270 ) ) && ( width > height ) ) {
            switch( rotation ) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            switch( rotation ) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Возвращает параметры (аргументы) для запуска новой инстанции.
     *
     * @param bookInfo информация о запускаемой книге.
     * @param showAd признак отображения рекламы.
     *
     * @return параметры (интент) для запуска новой инстанции.
     */
    public static Intent getStartIntent( Context context, BookInfo bookInfo, boolean showAd )
    {
        // Only the book info and the ad flag are passed. onCreate uses the book info as the key
        // for its database lookup, and the toolbar state starts false on a fresh open.
        Bundle args = new Bundle();
        args.putParcelable( ARG_BOOK_INFO, bookInfo );
        args.putBoolean( ARG_SHOW_AD, showAd );
        Intent intent = new Intent( context, BookReadActivity.class );
        intent.putExtras( args );
        return intent;
    }
}
