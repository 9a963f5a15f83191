/*
 * Robolectric tests that drive the device screens with taps, long presses and dialog clicks
 * through Host, then check the same data in three places: the rows a ListView shows, the names in
 * the app's SQL cache and the entries the Panel for HOME holds. Commands the app sends are read
 * back from the "standin.Panel" log tag, so a test can clear ShadowLog before an action and assert
 * exactly what went out. Tests that need a different panel call panelData before logging in.
 * tearDown clears that panel file and the app's statics, so every test starts from the same panel
 * and app state.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.back;
import static com.melnevik.smart.Host.background;
import static com.melnevik.smart.Host.click;
import static com.melnevik.smart.Host.longPress;
import static com.melnevik.smart.Host.main;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.notice;
import static com.melnevik.smart.Host.open;
import static com.melnevik.smart.Host.panel;
import static com.melnevik.smart.Host.panelData;
import static com.melnevik.smart.Host.settle;
import static com.melnevik.smart.Host.started;
import static com.melnevik.smart.Host.str;
import static com.melnevik.smart.Host.tap;
import static com.melnevik.smart.Host.tapRow;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.activitys.ControllerAirconditionActivity;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditDeviceActivity;
import com.melnevik.smart.activitys.FitDeviceTypeActivity;
import com.melnevik.smart.activitys.FitDeviceTypeBidirectionalActivity;
import com.melnevik.smart.activitys.IfthenActivity;
import com.melnevik.smart.activitys.InfraredTranscoderActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SceneListActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.remotes.TvRemoteActivity;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.RemoteWheel;
import com.melnevik.smarthome1.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Panel;

/** Devices, IR remotes, the air-conditioner and TV remotes. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Guid of the host the login selects. sent() uses it to pick log lines addressed to that
	 * panel, and cached() uses it to read its devices.
	 */
	static final String HOME = "HOST0001";
	/**
	 * Kept so a test can reopen the device list from the main screen after backing out of it.
	 */
	private MainActivity main;

	/**
	 * Clearing the property lets the next test's panels start from the default data instead of a
	 * file an earlier test wrote; Host.reset then drops screens and the app's statics.
	 */
	@After
	public void tearDown() {
		System.clearProperty("standin.panel");
		Host.reset();
	}

	/** alice logs in; the main screen's automation tab opens the device list. */
	private DeviceListActivity devices() {
		main = main();
		// tap settles before returning, so next() finds the started DeviceListActivity; Host.open
		// then runs it until its first sync has its answers.
		tap(main.findViewById(R.id.imv_automation));
		return next(DeviceListActivity.class);
	}

	// ---- what the user sees, what the panel holds

	/** The names of the rows shown. */
	private static String rows(ListView lv) {
		// Reads the ListView's child views, which are the rows laid out, not the adapter's items.
		// Children without tv_device_name are skipped. An empty list gives "", and four rows give
		// "Lamp,Kitchen switch,IR box,Living AC".
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView name = lv.getChildAt(i).findViewById(R.id.tv_device_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return String.join(",", names);
	}

	/** The devices in the app's cache. */
	private static String cached() {
		List<String> names = new ArrayList<>();
		// Reads what the app stored for the logged-in user and HOME, independent of any screen, so
		// a row can be checked as both shown and persisted.
		for (DeviceSensor d : new SqlPeripheral(Host.app(), MyAppContext.getInstance().getLoginUserId()).getPeripherals(HOME))
			names.add(d.name);
		return String.join(",", names);
	}

	/** The panel's device entries [name,index,room,type,sub,...]. */
	private static List<JSONArray> panelDevices() throws Exception {
		// Asks the panel directly with command 138 and the text "[138,[1,99]]"; element 1 of the
		// reply holds the device entries.
		JSONArray a = new JSONArray(panel(138, "[138,[1,99]]")).getJSONArray(1);
		List<JSONArray> out = new ArrayList<>();
		// Starting at 1 skips element 0 of that array, which is not a device entry.
		for (int i = 1; i < a.length(); i++)
			out.add(a.getJSONArray(i));
		return out;
	}

	private static String panelNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (JSONArray d : panelDevices())
			names.add(d.getString(0));
		return String.join(",", names);
	}

	/** The commands that reached the panel, e.g. "160 ", "136 [136,[3]]". */
	private static List<String> sent() {
		List<String> out = new ArrayList<>();
		// A message "HOST0001 <- 136 [136,[3]]" matches the prefix; cutting HOME's length plus 4
		// for " <- " leaves "136 [136,[3]]". A command sent with empty text leaves "160 ", with
		// its trailing space.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("standin.Panel"))
			if (i.msg.startsWith(HOME + " <- "))
				out.add(i.msg.substring(HOME.length() + 4));
		return out;
	}

	private static String lastSent() {
		List<String> s = sent();
		// At least one command must have been logged since the last ShadowLog.clear; an empty list
		// throws.
		return s.get(s.size() - 1);
	}

	// ---- device list

	@Test
	public void listSyncedByCrcIntoTheCacheDeleteOneAndAll() throws Exception {
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		String all = "Lamp,Kitchen switch,IR box,Living AC";
		assertEquals(all, rows(lv));
		assertEquals(all, cached());
		assertEquals(str(R.string.done), toast());
		// The checksum sits at [1][1] of the reply to command 160. The app storing that same value
		// under DEVICE_VALUE for HOME shows the list sync recorded it.
		String crc = new JSONArray(panel(160, "")).getJSONArray(1).getString(1);
		assertEquals(crc, new SqlFeatureValue(list, MyAppContext.getInstance().getLoginUserId()).getValue(HOME, SqlFeatureValue.DEVICE_VALUE));

		// the IR box is used by no rule or scene: deleted
		longPress(lv, 2);
		click(notice(), R.id.tv_ok);
		// The delete goes out as command 136 carrying the IR box's index, 3.
		assertEquals("136 [136,[3]]", lastSent());
		assertEquals("Lamp,Kitchen switch,Living AC", rows(lv));
		assertEquals("Lamp,Kitchen switch,Living AC", cached());
		assertEquals("Lamp,Kitchen switch,Living AC", panelNames());

		// the checksum changed: opening the list again syncs; then it comes from the cache alone
		tap(list.findViewById(R.id.backtolast));
		back();
		// Pass 0 expects 160 followed by 138, because the stored checksum predates the delete.
		// Pass 1 expects only 160, so the rows come from the cache.
		for (int i = 0; i < 2; i++) {
			// Cleared on each pass so sent() holds only the commands of this one opening.
			ShadowLog.clear();
			tap(main.findViewById(R.id.imv_automation));
			list = next(DeviceListActivity.class);
			lv = list.findViewById(R.id.lv_devicelist);
			assertEquals(i == 0 ? "[160 , 138 [138,[1,10]]]" : "[160 ]", sent().toString());
			assertEquals("Lamp,Kitchen switch,Living AC", rows(lv));
			tap(list.findViewById(R.id.backtolast));
			back();
		}

		tap(main.findViewById(R.id.imv_automation));
		list = next(DeviceListActivity.class);
		lv = list.findViewById(R.id.lv_devicelist);
		longPress(lv, 0);
		// tv_middle of the long-press notice asks a second question instead of deleting the
		// pressed row.
		click(notice(), R.id.tv_middle);
		assertEquals("Delete all?", text(notice(), R.id.noticedlg_content));	// the rule list asks the same
		click(notice(), R.id.tv_ok);
		assertEquals("", panelNames());
		assertEquals("", rows(lv));
		assertEquals("", cached());

		// These entries still open their screens after the list is empty.
		tap(list.findViewById(R.id.tv_sceneenter));
		assertEquals(SceneListActivity.class.getName(), started());
		tap(list.findViewById(R.id.tv_ifttt));
		assertEquals(IfthenActivity.class.getName(), started());
	}

	@Test
	public void deleteRefusedByThePanel() throws Exception {
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		// the lamp is used by rule 1: the panel refuses, the row stays
		longPress(lv, 0);
		click(notice(), R.id.tv_ok);
		MyNoticeDialog refused = notice();
		// The expected refusal is the "delete the others first" text, a colon and \r\n, then the
		// ifthen label with the rule's number and another \r\n.
		assertEquals(str(R.string.please_del_otherfirst) + ":\r\n" + str(R.string.ifthen) + ":1\r\n", text(refused, R.id.noticedlg_content));
		// Cleared so the assertion below shows that OK on the refusal sends nothing.
		ShadowLog.clear();
		click(refused, R.id.tv_ok);
		assertTrue(sent().isEmpty());
		assertEquals("Lamp,Kitchen switch,IR box,Living AC", rows(lv));
		assertEquals("Lamp,Kitchen switch,IR box,Living AC", panelNames());

		// the air conditioner (239) was removed at the panel meanwhile: "not found", and OK resyncs
		panel(239, "[239,[4]]");
		longPress(lv, 3);
		click(notice(), R.id.tv_ok);
		// Living AC's delete goes out as 239 rather than 136, the same command the IR remote
		// deletes use below.
		assertEquals("239 [239,[4]]", lastSent());
		refused = notice();
		assertEquals(str(R.string.not_exist_press_refresh), text(refused, R.id.noticedlg_content));
		// OK on "not found" resyncs: Living AC leaves both the rows and the cache.
		click(refused, R.id.tv_ok);
		assertEquals("Lamp,Kitchen switch,IR box", rows(lv));
		assertEquals("Lamp,Kitchen switch,IR box", cached());
	}

	@Test
	public void aLongPressWhileADeleteAwaitsItsReplyKeepsThatRow() throws Exception {
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		longPress(lv, 2);
		// performClick instead of click() skips settle, so the delete's reply has not been handled
		// when the next press comes.
		notice().findViewById(R.id.tv_ok).performClick();	// the IR box's delete is sent
		// The listener is called directly, also without settle, while the IR box's delete is still
		// pending.
		lv.getOnItemLongClickListener().onItemLongClick(lv, Host.row(lv, 0), 0, 0);	// before its reply
		// click() settles and the pending reply is handled. Only the IR box goes, and the Lamp row
		// that was long-pressed stays.
		click(notice(), R.id.tv_cancel);
		assertEquals("Lamp,Kitchen switch,Living AC", rows(lv));
		assertEquals("Lamp,Kitchen switch,Living AC", cached());
	}

	@Test
	public void aDeviceWithoutPrivateDataIsCloned() {
		// A DeviceSensor whose priv is null must clone without failing and keep priv null.
		DeviceSensor dev = new DeviceSensor();
		dev.name = "Lamp";
		dev.index = 1;
		DeviceSensor copy = dev.clone();
		assertEquals("Lamp", copy.name);
		assertEquals(1, copy.index);
		assertEquals(null, copy.priv);
	}

	// ---- add and edit

	/** A panel whose radio learns 2.4 GHz devices (433 MHz, 2.4 GHz, Wi-Fi). */
	private static void learningPanel() throws Exception {
		// Must run before devices(): panelData resets the panels, so the login and sync already
		// see the changed info.
		JSONObject data = Panel.data();
		data.getJSONObject("panel").getJSONObject("info").put("rf", 0x13);
		panelData(data);
	}

	@Test
	public void addByLearningOnTheHost() throws Exception {
		learningPanel();
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		tap(list.findViewById(R.id.addnew));
		// With such a radio, addnew sends 157 and shows a wait notice instead of opening the edit
		// screen.
		assertEquals("157 ", lastSent());
		MyNoticeDialog wait = notice();
		assertEquals(str(R.string.islearningsensor), text(wait, R.id.noticedlg_content));
		// The wait notice's only button is tv_ok, and it is labelled cancel.
		assertEquals(str(R.string.cancel), text(wait, R.id.tv_ok));
		// a new two-way plug transmits: the panel adds it and pushes the result
		Panel.learn(HOME, 140, 0);
		// idle lets the library deliver the push to the main looper; settle then runs until no
		// wait dialog is left.
		Host.idle(300);
		settle();
		assertFalse(wait.isShowing());
		assertEquals(str(R.string.notice_new_zone), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		// A learned device has no name yet and shows the unname string.
		assertEquals("Lamp,Kitchen switch,IR box,Living AC," + str(R.string.unname), rows(lv));
		// Entry 4 is the new fifth device, and field 3 is the type, per panelDevices' layout
		// [name,index,room,type,sub].
		assertEquals(140, panelDevices().get(4).getInt(3));
	}

	@Test
	public void learningCancelled() throws Exception {
		learningPanel();
		DeviceListActivity list = devices();
		tap(list.findViewById(R.id.addnew));
		// tv_ok is the cancel button here, so learning stops and 163 goes out.
		click(notice(), R.id.tv_ok);
		assertEquals("163 ", lastSent());
		assertEquals(str(R.string.ok), toast());
		Panel.learn(HOME, 140, 0);
		Host.idle(300);
		// After the cancel a transmitting device is not added: the panel keeps its four entries
		// and no notice shows.
		assertEquals(4, panelDevices().size());
		assertNull(notice());
	}

	@Test
	public void addByHandAndEditOne() throws Exception {
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		// Without a learning radio, addnew opens EditDeviceActivity for manual entry.
		tap(list.findViewById(R.id.addnew));
		EditDeviceActivity add = next(EditDeviceActivity.class);
		// The spinner's default type; the panel's new entry must carry that type's number, which
		// getTypeByName gives.
		String type = (String) ((android.widget.Spinner) add.findViewById(R.id.spinner_devtype)).getSelectedItem();
		((EditText) add.findViewById(R.id.ed_devname)).setText("Porch light");
		tap(add.findViewById(R.id.addnew));
		assertEquals(str(R.string.confirm_register_device), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		// The add screen finished after OK; back() returns to the list, which shows the new row.
		back();
		String all = "Lamp,Kitchen switch,IR box,Living AC,Porch light";
		assertEquals(all, rows(lv));
		assertEquals(all, cached());
		assertEquals(all, panelNames());
		assertEquals(MyAppContext.device_type_list.getTypeByName(type), panelDevices().get(4).getInt(3));

		// rename the two-key switch
		lv.getChildAt(1).findViewById(R.id.tv_edit).performClick();
		EditDeviceActivity edit = next(EditDeviceActivity.class);
		EditText name = edit.findViewById(R.id.ed_devname);
		assertEquals("Kitchen switch", name.getText().toString());
		name.setText("Hall switch");
		tap(edit.findViewById(R.id.addnew));
		assertEquals(str(R.string.ok), toast());
		back();
		all = "Lamp,Hall switch,IR box,Living AC,Porch light";
		assertEquals(all, rows(lv));
		assertEquals(all, cached());
		// Entry 1 is the switch. Its type (137) and sub (1) stay the same across the rename; only
		// the name changes.
		JSONArray sw = panelDevices().get(1);
		assertEquals("Hall switch", sw.getString(0));
		assertEquals(137, sw.getInt(3));
		assertEquals(1, sw.getInt(4));
	}

	@Test
	public void nameChecksAndRegistrationDeclinedOrRefused() throws Exception {
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);
		lv.getChildAt(0).findViewById(R.id.tv_edit).performClick();
		EditDeviceActivity edit = next(EditDeviceActivity.class);
		ShadowLog.clear();
		// Each pair is a name and the toast it must raise. Empty names, and names with <, > or ;,
		// are rejected before anything is sent.
		String[][] cases = {{"", str(R.string.nameempty)}, {"Lamp <1>", str(R.string.string_no_special_char)},
				{"Lamp;1", str(R.string.string_no_special_char)}};
		for (String[] c : cases) {
			((EditText) edit.findViewById(R.id.ed_devname)).setText(c[0]);
			tap(edit.findViewById(R.id.addnew));
			assertEquals(c[1], toast());
		}
		// Nothing was sent, and the edit screen stays open.
		assertTrue(sent().isEmpty());
		assertFalse(edit.isFinishing());
		tap(edit.findViewById(R.id.backtolast));
		back();

		tap(list.findViewById(R.id.addnew));
		EditDeviceActivity add = next(EditDeviceActivity.class);
		((EditText) add.findViewById(R.id.ed_devname)).setText("Porch light");
		// the panel drops the new device before it is registered: the registration fails
		tap(add.findViewById(R.id.addnew));
		// By the time the confirm notice shows, the panel already holds the new device as entry 4.
		// Command 136 with that entry's index removes it before the user answers.
		panel(136, "[136,[" + panelDevices().get(4).getInt(1) + "]]");
		// Reset so toast() returns only a toast raised by the next click.
		ShadowToast.reset();
		click(notice(), R.id.tv_ok);
		assertEquals(str(R.string.fail), toast());
		assertFalse(add.isFinishing());
		// the user declines the registration: the panel forgets the device
		tap(add.findViewById(R.id.addnew));
		ShadowToast.reset();
		click(notice(), R.id.tv_cancel);
		// Declining sends 162 with [0]. The panel then still has only the original four devices,
		// as checked below.
		assertEquals("162 [162,[0]]", lastSent());
		assertEquals(str(R.string.fail), toast());
		assertFalse(add.isFinishing());
		assertEquals("Lamp,Kitchen switch,IR box,Living AC", panelNames());
	}

	// ---- control

	private static int status(int device) throws Exception {
		// Asks the panel with 224 for one device and reads item 1 of element 3 of the reply.
		return new JSONArray(panel(224, "[224,[" + device + "]]")).getJSONArray(3).getInt(1);
	}

	@Test
	public void controlKeysTwoWayStatusAndRelayPush() throws Exception {
		JSONObject data = Panel.data();
		// A fifth device, index 5 and type 140, with status 2 at start; it becomes row 4.
		data.getJSONObject("panel").getJSONArray("devices").put(new JSONObject()
				.put("name", "Heater plug").put("index", 5).put("type", 140).put("sub", 0).put("node", 1).put("status", 2));
		panelData(data);
		DeviceListActivity list = devices();
		ListView lv = list.findViewById(R.id.lv_devicelist);

		tapRow(lv, 1);
		FitDeviceTypeActivity sw = next(FitDeviceTypeActivity.class);
		assertEquals("Kitchen switch", text(sw, R.id.tv_title));
		// Keys are found by tag, and each tap sends command 137 for the row's device.
		tap(sw.findViewById(R.id.group_device_buttons).findViewWithTag("2001"));
		assertEquals("137 [137,[2,1,2]]", lastSent());
		assertEquals(str(R.string.ok), toast());
		// Device 2's status after the tap reads 1 << 2, which is 4.
		assertEquals(1 << 2, status(2));
		tap(sw.findViewById(R.id.backtolast));
		back();

		// the two-way plug shows the state it reports: relay 1 on
		tapRow(lv, 4);
		FitDeviceTypeBidirectionalActivity plug = next(FitDeviceTypeBidirectionalActivity.class);
		// Opening the two-way screen asks the panel for device 5's status.
		assertTrue(sent().contains("224 [224,[5]]"));
		View group = plug.findViewById(R.id.group_device_buttons);
		Button off = group.findViewWithTag("1000"), on = group.findViewWithTag("1001");
		// The key matching the reported state has the pressed drawable, and the other has the
		// plain selector.
		assertEquals(R.drawable.selector_btn_control, background(off));
		assertEquals(R.drawable.btn_control_press, background(on));
		// switched off: the panel's push repaints the keys
		tap(off);
		assertEquals("137 [137,[5,0,1]]", lastSent());
		assertEquals(0, status(5));
		// The panel's push after the command swaps the drawables: the off key is now pressed.
		assertEquals(R.drawable.btn_control_press, background(off));
		assertEquals(R.drawable.selector_btn_control, background(on));
		assertEquals(str(R.string.control_ok), toast());
	}

	@Test
	public void aRelayPushRepaintsTheOneWayKeysByTheStatusItCarries() throws Exception {
		tapRow(devices().findViewById(R.id.lv_devicelist), 1);
		View group = next(FitDeviceTypeActivity.class).findViewById(R.id.group_device_buttons);
		// Only the tapped key turns pressed; the device's other key ("2001") keeps the plain
		// selector.
		tap(group.findViewWithTag("1001"));	// relay 1 of device 2 on
		assertEquals(R.drawable.btn_control_press, background(group.findViewWithTag("1001")));
		assertEquals(R.drawable.selector_btn_control, background(group.findViewWithTag("2001")));
	}

	// ---- IR remotes

	@Test
	public void irRemotesListedAddedEditedDeleted() throws Exception {
		JSONObject data = Panel.data();
		// A TV remote (type 135) in room 3, index 5, listed under the IR box beside Living AC.
		data.getJSONObject("panel").getJSONArray("devices").put(new JSONObject()
				.put("name", "Living TV").put("index", 5).put("room", 3).put("type", 135).put("sub", 0).put("node", 1));
		panelData(data);
		DeviceListActivity list = devices();
		tapRow(list.findViewById(R.id.lv_devicelist), 2);
		InfraredTranscoderActivity ir = next(InfraredTranscoderActivity.class);
		// Opening the IR box asks 240 with "[1,10,3]" to list its remotes.
		assertTrue(sent().contains("240 [240,[1,10,3]]"));
		ListView rl = ir.findViewById(R.id.lv_remotelist);
		assertEquals("Living AC,Living TV", rows(rl));

		tap(ir.findViewById(R.id.addnew));
		EditDeviceActivity add = next(EditDeviceActivity.class);
		EditText name = add.findViewById(R.id.ed_devname);
		// A new remote's name field starts with the air-conditioner string.
		assertEquals(str(R.string.airconditioner), name.getText().toString());
		name.setText("Bedroom AC");
		tap(add.findViewById(R.id.addnew));
		back();
		assertEquals("Living AC,Living TV,Bedroom AC", rows(rl));
		// Entry 5 is the new remote, in room 3 as set in this test's data and of type 133.
		JSONArray remote = panelDevices().get(5);
		assertEquals("Bedroom AC", remote.getString(0));
		assertEquals(3, remote.getInt(2));
		assertEquals(133, remote.getInt(3));

		rl.getChildAt(1).findViewById(R.id.tv_edit).performClick();
		EditDeviceActivity edit = next(EditDeviceActivity.class);
		name = edit.findViewById(R.id.ed_devname);
		assertEquals("Living TV", name.getText().toString());
		name.setText("Den TV");
		tap(edit.findViewById(R.id.addnew));
		back();
		assertEquals("Living AC,Den TV,Bedroom AC", rows(rl));
		assertEquals("Lamp,Kitchen switch,IR box,Living AC,Den TV,Bedroom AC", panelNames());

		// Row 2 is Bedroom AC; its delete goes out as 239 with index 6.
		longPress(rl, 2);
		click(notice(), R.id.tv_ok);
		assertEquals("239 [239,[6]]", lastSent());
		assertEquals("Living AC,Den TV", rows(rl));
		assertEquals("Lamp,Kitchen switch,IR box,Living AC,Den TV", panelNames());

		longPress(rl, 0);
		// tv_middle deletes every remote with one 239 carrying 3, the IR box's index as the first
		// test's 136 shows. The box itself stays on the panel.
		click(notice(), R.id.tv_middle);
		assertEquals("239 [239,[3]]", lastSent());
		assertEquals("", rows(rl));
		assertEquals("Lamp,Kitchen switch,IR box", panelNames());
		tap(ir.findViewById(R.id.backtolast));
		// The device list below is refreshed on resume: the AC remote is gone from both its rows
		// and the cache.
		back();
		assertEquals("Lamp,Kitchen switch,IR box", rows(list.findViewById(R.id.lv_devicelist)));
		assertEquals("Lamp,Kitchen switch,IR box", cached());
	}

	@Test
	public void theRemoteEditModeOffersTheRemoteTypes() {
		// main() logs in first, so the user and the device type list exist before the edit screen
		// is built.
		main();
		// Opened directly with the mode extra, not from a list, to check the spinner's first item.
		Intent in = new Intent(Host.app(), EditDeviceActivity.class).putExtra("mode", "EDIT_INFRARED_REMOTE_MODE");
		EditDeviceActivity edit = open(EditDeviceActivity.class, in);
		assertEquals(MyAppContext.device_type_list.getInfraredRemoteTypeName().get(0),
				((android.widget.Spinner) edit.findViewById(R.id.spinner_devtype)).getSelectedItem());
	}

	// ---- air conditioner

	@Test
	public void airConditionerKeysLearnAndClear() throws Exception {
		DeviceListActivity list = devices();
		tapRow(list.findViewById(R.id.lv_devicelist), 3);
		ControllerAirconditionActivity ac = next(ControllerAirconditionActivity.class);
		assertEquals("Living AC", text(ac, R.id.tv_title));
		Button t1 = ac.findViewById(R.id.bt_temp1), t2 = ac.findViewById(R.id.bt_temp2);
		// The first preset key shows the temperature stored with the AC.
		assertEquals("24\u2103", t1.getText().toString());
		tap(ac.findViewById(R.id.rb_poweron));
		// Power on sends 137 for device 4 with [2,1]; the preset sends [2,6].
		assertEquals("137 [137,[4,2,1]]", lastSent());
		assertEquals(str(R.string.ok), toast());
		tap(t1);
		assertEquals("137 [137,[4,2,6]]", lastSent());

		// one degree up, then learn it on the second preset key
		tap(ac.findViewById(R.id.bt_inc_temp));
		// After one degree up, the unlearned second preset offers to learn 25℃ and names it in the
		// notice.
		tap(t2);
		assertEquals(str(R.string.keyneedtolearn) + "\r\n25\u2103", text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		// OK asks the panel with 220 to learn device 4's key 7.
		assertEquals("220 [220,[4,7,48]]", lastSent());
		assertEquals(str(R.string.pleasetriggerirkey), text(notice(), R.id.noticedlg_content));
		// Panel.irKeyLearned pushes the learned-key event; idle and settle let the app show the
		// result.
		Panel.irKeyLearned(HOME);
		Host.idle(300);
		settle();
		assertEquals(str(R.string.ok), text(notice(), R.id.noticedlg_content));
		assertEquals("25\u2103", t2.getText().toString());
		// The AC's field 12 on the panel changes to "2f30" once the key is learned.
		assertEquals("2f30", panelDevices().get(3).getString(12));

		// clear the first preset from its long-press menu
		t1.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals("221 [221,[4,6]]", lastSent());
		assertEquals(str(R.string.notset), t1.getText().toString());
		assertEquals("30", panelDevices().get(3).getString(12));
		// The cache's priv for device 4 matches the panel's field 12, so the clear updated the
		// cache too.
		DeviceSensor cachedAc = new SqlPeripheral(ac, MyAppContext.getInstance().getLoginUserId()).getDeviceByIndex(4, HOME);
		assertEquals("30", cachedAc.priv);
	}

	@Test
	public void aLongPressOpensOnlyTheKeyMenu() throws Exception {
		DeviceListActivity list = devices();
		tapRow(list.findViewById(R.id.lv_devicelist), 3);
		ControllerAirconditionActivity ac = next(ControllerAirconditionActivity.class);
		// The count before the two holds; an unchanged count afterwards shows no command went out.
		int commands = sent().size();
		// Host.hold presses past the long-press timeout, so the tap action must not run as well.
		Host.hold(ac.findViewById(R.id.rb_poweron));	// learned: a tap sends it
		Host.hold(ac.findViewById(R.id.rb_auto));	// not learned: a tap offers to learn it
		// Only the key menu shows: no learn notice and no command.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(notice());
		assertEquals(commands, sent().size());
	}

	// ---- TV remote

	@Test
	public void tvRemoteOpenedByItsIntent() {
		TvRemoteActivity tv = open(TvRemoteActivity.class, new Intent(Host.app(), TvRemoteActivity.class));
		// The first child of the content view is the layout the activity set.
		View content = ((android.view.ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(String.valueOf(content), content instanceof RemoteWheel);
		// The wheel's first child is an ImageView that has a drawable.
		assertTrue(((android.widget.ImageView) ((RemoteWheel) content).getChildAt(0)).getDrawable() != null);	// the wheel's art
	}
}
