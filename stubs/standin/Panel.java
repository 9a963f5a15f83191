/*
 * Stand-in for the alarm panel ("host", a device): its data and the answers to the commands the
 * app sends, over the relay server (tsvClient.pkg.clientJNI) or the LAN (com.tsvclient.ipc.WifiIpc).
 * Written from the app's own builders and parsers (the JsonParser* classes and the screens'
 * inline parsing), which define every format; no answer is canned: each is computed from the
 * panel's data and from what the app sent, and writes change the data.
 *
 * Data file: the class-path resource standin/panel.json, or the file the system property
 * "standin.panel" names. Its "relay" object is the relay server's (see clientJNI); its "panel"
 * object is the data every host's panel starts with (one panel per host guid, each its own copy).
 *
 * Messages both ways are JSON text "[cmd,[payload...]]"; commands without payload send "".
 * A refusal is answered with result 0 and the text "error[cmd,[reason,type,number]]"
 * (reason 1 not found, 2 used by a rule (type 1) or scene (type 2) number, 3 door open in zone).
 * A command the panel cannot take is answered with a non-zero result.
 */
package standin;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import tsvClient.pkg.clientJNI;

/**
 * Keeps one mutable JSON state per host guid, which of() builds lazily from a cached parse of the
 * data text and reset() drops. handle() strips the payload, and answer() tries the SETTINGS table
 * first, then its switch, which reads or changes the lists through view, find, add, edit and
 * delete. Learning spans two calls: 156 or 157 sets pendingZone or pendingDevice until learn()
 * runs, 134 sets lastAdded until 162 arrives, and 220 sets pendingIrKey until irKeyLearned() runs.
 * Changes are pushed through clientJNI.standinNotify, and the hooks lock the panel just as handle
 * does.
 */
public class Panel {

	public static class Reply {
		public final int code;
		public final String text;

