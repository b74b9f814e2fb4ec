/*
 * Runs a ViewPropertyAnimator on the sequence's view as one step. start() builds the animator
 * through createAnimator, which subclasses extend by adding their target properties, and then
 * starts it. The animator's start and end callbacks are forwarded to the sequence. Used directly,
 * this class sets only the duration and interpolator, with no property change.
 */
package com.torbetia.alexandrov.library.animation.animator;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.torbetia.alexandrov.library.animation.AnimationSequence;
import com.torbetia.alexandrov.library.animation.Unit;

public class PropertyAnimatorUnit extends Unit implements Animator.AnimatorListener {
    ViewPropertyAnimator m_animator = null;
    long m_duration = 0;
    /**
     * Linear by default. createAnimator reads this field when the step starts, so setInterpolator
     * has effect only if called before then.
     */
    Interpolator m_interpolator = new LinearInterpolator();

    public PropertyAnimatorUnit(@NonNull AnimationSequence _sequence, long _duration) {
        super(_sequence);
        m_duration = _duration;
    }

    // region override
    @Override
    protected void start() {
        createAnimator();
        if (m_animator != null)
            m_animator.start();
    }

    @Override
    protected void cancel() {
        if (m_animator != null) {
            m_animator.cancel();
        }
    }

    public void setInterpolator(@NonNull Interpolator _interpolator) {
        m_interpolator = _interpolator;
    }

    /**
     * animate() hands back the view's own animator, so the listener, duration and interpolator are
     * set again for each step. Subclasses call this first, so that m_animator exists before they
     * add properties.
     */
    void createAnimator() {
        m_animator =
                getView().
                        animate().
                        setListener(this).
                        setDuration(m_duration);
        m_animator.setInterpolator(m_interpolator);
    }



    // endregion

    // region AnimatorListener
    @Override
    public void onAnimationStart(Animator animation) {
        // Relays the start, which lets the sequence notify its listener once.
        onUnitStarted();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onUnitEnded();
    }

    /**
     * Cancellation is not forwarded; the sequence advances only through onAnimationEnd.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
    // endregion


}
