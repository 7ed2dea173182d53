/*
 * Runs LibHttp against the local service of CheckinServiceStandIn, which each test starts before
 * it and stops after it. One test fetches a device's config and checks that LibFile keeps it. The
 * other records check-ins, reads the open rewards and redeems one. JUnit makes a new test object
 * for each method, so each test gets a new service with no devices, visits or rewards.
 */
package com.velbebex.prd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.stubs.CheckinServiceStandIn;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(CheckinTestRunner.class)
public class LibHttpTest {

    private final CheckinServiceStandIn service = new CheckinServiceStandIn();

    @Before
    public void start() throws Exception {
        service.start();
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void theDevicesConfigIsFetchedAndKept() throws Exception {
        service.putDevice("tablet-1", "{\"merchant\":\"Caf\u00e9\",\"clb_id\":\"42\"}");
        LibHttp http = new LibHttp();
        String config = http.config("tablet-1", "4.5.1.0");
        assertEquals("Caf\u00e9", new JSONObject(config).getString("merchant"));
        assertEquals("error", new JSONObject(http.config("tablet-2", "4.5.1.0")).getString("status"));

        Context context = RuntimeEnvironment.getApplication();
        LibFile.getInstance(context).storeConfig(config);
        // Setting the private static field instance to null drops the cached LibFile, so the
        // config has to come back through a new getInstance call and not from the object that
        // stored it.
        Field instance = LibFile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(config, LibFile.getInstance(context).getConfig());
    }

    @Test
    public void checkinsAreRecordedAndRewardsRedeemedOnce() throws Exception {
        Constants.MERCHANT_CLUB_ID = "42";
        Constants.MERCHANT_NAME = "Cafe";
        service.addReward("42", "5551234567", "R-1", "Free Coffee", "One free coffee");
        LibHttp http = new LibHttp();

        // This first check-in is there to bring the visit count to 2 on the next one. The service
        // counts each visit of club 42 and this phone, and each reply gives the count including
        // that visit.
        http.checkin("5551234567", "jane@example.com", "tablet-1", "1");
        JSONObject reply = new JSONObject(http.checkin("5551234567", "jane@example.com", "tablet-1", "1"));
        assertEquals("success", reply.getString("status"));
        assertEquals(2, service.visits("42", "5551234567"));
        JSONObject reward = reply.getJSONArray("rewards").getJSONObject(0);
        assertEquals("R-1", reward.getString("id"));
        assertEquals("2", reward.getString("visitCount"));

        // Redeeming marks the reward as used. A second redeem then gets the error message, and the
        // next check-in, sent with an empty email, lists no open rewards.
        assertEquals("success", new JSONObject(http.redeem("R-1")).getString("status"));
        assertEquals("Reward already redeemed", new JSONObject(http.redeem("R-1")).getString("message"));
        assertEquals(0, new JSONObject(http.checkin("5551234567", "", "tablet-1", "1")).getJSONArray("rewards").length());

        reply = new JSONObject(http.checkin("", "jane@example.com", "tablet-1", "1"));
        assertEquals("error", reply.getString("status"));
        assertTrue(reply.getString("message").contains("Phone"));
    }
}
