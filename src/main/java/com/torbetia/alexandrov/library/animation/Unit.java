/*
 * Base for every sequence step. Subclasses implement start and cancel, and report progress through
 * onUnitStarted and onUnitEnded, which forward to the owning sequence. The sequence's end handling
 * removes the unit and starts the next one.
 */
package com.torbetia.alexandrov.library.animation;

import android.support.annotation.NonNull;
import android.view.View;

public abstract class Unit {
    protected AnimationSequence m_sequence = null;

    protected Unit(@NonNull AnimationSequence _sequence) {
        m_sequence = _sequence;
    }

    protected void onUnitStarted() {
        m_sequence.onUnitStarted(Unit.this);
    }

    protected void onUnitEnded() {
        m_sequence.onUnitEnded(Unit.this);
    }

    protected abstract void start();

    protected abstract void cancel();

    /**
     * Reads the sequence's view field directly, with no null check of its own.
     */
    protected View getView() {
        return m_sequence.m_view;
    }

}
