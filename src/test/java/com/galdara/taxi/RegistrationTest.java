/*
 * Drives the registration flow end to end under Robolectric. Each test starts BaseActivity against
 * the DispatchServer that TaxiTestBase runs, types into the register screen and clicks. It then
 * waits on toasts or on the fragment shown in the container. The cases are the first screen,
 * region loading, refused input, registration with and without an SMS code, and the delay before a
 * new code. getSentCode reads the code the server generated, and a new UserInfo(app) reads back
 * what the app saved, as after a restart.
 */
package com.galdara.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.telephony.GsmAlphabet;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.ConfirmRegisterFragment;
import com.galdara.taxi.fragments.RegisterFragment;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Each test gets its own server and cleared singletons from TaxiTestBase, so no test depends on
 * another's registration.
 */
public class RegistrationTest extends TaxiTestBase {

    /** The README's start command runs this test: it says what the first screen shows. */
    @Test
    public void startOpensRegistrationForNewUserAndHomeForRegisteredOne() throws Exception {
        BaseActivity activity = openRegistration();
        assertTrue(shown(activity) instanceof RegisterFragment);
        System.out.println("First screen of a new user: registration (RegisterFragment), regions from the stand-in: "
                + ((Spinner) activity.findViewById(R.id.text_city)).getCount());
        // register() writes a finished registration straight into UserInfo without the screens, so
        // the next startApp sees a registered user.
        register();
        assertTrue(shown(startApp()) instanceof CentralListOrdersFragment);
        System.out.println("First screen of a registered user: home (CentralListOrdersFragment)");
    }

