package com.torbetia.alexandrov.library.fragments.admin;

import com.torbetia.alexandrov.library.R;

/**
 * Shown when the data of the app named by getRestoreAppPackageName can't be read from the shared
 * folder: tells how to copy it by hand. Later tries the restore again on the next start, Skip
 * never asks again.
 */
public class CopyAppDataFragment extends AdminFragment
{
    public static CopyAppDataFragment getInstance()
    {
        return new CopyAppDataFragment();
    }

    /**
     * The restore comes before the app info download.
     */
    @Override
    protected boolean needsAppInfo()
    {
        // Lets the notice show even though no app info has been downloaded yet.
        return false;
    }

    @Override
    protected void initNotice()
    {
        tvTitle.setText(R.string.notice_copy_title);
        tvText.setText(getString(R.string.notice_copy_text, getAdminActivity().getRestoreAppPackageName()));

        setButton(btnPositive, R.string.notice_button_later, new Runnable()
        {
            @Override
            public void run()
            {
                // Stores nothing, so the restore is tried again on the next start.
                resumeSequence();
            }
        });
        setButton(btnNeutral, R.string.notice_button_ask_group, new Runnable()
        {
            @Override
            public void run()
            {
                // The notice stays: the user comes back and chooses.
                getAdminActivity().joinVkGroup();
            }
        });
        setButton(btnNegative, R.string.notice_button_skip_copy, new Runnable()
        {
            @Override
            public void run()
            {
                // Stored before the sequence goes on. Unlike Later, this choice is kept.
                getLibrarySettingsManager().set("app_data_copied", true);
                resumeSequence();
            }
        });
    }
}
