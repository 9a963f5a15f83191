/*
 * processUpload hands out a rising transfer id under the object's lock and starts one thread per
 * upload. That thread streams the file and reports the result to the listener that is registered
 * when the request ends. The listener is read only once, after the connection closes, so a
 * listener set mid-transfer still gets that transfer's result. With no listener, the result is
 * only logged.
 */
package com.melnevik.smart.messages;

import android.util.Log;

import com.melnevik.smart.activitys.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a recorded voice message to a host through the IM server (Constant.IM_SERVER_ADDR,
 * "host" or "host:port"). Each upload runs on its own thread:
 *
 * POST http://IM_SERVER_ADDR/im/upload?user=USERID&dest=GUID&type=TYPE&name=FILENAME
 * body: the file's bytes (application/octet-stream); parameters URL-encoded, name without path.
 *
 * HTTP 200 means the host took the file: onFileSendFinish(transId, type, filename, "", guid).
 * Any other answer, or no answer: onExceptionGenerated(type, transId, 0, ERR_DEVICE_NO_ANSWER,
 * filename, userId). The listener is called on the upload thread.
 */
public class IMDataSender {

	/** 主机没有应答 */
	public static final int ERR_DEVICE_NO_ANSWER = 0x70001001;

	/**
	 * The one shared instance, built lazily by the synchronized getInstance.
	 */
	private static IMDataSender instance;
	private IIMMessageSendListener listener;
	/**
	 * Starts at 0, so the first transfer id is 1.
	 */
	private int transId = 0;

	private IMDataSender() {
	}

	public static synchronized IMDataSender getInstance() {
		if (instance == null) {
			instance = new IMDataSender();
		}
		return instance;
	}

	public void setIMessageSendListener(IIMMessageSendListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the upload of filename to the host guid for the user userId; type is the message
	 * kind (3 = voice), n the number of files (always 1). Returns the transfer id that the
	 * callbacks carry.
	 */
	public int processUpload(final String filename, final int type, int n, final String userId,
			final String guid) {
		// The id is taken before the thread starts, so the caller and the callbacks hold the same
		// value.
		final int id;
		synchronized (this) {
			// Incremented under the lock, so two callers at the same time never get the same id.
			id = ++transId;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(id, filename, type, userId, guid);
			}
		}).start();
		return id;
	}

	private void upload(int id, String filename, int type, String userId, String guid) {
		// Stays -1 if an IOException happens before a response arrives, which sends the result to
		// onExceptionGenerated.
		int code = -1;
		HttpURLConnection conn = null;
		try {
			File file = new File(filename);
			// Each value is URL-encoded, and the name is only the last part of the path, e.g.
			// "/sdcard/a b.amr" gives "a+b.amr".
			String url = "http://" + Constant.IM_SERVER_ADDR + "/im/upload?user=" + encode(userId)
					+ "&dest=" + encode(guid) + "&type=" + type + "&name=" + encode(file.getName());
			log("upload " + id + ": " + url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 30 s for each read of the response.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Sends a Content-Length taken from the file size and streams the body instead of
			// buffering it. A missing file then fails at FileInputStream with
			// FileNotFoundException, which is an IOException.
			conn.setFixedLengthStreamingMode(file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at the end of the file, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// Both streams are closed even when a write fails, and the failure still reaches
				// the catch below.
				in.close();
				out.close();
			}
			// The status is read only after the whole body has been written and the output stream
			// has been closed.
			code = conn.getResponseCode();
		} catch (IOException e) {
			log("upload " + id + " failed: " + e);
		} finally {
			if (conn != null) {
				// The connection is released on success and on failure alike.
				conn.disconnect();
			}
		}
		log("upload " + id + " answer " + code);
		// A local copy, so the null check and the call use the same reference even if
		// setIMessageSendListener runs in between.
		IIMMessageSendListener l = listener;
		if (l == null) {
			return;
		}
		if (code == HttpURLConnection.HTTP_OK) {
			l.onFileSendFinish(id, type, filename, "", guid);
		} else {
			l.onExceptionGenerated(type, id, 0, ERR_DEVICE_NO_ANSWER, filename, userId);
		}
	}

	/**
	 * null is sent as an empty parameter. "UTF-8" is always supported, so the declared exception
	 * does not occur in practice.
	 */
	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private void log(String msg) {
		Log.i("IMDataSender", msg);
	}

	public interface IIMMessageSendListener {
		void onFileSendFinish(int transId, int cmd, String pathname, String extraInfo, String dest);

		void onExceptionGenerated(int type, int transId, int state, int transError, String pathname,
				String sourceId);
	}
}
