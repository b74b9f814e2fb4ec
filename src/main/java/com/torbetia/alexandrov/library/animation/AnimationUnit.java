/*
 * Adapts a view Animation into one sequence step. It starts the animation on the sequence's view
 * and relays the animation's start and end callbacks to the sequence, which then moves on to the
 * next step.
 */
package com.torbetia.alexandrov.library.animation;

import android.support.annotation.NonNull;
import android.view.animation.Animation;

class AnimationUnit extends Unit implements Animation.AnimationListener {
    private Animation m_animation;

    AnimationUnit(@NonNull AnimationSequence _sequence, @NonNull Animation _animation) {
        super(_sequence);
        m_animation = _animation;
        // With fill enabled, fillBefore false and fillAfter true, the view keeps the last frame
        // after the animation ends and does not take the first frame before it starts, so the next
        // step begins from where this one stopped.
        m_animation.setFillBefore(false);
        m_animation.setFillEnabled(true);
        m_animation.setFillAfter(true);
        // This replaces any listener the caller had set on the animation.
        m_animation.setAnimationListener(this);
    }

    @Override
    protected void start() {
        getView().startAnimation(m_animation);
    }

    @Override
    protected void cancel() {
        m_animation.cancel();
    }


    @Override
    public void onAnimationStart(Animation animation) {
        m_sequence.onUnitStarted(AnimationUnit.this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        m_sequence.onUnitEnded(AnimationUnit.this);
    }

    /**
     * Repeats are not forwarded; only the final end advances the sequence.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
