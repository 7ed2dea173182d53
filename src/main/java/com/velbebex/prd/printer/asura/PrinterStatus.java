package com.velbebex.prd.printer.asura;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.StarMicronics.jasura.JAException;
import com.StarMicronics.jasura.JAPrinter;
import com.StarMicronics.jasura.JAPrinterStatus;
import com.velbebex.prd.checkin.R;

public class PrinterStatus extends Service {

    private final Handler handler = new Handler();
    private Intent intent;
    private JAPrinter printer;
    private JAPrinterStatus status;
    public final static String ASURA_BROADCAST_ACTION = "com.velbebex.prd.services.asura";
    private String message;
    private Object printerLock = new Object();


    // Every 3 seconds send an intent out to the reciever.  Run for as long as service is running.
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            try {

                // The poll runs on the main thread through the Handler. If claim failed in
                // onCreate, status() throws every cycle, and the printer is reported offline.
                status = printer.status();
                getStatusMessage(status);

            } catch (JAException e) {
                Log.d("activity", "Failed to get printer status");
                message = "PRINTER_OFFLINE";
            }
            DisplayLoggingInfo();
            // The poll reschedules itself, so it continues until onDestroy removes the callback.
            handler.postDelayed(this, 3000); // 3 seconds
        }
    };


    //Called on create of this service.
    @Override
    public void onCreate() {
        intent = new Intent(ASURA_BROADCAST_ACTION);

        printer = new JAPrinter();
        status = new JAPrinterStatus();

        try {

            synchronized (printerLock) {

                printer.claim();
                printerLock.notifyAll();
            }


        } catch (JAException e) {
            Toast.makeText(this, getApplicationContext().getString(R.string.printer_claim_failed), Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Any pending poll is removed first, so repeated start requests never run two polling
        // loops at once.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
        Toast.makeText(this, getApplicationContext().getString(R.string.printer_service_started), Toast.LENGTH_LONG).show();
    }


    private void DisplayLoggingInfo() {
        // The message is null until the first poll succeeds, so early broadcasts carry no status.
        intent.putExtra("printer_status", message);
        sendBroadcast(intent);
    }



    //Sets and returns the status message for the given printer status.
    private String getStatusMessage(JAPrinterStatus status) {
        // Only one condition is reported, and the order sets the priority: offline, then paper
        // empty, then paper low, then cover open. An empty roll also trips the near-end sensor,
        // so empty is checked before low.
        if (status.offline) {
            message = "PRINTER_OFFLINE";

        } else if (status.receiptPaperEmpty) {
            message = "PAPER_EMPTY";

        } else if (status.receiptPaperLow) {
            message = "PAPER_LOW";

        } else if (status.coverOpen) {
            message = "PRINTER_COVER_OPEN";

        } else {
            message = "PRINTER_HEALTHY";
        }

        return message;
    }
    @Override
    public void onDestroy() {
        message = "SERVICE_STOPPED";

        intent.putExtra("printer_status", message);
        sendBroadcast(intent);

        Toast.makeText(this, getApplicationContext().getString(R.string.printer_service_stopped), Toast.LENGTH_LONG).show();
        // Removing the callback stops the poll. The final "SERVICE_STOPPED" broadcast goes out
        // before this, and a poll already running on the main thread cannot follow it.
        handler.removeCallbacks(sendUpdatesToUI);
        try {
            printer.release();
        } catch (JAException e) {
            Log.d("activity", "Failed to release printer");
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


}
