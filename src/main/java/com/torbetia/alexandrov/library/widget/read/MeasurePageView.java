/*
 * Measures the text area of a page once its layout has settled. applySettings records the font
 * name and size. Every layout change of the text view captures a ViewParams snapshot and restarts
 * a one-second timer. When the timer fires, the snapshot is posted to the UI thread and handed to
 * the listener. After that the layout listener is removed, so a later layout change starts
 * nothing. cancel() drops a pending report without removing the listener.
 */
package com.torbetia.alexandrov.library.widget.read;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torbetia.alexandrov.library.model.ViewParams;

import java.util.Timer;
import java.util.TimerTask;

public class MeasurePageView extends PageView {
    private String m_fontName = null;
    private float m_fontSize = 0;
    private Timer m_timer = null;
    /**
     * This field has no initializer on purpose. initViews assigns it while the superclass
     * constructor runs, and an initializer here would run afterwards and overwrite it, so
     * removeOnLayoutChangeListener would no longer get the registered instance.
     */
    private View.OnLayoutChangeListener m_layoutChangeListener;
    private IPageListener m_pageListener = null;

    public MeasurePageView(Context context) {
        super(context);
    }

    public MeasurePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasurePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MeasurePageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void applySettings(Context context, String fontName, float fontSize, TextAlignment textAlignment) {
        super.applySettings(context, fontName, fontSize, textAlignment);

        m_fontName = fontName;
        m_fontSize = fontSize;
    }

    @Override
    protected void initViews(Context context, AttributeSet attrs) {
        super.initViews(context, attrs);

        m_timer = null;

        m_layoutChangeListener = new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The snapshot is taken at this layout pass, not when the timer fires, so the
                // values from the last layout change before one quiet second are the ones
                // reported.
                final ViewParams viewParams = getViewParams();

                // Cancelling the earlier timer debounces the changes. Three layout changes 200 ms
                // apart give a single report, one second after the third change.
                if(m_timer != null) {
                    m_timer.cancel();
                }
                m_timer = new Timer();
                m_timer.schedule(new TimerTask(){
                    @Override
                    public void run()
                    {
                        // Fires on the timer's thread and reports on the UI thread; after the
                        // first report the listener is removed, so the measurement is delivered
                        // once.
                        tvText.post(new Runnable() {
                            @Override
                            public void run() {
                                // This clears m_timer so that a later cancel() has nothing to
                                // stop.
                                MeasurePageView.this.cancel();
                                tvText.removeOnLayoutChangeListener(m_layoutChangeListener);
                                m_layoutChangeListener = null;
                                // If no listener is set at this point, the measurement is lost,
                                // because the layout listener has already been removed.
                                if(m_pageListener != null) {
                                    m_pageListener.onPageMeasure(viewParams);
                                }
                            }
                        });
                    }
                }, 1000);
            }
        };

        // The listener is attached to the text view, so only its size or position changes start a
        // measurement.
        tvText.addOnLayoutChangeListener(m_layoutChangeListener);
    }

    public void setPageListener(IPageListener pageListener) {
        m_pageListener = pageListener;
    }

    /**
     * Does nothing when no timer is pending. The layout listener stays registered, so a later
     * layout change can schedule a new report.
     */
    public void cancel() {
        if(m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Width and height are the content area inside the padding. For example, a view 1080 px wide
     * with 40 px on each side gives 1000. m_fontSize is the value passed to applySettings, while
     * m_textSize is the view's current text size in pixels.
     */
    private ViewParams getViewParams() {
        ViewParams viewParams = new ViewParams();

        viewParams.m_paddingLeft = tvText.getPaddingLeft();
        viewParams.m_paddingTop = tvText.getPaddingTop();
        viewParams.m_paddingRight = tvText.getPaddingRight();
        viewParams.m_paddingBottom = tvText.getPaddingBottom();
        viewParams.m_width = tvText.getWidth() - viewParams.m_paddingLeft - viewParams.m_paddingRight;
        viewParams.m_height = tvText.getHeight() - viewParams.m_paddingTop - viewParams.m_paddingBottom;
        viewParams.m_fontName = m_fontName;
        viewParams.m_fontSize = m_fontSize;
        viewParams.m_textSize = tvText.getTextSize();
        viewParams.m_lineSpacingMultiplier = tvText.getLineSpacingMultiplier();
        viewParams.m_lineSpacingExtra = tvText.getLineSpacingExtra();
        viewParams.m_includeFontPadding = tvText.getIncludeFontPadding();
        viewParams.m_textPaint = tvText.getPaint();

        return viewParams;
    }

    public interface IPageListener {
        void onPageMeasure(ViewParams viewParams);
    }
}
