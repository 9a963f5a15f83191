/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (the real one needs the
 * Play services app, absent under Robolectric). Only the members MainActivity calls.
 */
package com.google.firebase.messaging;

/**
 * One shared instance whose auto-init switch is ignored.
 */
public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/** nothing to start here: the token is made when FirebaseInstanceId is asked for it */
	public void setAutoInitEnabled(boolean enable) {
	}
}
