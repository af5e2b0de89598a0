/*
 * Confirms a device registration with an SMS code. The user types the code, or a broadcast
 * receiver fills it from an incoming SMS, and confirm sends the phone, device id and code to the
 * server. When the server confirms, the register info is saved, the back stack is cleared and
 * CentralListOrdersFragment becomes the new screen. A resend button asks the server for the code
 * again, at most once per 30 seconds on a monotonic clock. The receiver is registered in
 * onViewCreated and unregistered in onDetach, so these two calls must stay paired.
 */
package com.galdara.taxi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmRegisterFragment extends BaseFragment {
    private final static long REPEAT_SMS_INTERVAL = 1000 * 30; // 30 sec
    /**
     * Dividing System.nanoTime by this gives milliseconds, the unit of REPEAT_SMS_INTERVAL;
     * nanoTime does not jump when the wall clock is changed.
     */
    private final static long MILLION = 1000 * 1000;
    private EditText m_SMSCodeET;

    /**
     * One instance, created with the fragment, so registration and unregistration refer to the
     * same receiver.
     */
    private SMSBroadcastReceiver m_smsBroadcastReceiver = new SMSBroadcastReceiver();
    private final static String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Milliseconds from System.nanoTime at the last resend, or at screen opening before any
     * resend.
     */
    private long m_lastRepeatRequestTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirm_register, container, false);
        m_SMSCodeET = (EditText) rootView.findViewById(R.id.sms_code);

        m_SMSCodeET.addTextChangedListener(new TextWatcherStub() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                }
            }
        });
        TextView phoneTV = (TextView) rootView.findViewById(R.id.tv_sent_number);
        if (phoneTV != null) {
            // Fills the phone number into the localized "sent to" text, if the layout has that
            // view.
            phoneTV.setText(String.format(getString(R.string.sms_sent_on_number), mUserInfo.getPhone()));
        }
        rootView.findViewById(R.id.button_del_sms).setOnClickListener(this);
        rootView.findViewById(R.id.button_continue).setOnClickListener(this);
        rootView.findViewById(R.id.button_again_sms).setOnClickListener(this);
        // SIMPLE builds replace the register text with a fixed message that includes the phone.
        if(Flavour.getBuildType()== Flavour.Type.SIMPLE) {
            ((TextView)rootView.findViewById(R.id.tv_register_text)).setText("На телефон "+mUserInfo.getPhone()+" выслан sms код");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.register) : null);
        // Only the SMS_RECEIVED action is listened for; onDetach undoes this registration.
        getActivity().registerReceiver(m_smsBroadcastReceiver, new IntentFilter(SMS_RECEIVED));
        // Starting the clock here refuses the resend button for the first 30 seconds after the
        // screen opens.
        m_lastRepeatRequestTime = System.nanoTime() / MILLION; //to save request time after first launch
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(m_smsBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_del_sms:
                // Only clears the field; no request is sent.
                m_SMSCodeET.setText("");
                break;
            case R.id.button_continue:
                confirm();
                break;
            case R.id.button_again_sms:
                repeatSMSRequest();
                break;
        }
    }

    private void repeatSMSRequest() {
        // Elapsed milliseconds since the last resend or screen opening, from the same monotonic
        // clock.
        long interval = (System.nanoTime() / MILLION) - m_lastRepeatRequestTime;
        // The timestamp is updated before the request is sent; a failed request gives the 30-second
        // window back.
        if (interval >= REPEAT_SMS_INTERVAL) {
            m_lastRepeatRequestTime = System.nanoTime() / MILLION;
            final NetworkCommands.RegisterDeviceApi command
                    = new NetworkCommands.RegisterDeviceApi(
                    new Request.ClientRegDeviceRequest(mUserInfo.getPhone(), mUserInfo.getDeviceId(),false));
            dispatchCommand(command, new CallbackStub<Response>() {
                @Override
                public void onSuccess(Response t) {
                    super.onSuccess(t);
                    // Confirms the resend with the phone number it went to.
                    showMessage("Код повторно выслан на " + mUserInfo.getPhone() + " телефон");
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    Log.e("error", "error" + error.getMessage());
                    m_lastRepeatRequestTime -= REPEAT_SMS_INTERVAL;
                    showMessage(error.getLocalizedMessage());
                }
            });
        } else {
            // Example: 12000 ms elapsed shows (30000 − 12000) / 1000 = 18 seconds left. Truncation
            // makes 12500 ms show 17.
            Toast.makeText(getActivity(), String.format(getString(R.string.try_request_sms_later), (REPEAT_SMS_INTERVAL - interval) / 1000), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirm() {
        // Only emptiness is checked here; any length is sent and the server decides.
        boolean isValid = !TextUtils.isEmpty(m_SMSCodeET.getText());
        if (!isValid) {
            Toast.makeText(getActivity(), getString(R.string.input_fields_from_sms), Toast.LENGTH_SHORT).show();
        } else {
            dispatchCommand(new NetworkCommands.RegisterDeviceConfirmationApi(new Request.RegisterConfirmRequest(mUserInfo.getPhone(), mUserInfo.getDeviceId(), m_SMSCodeET.getText().toString())),
                    new CallbackStub<Response.RegisterConfirmResponse>() {
                        @Override
                        public void onSuccess(Response.RegisterConfirmResponse resp) {
                            Log.e("ok", "" + resp.isSuccess());
                            // Registration succeeds on isRegDeviceConfirmation; isSuccess is only
                            // logged.
                            if (resp.isRegDeviceConfirmation()) {
                                mUserInfo.saveRegisterInfo();
                                // Cleared before the push, so the back action cannot return to
                                // this registration screen.
                                getMainActivity().clearBackStack();
                                getMainActivity().pushFragment(new CentralListOrdersFragment(), false);
                            } else {
                                // A wrong code keeps the user here with the typed code still in
                                // the field.
                                showMessage(getString(R.string.error_code));
                            }
                        }
                    });
        }
    }

    /**
     * автоматически вычитывает код из сообщения при его получении
     */
    public class SMSBroadcastReceiver extends BroadcastReceiver {

        private final String TAG = SMSBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "Intent recieved: " + intent.getAction());


            // The action is compared again before the extras are read as SMS data.
            if (SMS_RECEIVED.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // "pdus" is the standard extra holding the raw PDUs of the received SMS.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    final SmsMessage[] messages = new SmsMessage[pdus.length];
                    // Scans from the last PDU to the first. The first body starting with the
                    // prefix ends the scan through the return, whether or not a code was found in
                    // it.
                    for (int i = pdus.length - 1; i >= 0; i--) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String messBody = messages[i].getMessageBody();
                        if (messBody.startsWith("Confirmation code:")) {
                            // Matches four digits, each optionally followed by a hyphen, so both
                            // "1234" and "1-2-3-4" match, and any hyphens stay in the matched
                            // text.
                            Pattern pattern = Pattern.compile("(\\d-?){4}");
                            Matcher matcher = pattern.matcher(messBody);
                            if (matcher.find())
                            {
                                // Replaces whatever the user has typed with the matched code,
                                // hyphens included.
                                m_SMSCodeET.setText(matcher.group());
                            }
                            return;
                        }
                    }
                }
            }
        }
    }
}
