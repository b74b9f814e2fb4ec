/*
 * Reads every stored Ad and passes the array to a listener. getAll supplies the data from
 * AdDbHelper to DbObjectArrayReadTask, and onPostExecute hands the result on.
 */
package com.torbetia.alexandrov.library.tasks.read;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.model.data.Ad;

import java.util.ArrayList;

public class AdArrayReadTask extends DbObjectArrayReadTask<Ad, ArrayList<Ad>> {

    private IAdArrayReadListener m_listener;

    private AdDbHelper m_adDbHelper;


    public AdArrayReadTask (@NonNull IAdArrayReadListener listener) {
        // The listener is marked @NonNull because onPostExecute calls it without a check.
        m_listener = listener;
        m_adDbHelper = new AdDbHelper();
    }

    @Override
    protected void onPostExecute (ArrayList<Ad> array) {
        // The base class handles the result first, then the listener receives the same array.
        super.onPostExecute(array);
        m_listener.onAdArrayRead(array);
    }

    @Override
    protected ArrayList<Ad> getAll () { return m_adDbHelper.getAll(); }


    /**
     * Called once per task, with the array that getAll produced.
     */
    public interface IAdArrayReadListener {
        void onAdArrayRead (ArrayList<Ad> array);
    }

}
