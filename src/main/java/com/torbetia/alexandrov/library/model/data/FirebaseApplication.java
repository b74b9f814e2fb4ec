package com.torbetia.alexandrov.library.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "apps" node or of the file database's apps map. url is the package name;
 * ApplicationArrayDownloadTask turns the entry into an Application.
 */
public class FirebaseApplication {

    /**
     * A key missing from the data leaves the empty string, not null.
     */
    @SerializedName("url")
    @Expose
    public String url = "";

    @SerializedName("name")
    @Expose
    public String name = "";

    @SerializedName("cover")
    @Expose
    public String cover = "";

    @SerializedName("desc")
    @Expose
    public String desc = "";

    /**
     * Deserialization needs this no-argument constructor.
     */
    public FirebaseApplication() {
    }
}
