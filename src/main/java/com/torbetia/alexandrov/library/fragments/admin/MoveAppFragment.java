package com.torbetia.alexandrov.library.fragments.admin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * Shown when the app info names another package: this app is blocked and the user moves to the
 * new one (AppInfo.blockSetting). Moving first saves this app's data to the shared folder named by
 * its package, where the new app's start-up restore looks, then opens the new app's page and
 * leaves; Exit just leaves.
 */
public class MoveAppFragment extends AdminFragment implements AppDataCopyTask.IAppDataCopyListener
{
    public static MoveAppFragment getInstance()
    {
        return new MoveAppFragment();
    }

    @Override
    protected void initNotice()
    {
        // Present here because needsAppInfo keeps its default true.
        AppInfo.UpdateInfo blockSetting = getAppInfo().blockSetting;

        tvTitle.setText(R.string.notice_move_title);
        if(!TextUtils.isEmpty(blockSetting.message))
            tvText.setText(blockSetting.message);
        else
            tvText.setText(R.string.notice_move_text);

        setButton(btnPositive, R.string.notice_button_move, new Runnable()
        {
            @Override
            public void run()
            {
                // The copy runs while the notice stays up. setDone locks both buttons until the
                // copy ends.
                setDone();
                move();
            }
        });
        setButton(btnNegative, R.string.notice_button_exit, new Runnable()
        {
            @Override
            public void run()
            {
                leave();
            }
        });
    }

    private void move()
    {
        AdminActivity activity = getAdminActivity();
        // The shared folder needs the storage permission; without it the new app asks the user
        // to copy the data by hand.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            new AppDataCopyTask(LibraryApplication.getInstance().getAppPackageName(), true, this).execute();
        else
            openNewApp();
    }

    private void openNewApp()
    {
        AdminActivity activity = getAdminActivity();
        if(activity == null)
            return;

        AppInfo.UpdateInfo blockSetting = getAppInfo().blockSetting;
        // A package name wins; the url is used only when it is empty.
        if(!TextUtils.isEmpty(blockSetting.packageName))
            PlayMarketUtils.openPlayMarket(activity, blockSetting.packageName);
        else
            SoftUtils.openUri(activity, blockSetting.url);
        // Leaves after starting the new app's page, so this app closes behind it.
        leave();
    }

    @Override
    public void onAppDataCopyBegin(int iLength)
    {
        AdminActivity activity = getAdminActivity();
        if(activity == null)
            return;

        // iLength sets the bar's maximum; onAppDataCopied reports progress in the same units.
        ProgressDialog progressDialog = activity.createProgress(getString(R.string.notice_move_saving), false, false);
        progressDialog.setMax(iLength);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void onAppDataCopied(int iCopied)
    {
        AdminActivity activity = getAdminActivity();
        if(activity != null)
            activity.progress(iCopied);
    }

    @Override
    public void onAppDataCopyEnd(String strError)
    {
        AdminActivity activity = getAdminActivity();
        // Without an activity the new app is not opened either.
        if(activity == null)
            return;

        activity.destroyProgress();
        // An error is only shown; the move goes on and the new app opens anyway.
        if(!TextUtils.isEmpty(strError))
            Toast.makeText(activity, strError, Toast.LENGTH_LONG).show();

        openNewApp();
    }

    @Override
    public Object migrateSetting(String key, Object object)
    {
        // Only a restore reads settings back; saving never asks.
        return object;
    }
}
