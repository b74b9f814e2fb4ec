package com.torbetia.alexandrov.library.fragments.read;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;

/**
 * Shows how to read: the tap zones for the previous page, the toolbars and the next page, and the
 * brightness swipe. A tap anywhere closes it and goes back to the book.
 */
public class TutorialReadFragment extends ReadFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_read_tutorial, container, false);

        // A tap on the root closes the tutorial through the activity's back handling. m_activity
        // is set only while the fragment is attached.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_activity.onBackPressed();
            }
        });

        return view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning false lets the activity dispatch touches normally, so the tap reaches the
        // click listener.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the activity's own handling.
        return false;
    }
}
