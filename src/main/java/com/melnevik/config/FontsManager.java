/*
 * Loads typefaces from the app's assets through the application context singleton on first request
 * and caches each in a static field, so later calls return the same Typeface object.
 */
package com.melnevik.config;

import android.graphics.Typeface;

import com.melnevik.smart.activitys.MyAppContext;

public class FontsManager {
	static Typeface	myriad_pro	= null;
	static Typeface	segoe_wp		= null;

	public static Typeface getMyriadPro() {
		if (myriad_pro == null) {
			myriad_pro = Typeface.createFromAsset(MyAppContext.getInstance().getAssets(), "fonts/MyriadPro-Regular.otf");
		}
		return myriad_pro;
	}

	public static Typeface getSegoeWp() {
		if (segoe_wp == null) {
			segoe_wp = Typeface.createFromAsset(MyAppContext.getInstance().getAssets(), "fonts/MyriadPro-Regular.otf");
		}
		return segoe_wp;
	}
}
