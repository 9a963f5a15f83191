/*
 * Stand-in for the panel maker's native client library (libclient-jni and its Java wrapper
 * tsvClient.pkg.clientJNI) together with the relay server it talks to. Plain Java, in memory:
 * accounts, hosts bound to users, the host list, family members, and the relay of commands to
 * the stand-in panel (standin.Panel). Written from the app's call sites only; it holds just the
 * members the app calls, plus a few static "standin" hooks with which a test or a start program
 * plays the library's part (a host going on/offline, a device notify, a reset).
 *
 * Data: the "relay" object of the stand-in data file (see standin.Panel.data()):
 *   "relay": {"users": [{"user", "password", "email"}],
 *             "hosts": [{"guid", "name", "online", "ip", "users": [{"user", "admin", "relation"}]}]}
 *
 * Return codes the screens handle: 0 ok; 57352 (0xE008) wrong user or password; 57600 (0xE100)
 * account exists; 57621 (0xE115) unknown user id; 0xE110 host already bound; 0xE111 unknown host
 * id; 0xE112 host not bound to that user. Anything else (here -1) the screens show as a failure.
 * Answers and events come back on one worker thread of the library, as the native one does.
 */
package tsvClient.pkg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.Panel;

/**
 * Keeps the relay state in static JSON arrays, loaded once from Panel.data() and changed in place
 * under the class lock by the account and host calls. Calls that need a session read hosts and
 * users without loading them, relying on TSV_C_Login having done so. Every listener callback goes
 * through one single-thread executor, so callbacks run in the order posted and never on the
 * caller's thread. standinAwaitIdle waits for them by queuing a latch behind them. standinReset
 * replaces that executor, so callbacks still queued are dropped.
 */
public class clientJNI {

	public static final int OK = 0;
	public static final int FAIL = -1;
	public static final int ERR_WRONG_PASSWORD = 57352;	// 0xE008
	public static final int ERR_USER_EXISTS = 57600;	// 0xE100
	public static final int ERR_UNKNOWN_USER = 57621;	// 0xE115
	public static final int ERR_ALREADY_BOUND = 0xE110;
	public static final int ERR_UNKNOWN_HOST = 0xE111;
	public static final int ERR_NOT_BOUND = 0xE112;

	public interface ILoginStateListener {
		void onLoginSate(long lLoginID, boolean bOnline);
	}

	public interface IDeviceListListener {
		void onDeviceListGeted(String strXml);
	}

	public interface IDispatchTextAnswerListener {
		void onDispatchTextAnswer(int errCode, String guid, String answer, short cmdId, short cmdIndex);
	}

	public interface IUserListListener {
		void onUsrListListener(String xmlResult);
	}

	public interface IDeviceOnOffLineListener {
		void onDeviceOnOffLine(String deviceID, boolean isOnline);
	}

	public interface IAnotherLoginListener {
		void onAnotherLogin();
	}

	public interface IDeviceNotifyListener {
		void onDeviceNotify(String guid, String notify);
	}

	// 监听器按应用注册的样子保存（重复注册就收到两次）
	static final List<ILoginStateListener> loginListeners = new CopyOnWriteArrayList<ILoginStateListener>();
	static final List<IDeviceListListener> deviceListListeners = new CopyOnWriteArrayList<IDeviceListListener>();
	static final List<IDispatchTextAnswerListener> answerListeners = new CopyOnWriteArrayList<IDispatchTextAnswerListener>();
	static final List<IUserListListener> userListListeners = new CopyOnWriteArrayList<IUserListListener>();
	static final List<IDeviceOnOffLineListener> onOffLineListeners = new CopyOnWriteArrayList<IDeviceOnOffLineListener>();
	static final List<IDeviceNotifyListener> notifyListeners = new CopyOnWriteArrayList<IDeviceNotifyListener>();
	static IAnotherLoginListener anotherLoginListener;

	// relay server state
	static JSONArray users;
	static JSONArray hosts;
	static final Map<Long, String> sessions = new HashMap<Long, String>();
	static final Map<String, String> resetCodes = new HashMap<String, String>();
	static long nextId = 1000;
	static String bindReturnStr;
	static ExecutorService worker = newWorker();

	static void log(String str) {
		Log.i("clientJNI", str);
	}