		Reply(int code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	// 传感器/设备在添加、修改报文里的字段顺序（14个），列表项取前11个（设备再加 mask、priv）
	static final String[] ITEM = {"name", "index", "room", "type", "sub", "timeout", "flag", "baud", "proto",
			"reserv", "node", "rx", "tx", "priv"};
	static final String[] RULE = {"name", "index", "ifType", "ifSensor", "ifData", "thenType", "thenDev",
			"thenNode", "thenCmd", "thenTimeout", "thenTimeoutCmd", "timerFlag", "timerHour", "timerMinute", "enable"};

	// 设置类命令：读命令、写命令、数据里的键
	static final Object[][] SETTINGS = {
			{106, 107, "config"},
			{114, 108, "phones"},
			{115, 109, "timers"},
			{117, 116, "noticeFlag"},
			{230, 231, "sia"},
			{232, 233, "cid"},
			{212, 213, "hotspot"},
			{206, 0, "netinfo"},
	};

	static final int TYPE_FINGER_LOCK = 15;
	static final int TYPE_IR_TRANSCODER = 145;
	static final int[] TYPES_IR_REMOTE = {133, 135};
	static final int[] TYPES_CURTAIN = {130, 131, 144};

	static String dataText;
	static final Map<String, Panel> panels = new HashMap<String, Panel>();

	final String guid;
	final JSONObject d;
	JSONObject pendingZone;		// 156 sent, waiting for the sensor to transmit
	boolean pendingDevice;		// 157 sent
	int lastAdded = -1;			// 134 added, waiting for 162
	JSONArray pendingIrKey;		// 220 sent: [index, keyId, keyCmd]

	Panel(String guid, JSONObject d) {
		this.guid = guid;
		this.d = d;
	}

	static void log(String str) {
		Log.i("standin.Panel", str);
	}

	// ---------------------------------------------------------------------------------------
	// data file, panels

	/**
	 * A fresh parse of the stand-in data file.
	 */
	public static synchronized JSONObject data() {
		try {
			if (dataText == null) {
				String file = System.getProperty("standin.panel");
				InputStream in = file != null ? new FileInputStream(file)
						: Panel.class.getResourceAsStream("/standin/panel.json");
				if (in == null) {
					throw new IllegalStateException("stand-in data standin/panel.json not on the class path");
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				in.close();
				dataText = out.toString("UTF-8");
			}
			return new JSONObject(dataText);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in data: " + e, e);
		}
	}

	/**
	 * Every panel back to the data file (the file is read again).
	 */
	public static synchronized void reset() {
		dataText = null;
		panels.clear();
	}

	public static synchronized Panel of(String guid) {
		Panel p = panels.get(guid);
		if (p == null) {
			p = new Panel(guid, data().optJSONObject("panel"));
			panels.put(guid, p);
		}
		return p;
	}

	/**
	 * The panel of the host whose "ip" is ip, else the first host's; null without hosts.
	 */
	public static synchronized Panel byIp(String ip) {
		JSONArray hosts = data().optJSONObject("relay").optJSONArray("hosts");
		if (hosts == null || hosts.length() == 0) {
			return null;
		}
		for (int i = 0; i < hosts.length(); i++) {
			JSONObject h = hosts.optJSONObject(i);
			if (h.optString("ip").equals(ip)) {
				return of(h.optString("guid"));
			}
		}
		return of(hosts.optJSONObject(0).optString("guid"));
	}

	// ---------------------------------------------------------------------------------------
	// hooks for the host (a test or the start program): things that happen at the panel

	/**
	 * Someone arms or disarms at the panel (1 away, 2 stay, 3 disarm).
	 */
	public static void setStatus(String guid, int status) {
		Panel p = of(guid);
		synchronized (p) {
			p.changeStatus(status);
		}
	}

	/**
	 * A zone's sensor reports an event (its type's event code, e.g. door 0 closed, 1 open):
	 * logged, and pushed as "[208,[...]]" (an alarm while armed, else a notice).
	 */
	public static void trigger(String guid, int zoneIndex, int event) {
		Panel p = of(guid);
		synchronized (p) {
			JSONObject z = p.find("zones", zoneIndex);
			if (z == null) {
				return;
			}
			int type = z.optInt("type");
			if (type == 1 && (event == 0 || event == 1)) {
				put(z, "open", event);
			}
			int status = p.d.optInt("status");
			int pushType = (status == 1 || status == 2) ? 3 : 4;
			String name = z.optString("name");
			p.addHistory(pushType, zoneIndex, type, event, name);
			p.push(new JSONArray().put(208).put(new JSONArray().put(pushType).put(zoneIndex).put(type).put(event)
					.put(name).put(p.guid).put(now()).put(0).put("")));
		}
	}

	/**
	 * A sensor or device of this type transmits while the panel learns (after 156 or 157): the
	 * sensor the app asked for (if its type matches) or a new device is added, and the result is
	 * pushed as "[170,[4,[index,name,ok]]]".
	 */
	public static void learn(String guid, int type, int subType) {
		Panel p = of(guid);
		synchronized (p) {
			JSONObject item = null;
			String listKey = null;
			if (p.pendingZone != null) {
				item = p.pendingZone;
				listKey = "zones";
			} else if (p.pendingDevice) {
				item = new JSONObject();
				put(item, "type", type);
				put(item, "sub", subType);
				put(item, "node", 1);
				listKey = "devices";
			}
			p.pendingZone = null;
			p.pendingDevice = false;
			if (item == null) {
				return;
			}
			if (item.optInt("type") != type) {
				p.push(learnResult(0, item.optString("name"), 0));
				return;
			}
			int index = p.newIndex(listKey);
			put(item, "index", index);
			p.list(listKey).put(item);
			p.push(learnResult(index, item.optString("name"), 1));
		}
	}

	/**
	 * The IR key the app asked to learn (220) was pressed at the transcoder: pushed as
	 * "[170,[7,[index,keyId,1]]]".
	 */
	public static void irKeyLearned(String guid) {
		Panel p = of(guid);
		synchronized (p) {
			JSONArray k = p.pendingIrKey;
			p.pendingIrKey = null;
			if (k == null) {
				return;
			}
			JSONObject dev = p.find("devices", k.optInt(0));
			if (dev == null) {
				return;
			}
			p.setIrKey(dev, k.optInt(1), k.optInt(2));
			p.push(new JSONArray().put(170).put(new JSONArray().put(7)
					.put(new JSONArray().put(k.optInt(0)).put(k.optInt(1)).put(1))));
		}
	}

	// ---------------------------------------------------------------------------------------
	// commands

	/**
	 * One command from the app; text is "" or "[cmd,[payload...]]".
	 */
	public synchronized Reply handle(int cmd, String text) {
		log(guid + " <- " + cmd + " " + text);
		Reply r;
		try {
			JSONArray p = (text == null || text.isEmpty()) ? new JSONArray() : new JSONArray(text).getJSONArray(1);
			r = answer(cmd, p);
		} catch (JSONException e) {
			log("bad command " + cmd + ": " + e);
			r = fail();
		}
		log(guid + " -> " + r.code + " " + r.text);
		return r;
	}

	Reply answer(int cmd, JSONArray p) throws JSONException {
		for (Object[] s : SETTINGS) {
			if (cmd == (Integer) s[0]) {
				return ok(cmd, d.getJSONArray((String) s[2]));
			}
			if (cmd == (Integer) s[1]) {
				d.put((String) s[2], p);
				return ok(cmd, p);
			}
		}
		switch (cmd) {
		case 100: {		// host status
			JSONObject info = d.getJSONObject("info");
			return ok(cmd, new JSONArray().put(d.getInt("status")).put(d.getJSONArray("phones").getString(1))
					.put(info.getString("product")).put(info.getString("mcu")).put(info.getString("wifi"))
					.put(info.getInt("rf")));
		}
		case 101:		// arm / disarm
		case 209: {		// force arm
			int s = p.getInt(0);
			if (s < 1 || s > 3) {
				return fail();
			}
			if (cmd == 101 && s != 3) {
				for (JSONObject z : view("zones", null)) {
					if (z.optInt("open") != 0) {
						return refuse(cmd, 3, 3, z.optInt("index"));
					}
				}
			}
			changeStatus(s);
			return ok(cmd, new JSONArray().put(s));
		}
		case 160: {		// CRC of the lists: sensors, devices, history, scenes, rules, fingerprint locks
			JSONArray c = new JSONArray();
			c.put(crc(entries(view("zones", NOT_LOCK), Panel::zoneEntry)));
			c.put(crc(entries(view("devices", null), Panel::deviceEntry)));
			c.put(crc(d.getJSONArray("history").toString()));
			c.put(crc(entries(view("scenes", null), Panel::sceneEntry)));
			c.put(crc(entries(view("rules", null), Panel::ruleEntry)));
			c.put(crc(entries(view("zones", LOCK), Panel::zoneEntry)));
			return ok(cmd, c);
		}

		// zones (sensors) and fingerprint locks
		case 102:
			return page(cmd, p, entries(view("zones", NOT_LOCK), Panel::zoneEntry));
		case 165:
			return page(cmd, p, entries(view("zones", LOCK), Panel::zoneEntry));
		case 156:		// add a sensor: the panel learns it (see learn)
			pendingZone = fromWire(ITEM, p.getJSONArray(0));
			pendingDevice = false;
			return ok(cmd, new JSONArray().put(0));
		case 157:		// learn a device
			pendingDevice = true;
			pendingZone = null;
			return ok(cmd, new JSONArray().put(0));
		case 163:		// stop learning
			pendingZone = null;
			pendingDevice = false;
			return ok(cmd, new JSONArray().put(0));
		case 103:
		case 166:
			return edit(cmd, "zones", fromWire(ITEM, p.getJSONArray(0)), ITEM);
		case 131:
			return delete(cmd, "zones", find("zones", p.getInt(0)), p.getInt(0));
		case 202:
			return deleteAll(cmd, "zones", NOT_LOCK);
		case 223:
			return deleteAll(cmd, "zones", LOCK);

		// devices and IR remotes (devices of type 133/135 whose room is their transcoder)
		case 138:
			return page(cmd, p, entries(view("devices", null), Panel::deviceEntry));
		case 134: {
			JSONObject dev = fromWire(ITEM, p);
			lastAdded = add("devices", dev);
			return ok(cmd, new JSONArray().put(lastAdded));
		}
		case 162: {		// the app tells whether the added device registered
			JSONObject dev = find("devices", lastAdded);
			if (dev == null) {
				return fail();
			}
			int index = lastAdded;
			lastAdded = -1;
			if (p.getInt(0) != 1) {
				remove("devices", dev);
				index = 0;
			}
			return ok(cmd, new JSONArray().put(index));
		}
		case 140:
			return edit(cmd, "devices", fromWire(ITEM, p), ITEM);
		case 136:
			return delete(cmd, "devices", find("devices", p.getInt(0)), p.getInt(0));
		case 203:
			return deleteAll(cmd, "devices", null);
		case 240: {		// [start, end, transcoder]
			final int room = p.getInt(2);
			return page(cmd, p, entries(view("devices", o -> isIrRemote(o) && o.optInt("room") == room),
					Panel::deviceEntry));
		}
		case 238: {		// [name, transcoder, type, sub, mask, priv]
			JSONObject parent = find("devices", p.getInt(1));
			if (parent == null || parent.optInt("type") != TYPE_IR_TRANSCODER) {
				return refuse(cmd, 1, 0, p.getInt(1));
			}
			JSONObject dev = new JSONObject();
			dev.put("name", p.getString(0)).put("room", p.getInt(1)).put("type", p.getInt(2)).put("sub", p.getInt(3))
					.put("mask", p.getInt(4)).put("priv", p.getString(5)).put("node", 1);
			return ok(cmd, new JSONArray().put(add("devices", dev)));
		}
		case 239: {		// one IR remote, or all remotes of a transcoder
			int index = p.getInt(0);
			JSONObject dev = find("devices", index);
			if (dev != null && dev.optInt("type") == TYPE_IR_TRANSCODER) {
				deleteAll(cmd, "devices", o -> isIrRemote(o) && o.optInt("room") == index);
				return ok(cmd, new JSONArray().put(index));
			}
			return delete(cmd, "devices", dev != null && isIrRemote(dev) ? dev : null, index);
		}
		case 137: {		// [index, sub, relay]
			JSONObject dev = find("devices", p.getInt(0));
			if (dev == null) {
				return refuse(cmd, 1, 0, p.getInt(0));
			}
			return ok(cmd, new JSONArray().put(p.getInt(0)).put(control(dev, p.getInt(2), p.getInt(1))));
		}
		case 224: {		// [index] -> [224, type, sub, [index, status]]
			JSONObject dev = find("devices", p.getInt(0));
			if (dev == null) {
				return refuse(cmd, 1, 0, p.getInt(0));
			}
			return new Reply(0, new JSONArray().put(cmd).put(dev.optInt("type")).put(dev.optInt("sub"))
					.put(new JSONArray().put(dev.optInt("index")).put(dev.optInt("status"))).toString());
		}
		case 220: {		// learn an IR key: [index, keyId, keyCmd] (see irKeyLearned)
			JSONObject dev = find("devices", p.getInt(0));
			if (dev == null || !isIrRemote(dev)) {
				return refuse(cmd, 1, 0, p.getInt(0));
			}
			pendingIrKey = p;
			return ok(cmd, new JSONArray().put(p.getInt(0)));
		}
		case 221: {		// clear an IR key: [index, keyId]
			JSONObject dev = find("devices", p.getInt(0));
			if (dev == null || !isIrRemote(dev)) {
				return refuse(cmd, 1, 0, p.getInt(0));
			}
			setIrKey(dev, p.getInt(1), -1);
			return ok(cmd, new JSONArray().put(p.getInt(0)));
		}
		case 222:
			pendingIrKey = null;
			return ok(cmd, new JSONArray().put(0));

		// scenes: [name, index, actionNum, [devId, nodeId, keyId, timeout, cmd]...]
		case 146:
			return page(cmd, p, entries(view("scenes", null), Panel::sceneEntry));
		case 143:
			return ok(cmd, new JSONArray().put(add("scenes", sceneFromWire(p))));
		case 148:
			return edit(cmd, "scenes", sceneFromWire(p), new String[] {"name", "actions"});
		case 144:
			return delete(cmd, "scenes", find("scenes", p.getInt(0)), p.getInt(0));
		case 204:
			return deleteAll(cmd, "scenes", null);
		case 145: {		// run: each action switches its device
			JSONObject scene = find("scenes", p.getInt(0));
			if (scene == null) {
				return refuse(cmd, 1, 0, p.getInt(0));
			}
			JSONArray actions = scene.getJSONArray("actions");
			for (int i = 0; i < actions.length(); i++) {
				JSONArray a = actions.getJSONArray(i);
				JSONObject dev = find("devices", a.getInt(0));
				if (dev != null) {
					control(dev, a.getInt(1) + 1, a.getInt(4));
				}
			}
			return ok(cmd, new JSONArray().put(p.getInt(0)));
		}

		// if-then rules
		case 152:
			return page(cmd, p, entries(view("rules", null), Panel::ruleEntry));
		case 150:
			return ok(cmd, new JSONArray().put(add("rules", fromWire(RULE, p))));
		case 154:
			return edit(cmd, "rules", fromWire(RULE, p), RULE);
		case 151:
			return delete(cmd, "rules", find("rules", p.getInt(0)), p.getInt(0));
		case 205:
			return deleteAll(cmd, "rules", null);
		case 164: {		// a timer for a time rule: the lowest one no rule uses
			for (int id = 1; id <= d.optInt("timerCount"); id++) {
				boolean used = false;
				for (JSONObject r : view("rules", null)) {
					used |= r.optInt("ifType") == 2 && r.optInt("ifSensor") == id;
				}
				if (!used) {
					return ok(cmd, new JSONArray().put(id));
				}
			}
			return new Reply(1, new JSONArray().put(cmd).put(new JSONArray().put(0xFFFF)).toString());
		}

		// history: [type, p1, p2, p3, name, time], newest first
		case 200: {
			JSONArray h = d.getJSONArray("history");
			List<JSONArray> list = new ArrayList<JSONArray>();
			for (int i = 0; i < h.length(); i++) {
				list.add(h.getJSONArray(i));
			}
			return page(cmd, p, list);
		}

		// fingerprint lock users: [lock, start, count] -> [[sum,start,count],[index,name]...]
		case 167: {
			JSONArray names = fpNames(p.getInt(0));
			List<JSONArray> list = new ArrayList<JSONArray>();
			for (int i = 0; i < names.length(); i++) {
				list.add(names.getJSONArray(i));
			}
			return page(cmd, new JSONArray().put(p.getInt(1)).put(p.getInt(1) + p.getInt(2) - 1), list);
		}
		case 168: {		// [lock, index, name]
			JSONArray names = fpNames(p.getInt(0));
			JSONArray person = null;
			for (int i = 0; i < names.length(); i++) {
				if (names.getJSONArray(i).getInt(0) == p.getInt(1)) {
					person = names.getJSONArray(i);
				}
			}
			if (person == null) {
				person = new JSONArray().put(p.getInt(1)).put("");
				names.put(person);
			}
			person.put(1, p.getString(2));
			return ok(cmd, new JSONArray().put(p.getInt(0)).put(p.getInt(1)));
		}

		// host settings that change one slot
		case 210:		// voice language
			d.getJSONArray("config").put(7, p.getInt(0));
			return ok(cmd, p);
		case 214:		// hotspot on/off
			d.getJSONArray("hotspot").put(0, p.getInt(0));
			return ok(cmd, p);

		// Wi-Fi of the panel (AP mode) and the mobile network test
		case 215:
			return ok(cmd, new JSONArray().put(d.getJSONArray("wifiList").length()));
		case 216: {		// [coding 1 = plain text, count, [ssid, signal]...]
			JSONArray list = d.getJSONArray("wifiList");
			JSONArray a = new JSONArray().put(1).put(list.length());
			for (int i = 0; i < list.length(); i++) {
				JSONObject w = list.getJSONObject(i);
				a.put(new JSONArray().put(w.getString("ssid")).put(w.getInt("signal")));
			}
			return ok(cmd, a);
		}
		case 207: {		// join a network: status in netinfo slot 9 (2 ok, 3 no such ssid, 4 wrong password)
			JSONArray net = d.getJSONArray("netinfo");
			int state = 3;
			JSONArray list = d.getJSONArray("wifiList");
			for (int i = 0; i < list.length(); i++) {
				JSONObject w = list.getJSONObject(i);
				if (w.getString("ssid").equals(p.getString(0))) {
					state = w.getString("password").equals(p.getString(1)) ? 2 : 4;
					if (state == 2) {
						net.put(7, w.getInt("signal"));
					}
				}
			}
			net.put(9, state);
			return ok(cmd, new JSONArray().put(state));
		}
		case 218:		// start the mobile network test
			return ok(cmd, new JSONArray().put(0));
		case 219: {		// its result: 1 when mobile data is on with an APN
			JSONArray hs = d.getJSONArray("hotspot");
			return ok(cmd, new JSONArray().put(hs.getInt(3) == 1 && !hs.getString(4).isEmpty() ? 1 : 0));
		}

		// firmware: this panel has no newer firmware, so the upgrade reports "already newest"
		case 226:
			push(new JSONArray().put(170).put(new JSONArray().put(8).put(new JSONArray().put(0).put(4).put(0))));
			return ok(cmd, new JSONArray().put(0));
		case 227:
			return ok(cmd, new JSONArray().put(0));

		case 122:		// log to a server
		case 217:		// record / play the voice message
			return ok(cmd, p);
		default:
			log("unknown command " + cmd);
			return fail();
		}
	}

	// ---------------------------------------------------------------------------------------
	// list helpers

	static final Predicate<JSONObject> LOCK = o -> o.optInt("type") == TYPE_FINGER_LOCK;
	static final Predicate<JSONObject> NOT_LOCK = o -> o.optInt("type") != TYPE_FINGER_LOCK;

	JSONArray list(String key) {
		JSONArray a = d.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			put(d, key, a);
		}
		return a;
	}

	List<JSONObject> view(String key, Predicate<JSONObject> filter) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (filter == null || filter.test(o)) {
				out.add(o);
			}
		}
		return out;
	}

