/*
 * Builds the Retrofit WebServices client with Gson on Constants.URL_HOST and calls savePost
 * against the local service of CheckinServiceStandIn. It checks both the parsed CheckInPojo reply
 * and the form fields the service received.
 */
package com.velbebex.prd.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.checkin.web_services_pojo.CheckInPojo;
import com.velbebex.prd.stubs.CheckinServiceStandIn;
import com.velbebex.prd.stubs.CheckinTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(CheckinTestRunner.class)
public class WebServicesTest {

    @Test
    public void savePostChecksInAndReadsTheRewards() throws Exception {
        CheckinServiceStandIn service = new CheckinServiceStandIn();
        service.start();
        try {
            service.addReward("42", "5551234567", "R-7", "Birthday", "A free dessert");
            WebServices webServices = new Retrofit.Builder()
                    .baseUrl(Constants.URL_HOST)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(WebServices.class);

            // Retrofit leaves null field values out of the form body, so the later assertion that
            // no email field arrived rests on the null argument. This is the phone's first visit
            // in club 42, so visitCount comes back as 1.
            CheckInPojo reply = webServices.savePost("5551234567", "1", "tablet-1", null, "Cafe", "42", "cafe", "0")
                    .execute().body();

            assertEquals("success", reply.getStatus());
            assertEquals("R-7", reply.getRewards().get(0).getId());
            assertEquals("A free dessert", reply.getRewards().get(0).getDesc());
            assertEquals("1", reply.getRewards().get(0).getVisitCount());
            assertEquals("cafe", service.lastForm().get("folder"));
            assertFalse(service.lastForm().containsKey("email"));
        } finally {
            service.stop();
        }
    }
}
