/*
 * Calls the dispatch server over HTTP. ApiCommand is the one Command implementation, and each
 * nested subclass only fixes the method name, the request object and the reply class that Gson
 * parses into. BaseActivity.dispatchCommand runs these on a pool thread, so execute blocks and may
 * throw. An IOException there is reported as a network error, and any other exception, such as
 * malformed JSON, is not.
 */
package com.galdara.taxi.common.api;

import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.models.UserInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dispatch server's calls. Each posts its request as JSON to SERVER_URL + its method name and
 * parses the reply. The server address is the system property "taxi.server".
 */
public class NetworkCommands {
    public static final String SERVER_URL_PROPERTY = "taxi.server";
    /**
     * Used only when the property is unset.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8085/";
    /**
     * One Gson instance is shared by all commands; Gson is safe to use from several threads. Dates
     * are written and read with this pattern, which has no time zone.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    /**
     * The property is read on every request, so changing it takes effect on the next call. The
     * base must end with '/', because the method name is appended directly, as in the default plus
     * RegionsQuery.
     */
    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public static class ApiCommand<Result> implements Command<Result> {
        private final String mMethod;
        private final Object mRequest;
        private final Class<Result> mResultClass;

        /**
         * The constructor is package-private, so only the subclasses in this package build
         * commands.
         */
        ApiCommand(String method, Object request, Class<Result> resultClass) {
            mMethod = method;
            mRequest = request;
            mResultClass = resultClass;
        }

        @Override
        public Result execute() throws IOException {
            // openConnection does not connect yet; the connection is made when the body is
            // written.
            HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + mMethod).openConnection();
            try {
                // These are 15 s to connect and 30 s to read. A timeout raises
                // SocketTimeoutException, an IOException, so callers see a network error.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Enabling output turns the request into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is encoded as UTF-8, matching the charset in the Content-Type
                    // header.
                    out.write(GSON.toJson(mRequest).getBytes("UTF-8"));
                }
                // Any code other than 200, including other 2xx codes, becomes an IOException
                // naming the method.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(mMethod + ": HTTP " + connection.getResponseCode());
                }
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    // Gson returns null for an empty body and throws JsonSyntaxException, which is
                    // not an IOException, for malformed JSON.
                    return GSON.fromJson(reader, mResultClass);
                }
            } finally {
                // Disconnecting in finally releases the connection on success, on HTTP errors and
                // on parse failures.
                connection.disconnect();
            }
        }
    }

    public static class RegionsQueryApi extends ApiCommand<Response.RegionsQueryResponse> {
        public RegionsQueryApi() {
            // A plain Object serializes to an empty JSON object, so the request has no fields.
            super("RegionsQuery", new Object(), Response.RegionsQueryResponse.class);
        }
    }

    public static class RegisterDeviceApi extends ApiCommand<Response> {
        public RegisterDeviceApi(Request.ClientRegDeviceRequest request) {
            // Only Result and Reason are parsed from this reply.
            super("RegisterDevice", request, Response.class);
        }
    }

    public static class RegisterDeviceConfirmationApi extends ApiCommand<Response.RegisterConfirmResponse> {
        public RegisterDeviceConfirmationApi(Request.RegisterConfirmRequest request) {
            super("RegisterDeviceConfirmation", request, Response.RegisterConfirmResponse.class);
        }
    }

    public static class RegisterQueryCallApi extends ApiCommand<Response.RegistersQueryResponse> {
        public RegisterQueryCallApi(UserInfo userInfo, Request.RegistersQueryRequest request) {
            super("RegistersQuery", request, Response.RegistersQueryResponse.class);
        }
    }

    public static class ProviderInfoApi extends ApiCommand<Response.ProviderInfoQueryResponse> {
        public ProviderInfoApi(UserInfo userInfo, Request.ProviderInfoRequest request) {
            super("ProviderInfoQuery", request, Response.ProviderInfoQueryResponse.class);
        }
    }

    public static class AddressByGPSApi extends ApiCommand<Response.AddressByGPSResponse> {
        public AddressByGPSApi(UserInfo userInfo, Request.AddressByGpsRequest request) {
            super("AddressByGPS", request, Response.AddressByGPSResponse.class);
        }
    }

    public static class OrderCalculateOnlyApi extends ApiCommand<Response.OrderCalculateOnlyResponse> {
        public OrderCalculateOnlyApi(UserInfo userInfo, Request.OrderCalculateOnlyRequest request) {
            super("OrderCalculateOnly", request, Response.OrderCalculateOnlyResponse.class);
        }
    }

    public static class AddNewOrderApi extends ApiCommand<Response.AddNewOrderResponse> {
        public AddNewOrderApi(UserInfo userInfo, Request.AddNewOrderRequest request) {
            super("AddNewOrder", request, Response.AddNewOrderResponse.class);
        }
    }

    public static class OrderStatusQueryApi extends ApiCommand<Response.OrderStatusQueryResponse> {
        public OrderStatusQueryApi(UserInfo userInfo, Request.OrderStatusQueryRequest request) {
            super("OrderStatusQuery", request, Response.OrderStatusQueryResponse.class);
        }
    }

    public static class OrderInfoQueryApi extends ApiCommand<Response.OrderInfoQueryResponse> {
        public OrderInfoQueryApi(UserInfo userInfo, Request.OrderInfoQueryRequest request) {
            super("OrderInfoQuery", request, Response.OrderInfoQueryResponse.class);
        }
    }

    public static class OrderListQueryApi extends ApiCommand<Response.OrderListQueryResponse> {
        public OrderListQueryApi(UserInfo userInfo, Request.OrderListQueryRequest request) {
            super("OrderListQuery", request, Response.OrderListQueryResponse.class);
        }
    }

    public static class OrderClientRejectionApi extends ApiCommand<Response.OrderClientRejectionResponse> {
        public OrderClientRejectionApi(UserInfo userInfo, Request.OrderClientRejectionRequest request) {
            super("OrderClientRejection", request, Response.OrderClientRejectionResponse.class);
        }
    }

    public static class OrderEstimatedDriversQueryApi extends ApiCommand<Response.OrderEstimatedDriversQueryResponse> {
        public OrderEstimatedDriversQueryApi(UserInfo userInfo, Request.OrderEstimatedDriversQueryRequest request) {
            super("OrderEstimatedDriversQuery", request, Response.OrderEstimatedDriversQueryResponse.class);
        }
    }

    public static class OrderOfferToDriverApi extends ApiCommand<Response.OrderOfferToDriverResponse> {
        public OrderOfferToDriverApi(UserInfo userInfo, Request.OrderOfferToDriverRequest request) {
            super("OrderOfferToDriver", request, Response.OrderOfferToDriverResponse.class);
        }
    }

    public static class DriverPhotoQueryApi extends ApiCommand<Response.DriverPhotoQueryResponse> {
        public DriverPhotoQueryApi(UserInfo userInfo, Request.DriverPhotoQueryRequest request) {
            super("DriverPhotoQuery", request, Response.DriverPhotoQueryResponse.class);
        }
    }
}
