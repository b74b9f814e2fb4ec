package com.torbetia.alexandrov.library.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "ads" node or of the file database's ads map: the link the ad opens and the
 * URL of its image. AdArrayDownloadTask turns it into an Ad.
 */
public class FirebaseAd {

    /**
     * With the no-argument constructor, a key missing from the data leaves the empty string, not
     * null.
     */
    @SerializedName("url")
    @Expose
    public String url = "";

    @SerializedName("cover")
    @Expose
    public String cover = "";

    /**
     * Deserialization needs this no-argument constructor.
     */
    public FirebaseAd() {
    }
}
