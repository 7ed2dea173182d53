package com.velbebex.prd.util;

import static org.junit.Assert.assertEquals;

import com.velbebex.prd.stubs.CheckinServiceStandIn;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class MacAddressTest {

    @Test
    public void theInterfaceThatReachesTheServiceGivesTheAddress() throws Exception {
        CheckinServiceStandIn service = new CheckinServiceStandIn();
        service.start();
        String address;
        try {
            address = new MacAddress().execute().get();
        } finally {
            service.stop();
        }
        byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")).getHardwareAddress();
        // When that interface has no hardware address, the expected result is an empty string.
        assertEquals(mac == null ? "" : String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]), address);

        assertEquals("SOCKET_IO_EXCEPTION", new MacAddress().execute().get());
    }
}
