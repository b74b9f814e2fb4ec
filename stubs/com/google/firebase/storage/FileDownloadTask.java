/*
 * Stand-in for FileDownloadTask of the Firebase Storage SDK (not served): a gms Task that copies
 * one file of the FirebaseStorage stand-in's local folder to the destination on a background
 * thread. Success and failure listeners (the served gms tasks interfaces) are called on the
 * Android main thread, or on the executor given; a listener added after the end is called too.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Copies the source file to the destination on a daemon thread, then hands the outcome to success
 * or failure listeners queued until the end; unlike the SDK's task it offers no progress, pause or
 * cancel.
 */
public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    /**
     * Empty here, while the SDK's snapshot reports byte counts such as getTotalByteCount.
     */
    public class TaskSnapshot {
    }

    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private boolean m_complete = false;
    private TaskSnapshot m_result;
    private Exception m_exception;
    private final List<Runnable> m_pending = new ArrayList<>();

    private FileDownloadTask() {
    }

    static FileDownloadTask start(final File source, final File destination) {
        final FileDownloadTask task = new FileDownloadTask();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.copy(source, destination);
            }
        }, "FirebaseStorage-stub");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private void copy(File source, File destination) {
        TaskSnapshot result = null;
        Exception exception = null;
        try {
            // A missing object fails with FileNotFoundException in this stub, whereas the SDK
            // fails with a StorageException.
            if (!source.isFile())
                throw new FileNotFoundException("Object does not exist at location: " + source.getPath());
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            result = new TaskSnapshot();
        } catch (Exception e) {
            exception = e;
        }

        List<Runnable> pending;
        synchronized (this) {
            m_result = result;
            m_exception = exception;
            m_complete = true;
            pending = new ArrayList<>(m_pending);
            m_pending.clear();
        }
        for (Runnable runnable : pending)
            runnable.run();
    }

    /** Runs the call once the task is complete: now if it is, otherwise at its end. */
    private void whenComplete(Runnable call) {
        synchronized (this) {
            if (!m_complete) {
                m_pending.add(call);
                return;
            }
        }
        call.run();
    }

    @Override
    public synchronized boolean isComplete() {
        return m_complete;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return m_complete && m_exception == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public synchronized TaskSnapshot getResult() {
        if (!m_complete)
            throw new IllegalStateException("Task is not yet complete");
        if (m_exception != null)
            throw new RuntimeExecutionException(m_exception);
        return m_result;
    }

    @Override
    public synchronized <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        if (m_complete && exceptionType.isInstance(m_exception))
            throw exceptionType.cast(m_exception);
        return getResult();
    }

    @Override
    public synchronized Exception getException() {
        return m_exception;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return addOnSuccessListener(MAIN_THREAD, listener);
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        // The activity is ignored here, so the listener is not removed when the activity stops,
        // unlike the SDK.
        return addOnSuccessListener(MAIN_THREAD, listener);
    }

    @Override
    public FileDownloadTask addOnSuccessListener(final Executor executor, final OnSuccessListener<? super TaskSnapshot> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(getResult());
                        }
                    });
                }
            }
        });
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MAIN_THREAD, listener);
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(MAIN_THREAD, listener);
    }

    @Override
    public FileDownloadTask addOnFailureListener(final Executor executor, final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                final Exception exception = getException();
                if (exception != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(exception);
                        }
                    });
                }
            }
        });
        return this;
    }
}
