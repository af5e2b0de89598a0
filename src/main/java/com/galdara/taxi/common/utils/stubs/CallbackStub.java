package com.galdara.taxi.common.utils.stubs;

import android.util.Log;

import com.galdara.taxi.common.command.Callback;

/**
 * Empty callbacks to override selectively. onError is the base handling: it logs the error.
 */
public class CallbackStub<T> implements Callback<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable error, boolean isNetworkError) {
        Log.e("CallbackStub", "command failed, network error: " + isNetworkError, error);
    }

    @Override
    public void complete() {
    }
}
