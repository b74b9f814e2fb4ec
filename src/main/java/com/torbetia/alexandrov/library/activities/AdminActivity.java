/*
 * Runs the startup sequence as a chain of steps held in m_step. Each performNextStep() call moves
 * m_step to the next step and starts that step's work. When the work finishes, its code calls
 * performNextStep() again. It does this either directly or from an async callback: a task
 * listener, a dialog button, a Firebase listener, the download event in onEvent, or the wallpaper
 * callback. The normal order is start, then RestoreAppData if needed, UpdateDb, DownloadAppInfo
 * and Check. If app info exists, CheckNewApp, CheckRegistration, CheckMoveUpdate and
 * DownloadWallpaper follow. CheckOpenLastBook comes last, and the activity then closes or waits
 * for onResume. Showing a fragment, or hitting an offline close, stops the chain until something
 * calls performNextStep() again.
 */
package com.torbetia.alexandrov.library.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.admin.CopyAppDataFragment;
import com.torbetia.alexandrov.library.fragments.admin.MoveAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.NewAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.tasks.DbUpdateTask;
import com.torbetia.alexandrov.library.tasks.WallpaperDownloadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.DialogUtils;
import com.torbetia.alexandrov.library.utils.PermissionUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.utils.Utils;

import java.io.File;

public abstract class AdminActivity extends WallpaperActivity implements BaseFragment.IFragmentListener, AppDataCopyTask.IAppDataCopyListener, WallpaperDownloadTask.IWallpaperDownloadListener
{
    /**
     * The run order comes from the switch in performNextStep, not from the order of these
     * constants.
     */
    protected enum Step
    {
        start,
        UpdateDb,
        RestoreAppData,
        DownloadAppInfo,
        Check,
        CheckNewApp,
        CheckRegistration,
        CheckMoveUpdate,
        DownloadWallpaper,
        CheckOpenLastBook,
        wait
    }

    /**
     * Names the step whose work is in progress; when that work finishes, the case with the same
     * name picks the next step.
     */
    protected Step              m_step              = Step.start;
    /**
     * Set to true whenever a fragment takes over the screen.
     */
    protected boolean           m_action            = false;
    /**
     * True between onResume and onPause; at the end of the chain it decides whether to close now
     * or wait.
     */
    protected boolean           m_foreground        = false;
    /**
     * Holds the progress dialog of the data copy or the database update; it is dismissed and
     * cleared when that work ends.
     */
    protected ProgressDialog    m_loadingDialog     = null;

