/*
 * Receiver that, on each broadcast, checks whether the mobile or Wi-Fi network is connected or
 * connecting. If it is, it calls PushReciever.setAlarm to schedule the daily 11:50 alarm and
 * enable User_boot_receiver. isNetworkAvailable keeps the context in mContext and reads the
 * per-type state from ConnectivityManager.
 */
package com.solsaren.timepass.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class User_push_internet extends BroadcastReceiver {
	Context mContext;
	/**
	 * This PushReciever is only a helper for calling setAlarm; the alarm is identified by its
	 * PendingIntent, not by this object.
	 */
	PushReciever alarm = new PushReciever();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (isNetworkAvailable(context)) {

			alarm.setAlarm(context);

		}

	}

	boolean isNetworkAvailable(Context context) {
		mContext = context;
		ConnectivityManager Connect_Manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo.State connected = NetworkInfo.State.CONNECTED;
		NetworkInfo.State connecting = NetworkInfo.State.CONNECTING;
		NetworkInfo.State disconnected = NetworkInfo.State.DISCONNECTED;
		// Either network type may be absent on a device
		NetworkInfo mobileInfo = Connect_Manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = Connect_Manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
		NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;

		// CONNECTING counts as available, and == is exact for enum constants. Example: Wi-Fi
		// CONNECTED with no mobile network (null state) returns true.
		if (mobileState == connected || mobileState == connecting || wifiState == connecting || wifiState == connected) {
			Log.d("Internet", "Connected");
			return true;

		} else if (mobileState == disconnected || wifiState == disconnected) {
			Log.d("Internet", "DisConnected");
		}
		return false;

	}

}
