package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's RemoteMessage: the data of one push message (the string extras it came with). */
public class RemoteMessage {
	private final Map<String, String> data = new HashMap<String, String>();
	private final String from;

	public RemoteMessage(Bundle extras) {
		String sender = null;
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Firebase also strips its own google. keys from the data; this stub strips only
				// "from".
				if ("from".equals(key)) {
					sender = value == null ? null : value.toString();
				} else if (value instanceof String) {
					data.put(key, (String) value);
				}
			}
		}
		from = sender;
	}

	public Map<String, String> getData() {
		return data;
	}

	public String getFrom() {
		return from;
	}
}
