package com.velbebex.prd.stubs;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Asura kiosk's printer library spi-jni (a device): a shadow of JAPrinter's
 * native methods. It records what is written and answers the status packet of the condition a
 * run or test sets.
 */
@Implements(className = "com.StarMicronics.jasura.JAPrinter")
public class ShadowAsuraPrinter {

    public static volatile boolean absent;
    public static volatile boolean offline;
    public static volatile boolean coverOpen;
    public static volatile boolean paperLow;
    public static volatile boolean paperEmpty;
    public static volatile int etbCounter;
    /** The length of the status packet, 7 to 9 bytes. */
    public static volatile int statusLength = 9;
    /** The most bytes that one write takes. */
    public static volatile int writeLimit = Integer.MAX_VALUE;

    private static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private static boolean open;

    public static synchronized void reset() {
        absent = offline = coverOpen = paperLow = paperEmpty = false;
        etbCounter = 0;
        statusLength = 9;
        writeLimit = Integer.MAX_VALUE;
        written.reset();
        open = false;
    }

    /** Whether the port is open, that is, claimed. */
    public static synchronized boolean isOpen() {
        return open;
    }

    /** Everything written to the printer so far. */
    public static synchronized byte[] written() {
        return written.toByteArray();
    }

    @Implementation
    protected static synchronized int OpenPort() {
        if (absent) {
            return -1;
        }
        open = true;
        return 0;
    }

    @Implementation
    protected static synchronized int ClosePort() {
        open = false;
        return 0;
    }

    @Implementation
    protected static synchronized int WritePort(byte[] buffer, int offset, int count) {
        if (!open) {
            return -1;
        }
        count = Math.min(count, writeLimit);
        written.write(buffer, offset, count);
        return count;
    }

    /**
     * A status packet of statusLength bytes, which byte 0 gives: byte 2 holds cover open (0x20)
     * and offline (0x08), byte 5 paper empty (0x08) and near end (0x04), byte 7 (from 8 bytes on)
     * the ETB counter in bits 6, 5, 3, 2 and 1. An empty roll also trips the near-end sensor.
     */
    @Implementation
    protected static byte[] GetRawStatus() {
        byte[] status = new byte[statusLength];
        if (!open) {
            return status;
        }
        status[0] = (byte) (statusLength == 7 ? 0x0F : 0x11 + 2 * statusLength);
        status[2] = (byte) ((coverOpen ? 0x20 : 0) | (offline ? 0x08 : 0));
        status[5] = (byte) ((paperEmpty ? 0x0C : 0) | (paperLow ? 0x04 : 0));
        if (statusLength > 7) {
            status[7] = (byte) (((etbCounter & 0x18) << 2) | ((etbCounter & 0x07) << 1));
        }
        return status;
    }
}
