/*
 * Handles Bluetooth link connect and disconnect broadcasts for named classic and dual-mode
 * devices, turning stored audio routing on or off. A device matches when its lowercased name
 * starts with the stored prefix, or when the prefix starts with "all". A matching connect enables
 * routing and sends command 2 over a local broadcast, and a matching disconnect disables it and
 * sends command 3; a non-matching connect also disables routing and sends 3. The flag goes to
 * "BtRoutingEnable", which CallAudioRouter reads, and the connected device name is tracked in
 * "BtConnectedName".
 */
package com.sytero.headsetaudio;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

public class MyBluetoothReceiver extends BroadcastReceiver {

    private         boolean         appFullQuit;
    private static  Context         appContext;


    @Override
    public void onReceive( Context context, Intent intent) {

        int command;

        String action = intent.getAction();
        appContext = context;

        BluetoothDevice device =  intent. getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Broadcasts without a device, or with a nameless device, are ignored, since matching is
        // by name.
        if (device == null) {
            return;
        }
        String name = device.getName();
        if (name == null || name.isEmpty()) {
            return;
        }

        String lowerName = name.toLowerCase();
        boolean isClassicDevice = false;
        // Low-energy and unknown device types are dropped; before KitKat every device is treated
        // as classic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            switch (device.getType()) {

                case BluetoothDevice.DEVICE_TYPE_DUAL:      //dual mode devices count as classic
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    isClassicDevice = true;
                    break;
            }

        } else {
            isClassicDevice = true;
        }

        if (!isClassicDevice) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        appFullQuit  = prefs.getBoolean("phtl.appFullQuit", true);
        // The name is lowercased but the prefix is used as stored; e.g. the name "JBL Go" matches
        // the prefix "jbl", and the default "all" matches any device.
        String namePrefix = prefs.getString("BtDeviceName", "all");

        Intent sendIntent = new Intent ("com.sytero.headsetaudio.broadcast");

        if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            Log.d("AppFlow", "Classic Device connecting" + name);
            if (lowerName.startsWith(namePrefix) || namePrefix.startsWith("all")) {
                // Toasts appear only when the appFullQuit preference, true by default, is false.
                if (!appFullQuit) {
                    Toast.makeText(context, "Audio Routing Enabled for:" + device.getName(), Toast.LENGTH_SHORT).show();
                }
                command = 2;
                prefsEditor.putBoolean("BtRoutingEnable", true);
                sendIntent.putExtra("com.sytero.headsetaudio.command", command );
            } else {
                if (!appFullQuit) {
                    Toast.makeText(context, "Audio Routing Disabled for:" + device.getName(), Toast.LENGTH_SHORT).show();
                }
                command = 3;
                prefsEditor.putBoolean("BtRoutingEnable", false);
                sendIntent.putExtra("com.sytero.headsetaudio.command", command );
            }

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(sendIntent);

            // On connect the name is recorded whether or not it matched the prefix.
            prefsEditor.putString("BtConnectedName", name);
            prefsEditor.apply();

        } else  //Action Disconnected here
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("AppFlow", "Classic Device Dis-connecting" + name);

                if ((lowerName.startsWith(namePrefix) || namePrefix.startsWith("all"))) {
                    prefsEditor.putBoolean("BtRoutingEnable", false);
                    if (!appFullQuit) {
                        Toast.makeText(context, "BT disconnected: Audio Routing Disabled", Toast.LENGTH_SHORT).show();
                    }
                    command = 3;
                    sendIntent.putExtra("com.sytero.headsetaudio.command", command );
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(sendIntent);
                }
                // The stored name is reset to the literal string "null" only when the
                // disconnecting device is the one last recorded.
                String lastName = prefs.getString("BtConnectedName", "null");
                if (lastName.equals(name)) {
                    prefsEditor.putString("BtConnectedName", "null");
                }
                prefsEditor.apply();
            }
        }
    }
