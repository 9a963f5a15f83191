/*
 * Stateless helpers that share no state: each method depends only on its arguments and, for the
 * Wi-Fi name, on the system WifiManager.
 */
package com.melnevik.smart.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small static helpers: name filtering, input checks, view search, time and day texts.
 */
public class TsvUtil {

	// 不允许出现在名称里的特殊字符（半角和全角）
	private static final String SPECIAL_CHARS = "[`~!@#$%^&*()+=|{}':;\",\\[\\].<>/?\\\\"
			+ "！￥…（）—【】‘’；：“”。，、？《》]";

	/**
	 * Removes the special characters (punctuation and symbols, half and full width) from the
	 * text. Letters, digits, spaces, '-' and '_' stay. Callers accept a name only when the
	 * result equals the input. null gives "".
	 */
	public static String StringFilter(String str) {
		if (str == null) {
			return "";
		}
		// SPECIAL_CHARS is one regex character class, so each listed character is removed on its
		// own wherever it appears, e.g. "a.b!" gives "ab".
		return str.replaceAll(SPECIAL_CHARS, "");
	}

	/**
	 * Every descendant of group (at any depth) whose class name is exactly className. The list
	 * is a new, mutable one.
	 */
	public static List<View> getViewAllControls(ViewGroup group, String className) {
		// Depth first: a child comes before its own descendants, and the list follows child order.
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Compares the exact runtime class name, so a subclass of className does not match.
			if (child.getClass().getName().equals(className)) {
				views.add(child);
			}
			// A matching ViewGroup is still searched, so nested matches are included as well.
			if (child instanceof ViewGroup) {
				views.addAll(getViewAllControls((ViewGroup) child, className));
			}
		}
		return views;
	}

	/**
	 * Each octet rejects leading zeros and values over 255: "01" and "256" fail, while "0" and
	 * "255" pass.
	 */
	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * Dotted IPv4 address, four numbers 0..255, e.g. "192.168.1.10".
	 */
	public static boolean isValidIpAddr(String ip) {
		return ip != null && IP_PATTERN.matcher(ip).matches();
	}

	private static final Pattern MAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * E-mail address of the form name@domain.tld.
	 */
	public static boolean isValidMailAddr(String mail) {
		return mail != null && MAIL_PATTERN.matcher(mail).matches();
	}

	/**
	 * Only digits, at least one and at most maxLen of them.
	 */
	public static boolean isValidNumber(String str, int maxLen) {
		// null, empty or longer than maxLen all fail before any character is looked at.
		if (str == null || str.length() == 0 || str.length() > maxLen) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts non-ASCII decimal digits, such as full-width digits.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * SSID of the Wi-Fi the phone is connected to, without the quotes Android puts around it;
	 * "" when there is none.
	 */
	public static String getWifiName(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "";
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		// Android reports a named network as "\"name\"", so the quotes are removed.
		String ssid = info.getSSID().replace("\"", "");
		// Compared without quotes because ssid has already been stripped.
		if (ssid.equals(WifiManager.UNKNOWN_SSID.replace("\"", ""))) {
			return "";
		}
		return ssid;
	}

	/**
	 * Despite the name: hour and minute to "HH:MM", e.g. (7, 5) gives "07:05".
	 */
	public static String transSecondToTimeStr(int hour, int minute) {
		// Pads to two digits but checks no range: (25, 70) gives "25:70".
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/**
	 * Text of a day mask as MyWeekPicker builds it: bit 0 is Sunday (week_7), bits 1..6 are
	 * Monday..Saturday (week_1..week_6). Higher bits (the auto-arm enable bit 0x80) are ignored.
	 * The short day names of the current locale, Monday first, separated by spaces.
	 */
	public static String getStringFromDateFlag(int flag) {
		// getShortWeekdays is indexed by Calendar day constants (SUNDAY = 1), and index 0 is
		// empty.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		// bit i 对应 Calendar 的第 i+1 天（SUNDAY = 1）
		int[] order = { 1, 2, 3, 4, 5, 6, 0 };
		StringBuilder sb = new StringBuilder();
		for (int bit : order) {
			if ((flag & (1 << bit)) != 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				// Bit 1 reads names[2], which is Monday. For example, flag 0x83 sets bits 0 and 1
				// and gives "Mon Sun" in an English locale.
				sb.append(names[Calendar.SUNDAY + bit]);
			}
		}
		return sb.toString();
	}
}
