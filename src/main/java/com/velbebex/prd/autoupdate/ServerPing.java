/*
 * Tries a TCP connection to the configured host on port 80 in the background and reports the
 * outcome as one of three strings.
 */
package com.velbebex.prd.autoupdate;

import android.os.AsyncTask;

import com.velbebex.prd.checkin.common.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Tells whether the check-in service's host answers on port 80 within the connection timeout.
 */
public final class ServerPing extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        Socket socket = new Socket();
        try {
            // The timeout constant is multiplied into milliseconds for connect, so a value of 10
            // waits up to 10000 ms.
            socket.connect(new InetSocketAddress(Constants.HOST_DOMAIN, 80), Constants.CONNECTION_TIMEOUT * 1000);
            return "REMOTE_CONNECTED";
        } catch (UnknownHostException e) {
            return "REMOTE_ADDRESS_UNKNOWN";
        } catch (IOException e) {
            return "REMOTE_NOT_CONNECTED";
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
