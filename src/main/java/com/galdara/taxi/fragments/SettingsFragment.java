package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdara.taxi.R;

/**
 * Shows the registered phone and region and offers to register anew.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ((TextView) rootView.findViewById(R.id.text_phone)).setText(mUserInfo.getPhone());
        ((TextView) rootView.findViewById(R.id.text_region)).setText(mUserInfo.getRegion().RegionRU);
        rootView.findViewById(R.id.button_register_again).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.settings));
        initBackButton();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The registration is wiped, and the registration screen opens with nothing to go back to.
        mUserInfo.clearAll();
        getMainActivity().clearBackStack();
        getMainActivity().pushFragment(new RegisterFragment(), false);
    }
}
