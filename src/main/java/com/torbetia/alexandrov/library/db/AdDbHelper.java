package com.torbetia.alexandrov.library.db;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.torbetia.alexandrov.library.model.data.Ad;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Ad rows of the ad table, keyed by link.
 */
public class AdDbHelper
{
    /**
     * Every stored ad; an empty list when there are none or the database can't be read.
     */
    @NonNull
    public ArrayList<Ad> getAll()
    {
        // execute returns its second argument when the action fails. A fresh empty list is made
        // for each call.
        return DbHelper.execute(new DbHelper.IDbAction<ArrayList<Ad>>()
        {
            @Override
            public ArrayList<Ad> run(DbHelper db) throws SQLException
            {
                Dao<Ad, String> dao = db.dao(Ad.class);
                // Copied because the method promises an ArrayList.
                return new ArrayList<>(dao.queryForAll());
            }
        }, new ArrayList<Ad>());
    }

    /**
     * Inserts the ad or replaces the stored one with the same link.
     */
    public boolean set(@NonNull final Ad ad)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Ad, String> dao = db.dao(Ad.class);
                // createOrUpdate matches on link. An ad whose link changed is inserted as a new
                // row and the old row stays.
                dao.createOrUpdate(ad);
                return true;
            }
        }, false);
    }

    public boolean delete(@NonNull final Ad ad)
    {
        return DbHelper.execute(new DbHelper.IDbAction<Boolean>()
        {
            @Override
            public Boolean run(DbHelper db) throws SQLException
            {
                Dao<Ad, String> dao = db.dao(Ad.class);
                // Only the link is used. True even when no row had that link.
                dao.deleteById(ad.link);
                return true;
            }
        }, false);
    }
}
