/*
 * Fades the view to a target alpha. Before animating, a from value of zero or more is applied and
 * the view is made visible. After animating to zero or below, the view is hidden.
 */
package com.torbetia.alexandrov.library.animation.animator;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.view.View;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

public class AlphaPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private float m_from;
    private float m_to;

    public AlphaPropertyAnimatorUnit(@NonNull AnimationSequence _sequence, long _duration, float _from, float _to) {
        super(_sequence, _duration);
        m_from = _from;
        m_to = _to;
    }

    @Override
    void createAnimator() {
        super.createAnimator();
        m_animator.alpha(m_to);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Float.MIN_VALUE is the smallest positive float, so this holds only for a target of zero
        // or less. For example, a target of 0 hides the view, while 0.5 leaves it visible.
        if (m_to < Float.MIN_VALUE) {
            getView().setVisibility(View.INVISIBLE);
        }
        super.onAnimationEnd(animation);
    }

    @Override
    protected void start() {
        // True for zero and any positive from value. A negative from, such as -1, skips this setup
        // and fades from whatever alpha the view already has.
        if (m_from > -Float.MIN_VALUE) {
            getView().setAlpha(m_from);
            getView().setVisibility(View.VISIBLE);
        }
        super.start();
    }
}
