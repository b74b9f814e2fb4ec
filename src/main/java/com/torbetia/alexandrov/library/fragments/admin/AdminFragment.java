package com.torbetia.alexandrov.library.fragments.admin;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;

/**
 * A notice of the start-up sequence: an optional image, a title, a text and up to three buttons.
 * Each button either hands the sequence back to AdminActivity or leaves the app; only the first
 * press counts.
 */
public abstract class AdminFragment extends BaseFragment
{
    protected ImageView ivImage;
    protected TextView tvTitle;
    protected TextView tvText;
    protected Button btnPositive;
    protected Button btnNeutral;
    protected Button btnNegative;

    /**
     * Set once the notice has acted. It blocks later presses and a second resumeSequence.
     */
    private boolean m_done = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_admin_notice, container, false);

        ivImage = (ImageView) view.findViewById(R.id.iv_notice_image);
        tvTitle = (TextView) view.findViewById(R.id.tv_notice_title);
        tvText = (TextView) view.findViewById(R.id.tv_notice_text);
        btnPositive = (Button) view.findViewById(R.id.btn_notice_positive);
        btnNeutral = (Button) view.findViewById(R.id.btn_notice_neutral);
        btnNegative = (Button) view.findViewById(R.id.btn_notice_negative);

        Typeface typeface = StyleManager.getInstance(inflater.getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);
        tvTitle.setTypeface(typeface);
        tvText.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNeutral.setTypeface(typeface);
        btnNegative.setTypeface(typeface);

        // A notice restored with a recreated activity is stale: the sequence starts over there.
        if(savedInstanceState != null)
        {
            // Marked done so stray clicks on the stale notice do nothing.
            m_done = true;
            removeNotice();
            return view;
        }

        // Nothing to announce without the app info; the sequence goes on once the view is up.
        if(needsAppInfo() && getAppInfo() == null)
        {
            // Posted, so the removal and the next step run after this view creation ends, not from
            // inside it.
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    resumeSequence();
                }
            });
            return view;
        }

        initNotice();
        return view;
    }

    /**
     * Fills the texts and sets the buttons; the app info is present when needsAppInfo says so.
     */
    protected abstract void initNotice();

    protected boolean needsAppInfo()
    {
        return true;
    }

    /**
     * Only buttons passed here are shown. The others keep the visibility the layout gives them.
     */
    protected void setButton(Button button, @StringRes int textId, final Runnable action)
    {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignored once done, or when the fragment has no AdminActivity, for example after
                // detach.
                if(m_done || getAdminActivity() == null)
                    return;
                action.run();
            }
        });
    }

    protected AdminActivity getAdminActivity()
    {
        // Null when the fragment is detached or hosted by another activity.
        return getActivity() instanceof AdminActivity ? (AdminActivity) getActivity() : null;
    }

    protected AppInfo getAppInfo()
    {
        AdminActivity activity = getAdminActivity();
        return activity != null ? activity.getAppInfo() : null;
    }

    /**
     * Removes the notice and lets the start-up sequence take its next step.
     */
    protected void resumeSequence()
    {
        AdminActivity activity = getAdminActivity();
        if(m_done || activity == null)
            return;
        // Set before removal, so a second call returns at once.
        m_done = true;

        removeNotice();
        activity.performNextStep();
    }

    /**
     * Ends the start here: the app closes without opening its screens.
     */
    protected void leave()
    {
        AdminActivity activity = getAdminActivity();
        // Set even without an activity, so no later press acts.
        m_done = true;
        if(activity != null)
            activity.finish();
    }

    /**
     * Blocks further presses while the notice stays up, for an action that goes on after the
     * press.
     */
    protected void setDone()
    {
        m_done = true;
    }

    private void removeNotice()
    {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager == null)
            return;
        try
        {
            // commitAllowingStateLoss lets the removal run even after the activity's state was
            // saved. The stale-notice path above relies on that.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        catch(IllegalStateException e)
        {
            // NOTE: the activity is going away
        }
    }
}
