/*
 * Shows a screen of five buttons whose clicks go through onClick: start a new order, open current
 * orders, open history, open settings, or place a call. When the view is created, it wires the
 * buttons, downloads towns if none are saved yet, and on an app first start loads provider info.
 * Each onStart checks GPS and may prompt the user to turn it on. A new order goes through
 * createOrder, which first asks whether to reuse an order that mUserInfo marks as needing a
 * restart.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdara.taxi.R;
import com.galdara.taxi.TaxiApplication;
import com.galdara.taxi.common.utils.Flavour;

public class CentralListOrdersFragment extends BaseDownloadToDBFragment {
    private View rootView;
    /**
     * Built once and never reset here, so the GPS prompt appears at most once per fragment
     * instance, even though onStart runs every time the screen becomes visible again.
     */
    private AlertDialog.Builder mEnableGPSDialogBuilder;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onViewCreated can look up the buttons in the same inflated tree.
        rootView = inflater.inflate(R.layout.fragment_central_list_order, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only BLACK builds show the app name as the title; every other build passes null.
        setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.app_name) : null);

        // The fragment itself is the listener for all five buttons, so each click lands in onClick
        // and is told apart by view id.
        rootView.findViewById(R.id.button_new_order).setOnClickListener(this);
        rootView.findViewById(R.id.button_advance_order).setOnClickListener(this);
        rootView.findViewById(R.id.button_archieve).setOnClickListener(this);
        rootView.findViewById(R.id.button_settings).setOnClickListener(this);
        rootView.findViewById(R.id.button_call).setOnClickListener(this);
        // Towns are fetched only while mUserInfo reports them as not yet saved, so later visits
        // skip the download.
        if (!mUserInfo.isTownsSaved()) {
            downloadTowns();
        }
        TaxiApplication app = (TaxiApplication) getMainActivity().getApplicationContext();
        // The first-start flag is cleared right after the load, so views created later skip it. No
        // load happens when the stored provider id is -1.
        if (app.isFirtsStart() && getMainActivity().getSharedHelper().getProviderId() != -1) {
            loadProviderInfo(getMainActivity().getSharedHelper().getProviderId());
            app.setIsFirtsStart(false);
        }
        // Reports this screen by its simple class name.
        getMainActivity().sendScreen(getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Checked in onStart rather than once, so turning GPS off and coming back to the screen is
        // noticed.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showEnableGPSDialog();
        }
    }

    private void showEnableGPSDialog() {
        final Context context = getActivity();
        // Both conditions must hold: no builder made yet in this instance, and the
        // application-wide switch allows the GPS dialog.
        if (mEnableGPSDialogBuilder == null && ((TaxiApplication) getMainActivity().getApplicationContext()).isShowGpsDialog()) {
            mEnableGPSDialogBuilder = new AlertDialog.Builder(context);
            mEnableGPSDialogBuilder.setMessage(context.getString(R.string.onGps));
            // Not cancelable, so back or an outside touch does not close it; the user has to
            // choose one of the two buttons.
            mEnableGPSDialogBuilder.setCancelable(false);
            mEnableGPSDialogBuilder.setPositiveButton(context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Opens the system location settings screen.
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
            mEnableGPSDialogBuilder.setNegativeButton(context.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            mEnableGPSDialogBuilder.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click before the id switch here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_new_order:
                createOrder();
                break;
            case R.id.button_advance_order:
                getMainActivity().pushFragment(new OrdersCurrentFragment());
                break;
            case R.id.button_archieve:
                getMainActivity().pushFragment(new OrderHistoryFragment());
                break;
            case R.id.button_settings:
                getMainActivity().pushFragment(new SettingsFragment());
                break;
            case R.id.button_call:
                // Only SIMPLE builds place a call; other builds ignore the button. ACTION_CALL
                // dials directly instead of opening the dialer, which needs the CALL_PHONE
                // permission.
                switch (Flavour.getBuildType()) {
                    case SIMPLE:
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:808"));
                        getMainActivity().startActivity(callIntent);
                        break;
                    default:
                        break;
                }

                break;
        }
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar_text_center;
    }

    private void createOrder() {
        // The prompt appears only when a stored order exists and asks to be restarted; otherwise a
        // fresh order is created.
        if (mUserInfo.getOrder() != null && mUserInfo.getOrder().isNeedToRestart()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.restore_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "OK" keeps the stored order's details but resets its id to -1 and
                            // clears its driver before opening the creation screen.
                            mUserInfo.getOrder().setId(-1);
                            mUserInfo.getOrder().setDriver(null);
                            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" discards the stored order and starts a fresh one through
                            // newOrder.
                            mUserInfo.newOrder();
                            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With no stored order, or one not needing a restart, a fresh order is created without
            // asking.
            mUserInfo.newOrder();
            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
        }
    }
}
