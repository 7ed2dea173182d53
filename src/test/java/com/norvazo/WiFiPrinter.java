package com.norvazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.port.android.WiFiPort;
import com.norvazo.request.android.RequestHandler;
import com.velbebex.prd.stubs.MobilePrinterStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * Connects WiFiPort to a mobile printer stand-in and runs the request handler, as an app does.
 */
public class WiFiPrinter extends ExternalResource {

    /**
     * The tests set status, temperature, voltage and silent on this object to shape the answers
     * the printer gives.
     */
    public MobilePrinterStandIn printer;
    private Thread handler;

    @Override
    protected void before() throws Throwable {
        printer = new MobilePrinterStandIn();
        // The printer listens before connect, and its listen() result is passed as the port, so
        // the connection finds a listener on this machine.
        WiFiPort.getInstance().connect("127.0.0.1", printer.listen());
        handler = new Thread(new RequestHandler());
        handler.start();
    }

    @Override
    protected void after() {
        try {
            // The order is disconnect, interrupt the handler, then close the printer. Any
            // exception is rethrown unchecked, since after() declares none.
            WiFiPort.getInstance().disconnect();
            handler.interrupt();
            printer.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the printer to receive the bytes, then checks it received exactly them.
     */
    public void assertReceived(byte[] expected) throws InterruptedException {
        // Waits at most five seconds. A false result fails here, before the exact comparison.
        assertTrue(printer.awaitReceived(expected, 5000));
        assertArrayEquals(expected, printer.received());
    }

    /**
     * The bytes of the parts: a String in ISO-8859-1, a char or an Integer as one byte.
     */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                // ISO-8859-1 gives one byte per char from 0 to 255; other chars become '?'.
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else if (part instanceof Character) {
                // Only the low eight bits are written, so a char or number above 255 is cut to one
                // byte.
                out.write((Character) part);
            } else {
                // Anything not a String or Character must be a Number. Otherwise the cast throws,
                // and a null part throws on intValue().
                out.write(((Number) part).intValue());
            }
        }
        return out.toByteArray();
    }
}
