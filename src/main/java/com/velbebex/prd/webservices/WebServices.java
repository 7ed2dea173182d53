/*
 * Declares a Retrofit endpoint that posts check-in details as a URL-encoded form and returns a
 * Call whose reply is parsed into a CheckInPojo; nothing is sent until the caller executes or
 * enqueues that Call.
 */
package com.velbebex.prd.webservices;

import com.velbebex.prd.checkin.web_services_pojo.CheckInPojo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WebServices {
    /**
     * Each argument becomes one form field under its quoted key; the leading slash makes Retrofit
     * resolve the path from the base URL's host root, ignoring any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/tab/api2401/index.php")
    Call<CheckInPojo> savePost(@Field("phone_number") String phone_number,
                               @Field("sms_yn") String sms_yn,
                               @Field("udid") String udid,
                               @Field("email") String email,
                               @Field("merchant_name") String merchant_name,
                               @Field("clb_id") String clb_id,
                               @Field("folder") String folder,
                               @Field("merchant_sms_optin") String merchant_sms_optin);


}
