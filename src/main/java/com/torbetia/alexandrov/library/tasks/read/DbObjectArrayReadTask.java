package com.torbetia.alexandrov.library.tasks.read;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.model.data.DbObject;

import java.util.ArrayList;

/**
 * Reads an array of stored objects on a worker thread; subclasses say how in getAll and hand the
 * result to their listener in onPostExecute.
 */
public abstract class DbObjectArrayReadTask<O extends DbObject, A extends ArrayList<O>> extends AsyncTask<Void, Void, A> {

    @Override
    protected A doInBackground (Void... voids) {
        return getAll();
    }

    /**
     * Runs on the worker thread, so it must not touch views; its result reaches onPostExecute
     * unchanged.
     */
    protected abstract A getAll ();

}
