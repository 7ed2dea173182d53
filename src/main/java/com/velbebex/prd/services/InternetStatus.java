/*
 * Periodically checks network connectivity and broadcasts the result on INTERNET_BROADCAST_ACTION,
 * with a "state" extra of CONNECTED or DISCONNECTED and an "address" extra. onCreate starts a
 * dedicated HandlerThread and binds the handler to its looper. onStart schedules the first check
 * after one second, and each run reposts itself after postDelay. On an active Ethernet link,
 * checkModemConnectivity waits for a ServerPing result, which becomes the "address" extra and also
 * sets the polling interval. onDestroy removes pending runs and quits the thread.
 */
package com.velbebex.prd.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.Toast;

import com.velbebex.prd.autoupdate.ServerPing;
import com.velbebex.prd.checkin.R;
import com.velbebex.prd.checkin.Velbebex;

import java.util.concurrent.ExecutionException;

public class InternetStatus extends Service {
    Intent intent;
    public static final String INTERNET_BROADCAST_ACTION = "com.velbebex.prd.services.InternetStatus";

    /**
     * Shared static interval in milliseconds, set by checkModemConnectivity: 3 seconds after a
     * REMOTE_CONNECTED ping result, otherwise 60 seconds.
     */
    static int postDelay = 60 * 1000;
    // The checks run on their own thread, so the main thread never waits for the ping.
    private final HandlerThread checkThread = new HandlerThread("InternetStatus");
    private Handler handler;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(INTERNET_BROADCAST_ACTION);
        checkThread.start();
        // getLooper returns null for a thread that is not alive, so the thread must be started
        // before the handler is built.
        handler = new Handler(checkThread.getLooper());
    }

    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            Boolean isConnected = checkNetworkState(Velbebex.context);
            // Stays empty when disconnected, so the broadcast then carries an empty "address"
            // extra.
            String connectionStatus = "";
            if (isConnected) {
                connectionStatus = checkModemConnectivity(Velbebex.context);
            }
            DisplayLoggingInfo(isConnected, connectionStatus);
            // postDelay is read after the check, so an interval changed by this run already
            // applies to the next one.
            handler.postDelayed(this, postDelay);
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1 * 1000);
        Toast.makeText(this, getApplicationContext().getString(R.string.internet_service_started), Toast.LENGTH_LONG).show();
    }

    public static boolean checkNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String checkModemConnectivity(Context context) {
        String ret = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Only Ethernet triggers the ping; other connection types return an empty string and leave
        // postDelay unchanged.
        boolean isEthernet = networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        if (isEthernet) {
            AsyncTask<String, Void, String> task = new ServerPing().execute("");
            try {
                // Blocks the calling thread, here the service's check thread, until the ping task
                // finishes.
                ret = task.get();
                if (ret.equals("REMOTE_CONNECTED")) {
                    postDelay = 3 * 1000;
                } else {
                    postDelay = 60 * 1000;
                }
            } catch (InterruptedException e) {
                ret = "REMOTE_ADDRESS_INTERRUPTED";
            } catch (ExecutionException e) {
                ret = "REMOTE_ADDRESS_EXECUTION";
            }
        }
        return ret;
    }

    private void DisplayLoggingInfo(Boolean isConnected, String address) {
        if (isConnected) {
            intent.putExtra("state", "CONNECTED");
        } else {
            intent.putExtra("state", "DISCONNECTED");
        }
        intent.putExtra("address", address);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendUpdatesToUI);
        checkThread.quit();
        super.onDestroy();
        Toast.makeText(this, getApplicationContext().getString(R.string.internet_service_stopped), Toast.LENGTH_LONG).show();
    }
}