    @Test
    public void registerButtonWaitsForRegionsFromServer() throws Exception {
        // With the server down before the activity starts, RegionsQuery fails and the register
        // button must stay disabled.
        server.stop();
        BaseActivity offline = startApp();
        waitFor(toastShown("Не удалось загрузить города"));
        assertFalse(offline.findViewById(R.id.button_register).isEnabled());

        // start creates a new HttpServer, so port 0 gives a fresh port that the URL set in setup
        // no longer reaches; the property is set again before the second activity starts.
        server.start(0);
        System.setProperty("taxi.server", server.getUrl());
        final BaseActivity activity = startApp();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.button_register).isEnabled();
            }
        });
        Spinner regions = activity.findViewById(R.id.text_city);
        // Expects two regions in the spinner once the server's RegionsQuery reply arrives.
        assertEquals(2, regions.getCount());
    }

    @Test
    public void invalidPhoneOrNameIsRefused() throws Exception {
        BaseActivity activity = openRegistration();
        // This number has eleven digits after the plus, one fewer than PHONE, so a format error is
        // expected.
        enter(activity, "+38050123456", "Тест");
        assertEquals("Проверьте формат телефона", ShadowToast.getTextOfLatestToast());
        // The number is well formed but the name has punctuation: the generic fill-in-the-fields
        // message is expected instead, and the screen stays put.
        enter(activity, "+71234567890", "Тест!");
        assertEquals(activity.getString(R.string.input_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof RegisterFragment);
    }

    @Test
    public void simNumberLeftAsReadRegistersWithoutConfirmation() throws Exception {
        BaseActivity activity = registerOnScreen();
        // Exactly one back-stack entry is expected after registering, the same count the SMS path
        // checks.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // A new UserInfo, not getInstance, reads the registration back from storage as the app
        // would after a restart.
        UserInfo restarted = new UserInfo(app);
        assertTrue(restarted.isRegistered());
        assertEquals(PHONE, restarted.getPhone());
        assertEquals("Киев", restarted.getRegion().RegionRU);
        assertEquals("kiev-center", UserInfo.getInstance(app).getProvider());
    }

    @Test
    public void refusedRegistrationShowsServerReason() throws Exception {
        BaseActivity activity = openRegistration();
        // registerDevice refuses numbers listed under BlockedPhones in the data file with this
        // reason, and the app is expected to show it as a toast.
        enter(activity, "+380500000000", "Тест");
        waitFor(toastShown("Номер заблокирован"));
        assertTrue(shown(activity) instanceof RegisterFragment);
    }

    @Test
    public void smsCodeConfirmsRegistration() throws Exception {
        BaseActivity activity = openRegistration();
        enter(activity, PHONE, "Тест");
        waitForScreen(activity, ConfirmRegisterFragment.class);
        EditText code = activity.findViewById(R.id.sms_code);

        // Continue with an empty code is refused at once, so the toast is asserted without
        // waiting.
        activity.findViewById(R.id.button_continue).performClick();
        assertEquals(activity.getString(R.string.input_fields_from_sms), ShadowToast.getTextOfLatestToast());

        // Read before confirming: confirmDevice removes the code from the server once it matches.
        String sentCode = server.getSentCode(PHONE);
        // Picks a code that surely differs from the sent one: 0000, unless 0000 was sent, in which
        // case 1111.
        code.setText(sentCode.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.button_continue).performClick();
        waitFor(toastShown(activity.getString(R.string.error_code)));
        // A wrong code must leave nothing saved.
        assertFalse(new UserInfo(app).isRegistered());

        // The code reaches the app only through the SMS broadcast; idle runs the receiver so the
        // field is filled before the assertion.
        app.sendBroadcast(smsIntent("Confirmation code: " + sentCode));
        idle();
        assertEquals(sentCode, code.getText().toString());
        activity.findViewById(R.id.button_continue).performClick();
        waitForScreen(activity, CentralListOrdersFragment.class);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        UserInfo restarted = new UserInfo(app);
        assertTrue(restarted.isRegistered());
        // The client name typed at registration is expected in a new order built from the saved
        // registration.
        restarted.newOrder();
        assertEquals("Тест", restarted.getOrder().getOrderInfo().Client.Name);
    }

    @Test
    public void newSmsCodeOnlyAfterThirtySeconds() throws Exception {
        BaseActivity activity = openRegistration();
        enter(activity, PHONE, "Тест");
        waitForScreen(activity, ConfirmRegisterFragment.class);
        ConfirmRegisterFragment screen = (ConfirmRegisterFragment) shown(activity);
        // 12.4 s after the screen opened, 17.6 s of the thirty remain; the test expects 17, in
        // whole seconds.
        setScreenOpenedMillisAgo(screen, 12400);
        activity.findViewById(R.id.button_again_sms).performClick();
        assertEquals(activity.getString(R.string.try_request_sms_later, 17L), ShadowToast.getTextOfLatestToast());

        // At 30 s the resend is allowed and goes to the server, so its toast is awaited rather
        // than asserted at once.
        setScreenOpenedMillisAgo(screen, 30000);
        activity.findViewById(R.id.button_again_sms).performClick();
        waitFor(toastShown("Код повторно выслан на " + PHONE + " телефон"));
    }

    /** The screen times the resend by System.nanoTime(), which Robolectric's clock leaves alone. */
    private static void setScreenOpenedMillisAgo(ConfirmRegisterFragment screen, long millis) throws Exception {
        Field lastRequest = ConfirmRegisterFragment.class.getDeclaredField("m_lastRepeatRequestTime");
        lastRequest.setAccessible(true);
        // The field holds milliseconds on the nanoTime clock; for 12400 it is set to now minus
        // 12.4 s.
        lastRequest.setLong(screen, System.nanoTime() / 1000000 - millis);
    }

    private static void enter(BaseActivity activity, String phone, String name) {
        ((EditText) activity.findViewById(R.id.text_number)).setText(phone);
        ((EditText) activity.findViewById(R.id.text_name)).setText(name);
        activity.findViewById(R.id.button_register).performClick();
        // idle runs only work already posted, and server replies may arrive later, so callers that
        // need them use waitFor.
        idle();
    }

    private static Callable<Boolean> toastShown(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts: a later toast with other text hides an earlier
                // match.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** An SMS-DELIVER PDU with the body in the GSM 7-bit alphabet, as the radio hands it on. */
    private static Intent smsIntent(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(0x04);
        pdu.write(0x81);
        pdu.write(0x08);
        pdu.write(0x08);
        pdu.write(0x00);
        pdu.write(0x00);
        for (int b : new int[]{0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}) {
            pdu.write(b);
        }
        // stringToGsm7BitPacked puts the septet count in the first byte, so it serves as the
        // user-data length after the header bytes above.
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // "pdus", an array of byte arrays, and "format" naming 3gpp are the extras the platform's
        // SMS_RECEIVED broadcast carries.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
