/*
 * Builds the update notice from AppInfo.appUpdate, preferring its own message and link over the
 * standard text and the store page. Unlike the other buttons, Update finishes with leave() instead
 * of resumeSequence().
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * Offers the newer version of AppInfo.appUpdate: Update opens its page and leaves, Later goes on
 * with the start.
 */
public class UpdateAppFragment extends AdminFragment
{
    public static UpdateAppFragment getInstance()
    {
        return new UpdateAppFragment();
    }

    @Override
    protected void initNotice()
    {
        final AppInfo.AppUpdateInfo appUpdate = getAppInfo().appUpdate;

        tvTitle.setText(R.string.notice_update_title);
        // A non-empty message replaces the standard text; otherwise the version is formatted into
        // notice_update_text.
        if(!TextUtils.isEmpty(appUpdate.message))
            tvText.setText(appUpdate.message);
        else
            tvText.setText(getString(R.string.notice_update_text, appUpdate.version));

        setButton(btnPositive, R.string.notice_button_update, new Runnable()
        {
            @Override
            public void run()
            {
                // An explicit URL wins; without one the store page of this app's own package, from
                // LibraryApplication, is opened.
                if(!TextUtils.isEmpty(appUpdate.url))
                    SoftUtils.openUri(getAdminActivity(), appUpdate.url);
                else
                    PlayMarketUtils.openPlayMarket(getAdminActivity(), LibraryApplication.getInstance().getAppPackageName());
                leave();
            }
        });
        setButton(btnNegative, R.string.notice_button_later, new Runnable()
        {
            @Override
            public void run()
            {
                resumeSequence();
            }
        });
    }
}
