package com.solsaren.timepass.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the daily user alarm again after a reboot. PushReciever enables it in setAlarm and
 * disables it in cancelAlarm.
 */
public class User_boot_receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new PushReciever().setAlarm(context);
		}
	}
}
