/*
 * Step that moves the view to absolute x and y positions over the given duration. The int
 * arguments are widened to floats for the animator.
 */
package com.torbetia.alexandrov.library.animation.animator;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.animation.AnimationSequence;

public class XYPropertyAnimatorUnit extends PropertyAnimatorUnit {
    private int m_x;
    private int m_y;

    public XYPropertyAnimatorUnit(@NonNull AnimationSequence _sequence, long _duration, int _x, int _y) {
        super(_sequence, _duration);
        m_x = _x;
        m_y = _y;
    }

    @Override
    void createAnimator() {
        super.createAnimator();
        // Relies on super.createAnimator having set m_animator first.
        m_animator.x(m_x).y(m_y);
    }

}
