package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.fragments.bookmark.BookmarkListFragment;
import com.torbetia.alexandrov.library.fragments.bookmark.BookmarksFragment;
import com.torbetia.alexandrov.library.fragments.bookmark.EditBookmarkListFragment;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;

import java.util.List;

/**
 * Экран со списом закладок.
 */
public class BookmarksListActivity extends SidePanelTitlebarWallpaperActivity
{
    /** Список закладок. */
    public BookmarkArray m_bookmarks;

    /** Элементы глобального интерфейса. */
    private ImageView ivEditEnter;
    private TextView tvEditCancel;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.content_bookmarks_list );

        // Устанавливаем заголовок.
        setTitlebarTitle( R.string.title_bookmarks );

        // Настраиваем кнопку редактирования списка.
        ivEditEnter = (ImageView)findViewById( R.id.iv_edit_enter );
        ivEditEnter.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                enterEditMode();
            }
        } );

        // Настраиваем кнопку выхода из редактирования списка.
        tvEditCancel = (TextView)findViewById( R.id.tv_edit_cancel );
        tvEditCancel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                exitEditMode();
            }
        } );

        // Получаем список закладок.
        BookmarkDbHelper bookmarkDbHelper = new BookmarkDbHelper();
        m_bookmarks = bookmarkDbHelper.getAll();

        // Отображаем список закладок; a recreated screen gets its fragments back from its state.
        if( savedInstanceState == null ) {
            BookmarkListFragment fragment = new BookmarkListFragment();
            showFragment( fragment );
        }
    }

    @Override
    protected boolean onPreBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // More than one entry means the edit fragment sits on top of the list, so back leaves edit
        // mode and restores the title bar buttons instead of closing.
        if( fragmentManager.getBackStackEntryCount() > 1 ) {
            exitEditMode();
            return true;
        } else {
            // Pops the list fragment before closing so the container is empty when the activity
            // finishes; an open side panel closes first and keeps the list.
            boolean backHandled = super.onPreBackPressed();
            if( !backHandled ) {
                fragmentManager.popBackStack();
            }
            return backHandled;
        }
    }

    @Override
    protected @LayoutRes int getTitleBarResId()
    {
        return R.layout.titlebar_bookmark_list;
    }

    /**
     * Удалить отмеченные закладки.
     */
    public void deleteBookmarks()
    {
        BookmarkDbHelper bookmarkDbHelper = new BookmarkDbHelper();
        for( int i = 0; i < m_bookmarks.size(); i++ ) {
            Bookmark bookmark = m_bookmarks.get( i );
            if( bookmark.isChecked() ) {
                bookmarkDbHelper.delete( bookmark );
                // After removing an item the index is stepped back so the element shifted into
                // this slot is also checked.
                m_bookmarks.remove( i );
                i--;
            }
        }

        // Refreshes every bookmark fragment still attached, including the list under the edit
        // fragment, so both show the shortened list.
        enumerateFragments( new IFragmentEnumerator()
        {
            @Override
            public void enumerate( BookmarksFragment fragment )
            {
                fragment.update();
            }
        } );
    }

    /**
     * Входим в режим редактирования списка закладок.
     */
    private void enterEditMode()
    {
        // Скрываем кнопку.
        ivEditEnter.setVisibility( View.INVISIBLE );
        // Показываем кнопку.
        tvEditCancel.setVisibility( View.VISIBLE );
        // Отображаем фрагмент редактирования списка закладк.
        EditBookmarkListFragment fragment = new EditBookmarkListFragment();
        showFragment( fragment );
    }

    /**
     * Выходим из режим редактирования списка закладок.
     */
    public void exitEditMode()
    {
        // Отображаем кнопку.
        ivEditEnter.setVisibility( View.VISIBLE );
        // Скрываем кнопку.
        tvEditCancel.setVisibility( View.INVISIBLE );
        // Возвращаемся назад.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Assumes the edit fragment is on top; called with only the list on the stack it would pop
        // the list itself.
        fragmentManager.popBackStack();
    }

    /**
     * Отображает фрагмент.
     *
     * @param fragment фрагмент.
     */
    private void showFragment( BookmarksFragment fragment )
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace( R.id.rl_fragment, fragment );
            fragmentTransaction.addToBackStack( null );
            fragmentTransaction.commit();
        } catch( IllegalStateException ignore ) {
        }
    }

    /**
     * Интерфейс перебора фрагментов в Activity.
     */
    interface IFragmentEnumerator
    {
        /**
         * Получить следующий фрагмент.
         *
         * @param fragment фрагмент.
         */
        void enumerate( BookmarksFragment fragment );
    }

    /**
     * Выполнить перебор фрагментов.
     *
     * @param enumerator перебиратель фрагментов.
     */
    protected void enumerateFragments( IFragmentEnumerator enumerator )
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // getFragments may include entries that are not bookmark fragments; only BookmarksFragment
        // instances are passed to the enumerator.
        for( Fragment fragment : fragments ) {
            if( fragment instanceof BookmarksFragment ) {
                BookmarksFragment bookmarksFragment = (BookmarksFragment)fragment;
                enumerator.enumerate( bookmarksFragment );
            }
        }
    }
}
