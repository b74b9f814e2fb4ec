package com.torbetia.alexandrov.library.events;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide bus of data task events. Events may be sent from any thread; subscribers get them
 * on the main thread, in the order sent.
 */
public final class EventBus
{
    /**
     * SerializedSubject allows onNext from several threads at once. A bare PublishSubject needs
     * its calls made one after another.
     */
    private static final Subject<Event, Event> s_bus = new SerializedSubject<>(PublishSubject.<Event>create());

    private static final Scheduler s_mainThread = Schedulers.from(new Executor()
    {
        private final Handler m_handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command)
        {
            // Runnables posted to the main looper run in the order posted, which keeps events in
            // the order sent.
            m_handler.post(command);
        }
    });

    private EventBus()
    {
    }

    public static void send(Event event)
    {
        // A null event is ignored rather than sent.
        if (event != null)
            s_bus.onNext(event);
    }

    /**
     * Subscribes to the events sent from now on; unsubscribe the subscriber (or the returned
     * subscription) to stop.
     */
    public static Subscription observeOn(Subscriber<? super Event> subscriber)
    {
        // Buffering keeps a busy main thread from overflowing the stream. PublishSubject does not
        // replay events sent before subscribing.
        return s_bus.onBackpressureBuffer().observeOn(s_mainThread).subscribe(subscriber);
    }
}
