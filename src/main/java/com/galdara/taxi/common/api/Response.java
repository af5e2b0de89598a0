/*
 * Holds the reply types that Gson parses server JSON into. Every reply has Result and Reason, and
 * replies with data extend WithBody, whose Body type is fixed by each subclass. NetworkCommands
 * passes each subclass's class to Gson, so the fields are filled by reflection rather than through
 * setters.
 */
package com.galdara.taxi.common.api;

import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.util.Arrays;
import java.util.List;

/**
 * The JSON replies of the dispatch server. Result is "Success" or an error word, Reason says why
 * a request was refused.
 */
public class Response {
    /**
     * Compared exactly and case-sensitively.
     */
    public static final String SUCCESS = "Success";

    /**
     * Gson fills these protected fields by reflection. They stay null when the JSON lacks them.
     */
    protected String Result;
    protected String Reason;

    public String getResult() {
        return Result;
    }

    public String getReason() {
        return Reason;
    }

    /**
     * A missing Result is null, so the reply does not count as a success.
     */
    public boolean isSuccess() {
        return SUCCESS.equals(Result);
    }

    /**
     * A reply with a body under the name "Response".
     */
    public static class WithBody<Body> extends com.galdara.taxi.common.api.Response {
        /**
         * The field name is the JSON key of the body. Each subclass fixes Body, so Gson knows
         * which type to parse it into.
         */
        public Body Response;
    }

    public static class RegionsQueryResponse extends WithBody<RegionsQueryResponse.Regions> {
        public static class Regions {
            public ApiStructures.Region[] Regions;
        }

        public List<ApiStructures.Region> getListRegions() {
            // A missing body or regions array gives an empty list. Arrays.asList returns a
            // fixed-size list, so callers cannot add or remove items.
            return Arrays.asList(Response != null && Response.Regions != null ? Response.Regions : new ApiStructures.Region[0]);
        }
    }

    public static class RegisterConfirmResponse extends com.galdara.taxi.common.api.Response {
        /**
         * Absent in the JSON means false.
         */
        public boolean RegDeviceConfirmation;

        public boolean isRegDeviceConfirmation() {
            return RegDeviceConfirmation;
        }
    }

    public static class RegistersQueryResponse extends WithBody<RegistersQueryResponse.Registers> {
        public static class Registers {
            public ApiStructures.Town[] Towns;
            public ApiStructures.Provider[] Providers;
            public ApiStructures.Street[] Streets;
            public ApiStructures.ObjectPlace[] ObjectPlaces;
        }
    }

    public static class ProviderInfoQueryResponse extends WithBody<ApiStructures.ProviderInfo> {
    }

    public static class AddressByGPSResponse extends WithBody<AddressByGPSResponse.Addresses> {
        public static class Addresses {
            public ApiStructures.GpsAddress[] Addresses;
        }
    }

    public static class OrderInfoBody {
        public ApiStructures.OrderInfo OrderInfo;
    }

    public static class OrderCalculateOnlyResponse extends WithBody<OrderInfoBody> {
    }

    public static class OrderInfoQueryResponse extends WithBody<OrderInfoBody> {
    }

    public static class AddNewOrderResponse extends WithBody<AddNewOrderResponse.NewOrder> {
        public static class NewOrder {
            /** 0 when the order was refused, with the Reason. */
            public int Id;
            /**
             * This Reason sits inside the body and is separate from the top-level Reason of the
             * reply.
             */
            public String Reason;
        }
    }

    public static class OrderStatusQueryResponse extends WithBody<OrderStatusQueryResponse.Status> {
        public static class Status {
            /**
             * Gson maps enums by constant name, and a name that is not a constant becomes null.
             */
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
        }
    }

    public static class OrderListQueryResponse extends WithBody<OrderListQueryResponse.OrderList> {
        public static class OrderList {
            public OrderListItem[] Orders;
            public ApiStructures.OrderInfo[] OrderInfos;
        }

        public static class OrderListItem {
            public int Id;
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
        }
    }

    /**
     * Only Result and Reason are read from this reply.
     */
    public static class OrderClientRejectionResponse extends com.galdara.taxi.common.api.Response {
    }

    public static class OrderEstimatedDriversQueryResponse extends WithBody<OrderEstimatedDriversQueryResponse.Drivers> {
        public static class Drivers {
            public ApiStructures.OrderEstimatedDriver[] Drivers;
        }
    }

    public static class OrderOfferToDriverResponse extends com.galdara.taxi.common.api.Response {
    }

    public static class DriverPhotoQueryResponse extends WithBody<DriverPhotoQueryResponse.Photo> {
        public static class Photo {
            /** The photo's bytes in Base64. */
            public String Photo;
        }
    }
}
