/*
 * Supplies the ad-specific hooks of DbObjectArrayDownloadTask. Ads come from the "ads" Firebase
 * node as FirebaseAd snapshots and are turned into Ad records. The version to compare against
 * comes from the stored app info. Saving an ad first fetches it through AdUtils and then records
 * it with AdDbHelper.
 */
package com.torbetia.alexandrov.library.tasks.download;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.AdUtils;

import java.util.ArrayList;

public abstract class AdArrayDownloadTask extends DbObjectArrayDownloadTask<Ad, ArrayList<Ad>> {
    protected AdDbHelper m_adDbHelper;

    public AdArrayDownloadTask(DataService i_service, DataTaskData i_data) {
        super(i_service, i_data);
        m_adDbHelper = new AdDbHelper();
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Ad;
    }

    @Override
    protected DatabaseReference getFirebaseReference() {
        return FirebaseDatabase.getInstance().getReference("ads");
    }

    /**
     * Reads the moreApps version from the app info that AppInfoDownloadTask stores under
     * "app_info". When that entry is missing, for example after a failed app-info download removed
     * it, the method returns -1.
     */
    @Override
    protected int getLoadingDbVersion() {
        final AppInfo info = LibraryApplication.getInstance().getSettingsManager().getObject(
                "app_info",
                AppInfo.class);
        if (info != null)
            return info.dbVersion.moreApps;
        return -1;
    }

    /**
     * The loaded version is written under its own "db_version_ads" key, not back into the app info
     * object.
     */
    @Override
    protected void saveLoadedDbVersion(int i_version) {
        LibraryApplication.getInstance().getSettingsManager().set("db_version_ads", i_version);
    }

    @Override
    protected Event createEvent(ArrayList<Ad> i_array) {
        return new AdEvent(m_data);
    }

    @Override
    protected ArrayList<Ad> getAll() {
        return m_adDbHelper.getAll();
    }

    @Override
    protected Ad createObject(DataSnapshot i_dataSnapshot) {
        FirebaseAd ad = i_dataSnapshot.getValue(FirebaseAd.class);
        return createAd(ad);
    }

    @Override
    protected boolean isObjectDeletable(Ad i_object) {
        return true;
    }

    @Override
    protected void deleteObject(Ad i_object) {
        AdUtils.deleteAd(i_object);
    }

    /**
     * The database row is written only when AdUtils.downloadAd reports success, so a failed fetch
     * leaves no record for that ad.
     */
    @Override
    protected void saveObject(Ad i_object) {
        final boolean saved = AdUtils.downloadAd(i_object);
        if (saved)
            m_adDbHelper.set(i_object);
    }

    /**
     * Only the link and the cover come from the snapshot; flags start at none.
     */
    protected Ad createAd(FirebaseAd i_firebaseAd) {
        final Ad ad = new Ad();
        ad.link = i_firebaseAd.url;
        ad.urlCover = i_firebaseAd.cover;
        ad.flags = Ad.Flags.none.toInt();
        return ad;
    }
}
