/*
 * Finds this device's MAC address by connecting a socket to Constants.HOST_DOMAIN on port 80,
 * taking the local address that connection used, and looking up the network interface bound to it.
 * Run as an AsyncTask, doInBackground returns the address as colon-separated uppercase hex pairs,
 * an empty string when the interface reports no hardware address, or fixed marker strings when a
 * socket step fails.
 */
package com.velbebex.prd.util;

import android.os.AsyncTask;

import com.velbebex.prd.checkin.common.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * This method sends a socket request to the host server to obtain the IP address of this device and, based on that address, pulls the
 * MAC address using the Network Interface object.
 *
 */
public final class MacAddress extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String str_addr = "";

        InetAddress inetAddress = null;
        Socket socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(Constants.HOST_DOMAIN, 80);

        try {
            socket.connect(socketAddress);
        } catch (IOException e) {
            try {
                socket.close();
                // A failed connect closes the socket and returns this marker without trying the
                // lookup.
                return "SOCKET_IO_EXCEPTION";
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // The local address is taken from the connected socket before closing it, because it
        // identifies the interface used to reach the host.
        inetAddress = socket.getLocalAddress();
        try {
            socket.close();
        } catch (IOException e) {
            return "SOCKET_IO_EXCEPTION";
        }

        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
            byte[] mac = ni.getHardwareAddress();

            StringBuilder sb = new StringBuilder();
            if (mac != null) {
                for (int j = 0; j < mac.length; j++) {
                    // Each byte prints as two uppercase hex digits with a colon between pairs and
                    // none after the last; bytes 0x0A and 0xFF give "0A:FF".
                    sb.append(String.format("%02X%s", mac[j], (j < mac.length - 1) ? ":" : ""));
                }
                str_addr = sb.toString();
            } else {
                str_addr = "";
                System.out.println("Address doesn't exist or is not accessible.");
            }
        } catch (SocketException e) {
            return "00:00:00:00:00:03";
        }

        return str_addr;
    }
}
