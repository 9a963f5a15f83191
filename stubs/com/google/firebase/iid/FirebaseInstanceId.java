/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the real one needs the Play
 * services app, absent under Robolectric). Only the members MainActivity calls. One token per
 * install: a random UUID, made the first time it is asked for and kept for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives one token per process, a random UUID made on first request, inside an already completed
 * Task.
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** a complete, successful Task holding this install's token */
	public synchronized Task<InstanceIdResult> getInstanceId() {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		return new Task<InstanceIdResult>(new InstanceIdResult(token));
	}
}
