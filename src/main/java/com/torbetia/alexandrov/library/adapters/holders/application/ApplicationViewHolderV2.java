/*
 * Binds one Application to a list row of fixed height. The constructor forces the row's height,
 * looks up child views that may each be absent, and sets their typefaces; setContent fills them on
 * every bind. The logo found in the layout at construction is kept and reused, both as the Picasso
 * placeholder and as the image for an app without a cover. This way a recycled row never keeps
 * another app's logo.
 */
package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.Application;

/**
 * Row of item_app_v2 with a fixed height: logo (iv_cover), name (tv_title), description
 * (tv_text), the "new" mark (iv_new) for an app neither viewed nor installed and the installed
 * mark (iv_selected).
 */
public class ApplicationViewHolderV2 extends ApplicationViewHolder
{
    private ImageView ivCover;
    private TextView tvTitle;
    private TextView tvText;
    private ImageView ivNew;
    private ImageView ivInstalled;
    /** The layout's own logo, shown while the real one loads or when there is none. */
    private Drawable m_coverPlaceholder = null;

    public ApplicationViewHolderV2(@NonNull View view, int itemHeight)
    {
        super(view);

        // A view inflated without a parent has no layout params, so full-width AbsListView params
        // are made; otherwise only the height is overwritten.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null)
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        else
            params.height = itemHeight;
        view.setLayoutParams(params);

        ivCover = (ImageView) view.findViewById(R.id.iv_cover);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvText = (TextView) view.findViewById(R.id.tv_text);
        ivNew = (ImageView) view.findViewById(R.id.iv_new);
        ivInstalled = (ImageView) view.findViewById(R.id.iv_selected);
        // Read before any bind, so this is the layout's own image and not a loaded logo.
        if(ivCover != null)
            m_coverPlaceholder = ivCover.getDrawable();

        StyleManager styleManager = StyleManager.getInstance(view.getContext());
        if(tvTitle != null)
            tvTitle.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_BOOK_APP_TITLE));
        if(tvText != null)
            tvText.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_FORM_FIELD));
    }

    @Override
    public void setContent(Context context, @NonNull Application application)
    {
        super.setContent(context, application);

        if(tvTitle != null)
            tvTitle.setText(application.name);
        if(ivInstalled != null)
            ivInstalled.setVisibility(application.isInstalled() ? View.VISIBLE : View.GONE);
        if(tvText != null)
            tvText.setText(application.desc);
        if(ivNew != null)
            ivNew.setVisibility(!application.isViewed() && !application.isInstalled() ? View.VISIBLE : View.GONE);

        if(ivCover != null)
        {
            if(!TextUtils.isEmpty(application.cover))
            {
                RequestCreator request = Picasso.with(context).load(application.cover);
                if(m_coverPlaceholder != null)
                    request.placeholder(m_coverPlaceholder);
                request.into(ivCover);
            }
            else
            {
                // Cancelling first stops a pending load for this row's earlier app from later
                // covering the placeholder.
                Picasso.with(context).cancelRequest(ivCover);
                ivCover.setImageDrawable(m_coverPlaceholder);
            }
        }
    }
}
