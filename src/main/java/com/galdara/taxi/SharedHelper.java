/*
 * Stores the provider settings from the server in one private preferences file and reads them back
 * with fixed defaults. saveProviderInfo writes all fields in one editor batch, and each getter
 * reads a single key.
 */
package com.galdara.taxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

/**
 * The provider's settings, kept in SharedPreferences. The defaults let a new order work before any
 * provider info arrived.
 */
public class SharedHelper {
    /**
     * The name of the preferences file that all of these keys live in.
     */
    private static final String PREFERENCES = "PROVIDER_PREFERENCES";
    private static final String PROVIDER_ID = "ProviderId";
    private static final String DEFAULT_CAR_CLASS = "DefaultCarClass";
    private static final String USE_TAXIMETER = "UseTaximeter";
    private static final String TAXIMETER_ALWAYS = "TaximeterAlways";
    private static final String PHONE_PREFIX = "PhonePrefix";
    private static final String DRIVER_CONFIRM_TIME = "DriverConfirmTime";
    private static final String ROUND_ORDER_PAY_SUM = "RoundOrderPaySum";
    private static final String PREORDER_START_INTERVAL = "PreorderStartInterval";

    private final SharedPreferences mPreferences;

    public SharedHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void saveProviderId(int providerId) {
        mPreferences.edit().putInt(PROVIDER_ID, providerId).apply();
    }

    /**
     * -1 when no provider id is saved.
     */
    public int getProviderId() {
        return mPreferences.getInt(PROVIDER_ID, -1);
    }

    public void saveProviderInfo(ApiStructures.ProviderInfo info) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the getters see the new values right away.
        mPreferences.edit()
                .putString(DEFAULT_CAR_CLASS, info.DefaultCarClass != null ? info.DefaultCarClass.name() : null)
                .putBoolean(USE_TAXIMETER, info.UseTaximeter)
                .putBoolean(TAXIMETER_ALWAYS, info.TaximeterAlways)
                .putString(PHONE_PREFIX, info.PhonePrefix)
                .putInt(DRIVER_CONFIRM_TIME, info.DriverConfirmTime)
                .putBoolean(ROUND_ORDER_PAY_SUM, info.RoundOrderPaySum)
                .putString(UserInfo.DISPATCH_PHONES, info.DispatchPhones)
                .putInt(PREORDER_START_INTERVAL, info.PreorderStartInterval)
                .apply();
    }

    public Enums.CarClasses getDefaultCarClass() {
        String carClass = mPreferences.getString(DEFAULT_CAR_CLASS, null);
        // Reads the stored enum name back with valueOf, which throws IllegalArgumentException if
        // the saved name is not a CarClasses constant.
        return carClass != null ? Enums.CarClasses.valueOf(carClass) : Enums.CarClasses.Standard;
    }

    public boolean getUseTaximeter() {
        return mPreferences.getBoolean(USE_TAXIMETER, false);
    }

    public boolean getTaximeterAlways() {
        return mPreferences.getBoolean(TAXIMETER_ALWAYS, false);
    }

    public String getPhonePrefix() {
        // Defaults to an empty prefix when no provider info has been saved yet.
        return mPreferences.getString(PHONE_PREFIX, "");
    }

    /**
     * Seconds that a driver has to confirm an offered order.
     */
    public int getDriverConfirmTime() {
        // Defaults to 60 seconds until provider info has been saved.
        return mPreferences.getInt(DRIVER_CONFIRM_TIME, 60);
    }

    public boolean getRoundOrderPaySum() {
        return mPreferences.getBoolean(ROUND_ORDER_PAY_SUM, false);
    }

    public String getDispatchPhones() {
        return mPreferences.getString(UserInfo.DISPATCH_PHONES, "");
    }

    /**
     * Minutes from now before which a preorder is not taken.
     */
    public int getPreorderStartInterval() {
        // Defaults to 30 minutes until provider info has been saved.
        return mPreferences.getInt(PREORDER_START_INTERVAL, 30);
    }
}
