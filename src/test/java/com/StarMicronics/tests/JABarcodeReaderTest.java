/*
 * Drives JABarcodeReader against a shadow scanner. Setting a mode before claiming must fail, and a
 * claimed reader's mode must reach the device. A scan must reach the listener, the string queue
 * and the data queue with its symbology, and its beep player must be released. Out-of-range
 * timeout and delay values must be refused, and release must leave the reader unclaimed.
 */
package com.StarMicronics.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.StarMicronics.jasura.BCRData;
import com.StarMicronics.jasura.IBarcodeListener;
import com.StarMicronics.jasura.JABarcodeMode;
import com.StarMicronics.jasura.JABarcodeReader;
import com.StarMicronics.jasura.JAException;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.ShadowBarcodeReader;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(CheckinTestRunner.class)
public class JABarcodeReaderTest {

    @Test
    public void scansReachTheListenerAndTheQueue() throws Exception {
        ShadowBarcodeReader.reset();
        List<MediaPlayer> beeps = new CopyOnWriteArrayList<>();
        // Keeps every MediaPlayer created during the test, so the beep's player can be checked
        // after the first scan.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        // The shadow player is given media info for the beep file: 100 ms long with no preparation
        // delay, which the 100 ms idle further down covers.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        JABarcodeReader reader = new JABarcodeReader();
        try {
            reader.setMode(JABarcodeMode.JABARCODE_MODE_AUTO);
            fail();
        } catch (JAException e) {
            assertEquals("barcode is not claimed", e.getMessage());
        }

        reader.claim();
        reader.setMode(JABarcodeMode.JABARCODE_MODE_AUTO);
        // The mode reaches the shadow device asynchronously, so this polls every 20 ms, up to 100
        // times or about 2 s, until the device reports 2.
        for (int wait = 0; wait < 100 && ShadowBarcodeReader.mode() != 2; wait++) {
            Thread.sleep(20);
        }
        assertEquals(JABarcodeMode.JABARCODE_MODE_AUTO, reader.getMode());

        final CountDownLatch scanned = new CountDownLatch(1);
        reader.addBarCodeListener(new IBarcodeListener() {
            public void barcodeScanned() {
                scanned.countDown();
            }

            public void barcodeScannerError() {
            }
        });
        ShadowBarcodeReader.scan("4006381333931", 0x41);
        assertTrue(scanned.await(5, TimeUnit.SECONDS));
        assertEquals("4006381333931", reader.getNextBarcodeString());
        // The scan's beep lets go of its player once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beeps.get(0)).getState());

        ShadowBarcodeReader.scan("HELLO", 0x52);
        // The first barcode was already taken by getNextBarcodeString, so a count above zero means
        // the second scan has arrived.
        for (int wait = 0; wait < 100 && reader.numberOfBarcodes() == 0; wait++) {
            Thread.sleep(20);
        }
        BCRData[] queue = reader.getRecievedDataQueue();
        assertEquals(1, queue.length);
        assertEquals("HELLO", queue[0].getBarcodeString());
        // The test expects the code 0x52 passed to the shadow to come back as QR_CODE.
        assertEquals(BCRData.Symbology.QR_CODE, queue[0].getSymbology());

        reader.setScanOnceTimeout(5000);
        assertEquals(5000, ShadowBarcodeReader.scanOnceTimeout);
        try {
            // 5000 is accepted and 300001 refused; the exact upper bound lies somewhere between
            // them.
            reader.setScanOnceTimeout(300001);
            fail();
        } catch (JAException e) {
            assertEquals("Invalid timout", e.getMessage());
        }
        try {
            reader.setDuplicateScanDelay(-1);
            fail();
        } catch (JAException e) {
            assertEquals("Invalid delay", e.getMessage());
        }

        reader.release();
        assertFalse(reader.isClaimed());
    }
}