	static ExecutorService newWorker() {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "clientJNI-worker");
			t.setDaemon(true);
			return t;
		});
	}

	static synchronized void load() {
		if (users != null) {
			return;
		}
		try {
			JSONObject relay = Panel.data().getJSONObject("relay");
			users = relay.getJSONArray("users");
			hosts = relay.getJSONArray("hosts");
		} catch (JSONException e) {
			throw new IllegalStateException("stand-in data: " + e);
		}
	}

	static void post(Runnable r) {
		worker.execute(r);
	}

	// ---------------------------------------------------------------------------------------
	// hooks for the host (a test or the start program)

	/**
	 * Back to the data file: accounts, hosts and panels reloaded, sessions, reset codes and
	 * listeners dropped, pending callbacks discarded.
	 */
	public static synchronized void standinReset() {
		worker.shutdownNow();
		worker = newWorker();
		users = null;
		hosts = null;
		sessions.clear();
		resetCodes.clear();
		bindReturnStr = null;
		loginListeners.clear();
		deviceListListeners.clear();
		answerListeners.clear();
		userListListeners.clear();
		onOffLineListeners.clear();
		notifyListeners.clear();
		anotherLoginListener = null;
		Panel.reset();
	}

	/**
	 * A host connects to or leaves the relay server; IDeviceOnOffLineListener hears of it.
	 */
	public static synchronized void standinSetOnline(final String guid, final boolean online) {
		load();
		JSONObject host = findHost(guid);
		if (host == null) {
			return;
		}
		putQuietly(host, "online", online);
		post(() -> {
			for (IDeviceOnOffLineListener l : onOffLineListeners) {
				l.onDeviceOnOffLine(guid, online);
			}
		});
	}

	/**
	 * Whether the host is known to the relay server and online (the IM server asks this).
	 */
	public static synchronized boolean standinIsOnline(String guid) {
		load();
		JSONObject host = findHost(guid);
		return host != null && host.optBoolean("online");
	}

	/**
	 * A device notify from a panel (e.g. "[208,[...]]" or "[170,[1,[status]]]") to every
	 * IDeviceNotifyListener. The stand-in panel pushes its own notifies through here too.
	 */
	public static void standinNotify(final String guid, final String notify) {
		post(() -> {
			for (IDeviceNotifyListener l : notifyListeners) {
				l.onDeviceNotify(guid, notify);
			}
		});
	}

	/**
	 * An answer the host sends by itself, e.g. its receipt (cmd 211, code 0) of a voice message the
	 * IM server holds for it, to every IDispatchTextAnswerListener.
	 */
	public static void standinAnswer(final String guid, final int cmdId, final int code) {
		post(() -> {
			for (IDispatchTextAnswerListener l : answerListeners) {
				l.onDispatchTextAnswer(code, guid, "", (short) cmdId, (short) 0);
			}
		});
	}

	/**
	 * The user logs in on another phone: the relay server ends this client's sessions of that
	 * user and tells IAnotherLoginListener.
	 */
	public static synchronized void standinAnotherLogin(String user) {
		sessions.values().removeIf(user::equals);
		post(() -> {
			if (anotherLoginListener != null) {
				anotherLoginListener.onAnotherLogin();
			}
		});
	}

	/**
	 * The 6-digit code the relay server sent to the user by SMS after
	 * TSV_C_ResetUserPasswordRequire, or null.
	 */
	public static synchronized String standinResetCode(String user) {
		return resetCodes.get(user);
	}

	/**
	 * The push token the relay server holds for the user (TSV_C_ReportToken), or null.
	 */
	public static synchronized String standinToken(String user) {
		load();
		JSONObject u = findUser(user);
		return u == null || !u.has("token") ? null : u.optString("token");
	}

	/**
	 * Waits until every callback posted so far has run (at most timeoutMs).
	 */
	public static void standinAwaitIdle(long timeoutMs) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		post(done::countDown);
		done.await(timeoutMs, TimeUnit.MILLISECONDS);
	}

	// ---------------------------------------------------------------------------------------
	// library set-up

	public clientJNI() {
	}

	public void JNI_SetEnv() {
	}

	public static int TSV_C_Initialize(int flag) {
		load();
		return OK;
	}

	public static int TSV_C_Uninitialize() {
		return OK;
	}

	public static void addLoginListener(ILoginStateListener l) {
		loginListeners.add(l);
	}

	public static void removeLoginListener(ILoginStateListener l) {
		loginListeners.remove(l);
	}

	public static void addDeviceListListener(IDeviceListListener l) {
		deviceListListeners.add(l);
	}

	public static void removeDeviceListListener(IDeviceListListener l) {
		deviceListListeners.remove(l);
	}

	public static void addDispatchTextAnswerListener(IDispatchTextAnswerListener l) {
		answerListeners.add(l);
	}

	public static void removeDispatchTextAnswerListener(IDispatchTextAnswerListener l) {
		answerListeners.remove(l);
	}

	public static void addUserListListener(IUserListListener l) {
		userListListeners.add(l);
	}

	public static void addDeviceOnOffLineListener(IDeviceOnOffLineListener l) {
		onOffLineListeners.add(l);
	}

	public static void addDeviceNotifyListener(IDeviceNotifyListener l) {
		notifyListeners.add(l);
	}

	public static void setIAnotherLoginListener(IAnotherLoginListener l) {
		anotherLoginListener = l;
	}

	// ---------------------------------------------------------------------------------------
	// accounts

	public static synchronized int TSV_C_ApplyNewUser(String server, int port, String user, String password,
			String email, long[] outToken, int timeoutMs) {
		load();
		outToken[0] = 0;
		if (findUser(user) != null) {
			return ERR_USER_EXISTS;
		}
		JSONObject u = new JSONObject();
		putQuietly(u, "user", user);
		putQuietly(u, "password", password);
		putQuietly(u, "email", email);
		users.put(u);
		// 注册返回的令牌不是登录会话，注销它不影响任何会话
		outToken[0] = ++nextId;
		log("new user " + user);
		return OK;
	}

	/**
	 * 0 with the session id in outLoginId[0]; 57352 for a wrong user or password. The first
	 * session after none was open connects the library to the relay server, which
	 * ILoginStateListener hears as onLoginSate(id, true); further logins do not change that state.
	 */
	public static synchronized int TSV_C_Login(String server, int port, String user, String password,
			long[] outLoginId, int timeoutMs, long[] outLoginType) {
		load();
		JSONObject u = findUser(user);
		if (u == null || !u.optString("password").equals(password)) {
			return ERR_WRONG_PASSWORD;
		}
		final long id = ++nextId;
		boolean connected = !sessions.isEmpty();
		sessions.put(id, user);
		outLoginId[0] = id;
		outLoginType[0] = 0;
		log("login " + user + " id=" + id);
		if (!connected) {
			post(() -> {
				for (ILoginStateListener l : loginListeners) {
					l.onLoginSate(id, true);
				}
			});
		}
		return OK;
	}

	public static synchronized int TSV_C_LogOut(long loginId) {
		sessions.remove(loginId);
		return OK;
	}

	/**
	 * 1 while the session is open, 0 otherwise.
	 */
	public static synchronized int TSV_C_LoginIsValid(long loginId) {
		return sessions.containsKey(loginId) ? 1 : 0;
	}

	/**
	 * Sends a 6-digit code to the user (kept here; see standinResetCode).
	 */
	public static synchronized int TSV_C_ResetUserPasswordRequire(String server, int port, String user, int timeoutMs) {
		load();
		if (findUser(user) == null) {
			return ERR_UNKNOWN_USER;
		}
		resetCodes.put(user, String.valueOf(100000 + new Random().nextInt(900000)));
		return OK;
	}

	public static synchronized int TSV_C_ResetUserPassword(String server, int port, String user, String newPassword,
			int code, int timeoutMs) {
		load();
		JSONObject u = findUser(user);
		if (u == null) {
			return ERR_UNKNOWN_USER;
		}
		String sent = resetCodes.get(user);
		if (sent == null || Integer.parseInt(sent) != code) {
			return FAIL;
		}
		resetCodes.remove(user);
		putQuietly(u, "password", newPassword);
		return OK;
	}

	/**
	 * The relay server keeps the push token with the session's user (see standinToken).
	 */
	public static synchronized int TSV_C_ReportToken(long loginId, int phoneType, int language, int flag,
			String token, int reserved) {
		String user = sessions.get(loginId);
		if (user == null) {
			return FAIL;
		}
		putQuietly(findUser(user), "token", token);
		return OK;
	}

	// ---------------------------------------------------------------------------------------
	// hosts

	/**
	 * The hosts bound to the session's user, as host-list XML, through onDeviceListGeted. The
	 * same text is written to filePath.
	 */
	public static synchronized int TSV_C_Request_DeviceList(long loginId, int flag, final String filePath) {
		final String user = sessions.get(loginId);
		if (user == null) {
			return FAIL;
		}
		StringBuilder xml = new StringBuilder("<DeviceList>");
		for (int i = 0; i < hosts.length(); i++) {
			JSONObject host = hosts.optJSONObject(i);
			if (findMember(host, user) != null) {
				xml.append(hostXml(host));
			}
		}
		xml.append("</DeviceList>");
		final String text = xml.toString();
		post(() -> {
			if (filePath != null) {
				try (FileOutputStream out = new FileOutputStream(filePath)) {
					out.write(text.getBytes("UTF-8"));
				} catch (Exception e) {
					log("devicelist not written: " + e);
				}
			}
			for (IDeviceListListener l : deviceListListeners) {
				l.onDeviceListGeted(text);
			}
		});
		return OK;
	}

	public static synchronized int TSV_C_SubscribeAFrame(long loginId, String guid, boolean subscribe) {
		return sessions.containsKey(loginId) ? OK : FAIL;
	}

	/**
	 * The members of one host, as family-list XML, through onUsrListListener.
	 */
	public static synchronized int TSV_C_GetGroupUserList(long loginId, final String guid) {
		if (!sessions.containsKey(loginId)) {
			return FAIL;
		}
		JSONObject host = findHost(guid);
		StringBuilder xml = new StringBuilder("<UserList>");
		JSONArray members = host == null ? new JSONArray() : host.optJSONArray("users");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject m = members.optJSONObject(i);
			xml.append("<User><GroupName>").append(esc(guid)).append("</GroupName>")
					.append("<UserName>").append(esc(m.optString("user"))).append("</UserName>")
					.append("<Cellphone>").append(esc(m.optString("user"))).append("</Cellphone>")
					.append("<IsAdmin>").append(m.optInt("admin") != 0 ? "1" : "0").append("</IsAdmin>")
					.append("<Relation>").append(esc(m.optString("relation"))).append("</Relation></User>");
		}
		xml.append("</UserList>");
		final String text = xml.toString();
		post(() -> {
			for (IUserListListener l : userListListeners) {
				l.onUsrListListener(text);
			}
		});
		return OK;
	}

	/**
	 * flag 1: the user binds the host to himself (scanned id); the first one becomes its admin,
	 * later ones get 0xE110 with the admin's user id as return string. flag 0: the host's admin
	 * (the session user) authorises another account as a member. After 0 the return string is the
	 * host's XML.
	 */
	public static synchronized int TSV_C_BindDeviceToUser(long loginId, String guid, String user, int flag,
			int timeoutMs) {
		bindReturnStr = null;
		String me = sessions.get(loginId);
		if (me == null) {
			return FAIL;
		}
		JSONObject host = findHost(guid);
		if (host == null) {
			return ERR_UNKNOWN_HOST;
		}
		JSONArray members = host.optJSONArray("users");
		if (members == null) {
			members = new JSONArray();
			putQuietly(host, "users", members);
		}
		JSONObject admin = findAdmin(host);
		if (flag == 1) {
			if (admin != null) {
				bindReturnStr = admin.optString("user");
				return ERR_ALREADY_BOUND;
			}
		} else {
			if (admin == null || !admin.optString("user").equals(me)) {
				return FAIL;
			}
			if (findUser(user) == null) {
				return ERR_UNKNOWN_USER;
			}
			if (findMember(host, user) != null) {
				return ERR_ALREADY_BOUND;
			}
		}
		JSONObject m = new JSONObject();
		putQuietly(m, "user", user);
		putQuietly(m, "admin", flag == 1 ? 1 : 0);
		putQuietly(m, "relation", "");
		members.put(m);
		bindReturnStr = hostXml(host);
		log("bound " + guid + " to " + user);
		return OK;
	}

	public static synchronized String TSV_C_GetBindReturnStr() {
		return bindReturnStr;
	}

	/**
	 * flag 0 removes one member (himself, or any member when the session user is the admin);
	 * flag 1 is the admin releasing the host: every member is removed. 0xE112 when the user is
	 * not bound to the host.
	 */
	public static synchronized int TSV_C_UnBindDeviceFromUser(long loginId, String guid, String user, int flag,
			int timeoutMs) {
		String me = sessions.get(loginId);
		if (me == null) {
			return FAIL;
		}
		JSONObject host = findHost(guid);
		if (host == null || findMember(host, user) == null) {
			return ERR_NOT_BOUND;
		}
		JSONObject admin = findAdmin(host);
		boolean meIsAdmin = admin != null && admin.optString("user").equals(me);
		if (!me.equals(user) && !meIsAdmin) {
			return FAIL;
		}
		JSONArray members = host.optJSONArray("users");
		JSONArray rest = new JSONArray();
		if (!(flag == 1 && meIsAdmin)) {
			for (int i = 0; i < members.length(); i++) {
				JSONObject m = members.optJSONObject(i);
				if (!m.optString("user").equals(user)) {
					rest.put(m);
				}
			}
		}
		putQuietly(host, "users", rest);
		return OK;
	}

	/**
	 * item 1: the host's name; item 2: the session user's relation in the host's family.
	 */
	public static synchronized int TSV_C_ModifyDevItem(long loginId, String guid, int item, String value,
			int timeoutMs) {
		String me = sessions.get(loginId);
		if (me == null) {
			return FAIL;
		}
		JSONObject host = findHost(guid);
		JSONObject member = host == null ? null : findMember(host, me);
		if (member == null) {
			return ERR_NOT_BOUND;
		}
		switch (item) {
		case 1:
			putQuietly(host, "name", value);
			return OK;
		case 2:
			putQuietly(member, "relation", value);
			return OK;
		default:
			return FAIL;
		}
	}

	/**
	 * Hands the command to the host's panel; 0 when it is on its way. The answer comes later to
	 * every IDispatchTextAnswerListener: onDispatchTextAnswer(code, guid, answer, cmdId,
	 * cmdIndex), code 0 when the panel took the command. Non-zero return: no session, unknown
	 * host, host not bound to the user, or host offline.
	 */
	public static synchronized int TSV_C_DispatchText(long loginId, final String guid, final int cmdId,
			final int cmdIndex, int timeout, final String text) {
		String me = sessions.get(loginId);
		JSONObject host = findHost(guid);
		if (me == null || host == null || findMember(host, me) == null || !host.optBoolean("online")) {
			log("DispatchText refused: " + guid + " cmd " + cmdId);
			return FAIL;
		}
		final Runnable answer = () -> {
			Panel.Reply reply = Panel.of(guid).handle(cmdId, text);
			for (IDispatchTextAnswerListener l : answerListeners) {
				l.onDispatchTextAnswer(reply.code, guid, reply.text, (short) cmdId, (short) cmdIndex);
			}
		};
		// The round trip through the relay server takes time: a command sent from the main thread
		// is answered at the earliest once that thread is back in its loop (a screen that sends in
		// onCreate listens from onResume of the same launch).
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(() -> post(answer));
		} else {
			post(answer);
		}
		return OK;
	}

	// ---------------------------------------------------------------------------------------

	static JSONObject findUser(String user) {
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (u.optString("user").equals(user)) {
				return u;
			}
		}
		return null;
	}

	static JSONObject findHost(String guid) {
		if (hosts == null) {
			return null;
		}
		for (int i = 0; i < hosts.length(); i++) {
			JSONObject h = hosts.optJSONObject(i);
			if (h.optString("guid").equals(guid)) {
				return h;
			}
		}
		return null;
	}

	static JSONObject findMember(JSONObject host, String user) {
		JSONArray members = host.optJSONArray("users");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject m = members.optJSONObject(i);
			if (m.optString("user").equals(user)) {
				return m;
			}
		}
		return null;
	}

	static JSONObject findAdmin(JSONObject host) {
		JSONArray members = host.optJSONArray("users");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject m = members.optJSONObject(i);
			if (m.optInt("admin") != 0) {
				return m;
			}
		}
		return null;
	}

	static String hostXml(JSONObject host) {
		return "<Device><GUID>" + esc(host.optString("guid")) + "</GUID><DeviceName>" + esc(host.optString("name"))
				+ "</DeviceName><Online>" + (host.optBoolean("online") ? "1" : "0") + "</Online></Device>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	static void putQuietly(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
