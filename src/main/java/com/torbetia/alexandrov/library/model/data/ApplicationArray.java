package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of applications as ApplicationDbHelper reads them and the download tasks build them.
 */
public class ApplicationArray extends ArrayList<Application> {

    public ApplicationArray() {
        super();
    }

    /**
     * Copies the list only; the Application objects are shared.
     */
    public ApplicationArray(Collection<Application> collection) {
        super(collection);
    }
}
