/*
 * Polls PrinterFunctions.getPrinterStatus every half second on the handler and broadcasts the
 * returned string as the "state" extra on STARIO_BROADCAST_ACTION. onStart clears any pending poll
 * before scheduling the first one 500 ms later, so repeated starts keep a single loop, and
 * onDestroy stops it.
 */
package com.velbebex.prd.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.velbebex.prd.printer.starmicronics.PrinterFunctions;

public class StarIOPrinterStatus extends Service {
	Intent intent;
	public static final String STARIO_BROADCAST_ACTION = "com.velbebex.prd.services.starioprinterstatus";
	private final Handler handler = new Handler(); 
	int counter = 0;  
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{  
		super.onCreate();   
		intent = new Intent(STARIO_BROADCAST_ACTION); 
	}

	private Runnable sendUpdatesToUI = new Runnable() 
	{
		public void run() 
		{

		    	String state = PrinterFunctions.getPrinterStatus();
			DisplayLoggingInfo(state);
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onStart(Intent intent, int startId) 
	{
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 500);
	}

	private void DisplayLoggingInfo(String state) 
	{
		// The intent is reused, so each broadcast replaces the prior status.
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() 
	{   
		handler.removeCallbacks(sendUpdatesToUI);
		super.onDestroy();
	} 
}
