/*
 * Shows one row of book cells: the item view itself is a horizontal RecyclerView fed by a
 * BookListAdapter. The constructor picks a cell width that fits colsCount cells into totalWidth.
 * It splits the leftover width into equal left and right margins per cell and adds a fixed bottom
 * gap under each cell through an item decoration. setContent and refreshBook pass straight through
 * to the adapter.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookRowViewHolderV1 extends LibraryViewHolder {
    public BookListAdapter m_adapter;
    private int m_colHalfSpacing;
    private int m_rowSpacing;

    public BookRowViewHolderV1(View itemView, ListFragment listFragment, ListFragment.IBookListListener bookListListener, int totalWidth, int colsCount) {
        super(itemView);

        Context context = listFragment.getContext();


        int bookWidth = calculateItemWidth(context, totalWidth, colsCount);
        // colsCount must be positive because it divides here. For example, totalWidth 1000,
        // colsCount 3 and bookWidth 300 leave 100; 100 / 3 = 33 and 33 / 2 = 16, so each cell gets
        // 16 on each side. That uses 96 pixels, and integer division leaves 4 unused.
        m_colHalfSpacing = (totalWidth - bookWidth * colsCount) / colsCount/ 2;
        m_rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.listDividerBookRowsInList);

        // The item view passed in must itself be a RecyclerView, or this cast throws.
        RecyclerView recyclerView = (RecyclerView) itemView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The same offsets apply to every cell, so the first and last cells also get half a gap at
        // the row edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = m_colHalfSpacing;
                outRect.right = m_colHalfSpacing;
                outRect.bottom = m_rowSpacing;
            }
        });
        // The computed width goes to the adapter so each cell can be sized to it. A positive width
        // makes BookViewHolder.setContent override the cell's layout width.
        m_adapter = new BookListAdapter(listFragment, bookListListener, bookWidth);
        recyclerView.setAdapter(m_adapter);
    }

    public void refreshBook(BookInfo bookInfo){
        m_adapter.refreshBook(bookInfo);
    }

    public void setContent(BookInfoArray bookInfos){
        m_adapter.setBooks(bookInfos);
    }

    /**
     * Uses the preferred itemBookWidth when colsCount of them fit. Otherwise it gives each column
     * an equal share minus the minimum divider. For example, with a preferred width of 300, 4
     * columns and totalWidth 1000: 1200 is more than 1000, so the width becomes 250 minus that
     * divider.
     */
    private int calculateItemWidth(Context context, int totalWidth, int colsCount){
        int bookWidth = context.getResources().getDimensionPixelSize(R.dimen.itemBookWidth);
        if(bookWidth * colsCount > totalWidth){
            bookWidth = totalWidth / colsCount - context.getResources().getDimensionPixelSize(R.dimen.listDividerBooksInRowMin);
        }
        return bookWidth;
    }
}
