/*
 * Stand-in for the taxi dispatch server that the app's NetworkCommands talk to. The real server
 * signs clients in and commands the drivers' devices; this one keeps its state in memory, reads
 * its regions, providers, registers, addresses, drivers and earlier orders from data.json beside
 * it, and answers each call from what it is sent and from that data. It listens on this machine.
 * Run on its own: mvn -q exec:java -Dexec.mainClass=com.galdara.taxi.stub.DispatchServer
 *   -Dexec.classpathScope=test [-Dexec.args="PORT DATA_FILE"]
 */
package com.galdara.taxi.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DispatchServer {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    private static final List<String> FINISHED = Arrays.asList("Complete", "CompleteSuccessfully",
            "CompleteUnsuccessfully", "Cancelled");
    private static final double SPEED_METRES_PER_SECOND = 30000 / 3600.0;

    private final Gson mGson = new Gson();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final JsonObject mData;
    private final Map<String, String> mPendingCodes = new HashMap<>();
    private final Map<Integer, JsonObject> mOrders = new HashMap<>();
    private final Random mRandom = new Random();
    private HttpServer mServer;
    private int mNextOrderId = 1000;

    public DispatchServer(String dataFile) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : mData.getAsJsonArray("Orders")) {
            JsonObject order = element.getAsJsonObject().deepCopy();
            long created = System.currentTimeMillis() - order.remove("DaysAgo").getAsLong() * 86400000L;
            order.addProperty("Created", created);
            order.getAsJsonObject("OrderInfo").addProperty("PlannedSupply", mDateFormat.format(new Date(created)));
            mOrders.put(order.getAsJsonObject("OrderInfo").get("OrderId").getAsInt(), order);
        }
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer(args.length > 1 ? args[1] : DEFAULT_DATA);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Dispatch server stand-in listening on " + server.getUrl());
    }

    /** Port 0 takes a free port. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The SMS code last sent to this phone, as a person reads it on the console. */
    public synchronized String getSentCode(String phone) {
        return mPendingCodes.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply;
        try {
            reply = answer(exchange.getRequestURI().getPath().substring(1), request);
        } catch (RuntimeException e) {
            reply = refuse(e.toString());
        }
        byte[] body = reply == null ? new byte[0] : mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String method, JsonObject request) {
        switch (method) {
            case "RegionsQuery":
                return success(body("Regions", mData.get("Regions")));
            case "RegisterDevice":
                return registerDevice(request);
            case "RegisterDeviceConfirmation":
                return confirmDevice(request);
            case "RegistersQuery":
                return registers(request);
            case "ProviderInfoQuery":
                JsonObject provider = find(mData.getAsJsonArray("Providers"), "RecordId", request.get("RecordId"));
                return provider == null ? refuse("UnknownProvider") : success(provider.getAsJsonObject("Info"));
            case "AddressByGPS":
                return addressByGps(request);
            case "OrderCalculateOnly":
                JsonObject info = calculate(request.getAsJsonObject("OrderInfo"));
                return info == null ? refuse(ADDRESS_NOT_FOUND) : success(body("OrderInfo", info));
            case "AddNewOrder":
                return addOrder(request.getAsJsonObject("OrderInfo"), str(request, "Phone"));
            case "OrderStatusQuery":
                JsonObject order = order(request);
                JsonObject status = body("Status", order.get("Status"));
                status.add("SubStatus", order.get("SubStatus"));
                return success(status);
            case "OrderInfoQuery":
                return success(body("OrderInfo", order(request).get("OrderInfo")));
            case "OrderListQuery":
                return orderList(request);
            case "OrderClientRejection":
                setStatus(order(request), "Cancelled", "RejectedByClient");
                return success(null);
            case "OrderEstimatedDriversQuery":
                return success(body("Drivers", estimatedDrivers(order(request).getAsJsonObject("OrderInfo"))));
            case "OrderOfferToDriver":
                return offer(order(request), find(mData.getAsJsonArray("Drivers"), "DriverId", request.get("DriverId")));
            case "DriverPhotoQuery":
                JsonObject driver = find(mData.getAsJsonArray("Drivers"), "DriverId", request.get("DriverId"));
                return driver == null ? refuse("UnknownDriver") : success(body("Photo", driver.get("Photo")));
            default:
                return null;
        }
    }

    private static final String ADDRESS_NOT_FOUND = "AddressNotFound";

    private JsonObject registerDevice(JsonObject request) {
        String phone = str(request, "Phone");
        if (phone == null || str(request, "DeviceId") == null) {
            return refuse("Не указан телефон или устройство");
        }
        for (JsonElement blocked : mData.getAsJsonArray("BlockedPhones")) {
            if (blocked.getAsString().equals(phone)) {
                return refuse("Номер заблокирован");
            }
        }
        if (!request.get("WithoutConfirmation").getAsBoolean()) {
            String code = String.format("%04d", mRandom.nextInt(10000));
            mPendingCodes.put(phone, code);
            // No SMS is sent here: the code only goes to standard output, and getSentCode hands it
            // back for a run that cannot read a phone.
            System.out.println("SMS to " + phone + ": Confirmation code: " + code);
        }
        return success(null);
    }

    private JsonObject confirmDevice(JsonObject request) {
        String phone = str(request, "Phone");
        boolean confirmed = phone != null && str(request, "Code").equals(mPendingCodes.get(phone));
        JsonObject reply = confirmed ? success(null) : refuse("WrongCode");
        reply.addProperty("RegDeviceConfirmation", confirmed);
        if (confirmed) {
            mPendingCodes.remove(phone);
        }
        return reply;
    }

    private JsonObject registers(JsonObject request) {
        JsonObject region = request.getAsJsonObject("Region");
        JsonObject result = new JsonObject();
        for (JsonElement register : request.getAsJsonArray("Registers")) {
            String name = register.getAsString();
            boolean byRegion = name.equals("Towns") || name.equals("Providers");
            JsonElement key = byRegion ? region.get("Id") : request.get("TownCode");
            JsonArray items = new JsonArray();
            for (JsonElement item : mData.getAsJsonArray(name)) {
                if (key != null && key.equals(item.getAsJsonObject().get(byRegion ? "Region" : "TownCode"))) {
                    JsonObject copy = item.getAsJsonObject().deepCopy();
                    copy.remove("Info");
                    copy.remove("Tariff");
                    items.add(copy);
                }
            }
            result.add(name, items);
        }
        return success(result);
    }

    private JsonObject addressByGps(JsonObject request) {
        double lat = request.get("Latitude").getAsDouble();
        double lon = request.get("Longitude").getAsDouble();
        JsonObject nearest = null;
        for (JsonElement element : mData.getAsJsonArray("Addresses")) {
            JsonObject address = element.getAsJsonObject();
            if (nearest == null || distance(address, lat, lon) < distance(nearest, lat, lon)) {
                nearest = address;
            }
        }
        JsonArray addresses = new JsonArray();
        if (nearest != null) {
            addresses.add(nearest);
        }
        return success(body("Addresses", addresses));
    }

    /** The order info with its planned distance, duration and payment over the points it can place, or null when the pickup is unknown. */
    private JsonObject calculate(JsonObject orderInfo) {
        List<JsonObject> points = new ArrayList<>();
        points.add(locate(orderInfo));
        for (JsonElement point : orderInfo.getAsJsonArray("OrderPoints")) {
            points.add(locate(point.getAsJsonObject()));
        }
        if (points.get(0) == null) {
            return null;
        }
        points.removeAll(Collections.singleton(null));
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += distance(points.get(i), lat(points.get(i - 1)), lon(points.get(i - 1)));
        }
        JsonObject tariff = providerOfTown(str(points.get(0), "TownName")).getAsJsonObject("Tariff");
        double factor = tariff.getAsJsonObject("ClassFactor").get(str(orderInfo, "CarClass")).getAsDouble();
        JsonObject result = orderInfo.deepCopy();
        result.addProperty("PlannedDistance", Math.round(metres));
        result.addProperty("PlannedDuration", Math.round(metres / SPEED_METRES_PER_SECOND));
        result.addProperty("PlannedPayment", Math.round((tariff.get("Start").getAsInt() + tariff.get("PerKm").getAsInt() * metres / 1000) * factor));
        return result;
    }

    private JsonObject addOrder(JsonObject orderInfo, String phone) {
        JsonObject info = calculate(orderInfo);
        if (info == null) {
            JsonObject refused = body("Id", 0);
            refused.addProperty("Reason", ADDRESS_NOT_FOUND);
            return success(refused);
        }
        int id = mNextOrderId++;
        info.addProperty("OrderId", id);
        // A new order has no driver yet, whatever driver the info of a restored order still names.
        for (String field : new String[]{"DriverId", "DriverName", "DriverWorkPhone", "CarmakerModel", "CarColorName", "CarNumber"}) {
            info.remove(field);
        }
        if (str(info, "PlannedSupply") == null) { // for the nearest time: when it was taken
            info.addProperty("PlannedSupply", mDateFormat.format(new Date()));
        }
        JsonObject order = new JsonObject();
        order.add("OrderInfo", info);
        order.addProperty("Phone", phone);
        order.addProperty("Created", System.currentTimeMillis());
        setStatus(order, "Created", "CarSearch");
        mOrders.put(id, order);
        JsonObject parameters = info.getAsJsonObject("Parameters");
        if (!info.get("Preorder").getAsBoolean() && parameters.get("OrderSoftwareBroadcastImmediately").getAsBoolean()) {
            for (JsonElement driver : estimatedDrivers(info)) {
                JsonObject candidate = find(mData.getAsJsonArray("Drivers"), "DriverId", driver.getAsJsonObject().get("DriverId"));
                if (candidate.get("Accepts").getAsBoolean()) {
                    offer(order, candidate);
                    break;
                }
            }
        }
        return success(body("Id", id));
    }

    /** A driver whose data says so accepts the order at once; another never answers. */
    private JsonObject offer(JsonObject order, JsonObject driver) {
        if (driver == null || !driver.get("Free").getAsBoolean()) {
            return refuse("DriverNotAvailable");
        }
        if (!driver.get("Accepts").getAsBoolean()) {
            setStatus(order, "Created", "WaitingDriverConfirmation");
            return success(null);
        }
        driver.addProperty("Free", false);
        JsonObject info = order.getAsJsonObject("OrderInfo");
        info.add("DriverId", driver.get("DriverId"));
        info.add("DriverName", driver.get("DriverFirstName"));
        info.add("DriverWorkPhone", driver.get("DriverWorkPhone"));
        info.add("CarmakerModel", driver.get("CarMakerModel"));
        info.add("CarColorName", driver.get("CarColorName"));
        info.add("CarNumber", driver.get("CarNumber"));
        setStatus(order, "Accepted", "DriverOnWay");
        return success(null);
    }

    /** The free drivers, nearest to the pickup first. */
    private JsonArray estimatedDrivers(JsonObject orderInfo) {
        final JsonObject pickup = locate(orderInfo);
        List<JsonObject> free = new ArrayList<>();
        for (JsonElement element : mData.getAsJsonArray("Drivers")) {
            if (element.getAsJsonObject().get("Free").getAsBoolean()) {
                free.add(element.getAsJsonObject());
            }
        }
        free.sort((a, b) -> Double.compare(distance(a, lat(pickup), lon(pickup)), distance(b, lat(pickup), lon(pickup))));
        JsonArray drivers = new JsonArray();
        for (JsonObject driver : free) {
            JsonObject estimated = driver.deepCopy();
            double metres = distance(driver, lat(pickup), lon(pickup));
            for (String field : new String[]{"Lat", "Lon", "Free", "Accepts", "Photo"}) {
                estimated.remove(field);
            }
            estimated.addProperty("LinearDistanceToStartPoint", Math.round(metres));
            estimated.addProperty("EstimatedDurationToStartPoint", Math.round(metres / SPEED_METRES_PER_SECOND));
            drivers.add(estimated);
        }
        return drivers;
    }

    private JsonObject orderList(JsonObject request) {
        long from = request.get("TimeFrom").getAsLong();
        long to = request.get("TimeTo").getAsLong();
        boolean finished = request.get("Finished").getAsBoolean();
        JsonArray orders = new JsonArray();
        JsonArray infos = new JsonArray();
        for (JsonObject order : mOrders.values()) {
            long created = order.get("Created").getAsLong();
            JsonObject info = order.getAsJsonObject("OrderInfo");
            if (str(request, "Phone").equals(str(order, "Phone")) && created >= from && created <= to
                    && FINISHED.contains(str(order, "Status")) == finished
                    && (!request.get("OnlyPreorders").getAsBoolean() || info.get("Preorder").getAsBoolean())) {
                JsonObject item = body("Id", info.get("OrderId"));
                item.add("Status", order.get("Status"));
                item.add("SubStatus", order.get("SubStatus"));
                orders.add(item);
                infos.add(info);
            }
        }
        JsonObject list = body("Orders", orders);
        list.add("OrderInfos", infos);
        return success(list);
    }

    private void setStatus(JsonObject order, String status, String subStatus) {
        order.addProperty("Status", status);
        order.addProperty("SubStatus", subStatus);
        JsonObject driver = find(mData.getAsJsonArray("Drivers"), "DriverId", order.getAsJsonObject("OrderInfo").get("DriverId"));
        if (FINISHED.contains(status) && driver != null) {
            driver.addProperty("Free", true);
        }
    }

    private JsonObject order(JsonObject request) {
        JsonObject order = mOrders.get(request.get("OrderId").getAsInt());
        if (order == null) {
            throw new IllegalArgumentException("UnknownOrder");
        }
        return order;
    }

    /** The known address with the point's street and house, or its address line. */
    private JsonObject locate(JsonObject point) {
        for (JsonElement element : mData.getAsJsonArray("Addresses")) {
            JsonObject address = element.getAsJsonObject();
            boolean sameHouse = str(point, "StreetName") != null && str(point, "StreetName").equals(str(address, "StreetName"))
                    && String.valueOf(str(point, "House")).equals(str(address, "House"));
            if (sameHouse || (str(point, "Address") != null && str(point, "Address").equals(str(address, "Address")))) {
                return address;
            }
        }
        return null;
    }

    private JsonObject providerOfTown(String townName) {
        JsonObject town = find(mData.getAsJsonArray("Towns"), "Name", new com.google.gson.JsonPrimitive(townName));
        return find(mData.getAsJsonArray("Providers"), "Region", town.get("Region"));
    }

    private static JsonObject find(JsonArray items, String field, JsonElement value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(field).equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static double lat(JsonObject place) {
        return place.get("Lat").getAsDouble();
    }

    private static double lon(JsonObject place) {
        return place.get("Lon").getAsDouble();
    }

    /** Metres along the earth's surface from the place to the coordinates. */
    private static double distance(JsonObject place, double lat, double lon) {
        double dLat = Math.toRadians(lat - lat(place));
        double dLon = Math.toRadians(lon - lon(place));
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat(place))) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject body(String field, Object value) {
        JsonObject body = new JsonObject();
        body.add(field, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return body;
    }

    private static JsonObject success(JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", "Success");
        if (body != null) {
            reply.add("Response", body);
        }
        return reply;
    }

    private static JsonObject refuse(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", "Error");
        reply.addProperty("Reason", reason);
        return reply;
    }
}
