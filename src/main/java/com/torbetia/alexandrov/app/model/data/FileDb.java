package com.torbetia.alexandrov.app.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;

import java.util.HashMap;

/**
 * The downloaded file database, read from JSON: books, fanfics, applications and ads keyed by
 * their entry keys, and the versions of the book and fanfic lists. A missing map stays null.
 */
public class FileDb
{
  /**
   * A key absent from the JSON leaves its map null, so readers check each map before iterating it.
   */
  @SerializedName( "books" )
  @Expose
  public HashMap<String, FirebaseBookInfo> books = null;

  @SerializedName( "fanfics" )
  @Expose
  public HashMap<String, FirebaseBookInfo> fanfics = null;

  @SerializedName( "apps" )
  @Expose
  public HashMap<String, FirebaseApplication> apps = null;

  @SerializedName( "ads" )
  @Expose
  public HashMap<String, FirebaseAd> ads = null;

  /**
   * 0 when the file gives none, so a first run still loads the lists (stored versions start at -1).
   */
  @SerializedName( "booksVersion" )
  @Expose
  public int booksVersion = 0;

  /**
   * Same rule as booksVersion: 0 when absent, which is above the stored -1, so fanfics load on a
   * first run.
   */
  @SerializedName( "fanficsVersion" )
  @Expose
  public int fanficsVersion = 0;

  /**
   * Gson builds instances through this no-argument constructor, so the field defaults above hold
   * for absent keys.
   */
  public FileDb()
  {
  }
}
