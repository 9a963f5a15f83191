/*
 * Keeps the host's id, phone number and password from construction and sends any given text to
 * that number through SmsManager, after checking the permission and that a number is set.
 */
package com.melnevik.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.melnevik.smart.utils.AppAuthorityCheck;

/**
 * Sends a command text (e.g. "#1234away arm#") to the host's phone number by SMS, for when the
 * host cannot be reached over the network.
 */
public class SendSMS {

	private Context mContext;
	private String mDeviceId;
	private String mNumber;
	private String mPassword;

	public SendSMS(Context context, String deviceId, String number, String password) {
		mContext = context;
		mDeviceId = deviceId;
		mNumber = number;
		mPassword = password;
	}

	/**
	 * Nothing is sent without the SEND_SMS permission or without a host number. Without the
	 * permission it is asked for from the activity given, and the next send may go out.
	 */
	public void send(String content) {
		if (!AppAuthorityCheck.HasSendSMSPermission(mContext)) {
			log("no SEND_SMS permission");
			// The cast needs the context to be an Activity. The request uses code 1, and the text
			// of this call is dropped, not queued.
			ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.SEND_SMS}, 1);
			return;
		}
		if (mNumber == null || mNumber.length() == 0) {
			log("host " + mDeviceId + " has no phone number");
			return;
		}
		log("send to " + mNumber + ": " + content);
		// No sent or delivery intents are passed, so the outcome of the send is never reported
		// back.
		SmsManager.getDefault().sendTextMessage(mNumber, null, content, null, null);
	}

	private void log(String msg) {
		Log.i("SendSMS", msg);
	}
}
