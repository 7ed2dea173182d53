/*
 * Polls the default Bluetooth adapter's state and broadcasts it as the int extra "state" on
 * BLUETOOTH_BROADCAST_ACTION. onCreate builds the reused intent, onStart schedules the first poll
 * one second later, and the runnable then reposts itself every ten seconds on the handler until
 * onDestroy removes it.
 */
package com.velbebex.prd.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class BluetoothStatus extends Service {
    Intent intent;
    public static final String BLUETOOTH_BROADCAST_ACTION = "com.velbebex.prd.services.bluetooth";
    private final Handler handler = new Handler();
    int counter = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BLUETOOTH_BROADCAST_ACTION);
    }

    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            // Broadcast the adapter state: BluetoothAdapter.STATE_ON , STATE_TURNING_ON , STATE_OFF  STATE_TURNING_OFF
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            DisplayLoggingInfo(state);
            handler.postDelayed(this, 10 * 1000);
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        // Clearing pending callbacks first means a repeated start request restarts the one-second
        // countdown instead of adding a second polling loop.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1 * 1000);
    }

    private void DisplayLoggingInfo(int state) {
        // The same intent object is reused, so each broadcast overwrites the previous "state"
        // extra.
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendUpdatesToUI);
        super.onDestroy();
    }
}
