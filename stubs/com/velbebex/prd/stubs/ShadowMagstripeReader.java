package com.velbebex.prd.stubs;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Asura kiosk's magstripe reader behind library sm_bcr (a device): a shadow of
 * InternalMSRController's native methods. A read answers the next swipe that a run or test hands
 * it, and 0 when none is waiting.
 */
@Implements(className = "com.StarMicronics.jasura.InternalMSRController")
public class ShadowMagstripeReader {

    public static volatile boolean absent;

    private static final LinkedList<byte[]> swipes = new LinkedList<>();
    private static boolean open;
    private static int lastLength;

    public static synchronized void reset() {
        absent = false;
        swipes.clear();
        open = false;
        lastLength = 0;
    }

    /** Hands the reader a card swipe. */
    public static synchronized void swipe(String data) {
        swipes.add(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * 0 when free, -3 with no reader, -4 when already claimed.
     */
    @Implementation
    protected static synchronized int SM_MSR_CheckMSRAvailable() {
        return absent ? -3 : open ? -4 : 0;
    }

    /**
     * 0 when opened, -6 with no reader, -4 when already claimed.
     */
    @Implementation
    protected static synchronized int SM_MSR_Open(int msrOpenMode) {
        if (absent) {
            return -6;
        }
        if (open) {
            return -4;
        }
        open = true;
        return 0;
    }

    /**
     * 0 when closed, -2 when it was not claimed.
     */
    @Implementation
    protected static synchronized int SM_MSR_Close() {
        if (!open) {
            return -2;
        }
        open = false;
        return 0;
    }

    @Implementation
    protected static synchronized int SM_MSR_ReadMSR(byte[] data) {
        if (!open) {
            return -1;
        }
        byte[] swipe = swipes.poll();
        if (swipe == null) {
            return 0;
        }
        System.arraycopy(swipe, 0, data, 0, swipe.length);
        lastLength = swipe.length;
        return swipe.length;
    }

    @Implementation
    protected static synchronized int SM_MSR_GetLength() {
        return lastLength;
    }
}
