package com.solsaren.timepass.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;

/**
 * This receiver does not track whether a notification is the first one. Every broadcast starts
 * Service_User_push.
 */
public class PushReciever extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Reciever", "Push Receiver Function called");
		Intent service = new Intent(context, Service_User_push.class);
		startWakefulService(context, service);
	}

	public void setAlarm(Context context) {
		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PushReciever.class);
		// Request code 0 keeps this PendingIntent separate from ContentReciever's, which uses 1.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Set the alarm to start at 11:50 AM
		Calendar calendar = Calendar.getInstance();
		// If 11:50 has already passed today, the first alarm is tomorrow's.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 11);
		calendar.set(Calendar.MINUTE, 50);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// With setInexactRepeating(), you have to use one of the
		// AlarmManager
		// interval
		// constants--in this case, AlarmManager.INTERVAL_DAY.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				alarmIntent);
		Log.e("SetAlarm", "Alarm User push setted Function called");
		// receiver
		ComponentName receiver = new ComponentName(context,
				User_boot_receiver.class);
		PackageManager pm = context.getPackageManager();

		// User_boot_receiver is enabled so the daily alarm can be restored after a reboot.
		// DONT_KILL_APP keeps the app process running.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void cancelAlarm(Context context) {
		// Cancels the alarm that setAlarm set, also from another instance.
		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, PushReciever.class), 0);
		alarmMgr.cancel(alarmIntent);
		// Disable {@code User_boot_receiver} so that it doesn't automatically
		// restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context,
				User_boot_receiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
