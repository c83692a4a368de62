// A plain stand-in for the push service's client library, which cannot be had here. Only the
// members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives a push token made on the device: a random id, the same for the life of the process.
 */
public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private static final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return new Task<String>(token);
	}
}
