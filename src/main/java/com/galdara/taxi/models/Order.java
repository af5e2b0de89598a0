package com.galdara.taxi.models;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The order being built or viewed, with its status, driver and chosen route.
 */
public class Order {
    private ApiStructures.OrderInfo mOrderInfo = new ApiStructures.OrderInfo();
    private Enums.OrderStt mOrderStt;
    private Enums.OrderSubStt mOrderSubStt;
    private int mId = -1;
    private ApiStructures.OrderEstimatedDriver mDriver;
    private final List<Address> mChosenAddressList = new ArrayList<>();
    private boolean mChanged;

    public Order(SharedPreferences preferences) {
        mOrderInfo.Parameters = new ApiStructures.OrderParameters();
        mOrderInfo.PayType = Enums.PayTypes.Currency;
    }

    public ApiStructures.OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    public void setOrderInfo(ApiStructures.OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
    }

    public Enums.OrderStt getOrderStt() {
        return mOrderStt;
    }

    public void setOrderStt(Enums.OrderStt orderStt) {
        mOrderStt = orderStt;
    }

    public Enums.OrderSubStt getOrderSubStt() {
        return mOrderSubStt;
    }

    public void setOrderSubStt(Enums.OrderSubStt orderSubStt) {
        mOrderSubStt = orderSubStt;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public ApiStructures.OrderEstimatedDriver getDriver() {
        return mDriver;
    }

    public void setDriver(ApiStructures.OrderEstimatedDriver driver) {
        mDriver = driver;
    }

    /**
     * The driver of an order from the history, taken from its info; none when it had no driver.
     */
    public void setDriverInfo(ApiStructures.OrderInfo info) {
        if (info.DriverId == 0) {
            mDriver = null;
            return;
        }
        mDriver = new ApiStructures.OrderEstimatedDriver();
        mDriver.DriverId = info.DriverId;
        mDriver.DriverFirstName = info.DriverName;
        mDriver.DriverWorkPhone = info.DriverWorkPhone;
        mDriver.CarMakerModel = info.CarmakerModel;
        mDriver.CarColorName = info.CarColorName;
        mDriver.CarNumber = info.CarNumber;
    }

    /**
     * The live list: changes to it change the order's route.
     */
    public List<Address> getChosenAddressList() {
        return mChosenAddressList;
    }

    public void setChanged() {
        mChanged = true;
    }

    /**
     * An order that ended without a trip can be restored as a new one.
     */
    public boolean isNeedToRestart() {
        return mOrderStt == Enums.OrderStt.Cancelled || mOrderStt == Enums.OrderStt.CompleteUnsuccessfully;
    }
}
