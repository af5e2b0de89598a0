/*
 * Holds the signed-in client's registration data and the order currently being built or viewed, as
 * one shared instance got through getInstance. Phone, user name, device id and region are read
 * from a private preferences file when the instance is built, changed in memory by update, and
 * written back only by saveRegisterInfo. newOrder starts a fresh order filled from the client data
 * and app settings, while orderFromHistory loads a past order and marks it archived.
 * addAddressToOrderInfo then copies the chosen addresses into the order info. The same preferences
 * file also records which towns' data has been saved.
 */
package com.galdara.taxi.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdara.taxi.R;
import com.galdara.taxi.SharedHelper;
import com.galdara.taxi.TaxiApplication;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfo {

    public static final String USER_DATA_PREFERENCES = "USER_DATA_PREFERENCES";
    public static final String DISPATCH_PHONES = "DispatchPhones";

    private static final String PHONE = "PHONE";
    private static final String USER_NAME = "USER_NAME";
    private static final String MAC_ADDRESS = "MAC_ADDRESS";
    private static final String REGION = "REGION";
    /**
     * False while a new order is edited and true after orderFromHistory; the commands popup reads
     * it to show the actual payment and to skip the driver countdown.
     */
    private boolean isArchive = false;


    private ApiStructures.Region mRegion;
    private String mDeviceId;
    private String mPhone;
    private String mUserName;
    private final Context mContext;
    private String mProvider;

    private static UserInfo instance;
    private static final Object instanceLock = new Object();
    private Order mOrder;
    private static final String IS_TOWNS_SAVED = "IS_TOWNS_SAVED";
    private static final String SAVED_DATA_TOWNS = "SAVED_DATA_TOWNS";
    /**
     * Used by getPlannedTimeString: day and month are added only when the planned day differs from
     * today.
     */
    private static final SimpleDateFormat DAY_HOUR_MINUTE = new SimpleDateFormat("dd MMM HH:mm");
    public static final SimpleDateFormat HOUR_MINUTE = new SimpleDateFormat("HH:mm");

    /**
     * Restores phone, user name, device id and region from preferences. Region is null when
     * nothing was saved.
     */
    public UserInfo(Context context) {
        mContext = context;
        mPhone = getPreferences().getString(PHONE, null);
        mUserName = getPreferences().getString(USER_NAME, null);
        mDeviceId = getPreferences().getString(MAC_ADDRESS, null);
        mRegion = new Gson().fromJson(getPreferences().getString(REGION, null), ApiStructures.Region.class);
    }

    /**
     * Only the first call builds the instance, so the context given then is kept for the life of
     * the process and later contexts are ignored. The lock makes threads calling at the same time
     * get the same object.
     */
    public static UserInfo getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new UserInfo(context);
            }
            return instance;
        }
    }

    /**
     * Changes memory only; call saveRegisterInfo afterwards for the values to survive a restart.
     */
    public void update(String phone, String deviceId, String userName, ApiStructures.Region region) {
        mPhone = phone;
        mDeviceId = deviceId;
        mRegion = region;
        mUserName = userName;
    }

    public Order getOrder() {
        Log.wtf("ORDER","getOrder");
        return mOrder;
    }

    /**
     * Replaces any current order. The client comes from the stored phone, without its prefix, and
     * the stored name; car class and execution method come from the app settings.
     */
    public void newOrder() {
        mOrder = new Order(getPreferences());
        SharedHelper sharedHelper = ((TaxiApplication) mContext.getApplicationContext()).getSharedHelper();
        mOrder.getOrderInfo().Client = new ApiStructures.ClientInfo(getPhoneWithOutPrefix(), mUserName);

        mOrder.getOrderInfo().CarClass = sharedHelper.getDefaultCarClass();

        boolean useTaximeter = sharedHelper.getUseTaximeter();
        boolean needTaximeter = sharedHelper.getTaximeterAlways();

        if (useTaximeter == false) {
            mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Tariff;

        }
        if (useTaximeter == true) {

            if (needTaximeter == false) {
                mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Taximeter;
            }
            if (needTaximeter == true) {
                mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Taximeter;
            }
        }

        // A new order is never archived, even when the previous order came from history.
        isArchive = false;
    }

    /**
     * Strips the configured prefix only in the simple flavour and only when the phone starts with
     * it. For example, prefix "+38" and phone "+380501112233" give "0501112233"; otherwise the
     * stored phone is returned unchanged.
     */
    public String getPhoneWithOutPrefix() {
        String phone = mPhone;
        if (Flavour.isSimple()) {
            SharedHelper sharedHelper = ((TaxiApplication) mContext.getApplicationContext()).getSharedHelper();
            String phonePrefix = sharedHelper.getPhonePrefix();
            if (phone.startsWith(phonePrefix)) {
                phone = mPhone.substring(phonePrefix.length());
            }
        }
        return phone;
    }

    /**
     * Rebuilds an order from a history entry: status and sub-status come from the list item, and
     * everything else comes from the order info. Only the pickup address and the last order point
     * become chosen addresses, so intermediate points are not restored. With no order points, the
     * list holds the pickup alone.
     */
    public void orderFromHistory(ApiStructures.OrderInfo pInfo, Response.OrderListQueryResponse.OrderListItem pItem) {
        mOrder = new Order(getPreferences());
        mOrder.setOrderInfo(pInfo);
        mOrder.setOrderStt(pItem.Status);
        mOrder.setOrderSubStt(pItem.SubStatus);
        mOrder.setDriverInfo(pInfo);
        mOrder.setId(pInfo.OrderId);
        Address start = new Address();
        start.name = pInfo.Address;
        mOrder.getChosenAddressList().add(start);
        if (pInfo.OrderPoints.length > 0) {
            Address finish = new Address();
            finish.name = pInfo.OrderPoints[pInfo.OrderPoints.length - 1].Address;
            mOrder.getChosenAddressList().add(finish);
        }
        isArchive = true;
    }


    /**
     * Needs at least one chosen address, because the first is taken as the pickup. The others
     * become order points numbered from 1: three chosen addresses give two points, numbered 1 and
     * 2. The order info is changed in place and also returned.
     */
    public ApiStructures.OrderInfo addAddressToOrderInfo() {

        ApiStructures.OrderInfo mOrderInfo = getOrder().getOrderInfo();
        List<Address> mAddresses = getOrder().getChosenAddressList();
        Address start = mAddresses.get(0);
        mOrderInfo.Address = start.name;
        mOrderInfo.House = start.house;
        mOrderInfo.StreetName = start.street;
        mOrderInfo.TownName = start.townName;
        mOrderInfo.Porch = start.porch;

        ApiStructures.OrderPointInfo[] points = new ApiStructures.OrderPointInfo[mAddresses.size() - 1];
        for (int i = 1; i < mAddresses.size(); i++) {
            Address address = mAddresses.get(i);
            points[i - 1] = new ApiStructures.OrderPointInfo(i, address);
        }
        mOrderInfo.OrderPoints = points;
        return mOrderInfo;
    }

    public ApiStructures.Region getRegion() {
        return mRegion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getPhone() {
        return mPhone;
    }

    /**
     * True only when phone, device id and region are all set; clearAll makes it false by clearing
     * the phone.
     */
    public boolean isRegistered() {
        return mPhone != null && mDeviceId != null && mRegion != null;
    }

    /**
     * The same file is handed to each new Order, so order data and registration data share it.
     */
    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(USER_DATA_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Each value is written through its own asynchronous edit. The region is stored as JSON so
     * that the constructor can read it back with Gson.
     */
    public void saveRegisterInfo() {
        SharedPreferences sharedPreferences = getPreferences();
        sharedPreferences.edit().putString(PHONE, mPhone).apply();
        sharedPreferences.edit().putString(MAC_ADDRESS, mDeviceId).apply();
        sharedPreferences.edit().putString(REGION, new Gson().toJson(mRegion)).apply();
        sharedPreferences.edit().putString(USER_NAME, mUserName).apply();
    }

    /**
     * Codes collect in a set, so saving the same town twice stores its code once. commit writes
     * synchronously, so isDataForTownSaved sees the code as soon as this returns.
     */
    public void setDataForTownSaved(ApiStructures.Town town) {
        Set<String> currentSaved = getPreferences().getStringSet(SAVED_DATA_TOWNS, null);
        if (currentSaved == null) {
            currentSaved = new HashSet<>();
        } else {
            // The set that preferences return must not change in place: the editor would see no
            // change and not write the new code.
            currentSaved = new HashSet<>(currentSaved);
        }
        currentSaved.add(town.Code);
        getPreferences().edit().putStringSet(SAVED_DATA_TOWNS, currentSaved).commit();
    }

    /**
     * False for a null town or when no town has been saved yet.
     */
    public boolean isDataForTownSaved(ApiStructures.Town town) {
        Set<String> currentSaved = getPreferences().getStringSet(SAVED_DATA_TOWNS, null);
        return currentSaved != null && town != null && currentSaved.contains(town.Code);
    }

    public void setTownsSaved() {
        getPreferences().edit().putBoolean(IS_TOWNS_SAVED, true).commit();
    }

    public boolean isTownsSaved() {
        return getPreferences().getBoolean(IS_TOWNS_SAVED, false);
    }

    /**
     * Returns an empty string when the order has no info, the "for now" text for immediate orders,
     * and a time label for preorders. Only the day of month is compared. A supply at 14:05 on the
     * current day of month gives the "today" text plus "14:05"; any other day gives the "dd MMM
     * HH:mm" form.
     */
    public String getPlannedTimeString() {
        String time;
        if (getOrder().getOrderInfo() == null) {
            time = "";
        } else {
            if (getOrder().getOrderInfo().Preorder) {
                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_MONTH);
                Date plannedTime = getOrder().getOrderInfo().PlannedSupply;
                calendar.setTime(plannedTime);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                time = day == today ?
                        mContext.getString(R.string.today) + " " + HOUR_MINUTE.format(plannedTime) :
                        DAY_HOUR_MINUTE.format(plannedTime);
            } else {
                time = mContext.getString(R.string.for_now);
            }
        }
        return time;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public void setArchive(boolean pArchive) {
        isArchive = pArchive;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String pProvider) {
        mProvider = pProvider;
    }

    public void setOrder(Order order) {
        mOrder = order;
        Log.wtf("ORDER", "setOrder");
    }

    /**
     * Wipes the whole preferences file, including the town flags. In memory only the phone is
     * reset; the other fields keep their values until a new instance is built.
     */
    public void clearAll() {
        getPreferences().edit().clear().apply();
        mPhone = null;
    }
}
