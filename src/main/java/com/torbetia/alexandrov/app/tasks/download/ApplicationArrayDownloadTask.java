/*
 * Supplies the application list for the library's application download task from the locally
 * cached database file. Whether a download is needed is decided by DataService. loadFromFile reads
 * the cached FileDb and converts each stored FirebaseApplication with the inherited
 * createApplication.
 */
package com.torbetia.alexandrov.app.tasks.download;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

import java.util.Map;

public class ApplicationArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.download.ApplicationArrayDownloadTask
{

  public ApplicationArrayDownloadTask( @NonNull DataService dataService, @NonNull DataTaskData data )
  {
    super( dataService, data );
  }

  @Override
  protected boolean isDownloadNecessary()
  {
    return DataService.isApplicationsDownloadNecessary();
  }

  @Override
  protected ApplicationArray loadFromFile()
  {
    // Stays null when no FileDb is available, so callers get null rather than an empty array.
    ApplicationArray apps = null;
    FileDb db = DataService.getFileDb();
    if ( db != null )
      apps = createFromFileDb( db );

    return apps;
  }

  private ApplicationArray createFromFileDb( @NonNull FileDb db )
  {
    ApplicationArray apps = new ApplicationArray();
    // A missing apps map gives an empty ApplicationArray. Keys are ignored and only the values are
    // converted.
    if ( db.apps != null )
      for ( Map.Entry<String, FirebaseApplication> dbEntry : db.apps.entrySet() )
        apps.add( createApplication( dbEntry.getValue() ) );

    return apps;
  }
}
