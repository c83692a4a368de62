/*
 * Runs as an IntentService whose handler, on its worker thread, only logs a message and then sends
 * a local "registrationComplete" broadcast; if the try block throws, the "sentTokenToServer"
 * preference is first reset to false.
 */
package com.vellavik.triocc;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	private static final String[] TOPICS = {"global"};


	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			synchronized (TAG) {
				Log.i(TAG, "RegistrationIntentService Not Used Anymore");
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
		}

		// Notify that registration has completed.
		Intent registrationComplete = new Intent("registrationComplete");
		// The broadcast is sent whether or not the try block failed, and LocalBroadcastManager
		// delivers it only to receivers inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	/**
	 * Hands the push token over to the user status.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		UserStatus.setPushToken(token);
	}

	private void subscribeTopics(String token) throws IOException {
	}
}
