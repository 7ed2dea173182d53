package com.velbebex.prd.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.velbebex.prd.checkin.R;
import com.velbebex.prd.checkin.Velbebex;
import com.velbebex.prd.printer.asura.PrinterStatus;
import com.velbebex.prd.services.BluetoothStatus;
import com.velbebex.prd.services.InternetStatus;
import com.velbebex.prd.services.StarIOPrinterStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the app's start, not part of the app: a Robolectric session that starts
 * Velbebex, runs the loopers for about 70 simulated seconds and prints each broadcast of the
 * services and each toast, then unplugs and plugs in the tablet and prints whether the charger
 * notice shows.
 */
@RunWith(CheckinTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static int toastsShown;

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(InternetStatus.INTERNET_BROADCAST_ACTION);
        filter.addAction(BluetoothStatus.BLUETOOTH_BROADCAST_ACTION);
        filter.addAction(StarIOPrinterStatus.STARIO_BROADCAST_ACTION);
        filter.addAction(PrinterStatus.ASURA_BROADCAST_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(String.format("%6.1f s  %s %s", SystemClock.uptimeMillis() / 1000.0,
                        intent.getAction(), intent.getExtras()));
            }
        }, filter, Context.RECEIVER_EXPORTED);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ActivityController<Velbebex> controller = Robolectric.buildActivity(Velbebex.class).setup();
        List<ServiceController<? extends Service>> services = startServices();
        for (int second = 0; second < 70; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // The services' own threads run what falls due by the same clock, as on a device.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            printToasts();
        }

        View notice = controller.get().findViewById(R.id.llTabletCharger);
        power(app, Intent.ACTION_POWER_DISCONNECTED, 0);
        System.out.println("unplugged: charger notice " + (notice.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        power(app, Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_AC);
        System.out.println("plugged in: charger notice " + (notice.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        controller.pause().stop().destroy();
        stopServices(services);
    }

    /**
     * Does the system's part for the services the app asked to start: creates and starts each.
     */
    @SuppressWarnings("unchecked")
    public static List<ServiceController<? extends Service>> startServices() {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
                printToasts();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }

    /**
     * Destroys the services the app asked to stop.
     */
    public static void stopServices(List<ServiceController<? extends Service>> services) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    service.destroy();
                    printToasts();
                }
            }
        }
    }

    public static void power(Application app, String action, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the toasts shown since the last call; each step shows at most one.
     */
    private static void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toastsShown < toasts.size()) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsShown = toasts.size();
    }
}
