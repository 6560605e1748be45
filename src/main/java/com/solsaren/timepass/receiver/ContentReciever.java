/*
 * Schedules a repeating wake-up alarm whose broadcast comes back to this receiver, which then
 * starts Service_Content_push under a wake lock so it can post a random reminder. setAlarm
 * registers the alarm for 19:00, repeating every three days, and enables Content_boot_receiver.
 * cancelAlarm finds the same PendingIntent (request code 1, an intent for this class), cancels it
 * and disables that boot receiver. The static isFirst flag links the two paths: setAlarm raises
 * it, and the next onReceive passes it to the service and then clears it.
 */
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

public class ContentReciever extends WakefulBroadcastReceiver {
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntent;
	/**
	 * It is static so that a value set in setAlarm is still seen by the separate instance the
	 * system creates for each broadcast in the same process.
	 */
	private static boolean isFirst = false;
	/**
	 * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259200000.
	 */
	private long INTERVAL_THREE_DAYS = 259200000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Receiver", "Content Receiver Service Function called");
		Intent service = new Intent(context, Service_Content_push.class);
		// Service_Content_push posts no notification for the first alarm after setAlarm.
		service.putExtra("First", isFirst);
		isFirst = false;
		// The wake lock taken here stays held until the service calls completeWakefulIntent with
		// this same intent.
		startWakefulService(context, service);
	}

	public void setAlarm(Context context) {
		Log.e("SetAlarm", "Content Receiver set alarm Function called");
		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ContentReciever.class);
		// cancelAlarm must use request code 1 and this target class so that it matches this
		// PendingIntent.
		alarmIntent = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// The time is not moved to the next day once 19:00 has passed. A trigger time in the past
		// is delivered right away, and isFirst keeps that first delivery silent.
		calendar.set(Calendar.HOUR_OF_DAY, 19); // For 7 PM
		// Seconds and milliseconds keep their current values, so a call at 20:15:42 sets a trigger
		// of 19:00:42 today.
		calendar.set(Calendar.MINUTE, 00);

		// Inexact repeating lets the system shift deliveries to batch them, and RTC_WAKEUP wakes
		// the device at the wall-clock time.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), INTERVAL_THREE_DAYS, alarmIntent);

		// receiver
		isFirst = true;
		ComponentName receiver = new ComponentName(context,
				Content_boot_receiver.class);
		PackageManager pm = context.getPackageManager();

		// Alarms are cleared when the device reboots, so the boot receiver is enabled here so that
		// it can set them again.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public void cancelAlarm(Context context) {
		// Cancels the alarm that setAlarm set, also from another instance.
		alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Flags of 0 still match the PendingIntent made in setAlarm, because matching uses the
		// request code and the intent, not the flags.
		alarmIntent = PendingIntent.getBroadcast(context, 1,
				new Intent(context, ContentReciever.class), 0);
		alarmMgr.cancel(alarmIntent);
		// Disable {@code Content_boot_receiver} so that it doesn't automatically
		// restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context,
				Content_boot_receiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
