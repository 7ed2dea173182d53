package com.velbebex.prd.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvazo.port.android.BluetoothPort;
import com.velbebex.prd.checkin.entity.Reward;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.MobilePrinterStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(CheckinTestRunner.class)
public class PrinterBluetoothConnTest {

    @Test
    public void connectsTheBondedPrinterWhichPrintsReceipts() throws Exception {
        long start = System.currentTimeMillis();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        PrinterBluetoothConn conn = PrinterBluetoothConn.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(connects(conn));

        // The printer answers at the far end of the port's Bluetooth socket.
        Field socket = BluetoothPort.class.getDeclaredField("socket");
        socket.setAccessible(true);
        MobilePrinterStandIn printer = new MobilePrinterStandIn();
        printer.attach((BluetoothSocket) socket.get(BluetoothPort.getInstance()));

        PrintReceipt receipt = new PrintReceipt();
        assertTrue(receipt.receipt("01/02/2026 10:00 AM", "Cafe", "US", "Austin", "Main St", "Jane Doe", "01/02", null,
                "jane@example.com", "5", "2025", "Free Coffee", "One free coffee", "R-1"));
        Reward reward = new Gson().fromJson("{\"id\":\"R-2\",\"type\":\"Anniversary\",\"desc\":\"A free dessert\","
                + "\"fname\":\"Jo\",\"lname\":\"Roe\",\"visitCount\":\"9\",\"firstVisit\":\"2024\"}", Reward.class);
        assertTrue(receipt.receipt(reward));

        byte[] poweredBy = "\u001Ba\u0001Powered by checkin-service.example \n\n\n\n".getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(printer.awaitReceived(poweredBy, 5000));
        // Each line is preceded by the status request (DLE EOT 5) of PrintReceipt's checks.
        String received = new String(printer.received(), StandardCharsets.ISO_8859_1).replace("\u0010\u0004\u0005", "");
        assertTrue(received.contains("Free Coffee REWARD\n\nOne free coffee\n"));
        assertTrue(received.contains("Jane Doe\n01/02\njane@example.com\n"));
        assertTrue(received.contains("Coupon#: R-1\n"));
        assertTrue(received.contains("Anniversary\nA free dessert\nJo Roe\n"));
        assertTrue(received.contains("\u001B!\u0000\u001D!\u0000\u001Ba\u0000Visit#: 9 - since: 2024\n"));
        assertTrue(received.contains("Coupon#: R-2\n"));
        assertTrue(received.indexOf("Powered by") != received.lastIndexOf("Powered by"));

        // The status check runs once a minute; its second run meets 0x20, a status byte that is not usable.
        printer.status = 0x20;
        assertTrue(printer.awaitReceived(new byte[] {0x10, 0x04, 0x05}, printer.received().length,
                70000 - (System.currentTimeMillis() - start)));
        Thread.sleep(1000);
        assertFalse(conn.isWorking());
        printer.status = 0;
        Method checkPrinterStatus = PrinterBluetoothConn.class.getDeclaredMethod("checkPrinterStatus");
        checkPrinterStatus.setAccessible(true);
        checkPrinterStatus.invoke(conn);
        assertTrue(conn.isWorking());

        // The link drops, and Bluetooth is off by the time the reconnecting task runs.
        List<Runnable> tasks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ((BluetoothSocket) socket.get(BluetoothPort.getInstance())).close();
        conn.connect();
        shadowOf(adapter).setEnabled(false);
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(conn.isConnected());
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(adapter).setEnabled(true);
        // The reconnect's request handler takes over from the first link's.
        Field handler = PrinterBluetoothConn.class.getDeclaredField("hThread");
        handler.setAccessible(true);
        Thread firstHandler = (Thread) handler.get(conn);
        conn.connect();
        assertTrue(connects(conn));
        firstHandler.join(5000);
        assertFalse(firstHandler.isAlive());

        // After a disconnect, the next connection is a new one that connects again.
        conn.disconnect();
        assertFalse(conn.isConnected());
        conn = PrinterBluetoothConn.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(connects(conn));

        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        conn.connect();
        assertFalse(conn.isConnected());
        conn.disconnect();
        printer.close();
    }

    /** Runs the main looper until the connection reads connected, for up to five seconds. */
    private static boolean connects(PrinterBluetoothConn conn) throws InterruptedException {
        for (int wait = 0; wait < 250 && !conn.isConnected(); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return conn.isConnected();
    }
}
