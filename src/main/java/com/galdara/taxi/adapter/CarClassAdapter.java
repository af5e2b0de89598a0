package com.galdara.taxi.adapter;

import android.content.Context;

import java.util.List;

/**
 * The car classes as the same single-choice list as PaymentAdapter.
 */
public class CarClassAdapter extends PaymentAdapter {
    public CarClassAdapter(Context context, List<String> values, Clicker clicker) {
        super(context, values, clicker);
    }
}
