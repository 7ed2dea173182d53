/*
 * Runs InternetStatus against a running checkin service and an Ethernet connection, counting its
 * status broadcasts as fake time passes. It sends one every three seconds while the service
 * answers and one a minute after the service stops. The "state" extra follows the network and
 * "address" follows the service.
 */
package com.velbebex.prd.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.velbebex.prd.checkin.R;
import com.velbebex.prd.checkin.Velbebex;
import com.velbebex.prd.stubs.CheckinServiceStandIn;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(CheckinTestRunner.class)
public class InternetStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Looper checks;

    @Test
    public void pollsTheServiceEveryThreeSecondsWhileItAnswersElseEveryMinute() throws Exception {
        Velbebex.context = app;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        CheckinServiceStandIn service = new CheckinServiceStandIn();
        service.start();

        // The first ping is held back for up to three seconds; meanwhile the main looper runs on.
        CountDownLatch pingHeld = new CountDownLatch(1);
        // Each AsyncTask runs on its own thread that waits on the latch for up to three seconds.
        // Once the latch reaches zero, later pings run at once.
        ShadowPausedAsyncTask.overrideExecutor(ping -> new Thread(() -> {
            try {
                pingHeld.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            ping.run();
        }).start());

        ServiceController<InternetStatus> internet = Robolectric.buildService(InternetStatus.class).create().startCommand(0, 1);
        Field handler = InternetStatus.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // The service's handler is read by reflection to get its looper. idle() runs that looper's
        // due tasks after the main looper.
        checks = ((Handler) handler.get(internet.get())).getLooper();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.internet_service_started)));
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        // No broadcast has been sent yet because the first ping is still held.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        pingHeld.countDown();
        // idle(0) moves no time forward; it only runs what is already due on both loopers.
        assertEquals(1, idle(0));
        assertEquals("CONNECTED", last().getStringExtra("state"));
        assertEquals("REMOTE_CONNECTED", last().getStringExtra("address"));
        assertEquals(1, idle(3000));

        service.stop();
        // After the stop, the next check three seconds on reports REMOTE_NOT_CONNECTED. The period
        // then becomes a minute: no broadcast by 59 s, and one at 60 s.
        assertEquals(1, idle(3000));
        assertEquals("REMOTE_NOT_CONNECTED", last().getStringExtra("address"));
        assertEquals(0, idle(59000));
        assertEquals(1, idle(1000));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, idle(60000));
        assertEquals("DISCONNECTED", last().getStringExtra("state"));

        internet.destroy();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.internet_service_stopped)));
    }

    /** Runs the main looper for the time, then the checks due; answers the broadcasts sent meanwhile. */
    private int idle(long millis) {
        // Counting before and after means the result covers only this call's broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        shadowOf(checks).idle();
        return shadowOf(app).getBroadcastIntents().size() - before;
    }

    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
