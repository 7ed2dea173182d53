/*
 * Drives ESCPOSPrinter over the WiFi rule and compares the exact bytes wifi.printer receives. It
 * covers escape-sequence text, bar codes, QR and PDF417 codes in two encodings, raster bitmaps and
 * status reads. halfBlack and halfBlackFile make the 16 by 2 image that CPCLPrinterTest also
 * prints.
 */
package com.norvazo.jpos.printer;

import static com.norvazo.WiFiPrinter.bytes;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norvazo.WiFiPrinter;
import com.norvazo.jpos.request.RequestQueue;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class ESCPOSPrinterTest {

    private static final char ESC = 27;

    @Rule
    public WiFiPrinter wifi = new WiFiPrinter();

    @Test
    public void textReachesThePrinterAsItsEscapeSequencesSay() throws Exception {
        ESCPOSPrinter pos = new ESCPOSPrinter();
        // Each ESC | sequence maps to ESC/POS: "cA" to ESC a 1, "bC" to ESC E 1, "N" to ESC ! 0,
        // GS ! 0 and ESC a 0, and "4C" to GS ! 0x11. The unknown "zzX" sends nothing.
        pos.printNormal(ESC + "|cA" + ESC + "|bC" + "Title\n" + ESC + "|zzX" + ESC + "|N" + ESC + "|4C" + "Body\n");
        // The alignment, print mode and size come out as ESC a 1, ESC ! 8 and GS ! 0x11. After
        // "Big" they are set back to zero, so they do not carry over into "Plain".
        pos.printText("Big", 1, 8, 0x11);
        pos.printString("Plain");
        pos.lineFeed(2);

        byte[] expected = bytes(0x1B, 'a', 1, 0x1B, 'E', 1, "Title\n", 0x1B, '!', 0, 0x1D, '!', 0, 0x1B, 'a', 0,
                0x1D, '!', 0x11, "Body\n",
                0x1B, 'a', 1, 0x1B, '!', 8, 0x1D, '!', 0x11, "Big", 0x1B, '!', 0, 0x1D, '!', 0, 0x1B, 'a', 0,
                "Plain\n\n");
        wifi.assertReceived(expected);
    }

    @Test
    public void barCodesReachThePrinterAsTheirCommands() throws Exception {
        ESCPOSPrinter pos = new ESCPOSPrinter();
        // "{C" selects CODE128 set C, so the six digits go as the three bytes 12, 34 and 56, and
        // the length byte is 5. Height 50, width 2, alignment 1 and text position 2 appear as GS
        // h, GS w, ESC a and GS H.
        pos.printBarCode("{C123456", 111, 50, 2, 1, 2);
        // The store length 8 is the five bytes of "HELLO" plus the three bytes '1' 'P' '0'. Module
        // size 4 and error level '1' are sent before it.
        pos.printQRCode("HELLO", 0, 4, 1, 1);
        pos.printPDF417("PDF", 0, 2, 3, 0);
        // In UTF-8 the one character \u00e9 is two bytes, and the length headers count both.
        ESCPOSPrinter utf8 = new ESCPOSPrinter("UTF-8");
        utf8.printQRCode("\u00e9", 0, 4, 1, 1);
        utf8.printPDF417("\u00e9", 0, 2, 3, 0);

        byte[] expected = bytes(0x1B, 'a', 1, 0x1D, 'w', 2, 0x1D, 'h', 50, 0x1D, 'H', 2,
                0x1D, 'k', 0x49, 5, '{', 'C', 12, 34, 56, 0x1B, 'a', 0,
                0x1B, 'a', 1, 0x1D, '(', 'k', 3, 0, '1', 'C', 4, 0x1D, '(', 'k', 3, 0, '1', 'E', '1',
                0x1D, '(', 'k', 8, 0, '1', 'P', '0', "HELLO", 0x1D, '(', 'k', 3, 0, '1', 'Q', '0', 0x1B, 'a', 0,
                0x1B, 'a', 0, 0x1D, '(', 'k', 3, 0, '0', 'A', 2, 0x1D, '(', 'k', 3, 0, '0', 'C', 3,
                0x1D, '(', 'k', 6, 0, '0', 'P', '0', "PDF", 0x1D, '(', 'k', 3, 0, '0', 'Q', '0', 0x1B, 'a', 0,
                0x1B, 'a', 1, 0x1D, '(', 'k', 3, 0, '1', 'C', 4, 0x1D, '(', 'k', 3, 0, '1', 'E', '1',
                0x1D, '(', 'k', 5, 0, '1', 'P', '0', 0xC3, 0xA9, 0x1D, '(', 'k', 3, 0, '1', 'Q', '0', 0x1B, 'a', 0,
                0x1B, 'a', 0, 0x1D, '(', 'k', 3, 0, '0', 'A', 2, 0x1D, '(', 'k', 3, 0, '0', 'C', 3,
                0x1D, '(', 'k', 5, 0, '0', 'P', '0', 0xC3, 0xA9, 0x1D, '(', 'k', 3, 0, '0', 'Q', '0', 0x1B, 'a', 0);
        wifi.assertReceived(expected);
    }

    @Test
    public void readBlockCountsEveryChunkAndGivesUpOnSilence() throws Exception {
        ESCPOSPrinter pos = new ESCPOSPrinter();
        // The status byte comes first; the eight voltage and temperature bytes come while it is read.
        RequestQueue.getInstance().addRequest(new byte[] {0x10, 0x04, 5});
        // The thread holds back ESC ` until the status request has reached the printer and 20 ms
        // more have passed. An interrupt ends the thread without sending.
        new Thread(() -> {
            try {
                wifi.printer.awaitReceived(new byte[] {0x10, 0x04, 5}, 5000);
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            RequestQueue.getInstance().addRequest(new byte[] {ESC, '`'});
        }).start();
        // 9 is the single status byte plus the eight later bytes, counted across both chunks into
        // the 16-byte buffer.
        assertEquals(9, pos.readBlock(new byte[16]));
        // With nothing more to come, it gives up after five seconds.
        assertEquals(-1, (int) Executors.newSingleThreadExecutor()
                .submit(() -> pos.readBlock(new byte[16])).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void bitmapsReachThePrinterAsRasterImages() throws Exception {
        Bitmap bitmap = halfBlack();
        File file = halfBlackFile();

        ESCPOSPrinter pos = new ESCPOSPrinter();
        // Each 16-pixel row packs into two bytes, so GS v 0 gets width 2 and height 2 as low-high
        // pairs. The second argument becomes the ESC a alignment.
        assertEquals(0, pos.printBitmap(file.getPath(), 1));
        assertEquals(0, pos.printBitmap(bitmap, 2));
        // Because the failed call sends nothing, only two rasters come before FS p 1 3.
        assertEquals(-1, pos.printBitmap(file.getPath() + ".missing", 0));
        pos.printNVBitmap(1, 3);

        byte[] expected = bytes(0x1B, 'a', 1, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0,
                0x1B, 'a', 2, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0xFF, 0, 0xFF, 0, 0x1C, 'p', 1, 3);
        wifi.assertReceived(expected);
    }

    @Test
    public void printerCheckReadsTheStatusAndFailsWhenThePrinterIsSilent() {
        ESCPOSPrinter pos = new ESCPOSPrinter();
        wifi.printer.status = 0x08;
        assertEquals(0, pos.printerCheck());
        assertEquals(0x08, pos.status());

        wifi.printer.silent = true;
        assertEquals(-1, pos.printerCheck(300));
        // The unanswered request was sent again once before the streams were closed.
        byte[] received = wifi.printer.received();
        int requests = 0;
        // The loop stops at i + 2 < length so a three-byte match never reads past the end. The
        // three matches are one request from the first check and two from the silent one.
        for (int i = 0; i + 2 < received.length; i++) {
            if (received[i] == 0x10 && received[i + 1] == 0x04 && received[i + 2] == 5) {
                requests++;
            }
        }
        assertEquals(3, requests);
    }

    /**
     * halfBlack() as a PNG file.
     */
    public static File halfBlackFile() throws IOException {
        File file = File.createTempFile("half-black", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halfBlack().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * 16 by 2 pixels, the left half black.
     */
    public static Bitmap halfBlack() {
        // Only columns 0 to 7 are black, so each raster row is 0xFF followed by 0, with the
        // leftmost pixel in the high bit.
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        return bitmap;
    }
}
