/*
 * Moves the write of a registers reply off the main thread. doInBackground replaces the table
 * contents and returns whether all writes went through. onPostExecute, back on the main thread,
 * records in UserInfo what is now stored, but only when they did. The indicator is hidden whatever
 * the result, so a missing reply or a database error still ends it.
 */
package com.galdara.taxi.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Stores a registers reply in the database, each register in place of what its table held, then
 * marks it saved: the towns for the call without a town, the town's streets and object places
 * otherwise. Hides the "callapi" indicator at the end.
 */
public class SaveDBAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    private final Response.RegistersQueryResponse mResponse;
    /**
     * Null for the towns-only call; otherwise the town whose data is stored, read only after the
     * write to pick which flag to set.
     */
    private final ApiStructures.Town mTown;

    public SaveDBAsyncTask(Context context, Response.RegistersQueryResponse response, ApiStructures.Town town) {
        mContext = context;
        mResponse = response;
        mTown = town;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // No reply or no body counts as not saved: no flag is set, yet the indicator still goes.
        if (mResponse == null || mResponse.Response == null) {
            return false;
        }
        Response.RegistersQueryResponse.Registers registers = mResponse.Response;
        DatabaseHelper helper = DatabaseHelper.getHelper(mContext);
        try {
            // A register is touched only when the reply carries it. A missing list leaves its
            // table as it was, while an empty list empties it.
            if (registers.Towns != null) {
                Dao<ApiStructures.Town, String> towns = helper.getDao(ApiStructures.Town.class);
                TableUtils.clearTable(helper.getConnectionSource(), ApiStructures.Town.class);
                for (ApiStructures.Town town : registers.Towns) {
                    towns.createOrUpdate(town);
                }
            }
            if (registers.Streets != null) {
                Dao<ApiStructures.Street, Integer> streets = helper.getDao(ApiStructures.Street.class);
                TableUtils.clearTable(helper.getConnectionSource(), ApiStructures.Street.class);
                for (ApiStructures.Street street : registers.Streets) {
                    streets.create(street);
                }
            }
            if (registers.ObjectPlaces != null) {
                Dao<ApiStructures.ObjectPlace, Integer> places = helper.getDao(ApiStructures.ObjectPlace.class);
                TableUtils.clearTable(helper.getConnectionSource(), ApiStructures.ObjectPlace.class);
                for (ApiStructures.ObjectPlace place : registers.ObjectPlaces) {
                    places.create(place);
                }
            }
            return true;
        } catch (SQLException e) {
            Log.e("SaveDBAsyncTask", "registers not saved", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            UserInfo userInfo = UserInfo.getInstance(mContext);
            if (mTown == null) {
                userInfo.setTownsSaved();
            } else {
                userInfo.setDataForTownSaved(mTown);
            }
        }
        ProgressIndicatorManager.getInstance().hideProgressDialog("callapi");
    }
}
