package com.galdara.taxi.common.network.cache;

import android.graphics.Bitmap;

import com.galdara.taxi.BaseActivity;

/**
 * Drivers' photos, fetched from the server once and kept. Issue "Driver search" completes it.
 */
public class ImageCache {
    public interface OnImageReceivedListener {
        void onImageReceived(Bitmap bitmap, int driverId);
    }

    private static final ImageCache instance = new ImageCache();

    public static ImageCache getInstance() {
        return instance;
    }

    public Bitmap get(int driverId) {
        return null;
    }

    public void requestImage(BaseActivity activity, int driverId) {
    }

    public void setOnImageReceivedListener(OnImageReceivedListener listener) {
    }
}
