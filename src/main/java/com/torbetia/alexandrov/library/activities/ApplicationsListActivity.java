/*
 * Shows the list of applications. An ApplicationArrayReadTask loads it from the local database,
 * and onApplicationArrayRead stores it in m_applications, marks newly installed packages and
 * passes it to the ApplicationListFragment in fl_applications. After the first read, a
 * DownloadApplications request goes to the data service, and the event that request produces
 * starts another read, so the screen refreshes in place. The fragment can be created before or
 * after the data arrives, so onFragmentCreated and showApplications both push the array to it.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.application.ApplicationListFragment;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.tasks.read.ApplicationArrayReadTask;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * The "book apps" screen: the applications served with the data, read from the local database
 * and read again when the data service brings a newer list. A tap opens the app's store page and
 * marks it viewed; leaving the screen marks every listed app viewed, so none counts as new after.
 */
public class ApplicationsListActivity extends SidePanelTitlebarWallpaperActivity
        implements BaseFragment.IFragmentListener, ApplicationListFragment.IApplicationListListener, ApplicationArrayReadTask.IApplicationArrayReadListener
{
    /**
     * Null until the first read reports back, and never null after that, because a failed read
     * becomes an empty array.
     */
    private ApplicationArray m_applications = null;
    /**
     * The read in progress, or null; it is cleared when the read reports back or the screen
     * finishes.
     */
    private ApplicationArrayReadTask m_readTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_applications_list);
        setTitlebarTitle(R.string.title_applications);

        // On recreation the fragment manager restores the existing fragment, and replacing it
        // would throw that restored fragment away.
        if(savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_applications, new ApplicationListFragment())
                    .commit();
        }

        // A read runs on every create, including recreation, because m_applications is not kept in
        // the saved state.
        startApplicationArrayRead();

        // The list shown now comes from the database; a newer served list arrives as an event.
        Intent intent = LibraryApplication.getInstance().getDataServiceStartIntent();
        // The service's DownloadApplications event later brings onEvent back here to start another
        // read.
        intent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadApplications));
        startService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // An app installed from its store page shows as installed on return.
        if(m_applications != null && updateInstalled(m_applications))
            showApplications();
    }

    @Override
    protected void onPause()
    {
        // Viewed flags are written only when the screen is really leaving, not when another screen
        // covers it, such as the store page opened by a tap.
        if(isFinishing())
        {
            if(m_readTask != null)
            {
                // Stops the pending read, since its result would only go to a screen that is going
                // away.
                m_readTask.cancel(true);
                m_readTask = null;
            }

            if(m_applications != null)
            {
                ApplicationDbHelper dbHelper = new ApplicationDbHelper();
                for(Application application : m_applications)
                {
                    // Only apps not yet viewed are written, one database set each; an empty list
                    // writes nothing.
                    if(!application.isViewed())
                    {
                        application.setViewed();
                        dbHelper.set(application);
                    }
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onEvent(Event event)
    {
        super.onEvent(event);

        // Only the applications download is acted on here; other task types are ignored after the
        // base handling above.
        switch(event.getTaskType())
        {
            case DownloadApplications:
                // The list is read again from the database rather than taken from the event.
                startApplicationArrayRead();
                break;
        }
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment)
    {
        // Handles a fragment created after the read finished; a fragment that exists earlier gets
        // the data from showApplications instead.
        if(fragment instanceof ApplicationListFragment && m_applications != null)
            ((ApplicationListFragment) fragment).setApplications(m_applications);
    }

    @Override
    public void onApplicationArrayRead(ApplicationArray array)
    {
        m_readTask = null;
        // A null result still leaves a non-null empty array, so the list shows empty rather than
        // staying unset.
        m_applications = array != null ? array : new ApplicationArray();
        // The installed check runs before the first display so the flags are already current; its
        // return value is unused because showApplications runs anyway.
        updateInstalled(m_applications);
        showApplications();
    }

    @Override
    public void onApplicationSelected(Application application)
    {
        // The write and the row refresh happen only on the first tap, while the store page opens
        // on every tap.
        if(!application.isViewed())
        {
            application.setViewed();
            new ApplicationDbHelper().set(application);

            ApplicationListFragment fragment = getListFragment();
            if(fragment != null)
                fragment.refreshApplication(application);
        }

        // The application's url holds its package name.
        PlayMarketUtils.openPlayMarket(this, application.url);
    }

    private void startApplicationArrayRead()
    {
        // Cancels any read still running so two reads cannot finish out of order and leave the
        // older list shown last.
        if(m_readTask != null)
            m_readTask.cancel(true);

        m_readTask = new ApplicationArrayReadTask(this);
        m_readTask.execute();
    }

    /**
     * @return true when some application turned out installed since it was stored.
     */
    private boolean updateInstalled(ApplicationArray applications)
    {
        // Each app not yet marked installed is checked by its url as a package name, and a newly
        // installed one is stored. The helper is created only on the first change, so a pass with
        // no change creates none. For example, three apps with one newly installed give one write
        // and a return value of true.
        boolean changed = false;
        ApplicationDbHelper dbHelper = null;
        for(Application application : applications)
        {
            if(!application.isInstalled() && SoftUtils.isPackageInstalled(this, application.url))
            {
                application.setInstalled();
                if(dbHelper == null)
                    dbHelper = new ApplicationDbHelper();
                dbHelper.set(application);
                changed = true;
            }
        }
        return changed;
    }

    private void showApplications()
    {
        ApplicationListFragment fragment = getListFragment();
        if(fragment != null)
            fragment.setApplications(m_applications);
    }

    private ApplicationListFragment getListFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_applications);
        // Null when the container is empty or holds another fragment type, which callers treat as
        // nothing to update.
        return fragment instanceof ApplicationListFragment ? (ApplicationListFragment) fragment : null;
    }
}
