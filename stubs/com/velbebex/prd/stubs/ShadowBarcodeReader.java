package com.velbebex.prd.stubs;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the Asura kiosk's barcode reader behind library sm_bcr (a device): a shadow of
 * InternalBarcodeController's native methods. It keeps the reader's mode (0 to 5), scan-once
 * timeout, enabled symbologies and duplicate delay; a read answers the next scan that a run or
 * test hands it, with its symbology code, and 0 when none is waiting.
 */
@Implements(className = "com.StarMicronics.jasura.InternalBarcodeController")
public class ShadowBarcodeReader {

    public static volatile boolean absent;
    public static volatile int scanOnceTimeout;
    public static volatile int duplicateScanDelay;
    public static final Set<Integer> enabledSymbologies = new HashSet<>();

    private static final LinkedList<Object[]> scans = new LinkedList<>();
    private static boolean open;
    private static int mode;
    private static int lastSymbology;

    /**
     * Also gives the media player the reader's beep, which the controller plays on each scan.
     */
    public static synchronized void reset() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"), new ShadowMediaPlayer.MediaInfo());
        absent = false;
        scanOnceTimeout = duplicateScanDelay = 0;
        enabledSymbologies.clear();
        scans.clear();
        open = false;
        mode = lastSymbology = 0;
    }

    /** Hands the reader a scan: its data and the reader's symbology code (0x30 to 0x58). */
    public static synchronized void scan(String data, int symbology) {
        scans.add(new Object[] {data.getBytes(StandardCharsets.ISO_8859_1), symbology});
    }

    public static synchronized int mode() {
        return mode;
    }

    @Implementation
    protected static synchronized int SM_BCR_Open(String dev) {
        if (absent) {
            return -1;
        }
        open = true;
        return 0;
    }

    @Implementation
    protected static synchronized int SM_BCR_Close() {
        if (!open) {
            return -1;
        }
        open = false;
        return 0;
    }

    @Implementation
    protected static synchronized int SM_BCR_SetMode(int newMode) {
        if (!open || newMode < 0 || newMode > 5) {
            return -1;
        }
        mode = newMode;
        return 0;
    }

    @Implementation
    protected static synchronized int SM_BCR_GetMode() {
        return open ? mode : -1;
    }

    @Implementation
    protected static synchronized int SM_BCR_ReadBCR(byte[] buf) {
        if (!open) {
            return -1;
        }
        Object[] scan = scans.poll();
        if (scan == null) {
            return 0;
        }
        byte[] data = (byte[]) scan[0];
        System.arraycopy(data, 0, buf, 0, data.length);
        lastSymbology = (Integer) scan[1];
        return data.length;
    }

    @Implementation
    protected static synchronized int SM_BCR_GetLastSymbology() {
        return lastSymbology;
    }

    @Implementation
    protected static synchronized int SM_BCR_SetScanOnceTimeout(int timeout) {
        scanOnceTimeout = timeout;
        return open ? 0 : -1;
    }

    /**
     * The reader knows the codes 0x30 to 0x58 but 0x3e.
     */
    @Implementation
    protected static int SM_BCR_CheckSymbologyCompatibility(int symbology) {
        return symbology >= 0x30 && symbology <= 0x58 && symbology != 0x3e ? 1 : 0;
    }

    @Implementation
    protected static synchronized int SM_BCR_SetSymbologyEnabled(int symbology, int flag) {
        if (SM_BCR_CheckSymbologyCompatibility(symbology) == 0) {
            return -1;
        }
        if (flag == 1) {
            enabledSymbologies.add(symbology);
        } else {
            enabledSymbologies.remove(symbology);
        }
        return 0;
    }

    @Implementation
    protected static synchronized int SM_BCR_SetDuplicateScanDelay(int delay) {
        duplicateScanDelay = delay;
        return open ? 0 : -1;
    }
}
