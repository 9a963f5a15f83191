/*
 * Robolectric tests for the detector, auto-arm, alarm-phone, SMS, SIA, CID, delay, volume and
 * fingerprint-lock screens. Each test reaches its screen in one of two ways: from the main
 * screen's pager and settings grid through mainPage and tile, or by opening it directly after
 * login. It then edits views, saves, and checks both the toast and the string Host.panel returns
 * for the command the screen writes. Dialog helpers and relay lookups are borrowed from
 * SettingsTest. Every test relies on the tearDown reset, because the fixture in Host and fields
 * such as MyAppContext.lanIpaddr are static.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.click;
import static com.melnevik.smart.Host.login;
import static com.melnevik.smart.Host.main;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.panel;
import static com.melnevik.smart.Host.started;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static com.melnevik.smart.Host.type;
import static com.melnevik.smart.Host.waitFor;
import static com.melnevik.smart.SettingsTest.dialogs;
import static com.melnevik.smart.SettingsTest.enter;
import static com.melnevik.smart.SettingsTest.relayHosts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnevik.smart.activitys.AlarmReceiptChooseActivity;
import com.melnevik.smart.activitys.CIDSettingActivity;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.FPLockPersonNameActivity;
import com.melnevik.smart.activitys.FingerPrintLockListActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SIASettingActivity;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.activitys.SubPhoneSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smarthome1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Panel;

/** Detectors, the host's settings screens, fingerprint locks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

	/**
	 * Runs after every test, passed or failed, so that cleanup of the shared static Host fixture
	 * never depends on a test reaching its end.
	 */
	@After
	public void tearDown() {
		Host.reset();
	}

	/** Logged in, the main screen shows the given page (0 zones, 2 host settings). */
	static Activity mainPage(int page) throws Exception {
		// main() logs in and shows the main screen. Switching the ViewPager page and then idling
		// 300 ms lets the chosen page build its views before callers look them up by id.
		Activity main = main();
		((ViewPager) main.findViewById(R.id.main_content_viewpager)).setCurrentItem(page);
		Host.idle(300);
		return main;
	}

	/** A tap on a tile of the host settings grid. */
	static Activity tile(int position) throws Exception {
		// performItemClick is given a null view because the grid's listener only needs the
		// position. Host.next() then returns whichever activity the tap started, so a wrong tile
		// index shows up as a ClassCastException in the caller's cast.
		GridView grid = mainPage(2).findViewById(R.id.gridView);
		grid.performItemClick(null, position, position);
		return Host.next();
	}

	/**
	 * Every edit screen tested here saves through a view with id save. The 300 ms idle lets the
	 * toast and the panel write settle before the caller asserts.
	 */
	static void save(Activity a) {
		a.findViewById(R.id.save).performClick();
		Host.idle(300);
	}

	@Test
	public void addDetectorAndLearnIt() throws Exception {
		// The add button on the zones page (page 0) opens an empty detector screen. Saving it
		// shows the learning dialog, and the screen finishes only once the panel reports a learned
		// sensor.
		mainPage(0).findViewById(R.id.addnew).performClick();
		SubDetectorSettingActivity d = next(SubDetectorSettingActivity.class);
		type(d, R.id.ed_detector_name, "Back door");
		save(d);
		assertTrue(dialogs().contains(d.getString(R.string.islearningsensor)));
		// the new sensor transmits while the panel learns
		String type = (String) ((Spinner) d.findViewById(R.id.spinner_sensortype)).getSelectedItem();
		// The sensor type is looked up from the spinner's selected name, so the learned sensor has
		// the type the screen is waiting for. Any other type could leave the learning dialog open.
		Panel.learn("HOST0001", MyAppContext.device_type_list.getTypeByName(type), 0);
		Host.idle(300);
		assertTrue(d.isFinishing());
		assertEquals(d.getString(R.string.ok), toast());
		assertTrue(panel(102, "[102,[1,10]]").contains("\"Back door\",4,"));
	}

	@Test
	public void editDetector() throws Exception {
		panel(103, "[103,[[\"Front door\",1,2,1,0,30,33]]]");	// room 2, timeout 30: the screen shows neither
		ListView zones = mainPage(0).findViewById(R.id.lv_arealist);
		// The zone list fills after the page shows, so the test waits up to 2000 ms. Without the
		// wait, getChildAt(0) would be null and the tap would miss.
		assertTrue(waitFor(() -> Host.texts(zones).contains("Front door"), 2000));
		zones.performItemClick(zones.getChildAt(0), 0, 0);
		SubDetectorSettingActivity d = next(SubDetectorSettingActivity.class);
		assertEquals("Front door", text(d, R.id.ed_detector_name));
		// Ticking the alarm-delay box is the only edit made here. The expected readback still
		// holds room 2 and timeout 30, so saving must carry fields the screen never displayed.
		d.findViewById(R.id.cb_alarmdelay).performClick();
		save(d);
		assertEquals(d.getString(R.string.ok), toast());
		// alarm delay (2) added to linkage and the first line (0x21)
		assertTrue(panel(102, "[102,[1,10]]").contains("\"Front door\",1,2,1,0,30,35,"));
	}

	@Test
	public void emptyOrSpecialNamesRefused() throws Exception {
		login("alice", "alice123");
		// Index -1 opens the detector screen for a new detector, without going through the zones
		// page.
		SubDetectorSettingActivity d = Host.open(SubDetectorSettingActivity.class,
				new Intent().putExtra("detectorDataIndex", -1));
		type(d, R.id.ed_detector_name, "");
		save(d);
		assertEquals(d.getString(R.string.nameempty), toast());
		SettingActivity s = Host.open(SettingActivity.class, null);
		s.findViewById(R.id.fl_switchEquipment).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		// The long-click listener is called directly on row 0 with a null view; this asks to
		// rename the first host, as in switchAndRenameHosts.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		enter("Ho#me");
		assertEquals(s.getString(R.string.string_no_special_char), toast());
		// After both refusals the relay still names the host Home, and the detector list still
		// begins with its original first entry. Neither refused save reached a server.
		assertTrue(relayHosts().contains("<DeviceName>Home</DeviceName>"));
		assertTrue(panel(102, "[102,[1,10]]").startsWith("[102,[[2,"));
	}

	@Test
	public void autoArmTimersWithTheDayPicker() throws Exception {
		SubAutoArmSettingActivity a = (SubAutoArmSettingActivity) tile(4);
		String shown = Host.texts(a.getWindow().getDecorView());
		// Host.texts joins view texts with newlines, so the first timer's on and off times appear
		// as adjacent lines.
		assertTrue(shown, shown.contains("22:00\n07:00"));
		ListView list = a.findViewById(R.id.lv_autoarm);
		// Tapping the row opens the day picker. The week_7 box is ticked, and tv_ok closes the
		// picker before the time is edited.
		list.getChildAt(0).performClick();
		click(R.id.zone_validity_week_7);
		click(R.id.tv_ok);
		list.getChildAt(0).findViewById(R.id.ll_time1).performClick();
		((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1)).setCurrentItem(21);
		click(R.id.bt_ok);
		save(a);
		assertEquals(a.getString(R.string.ok), toast());
		// Sunday added to Monday-Friday, the timer stays enabled (0x80)
		assertTrue(panel(115, ""), panel(115, "").startsWith("[115,[[191,21,0,7,0]"));
	}

	@Test
	public void unreadableTimersOverTheLanFail() throws Exception {
		login("alice", "alice123");
		// Command 109 is seeded with a one-element reply that the timer screen cannot read.
		panel(109, "[109,[1]]");
		// With lanIpaddr set, the screen takes the local-network path, and it shows fail as soon
		// as it opens.
		MyAppContext.lanIpaddr = "127.0.0.1";
		SubAutoArmSettingActivity a = Host.open(SubAutoArmSettingActivity.class, null);
		assertEquals(a.getString(R.string.fail), toast());
	}

	@Test
	public void alarmPhones() throws Exception {
		login("alice", "alice123");
		SubPhoneSettingActivity p = Host.open(SubPhoneSettingActivity.class, null);
		assertEquals("1234", text(p, R.id.ed_hostpass));
		assertEquals("+15550100", text(p, R.id.ed_hostnum));
		assertEquals("+15550101", text(p, R.id.ed_phone1));
		assertEquals("+15550109", text(p, R.id.ed_sospushnum1));
		type(p, R.id.ed_phone3, "+15550103");
		// All ten numbers are written in one 114 command, in their on-screen order. Fields never
		// typed into keep the values read on open, and empty fields go as "".
		save(p);
		assertEquals(p.getString(R.string.ok), toast());
		assertTrue(p.isFinishing());
		assertEquals("[114,[\"1234\",\"+15550100\",\"+15550101\",\"+15550102\",\"+15550103\",\"\",\"\",\"\",\"+15550109\",\"\"]]",
				panel(114, ""));
	}

	@Test
	public void shortPhoneListReadFails() throws Exception {
		login("alice", "alice123");
		panel(108, "[108,[\"1234\",\"+15550100\"]]");	// two numbers, not ten
		SubPhoneSettingActivity p = Host.open(SubPhoneSettingActivity.class, null);
		assertEquals(p.getString(R.string.fail), toast());
		// When the read fails, no field is filled in, not even the two values the reply did carry.
		assertEquals("", text(p, R.id.ed_hostpass));
	}

	@Test
	public void smsNoticeFlags() throws Exception {
		// Tile 5 opens the SMS notice screen. Each box writes command 117 as soon as it is tapped,
		// with no save step.
		SubSmsSettingActivity m = (SubSmsSettingActivity) tile(5);
		assertTrue(((CheckBox) m.findViewById(R.id.cb_sms_armdisarm)).isChecked());
		assertFalse(((CheckBox) m.findViewById(R.id.cb_sms_dooropen)).isChecked());
		m.findViewById(R.id.cb_sms_dooropen).performClick();
		Host.idle(300);
		assertEquals(m.getString(R.string.ok), toast());
		assertEquals("[117,[135]]", panel(117, ""));
		// two boxes ticked before the panel answers the first
		m.findViewById(R.id.cb_sms_doorclose).performClick();
		m.findViewById(R.id.cb_sms_smspush).performClick();
		Host.idle(300);
		// The second request goes out while the first is still unanswered. The final stored value
		// must therefore include both new ticks and the earlier door-open tick, so neither pending
		// change may be dropped.
		assertEquals("[117,[903]]", panel(117, ""));
	}

	@Test
	public void siaCentre() throws Exception {
		login("alice", "alice123");
		SIASettingActivity a = Host.open(SIASettingActivity.class, null);
		assertEquals("192.168.1.50", text(a, R.id.ed_sia_csr));
		assertEquals("300", text(a, R.id.ed_sia_heart_beat_interval));
		assertTrue(((CheckBox) a.findViewById(R.id.cb_enable_sia)).isChecked());
		type(a, R.id.ed_sia_port, "6000");
		save(a);
		assertEquals(a.getString(R.string.ok), toast());
		// The port typed on screen (6000) is the second value of the ten-value 230 write. The
		// other nine are the values read when the screen opened.
		assertEquals("[230,[\"192.168.1.50\",6000,\"1234\",\"1\",\"L0\",\"\",0,1,\"FFFFFFFF\",300]]", panel(230, ""));
	}

	@Test
	public void invalidIpPortOrHeartBeatRefused() throws Exception {
		login("alice", "alice123");
		SIASettingActivity a = Host.open(SIASettingActivity.class, null);
		String before = panel(230, "");
		int[][] cases = {{R.id.ed_sia_csr, R.string.invalid_ipaddr}, {R.id.ed_sia_port, R.string.invalid_port},
				{R.id.ed_sia_heart_beat_interval, R.string.invalid_heart_beat_interval}};
		String[] bad = {"300.1.1.1", "0", "30"};
		// Each pass puts one bad value into one field, expects that field's refusal message, and
		// then restores the original text. This way the next case fails only on its own field.
		for (int i = 0; i < cases.length; i++) {
			String good = text(a, cases[i][0]);
			type(a, cases[i][0], bad[i]);
			save(a);
			assertEquals(a.getString(cases[i][1]), toast());
			type(a, cases[i][0], good);
		}
		// An unchanged 230 record shows that none of the three refused saves wrote to the panel.
		assertEquals(before, panel(230, ""));
	}

	@Test
	public void cidCentre() throws Exception {
		login("alice", "alice123");
		CIDSettingActivity c = Host.open(CIDSettingActivity.class, null);
		assertEquals("+15550200", text(c, R.id.ed_cid_phone1));
		assertTrue(((CheckBox) c.findViewById(R.id.cb_enable_cid)).isChecked());
		// Clearing the enable box makes the fourth value of the 232 write 0, and reopening the
		// screen reads that 0 back as unticked.
		c.findViewById(R.id.cb_enable_cid).performClick();
		type(c, R.id.ed_account, "5678");
		save(c);
		assertEquals(c.getString(R.string.ok), toast());
		assertEquals("[232,[\"+15550200\",\"+15550201\",\"5678\",0,\"FFFF\"]]", panel(232, ""));
		// the screen opened again reads what was saved
		c = Host.open(CIDSettingActivity.class, null);
		assertEquals("5678", text(c, R.id.ed_account));
		assertFalse(((CheckBox) c.findViewById(R.id.cb_enable_cid)).isChecked());
	}

	@Test
	public void savedAfterAnUnreadableRead() throws Exception {
		login("alice", "alice123");
		panel(233, "[233,[]]");	// the panel holds no CID settings yet
		// An empty 233 reply gives formaterror on open, but the form still saves. The untouched
		// second phone is sent as "".
		CIDSettingActivity c = Host.open(CIDSettingActivity.class, null);
		assertEquals(c.getString(R.string.formaterror), toast());
		type(c, R.id.ed_cid_phone1, "+15550200");
		type(c, R.id.ed_account, "5678");
		save(c);
		assertEquals(c.getString(R.string.ok), toast());
		assertEquals("[232,[\"+15550200\",\"\",\"5678\",0,\"FFFF\"]]", panel(232, ""));
	}

	@Test
	public void armAndAlarmDelays() throws Exception {
		DelayTimeSetting t = (DelayTimeSetting) tile(2);
		WheelView arm = t.findViewById(R.id.armDelayPicker);
		// Both wheels start at the values read from the panel: arm delay 30 and alarm delay 20.
		assertEquals(30, arm.getCurrentItem());
		assertEquals(20, ((WheelView) t.findViewById(R.id.alarmDelayPicker)).getCurrentItem());
		arm.setCurrentItem(45);
		save(t);
		assertEquals(t.getString(R.string.ok), toast());
		assertTrue(t.isFinishing());
		// The delay screen writes the whole 106 record. Only the second value changes, from 30 to
		// 45, and the rest are copied from the read.
		assertEquals("[106,[180,45,20,10,2,1,15,1,1,60,2]]", panel(106, ""));
	}

	@Test
	public void volumes() throws Exception {
		EditVolumActivity v = (EditVolumActivity) tile(6);
		WheelView alarm = v.findViewById(R.id.alarmVolunmPicker);
		assertEquals(2, alarm.getCurrentItem());
		assertEquals(1, ((WheelView) v.findViewById(R.id.voiceMessageVolumPicker)).getCurrentItem());
		alarm.setCurrentItem(1);
		save(v);
		assertEquals(v.getString(R.string.ok), toast());
		// The volume screen writes the same 106 record as the delay screen. Lowering the alarm
		// volume from 2 to 1 changes only the fifth value, so each screen must resend the other's
		// fields unchanged.
		assertEquals("[106,[180,30,20,10,1,1,15,1,1,60,2]]", panel(106, ""));
	}

	@Test
	public void alarmReceiptMenu() throws Exception {
		AlarmReceiptChooseActivity r = (AlarmReceiptChooseActivity) tile(0);
		int[] rows = {R.id.ll_alarm_phone_sms_setting, R.id.ll_sia_center_setting, R.id.ll_cid_center_setting};
		Class<?>[] screens = {SubPhoneSettingActivity.class, SIASettingActivity.class, CIDSettingActivity.class};
		for (int i = 0; i < rows.length; i++) {
			r.findViewById(rows[i]).performClick();
			// started() reports the class that the tap asked to start, so each menu row is checked
			// against its screen without opening it.
			assertEquals(screens[i].getName(), started());
		}
	}

	@Test
	public void fingerprintLocksAndTheirNames() throws Exception {
		login("alice", "alice123");
		FingerPrintLockListActivity f = Host.open(FingerPrintLockListActivity.class, null);
		ListView locks = f.findViewById(R.id.lv_arealist);
		assertTrue(Host.texts(locks).contains("Front lock"));
		// The edit button on the first lock row opens the name dialog, and enter confirms the new
		// name.
		locks.getChildAt(0).findViewById(R.id.bt_edit).performClick();
		enter("Main lock");
		assertEquals(f.getString(R.string.ok), toast());
		assertTrue(panel(165, "[165,[1,10]]").contains("\"Main lock\",3,"));
		// Tapping the row itself, rather than its edit button, opens the screen listing the lock's
		// fingerprint names.
		locks.performItemClick(null, 0, 0);
		FPLockPersonNameActivity n = next(FPLockPersonNameActivity.class);
		ListView names = n.findViewById(R.id.fingerlock_mylistview);
		assertTrue(Host.texts(names).contains("Dad") && Host.texts(names).contains("Mum"));
		names.getChildAt(1).findViewById(R.id.bt_edit).performClick();
		enter("Mom");
		assertEquals(n.getString(R.string.ok), toast());
		// The readback of 167 shows the second name changed to Mom, with Dad left as it was.
		assertEquals("[167,[[2,1,2],[0,\"Dad\"],[1,\"Mom\"]]]", panel(167, "[167,[3,1,20]]"));
	}

	@Test
	public void sensorAndFingerprintLockReadsCloseTheirCursors() {
		// Clearing the guard first means only resources opened by the six read calls below are
		// counted.
		ShadowCloseGuard.reset();
		SqlSensor sensors = new SqlSensor(Host.app(), "alice");
		sensors.getSensors("HOST0001");
		sensors.getSensorTypeByIndex(1, "HOST0001");
		sensors.getSensorByIndex(1, "HOST0001");
		SqlFingerPrintLock locks = new SqlFingerPrintLock(Host.app(), "alice");
		locks.getSensors("HOST0001");
		locks.getSensorTypeByIndex(1, "HOST0001");
		locks.getSensorByIndex(1, "HOST0001");
		// Each guard error carries the stack trace of where an unclosed resource was acquired.
		// Only frames in the two SQL classes are kept, so the failure message names the methods
		// that leaked.
		List<String> open = new ArrayList<>();	// where a resource still open was taken
		for (Throwable t : ShadowCloseGuard.getErrors())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(SqlSensor.class.getName()) || e.getClassName().equals(SqlFingerPrintLock.class.getName()))
					open.add(e.getClassName() + "." + e.getMethodName());
		assertEquals("[]", open.toString());
	}
}
