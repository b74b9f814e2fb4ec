package com.torbetia.alexandrov.library.db;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

import java.sql.SQLException;

/**
 * Application rows of the application table, keyed by package name.
 */
public class ApplicationDbHelper
{
    /**
     * Every stored application; an empty array when there are none or the database can't be read.
     */
    @NonNull
    public ApplicationArray getAll()
    {
        // execute returns the empty array given as its second argument when the action fails.
        return DbHelper.execute(new DbHelper.IDbAction<ApplicationArray>()
        {
            @Override
            public ApplicationArray run(DbHelper db) throws SQLException
            {
                Dao<Application, String> dao = db.dao(Application.class);
                return new ApplicationArray(dao.queryForAll());
            }
        }, new ApplicationArray());
    }

    /**
     * Inserts the application or replaces the stored one with the same package name.
     */
    public boolean set(@NonNull final Application application)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Application, String> dao = db.dao(Application.class);
                // createOrUpdate matches on the id field. A changed id inserts a new row and
                // leaves the old one.
                dao.createOrUpdate(application);
                return true;
            }
        }, false);
    }

    public boolean delete(@NonNull final Application application)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Application, String> dao = db.dao(Application.class);
                // Deletes the row whose id equals application.url. True even when no row matched.
                dao.deleteById(application.url);
                return true;
            }
        }, false);
    }
}
