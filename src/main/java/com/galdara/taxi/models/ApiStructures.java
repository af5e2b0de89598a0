/*
 * Plain field holders mapped to and from the server's JSON. Some of them also serve as ORMLite
 * tables: towns keyed by code, plus streets and object places. ObjectPlace extends Street, so it
 * inherits the generated id, the indexed TownCode and the Name columns. OrderInfo carries the
 * whole order: pickup and points, payment, planned and actual figures, and the assigned driver.
 * OrderPointInfo copies a route Address into a numbered point.
 */
package com.galdara.taxi.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The structures that the dispatch server sends and receives. Field names are the JSON names.
 * Amounts are in hundredths, distances in metres, durations in seconds.
 */
public class ApiStructures {

    public static class Region {
        public int Id;
        public String RegionRU;
        /** CenterServerId of the region's provider. */
        public String Provider;
    }

    /**
     * Code is the primary key, so queryForId looks up a town by its code.
     */
    @DatabaseTable(tableName = "towns")
    public static class Town {
        @DatabaseField(id = true)
        public String Code;
        @DatabaseField
        public String Name;
    }

    public static class Provider {
        public String CenterServerId;
        public int RecordId;
        public String Name;
    }

    /**
     * TownCode carries a database index; Name is the column the route search matches against.
     */
    @DatabaseTable(tableName = "streets")
    public static class Street {
        @DatabaseField(generatedId = true)
        public int id;
        @DatabaseField(index = true)
        public String TownCode;
        @DatabaseField
        public String Name;
    }

    /**
     * Inherits Street's columns, while its own annotation gives it a separate table,
     * object_places.
     */
    @DatabaseTable(tableName = "object_places")
    public static class ObjectPlace extends Street {
        @DatabaseField
        public String StreetName;
        @DatabaseField
        public String House;
    }

    /**
     * The provider's settings that SharedHelper keeps.
     */
    public static class ProviderInfo {
        public Enums.CarClasses DefaultCarClass;
        public boolean UseTaximeter;
        public boolean TaximeterAlways;
        public String PhonePrefix;
        public int DriverConfirmTime;
        public boolean RoundOrderPaySum;
        public String DispatchPhones;
        public int PreorderStartInterval;
    }

    /**
     * An address that the server found near a GPS position.
     */
    public static class GpsAddress {
        public String Address;
        public String StreetName;
        public String House;
        public String TownName;
    }

    public static class ClientInfo {
        public String Phone;
        public String Name;

        public ClientInfo(String phone, String name) {
            Phone = phone;
            Name = name;
        }
    }

    public static class OrderParameters {
        /**
         * Defaults: tariff execution, with automatic car search and broadcast after a failed
         * search switched on, and immediate broadcast switched off.
         */
        public Enums.OrderExecutionMethod ExecutionMethod = Enums.OrderExecutionMethod.Tariff;
        public boolean OrderSoftwareCarSearchAuto = true;
        public boolean OrderSoftwareBroadcastImmediately;
        public boolean OrderSoftwareBroadcastAfterUnsuccessfulSearch = true;
    }

    public static class OrderPointInfo {
        public int Number;
        public String Address;
        public String StreetName;
        public String House;
        public String TownName;
        public String Porch;

        /**
         * Copies all five address fields from the Address; the number is taken as passed.
         */
        public OrderPointInfo(int number, com.galdara.taxi.models.Address address) {
            Number = number;
            Address = address.name;
            StreetName = address.street;
            House = address.house;
            TownName = address.townName;
            Porch = address.porch;
        }
    }

    public static class OrderInfo {
        public int OrderId;
        public ClientInfo Client;
        public String Address;
        public String StreetName;
        public String House;
        public String TownName;
        public String Porch;
        /**
         * Empty rather than null by default, so a loop over the points of a new order runs zero
         * times.
         */
        public OrderPointInfo[] OrderPoints = new OrderPointInfo[0];
        public Enums.CarClasses CarClass;
        public Enums.PayTypes PayType;
        public String NonCashCardNum;
        public String NonCashCardPassword;
        public String NonCashTicketNum;
        public OrderParameters Parameters;
        /** Indices into R.array.additional_options. */
        public int[] AdditionalOptions = new int[0];
        public boolean Preorder;
        public Date PlannedSupply;
        /**
         * Kept as a double, unlike the integer PlannedDuration; the option and route screens both
         * reset the two fields to 0 after an edit.
         */
        public double PlannedDistance;
        public int PlannedDuration;
        /**
         * For example, 15050 stands for 150.50.
         */
        public int PlannedPayment;
        public int FactPayment;
        public int DriverId;
        public String DriverName;
        public String DriverWorkPhone;
        public String CarmakerModel;
        public String CarColorName;
        public String CarNumber;

        /**
         * The chosen options' names joined by ",", or "" when none is chosen.
         */
        public String getAdditionalOptionsString(Context context) {
            String[] names = context.getResources().getStringArray(com.galdara.taxi.R.array.additional_options);
            StringBuilder result = new StringBuilder();
            for (int option : AdditionalOptions) {
                // The separator is added only once the builder holds text, so {0, 2} gives
                // names[0] + "," + names[2] with no trailing comma. An index outside the array
                // throws ArrayIndexOutOfBoundsException.
                result.append(result.length() > 0 ? "," : "").append(names[option]);
            }
            return result.toString();
        }
    }

    public static class OrderEstimatedDriver {
        public int DriverId;
        public String DriverFirstName;
        public String DriverWorkPhone;
        public String CarMakerModel;
        public String CarColorName;
        public int CarModelYear;
        public String CarNumber;
        /**
         * Straight-line metres as a float, beside a whole-second duration.
         */
        public float LinearDistanceToStartPoint;
        public int EstimatedDurationToStartPoint;
    }
}
