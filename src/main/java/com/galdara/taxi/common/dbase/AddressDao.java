/*
 * Saves addresses to the history table, keeping one row per street and house pair. An address with
 * an existing street and house takes that row's id and overwrites it, and a new pair is inserted.
 */
package com.galdara.taxi.common.dbase;

import com.galdara.taxi.models.Address;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class AddressDao extends BaseDaoImpl<Address, Integer> {

    public AddressDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Address.class);
    }

    /**
     * Inserts the address, or updates the history row with the same street and house.
     */
    public void createOrUpdateHistory(Address address) throws SQLException {
        // SelectArg binds the values as query parameters, so characters such as quotes in a street
        // name are not inserted into the SQL text.
        List<Address> same = queryBuilder().where()
                .eq("street", new SelectArg(address.street)).and()
                .eq("house", new SelectArg(address.house)).query();
        if (same.isEmpty()) {
            create(address);
        } else {
            // Only the first match gets the new data. Copying its id makes update() overwrite that
            // row, and the caller's object ends up holding the row id.
            address.id = same.get(0).id;
            update(address);
        }
    }
}
