package com.velbebex.prd.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbebex.prd.checkin.common.Constants;

public class ReceiverPowerConnection extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	// notify the UI handler of the power connection change
	UIMessanger.getInstance().postUiMessage(Constants.UI_UPDATE_CHARGER_STATUS);
    }

}
