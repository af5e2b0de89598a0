/*
 * Registers the user's phone and device with the server and records a chosen region. onCreateView
 * starts the region download and pre-fills the phone number from the SIM. The register button
 * stays disabled until a non-empty region list has been loaded into the spinner. register
 * validates the phone and name, derives a device id and sends a registration request whose
 * confirmation flag comes from mWithoutConfirmation. On success it stores phone, device id, name
 * and region in the user info, then either finishes at CentralListOrdersFragment or continues to
 * ConfirmRegisterFragment.
 */
package com.galdara.taxi.fragments;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.CustomSpinnerAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;
import com.galdara.taxi.models.ApiStructures;

import java.util.ArrayList;
import java.util.List;

public class RegisterFragment extends BaseFragment {

    private EditText mPhoneNumberTextView;
    private EditText textName;
    private Spinner spinnerTown;
    private View regBtn;

    /**
     * Sent as the request's confirmation flag. It is set in setStartRegisterInfo and reset to
     * false by the text watcher added there.
     */
    private boolean mWithoutConfirmation;

    private CustomSpinnerAdapter adapter;
    /**
     * Backing list shared with the spinner adapter. getRegionList appends to it in place and then
     * notifies the adapter.
     */
    private List<ApiStructures.Region> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        textName = (EditText) v.findViewById(R.id.text_name);
        mPhoneNumberTextView = (EditText) v.findViewById(R.id.text_number);
        regBtn = v.findViewById(R.id.button_register);
        regBtn.setOnClickListener(this);
        v.findViewById(R.id.button_del_number).setOnClickListener(this);
        v.findViewById(R.id.button_del_name).setOnClickListener(this);

        spinnerTown = (Spinner) v.findViewById(R.id.text_city);

        adapter = new CustomSpinnerAdapter(getActivity(), data);
        spinnerTown.setAdapter(adapter);
        spinnerTown.setSelection(0);
        getRegionList();

        setStartRegisterInfo();

        // Keeps registration off until regions arrive, so that spinnerTown.getSelectedItem returns
        // a Region by the time register reads it.
        regBtn.setEnabled(false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.app_name) : null);
    }

    private void setStartRegisterInfo() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or empty. In that case the field gets focus for manual
        // entry instead of being pre-filled.
        String phoneNumber = tMgr.getLine1Number();
        if (Helper.isNotNullOrEmpty(phoneNumber)) {
            // A number stored without a leading plus gains one, so it can match the prefixes that
            // register checks.
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            mPhoneNumberTextView.setText(phoneNumber);
            // A number read from the SIM needs no confirmation unless the user edits it
            mWithoutConfirmation = true;
            // The watcher is added after setText, so the pre-fill itself does not clear the flag.
            // Any later edit does, including clearing the field with button_del_number.
            mPhoneNumberTextView.addTextChangedListener(new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable s) {
                    mWithoutConfirmation = false;
                }
            });
        } else {
            mPhoneNumberTextView.requestFocus();
            mPhoneNumberTextView.setSelection(mPhoneNumberTextView.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        // Lets the base class handle the click first, then dispatches the three buttons wired to
        // this fragment in onCreateView.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_del_number:
                mPhoneNumberTextView.setText("");
                break;
            case R.id.button_del_name:
                textName.setText("");
                break;
            case R.id.button_register:
                register();
                break;
        }
    }

    private void register() {
        String s = mPhoneNumberTextView.getText().toString().trim();
        // Checks only the prefix and total length. +380 followed by 9 more characters makes 13,
        // and +7 followed by 10 more makes 12. The check runs on the trimmed text.
        if (!((s.startsWith("+380") && s.length() == 13) || (s.startsWith("+7") && s.length() == 12))) {
            Toast.makeText(getActivity(), "Проверьте формат телефона", Toast.LENGTH_SHORT).show();
            requestFocus(mPhoneNumberTextView);
            return;
        }

        // Accepts 1 to 20 characters made of Latin or Cyrillic letters, digits, whitespace and a
        // few punctuation marks, and the whole name must match.
        String validName = "^[a-zA-Zа-яА-Я0-9-_,\\s\\.]{1,20}$";
        boolean checkName = textName.getText().toString().matches(validName);
        if (!checkName) {
            Toast.makeText(getActivity(),
                    getString(R.string.input_fields), Toast.LENGTH_SHORT)
                    .show();
            requestFocus(textName);
            return;
        }
        final String deviceID;
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        // The telephony device id is preferred. When it is null, the Wi-Fi MAC address from the
        // current connection info is used instead.
        if (telephonyManager.getDeviceId() != null) {
            deviceID = telephonyManager.getDeviceId();
        } else {
            WifiManager mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            deviceID = mWifiInfo.getMacAddress();
        }
        NetworkCommands.RegisterDeviceApi command = new NetworkCommands.RegisterDeviceApi(
                new Request.ClientRegDeviceRequest(
                        mPhoneNumberTextView.getText().toString(),
                        deviceID, mWithoutConfirmation));

        // Phone number and selected region are captured when the request is sent, and the success
        // callback uses these captured values.
        final String phoneNumber = mPhoneNumberTextView.getText().toString();
        final ApiStructures.Region selectedItem = (ApiStructures.Region) spinnerTown.getSelectedItem();
        dispatchCommand(command, new CallbackStub<Response>() {
            @Override
            public void onSuccess(Response resp) {
                if (resp.isSuccess()) {
                    mUserInfo.update(phoneNumber, deviceID, textName.getText().toString(), selectedItem);
                    mUserInfo.setProvider(selectedItem.Provider);
                    // Without confirmation, the registration is saved, the back stack is cleared
                    // and the order list becomes the screen. Otherwise ConfirmRegisterFragment is
                    // pushed to complete it.
                    if (mWithoutConfirmation) {
                        mUserInfo.saveRegisterInfo();
                        getMainActivity().clearBackStack();
                        getMainActivity().pushFragment(new CentralListOrdersFragment(), false);
                    } else {
                        getMainActivity()
                                .pushFragment(new ConfirmRegisterFragment());
                    }
                } else {
                    // A response that is not successful shows the server's reason and leaves the
                    // form unchanged.
                    showMessage(resp.getReason());
                }
            }
        });
    }

    private void getRegionList() {
        NetworkCommands.RegionsQueryApi command = new NetworkCommands.RegionsQueryApi();
        dispatchCommand(command, new CallbackStub<Response.RegionsQueryResponse>() {
            @Override
            public void onSuccess(Response.RegionsQueryResponse resp) {
                // A failed or empty region list leaves the register button disabled, so
                // registration cannot go ahead.
                if (resp.isSuccess() && resp.getListRegions().size() > 0) {
                    data.addAll(resp.getListRegions());
                    adapter.notifyDataSetChanged();
                    regBtn.setEnabled(true);
                }
            }

            @Override
            public void onError(Throwable error, boolean isNetworkError) {
                super.onError(error, isNetworkError);
                Toast.makeText(getActivity(),
                        "Не удалось загрузить города", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Moves focus to the field that failed validation and asks for the soft keyboard with
     * SHOW_IMPLICIT.
     */
    private void requestFocus(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
