/*
 * Stand-in for the panel maker's LAN library (libtsvipc and its Java wrapper
 * com.tsvclient.ipc.WifiIpc): a command sent straight to the panel on the home network or on the
 * panel's own access point. Written from the app's call sites only. It answers from the stand-in
 * panel (standin.Panel) of the host whose "ip" in the data file equals ip, or else of the first
 * host; there is no network traffic.
 */
package com.tsvclient.ipc;

import android.util.Log;

import standin.Panel;

/**
 * Answers from the Panel chosen by ip, ignoring port and cmdIndex; nothing goes over the network.
 */
public class WifiIpc {

	/**
	 * Protocol version of the panel found on the LAN; the app's probe writes it.
	 */
	public static String VERSION = "1.1";

	/**
	 * Blocking. The answer text ("[cmd,[...]]" or "error[...]"), "fail" when the panel refused
	 * the command, null when there is no panel to talk to.
	 */
	public static String TSV_C_SendXmlCommand(String ip, int port, int cmdId, int cmdIndex, String text) {
		Panel panel = Panel.byIp(ip);
		if (panel == null) {
			Log.i("WifiIpc", "no panel at " + ip);
			return null;
		}
		Panel.Reply reply = panel.handle(cmdId, text);
		return reply.code == 0 ? reply.text : "fail";
	}
}
