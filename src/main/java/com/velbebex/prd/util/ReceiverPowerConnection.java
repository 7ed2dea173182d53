package com.velbebex.prd.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverPowerConnection extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	// notify the UI handler of the power connection change
	UIMessanger.getInstance().postUiMessage(3);
    }

}
