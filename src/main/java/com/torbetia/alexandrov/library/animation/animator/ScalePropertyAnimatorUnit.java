/*
 * Step that animates the view's scaleX and scaleY to absolute targets, so the end state does not
 * depend on earlier scaling. For example, a target of 2 reaches 2 whether the view starts at 1 or
 * at 0.5.
 */
package com.torbetia.alexandrov.library.animation.animator;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

public class ScalePropertyAnimatorUnit extends PropertyAnimatorUnit {
    private float m_scaleX;
    private float m_scaleY;

    public ScalePropertyAnimatorUnit(@NonNull AnimationSequence _sequence, long _duration, float _scaleX, float _scaleY) {
        super(_sequence, _duration);
        m_scaleX = _scaleX;
        m_scaleY = _scaleY;
    }

    @Override
    void createAnimator() {
        super.createAnimator();
        // Uses absolute targets, unlike the By variants, which add to the current values.
        m_animator.scaleX(m_scaleX).scaleY(m_scaleY);
    }
}