	// Methods /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A grant starts the copy. Otherwise a warning is shown and the chain continues; m_step is
        // still RestoreAppData, so the next step is UpdateDb.
        if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startDataCopyTask();
        }
        else
        {
            Toast.makeText(this,  R.string.warning_permission_load_data, Toast.LENGTH_LONG).show();
            performNextStep();
        }
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment)
    {
        // do nothing
    }

    public void joinVkGroup()
    {
        // Opens the uri_app_group string through ContactUtils.contactSocial.
        ContactUtils.contactSocial(this, getString(R.string.uri_app_group));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
		
		// m_step starts as Step.start, so this call clears old data and begins the chain.
		performNextStep();
	}

    // Events //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume()
    {
        super.onResume();
        m_foreground = true;

        // The chain ended while the activity was paused and parked in wait, so the close it
        // skipped happens now.
        if(m_step == Step.wait)
        {
            close();
        }
    }

    @Override
    protected void onPause()
    {
        m_foreground = false;
        super.onPause();
    }
	
	public void performNextStep()
	{
        // The overlay is turned on at the start of every step; steps that show a dialog or
        // fragment turn it off again.
        GlobalProgress.activate(this, true);

		switch(m_step)
		{
		// If data was never copied and the restore package is installed, this enters
		// RestoreAppData and stops here. Otherwise it falls through into the next case and runs
		// UpdateDb at once.
		case start:
            clear();
            if(!getLibrarySettingsManager().get("app_data_copied", false))
            {
                String appPackageName = getRestoreAppPackageName();
                if(!TextUtils.isEmpty(appPackageName) && SoftUtils.isPackageInstalled(this, appPackageName))
                {
                    m_step = Step.RestoreAppData;
                    restoreAppData();
                    break;
                }
            }
		// Reached either by that fall-through or when the restore finishes, whether it succeeded,
		// failed or was declined.
		case RestoreAppData:
            m_step = Step.UpdateDb;
            updateDb();
			break;
		case UpdateDb:
			m_step = Step.DownloadAppInfo;
			downloadAppInfo();
			break;
		case DownloadAppInfo:
			m_step = Step.Check;
			check();
			break;
        case Check:
            // clear() removed "app_info" at start, so app info exists only if it was stored again
            // during DownloadAppInfo. Without it, every app-info check is skipped.
            if(getAppInfo() != null)
            {
                checkCacheReset();
                m_step = Step.CheckNewApp;
                checkNewApp();
            }
            else
            {
                m_step = Step.CheckOpenLastBook;
                checkOpenLastBook();
            }
            break;
        case CheckNewApp:
            m_step = Step.CheckRegistration;
            checkRegistration();
            break;
        case CheckRegistration:
            m_step = Step.CheckMoveUpdate;
            checkMoveUpdate();
            break;
        case CheckMoveUpdate:
            m_step = Step.DownloadWallpaper;
            downloadWallpaper();
            break;
        case DownloadWallpaper:
            m_step = Step.CheckOpenLastBook;
            checkOpenLastBook();
            break;
        case CheckOpenLastBook:
            // If the activity is in the foreground it closes now; otherwise m_step becomes wait
            // and onResume performs the close.
            if(m_foreground)
                close();
            else
                m_step = Step.wait;
            break;
		// wait and any step not listed do nothing.
		default:
			break;
		}
	}

    protected abstract void startDownloadService();

    private void clear()
    {
        // clear previous update data and caches
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // Removes the cached app info and deletes the file named by "file_db"; the "file_db" entry
        // itself stays.
        settingsManager.remove("app_info");
        String fileDbName = settingsManager.get("file_db");
        if(fileDbName != null)
        {
            File fileDb = FileManager.getInstance().getFile(fileDbName);
            if(fileDb != null && fileDb.exists())
                fileDb.delete();
        }
    }
    
    public abstract String getRestoreAppPackageName();
    
    protected void restoreAppData()
    {
        // If the permission is not granted right away, the copy is not started here; it continues
        // from onRequestPermissionsResult.
        if( PermissionUtils.acquirePermission(this,Manifest.permission.READ_EXTERNAL_STORAGE, 0)
                == PermissionUtils.AcquirePermissionResult.Granted)
        {
            startDataCopyTask();
        }
    }

    private void startDataCopyTask()
    {
        String packageName = getRestoreAppPackageName();
        File dir = FileManager.getInstance().getSharedFile(packageName);
        // A missing shared directory, or one listFiles cannot read, leads to a dialog. The
        // positive button shows CopyAppDataFragment. The negative button marks the data as copied,
        // so later launches skip restoring, and continues. The neutral button continues without
        // marking, so the question returns on the next launch.
        if(!dir.exists() || dir.listFiles() == null)
        {
            GlobalProgress.activate(this, false);
            DialogUtils.showDialog(this, R.layout.dialog_copy_app_data, false, new DialogUtils.ShowDialogListener()
            {
                @Override
                public void onClickPositiveButton()
                {
                    showFragment(CopyAppDataFragment.getInstance());
                }

                @Override
                public void onClickNegativeButton()
                {
                    getLibrarySettingsManager().set("app_data_copied", true);
                    performNextStep();
                }

                @Override
                public void onClickNeutralButton()
                {
                    performNextStep();
                }
            });
        }
        else
        {
            // The DB helper is closed before the copy task starts; the task reports back through
            // the IAppDataCopyListener callbacks below.
            LibraryApplication.getInstance().getDbHelper().close();
            new AppDataCopyTask(packageName, false, this).execute();
        }
    }

    @Override
    public void onAppDataCopyBegin(int filesCount)
    {
        GlobalProgress.activate(this, false);

        // The dialog's maximum is the file count, so for 40 files each progress callback moves the
        // bar out of 40.
        m_loadingDialog = createProgress(getString(R.string.dialog_app_data_load_title), true, false);
        m_loadingDialog.setMax(filesCount);
        m_loadingDialog.setProgress(0);
        m_loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_loadingDialog.show();
    }

    @Override
    public void onAppDataCopied(int progress)
    {
        progress(progress);
    }

    @Override
    public void onAppDataCopyEnd(String result)
    {
        // A null or empty result means success, and the data is marked as copied. An error dialog
        // continues on both click and cancel without marking, so the restore is attempted again on
        // the next launch.
        m_loadingDialog.dismiss();
        m_loadingDialog = null;

        if(result != null && !result.isEmpty())
        {
            DialogUtils.showErrorMessage(this, result, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    performNextStep();
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    performNextStep();
                }
            });
        }
        else
        {
            getLibrarySettingsManager().set("app_data_copied", true);
            performNextStep();
        }
    }

    protected void updateDb()
    {
        // Begin swaps the overlay for a progress dialog; end dismisses that dialog if there is one
        // and moves on to DownloadAppInfo.
        new DbUpdateTask(new DbUpdateTask.IDbUpdateListener()
        {
            @Override
            public void onDbUpdateBegin()
            {
                GlobalProgress.activate(AdminActivity.this, false);
                m_loadingDialog = createProgress(getString(R.string.dialog_db_update_title), false, true);
            }

            @Override
            public void onDbUpdateEnd()
            {
                if(m_loadingDialog != null)
                {
                    m_loadingDialog.dismiss();
                    m_loadingDialog = null;
                }

                performNextStep();
            }
        }).execute();
    }

	protected void downloadAppInfo()
    {
        // When connected, the chain waits for the DownloadAppInfo event in onEvent. Offline, the
        // activity closes and skips all remaining steps. A warning is shown first unless
        // "promoted" is set.
        if (NetworkManager.getInstance().isNetworkConnected(this))
        {
            startDownloadService();
        }
        else
        {
            GlobalProgress.activate(this, false);
            boolean promoted = getLibrarySettingsManager().get("promoted", false);
            if(!promoted)
            {
                DialogUtils.showErrorMessage(this, getString(R.string.warning_internet_connection), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int id)
                    {
                        close();
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        close();
                    }
                });
            }
            else
            {
                close();
            }
        }
    }

    @Override
    protected void onEvent(Event event)
    {
        super.onEvent(event);
        // Only a DownloadAppInfo event that arrives while m_step is DownloadAppInfo advances the
        // chain; duplicate or late events are ignored, so no step runs twice.
        switch(event.getTaskType())
        {
            case DownloadAppInfo:
                switch(m_step)
                {
                    case DownloadAppInfo:
                        performNextStep();
                        break;
                }
                break;
        }
    }

    protected void check()
    {
        // A hook that, by default, continues at once; subclasses can add work before calling
        // performNextStep.
        performNextStep();
    }

    protected void checkCacheReset()
    {
        // The graphics cache is cleared when either variant of the book info download, false or
        // true, is reported as necessary.
        if(DataService.isBookInfosDownloadNecessary(false) || DataService.isBookInfosDownloadNecessary(true))
        {
            GraphicsManager.getInstance().cleanCache();
        }
    }

    protected void checkNewApp()
    {
        AppInfo appInfo = getAppInfo();
        // A newApp number of zero or less means there is nothing to announce.
        if(appInfo.newApp.number <= 0)
        {
            performNextStep();
            return;
        }

        LibrarySettingsManager settingsManager = getLibrarySettingsManager();

        // A negative stored counter counts up once per run without notifying. For example, -2 is
        // stored as -1 and skipped, and the next run stores 0 and then compares it. A notification
        // is shown only when the counter is below number. Number is then stored, so each
        // announcement appears once: a stored 3 against number 4 shows it, and a stored 4 skips
        // it.
        Integer notifiedRemindNmbAppNew = settingsManager.get("notified_nmb_app_new");
        if(notifiedRemindNmbAppNew < 0)
        {
            notifiedRemindNmbAppNew++;
            settingsManager.set("notified_nmb_app_new", notifiedRemindNmbAppNew);
        }

        if(notifiedRemindNmbAppNew < 0 || notifiedRemindNmbAppNew >= appInfo.newApp.number)
        {
            performNextStep();
            return;
        }

        settingsManager.set("notified_nmb_app_new", appInfo.newApp.number);

        // Check if exists
        if(TextUtils.isEmpty(appInfo.newApp.packageName))
        {
            if(!TextUtils.isEmpty(appInfo.newApp.appUrl))
            {
                showFragment(NewAppFragment.getInstance());
            }
            else
            {
                performNextStep();
            }
        }
        else if(!SoftUtils.isPackageInstalled(this, appInfo.newApp.packageName))
        {
            showFragment(NewAppFragment.getInstance());
        }
        else
        {
            performNextStep();
        }
    }

    protected void checkRegistration()
    {
        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        final AppInfo appInfo = getAppInfo();
        // A registered device is re-checked only when the stored devices version is older than
        // appInfo.dbVersion.devices. The whole "devices" node is read once and searched for a
        // child keyed by this device id. If no child matches, promoted and registered are cleared.
        // The version is stored after a successful read; on cancel nothing is stored, so the check
        // repeats on the next launch.
        if(settingsManager.get("registered", false)
                && (Integer) settingsManager.get("db_version_devices") < appInfo.dbVersion.devices)
        {
            FirebaseDatabase.getInstance().getReference("devices")
                    .addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            boolean exists = false;
                            String deviceId = DeviceUtils.getDeviceId(AdminActivity.this);
                            for(DataSnapshot dataSnapshot2 : dataSnapshot.getChildren())
                            {
                                if(dataSnapshot2.getKey().equals(deviceId))
                                {
                                    exists = true;
                                    break;
                                }
                            }

                            if(!exists)
                            {
                                settingsManager.set("promoted", false);
                                settingsManager.set("registered", false);
                            }

                            settingsManager.set("db_version_devices", appInfo.dbVersion.devices);

                            performNextStep();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            performNextStep();
                        }
                    });
        }
        else
        {
            performNextStep();
        }
    }

    protected void checkMoveUpdate()
    {
        final AppInfo appInfo = getAppInfo();

        final LibraryApplication application = LibraryApplication.getInstance();
        final String currentPackageName = application.getAppPackageName();
        // An empty target package, or one equal to this app, takes the update path; any other
        // package takes the move path below.
        if(appInfo.packageName.isEmpty() || currentPackageName.equals(appInfo.packageName))
        {
            String currentAppVersion = application.getAppVersionName();
            // This runs when the installed version is older than the advertised one. If nothing
            // was notified, or an older version was, the new version is stored and the update
            // fragment shown. For example, current 1.2, update 1.3 and notified 1.2 prompt once
            // and store 1.3; the next launch finds 1.3 and skips.
            if(0 > SoftUtils.compareAppVersion(currentAppVersion, appInfo.appUpdate.version))
            {
                LibrarySettingsManager settingsManager = getLibrarySettingsManager();
                String updNotifiedVersion = settingsManager.get("notified_ver_app_update");
                if(updNotifiedVersion == null || 0 > SoftUtils.compareAppVersion(updNotifiedVersion, appInfo.appUpdate.version))
                {
                    settingsManager.set("notified_ver_app_update", appInfo.appUpdate.version);

                    showFragment(UpdateAppFragment.getInstance());
                    return;
                }
            }
            performNextStep();
            return;
        }

        // With neither package nor URL the chain continues. A URL alone shows the move fragment. A
        // package shows it only if PlayMarketUtils reports that package in the market.
        if(TextUtils.isEmpty(appInfo.blockSetting.packageName))
        {
            if(TextUtils.isEmpty(appInfo.blockSetting.url))
            {
                performNextStep();
                return;
            }


            showFragment(MoveAppFragment.getInstance());
        }
        else
        {
            PlayMarketUtils.checkPlayMarket(this, appInfo.blockSetting.packageName, new PlayMarketUtils.ICheckPlayMarketListener()
            {
                @Override
                public void onPlayMarketChecked(boolean inMarket)
                {
                    if(inMarket)
                    {
                        showFragment(MoveAppFragment.getInstance());
                    }
                    else
                    {
                        performNextStep();
                    }
                }
            });
        }
    }

    private void showFragment(Fragment fragment)
    {
        // Nothing is shown for a finishing activity, and the chain stops here.
        if(isFinishing())
            return;

        GlobalProgress.activate(this, false);

        m_action = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        try
        {
            // commitAllowingStateLoss, together with the catch, keeps a commit made after state
            // was saved from crashing the activity.
            fragmentManager.beginTransaction().replace(R.id.rl_fragment, fragment).commitAllowingStateLoss();
        }
        catch(IllegalStateException e)
        {
            // NOTE: Non fatal error can happen with fragment modification
        }
    }

    protected void downloadWallpaper()
    {
        AppInfo appInfo = getAppInfo();
        String savedWallpaperUrl = getLibrarySettingsManager().get("wallpaper_url");
        // Only a wallpaper URL that differs from the stored "wallpaper_url" triggers a download;
        // onWallpaperReady continues whatever path it receives.
        if(savedWallpaperUrl == null || !savedWallpaperUrl.equals(appInfo.wallpaperUrl))
        {
            new WallpaperDownloadTask(this).execute(appInfo.wallpaperUrl);
        }
        else
        {
            performNextStep();
        }
    }

    @Override
    public void onWallpaperReady(String filePath)
    {
        performNextStep();
    }

    protected void checkOpenLastBook()
    {
        // When the open-last-book setting is on and that book is downloaded, the activity closes
        // right away, skipping the foreground check in performNextStep.
        if((Boolean) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK))
        {
            BookInfo lastReadBook = Utils.getLastReadBook();
            if(lastReadBook != null && BookUtils.isBookDownloaded(lastReadBook))
            {
                close();
                return;
            }
        }

        performNextStep();
    }

    public AppInfo getAppInfo()
    {
        // Deserializes the stored object on each call; this gives null after clear() until it is
        // stored again.
        return getLibrarySettingsManager().getObject("app_info", AppInfo.class);
    }

    protected void close()
    {
        // Ads are initialised and the overlay turned off before finishing. Then either the
        // bookshelf or the library command starts, depending on the start-bookshelf setting.
        LibraryApplication.getInstance().initAd();

        GlobalProgress.activate(this, false);

        finish();

        boolean bookshelfFirst = getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        LibraryApplication.getInstance().startCommandActivity(this, bookshelfFirst ? LibraryDefines.COMMAND_BOOKSHELF : LibraryDefines.COMMAND_LIBRARY);
    }

}
