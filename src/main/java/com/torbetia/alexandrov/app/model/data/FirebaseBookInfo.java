package com.torbetia.alexandrov.app.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One book or fanfic entry of the file database or of the "books" / "fanfics" nodes.
 * BookInfoArrayDownloadTask maps author to authors, group to series, series to cycle, number to
 * the cycle number, and any non-zero gold to the Gold flag. Strings default to empty, since the
 * book_info columns take no nulls.
 */
public class FirebaseBookInfo
{
  @SerializedName( "title" )
  @Expose
  public String title = "";

  @SerializedName( "author" )
  @Expose
  public String author = "";

  @SerializedName( "group" )
  @Expose
  public String group = "";

  @SerializedName( "series" )
  @Expose
  public String series = "";

  @SerializedName( "number" )
  @Expose
  public long number = 0;

  @SerializedName( "desc" )
  @Expose
  public String desc = "";

  @SerializedName( "cover" )
  @Expose
  public String cover = "";

  @SerializedName( "url" )
  @Expose
  public String url = "";

  /**
   * An int rather than a boolean: any non-zero value counts as gold.
   */
  @SerializedName( "gold" )
  @Expose
  public int gold = 0;

  /**
   * Gson calls this constructor, so an absent key keeps the empty string or zero; a key given as
   * JSON null still sets the field to null.
   */
  public FirebaseBookInfo()
  {
  }
}
