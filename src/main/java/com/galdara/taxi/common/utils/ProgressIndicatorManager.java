/*
 * Tracks one progress dialog per tag. Showing a dialog first dismisses and drops any dialog under
 * the same tag, then shows a non-cancelable one and stores it. Hiding removes the tag's dialog and
 * dismisses it if it is still showing.
 */
package com.galdara.taxi.common.utils;

import android.content.Context;

import com.galdara.taxi.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * One progress dialog per tag, shown and hidden from the main thread.
 */
public class ProgressIndicatorManager {
    private static final ProgressIndicatorManager instance = new ProgressIndicatorManager();
    private final Map<String, CustomProgressDialog> mDialogs = new HashMap<>();

    public static ProgressIndicatorManager getInstance() {
        return instance;
    }

    public void showProgressIndicator(Context context, String tag, String message) {
        hideProgressDialog(tag);
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setMessage(message);
        // Not cancelable, so the back key does not close it.
        dialog.setCancelable(false);
        dialog.show();
        mDialogs.put(tag, dialog);
    }

    public void hideProgressDialog(String tag) {
        CustomProgressDialog dialog = mDialogs.remove(tag);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
