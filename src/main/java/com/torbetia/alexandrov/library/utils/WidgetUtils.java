package com.torbetia.alexandrov.library.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class WidgetUtils {

    /**
     * Receives clicks on the links of a text set by setTextViewHtml; tag is the link's href.
     */
    public interface ITextLinkListener {
        void onClickTextLink(View view, String tag);
    }

    /**
     * The color of a plain color background, or transparent for any other background.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        return Color.TRANSPARENT;
    }

    /**
     * Shows html in the text view with clickable links. With a listener every link reports its
     * href to it (so hrefs may be plain tags such as "email"); without one links open as URIs.
     */
    public static void setTextViewHtml(TextView textView, String html, final ITextLinkListener listener) {
        // Null html shows as empty text.
        Spanned spanned = fromHtml(html != null ? html : "");
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);

        if (listener != null) {
            // Each URLSpan is replaced by a ClickableSpan over the same range with the same flags.
            // The click then reaches the listener with the original href instead of opening it as
            // a URI.
            for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onClickTextLink(widget, span.getURL());
                    }
                }, start, end, flags);
            }
        }

        textView.setText(text);
        // Without LinkMovementMethod the link spans are drawn but receive no clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY gives the same result as the one-argument form used below API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
