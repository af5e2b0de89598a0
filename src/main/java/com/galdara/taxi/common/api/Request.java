/*
 * Holds the request bodies that NetworkCommands serializes with Gson. Public field names become
 * the JSON keys as written, because no naming policy is set. ClientRequest copies the client's
 * phone and device id from UserInfo when it is constructed. OrderRequest adds an order id, and
 * most requests extend one of these two.
 */
package com.galdara.taxi.common.api;

import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

/**
 * The JSON bodies sent to the dispatch server.
 */
public class Request {

    /**
     * A request of a registered client: it carries the client's phone and device id.
     */
    public static class ClientRequest {
        public String Phone;
        public String DeviceId;

        /**
         * The values are copied at construction, so later changes to UserInfo do not reach a
         * request that was already built.
         */
        ClientRequest(UserInfo userInfo) {
            Phone = userInfo.getPhone();
            DeviceId = userInfo.getDeviceId();
        }
    }

    /**
     * Takes the phone and device id as arguments rather than from UserInfo.
     */
    public static class ClientRegDeviceRequest {
        public String Phone;
        public String DeviceId;
        public boolean WithoutConfirmation;

        public ClientRegDeviceRequest(String phone, String deviceId, boolean withoutConfirmation) {
            Phone = phone;
            DeviceId = deviceId;
            WithoutConfirmation = withoutConfirmation;
        }
    }

    public static class RegisterConfirmRequest {
        public String Phone;
        public String DeviceId;
        public String Code;

        public RegisterConfirmRequest(String phone, String deviceId, String code) {
            Phone = phone;
            DeviceId = deviceId;
            Code = code;
        }
    }

    /**
     * The region is copied from UserInfo, and the town is reduced to its code.
     */
    public static class RegistersQueryRequest extends ClientRequest {
        public ApiStructures.Region Region;
        public String[] Registers;
        public String TownCode;

        public RegistersQueryRequest(UserInfo userInfo, String[] registers, ApiStructures.Town town) {
            super(userInfo);
            Region = userInfo.getRegion();
            Registers = registers;
            // A null town leaves TownCode null, and Gson leaves null fields out of the JSON by
            // default.
            TownCode = town != null ? town.Code : null;
        }
    }

    /**
     * Carries only the record id, with no phone or device id.
     */
    public static class ProviderInfoRequest {
        public int RecordId;

        public ProviderInfoRequest(int recordId) {
            RecordId = recordId;
        }
    }

    public static class AddressByGpsRequest extends ClientRequest {
        public double Latitude;
        public double Longitude;

        public AddressByGpsRequest(UserInfo userInfo, double latitude, double longitude) {
            super(userInfo);
            Latitude = latitude;
            Longitude = longitude;
        }
    }

    public static class OrderCalculateOnlyRequest extends ClientRequest {
        public ApiStructures.OrderInfo OrderInfo;

        public OrderCalculateOnlyRequest(UserInfo userInfo) {
            super(userInfo);
            // The order info is built from UserInfo once, when the request is constructed.
            OrderInfo = userInfo.addAddressToOrderInfo();
        }
    }

    /**
     * Sends the same body as a calculation; the server method name set in NetworkCommands tells
     * the two apart.
     */
    public static class AddNewOrderRequest extends OrderCalculateOnlyRequest {
        public AddNewOrderRequest(UserInfo userInfo) {
            super(userInfo);
        }
    }

    public static class OrderRequest extends ClientRequest {
        public int OrderId;

        public OrderRequest(UserInfo userInfo, int orderId) {
            super(userInfo);
            OrderId = orderId;
        }
    }

    public static class OrderStatusQueryRequest extends OrderRequest {
        public OrderStatusQueryRequest(UserInfo userInfo, int orderId) {
            super(userInfo, orderId);
        }
    }

    public static class OrderInfoQueryRequest extends OrderRequest {
        public OrderInfoQueryRequest(UserInfo userInfo, int orderId) {
            super(userInfo, orderId);
        }
    }

    public static class OrderClientRejectionRequest extends OrderRequest {
        public OrderClientRejectionRequest(UserInfo userInfo) {
            // Takes the id of the order currently held in UserInfo, which must hold an order when
            // this is built.
            super(userInfo, userInfo.getOrder().getId());
        }
    }

    public static class OrderListQueryRequest extends ClientRequest {
        public long TimeFrom;
        public long TimeTo;
        public boolean Finished;
        public boolean OnlyPreorders;

        public OrderListQueryRequest(UserInfo userInfo, long timeFrom, long timeTo, boolean finished, boolean onlyPreorders) {
            super(userInfo);
            TimeFrom = timeFrom;
            TimeTo = timeTo;
            Finished = finished;
            OnlyPreorders = onlyPreorders;
        }
    }

    public static class OrderEstimatedDriversQueryRequest extends OrderRequest {
        public OrderEstimatedDriversQueryRequest(UserInfo userInfo, int orderId) {
            super(userInfo, orderId);
        }
    }

    public static class OrderOfferToDriverRequest extends OrderRequest {
        /**
         * Sent along with the OrderId inherited from OrderRequest.
         */
        public int DriverId;

        public OrderOfferToDriverRequest(UserInfo userInfo, int orderId, int driverId) {
            super(userInfo, orderId);
            DriverId = driverId;
        }
    }

    public static class DriverPhotoQueryRequest extends ClientRequest {
        public int DriverId;

        public DriverPhotoQueryRequest(UserInfo userInfo, int driverId) {
            super(userInfo);
            DriverId = driverId;
        }
    }
}
