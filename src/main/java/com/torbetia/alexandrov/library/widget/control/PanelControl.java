/*
 * A collapsible container. Its fixed layout holds ll_panel, into which a second layout named by
 * panelLayoutId is inflated. Clicking toggles the panel's visibility and the arrow image. refresh
 * refreshes each direct Control child of the panel before the panel itself. update then passes the
 * panel's fore color to those children, so nested controls follow the container's color.
 */
package com.torbetia.alexandrov.library.widget.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbetia.alexandrov.library.R;

public class PanelControl extends SingleControl {
    /**
     * Parent of the nested controls. Its visibility is the open or closed state.
     */
    LinearLayout llPanel;

    public PanelControl(Context context) {
        super(context);
    }

    public PanelControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanelControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        llPanel = (LinearLayout) findViewById(R.id.ll_panel);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PanelControl, 0, 0);
            int layoutId = ta.getResourceId(R.styleable.PanelControl_panelLayoutId, 0);
            ta.recycle();

            // Inflated into llPanel rather than into this view, so the nested views are shown and
            // hidden together.
            inflate(context, layoutId, llPanel);
        }
    }

    @Override
    public void refresh() {
        // Children refresh first. The panel's own update, reached through super.refresh, then
        // overwrites their colors with m_foreColor.
        enumerateControls(new IControlEnumerator() {
            @Override
            public void enumerate(Control control) {
                control.refresh();
            }
        });

        super.refresh();
    }

    @Override
    protected void update() {
        super.update();

        enumerateControls(new IControlEnumerator() {
            @Override
            public void enumerate(Control control) {
                control.setForeColor(m_foreColor);
            }
        });
    }

    @Override
    protected View inflateView(Context context, @Nullable AttributeSet attrs) {
        // The fixed layout must contain tv_text and ll_panel.
        return inflate(context, R.layout.control_panel, this);
    }

    @Override
    protected void onClick() {
        if (isCollapsed()) {
            expand();
        } else {
            collapse();
        }
    }

    /**
     * INVISIBLE and GONE both count as collapsed.
     */
    private boolean isCollapsed() {
        return llPanel.getVisibility() != VISIBLE;
    }

    private void expand() {
        llPanel.setVisibility(VISIBLE);
        setImage(R.drawable.ic_keyboard_arrow_down_white_36dp);
    }

    private void collapse() {
        llPanel.setVisibility(GONE);
        setImage(R.drawable.ic_keyboard_arrow_right_white_36dp);
    }

    interface IControlEnumerator {
        void enumerate(Control control);
    }

    /**
     * Visits only direct children of llPanel that are Controls. Deeper controls and other views
     * are skipped.
     */
    protected void enumerateControls(IControlEnumerator enumerator) {
        int count = llPanel.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = llPanel.getChildAt(i);
            if (view instanceof Control) {
                enumerator.enumerate((Control)view);
            }
        }
    }
}
