/*
 * A grid-style book cell with a halo for gold books, a number in the cycle, a menu button, a read
 * badge and a progress bar. setCover shows a placeholder, then repaints the loaded cover clipped
 * to the shape of the item background drawable. setFlags picks between the progress bar and the
 * read badge from the MarkRead flag, the read state and the download state. setProgress feeds the
 * page fraction to ProgressView. refreshBook also redraws the cover, because marking it as read
 * depends on refreshed flags.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widget.ProgressView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class BookViewHolderV1 extends BookViewHolder {
    protected View vHalo;
    protected TextView tvNumberInCycle;
    protected ProgressView vProgress;
    protected ImageView ivRead;
    protected ImageView ivMenu;


    public BookViewHolderV1(View view, BookListAdapter adapter) {
        super(view, adapter);
        vHalo = view.findViewById(R.id.v_halo);
        tvNumberInCycle = (TextView)view.findViewById(R.id.tv_number_in_cycle);
        vProgress = (ProgressView)view.findViewById(R.id.v_progress);
        ivRead = (ImageView)view.findViewById(R.id.iv_read);
        ivMenu = (ImageView)view.findViewById(R.id.iv_menu);

        // The menu icon itself is passed as the view, and the listener receives it as the anchor
        // for the menu it opens.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_listener != null)
                    m_listener.onBookMenuOpen(ivMenu, BookViewHolderV1.this);
            }
        });
    }

    @Override
    public void refreshBook(BookInfo bookInfo) {
        super.refreshBook(bookInfo);
        // The cover is rebuilt because the read marker may change with the refreshed flags. The
        // context is borrowed from a child view because refreshBook receives none.
        setCover(ivRead.getContext());
    }

    @Override
    public void setContent(Context context, BookInfo bookInfo, int width) {
        super.setContent(context, bookInfo, width);
        // The number is always set, while its visibility is decided by the ShowCycleNumber flag in
        // setFlags.
        tvNumberInCycle.setText(String.valueOf(m_bookInfo.cycleNumber));
        if(tvAuthors != null)
            tvAuthors.setText(m_bookInfo.authors);

        if(tvCycle != null){
            // The cycle name wins, and the series is used only when the cycle is empty. cycle must
            // not be null, because isEmpty is called on it.
            if(!m_bookInfo.cycle.isEmpty()){
                tvCycle.setText(m_bookInfo.cycle);
            }else{
                tvCycle.setText(m_bookInfo.series);
            }
        }
    }

    @Override
    protected void push(Context context) {

    }

    @Override
    protected void setCover(final Context context) {
        // The placeholder is set first so a recycled cell does not show the previous book's cover
        // while the new one loads.
        ivCover.setImageResource(R.drawable.item_v1_image_background);
        boolean markRead = false;
        // Downloaded books are marked as soon as MarkRead is set, while others are marked only if
        // they are also read.
        if(BookUtils.isBookDownloaded(m_bookInfo)){
            markRead = m_bookViewflags.is(BookViewFlags.F.MarkRead);
        }else{
            markRead = (m_bookViewflags.is(BookViewFlags.F.MarkRead) && m_bookInfo.isRead());
        }

        BookUtils.loadBookCover(context, m_bookInfo, ivCover, true, markRead, new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try{
                    // A new bitmap of the same size and config is drawn over the background
                    // drawable. SRC_IN then keeps the cover only where the drawable already has
                    // pixels, giving the cover the drawable's shape and alpha.
                    final Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(mutableBitmap);
                    final Paint paint = new Paint();
                    Drawable drawable = context.getResources().getDrawable(R.drawable.item_v1_image_background);
                    drawable.setBounds(0,0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bitmap, 0 , 0, paint);
                    bitmap = mutableBitmap;
                }catch (OutOfMemoryError e){
                }
                ivCover.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        });
    }

    @Override
    protected void setFlags() {
        // INVISIBLE keeps each element's layout space, so the cell size does not change between
        // books.
        vHalo.setVisibility(m_bookInfo.isGold() ? View.VISIBLE : View.INVISIBLE);
        ivNew.setVisibility(m_bookViewflags.is(BookViewFlags.F.New) ? View.VISIBLE : View.INVISIBLE);
        tvNumberInCycle.setVisibility(m_bookViewflags.is(BookViewFlags.F.ShowCycleNumber) ? View.VISIBLE : View.INVISIBLE);

        if(m_bookViewflags.is(BookViewFlags.F.ShowMenu)) {
            ivMenu.setVisibility(View.VISIBLE);
        } else {
            ivMenu.setVisibility(View.INVISIBLE);
        }

        // MarkRead with a read book shows the badge and hides progress. MarkRead with an unread
        // book shows progress only if it is downloaded. Without MarkRead, both are hidden.
        if(m_bookViewflags.is(BookViewFlags.F.MarkRead)){
            if(m_bookInfo.isRead()){
                vProgress.setVisibility(View.INVISIBLE);
                ivRead.setVisibility(View.VISIBLE);
            }else{
                vProgress.setVisibility(BookUtils.isBookDownloaded(m_bookInfo) ? View.VISIBLE : View.INVISIBLE);
                ivRead.setVisibility(View.INVISIBLE);
            }
        }else{
            vProgress.setVisibility(View.INVISIBLE);
            ivRead.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void setProgress(Book book) {
        super.setProgress(book);
        float value = 0;
        if(book != null)
            value = (float)(book.getPageNumber(book.getStartOffset()) + 1) / book.getPagesCount();
        vProgress.setValue(value);
    }
}
