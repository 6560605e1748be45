/*
 * IntentService started by ContentReciever's alarm. It posts one notification with a message
 * picked at random from a fixed list, unless the intent carries First=true. Tapping the
 * notification opens SplashScreen. Every handled intent ends with completeWakefulIntent, which
 * releases the wake lock that startWakefulService took.
 */
package com.solsaren.timepass.receiver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;

import java.util.Random;

public class Service_Content_push extends IntentService {
	/**
	 * The id is fixed, so a new notification replaces one that is still shown instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	String[] Messages = {
			"Your friends are posting some great stuff on Timepass, check it out.",
			"Your friends are getting crazy on Timepass, check it out.",
			"Someone in your area has posted a funny content.",
			"Getting bored? Let's Timepass.", "Kaam kar ya Timepass kar",
			"CAUTION! Some amazing content is updated on Timepass",
			"Apki boriat ka sathi Timepass" };

	public Service_Content_push() {
		// The name only labels the service's worker thread.
		super("SchedulingService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Defaults to false when the extra is missing, so an intent without it still produces a
		// notification.
		boolean check = intent.getBooleanExtra("First", false);

		if (!check) {

			// nextInt(Messages.length) returns 0 to length-1, which here is 0 to 6 for the seven
			// entries.
			int index = new Random().nextInt(Messages.length);
			sendNotification(Messages[index]);
		}
		// This runs on both branches, so the wake lock is released even when no notification is
		// posted.
		ContentReciever.completeWakefulIntent(intent);

	}

	// Post a notification showing the given message.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashScreen.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Timepass Alert")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

}
