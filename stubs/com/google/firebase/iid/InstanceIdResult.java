/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (the real one needs the Play
 * services app, absent under Robolectric). Only the member MainActivity calls.
 */
package com.google.firebase.iid;

/**
 * Holds the token string its constructor receives.
 */
public class InstanceIdResult {

	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
