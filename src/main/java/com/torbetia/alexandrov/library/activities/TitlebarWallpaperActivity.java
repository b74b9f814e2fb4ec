/*
 * Puts a toolbar above each screen's content. After the wallpaper parent sets the layout, the
 * title bar layout is inflated into ll_content, moved to the first position, installed as the
 * support action bar with an empty title, and given a navigation button. Subclasses can change the
 * bar layout through getTitleBarResId and the button through initTitlebarNavigation.
 */
package com.torbetia.alexandrov.library.activities;

import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;

public class TitlebarWallpaperActivity extends WallpaperActivity {
    protected TextView m_tvTitle;

    Toolbar titleBar;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        // The content layout must contain a LinearLayout with id ll_content.
        LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_content);
        // inflate with a root returns the root, so contentLayout is ll_content itself.
        LinearLayout contentLayout = (LinearLayout) getLayoutInflater().inflate(getTitleBarResId(), rootView);
        titleBar = (Toolbar) contentLayout.findViewById(R.id.titlebar);

        View firstChild = contentLayout.getChildAt(0);
        // Inflation appends to the end, so when ll_content already has children the bar is moved
        // to index 0.
        if (firstChild != titleBar) {
            contentLayout.removeView(titleBar);
            contentLayout.addView(titleBar, 0);
        }

        m_tvTitle = (TextView) titleBar.findViewById(R.id.tv_titlebar_title);

        setSupportActionBar(titleBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is blanked because text is shown through m_tvTitle instead.
            actionBar.setTitle("");
        }

        initTitlebarNavigation(titleBar);
    }

    protected void initTitlebarNavigation(Toolbar titleBar) {
        // The default navigation button behaves like the back button.
        titleBar.setNavigationIcon(R.drawable.ic_navigate_before_white_24px);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    protected void setTitlebarTitle(@StringRes int textId) {
        m_tvTitle.setText(textId);
    }

    @LayoutRes
    protected int getTitleBarResId() {
        return R.layout.titlebar;
    }
}
