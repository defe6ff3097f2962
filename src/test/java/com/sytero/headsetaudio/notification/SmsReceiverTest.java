/*
 * Robolectric tests that hand-build GSM SMS-DELIVER PDUs, broadcast them as an SMS-received
 * intent, and check the announcement text the app leaves in the static
 * BtApplication.pendingAnnouncement. Setup installs a fake contact and turns on both preference
 * flags before each test. The tests share the static field and the default SharedPreferences, so
 * each one sets the state it depends on first.
 */
package com.sytero.headsetaudio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.sytero.headsetaudio.BtApplication;
import com.sytero.headsetaudio.FakeContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void smsAnnouncementsOn() {
        FakeContacts.install("5551234", "Alexandra Konstantinou");
        prefs.edit().putBoolean("phtl.voiceDialerEnable", true).putBoolean("phtl.nofitEnable", true).commit();
    }

    /** A GSM SMS-DELIVER PDU from a national number, its text in UCS-2 (70 characters at most). */
    private static byte[] deliverPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no service centre
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        // The address length counts digits, not octets.
        pdu.write(number.length());
        pdu.write(0x81);
        // Odd-length numbers are padded with F so the digits pair up, e.g. "5551234" becomes
        // "5551234F".
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its digits swapped, so "5551234F" yields 0x55, 0x15, 0x32,
            // 0xF4.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                 // protocol
        pdu.write(0x08);                 // UCS-2
        // Seven-octet service-centre timestamp.
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x41, 0x03, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is in octets, two per character, so 70 characters give 140, which
        // fits in one byte.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private void receive(String number, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(number, parts[i]);
        }
        // Each part becomes its own PDU in the "pdus" array.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus));
        // Drains the main looper so the receiver has run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingSmsBecomesPendingAnnouncement() {
        // Cleared because the static field keeps its value from earlier tests.
        BtApplication.pendingAnnouncement = "";
        long before = System.currentTimeMillis();
        receive("5559876", "Running \u201clate\u201d, say \"hi\"");
        assertEquals("SMS from 5559876. Running 'late', say 'hi'", BtApplication.pendingAnnouncement);
        // The timer preference must be at least 18000 ms past the time the message was sent.
        assertTrue(prefs.getLong("BtTimerNotif2", 0) >= before + 18000);
    }

    @Test
    public void contactNameCutTo16AndBodyCutTo379() {
        String part = "0123456789".repeat(7);
        receive("5551234", part, part, part, part, part, part);
        // The 22-character contact name is cut to its first 16, and the six 70-digit parts, 420
        // digits, are cut to 379.
        String expected = "SMS from Alexandra Konsta. " + part.repeat(6).substring(0, 379);
        assertEquals(expected, BtApplication.pendingAnnouncement);
    }

    @Test
    public void nothingPendingUnlessBothSettingsOn() {
        BtApplication.pendingAnnouncement = "";
        prefs.edit().putBoolean("phtl.nofitEnable", false).commit();
        receive("5559876", "hello");
        prefs.edit().putBoolean("phtl.nofitEnable", true).putBoolean("phtl.voiceDialerEnable", false).commit();
        receive("5559876", "hello");
        assertEquals("", BtApplication.pendingAnnouncement);
    }
}
