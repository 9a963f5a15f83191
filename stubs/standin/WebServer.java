/*
 * Stand-in for the app's web server (the HTTP side of the relay server, Constant.SERVER_ADDR, and
 * the IM server, Constant.IM_SERVER_ADDR), on 127.0.0.1 with a port the system picks. Whoever
 * plays the host (the start program, a test) starts it and points both addresses at
 * "127.0.0.1:" + getPort() (MyAppContext.syncRelayServer for the relay server). It serves:
 *
 * GET /getinfor.php?json=["<type>",start,num]  (ShowCommunityInfoActivity)
 *     the community notices of the data file standin/community.json, paged as asked:
 *     ["<type>",[[total,start,count],[content,time,validDay],...]]
 * GET /upgrade/<name>  (upgradeActivity, extra "upgradeFileUrl")
 *     a file of UPGRADE_SIZE bytes made from its name (upgradeFile(name)), with Content-Length
 * POST /im/upload?user=<userId>&dest=<guid>&type=<type>&name=<file name>, body the file's bytes
 *     (IMDataSender): 200 and the file kept (getUploads(dest)) when the host dest is online
 *     in the relay stand-in (clientJNI.standinIsOnline), else 404; the host then answers 211
 *     (code 0, its receipt) through the relay stand-in (clientJNI.standinAnswer).
 *
 * Plain sockets rather than com.sun.net.httpserver: the app puts its JSON in the URL unencoded
 * (quotes, brackets), which HttpServer refuses with 400 before any handler runs. One request per
 * connection, answered with "Connection: close".
 */
package standin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Accepts connections on one daemon thread and serves each on a daemon thread of its own, so
 * requests run in parallel, and only the upload list is guarded by the instance's lock. serve
 * reads the head byte by byte up to the first blank line, then exactly Content-Length body bytes,
 * splits path from query and picks the answer by method and path. getPort works only between start
 * and stop, since server is null outside them. The upgrade bytes come from a Random seeded with
 * the name's hashCode, so the same name always gives the same bytes.
 */
public class WebServer {

	public static final int UPGRADE_SIZE = 48 * 1024;

	/** one file received by /im/upload */
	public static class Upload {
		public final String user;
		public final String dest;
		public final int type;
		public final String name;
		public final byte[] bytes;

		Upload(String user, String dest, int type, String name, byte[] bytes) {
			this.user = user;
			this.dest = dest;
			this.type = type;
			this.name = name;
			this.bytes = bytes;
		}
	}

	private ServerSocket server;
	private final Map<String, List<Upload>> uploads = new HashMap<String, List<Upload>>();

	private static void log(String str) {
		Log.i("WebServer", str);
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket s = server;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				accept(s);
			}
		}, "WebServer");
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + getPort());
	}

	public synchronized void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			log("stop: " + e);
		}
		server = null;
	}

	public synchronized int getPort() {
		return server.getLocalPort();
	}

	/** the files received for the host dest, oldest first */
	public synchronized List<Upload> getUploads(String dest) {
		List<Upload> list = uploads.get(dest);
		return list == null ? new ArrayList<Upload>() : new ArrayList<Upload>(list);
	}

	/** the bytes /upgrade/<name> serves: UPGRADE_SIZE bytes, the same for the same name */
	public static byte[] upgradeFile(String name) {
		byte[] bytes = new byte[UPGRADE_SIZE];
		new Random(name.hashCode()).nextBytes(bytes);
		return bytes;
	}

	private void accept(ServerSocket s) {
		while (true) {
			final Socket socket;
			try {
				socket = s.accept();
			} catch (IOException e) {
				return; // stopped
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(socket);
				}
			}, "WebServer-request");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String head = readHead(in);
			String[] lines = head.split("\r\n");
			// the target may hold anything but a space: split at the first and the last space
			String requestLine = lines[0];
			String method = requestLine.substring(0, requestLine.indexOf(' '));
			String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
			int length = 0;
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(lines[i].substring(colon + 1).trim());
				}
			}
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			log(method + " " + target + (length > 0 ? " (" + length + " bytes)" : ""));

			String path = target;
			Map<String, String> query = new HashMap<String, String>();
			int q = target.indexOf('?');
			if (q >= 0) {
				path = target.substring(0, q);
				for (String pair : target.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}

			if (method.equals("GET") && path.equals("/getinfor.php") && query.containsKey("json")) {
				String answer = communityInfo(query.get("json"));
				answer(socket, answer == null ? 400 : 200, answer == null ? new byte[0] : answer.getBytes("UTF-8"),
						"application/json; charset=utf-8");
			} else if (method.equals("GET") && path.startsWith("/upgrade/") && path.length() > "/upgrade/".length()) {
				String name = URLDecoder.decode(path.substring("/upgrade/".length()), "UTF-8");
				answer(socket, 200, upgradeFile(name), "application/octet-stream");
			} else if (method.equals("POST") && path.equals("/im/upload")) {
				answer(socket, upload(query, body) ? 200 : 404, new byte[0], "text/plain");
			} else {
				answer(socket, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			log("request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log("close: " + e);
			}
		}
	}

	/** request line and headers, up to the empty line */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int c = in.read();
			if (c < 0) {
				throw new IOException("connection closed in the request head");
			}
			head.write(c);
			matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
		}
		return head.toString("ISO-8859-1");
	}

	private static void answer(Socket socket, int code, byte[] body, String type) throws IOException {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	/**
	 * ["<type>",start,num] -> ["<type>",[[total,start,count],[content,time,validDay],...]], or null
	 * when the request is not that.
	 */
	private static String communityInfo(String json) {
		try {
			JSONArray ask = new JSONArray(json);
			String type = ask.getString(0);
			int start = Math.max(0, ask.getInt(1));
			int num = Math.max(0, ask.getInt(2));
			JSONArray info = new JSONObject(readResource("standin/community.json")).getJSONArray("info");
			int total = info.length();
			int count = Math.max(0, Math.min(num, total - start));

			JSONArray page = new JSONArray();
			page.put(new JSONArray().put(total).put(start).put(count));
			for (int i = start; i < start + count; i++) {
				JSONObject item = info.getJSONObject(i);
				page.put(new JSONArray().put(item.getString("content")).put(item.getString("time"))
						.put(item.getInt("validDay")));
			}
			return new JSONArray().put(type).put(page).toString();
		} catch (Exception e) {
			log("getinfor.php: " + e);
			return null;
		}
	}

	private synchronized boolean upload(Map<String, String> query, byte[] body) {
		String dest = query.get("dest");
		if (dest == null || !tsvClient.pkg.clientJNI.standinIsOnline(dest)) {
			log("upload for " + dest + ": host unknown or offline");
			return false;
		}
		List<Upload> list = uploads.get(dest);
		if (list == null) {
			list = new ArrayList<Upload>();
			uploads.put(dest, list);
		}
		String type = query.get("type");
		list.add(new Upload(query.get("user"), dest, type == null ? 0 : Integer.parseInt(type), query.get("name"), body));
		tsvClient.pkg.clientJNI.standinAnswer(dest, 211, 0);
		return true;
	}

	private static String readResource(String name) throws IOException {
		InputStream in = WebServer.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException(name + " not on the class path");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
