/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the real one
 * needs the Play services app, absent under Robolectric). Only the member the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/** Play services present and usable */
	public static final int SUCCESS = 0;
}
