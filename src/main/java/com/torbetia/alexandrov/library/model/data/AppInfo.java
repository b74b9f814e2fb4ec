/*
 * Plain data holder for application-wide settings: top-level strings plus nested groups for an
 * update notice, ad configuration, a promoted app, a block notice and database version numbers.
 * Every group field is created at construction, so none starts null. The annotated nested classes
 * map JSON keys to fields through Gson's @SerializedName and @Expose.
 */
package com.torbetia.alexandrov.library.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo {

    /**
     * A non-static inner class, as are NewAppInfo and AppUpdateInfo, so each instance needs an
     * enclosing AppInfo; the field initializers at the end of AppInfo supply it.
     */
    public class UpdateInfo {
        @SerializedName("newAppLink")
        @Expose
        public String url;
        @SerializedName("newAppPackage")
        @Expose
        public String packageName;
        @SerializedName("messageText")
        @Expose
        public String message;
    }

    public static class AdInfo {
        @SerializedName("adProvider")
        @Expose
        public String provider = "";

        @SerializedName("menuAdType")
        @Expose
        public String menuAdType = "";

        @SerializedName("idAdmob")
        @Expose
        public String admobInterstitialId = "";
        @SerializedName("idAdmobRewarded")
        @Expose
        public String admobRewardedId = "";
        @SerializedName("adBookDownloadPercent")
        @Expose
        public int bookDownloadPercent = 50;

        AdInfo() {}
    }

    public class NewAppInfo {
        @SerializedName("number")
        @Expose
        public int number = 0;
        @SerializedName("package")
        @Expose
        public String packageName = null;
        @SerializedName("image")
        @Expose
        public String imageUrl = null;
        @SerializedName("linkForNewAppSite")
        @Expose
        public String appUrl = null;

        NewAppInfo() {}
    }

    /**
     * Carries no Gson annotations, unlike the other groups; each counter starts at -1 until
     * assigned.
     */
    public static class DbVersionInfo {
        public int books   = -1;
        public int fanfics = -1;
        public int devices = -1;
        public int moreApps = -1;
    }

    public class AppUpdateInfo {
        @SerializedName("appVersion")
        @Expose
        public String version = null;
        @SerializedName("appUpdateMessage")
        @Expose
        public String message = null;
        @SerializedName("linkForUpdateSite")
        @Expose
        public String url = null;

        AppUpdateInfo() {}
    }

    public String packageName     = "";
    public String wallpaperUrl    = "";
    public String opdsUrl         = "";
    public String contact         = "";
    public String linkPereezd     = "";
    public AppUpdateInfo appUpdate = new AppUpdateInfo();
    public DbVersionInfo dbVersion = new DbVersionInfo();

    public int newDB = 0;
    public NewAppInfo newApp = new NewAppInfo();
    public AdInfo adSetting= new AdInfo();
    public UpdateInfo blockSetting = new UpdateInfo();
}
