/*
 * Downloads the whole database file over HTTP when needed and stores its file name in settings. It
 * then loads the file through DataService and, if no app_info exists yet, seeds app_info with the
 * file's book and fanfic versions. The outcome (Success, Fail or Unnecessary) is written to
 * m_data, which is returned wrapped in an Event. A download is needed when no file is recorded, or
 * when app_info exists and any data set is stale.
 */
package com.torbetia.alexandrov.app.tasks.download;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.R;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

import java.io.File;

public class FileDbDownloadTask extends com.torbetia.alexandrov.library.tasks.download.FileDbDownloadTask
{
  public FileDbDownloadTask( @NonNull DataService dataService, @NonNull DataTaskData data )
  {
    super( dataService, data );
  }

  @Override
  protected Event doInBackground( Void... voids )
  {
    if ( isDownloadNecessary() )
    {
      AppApplication app = (AppApplication) AppApplication.getInstance();
      SettingsManager settings = (SettingsManager)AppApplication.getInstance().getSettingsManager();

      // The download address comes from a string resource.
      File dbFile = downloadFileFromHttp( app.getString( R.string.http_file ) );

      // A failed download leaves the earlier file_db setting in place.
      if ( dbFile != null )
        settings.set( "file_db", dbFile.getName() );

      FileDb db = null;
      // A cancelled task skips loading, so it finishes as Fail.
      if ( !isCancelled() )
        db = DataService.getFileDb();

      if ( db != null )
      {
        AppInfo appInfo = settings.getObject( "app_info", AppInfo.class );
        // app_info is only seeded when absent; an existing app_info keeps its versions even if the
        // file carries newer ones.
        if ( appInfo == null )
        {
          appInfo = new AppInfo();
          appInfo.dbVersion.books = db.booksVersion;
          appInfo.dbVersion.fanfics = db.fanficsVersion;
          settings.setObject( "app_info", appInfo );
        }

        m_data.setTaskResult( DataTaskData.TaskResult.Success );
      }
      else
        m_data.setTaskResult( DataTaskData.TaskResult.Fail );
    }
    else
      m_data.setTaskResult( DataTaskData.TaskResult.Unnecessary );

    return new Event( m_data );
  }

  @Override
  protected boolean isDownloadNecessary()
  {
    SettingsManager settings = (SettingsManager)AppApplication.getInstance().getSettingsManager();
    // With no file recorded, a download is needed whatever app_info says.
    if ( settings.get( "file_db" ) == null )
      return true;

    AppInfo appInfo = settings.getObject( "app_info", AppInfo.class );
    // If a file is recorded but app_info is missing, this returns false, so no download happens.
    return appInfo != null &&
                           ( DataService.isApplicationsDownloadNecessary() ||
                           DataService.isAdsDownloadNecessary() ||
                           DataService.isBookInfosDownloadNecessary( false ) ||
                           DataService.isBookInfosDownloadNecessary( true ) );
  }
}
