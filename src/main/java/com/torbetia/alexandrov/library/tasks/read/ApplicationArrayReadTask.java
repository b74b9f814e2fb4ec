/*
 * Reads every stored Application into an ApplicationArray and passes it to a listener. getAll
 * supplies the rows from ApplicationDbHelper to DbObjectArrayReadTask, and onPostExecute hands the
 * result on.
 */
package com.torbetia.alexandrov.library.tasks.read;

import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

public class ApplicationArrayReadTask extends DbObjectArrayReadTask<Application, ApplicationArray> {

    private IApplicationArrayReadListener m_listener;

    private ApplicationDbHelper m_appDbHelper;


    public ApplicationArrayReadTask (@NonNull IApplicationArrayReadListener listener) {
        m_listener = listener;
        // A new helper is created for each task.
        m_appDbHelper = new ApplicationDbHelper();
    }

    @Override
    protected void onPostExecute (ApplicationArray array) {
        // The base class handles the result first, then the listener receives the same array.
        super.onPostExecute(array);
        m_listener.onApplicationArrayRead(array);
    }

    @Override
    protected ApplicationArray getAll () { return m_appDbHelper.getAll(); }


    /**
     * Called once per task, with the array that getAll returned.
     */
    public interface IApplicationArrayReadListener {
        void onApplicationArrayRead (ApplicationArray array);
    }

}
