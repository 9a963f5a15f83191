/*
 * Stateless static text formatting helpers.
 */
package com.melnevik.smart.utils;

import java.util.Locale;

/**
 * Date and time texts.
 */
public class DateUtil {

	/**
	 * Time zone text from minutes east of UTC: 330 gives "GMT+5:30", -210 gives "GMT-3:30",
	 * 480 gives "GMT+8:00", 0 gives "GMT+0:00".
	 */
	public static String getTimeZoneStr(int minutesFromUtc) {
		// The sign comes from the input and the hours and minutes from the absolute value.
		// Dividing -210 directly would give -3 and -30, and the text would then carry a wrong
		// minus sign.
		int abs = Math.abs(minutesFromUtc);
		return String.format(Locale.US, "GMT%s%d:%02d", minutesFromUtc < 0 ? "-" : "+", abs / 60, abs % 60);
	}
}
