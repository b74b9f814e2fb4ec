/*
 * Builds book or fanfic BookInfo records for the library's download task, with one flag choosing
 * between the two sets. Records come from Firebase snapshots through createObject or from the
 * cached FileDb through loadFromFile, and both paths go through createBookInfo. The database
 * version to load is read from the stored app_info, and the loaded version is saved under a
 * per-set key. The numeric index and the id of each record are derived from its database key.
 */
package com.torbetia.alexandrov.app.tasks.download;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.model.data.FirebaseBookInfo;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

import java.util.HashMap;
import java.util.Map;

public class BookInfoArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.download.BookInfoArrayDownloadTask
{
  /**
   * Key fragments searched for inside each record key to find where the number starts; the fanfic
   * fragment is shorter than the Firebase node name "fanfics".
   */
  private static final String DB_ENTRY_KEY_BOOK = "books";
  private static final String DB_ENTRY_KEY_FANFIC = "fan";


  public BookInfoArrayDownloadTask( @NonNull DataService dataService, @NonNull DataTaskData data, boolean fanfics )
  {
    super( dataService, data, fanfics );
  }

  @Override
  protected boolean isDownloadNecessary()
  {
    return DataService.isBookInfosDownloadNecessary( m_fanfics );
  }

  @Override
  public boolean isNetworkRequired()
  {
    return super.isNetworkRequired();
  }

  @Override
  protected BookInfoArray loadFromFile()
  {
    BookInfoArray bookInfos = null;
    FileDb db = DataService.getFileDb();
    if ( db != null )
      bookInfos = createFromFileDb( db );

    return bookInfos;
  }

  @Override
  protected DatabaseReference getFirebaseReference()
  {
    if ( m_fanfics )
      return FirebaseDatabase.getInstance().getReference( "fanfics" );
    else
      return FirebaseDatabase.getInstance().getReference( DB_ENTRY_KEY_BOOK );
  }

  @Override
  protected int getLoadingDbVersion()
  {
    // Returns -1 when no app_info has been stored yet; otherwise returns the books or fanfics
    // version that matches the flag.
    SettingsManager settings = (SettingsManager)AppApplication.getInstance().getSettingsManager();
    AppInfo appInfo = settings.getObject( "app_info", AppInfo.class );
    if ( appInfo != null )
    {
      if ( m_fanfics )
        return appInfo.dbVersion.fanfics;
      else
        return appInfo.dbVersion.books;
    }
    return -1;
  }

  @Override
  protected void saveLoadedDbVersion( int dbVersion )
  {
    SettingsManager settings = (SettingsManager)AppApplication.getInstance().getSettingsManager();
    // Books and fanfics keep separate saved versions, so loading one set does not mark the other
    // as current.
    if ( m_fanfics )
      settings.set( "db_version_fanfics", dbVersion );
    else
      settings.set( "db_version_books", dbVersion );
  }

  @Override
  protected BookInfoArray getAll()
  {
    if ( m_fanfics )
      return m_bookInfoDbHelper.getAllFanfics();
    else
      return m_bookInfoDbHelper.getAllBooks();
  }

  @Override
  protected BookInfo createObject( @NonNull DataSnapshot dataSnapshot )
  {
    // The snapshot key, not a field of the value, carries the record's number.
    FirebaseBookInfo firebaseBookInfo = dataSnapshot.getValue( FirebaseBookInfo.class );
    return createBookInfo( dataSnapshot.getKey(), firebaseBookInfo );
  }

