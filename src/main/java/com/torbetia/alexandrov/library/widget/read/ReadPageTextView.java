/*
 * Draws justified text itself and leaves other alignments to the normal TextView drawing. For
 * Justify, layoutText breaks the text into lines with a StaticLayout at the content width. It
 * spreads the words of each line that does not end in a newline across that width, and stores the
 * words with their positions in m_words. onDraw then draws only those stored words. The words are
 * recomputed on every onLayout and on setAlignment, so they follow changes of size, font or text
 * only after one of these runs.
 */
package com.torbetia.alexandrov.library.widget.read;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ReadPageTextView extends AppCompatTextView {

    /**
     * A piece of text with its left x and its baseline y, both in view coordinates including
     * padding.
     */
    private class Word {
        int x;
        int y;
        String text;

        Word(int x, int y, String text) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

    private PageView.TextAlignment m_textAlignment = PageView.TextAlignment.Left;
    /**
     * Filled by layoutText and read by drawText. It is cleared at the start of each layout pass,
     * so when the width is zero nothing is drawn.
     */
    private ArrayList<Word> m_words = new ArrayList<>();

    public ReadPageTextView(Context context) {
        super(context);
    }

    public ReadPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadPageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(m_textAlignment == PageView.TextAlignment.Justify) {
            layoutText();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(m_textAlignment == PageView.TextAlignment.Justify) {
            drawText(canvas);
        }
        else{
            super.onDraw(canvas);
        }
    }

    public void setAlignment(PageView.TextAlignment textAlignment) {
        m_textAlignment = textAlignment;

        if(m_textAlignment == PageView.TextAlignment.Justify) {
            layoutText();
        }
    }

    private void layoutText() {
        m_words.clear();

        int y;
        int lineStart, lineEnd;

        TextPaint paint = getTextPaint();

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int width = getWidth() - paddingLeft - paddingRight;
        // Before the first layout there is no width; onLayout lays the words out then.
        if(width <= 0) {
            return;
        }

        CharSequence text = getText();

        // The StaticLayout uses the view's own line spacing and font padding, so its lines and
        // baselines match what the view would produce.
        StaticLayout staticLayout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int linesCount = staticLayout.getLineCount();

        for(int i=0; i<linesCount; i++) {
            lineStart = staticLayout.getLineStart(i);
            lineEnd = staticLayout.getLineEnd(i);

            // The substring keeps the line's trailing space or newline.
            String line = text.subSequence(lineStart, lineEnd).toString();
            // y is the line's baseline for drawText, shifted by top padding.
            y = staticLayout.getLineBaseline(i) + getPaddingTop();

            // A line that ends a paragraph is drawn as one unjustified string at the left padding.
            // The text's final line goes to the justify branch unless it ends with a newline.
            if(line.endsWith("\n")) {
                m_words.add(new Word(paddingLeft, y, line));
            }
            else {
                // Split line into words
                String[] words = line.split(" ");
                int[] coords = new int[words.length];

                // Measure first
                float wordsWidth = 0;
                // At this point coords holds each word's offset as if the words were packed with
                // no gaps.
                for(int wordIndex=0; wordIndex<words.length; wordIndex++) {
                    coords[wordIndex] = Math.round(wordsWidth);
                    wordsWidth += paint.measureText(words[wordIndex]);
                }
                int space = 0;
                if(words.length > 1) {
                    // Integer division drops the remainder. For example, width 1000, words
                    // totalling 880 px and 5 words give a gap of (1000-880)/4 = 30, and the last
                    // word may stop up to 3 px short of the right edge. A single word gets no gap
                    // and stays at the left.
                    space = (width - Math.round(wordsWidth)) / (words.length - 1);
                }

                // Get the coords
                for (int wordIndex = 0; wordIndex < coords.length; wordIndex++) {
                    // Word i moves right by the padding plus i gaps. With padding 40 and a gap of
                    // 30, offsets 0 and 200 become 40 and 270.
                    coords[wordIndex] += paddingLeft + space * wordIndex;
                }

                // Calculate words text and horizontal coordinates relative the whole text
                for(int wordIndex=0; wordIndex<words.length; wordIndex++) {
                    m_words.add(new Word(coords[wordIndex], y, words[wordIndex]));
                }
            }
        }
    }

    private void drawText(Canvas canvas) {
        TextPaint textPaint = getTextPaint();
        for(Word word: m_words) {
            canvas.drawText(word.text, word.x, word.y, textPaint);
        }
    }

    /**
     * Changes the view's paint in place. setFlags replaces all of its flags with anti-aliasing
     * alone, and the alignment is forced to LEFT because word x values are left edges.
     */
    private TextPaint getTextPaint() {
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTypeface(getTypeface());
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return textPaint;
    }
}
