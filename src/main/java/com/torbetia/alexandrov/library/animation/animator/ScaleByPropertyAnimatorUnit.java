/*
 * Step that changes the view's scale by a relative amount added to its current values. For
 * example, scaleXBy 0.5 from scale 1 ends at 1.5, so repeating the step keeps adding.
 */
package com.torbetia.alexandrov.library.animation.animator;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

public class ScaleByPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private float m_scaleXBy;
    private float m_scaleYBy;

    public ScaleByPropertyAnimatorUnit(@NonNull AnimationSequence _sequence, long _duration, float _scaleXBy, float _scaleYBy) {
        super(_sequence, _duration);
        m_scaleXBy = _scaleXBy;
        m_scaleYBy = _scaleYBy;
    }

    @Override
    void createAnimator() {
        super.createAnimator();
        // Runs after super, which has already created m_animator with the listener and duration.
        m_animator.scaleXBy(m_scaleXBy).scaleYBy(m_scaleYBy);
    }
}
