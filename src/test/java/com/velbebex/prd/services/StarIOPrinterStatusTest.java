/*
 * Checks that the StarIOPrinterStatus service, once created and started under Robolectric, sends
 * offline-state broadcasts on the main looper as simulated time passes.
 */
package com.velbebex.prd.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
public class StarIOPrinterStatusTest {

    @Test
    public void broadcastsOfflineEveryHalfSecondWhenNoStarIOPrinterIsNamed() {
        Robolectric.buildService(StarIOPrinterStatus.class).create().startCommand(0, 1);
        // idleFor moves the main looper's simulated clock on by one second and runs each task that
        // falls due, so the count asserted below is exactly what the service posts in that second;
        // a change of its period or first delay changes it.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            assertEquals(StarIOPrinterStatus.STARIO_BROADCAST_ACTION, intent.getAction());
            assertEquals("PRINTER_OFFLINE", intent.getStringExtra("state"));
        }
    }
}
