/*
 * An abstract Android service that runs a queue of download tasks, which subclasses create.
 * onStartCommand queues an app-info download when no app info is stored, plus the requested task.
 * downloadCompleted then chains the next tasks according to the result. The list is re-sorted on
 * each add. A Created task starts only when no earlier task blocks it. If it needs the network
 * while offline, the service listens for connectivity instead. The service stops itself once the
 * list is empty.
 */
package com.torbetia.alexandrov.library.services;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.download.DataTask;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.tasks.download.DbObjectArrayDownloadTask;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DataService extends Service implements NetworkManager.INetworkListener
{
    /**
     * Intent extra key for the Parcelable DataTaskData describing the task to run.
     */
    public static final String INTENT_DATA_TASK_DATA = "data_task_data";

    /**
     * True while registered with NetworkManager as a listener; it prevents registering twice or
     * unregistering when not registered.
     */
    protected boolean m_waitNetwork = false;
    /**
     * The most recent startId. stopSelf(int) stops the service only if no newer start request has
     * arrived since.
     */
    protected int m_startId = 0;
    /**
     * Kept sorted by DataTask's ordering. startTasks relies on this order, because a task may only
     * be blocked by tasks before it.
     */
    protected ArrayList<DataTask> m_tasks = new ArrayList<>(10);

    @Override
    public IBinder onBind(Intent intent)
    {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or a missing extra leaves dataTaskData null. Then only the app-info check
        // can queue work.
        DataTaskData dataTaskData = intent != null ?
                (DataTaskData) intent.getParcelableExtra(INTENT_DATA_TASK_DATA) : null;

        // A PreDownloadAppInfo request skips this step, because createTask already turns that
        // request into an app-info task.
        if (dataTaskData == null || (dataTaskData.getTaskType() != DataTaskData.TaskType.PreDownloadAppInfo))
        {
            // Update app info first if necessary
            if (isAppInfoDownloadNecessary())
            {
                DataTask dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
                queueTask(dataTask);
            }
        }

        if (dataTaskData != null)
        {
            DataTask dataTask = createTask(dataTaskData);
            queueTask(dataTask);
        }

        boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected(this);
        startTasks(isNetworkConnected);

        // Recorded before checkStop so that stopSelf uses this request's id. If nothing was
        // queued, the service stops right away.
        m_startId = startId;
        checkStop();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stop tasks
        for (DataTask task : m_tasks)
        {
            // Only Started tasks are cancelled. Tasks still Created are simply dropped by clear().
            DataTask.TaskState ts = task.getTaskState();
            if (ts == DataTask.TaskState.Started)
                task.cancel(false);
        }
        m_tasks.clear();

        // Unregisters the network listener so it does not outlive the service.
        stopWaitNetwork();
        super.onDestroy();
    }

    public void downloadCompleted(DataTaskData taskData)
    {
        // Completed tasks are pruned first, so they neither block later tasks nor keep checkStop
        // from stopping the service.
        removeCompletedTasks();

        switch (taskData.getTaskResult())
        {
            // Only DownloadAppInfo chains anything here. An Unnecessary result for any other type,
            // DownloadFileDb included, queues nothing further.
            case Unnecessary:
                switch (taskData.getTaskType())
                {
                    case DownloadAppInfo:
                        if (isDownloadFileDbAllowed())
                        {
                            DataTask dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadFileDb));
                            queueTask(dataTask);
                        } else
                        {
                            DataTask dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications));
                            queueTask(dataTask);
                            dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadAds));
                            queueTask(dataTask);
                            dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
                            queueTask(dataTask);
                            dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
                            queueTask(dataTask);
                        }
                        break;
                }
                break;

            case Success:
                switch (taskData.getTaskType())
                {
                    case DownloadAppInfo:
                        // With the file db allowed, that download runs next and the content
                        // downloads wait for its Success. Otherwise control falls through and
                        // queues them at once.
                        if (isDownloadFileDbAllowed())
                        {
                            DataTask dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadFileDb));
                            queueTask(dataTask);
                            break;
                        }
                        // Without the file db, fall through to the content downloads

                    case DownloadFileDb:
                        // All four content downloads are queued together. queueTask re-sorts after
                        // each add, so their final order comes from DataTask's ordering, not from
                        // this sequence.
                        DataTask dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications));
                        queueTask(dataTask);
                        dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadAds));
                        queueTask(dataTask);
                        dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
                        queueTask(dataTask);
                        dataTask = createTask(new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
                        queueTask(dataTask);
                        break;
                }
                break;

            case Fail:
                // A failure is retried only when the device is offline. The same taskData is
                // queued again as a new task, and the service waits for connectivity. A failure
                // while online drops the task.
                boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected(this);
                if (!isNetworkConnected)
                {
                    DataTask dataTask = createTask(taskData);
                    queueTask(dataTask);
                    startWaitNetwork();
                }
                break;
        }

        // Starts any task that is now unblocked, then stops the service if the list ended up
        // empty.
        boolean isNetworkConnected = NetworkManager.getInstance().isNetworkConnected(this);
        startTasks(isNetworkConnected);
        checkStop();
    }

    @Override
    public synchronized void onNetworkStateChanged(NetworkInfo.DetailedState state)
    {
        // Acts only while waiting, and only on CONNECTED. It passes true without querying
        // NetworkManager again.
        if (m_waitNetwork && state == NetworkInfo.DetailedState.CONNECTED)
        {
            stopWaitNetwork();
            startTasks(true);
        }
    }

    protected synchronized void startWaitNetwork()
    {
        // Idempotent; a repeated call while already waiting does not register a second listener.
        if (!m_waitNetwork)
        {
            m_waitNetwork = true;
            NetworkManager.getInstance().startListen(this, this);
        }
    }

    protected synchronized void stopWaitNetwork()
    {
        if (m_waitNetwork)
        {
            NetworkManager.getInstance().stopListen(this, this);
            m_waitNetwork = false;
        }
    }

    protected synchronized void checkStop()
    {
        int tasksCount = m_tasks.size();
        if (tasksCount == 0)
            stopSelf(m_startId);
    }

    protected synchronized void queueTask(DataTask dataTask)
    {
        // Ignores the null that createTask returns for unknown types, and ignores a task already
        // in the list by equals.
        if ((dataTask != null) &&
                (!m_tasks.contains(dataTask)))
        {
            m_tasks.add(dataTask);
            Collections.sort(m_tasks);
        }
    }

    protected void removeCompletedTasks()
    {
        synchronized (this)
        {
            // i is decremented after each removal so the element that shifts into slot i is still
            // checked. For example, with [A done, B done], removing A makes i -1, the loop
            // increments it to 0, and B at index 0 is then removed.
            for (int i = 0; i < m_tasks.size(); i++)
            {
                DataTask task = m_tasks.get(i);
                DataTask.TaskState ts = task.getTaskState();
                if (ts == DataTask.TaskState.Completed)
                {
                    Log.d("DataService",  "Remove completed task: " + task.getLog());
                    m_tasks.remove(i);
                    --i;
                }
            }
        }
    }

    protected void startTasks(boolean isNetworkConnected)
    {
        for (int i = 0; i < m_tasks.size(); i++)
        {
            DataTask task = m_tasks.get(i);
            DataTask.TaskState ts = task.getTaskState();
            if (ts == DataTask.TaskState.Created)
            {
                // Check for blocking tasks
                for (int j = i - 1; j >= 0; j--)
                {
                    DataTask task_j = m_tasks.get(j);

                    boolean taskBlocked = task.isBlockingTask(task_j);
                    if (taskBlocked)
                    {
                        task = null;
                        break;
                    }
                }

                if (task != null)
                {
                    boolean isNetworkRequired = task.isNetworkRequired();
                    // A network task goes through startParallel only when connected. Otherwise it
                    // stays Created and the service starts waiting for the network. Tasks that
                    // don't need the network always go through startSerial.
                    if (isNetworkRequired)
                    {
                        if (isNetworkConnected)
                        {
                            Log.d("DataService",  "Start task parallel: " + task.getLog());
                            task.startParallel();
                        } else
                            startWaitNetwork();
                    } else
                    {
                        Log.d("DataService",  "Start task serial: " + task.getLog());
                        task.startSerial();
                    }
                }
            }
        }

        // The list is sorted again before returning, so the next pass sees it in order.
        Collections.sort(m_tasks);
    }

    /**
     * Subclass factories. A null return is tolerated, since queueTask drops it.
     */
    protected abstract DataTask createAppInfoDownloadTask(DataTaskData taskData);
    protected abstract DataTask createFileDbDownloadTask(DataTaskData taskData);

    protected abstract DataTask createApplicationsDownloadTask(DataTaskData taskData);
    protected abstract DataTask createAdsDownloadTask(DataTaskData taskData);
    protected abstract DataTask createBookInfosDownloadTask(DataTaskData taskData, boolean isFanfic);

    protected DataTask createTask(DataTaskData taskData)
    {
        // PreDownloadAppInfo and DownloadAppInfo share one factory. Any type not listed returns
        // null.
        switch (taskData.getTaskType())
        {
            case PreDownloadAppInfo:
            case DownloadAppInfo:
                return createAppInfoDownloadTask(taskData);
            case DownloadFileDb:
                return createFileDbDownloadTask(taskData);
            case DownloadApplications:
                return createApplicationsDownloadTask(taskData);
            case DownloadAds:
                return createAdsDownloadTask(taskData);

            case DownloadFanfics:
                return createBookInfosDownloadTask(taskData, true);
            case DownloadBooks:
                return createBookInfosDownloadTask(taskData, false);

            default:
                return null;
        }
    }

    /**
     * Read by downloadCompleted to decide whether the file db download comes between app info and
     * the content downloads.
     */
    protected abstract boolean isDownloadFileDbAllowed();
    public abstract boolean isDownloadFirebaseDbAllowed(DbObjectArrayDownloadTask.ContentType contentType);

    public static boolean isAppInfoDownloadNecessary()
    {
        LibraryApplication application = LibraryApplication.getInstance();
        LibrarySettingsManager settingsManager = application.getSettingsManager();

        // App info is needed only when no "app_info" object is stored. Once one is stored, this
        // check never asks for it again.
        AppInfo appInfo = settingsManager.getObject("app_info", AppInfo.class);
        return appInfo == null;
    }

    public static boolean isAdsDownloadNecessary()
    {
        LibraryApplication application = LibraryApplication.getInstance();
        LibrarySettingsManager settingsManager = application.getSettingsManager();

        // A missing stored version reads as -1, so any stored app info with a version of 0 or more
        // triggers a download. Ads are compared against dbVersion.moreApps, the same field used
        // for applications. For example, a stored 3 against moreApps 4 gives true, and no app info
        // gives false.
        int versionCurrent = settingsManager.get("db_version_ads", -1);
        AppInfo appInfo = settingsManager.getObject("app_info", AppInfo.class);
        return (appInfo != null) && (versionCurrent < appInfo.dbVersion.moreApps);
    }

    public static boolean isApplicationsDownloadNecessary()
    {
        LibraryApplication application = LibraryApplication.getInstance();
        LibrarySettingsManager settingsManager = application.getSettingsManager();

        int versionCurrent = settingsManager.get("db_version_apps", -1);
        AppInfo appInfo = settingsManager.getObject("app_info", AppInfo.class);
        return (appInfo != null) && (versionCurrent < appInfo.dbVersion.moreApps);
    }

    public static boolean isBookInfosDownloadNecessary(boolean isFanfic)
    {
        LibraryApplication application = LibraryApplication.getInstance();
        LibrarySettingsManager settingsManager = application.getSettingsManager();
        AppInfo appInfo = settingsManager.getObject("app_info", AppInfo.class);

        // Fanfics and books use separate settings keys and separate AppInfo version fields, so
        // each kind is refreshed on its own.
        if (isFanfic)
        {
            int versionCurrent = settingsManager.get("db_version_fanfics", -1);
            return (appInfo != null) && (versionCurrent < appInfo.dbVersion.fanfics);
        } else
        {
            int versionCurrent = settingsManager.get("db_version_books", -1);
            return (appInfo != null) && (versionCurrent < appInfo.dbVersion.books);
        }
    }
}
