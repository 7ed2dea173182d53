/*
 * Posts form-encoded parameters to server endpoints taken from Constants and returns the response
 * body as a string. Each public method sets the shared url and postParams fields, then
 * getJSONResponse builds a fresh client with connection and socket timeouts, sends the POST, and
 * reads the body only on status 200; any other status shuts the client down and throws. Because
 * url and postParams are instance fields, concurrent calls on one object would overwrite each
 * other's target and parameters.
 */
package com.velbebex.prd.util;

import com.velbebex.prd.checkin.common.Constants;

import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibHttp {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private DefaultHttpClient hc;
	private Logger Log;
	private String url;
	private HttpPost httpPost;
	private ArrayList<NameValuePair> postParams;

	public LibHttp() {
		// getJSONResponse replaces this client before every request, so only the client built with
		// timeouts sends anything.
		this.hc = new DefaultHttpClient();
		Log = LoggerFactory.getLogger("debuglogger");
		
		// The list is reused across calls, and each request method clears it before adding its own
		// fields.
		postParams = new ArrayList<NameValuePair>();
	}
	
	public String config(String strUdid, String strApkVersion) throws Exception {
		Log.debug("LibHttp-config-called-" + strUdid);
		url = Constants.APP_CONFIG_FILE;
		// Clearing drops fields left over from an earlier checkin or redeem call.
		postParams.clear();
		postParams.add(new BasicNameValuePair("udid", strUdid));
		postParams.add(new BasicNameValuePair("apkVersion", strApkVersion));
		
		String json = this.getJSONResponse();
		
		Log.debug("LibHttp-json-" + json);
		return json;
	}
	
	public String checkin(String strPhone, String strEmail, String strUdid, String smsOptIn) throws Exception {
		Log.debug("LibHttp-checkin-called-" + strPhone + ":" + strEmail + ":" + strUdid + ":" + Constants.MERCHANT_NAME + ":" + Constants.MERCHANT_CLUB_ID + ":" + Constants.MERCHANT_FOLDER);
		url = Constants.URL;
		postParams.clear();
		postParams.add(new BasicNameValuePair("phone_number", strPhone));
		postParams.add(new BasicNameValuePair("sms_yn", smsOptIn));
		postParams.add(new BasicNameValuePair("udid", strUdid));
		postParams.add(new BasicNameValuePair("email", strEmail));
		postParams.add(new BasicNameValuePair("merchant_name", Constants.MERCHANT_NAME));
		postParams.add(new BasicNameValuePair("clb_id", Constants.MERCHANT_CLUB_ID));
		postParams.add(new BasicNameValuePair("folder", Constants.MERCHANT_FOLDER));
		// The boolean setting is sent as the text "1" or "0".
		postParams.add(new BasicNameValuePair("merchant_sms_optin", Constants.MERCHANT_SMS_OPTIN ? "1" : "0"));
  
		String json = this.getJSONResponse();
		
		Log.debug("LibHttp-json-" + json);
		return json;
	}
	
	public String redeem(String rewardId) throws Exception {
		Log.debug("LibHttp-redeem-called-" + rewardId);
		url = Constants.APP_REDEEM_FILE;
		postParams.clear();
		postParams.add(new BasicNameValuePair("reward_id", rewardId));
		
		String json = this.getJSONResponse();
		
		Log.debug("LibHttp-json-" + json);
		return json;
	}
	 
	private String getJSONResponse() throws Exception {

                StringBuilder sb = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		// A new client is built per request, and shut down after it, so both 15-second timeouts,
		// connecting and waiting for data, always apply.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.CONNECTION_TIMEOUT * 1000);
		// The Constants values are in seconds; multiplying by 1000 gives the milliseconds these
		// parameters take.
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.SOCKET_TIMEOUT * 1000);
		hc = new DefaultHttpClient(httpParameters);
		
		Log.debug("LibHttp-getJSONResponse-Sending req to URL: " + url);
		httpPost = new HttpPost(url);
		// An empty parameter list sends a POST with no body.
		if(postParams.size() > 0) {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8")); // for POST request 
		}
		
		HttpResponse res = hc.execute(httpPost);
		Log.debug("LibHttp-getJSONResponse-hc.executed");
		// Only exactly 200 is accepted; any other code, including other 2xx codes, throws below.
		if(res.getStatusLine().getStatusCode() == 200) {
			Log.debug("LibHttp-getJSONResponse-hc.executed-status-ok");
				// The body is decoded as UTF-8 whatever charset the response declares.
				Reader is = new InputStreamReader(res.getEntity().getContent(), "UTF-8");
				sb = new StringBuilder();
				int t;
				// Reads one UTF-8 decoded char at a time; zero chars are dropped.
				while ((t = is.read()) != -1) {
					if((char) t != '\0')
						sb.append((char) t);
				}
		} else {
			hc.getConnectionManager().shutdown();
			throw new Exception("HTTP Response is NOT OK (" + res.getStatusLine().getStatusCode() + ")");
		}
		// The connection manager is shut down on both paths, here only after the body has been
		// fully read.
		hc.getConnectionManager().shutdown();
		Log.debug("LibHttp-getJSONResponse-response-" + sb.toString() + "-");
		// A 200 response with an empty body returns an empty string.
		return sb.toString();
	}
}
