/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (the real
 * one needs the Play services app, absent under Robolectric). Only the members MainActivity calls;
 * here the services are always present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/**
	 * Returns SUCCESS for any context, where the real method checks the installed Play services.
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** no error here can be mended by the user */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/** a plain dialog naming the error (not reached: the services are always present) */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
