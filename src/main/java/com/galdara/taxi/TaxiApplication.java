/*
 * Creates the shared SharedHelper when the process starts and keeps process-wide flags that live
 * only as long as the process.
 */
package com.galdara.taxi;

import android.app.Application;

public class TaxiApplication extends Application {
    /**
     * Null until onCreate runs, and set once per process after that.
     */
    private SharedHelper mSharedHelper;
    /** True until the home screen has loaded the provider info once in this process. */
    private boolean mIsFirstStart = true;
    /**
     * Starts true; this class has no setter for it.
     */
    private boolean mShowGpsDialog = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedHelper = new SharedHelper(this);
    }

    public SharedHelper getSharedHelper() {
        return mSharedHelper;
    }

    public boolean isFirtsStart() {
        return mIsFirstStart;
    }

    /**
     * Clearing the flag lasts only for this process, because nothing here persists it.
     */
    public void setIsFirtsStart(boolean isFirstStart) {
        mIsFirstStart = isFirstStart;
    }

    public boolean isShowGpsDialog() {
        return mShowGpsDialog;
    }
}