	JSONObject find(String key, int index) {
		for (JSONObject o : view(key, null)) {
			if (o.optInt("index") == index) {
				return o;
			}
		}
		return null;
	}

	int newIndex(String key) {
		int index = 1;
		while (find(key, index) != null) {
			index++;
		}
		return index;
	}

	int add(String key, JSONObject o) {
		int index = newIndex(key);
		put(o, "index", index);
		list(key).put(o);
		return index;
	}

	void remove(String key, JSONObject o) {
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			if (a.opt(i) == o) {
				a.remove(i);
				return;
			}
		}
	}

	Reply edit(int cmd, String key, JSONObject sent, String[] fields) {
		JSONObject o = find(key, sent.optInt("index"));
		if (o == null) {
			return refuse(cmd, 1, 0, sent.optInt("index"));
		}
		for (String f : fields) {
			put(o, f, sent.opt(f));
		}
		return ok(cmd, new JSONArray().put(o.optInt("index")));
	}

	Reply delete(int cmd, String key, JSONObject o, int index) {
		if (o == null) {
			return refuse(cmd, 1, 0, index);
		}
		int[] user = usedBy(key, index);
		if (user != null) {
			return refuse(cmd, 2, user[0], user[1]);
		}
		remove(key, o);
		return ok(cmd, new JSONArray().put(index));
	}

	/**
	 * All items the filter takes (whether or not a rule or scene still uses them).
	 */
	Reply deleteAll(int cmd, String key, Predicate<JSONObject> filter) {
		List<JSONObject> items = view(key, filter);
		for (JSONObject o : items) {
			remove(key, o);
		}
		return ok(cmd, new JSONArray().put(items.size()));
	}

	/**
	 * {1, rule} or {2, scene} that uses the item, or null.
	 */
	int[] usedBy(String key, int index) {
		for (JSONObject r : view("rules", null)) {
			boolean uses = key.equals("zones") ? r.optInt("ifType") == 1 && r.optInt("ifSensor") == index
					: key.equals("devices") ? r.optInt("thenType") == 1 && r.optInt("thenDev") == index
					: key.equals("scenes") && r.optInt("thenType") == 2 && r.optInt("thenDev") == index;
			if (uses) {
				return new int[] {1, r.optInt("index")};
			}
		}
		if (key.equals("devices")) {
			for (JSONObject s : view("scenes", null)) {
				JSONArray actions = s.optJSONArray("actions");
				for (int i = 0; actions != null && i < actions.length(); i++) {
					if (actions.optJSONArray(i).optInt(0) == index) {
						return new int[] {2, s.optInt("index")};
					}
				}
			}
		}
		return null;
	}

	/**
	 * [cmd,[[sum,start,count], entry...]] for the 1-based positions start..end asked for.
	 */
	Reply page(int cmd, JSONArray p, List<JSONArray> entries) throws JSONException {
		int start = p.getInt(0);
		int end = Math.min(p.getInt(1), entries.size());
		JSONArray a = new JSONArray();
		JSONArray head = new JSONArray().put(entries.size()).put(start);
		a.put(head);
		int count = 0;
		for (int i = Math.max(start, 1); i <= end; i++) {
			a.put(entries.get(i - 1));
			count++;
		}
		head.put(count);
		return ok(cmd, a);
	}

	static List<JSONArray> entries(List<JSONObject> items, Function<JSONObject, JSONArray> entry) {
		List<JSONArray> out = new ArrayList<JSONArray>();
		for (JSONObject o : items) {
			out.add(entry.apply(o));
		}
		return out;
	}

	static String crc(List<JSONArray> entries) {
		return crc(entries.toString());
	}

	static String crc(String text) {
		CRC32 c = new CRC32();
		c.update(text.getBytes());
		return String.format("%08X", c.getValue());
	}

	// ---------------------------------------------------------------------------------------
	// items <-> wire

	static JSONObject fromWire(String[] fields, JSONArray a) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < fields.length && i < a.length(); i++) {
			put(o, fields[i], a.opt(i));
		}
		return o;
	}

	static JSONArray toWire(JSONObject o, String[] fields, int n) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < n; i++) {
			String f = fields[i];
			if (f.equals("name") || f.equals("priv")) {
				a.put(o.optString(f));
			} else {
				a.put(o.opt(f) == null ? Integer.valueOf(0) : o.opt(f));
			}
		}
		return a;
	}

	static JSONArray zoneEntry(JSONObject o) {
		return toWire(o, ITEM, 11);
	}

	static JSONArray deviceEntry(JSONObject o) {
		return toWire(o, ITEM, 11).put(o.optInt("mask")).put(o.optString("priv"));
	}

	static JSONArray ruleEntry(JSONObject o) {
		return toWire(o, RULE, RULE.length);
	}

	static JSONArray sceneEntry(JSONObject o) {
		JSONArray actions = o.optJSONArray("actions");
		JSONArray a = new JSONArray().put(o.optString("name")).put(o.optInt("index"))
				.put(actions == null ? 0 : actions.length());
		for (int i = 0; actions != null && i < actions.length(); i++) {
			a.put(actions.opt(i));
		}
		return a;
	}

	static JSONObject sceneFromWire(JSONArray p) throws JSONException {
		JSONArray actions = new JSONArray();
		for (int i = 0; i < p.getInt(2); i++) {
			actions.put(p.getJSONArray(3 + i));
		}
		JSONObject o = new JSONObject();
		o.put("name", p.getString(0)).put("index", p.getInt(1)).put("actions", actions);
		return o;
	}

	// ---------------------------------------------------------------------------------------

	void changeStatus(int s) {
		put(d, "status", s);
		addHistory(2, s == 1 ? 4 : s == 2 ? 5 : 3, 0, 0, "");
		push(new JSONArray().put(170).put(new JSONArray().put(1).put(new JSONArray().put(s))));
	}

	/**
	 * Switches relay line `relay` on (sub != 0) or off; a curtain takes sub as its state
	 * (0 closed, 1 open, 2 stopped). Pushes "[170,[2,[relay,sub,index,name,status]]]".
	 */
	int control(JSONObject dev, int relay, int sub) {
		int status = dev.optInt("status");
		if (isOneOf(dev.optInt("type"), TYPES_CURTAIN)) {
			status = sub;
		} else if (sub != 0) {
			status |= 1 << relay;
		} else {
			status &= ~(1 << relay);
		}
		put(dev, "status", status);
		push(new JSONArray().put(170).put(new JSONArray().put(2).put(new JSONArray().put(relay).put(sub)
				.put(dev.optInt("index")).put(dev.optString("name")).put(status))));
		return status;
	}

	/**
	 * Learns (keyCmd >= 0) or clears an IR key of a remote: mask bit keyId; the preset
	 * temperature keys 6..9 are also kept in priv, two hex digits of their command each.
	 */
	void setIrKey(JSONObject dev, int keyId, int keyCmd) {
		JSONObject keys = dev.optJSONObject("keys");
		if (keys == null) {
			keys = new JSONObject();
			put(dev, "keys", keys);
		}
		int mask = dev.optInt("mask");
		if (keyCmd >= 0) {
			mask |= 1 << keyId;
			put(keys, String.valueOf(keyId), keyCmd);
		} else {
			mask &= ~(1 << keyId);
			keys.remove(String.valueOf(keyId));
		}
		put(dev, "mask", mask);
		if (keyId >= 6 && keyId <= 9) {
			StringBuilder priv = new StringBuilder();
			for (int k = 6; k <= 9; k++) {
				if ((mask & (1 << k)) != 0 && keys.has(String.valueOf(k))) {
					priv.append(String.format("%02x", keys.optInt(String.valueOf(k))));
				}
			}
			put(dev, "priv", priv.toString());
		}
	}

	JSONArray fpNames(int lock) {
		JSONObject all = d.optJSONObject("fpNames");
		if (all == null) {
			all = new JSONObject();
			put(d, "fpNames", all);
		}
		JSONArray names = all.optJSONArray(String.valueOf(lock));
		if (names == null) {
			names = new JSONArray();
			put(all, String.valueOf(lock), names);
		}
		return names;
	}

	void addHistory(int type, int p1, int p2, int p3, String name) {
		JSONArray h = list("history");
		JSONArray e = new JSONArray().put(type).put(p1).put(p2).put(p3).put(name).put(now());
		JSONArray all = new JSONArray().put(e);
		for (int i = 0; i < h.length(); i++) {
			all.put(h.opt(i));
		}
		put(d, "history", all);
	}

	void push(JSONArray notify) {
		clientJNI.standinNotify(guid, notify.toString());
	}

	static JSONArray learnResult(int index, String name, int ok) {
		return new JSONArray().put(170).put(new JSONArray().put(4).put(new JSONArray().put(index).put(name).put(ok)));
	}

	static boolean isIrRemote(JSONObject o) {
		return isOneOf(o.optInt("type"), TYPES_IR_REMOTE);
	}

	static boolean isOneOf(int v, int[] values) {
		for (int x : values) {
			if (x == v) {
				return true;
			}
		}
		return false;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static Reply ok(int cmd, JSONArray payload) {
		return new Reply(0, new JSONArray().put(cmd).put(payload).toString());
	}

	static Reply refuse(int cmd, int reason, int type, int number) {
		return new Reply(0, "error" + new JSONArray().put(cmd)
				.put(new JSONArray().put(reason).put(type).put(number)).toString());
	}

	static Reply fail() {
		return new Reply(1, "fail");
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
