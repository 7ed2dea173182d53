/*
 * Sets up the main screen, shows or hides the charger notice from the battery state, starts four
 * status services and gets the Bluetooth printer connection. A main-looper handler, handed to
 * UIMessanger, redraws the notice on a UI_UPDATE_CHARGER_STATUS message. onDestroy stops the same
 * services, removes the handler and disconnects the printer.
 */
package com.velbebex.prd.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.printer.PrinterBluetoothConn;
import com.velbebex.prd.printer.asura.PrinterStatus;
import com.velbebex.prd.services.BluetoothStatus;
import com.velbebex.prd.services.InternetStatus;
import com.velbebex.prd.services.StarIOPrinterStatus;
import com.velbebex.prd.util.UIMessanger;

/**
 * The kiosk's start: shows the main screen, starts the status services and the Bluetooth printer
 * connection.
 */
public class Velbebex extends Activity {

	/**
	 * This field is static and is set only in onCreate, so it is null until the first onCreate
	 * runs.
	 */
	public static Context context;

	private View llTabletCharger;
	private PrinterBluetoothConn printerConn;

	/**
	 * The handler is bound to the main looper, so updateChargerStatus changes the view on the UI
	 * thread whichever thread sends the message. Other message codes are ignored.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.UI_UPDATE_CHARGER_STATUS) {
				updateChargerStatus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.main);
		llTabletCharger = findViewById(R.id.llTabletCharger);

		UIMessanger.getInstance().setUiHandler(uiHandler);
		// The notice is drawn once at start rather than waiting for the first message.
		updateChargerStatus();

		startService(new Intent(this, InternetStatus.class));
		startService(new Intent(this, BluetoothStatus.class));
		startService(new Intent(this, StarIOPrinterStatus.class));
		startService(new Intent(this, PrinterStatus.class));

		printerConn = PrinterBluetoothConn.getInstance(context);
	}

	/**
	 * Shows the charger notice while the sticky battery intent says the tablet is not on power.
	 */
	private void updateChargerStatus() {
		// With a null receiver nothing is registered; the call just returns the last sticky
		// battery intent, or null.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A missing intent counts as 0, that is unplugged, so the notice is shown.
		int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		llTabletCharger.setVisibility(plugged == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		stopService(new Intent(this, InternetStatus.class));
		stopService(new Intent(this, BluetoothStatus.class));
		stopService(new Intent(this, StarIOPrinterStatus.class));
		stopService(new Intent(this, PrinterStatus.class));

		UIMessanger.getInstance().removeUiHadler();
		printerConn.disconnect();
		super.onDestroy();
	}
}
