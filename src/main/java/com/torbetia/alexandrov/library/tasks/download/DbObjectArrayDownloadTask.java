/*
 * Brings a locally held array of database objects in line with a freshly loaded copy, on a
 * background task. It first tries loadFromFile and falls back to a one-shot read from the Firebase
 * Realtime Database when the service allows it. It then removes local objects that are missing
 * from the loaded copy, merges or adds the loaded ones, saves each one and records the new
 * database version. The Firebase read is asynchronous, so the worker thread blocks in waitLoaded
 * until a data callback, an error callback or a 3-second "not connected" timer calls notifyLoaded.
 * Subclasses supply storage, object creation and the event built from the result.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.DbObject;
import com.torbetia.alexandrov.library.services.DataService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class DbObjectArrayDownloadTask<O extends DbObject, A extends ArrayList<O>> extends DataTask {

    /**
     * Stays -1 unless a load succeeded; it is then set from getLoadingDbVersion and stamped on
     * objects that are new to the local array.
     */
    private int m_dbVersion = -1;

    // set by notifyLoaded, so a notify that comes before waitLoaded is not lost
    private boolean m_loaded = false;


    protected DbObjectArrayDownloadTask (@NonNull DataService service, @NonNull DataTaskData data) {
        super(service, data);
    }


    @Override
    protected Event doInBackground (Void... voids) {
        // The local array is changed in place and is handed to createEvent in every branch, so
        // Fail and Unnecessary still report the unchanged local data.
        A all = getAll();

        if (isDownloadNecessary()) {
            A loaded = loadFromFile();
            // A null from loadFromFile is what triggers the Firebase fallback, and only for
            // content types the service permits.
            if (loaded == null && m_service.isDownloadFirebaseDbAllowed(getContentType()))
                loaded = loadFromFirebase(all);

            if (loaded != null) {
                m_dbVersion = getLoadingDbVersion();
                // Decrementing i after remove makes the loop look at the element that slid into
                // slot i; e.g. for [a,b,c] with b removed at i=1, i becomes 0, then 1, which is
                // now c.
                for (int i = 0; i < all.size() && !isCancelled(); i++) {
                    O obj = all.get(i);

                    // Membership is decided by indexOf, so it rests on the equals of the object
                    // type; objects the subclass marks as not deletable are kept even when missing
                    // from the loaded copy.
                    if (loaded.indexOf(obj) < 0 && isObjectDeletable(obj)) {
                        all.remove(i--);
                        deleteObject(obj);
                    }
                }

                for (O obj : loaded) {
                    if (isCancelled()) break;

                    int index = all.indexOf(obj);
                    // An existing local object is replaced by the loaded one after merging its
                    // local state into it, so it keeps its place in the array.
                    if (index >= 0) {
                        obj.merge(all.get(index));
                        all.set(index, obj);
                    }
                    else {
                        // Only objects that are new to the array get the loading database version.
                        obj.setDbVersion(m_dbVersion);
                        all.add(obj);
                    }
                    // Every loaded object is saved, whether it was merged or newly added.
                    saveObject(obj);
                }
                saveLoadedDbVersion(m_dbVersion);

                m_data.setTaskResult(DataTaskData.TaskResult.Success);
            }
            else
                m_data.setTaskResult(DataTaskData.TaskResult.Fail);
        }
        else
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);

        return createEvent(all);
    }

    /**
     * Returns null when no data arrived, because of a read error, or because the client reported
     * it was disconnected for 3 seconds. Otherwise it returns a cleared clone of the given array,
     * filled with the objects created from the snapshot.
     */
    private A loadFromFirebase (final A array) {
        // A holder object lets the anonymous listeners write results that the enclosing method
        // reads after the wait.
        class FinalVars { A array = null; Timer timer = null; }
        final FinalVars finalArray = new FinalVars();

        // ".info/connected" is the Realtime Database path that reports whether this client is
        // connected.
        final DatabaseReference connected = FirebaseDatabase.getInstance().getReference(".info/connected");
        final ValueEventListener connectedListener = connected.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange (DataSnapshot snapshot) {
                if (snapshot.getValue(Boolean.class)) {
                    // A reconnect cancels a pending timeout, so the wait continues for the data
                    // callback.
                    if (finalArray.timer != null) finalArray.timer.cancel();

                    System.out.println("firebase connected");
                }
                else {
                    if (finalArray.timer != null) finalArray.timer.cancel();
                    // Each disconnect restarts a 3-second timer. When it fires, the wait ends with
                    // array still null, and the caller records Fail.
                    finalArray.timer = new Timer();
                    finalArray.timer.schedule(new TimerTask() {
                        @Override public void run () {
                            try { notifyLoaded(); } catch (InterruptedException exc) {}
                        }
                    }, TimeUnit.SECONDS.toMillis(3));

                    System.out.println("firebase not connected");
                }
            }//onDataChange

            @Override public void onCancelled (DatabaseError e) {
                System.err.println("firebase listener was cancelled");
            }//onCancelled
        });

        System.out.println("start wait firebase");
        getFirebaseReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange (DataSnapshot snapshot) {
                // Cloning keeps the runtime type of A; clear drops the copied local elements, so
                // only snapshot children remain.
                finalArray.array = (A)array.clone();
                finalArray.array.clear();
                for (DataSnapshot data : snapshot.getChildren()) {
                    if (isCancelled()) break;

                    // Children that are plain values with no children of their own are skipped.
                    if (data.hasChildren()) {
                        O obj = createObject(data);
                        finalArray.array.add(obj);
                    }
                }
                try { notifyLoaded(); } catch (InterruptedException exc) {}
            }//onDataChange

            @Override public void onCancelled (DatabaseError error) {
                // On a read error the wait ends with array still null.
                try { notifyLoaded(); } catch (InterruptedException exc) {}
            }//onCancelled
        });

        //wait data from Firebase
        try { waitLoaded(); } catch (InterruptedException exc) {}
        // The connection listener and the timer are released once the wait is over, so neither
        // fires later for this call.
        connected.removeEventListener(connectedListener);
        if (finalArray.timer != null) finalArray.timer.cancel();
        return finalArray.array;
    }


    /**
     * The loop guards against spurious wake-ups. m_loaded is never cleared in this class, so once
     * it is set, any later wait returns at once.
     */
    protected synchronized void waitLoaded () throws InterruptedException { while (!m_loaded) wait(); }

    /**
     * The flag it sets ends waitLoaded also when the callback fires before waitLoaded starts.
     */
    protected synchronized void notifyLoaded () throws InterruptedException { m_loaded = true; notify(); }

    /**
     * Network is needed only when Firebase download is allowed for this content type.
     */
    @Override
    public boolean isNetworkRequired () { return m_service.isDownloadFirebaseDbAllowed(getContentType()); }

    @Override
    public boolean isBlockingTask (DataTask task) {
        // Reports true for DownloadFileDb and DownloadAppInfo tasks, and false for every other
        // type.
        switch (task.getTaskType()) {
            case DownloadFileDb:
            case DownloadAppInfo:
                return true;

            default:
                return false;
        }
    }


    /**
     * Returning null means nothing was loaded from the file.
     */
    protected abstract A loadFromFile ();

    protected abstract DatabaseReference getFirebaseReference ();

    protected abstract O createObject (DataSnapshot snapshot);

    protected abstract void deleteObject (O obj);

    protected abstract void saveObject (O obj);

    protected abstract boolean isObjectDeletable (O obj);

    protected abstract int getLoadingDbVersion ();

    protected abstract void saveLoadedDbVersion (int version);

    protected abstract Event createEvent (A array);

    protected abstract A getAll ();

    protected abstract ContentType getContentType ();


    /**
     * Passed to the service to decide whether Firebase download is allowed.
     */
    public enum ContentType { Ad, Application, BookInfo }

}
