/*
 * Stores and reads a JSON configuration string under the key "jsonConfig" in the app's private
 * SharedPreferences file named by Constants.PREFS_NAME, through one lazily created shared
 * instance.
 */
package com.velbebex.prd.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbebex.prd.checkin.common.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibFile {
	
	SharedPreferences settings;
	Context context;
	private Logger Log;
	
	private static LibFile instance;
	public static LibFile getInstance(Context context) {
		// The context passed on the first call is kept for the instance's lifetime; contexts
		// passed later are ignored.
		if(instance == null) {
			instance = new LibFile(context);
		}
		return instance;
	}
	private LibFile(Context context) {
		this.context = context;
		this.settings = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		Log = LoggerFactory.getLogger(LibFile.class);
	}
	
	public void storeConfig(String strJsonConfig) {
		Log.debug("storeConfig");
		settings.edit().putString("jsonConfig", strJsonConfig).commit();
	}
	
	public String getConfig() {
		Log.debug("getConfig");
		// Returns an empty string until a config has been stored.
		return settings.getString("jsonConfig", "");
	}
 
}
