/*
 * Tests JAPrinter against a shadow printer that records written bytes. It covers cut, feed and
 * setting commands in call order, status parsing over packets of different lengths, a failed
 * claim, range checks made before any write, and how grey levels and dithering change a bitmap's
 * raster.
 */
package com.StarMicronics.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.StarMicronics.jasura.JAException;
import com.StarMicronics.jasura.JAPrinter;
import com.StarMicronics.jasura.JAPrinterStatus;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.ShadowAsuraPrinter;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class JAPrinterTest {

    private final JAPrinter printer = new JAPrinter();

    @Before
    public void reset() {
        ShadowAsuraPrinter.reset();
    }

    @Test
    public void commandsReachThePrinter() throws Exception {
        // Unclaimed, the feed before the cut takes and lets go its own claim, then so does the cut.
        // A cut written to a closed port would retry forever on Robolectric's still clock.
        Executors.newSingleThreadExecutor().submit(() -> {
            printer.cut(true);
            return null;
        }).get(5, TimeUnit.SECONDS);
        // The expected bytes are a 9-byte header, 104 zero bytes, and the 3 cut bytes starting at
        // 113, that is 9 + 104: 116 bytes in all.
        byte[] feedAndCut = new byte[9 + 104 + 3];
        System.arraycopy(new byte[] {0x1B, 0x1D, 0x53, 1, 1, 0, 104, 0, 0}, 0, feedAndCut, 0, 9);
        System.arraycopy(new byte[] {0x1B, 0x64, 0x31}, 0, feedAndCut, 113, 3);
        assertArrayEquals(feedAndCut, ShadowAsuraPrinter.written());
        ShadowAsuraPrinter.reset();
        // A printer that takes five bytes a write still gets each command whole.
        ShadowAsuraPrinter.writeLimit = 5;

        // cut(false) writes the same three bytes that ended cut(true), without the feed before
        // them.
        printer.cut(false);
        printer.feedMM(1);
        printer.setDensity(5);
        printer.setPrintSpeed(JAPrinter.JAPrintSpeed.JAPRINT_SPEED_LOW);
        printer.openCashDrawer(JAPrinter.JAPrintCashDrawer.JAPRINT_CASHDRAWER_2);
        printer.ledSet((byte) 10, (byte) 20, (byte) 30);
        printer.setCoverLock(true);
        printer.markFeed(JAPrinter.JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT);
        printer.clearEtb();

        // The expected stream is the commands back to back, in call order. feedMM(1) gives the
        // same header with 8 where the feed before a full cut had 104, followed by 8 zero bytes.
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x31,
                0x1B, 0x1D, 0x53, 1, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0x1B, 0x1E, 0x64, 0x30,
                0x1B, 0x1E, 0x72, 2,
                0x1A,
                0x1B, 0x1D, 0x19, 7, 0x30, 10, 20, 30,
                0x1B, 0x1D, 0x19, 2, 0x30, 0x31, 0,
                0x1B, 0x64, 2,
                0x1B, 0x1E, 0x45, 0}, ShadowAsuraPrinter.written());
    }

    @Test
    public void statusIsParsedAndAFailedOpenLeavesThePrinterUnclaimed() throws JAException {
        ShadowAsuraPrinter.coverOpen = true;
        ShadowAsuraPrinter.paperLow = true;
        ShadowAsuraPrinter.etbCounter = 21;
        // Cover open, paper low and an ETB count of 21, all set on the shadow, come back in the
        // parsed status of the full packet.
        JAPrinterStatus status = printer.status();
        assertTrue(status.coverOpen);
        assertFalse(status.offline);
        assertTrue(status.receiptPaperLow);
        assertFalse(status.receiptPaperEmpty);
        assertTrue(status.etbAvailable);
        assertEquals(21, status.etbCounter);

        // An eight-byte packet ends with the ETB byte; a seven-byte one stops before it.
        ShadowAsuraPrinter.statusLength = 8;
        status = printer.status();
        assertTrue(status.coverOpen);
        assertFalse(status.etbAvailable);
        assertEquals(21, status.etbCounter);
        assertEquals(8, status.rawLength);
        ShadowAsuraPrinter.statusLength = 7;
        status = printer.status();
        assertTrue(status.receiptPaperLow);
        assertEquals(0, status.etbCounter);
        assertEquals(7, status.rawLength);

        ShadowAsuraPrinter.absent = true;
        try {
            printer.claim();
            fail();
        } catch (JAException e) {
            assertEquals("Failed to open port", e.getMessage());
        }
        // Once the shadow is back after the failed claim, status still works and reports the
        // offline flag.
        ShadowAsuraPrinter.absent = false;
        ShadowAsuraPrinter.offline = true;
        assertTrue(printer.status().offline);
    }

    @Test
    public void outOfRangeValuesThrowBeforeAnythingIsSent() {
        try {
            // 101 is refused, while 10, 20 and 30 pass in the first test, and nothing reaches the
            // shadow before the exception.
            printer.ledSet((byte) 101, (byte) 0, (byte) 0);
            fail();
        } catch (JAException e) {
            assertEquals(0, ShadowAsuraPrinter.written().length);
        }
        try {
            printer.setGrayLevel(33);
            fail();
        } catch (JAException e) {
            assertEquals("Invalid grey level", e.getMessage());
        }
    }

    @Test
    public void greyLevelsAndDitheringShapeTheRaster() throws JAException {
        // An 8 by 1 bitmap with 0x80 in every channel fills one raster byte per row at the default
        // setting.
        Bitmap grey = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);

        assertArrayEquals(new byte[] {0x1B, 0x1D, 0x53, 1, 1, 0, 1, 0, 0, 0x00}, print(grey));
        printer.setDithering(JAPrinter.JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION);
        // Plain thresholding leaves this mid grey blank, 0x00, while error diffusion sets two of
        // the eight bits: 0x24 is 00100100.
        assertArrayEquals(new byte[] {0x1B, 0x1D, 0x53, 1, 1, 0, 1, 0, 0, 0x24}, print(grey));
        printer.setDithering(JAPrinter.JAPrintDithering.JAPRINT_DITHERING_NONE);
        printer.setGrayLevel(16);
        // At 16 levels the 8 pixels fill 4 bytes of 0x77, four bits each holding 7. In every
        // header here, the fifth byte times the seventh gives the data length: 1×104, 1×8, 4×1,
        // 8×1.
        assertArrayEquals(new byte[] {0x1B, 0x1D, 0x53, 5, 4, 0, 1, 0, 0, 0x77, 0x77, 0x77, 0x77}, print(grey));
        printer.setGrayLevel(32);
        // At 32 levels each pixel takes a whole byte, here 15.
        assertArrayEquals(new byte[] {0x1B, 0x1D, 0x53, 6, 8, 0, 1, 0, 0, 15, 15, 15, 15, 15, 15, 15, 15}, print(grey));
    }

    private byte[] print(Bitmap bitmap) throws JAException {
        // Resetting first means the returned bytes belong to this image only.
        ShadowAsuraPrinter.reset();
        printer.printBitmapImage(bitmap);
        return ShadowAsuraPrinter.written();
    }
}
