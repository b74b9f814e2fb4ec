/*
 * Builds the new-app notice from AppInfo.newApp inside the views and buttons inherited from
 * AdminFragment. It loads an optional image and sets a fixed title and text, then wires three
 * buttons through setButton. All three button actions end in resumeSequence.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.text.TextUtils;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * Announces the new app of AppInfo.newApp. Every choice continues the start; Remind later stores
 * a negative count that AdminActivity.checkNewApp raises by one each start before notifying again.
 */
public class NewAppFragment extends AdminFragment
{
    public static NewAppFragment getInstance()
    {
        return new NewAppFragment();
    }

    @Override
    protected void initNotice()
    {
        final AppInfo.NewAppInfo newApp = getAppInfo().newApp;

        // Without an image URL nothing is loaded and the image view's visibility is not touched
        // here.
        if(!TextUtils.isEmpty(newApp.imageUrl))
        {
            ivImage.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(newApp.imageUrl).into(ivImage);
        }

        tvTitle.setText(R.string.notice_new_app_title);
        tvText.setText(R.string.notice_new_app_text);

        setButton(btnPositive, R.string.notice_button_open, new Runnable()
        {
            @Override
            public void run()
            {
                // A package name takes precedence: with one the store page for that package opens,
                // otherwise appUrl is opened as a URI.
                if(!TextUtils.isEmpty(newApp.packageName))
                    PlayMarketUtils.openPlayMarket(getAdminActivity(), newApp.packageName);
                else
                    SoftUtils.openUri(getAdminActivity(), newApp.appUrl);
                resumeSequence();
            }
        });
        setButton(btnNeutral, R.string.notice_button_remind_later, new Runnable()
        {
            @Override
            public void run()
            {
                // The value is the delay negated, so a delay of 3 would store -3 under this key.
                getLibrarySettingsManager().set("notified_nmb_app_new", -LibraryDefines.NEW_APP_NOTIFY_DELAY);
                resumeSequence();
            }
        });
        setButton(btnNegative, R.string.notice_button_no_thanks, new Runnable()
        {
            @Override
            public void run()
            {
                // No thanks writes no setting, so the stored value keeps whatever it held before
                // this notice.
                resumeSequence();
            }
        });
    }
}
