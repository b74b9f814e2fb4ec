package com.torbetia.alexandrov.library.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.analytics.firebase.FirebaseEventSender;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;

import rx.Subscriber;

/**
 * Base of every screen: settings and analytics access, one progress dialog at a time, the events
 * of the data service while the activity lives, and a back key that subclasses may consume first.
 */
public class BaseActivity extends AppCompatActivity
{
    /**
     * At most one dialog at a time; createProgress dismisses the previous one.
     */
    private ProgressDialog      m_progressDialog    = null;
    private Subscriber<Event>   m_eventSubscriber   = null;

    // Lifecycle ///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subscribed for the whole life, not only while resumed: the start-up sequence and the
        // menu badges wait for events that arrive while another screen is in front.
        subscribeEvents();
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribed before super, so no event reaches onEvent on a destroyed activity.
        unsubscribeEvents();
        // Dismissed here so the dialog window does not outlive its activity.
        destroyProgress();

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The overlay window belongs to the activity in front; an active overlay reappears here.
        GlobalProgress.enable(this, true);
    }

    @Override
    protected void onPause()
    {
        // Disabled before super.onPause so the overlay leaves with this activity and the next one
        // in front can take it.
        GlobalProgress.enable(this, false);

        super.onPause();
    }

    // Back ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Back leaves the screen unless onPreBackPressed consumed it; fragments left on the back stack
     * go with the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(onPreBackPressed())
            return;

        // finish() rather than super.onBackPressed(), so the fragment back stack is never popped
        // one step at a time.
        finish();
    }

    /**
     * @return true when the press was handled and the screen stays.
     */
    protected boolean onPreBackPressed()
    {
        return false;
    }

    // Access //////////////////////////////////////////////////////////////////////////////////////

    public LibrarySettingsManager getLibrarySettingsManager()
    {
        return LibraryApplication.getInstance().getSettingsManager();
    }

    public FirebaseEventSender getFirebaseEventSender()
    {
        return LibraryApplication.getInstance().getFirebaseEventSender();
    }

    public void hideKeyboard()
    {
        View view = getCurrentFocus();
        // With no focused view the decor view still gives the window token.
        if(view == null)
            view = getWindow().getDecorView();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Progress ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Replaces the current progress dialog. Callers set the style and maximum and show it
     * themselves unless show is set; a cancelable one gets a cancel button and reports the cancel
     * to onProgressCancelled.
     */
    public ProgressDialog createProgress(String title, boolean cancelable, boolean show)
    {
        // The previous dialog goes first, so m_progressDialog only ever refers to the dialog on
        // screen.
        destroyProgress();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(title);
        progressDialog.setCancelable(cancelable);
        // A touch outside never cancels, even a cancelable dialog; only back or the cancel button
        // do.
        progressDialog.setCanceledOnTouchOutside(false);
        if(cancelable)
        {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel(), not dismiss(), so the cancel listener runs and onProgressCancelled
                    // is called.
                    dialog.cancel();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    onProgressCancelled();
                }
            });
        }

        m_progressDialog = progressDialog;
        if(show)
            progressDialog.show();

        return progressDialog;
    }

    public void progress(int value)
    {
        // Does nothing when no dialog exists.
        if(m_progressDialog != null)
            m_progressDialog.setProgress(value);
    }

    public void destroyProgress()
    {
        if(m_progressDialog != null)
        {
            try
            {
                m_progressDialog.dismiss();
            }
            catch(Exception e)
            {
                // NOTE: the window may already be gone with the activity
            }
            // Cleared even when dismiss threw, so the next createProgress starts clean.
            m_progressDialog = null;
        }
    }

    /**
     * The user cancelled the progress dialog; subclasses stop the work behind it.
     */
    protected void onProgressCancelled()
    {
    }

    // Events //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called on the main thread for every event sent on the event bus while the activity lives.
     */
    protected void onEvent(Event event)
    {
    }

    private void subscribeEvents()
    {
        // Guards against a second subscription, which would deliver every event twice.
        if(m_eventSubscriber != null)
            return;

        // A fresh subscriber each time: an unsubscribed one cannot be subscribed again.
        m_eventSubscriber = new Subscriber<Event>()
        {
            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onError(Throwable e)
            {
            }

            @Override
            public void onNext(final Event event)
            {
                // Kept to compare against m_eventSubscriber when the posted runnable runs.
                final Subscriber<Event> subscriber = this;
                // onEvent always runs on the main thread, whatever thread the bus delivers on.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Events posted before the unsubscription are dropped after it.
                        if(m_eventSubscriber == subscriber && event != null)
                            onEvent(event);
                    }
                });
            }
        };
        EventBus.observeOn(m_eventSubscriber);
    }

    private void unsubscribeEvents()
    {
        if(m_eventSubscriber != null)
        {
            m_eventSubscriber.unsubscribe();
            // Nulled so runnables still queued see a mismatch and drop their events, and a later
            // subscribeEvents creates a new subscriber.
            m_eventSubscriber = null;
        }
    }
}
