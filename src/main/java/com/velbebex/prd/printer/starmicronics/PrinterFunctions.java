/*
 * Opens the StarIO port, reads one status, maps it to a single word and then releases the port.
 */
package com.velbebex.prd.printer.starmicronics;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.velbebex.prd.checkin.common.Constants;

public class PrinterFunctions {

    /**
     * Asks the StarIO printer for its status, with the words of the Asura printer's status
     * service; a port that cannot be opened reads as PRINTER_OFFLINE.
     */
    public static String getPrinterStatus() {
        String message;
        StarIOPort port = null;

        try {
            port = StarIOPort.getPort(Constants.STARIO_PORT_NAME, Constants.STARIO_PORT_SETTINGS, Constants.STARIO_TIMEOUT);
            StarPrinterStatus status = port.retreiveStatus();

            // The first matching check wins, so a printer that is both offline and out of paper
            // reads PRINTER_OFFLINE. PAPER_LOW needs paper present and either near-empty sensor
            // set.
            if (status.offline) {
                message = "PRINTER_OFFLINE";
            } else if (status.receiptPaperEmpty) {
                message = "PAPER_EMPTY";
            } else if (status.receiptPaperNearEmptyInner || status.receiptPaperNearEmptyOuter) {
                message = "PAPER_LOW";
            } else if (status.coverOpen) {
                message = "PRINTER_COVER_OPEN";
            } else {
                message = "PRINTER_HEALTHY";
            }
        } catch (StarIOPortException e) {
            // Failures in opening the port and in reading its status both end up here.
            message = "PRINTER_OFFLINE";
        } finally {
            // port stays null when getPort throws, and then there is nothing to release.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }
            }
        }

        return message;
    }
}
