package com.galdara.taxi.common.command;

/**
 * Receives a command's outcome on the main thread: onSuccess or onError, then complete().
 */
public interface Callback<Result> {
    void onSuccess(Result result);

    void onError(Throwable error, boolean isNetworkError);

    void complete();
}
