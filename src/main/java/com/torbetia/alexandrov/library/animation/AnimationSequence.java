/*
 * Queues animation steps for one view and plays them one after another. Each add method wraps its
 * input in a Unit subclass and appends it to m_units. start() runs only the head of the list; when
 * that unit reports its end through onUnitEnded, it is removed and start() runs again, so the list
 * drains front to back. The listener hears onAnimationStart when the first unit reports starting,
 * and onAnimationEnd when the list runs empty, the view is null, or cancel() runs.
 */
package com.torbetia.alexandrov.library.animation;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;

import com.torbetia.alexandrov.library.animation.animator.AlphaPropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.PropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.ScaleByPropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.ScalePropertyAnimatorUnit;
import com.torbetia.alexandrov.library.animation.animator.XYPropertyAnimatorUnit;

import java.util.ArrayList;
import java.util.List;

public class AnimationSequence {
    /**
     * Package-private so Unit.getView can read it. A null view makes start() drop every queued
     * unit without running any.
     */
    View m_view = null;
    protected IAnimationListener m_listener = null;
    /**
     * Never reset, so notifyStart fires only for the first unit that reports starting, not for
     * each later step.
     */
    private boolean m_started = false;
    private boolean m_cancelled = false;
    private List<Unit> m_units = new ArrayList<>();

    public AnimationSequence(View _view, IAnimationListener _listener) {
        m_view = _view;
        m_listener = _listener;
    }

    public void addAnimation(@NonNull Animation _animation) {
        AnimationUnit unit = new AnimationUnit(this, _animation);
        m_units.add(unit);
    }

    public void addPause(long _time) {
        PauseUnit unit = new PauseUnit(this, _time);
        m_units.add(unit);
    }

    public void addImage(@DrawableRes int _resId) {
        ImageUnit unit = new ImageUnit(this, _resId);
        m_units.add(unit);
    }

    /**
     * Returns the unit so the caller can set its interpolator before the sequence reaches it.
     */
    public PropertyAnimatorUnit addPropertyAnimationXY(long _duration, int _x, int _y) {
        XYPropertyAnimatorUnit unit = new XYPropertyAnimatorUnit(this, _duration, _x, _y);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationScale(long _duration, float _scaleX, float _scaleY) {
        ScalePropertyAnimatorUnit unit = new ScalePropertyAnimatorUnit(this, _duration, _scaleX, _scaleY);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationScaleBy(long _duration, float _scaleXBy, float _scaleYBy) {
        ScaleByPropertyAnimatorUnit unit = new ScaleByPropertyAnimatorUnit(this, _duration, _scaleXBy, _scaleYBy);
        m_units.add(unit);
        return unit;
    }

    public PropertyAnimatorUnit addPropertyAnimationAlpha(long _duration, float _from, float _to) {
        AlphaPropertyAnimatorUnit unit = new AlphaPropertyAnimatorUnit(this, _duration, _from, _to);
        m_units.add(unit);
        return unit;
    }

    public boolean isCancelled() {
        return m_cancelled;
    }

    /**
     * Only the head unit is started here; later units are started from onUnitEnded. For example,
     * with three units, unit 0 runs first, its end removes it and starts the old unit 1, and so
     * on; after the third ends, the list is empty and notifyEnd fires.
     */
    public void start() {
        if (m_units.size() > 0) {
            if (m_view != null) {
                Unit unit = m_units.get(0);
                unit.start();
            } else {
                m_units.clear();
                notifyEnd();
            }
        } else {
            notifyEnd();
        }
    }

    /**
     * The loop removes each head itself, so it stops even if a unit's cancel never calls back. It
     * ends with one end notification to the listener.
     */
    public void cancel() {
        m_cancelled = true;
        while (m_units.size() > 0) {
            Unit unit = m_units.get(0);
            unit.cancel();
            m_units.remove(unit);
        }
        notifyEnd();
    }

    void onUnitStarted(Unit _unit) {
        if (!m_started) {
            m_started = true;
            notifyStart();
        }
    }

    /**
     * Removing by identity and then calling start() is what moves the sequence to the next step.
     */
    void onUnitEnded(Unit _unit) {
        m_units.remove(_unit);
        start();
    }

    private void notifyStart() {
        if (m_listener != null) {
            m_listener.onAnimationStart(AnimationSequence.this);
        }
    }

    private void notifyEnd() {
        if (m_listener != null) {
            m_listener.onAnimationEnd(AnimationSequence.this);
        }
    }

    public interface IAnimationListener {
        void onAnimationStart(AnimationSequence _sequence);

        void onAnimationEnd(AnimationSequence _sequence);
    }


}
