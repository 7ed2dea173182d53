/*
 * Checks CPCLPrinter over the WiFi rule. A bitmap placed in a form arrives as one printed label,
 * and status, temperature and voltage are decoded from the printer's replies.
 */
package com.norvazo.jpos.printer;

import static com.norvazo.WiFiPrinter.bytes;
import static org.junit.Assert.assertEquals;

import com.norvazo.WiFiPrinter;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class CPCLPrinterTest {

    @Rule
    public WiFiPrinter wifi = new WiFiPrinter();

    @Test
    public void aBitmapFormReachesThePrinterAsOneLabel() throws Exception {
        File file = ESCPOSPrinterTest.halfBlackFile();

        CPCLPrinter cpcl = new CPCLPrinter();
        assertEquals(0, cpcl.printBitmap(file.getPath(), 10, 20));
        // A missing file gives -1 and adds nothing to the form, which is why the expected bytes
        // hold only one CG block.
        assertEquals(-1, cpcl.printBitmap(file.getPath() + ".missing", 0, 0));
        cpcl.printForm();

        // CG 2 2 10 20 means two bytes a row and two rows, placed at x 10 and y 20. Each row is
        // 0xFF then 0, so its left eight dots are set.
        byte[] expected = bytes("! 0 200 200 22 1\r\nCG 2 2 10 20 ", 0xFF, 0, 0xFF, 0, "\r\nPRINT\r\n");
        wifi.assertReceived(expected);
    }

    @Test
    public void statusTemperatureAndVoltageAreDecoded() {
        CPCLPrinter cpcl = new CPCLPrinter();
        wifi.printer.status = 0xF5;
        assertEquals(0, cpcl.printerCheck());
        assertEquals(5, cpcl.status());

        wifi.printer.temperature = 57;
        wifi.printer.voltage = 106;
        assertEquals(25.0, cpcl.temperature(), 0.001);
        assertEquals(7.4, cpcl.voltage(), 0.001);
    }
}
