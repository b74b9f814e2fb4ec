/*
 * Turns the downloaded app-info text into an AppInfo for the library's app-info download task. The
 * text is parsed into a JSON tree and then mapped with the shared Gson instance.
 */
package com.torbetia.alexandrov.app.tasks.download;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.utils.SingletonGson;

public class AppInfoDownloadTask extends com.torbetia.alexandrov.library.tasks.download.AppInfoDownloadTask
{
  public AppInfoDownloadTask( @NonNull DataService dataService, @NonNull DataTaskData data )
  {
    super( dataService, data );
  }

  @Override
  protected AppInfo parseAppInfo( @NonNull String data )
  {
    // Stays null, and is returned as null, when the text is not valid JSON.
    AppInfo appInfo = null;
    try
    {
      JsonParser parser = new JsonParser();
      JsonElement element = parser.parse( data );
      Gson gson = SingletonGson.getInstance();
      appInfo = gson.fromJson( element, AppInfo.class );
    }
    catch ( JsonSyntaxException e )
    {
      // The syntax error is only printed, so malformed input never reaches the caller as an
      // exception.
      e.printStackTrace();
    }
    return appInfo;
  }
}
