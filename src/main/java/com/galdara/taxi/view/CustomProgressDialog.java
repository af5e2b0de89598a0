/*
 * A progress dialog with no behaviour of its own; the constructor only passes the context on.
 */
package com.galdara.taxi.view;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
    }
}
