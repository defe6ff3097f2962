/*
 * Tests how ACL connect and disconnect broadcasts change the routing preferences. A connected
 * device with a name and classic or dual type is saved as BtConnectedName, and BtRoutingEnable is
 * set when its name matches BtDeviceName. Disconnecting the saved device clears both. Each change
 * in routing is echoed as a local broadcast command, which the setup records in order.
 */
package com.sytero.headsetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Commands in order of arrival; in these tests 2 follows an enable and 3 a disable.
     */
    private final List<Integer> commands = new ArrayList<>();

    @Before
    public void listenLikeTheApp() {
        // JUnit builds a new instance for each test, so each test's receiver fills its own list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as 0.
                commands.add(intent.getIntExtra("com.sytero.headsetaudio.command", 0));
            }
        }, new IntentFilter("com.sytero.headsetaudio.broadcast"));
    }

    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The receiver's filters read both name and type, so each test device sets them.
        shadowOf(device).setType(type);
        return device;
    }

    private void acl(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Running the main looper delivers the ACL broadcast and the local command it sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetConnectEnablesRoutingAndDisconnectDisablesIt() {
        BluetoothDevice headset = device("00:11:22:33:44:55", "Jabra Elite", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        // With no BtDeviceName saved, any named classic device turns routing on.
        assertTrue(prefs.getBoolean("BtRoutingEnable", false));
        assertEquals("Jabra Elite", prefs.getString("BtConnectedName", null));

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertFalse(prefs.getBoolean("BtRoutingEnable", true));
        // After disconnect the name is stored as the literal text "null", not removed.
        assertEquals("null", prefs.getString("BtConnectedName", null));
        assertEquals(List.of(2, 3), commands);
    }

    @Test
    public void nameFilterIsLowercasePrefixOrAll() {
        // "jabra" matches "Jabra Elite", so the filter compares it as a prefix of the lower-cased
        // device name.
        prefs.edit().putString("BtDeviceName", "jabra").commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "Jabra Elite", BluetoothDevice.DEVICE_TYPE_DUAL));
        assertTrue(prefs.getBoolean("BtRoutingEnable", false));

        // A device that fails the filter is still saved as connected, but routing goes off and
        // command 3 is sent.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:66", "Car Kit", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertFalse(prefs.getBoolean("BtRoutingEnable", true));
        assertEquals("Car Kit", prefs.getString("BtConnectedName", null));

        // "all devices" matches any name, so the same car kit now turns routing on.
        prefs.edit().putString("BtDeviceName", "all devices").commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:66", "Car Kit", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertTrue(prefs.getBoolean("BtRoutingEnable", false));
        assertEquals(List.of(2, 3, 2), commands);
    }

    @Test
    public void devicesWithoutNameOrNotClassicAreIgnored() {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:77", null, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:88", "Band", BluetoothDevice.DEVICE_TYPE_LE));
        // Neither device touched the preferences at all, so a device without a name or of LE type
        // is ignored.
        assertFalse(prefs.contains("BtRoutingEnable"));
        assertTrue(commands.isEmpty());
    }

    @Test
    public void disconnectOfAnotherDeviceKeepsConnectedName() {
        prefs.edit().putString("BtDeviceName", "jabra").commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "Jabra Elite", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // A disconnect from a device other than the saved one changes nothing and sends no
        // command.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:66", "Car Kit", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals("Jabra Elite", prefs.getString("BtConnectedName", null));
        assertTrue("routing stays for the headset", prefs.getBoolean("BtRoutingEnable", false));
        assertEquals(List.of(2), commands);
    }
}
