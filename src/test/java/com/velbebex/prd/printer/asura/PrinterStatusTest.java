/*
 * Runs the PrinterStatus service against ShadowAsuraPrinter and reads the "printer_status" extra
 * of the last broadcast. The status is healthy at start, then one word for each fault flag as it
 * is set. Destroying the service gives SERVICE_STOPPED and a closed printer. An absent printer
 * gives PRINTER_OFFLINE and the claim-failed toast.
 */
package com.velbebex.prd.printer.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velbebex.prd.checkin.R;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.ShadowAsuraPrinter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(CheckinTestRunner.class)
public class PrinterStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The shadow's flags are static, so clearing them keeps one test's faults out of the next.
        ShadowAsuraPrinter.reset();
    }

    @Test
    public void broadcastsTheWordForThePrintersCondition() {
        ServiceController<PrinterStatus> service = Robolectric.buildService(PrinterStatus.class).create().startCommand(0, 1);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.printer_service_started)));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("PRINTER_HEALTHY", lastStatus());

        // Each flag is cleared before the next is set, so every status checked comes from a single
        // fault.
        ShadowAsuraPrinter.offline = true;
        assertEquals("PRINTER_OFFLINE", nextStatus());
        ShadowAsuraPrinter.offline = false;
        ShadowAsuraPrinter.coverOpen = true;
        assertEquals("PRINTER_COVER_OPEN", nextStatus());
        ShadowAsuraPrinter.coverOpen = false;
        ShadowAsuraPrinter.paperLow = true;
        assertEquals("PAPER_LOW", nextStatus());
        ShadowAsuraPrinter.paperLow = false;
        ShadowAsuraPrinter.paperEmpty = true;
        assertEquals("PAPER_EMPTY", nextStatus());

        service.destroy();
        assertEquals("SERVICE_STOPPED", lastStatus());
        assertFalse(ShadowAsuraPrinter.isOpen());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.printer_service_stopped)));
    }

    @Test
    public void anAbsentPrinterShowsTheClaimFailedToastAndReadsOffline() {
        ShadowAsuraPrinter.absent = true;
        Robolectric.buildService(PrinterStatus.class).create().startCommand(0, 1);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.printer_claim_failed)));
        assertEquals("PRINTER_OFFLINE", nextStatus());
    }

    private String nextStatus() {
        // The first status comes within a second of start. Three seconds of looper time are enough
        // for another broadcast after a flag changes.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return lastStatus();
    }

    private String lastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If nothing has been sent yet, size - 1 is -1 and get throws. A broadcast with some other
        // action fails the assert.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(PrinterStatus.ASURA_BROADCAST_ACTION, last.getAction());
        return last.getStringExtra("printer_status");
    }
}
