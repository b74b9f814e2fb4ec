/*
 * Supplies FAQ entries to a list view. The constructor loads the question and answer typefaces
 * once from the style manager. getView reuses row views through a holder kept in each view's tag,
 * and hands that holder the activity and the entry at the row's position. The list passed in is
 * kept as given, not copied.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.adapters.holders.FaqViewHolder;
import com.torbetia.alexandrov.library.manager.StyleManager;

import java.util.List;

public class FaqAdapter extends BaseAdapter {
    private FaqActivity m_activity;
    private List<FaqItem> m_faqs;
    private Typeface m_typefaceQuestion;
    private Typeface m_typefaceAnswer;

    public FaqAdapter(@NonNull FaqActivity activity, @NonNull List<FaqItem> faqs) {
        m_activity = activity;
        m_faqs = faqs;
        // Both typefaces are fetched once here and passed to every holder created later, so
        // binding a row does no style lookup.
        m_typefaceQuestion = StyleManager.getInstance(m_activity).getTypeface(StyleManager.FONT_ID_FAQ_QUESTION);
        m_typefaceAnswer = StyleManager.getInstance(m_activity).getTypeface(StyleManager.FONT_ID_FAQ_ANSWER);
    }

    @Override
    public int getCount() {
        return m_faqs.size();
    }

    @Override
    public FaqItem getItem(int position) {
        return m_faqs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell entries apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaqViewHolder holder;
        // A row is inflated only when the list offers no recycled view. The holder is stored in
        // the tag so that a recycled view gets its holder back from getTag instead of building a
        // new one.
        if (convertView == null) {
            convertView = LayoutInflater.from(m_activity).inflate(R.layout.item_faq, parent, false);
            holder = new FaqViewHolder(convertView, m_typefaceQuestion, m_typefaceAnswer);
            convertView.setTag(holder);
        } else {
            holder = (FaqViewHolder) convertView.getTag();
        }

        FaqItem faq = m_faqs.get(position);
        holder.setContent(m_activity, faq);

        return convertView;
    }

    /**
     * Plain data for one entry, filled in by whoever builds the list: an image id plus question
     * and answer text.
     */
    public static class FaqItem {
        public int imageId;
        public String question;
        public String answer;
    }
}
