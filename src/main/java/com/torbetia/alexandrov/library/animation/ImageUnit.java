/*
 * Sequence step that swaps the drawable shown by the view, if the view is an ImageView, and then
 * ends at once. Both the start and the end are posted to a Handler on the calling thread's looper.
 * They therefore run after start() returns, in post order: start, then end.
 */
package com.torbetia.alexandrov.library.animation;

import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

public class ImageUnit extends Unit {
    private int m_resId;

    ImageUnit(@NonNull AnimationSequence _sequence, @DrawableRes int _resId) {
        super(_sequence);
        m_resId = _resId;
    }

    @Override
    protected void start() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onUnitStarted();

                // Views that are not ImageViews get no image change, but the step still starts and
                // ends.
                if (getView() instanceof ImageView) {
                    ImageView imageView = (ImageView) getView();
                    imageView.setImageResource(m_resId);
                }
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onUnitEnded();
            }
        });
    }

    @Override
    protected void cancel() {

    }
}
