// A plain stand-in for the push service's client library, which cannot be had here. Only the
// members the app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message built from a Bundle: "from" is the sender, every other key is a data field.
 */
public class RemoteMessage {

	private final String from;
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle) {
		from = bundle.getString("from");
		for (String key : bundle.keySet()) {
			if (!key.equals("from"))
				data.put(key, String.valueOf(bundle.get(key)));
		}
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}
}
