package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torbetia.alexandrov.library.LibraryDefines;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class PlayMarketUtils {

    public interface ICheckPlayMarketListener {
        void onPlayMarketChecked(boolean inMarket);
    }

    private static final String TAG = "PlayMarketUtils";
    /**
     * The market scheme opens the store app; the https address of the same page serves browsers.
     */
    private static final String URI_MARKET = "market://details?id=";
    private static final String URL_STORE = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the app's store page in the store app, or in a browser when no store app is there.
     * Returns false when neither could be opened.
     */
    public static boolean openPlayMarket(Context context, String packageName) {
        // A null or empty package name returns false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_MARKET + packageName));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the web page is tried and its result is
            // returned.
            return SoftUtils.openUri(context, getStoreUrl(packageName));
        }
    }

    private static String getStoreUrl(String packageName) {
        return URL_STORE + packageName;
    }

    /**
     * Asks the store in the background whether it has a page for the package; the answer comes on
     * the main thread, false also when the store cannot be reached.
     */
    public static void checkPlayMarket(Context context, final String packageName, final ICheckPlayMarketListener listener) {
        // execute runs such tasks one at a time on a shared background thread, so this check waits
        // behind other tasks started the same way.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // An empty name gives false without a network request.
                return !TextUtils.isEmpty(packageName) && isInMarket(packageName);
            }

            @Override
            protected void onPostExecute(Boolean inMarket) {
                // The listener may be null; the check then has no visible effect.
                if (listener != null) {
                    listener.onPlayMarketChecked(inMarket);
                }
            }
        }.execute();
    }

    private static boolean isInMarket(String packageName) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getStoreUrl(packageName)).openConnection();
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(LibraryDefines.TIMEOUT_URL_CONNECTION_CONNECT_S));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(LibraryDefines.TIMEOUT_URL_CONNECTION_READ_S));
            // Only the status is needed, so no body is downloaded.
            connection.setRequestMethod("HEAD");
            // The store answers 404 for a package it does not list.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "checkPlayMarket " + packageName + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
