/*
 * Caches drivers' photos as bitmaps keyed by driver id. requestImage records the id in mRequested
 * before it dispatches the photo query through the activity, so repeated calls for one driver send
 * one request. A successful reply is Base64-decoded into a bitmap, stored for get, and passed to
 * the one registered listener. An error removes the id, so a later call asks again. get returns
 * null until a photo has been stored.
 */
package com.galdara.taxi.common.network.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.UserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Drivers' photos, fetched from the server once per driver and kept.
 */
public class ImageCache {
    public interface OnImageReceivedListener {
        void onImageReceived(Bitmap bitmap, int driverId);
    }

    private static ImageCache instance = new ImageCache();
    /**
     * A stored value can be null, because BitmapFactory.decodeByteArray returns null for bytes it
     * cannot decode.
     */
    private final Map<Integer, Bitmap> mImages = new HashMap<>();
    /**
     * Holds the ids whose request is in flight or answered; Set.add returning false is what blocks
     * a second request.
     */
    private final Set<Integer> mRequested = new HashSet<>();
    private OnImageReceivedListener mListener;

    public static ImageCache getInstance() {
        return instance;
    }

    public Bitmap get(int driverId) {
        return mImages.get(driverId);
    }

    /**
     * Asks the server only when no request for this driver is under way or done; one that failed
     * on the way may be made again.
     */
    public void requestImage(BaseActivity activity, final int driverId) {
        // add returns false when the id is already present. For example, a second call for driver
        // 7 while the first is pending returns here.
        if (!mRequested.add(driverId)) {
            return;
        }
        UserInfo userInfo = UserInfo.getInstance(activity);
        activity.dispatchCommand(new NetworkCommands.DriverPhotoQueryApi(userInfo, new Request.DriverPhotoQueryRequest(userInfo, driverId)),
                new CallbackStub<Response.DriverPhotoQueryResponse>() {
                    @Override
                    public void onSuccess(Response.DriverPhotoQueryResponse result) {
                        // A reply without a photo stores nothing and keeps the id in mRequested,
                        // so no further request is made for that driver.
                        if (result.Response == null || result.Response.Photo == null) {
                            return;
                        }
                        byte[] bytes = Base64.decode(result.Response.Photo, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        mImages.put(driverId, bitmap);
                        if (mListener != null) {
                            mListener.onImageReceived(bitmap, driverId);
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        // Keeps CallbackStub's logging, then frees the id so the next requestImage
                        // for this driver dispatches again.
                        super.onError(error, isNetworkError);
                        mRequested.remove(driverId);
                    }
                });
    }

    /**
     * One listener at a time, shared by the replies for every driver.
     */
    public void setOnImageReceivedListener(OnImageReceivedListener listener) {
        mListener = listener;
    }
}
