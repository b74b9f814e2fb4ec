package com.torbetia.alexandrov.library.animation;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Waits m_duration milliseconds before letting the sequence move on.
 */
public class PauseUnit extends Unit {
    private Runnable m_timerTask = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view != null) {
                Handler handler = view.getHandler();
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUnitEnded();
                        }
                    });
            }
        }
    };
    long m_duration;
    private Timer m_timer = null;

    PauseUnit(@NonNull AnimationSequence _sequence, long _duration) {
        super(_sequence);
        m_duration = _duration;
    }

    @Override
    protected void start() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onUnitStarted();

            }
        });
        // A new Timer and TimerTask each time, because a TimerTask can only be scheduled once; the
        // timer of an earlier start is cancelled, so the unit ends once.
        cancel();
        final Timer timer = m_timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_timerTask.run();
                // The timer's only task has run, so its thread can end.
                timer.cancel();
            }
        }, m_duration);
    }

    @Override
    protected void cancel() {
        if (m_timer != null) {
            m_timer.cancel();
        }
    }

}
