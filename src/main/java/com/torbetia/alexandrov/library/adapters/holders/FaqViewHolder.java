/*
 * Holds the views of one FAQ row: the constructor finds the question, answer and picture views
 * once and sets their fonts, and setContent fills them from a FaqItem each time the row is bound.
 */
package com.torbetia.alexandrov.library.adapters.holders;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

/**
 * Row of item_faq: the question (tv_title), the answer as HTML whose tagged links go to the
 * activity (tv_text), and the entry's picture (iv_image) when it has one.
 */
public class FaqViewHolder
{
    private TextView tvQuestion;
    private TextView tvAnswer;
    private ImageView ivImage;

    public FaqViewHolder(@NonNull View view, Typeface typefaceQuestion, Typeface typefaceAnswer)
    {
        tvQuestion = (TextView) view.findViewById(R.id.tv_title);
        tvAnswer = (TextView) view.findViewById(R.id.tv_text);
        ivImage = (ImageView) view.findViewById(R.id.iv_image);

        tvQuestion.setTypeface(typefaceQuestion);
        tvAnswer.setTypeface(typefaceAnswer);
    }

    public void setContent(@NonNull FaqActivity activity, @NonNull FaqAdapter.FaqItem faq)
    {
        tvQuestion.setText(faq.question);
        // The activity is passed along with the HTML so the answer's links can reach it.
        WidgetUtils.setTextViewHtml(tvAnswer, faq.answer, activity);

        // The picture view may be missing from the layout, in which case the row shows text only.
        if(ivImage != null)
        {
            // An imageId of 0 means the entry has no picture.
            if(faq.imageId != 0)
            {
                ivImage.setImageResource(faq.imageId);
                ivImage.setVisibility(View.VISIBLE);
            }
            else
            {
                // Clearing the image matters when a reused row showed another entry's picture
                // before.
                ivImage.setImageDrawable(null);
                ivImage.setVisibility(View.GONE);
            }
        }
    }
}
