/*
 * Starts the Velbebex activity and the four services the Launcher returns. It checks that each
 * service broadcast its status action within 1.1 seconds and that Velbebex.context holds the
 * application. It also checks that the tablet charger notice shows on power loss and hides again
 * when AC power returns.
 */
package com.velbebex.prd.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.velbebex.prd.printer.asura.PrinterStatus;
import com.velbebex.prd.services.BluetoothStatus;
import com.velbebex.prd.services.InternetStatus;
import com.velbebex.prd.services.StarIOPrinterStatus;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.Launcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(CheckinTestRunner.class)
public class VelbebexTest {

    @Test
    public void startRunsTheServicesAndTheChargerNoticeFollowsThePower() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Velbebex> controller = Robolectric.buildActivity(Velbebex.class).setup();
        List<ServiceController<? extends Service>> services = Launcher.startServices();
        // The main looper's clock moves 1.1 s so the services' timed first broadcasts go out.
        // BluetoothStatusTest shows its first broadcast comes one second after start.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);

        // A set is used because only whether each action was sent matters, not the order or any
        // repeats.
        Set<String> actions = new HashSet<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertEquals(4, services.size());
        assertTrue(actions.contains(InternetStatus.INTERNET_BROADCAST_ACTION));
        assertTrue(actions.contains(BluetoothStatus.BLUETOOTH_BROADCAST_ACTION));
        assertTrue(actions.contains(StarIOPrinterStatus.STARIO_BROADCAST_ACTION));
        assertTrue(actions.contains(PrinterStatus.ASURA_BROADCAST_ACTION));
        assertEquals(app, Velbebex.context);

        View notice = controller.get().findViewById(R.id.llTabletCharger);
        // A plug type of 0 means unplugged in BatteryManager's terms, while BATTERY_PLUGGED_AC
        // means mains power.
        Launcher.power(app, Intent.ACTION_POWER_DISCONNECTED, 0);
        assertEquals(View.VISIBLE, notice.getVisibility());
        Launcher.power(app, Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(View.GONE, notice.getVisibility());

        // The activity finishes its lifecycle and the services are stopped, so none keeps running
        // after the test.
        controller.pause().stop().destroy();
        Launcher.stopServices(services);
    }
}
