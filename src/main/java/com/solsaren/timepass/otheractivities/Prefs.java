/*
 * Shows the app's preference screen and, when it closes, brings two notification alarms in line
 * with their switches. On destroy, a switch that is off cancels its alarm through its receiver and
 * records a marker in the private "Push_notifications" store. A switch that is on re-arms its
 * alarm only if that marker is present, then clears the marker.
 */
package com.solsaren.timepass.otheractivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.solsaren.timepass.R;
import com.solsaren.timepass.receiver.ContentReciever;
import com.solsaren.timepass.receiver.PushReciever;

public class Prefs extends PreferenceActivity {

	SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// Tapping the feedback entry opens a chooser of mail apps with a prefilled recipient and
		// subject via a mailto URI; returning false leaves the click unconsumed.
		Preference myPref = findPreference("send_feedback");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent send = new Intent(Intent.ACTION_SENDTO);
				// Uri.encode escapes each part so the pieces join into a valid mailto URI.
				String uriText = "mailto:" + Uri.encode("support@feedback.example")
						+ "?subject=" + Uri.encode("Feedback");
				Uri uri = Uri.parse(uriText);

				send.setData(uri);

				startActivity(Intent.createChooser(send, "Send Email."));

				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SharedPreferences getprefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Saving all the notification settings

		boolean user = getprefs.getBoolean("liked_disliked", true);

		// Both switches default to true, so an unset one counts as on. While a switch stays off,
		// each exit cancels again and rewrites the same 1000 marker.
		if (user == false) {
			PushReciever cancelUser_push = new PushReciever();

			cancelUser_push.cancelAlarm(this);

			prefs = getSharedPreferences("Push_notifications", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("user", 1000);
			editor.commit();

		} else {

			prefs = getSharedPreferences("Push_notifications", MODE_PRIVATE);

			int check_user = prefs.getInt("user", 0);

			// The marker is cleared once the alarm is set again, so later exits leave it alone.
			if (check_user == 1000) {
				PushReciever set_push_user = new PushReciever();
				set_push_user.setAlarm(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("user", 0);
				editor.commit();
			}

		}

		// Same scheme for content notifications, with marker 1010 under key "content"; the two
		// markers use separate keys, so one switch never re-arms the other's alarm.
		boolean content = getprefs.getBoolean("content", true);

		if (content == false) {
			ContentReciever cancel_content = new ContentReciever();

			cancel_content.cancelAlarm(this);

			prefs = getSharedPreferences("Push_notifications", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("content", 1010);
			editor.commit();

		} else {

			prefs = getSharedPreferences("Push_notifications", MODE_PRIVATE);

			int check_content = prefs.getInt("content", 0);

			if (check_content == 1010) {
				ContentReciever set_content_user = new ContentReciever();
				set_content_user.setAlarm(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("content", 0);
				editor.commit();
			}

		}

	}
}
