/*
 * Base for book-list screens that show several list fragments as swipeable tabs. The constructor
 * sizes the pager adapter and creates one book array per tab, with the option of one array shared
 * by all tabs. onCreate links the tab strip and the pager in both directions and asks the subclass
 * for its fragment types before attaching the adapter. updateFragmentBookLists fills only the
 * first array from m_bookInfos, following the hide-read-books setting, and getFragmentBookList
 * gives each page the array at its position.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.TabBooksListPagerAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

public abstract class TabBooksListActivity extends BooksListActivity {
    protected TabLayout m_tabLayout;
    protected ViewPager m_viewPager;
    protected TabBooksListPagerAdapter m_pagerAdapter;

    protected BookInfoArray m_arrayBookInfos[];

    /**
     * With oneList true, a single array is shared by every slot. With countTabs 3, one array is
     * referenced three times, so changes to index 0 show on every tab. Otherwise each tab gets its
     * own empty array.
     */
    protected TabBooksListActivity(int countTabs, boolean oneList) {
        super();

        m_pagerAdapter = new TabBooksListPagerAdapter(getSupportFragmentManager(), countTabs);
        m_arrayBookInfos = new BookInfoArray[countTabs];

        if (oneList) {
            BookInfoArray arrayBookInfos = new BookInfoArray();

            for (int iTab = 0; iTab < countTabs; iTab++)
                m_arrayBookInfos[iTab] = arrayBookInfos;
        } else {
            for (int iTab = 0; iTab < countTabs; iTab++)
                m_arrayBookInfos[iTab] = new BookInfoArray();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab selection moves the pager, and the page-change listener added below moves the tab
        // strip, so the two stay in step whichever one the user touches.
        m_tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                m_viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Fragment types are set before the adapter is attached to the pager.
        setFragmentTypes();

        m_viewPager = (ViewPager) findViewById(getFragmentContainerResId());
        m_viewPager.setAdapter(m_pagerAdapter);
        m_viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayout));
        // Keeps every page other than the visible one alive. For example, with 3 tabs the limit is
        // 2, so no tab's fragment is torn down while swiping.
        m_viewPager.setOffscreenPageLimit(m_arrayBookInfos.length - 1);
    }

    protected abstract void setFragmentTypes();

    @Override
    protected void setBookList(BookInfoArray bookInfos) {
        // Empties the first tab's array before the parent takes the new list, so books from the
        // previous list are not carried over.
        m_arrayBookInfos[0].clear();
        super.setBookList(bookInfos);
    }

    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfo) {
        boolean bHideReadBooks = getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS);

        boolean bChanged = false;

        BookInfoArray bookInfos = m_arrayBookInfos[0];

        // Hidden books are removed and count as a change only if they were present. Missing
        // visible books are appended at the end and count as a change. A book already present that
        // is the one passed in is replaced in place without counting as a change.
        for (BookInfo bi : m_bookInfos) {
            // A book counts as read when it is marked read or BookUtils reports it as currently
            // being read.
            if (bHideReadBooks && (bi.isRead() || BookUtils.isBookReading(bi))) {
                if (bookInfos.remove(bi)) {
                    bChanged = true;
                }
            } else if (!bookInfos.contains(bi)) {
                bookInfos.add(bi);
                bChanged = true;
            } else if (bi == bookInfo) {
                // indexOf finds the entry by equals, and set puts the passed instance at that same
                // position, so the list order is kept.
                bookInfos.set(bookInfos.indexOf(bi), bi);
            }
        }

        return bChanged;
    }

    @Override
    protected BookInfoArray getFragmentBookList(int nPagePosition) {
        // nPagePosition must be below countTabs, since the array was sized to the tab count.
        return m_arrayBookInfos[nPagePosition];
    }

    @Override
    protected void showListFragment(ListFragment.FragmentType type) {
        int position = m_pagerAdapter.getFragmentPosition(type);
        m_viewPager.setCurrentItem(position);
    }

    @Override
    protected ListFragment getListFragment() {
        ListFragment bookFragment = null;

        try {
            // Any failure during lookup is logged and turned into a null return.
            bookFragment = m_pagerAdapter.getFragment(m_viewPager.getCurrentItem());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bookFragment;
    }

    @Override
    protected void enumerateFragments(BooksListActivity.IFragmentEnumerator fragmentEnumerator) {
        // Positions where the adapter returns no fragment are skipped, so the enumerator only
        // receives non-null fragments.
        for (int iFragment = 0; iFragment < m_pagerAdapter.getCount(); iFragment++) {
            ListFragment fragment = m_pagerAdapter.getFragment(iFragment);
            if (fragment == null) {
                continue;
            }

            fragmentEnumerator.enumerate(fragment);
        }
    }
}
