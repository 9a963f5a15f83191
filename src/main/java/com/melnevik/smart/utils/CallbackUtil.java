/*
 * Lazily created shared relay: one component registers an OnMethodCallback, and other code
 * forwards a press or long press at a position through it. Calls made while no callback is set are
 * dropped.
 */
package com.melnevik.smart.utils;

public class CallbackUtil {
	static CallbackUtil mBridge;
	private CallbackUtil(){

	}
	public static CallbackUtil getInstance(){
		if(mBridge == null){
			mBridge = new CallbackUtil();
		}
		return mBridge;
	}

	public void  invokeMethod(int pos){
		if(mCallback != null){
			mCallback.doPressMethod(pos);
		}
	}
	public void invokeLongPressMethod(int pos){
		if(mCallback != null){
			mCallback.doLongPressMethod(pos);
		}
	}

	public interface OnMethodCallback{
		void doPressMethod(int pos);
		void doLongPressMethod(int pos);
	}

	private OnMethodCallback mCallback;

	/**
	 * Replaces any earlier callback; passing null stops forwarding.
	 */
	public void setOnMethodCallback(OnMethodCallback callback){
		mCallback = callback;
	}
}