  private BookInfo createBookInfo( @NonNull String dataKey, @NonNull FirebaseBookInfo firebaseBookInfo )
  {
    BookInfo bookInfo = new BookInfo();
    bookInfo.title = firebaseBookInfo.title;
    bookInfo.authors = firebaseBookInfo.author;
    bookInfo.series = firebaseBookInfo.group;
    // The Firebase field names are shifted: group becomes series, series becomes cycle, and author
    // becomes authors.
    bookInfo.cycle = firebaseBookInfo.series;
    bookInfo.cycleNumber = firebaseBookInfo.number;
    bookInfo.description = firebaseBookInfo.desc;
    bookInfo.urlCover = firebaseBookInfo.cover;
    bookInfo.urlText = firebaseBookInfo.url;

    // Every fanfic gets the Fanfic flag; any non-zero gold value adds the Gold flag.
    int flags = m_fanfics ? BookInfo.Flags.Fanfic.toInt() : BookInfo.Flags.none.toInt();
    if ( firebaseBookInfo.gold != 0 )
      flags = BookInfo.Flags.Gold.set( flags );
    bookInfo.flags = flags;

    // Index is the number after the entry key; a leading digit before the key adds thousands
    String entryKey = m_fanfics ? DB_ENTRY_KEY_FANFIC : DB_ENTRY_KEY_BOOK;
    // Examples: "books12" has an empty prefix, so index is 12. "2books7" gives 2000 + 7 = 2007.
    // "12books3" gives 1003, because only the first prefix character is read.
    int index = dataKey.indexOf( entryKey );
    if ( index >= 0 )
    {
      int iDeactiveBooks = 0;
      String idStart = dataKey.substring( 0, index);
      if ( !TextUtils.isEmpty( idStart ) )
      {
        int value = Character.getNumericValue( idStart.charAt( 0 ) );
        iDeactiveBooks = value * 1000;
      }
      String idEnd = dataKey.substring( index + entryKey.length() );

      try
      {
        bookInfo.index = iDeactiveBooks + Integer.parseInt( idEnd );
      }
      catch ( NumberFormatException e )
      {
        // On a non-numeric suffix the error is only printed and index keeps its earlier value; the
        // id below is still built.
        e.printStackTrace();
      }
    }
    // The id depends only on the prefix and index, so two keys that resolve to the same index get
    // the same id.
    bookInfo.id = ( m_fanfics ? LibraryDefines.BOOK_INFO_ID_PREFIX_FANFIC : LibraryDefines.BOOK_INFO_ID_PREFIX_BOOK ) + Integer.toString( bookInfo.index );

    return bookInfo;
  }

  private BookInfoArray createFromFileDb( @NonNull FileDb db )
  {
    BookInfoArray bookInfos = new BookInfoArray();

    HashMap<String, FirebaseBookInfo> firebaseBooks;
    if ( m_fanfics )
      firebaseBooks = db.fanfics;
    else
      firebaseBooks = db.books;

    // A missing map for the chosen set gives an empty array rather than null.
    if ( firebaseBooks != null )
      for ( Map.Entry<String, FirebaseBookInfo> dbEntry : firebaseBooks.entrySet() )
      {
        FirebaseBookInfo firebaseBookInfo = dbEntry.getValue();
        bookInfos.add( createBookInfo( dbEntry.getKey(), firebaseBookInfo ) );
      }

    return bookInfos;
  }

  /**
   * Logs likely duplicate books under the tag "Double". Each entry is compared only with the
   * entries after it in iteration order, so each pair is checked once. A pair counts as a
   * duplicate when the keys differ in their first character, one title contains the other ignoring
   * case, and the authors are equal ignoring case.
   */
  private void logDuplicates( @NonNull HashMap<String, FirebaseBookInfo> firebaseBooks )
  {
    for ( Map.Entry<String, FirebaseBookInfo> dbEntry : firebaseBooks.entrySet() )
    {
      String key = dbEntry.getKey();
      FirebaseBookInfo bookInfo = dbEntry.getValue();
      boolean pastOuterEntry = false;
      for ( Map.Entry<String, FirebaseBookInfo> entry : firebaseBooks.entrySet() )
      {
        // Skips entries up to and including the outer entry itself.
        if ( !pastOuterEntry )
        {
          String otherKey = entry.getKey();
          if ( otherKey.equals( key ) )
            pastOuterEntry = true;
          continue;
        }

        FirebaseBookInfo otherBookInfo = entry.getValue();
        if ( key.substring( 0, 1 ).equals( entry.getKey().substring( 0, 1  ) ) )
          continue;
        if ( !( bookInfo.title.toLowerCase().contains( otherBookInfo.title.toLowerCase() ) || otherBookInfo.title.toLowerCase().contains( bookInfo.title.toLowerCase() ) ) )
          continue;
        if ( !bookInfo.author.toLowerCase().equals( otherBookInfo.author.toLowerCase() ) )
          continue;

        Log.d( "Double", key + " = " + entry.getKey() );
        Log.d( "Double", "  " + bookInfo.title );
        Log.d( "Double", "  " + bookInfo.author );
      }
    }
  }
};
