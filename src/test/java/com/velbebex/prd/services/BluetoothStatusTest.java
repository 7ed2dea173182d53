/*
 * Starts BluetoothStatus with the adapter on and checks that its broadcasts carry the adapter
 * state in the "state" extra. The first comes after one second and then one every ten seconds.
 */
package com.velbebex.prd.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.velbebex.prd.stubs.CheckinTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(CheckinTestRunner.class)
public class BluetoothStatusTest {

    @Test
    public void broadcastsTheAdapterStateEveryTenSeconds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Robolectric.buildService(BluetoothStatus.class).create().startCommand(0, 1);

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(BluetoothAdapter.STATE_ON, lastState());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // The switch to off does not show at 10 s, only at 11 s, which is ten seconds after the
        // first broadcast at 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertEquals(BluetoothAdapter.STATE_ON, lastState());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(BluetoothAdapter.STATE_OFF, lastState());
    }

    private static int lastState() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BluetoothStatus.BLUETOOTH_BROADCAST_ACTION, last.getAction());
        // A missing extra gives -1, which matches no adapter state.
        return last.getIntExtra("state", -1);
    }
}
