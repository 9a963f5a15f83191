/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (the real one
 * needs the Play services app, absent under Robolectric). Only the members MyFcmMessagingService
 * overrides. No message comes by itself: the host (a run or a test) creates the service and calls
 * onMessageReceived(new RemoteMessage(from, data)), or onNewToken(token), as Firebase would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service base whose callbacks do nothing and whose onBind gives null.
 */
public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
