/*
 * Backs up and restores app data as files. A preferences map is written with Java serialization
 * and read back through a class filter and a caller-supplied migration hook. A database file is
 * copied byte for byte in either direction. Each method returns the exception message on failure
 * and an empty string on success, instead of throwing.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppDataUtils {

    /**
     * Class names the restore stream may resolve. Number is needed because serialized Integer,
     * Long and Float carry their superclass descriptor, and HashSet covers string-set values that
     * getAll can return.
     */
    private static final Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float"));

    /**
     * Called once per restored entry with its key and stored value, and what it returns is what
     * gets written back. Returning another type converts the value, and returning null drops the
     * key.
     */
    public interface ISharedPreferencesLoadListener{
        Object migrateSetting(String key, Object object);
    }

    public static String saveSharedPreferencesToFile(File dst, SharedPreferences sharedPreferences) {
        String warning = "";
        ObjectOutputStream output = null;
        try {
            // Writes the whole getAll() map as one object; FileOutputStream truncates an existing
            // dst.
            output = new ObjectOutputStream(new FileOutputStream(dst));
            output.writeObject(sharedPreferences.getAll());

        } catch (IOException e) {
            e.printStackTrace();
            warning = e.getMessage();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return warning;
    }

    public static String loadSharedPreferencesFromFile(SharedPreferences sharedPreferences, File src, ISharedPreferencesLoadListener listener) {
        String warning = "";
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class outside the list aborts the read with InvalidClassException, which
                    // is an IOException and so becomes the returned warning.
                    if (!PREFERENCE_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The clear and every put stay pending in the editor until commit, so a failure while
            // reading leaves the stored preferences untouched.
            editor.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                Object value = listener.migrateSetting(key, entry.getValue());

                // Only these five types are stored. A value of any other type, such as a string
                // set or null, is skipped, and because of the clear above its key disappears.
                if (value instanceof Boolean)
                    editor.putBoolean(key, ((Boolean) value).booleanValue());
                else if (value instanceof Float)
                    editor.putFloat(key, ((Float) value).floatValue());
                else if (value instanceof Integer)
                    editor.putInt(key, ((Integer) value).intValue());
                else if (value instanceof Long)
                    editor.putLong(key, ((Long) value).longValue());
                else if (value instanceof String)
                    editor.putString(key, ((String) value));
            }
            editor.commit();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            warning = e.getMessage();
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return warning;
    }

    public static String saveDatabaseToFile(File dst, Context context, String name){
        String warning = "";

        File db = context.getDatabasePath(name);
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        try {
            // Copies the raw database file named by name into dst without going through SQLite, so
            // the copy is whatever is on disk at that moment.
            srcChannel = new FileInputStream(db).getChannel();
            dstChannel = new FileOutputStream(dst).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
            warning = e.getMessage();
        }
        finally {
            if (srcChannel != null) {
                try { srcChannel.close(); } catch (IOException e) { e.printStackTrace();}
            }
            if (dstChannel != null) {
                try { dstChannel.close(); } catch (IOException e) { e.printStackTrace();}
            }
        }

        return warning;
    }

    public static String loadDatabaseFromFile(File src, Context context, String name){
        String warning = "";
        File db = context.getDatabasePath(name);
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        try {
            srcChannel = new FileInputStream(src).getChannel();
            // Opening the output truncates the live database file before the copy, so src replaces
            // it entirely.
            dstChannel = new FileOutputStream(db).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
            warning = e.getMessage();
        }
        finally {
            if (srcChannel != null) {
                try { srcChannel.close(); } catch (IOException e) { e.printStackTrace();}
            }
            if (dstChannel != null) {
                try { dstChannel.close(); } catch (IOException e) { e.printStackTrace();}
            }
        }

        return warning;
    }
}
