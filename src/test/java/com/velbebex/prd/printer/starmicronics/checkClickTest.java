/*
 * Checks that checkClick refuses clicks within a second of the last accepted one.
 */
package com.velbebex.prd.printer.starmicronics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class checkClickTest {

    @Test
    public void aSecondClickWithinASecondIsRefused() throws InterruptedException {
        Thread.sleep(1001);
        assertTrue(checkClick.isClickEvent());
        assertFalse(checkClick.isClickEvent());
        Thread.sleep(600);
        assertFalse(checkClick.isClickEvent());
        Thread.sleep(500);
        // This click passes 1100 ms after the accepted one, even though a refused click came 500
        // ms earlier, so refused clicks do not restart the second.
        assertTrue(checkClick.isClickEvent());
    }
}
