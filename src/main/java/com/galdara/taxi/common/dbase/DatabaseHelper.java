/*
 * Opens the local SQLite database through ORMLite as one shared helper per process. The first open
 * creates one table for each class in TABLES, and getAddressDao gives access to the address
 * history. Callers get the helper through getHelper rather than a constructor, so all of them
 * share one connection source.
 */
package com.galdara.taxi.common.dbase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database: the registers that the server sends (towns, streets, object places) and the
 * address history. One helper per process.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "taxi.db";
    /**
     * onUpgrade below does nothing, so raising this version changes no tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * onCreate creates the tables in this order.
     */
    private static final Class<?>[] TABLES = {Address.class, ApiStructures.Town.class,
            ApiStructures.Street.class, ApiStructures.ObjectPlace.class};

    /**
     * Holds the single helper and is set on the first getHelper call.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized lets concurrent first calls, for example from the database executor and the
     * main thread, share one helper. Passing the application context keeps the helper from holding
     * on to an activity.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // The override cannot throw SQLException, so the error is rethrown unchecked and
            // opening the database fails.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public AddressDao getAddressDao() throws SQLException {
        // ORMLite caches DAOs, so repeated calls do not build a new one each time.
        return getDao(Address.class);
    }
}
