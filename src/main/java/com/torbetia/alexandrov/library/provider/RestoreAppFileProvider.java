/*
 * Adds nothing to the support library FileProvider; the subclass only gives it a separate class
 * name.
 */
package com.torbetia.alexandrov.library.provider;

import android.support.v4.content.FileProvider;

public class RestoreAppFileProvider extends FileProvider
{
}
