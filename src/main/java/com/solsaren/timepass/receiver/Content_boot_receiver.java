package com.solsaren.timepass.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the content alarm again after a reboot. ContentReciever enables it in setAlarm and
 * disables it in cancelAlarm.
 */
public class Content_boot_receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new ContentReciever().setAlarm(context);
		}
	}
}
