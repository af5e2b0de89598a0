/*
 * ORMLite entity for the addresses table. Each field maps to a column, and the id is generated on
 * insert. toString gives the name alone.
 */
package com.galdara.taxi.models;

import com.galdara.taxi.common.dbase.AddressDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the route. Type 5 is a placeholder row, type 2 an address saved in the history table.
 */
@DatabaseTable(tableName = "addresses", daoClass = AddressDao.class)
public class Address {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String street;
    @DatabaseField
    public String house;
    @DatabaseField
    public String townName;
    @DatabaseField
    public String porch;
    @DatabaseField
    public int type;

    public Address() {
    }

    /**
     * Sets only the name and type; street, house and town stay null, which RouteFragment reads as
     * a street match needing a house.
     */
    public Address(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Copies the server's found address; the type stays 0 and the porch stays null.
     */
    public Address(ApiStructures.GpsAddress address) {
        name = address.Address;
        street = address.StreetName;
        house = address.House;
        townName = address.TownName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
