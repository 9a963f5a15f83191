/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (the real one needs the Play
 * services app, absent under Robolectric): a pushed message, made by the host (a run or a test)
 * with the public constructor. MyFcmMessagingService reads the sender and the data keys
 * "message", "sp" (a number) and "sound".
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Returns the sender and data map passed to its public constructor.
 */
public class RemoteMessage {

	private final String from;
	private final Map<String, String> data;

	/**
	 * @param from the sender: a project number, or "/topics/<name>" for a topic message
	 * @param data the message's data payload
	 */
	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}
}
