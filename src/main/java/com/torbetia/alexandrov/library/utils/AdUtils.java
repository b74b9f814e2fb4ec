/*
 * Handles ad cover images: downloads a cover to internal storage under a random file name, loads a
 * stored cover through Picasso, and deletes an ad's database row together with its cover file.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.UUID;

public class AdUtils {

    /**
     * Expects ad.fileCover to name a stored file, as downloadAd sets it; the returned request
     * still needs a target.
     */
    public static RequestCreator loadAdCover(final Context context, final Ad ad){
        File file = FileManager.getInstance().getFile(ad.fileCover, FileManager.Location.Internal);
        return Picasso.with(context).load(file);
    }


    /**
     * Downloads only when no cover file is recorded, so later calls do nothing once a cover
     * exists; returns whether the ad ends up with one.
     */
    public static boolean downloadAd(@NonNull Ad ad){

        //download file
        if (ad.fileCover == null) {
            FileManager fileManager = FileManager.getInstance();
            // A random UUID name keeps one ad's cover from overwriting another's.
            String fileName_cover = UUID.randomUUID().toString() + ".png";
            // a null result means the download succeeded
            if (fileManager.downloadFile(ad.urlCover, fileName_cover,null, FileManager.Location.Internal) == null)
                ad.fileCover = fileName_cover;
            else {
                try {
                    fileManager.deleteFile(fileName_cover);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return ad.fileCover != null;
    }

    public static void deleteAd(Ad ad){

        // The row is deleted first; a failure deleting the cover file is only printed.
        AdDbHelper adDbHelper = new AdDbHelper();
        adDbHelper.delete(ad);
        try {
            FileManager fileManager = FileManager.getInstance();
            if(ad.fileCover!=null)fileManager.deleteFile(ad.fileCover, FileManager.Location.Internal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
