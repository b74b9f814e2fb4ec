package com.torbetia.alexandrov.app.activities;

import android.content.res.TypedArray;
import android.view.View;

import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ screen that builds its items from three parallel resource arrays and handles the "app" link
 * itself.
 */
public class FaqActivity extends com.torbetia.alexandrov.library.activities.FaqActivity {
    @Override
    public void onClickTextLink(View view, String tag) {
        switch (tag) {
            case "app":
                // The "app" tag opens the store page for the package named in resources. Any other
                // tag goes to the base handler.
                PlayMarketUtils.openPlayMarket(this, getString(R.string.package_stalker));
                break;
            default:
                super.onClickTextLink(view, tag);
        }
    }

    @Override
    protected List<FaqAdapter.FaqItem> getFaqs() {
        final String[] faqQuestions = getResources().getStringArray(R.array.faq_questions);
        final String[] faqAnswers = getResources().getStringArray(R.array.faq_answers);
        final TypedArray faqImages = getResources().obtainTypedArray(R.array.faq_images);

        final List<FaqAdapter.FaqItem> faqItems = new ArrayList<>();
        // The loop runs over the questions, so the answers and images arrays must be at least as
        // long.
        for (int i = 0; i < faqQuestions.length; i++) {
            final FaqAdapter.FaqItem faqItem = new FaqAdapter.FaqItem();
            faqItem.question = faqQuestions[i];
            faqItem.answer = faqAnswers[i];
            // A missing or non-resource image entry gives 0.
            faqItem.imageId = faqImages.getResourceId(i, 0);
            faqItems.add(faqItem);
        }
        // The TypedArray is recycled once every id has been read. No item keeps a reference to it.
        faqImages.recycle();
        return faqItems;
    }
}
