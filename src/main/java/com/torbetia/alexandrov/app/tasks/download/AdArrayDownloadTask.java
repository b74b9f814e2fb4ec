/*
 * Supplies the ad list for the library's ad download task from the locally cached database file.
 * Whether a download is needed is decided by DataService. loadFromFile fetches the cached FileDb
 * and, if there is one, turns each stored FirebaseAd into an Ad with the inherited createAd.
 */
package com.torbetia.alexandrov.app.tasks.download;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

import java.util.ArrayList;
import java.util.Map;

public class AdArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.download.AdArrayDownloadTask
{
  public AdArrayDownloadTask( @NonNull DataService dataService, @NonNull DataTaskData data )
  {
    super( dataService, data );
  }

  @Override
  protected boolean isDownloadNecessary()
  {
    return DataService.isAdsDownloadNecessary();
  }

  @Override
  protected ArrayList<Ad> loadFromFile()
  {
    // Stays null when DataService has no FileDb, so callers get null rather than an empty list.
    ArrayList<Ad> ads = null;
    FileDb db = DataService.getFileDb();
    if ( db != null )
      ads = createFromFileDb( db );

    return ads;
  }

  private ArrayList<Ad> createFromFileDb( @NonNull FileDb db )
  {
    ArrayList<Ad> ads = new ArrayList<>();
    // A database without an ads map yields an empty list. Map keys are dropped, and list order
    // follows the map's iteration order.
    if ( db.ads != null )
      for ( Map.Entry<String, FirebaseAd> dbEntry : db.ads.entrySet() )
        ads.add( createAd( dbEntry.getValue() ) );

    return ads;
  }
}
