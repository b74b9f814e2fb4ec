/*
 * Parcelable base for stored records: subclasses define merge and parcel size; setDbVersion does
 * nothing unless overridden.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcelable;
import android.support.annotation.NonNull;

public abstract class DbObject implements Parcelable {
    public abstract void merge(@NonNull DbObject other);
    public abstract int getParcelSize();
    public void setDbVersion(int version) {};
}
