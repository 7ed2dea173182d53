/*
 * Checks AndroidMSR through the WiFi rule. readMSR starts a card read on the printer, and a swipe
 * reaches the handler as one message with the three tracks and "None" as its error. cancelMSR
 * sends DLE EOT 7, which ends the reading.
 */
package com.norvazo.request.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvazo.WiFiPrinter;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class AndroidMSRTest {

    @Rule
    public WiFiPrinter wifi = new WiFiPrinter();

    @Test
    public void aSwipeReachesTheHandlerAndCancelEndsReading() throws Exception {
        final List<Bundle> cards = new ArrayList<>();
        AndroidMSR msr = AndroidMSR.getInstance();
        // This handler is on the main looper, so its messages are handled only when the test idles
        // that looper.
        msr.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                cards.add(msg.getData());
            }
        });

        assertEquals(0x40, msr.readMSR('1'));
        assertTrue(wifi.printer.isReading());
        // The 500 ms let the reader task get going before the status is asked.
        Thread.sleep(500);
        // Asking the status while the reader task runs leaves the task reading card data.
        assertTrue(msr.isMSRStatus());
        assertTrue(wifi.printer.swipe("%B4111111111111111^DOE/JANE^2912?", ";4111111111111111=2912?", ";0123?"));
        // The loop runs up to 250 rounds of 20 ms, about five seconds. It idles the main looper
        // each round so the posted message gets handled.
        for (int wait = 0; wait < 250 && cards.isEmpty(); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("%B4111111111111111^DOE/JANE^2912?", cards.get(0).getString(AndroidMSR.track1));
        assertEquals(";4111111111111111=2912?", cards.get(0).getString(AndroidMSR.track2));
        assertEquals(";0123?", cards.get(0).getString(AndroidMSR.track3));
        assertEquals("None", cards.get(0).getString(AndroidMSR.errorMsg));

        assertEquals(0x40, msr.readMSR('1'));
        Thread.sleep(500);
        msr.cancelMSR();
        assertTrue(wifi.printer.awaitReceived(WiFiPrinter.bytes(0x10, 0x04, 7), 5000));
        Thread.sleep(200);
        assertFalse(wifi.printer.isReading());
    }
}
