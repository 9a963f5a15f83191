/*
 * Drives MainActivity under Robolectric against a simulated panel and relay, which are reached
 * through Host's static helpers, Panel and clientJNI. Each test opens the screen with main() or
 * Host.open and acts by tapping views, clicking notice dialogs or injecting panel pushes. It then
 * runs the looper with Host.idle or settle, and checks the result in the panel's own replies
 * (Host.panel commands), the local sensor table, toasts, notice text and started intents. tearDown
 * restores the static server address, the panel property and Host state, so no test sees another's
 * setup.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.back;
import static com.melnevik.smart.Host.background;
import static com.melnevik.smart.Host.click;
import static com.melnevik.smart.Host.currentHost;
import static com.melnevik.smart.Host.main;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.notice;
import static com.melnevik.smart.Host.panelData;
import static com.melnevik.smart.Host.settle;
import static com.melnevik.smart.Host.str;
import static com.melnevik.smart.Host.tap;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static com.melnevik.smart.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.smart.activitys.AlarmReceiptChooseActivity;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.DeviceListActivity;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.FingerPrintLockListActivity;
import com.melnevik.smart.activitys.HistoryActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.ShowCommunityInfoActivity;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubDetectorSettingActivity;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.wheel.widgets.WheelView;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.RecordButton;
import com.melnevik.smarthome1.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Panel;
import standin.WebServer;
import tsvClient.pkg.clientJNI;

/** The main screen, arm and disarm, call and voice message, zones, host settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * GUID of the host that main() makes current; pushes, sensor reads and zone reads all address
	 * it.
	 */
	static final String HOME = "HOST0001";
	/**
	 * Captured per test instance so tearDown can restore the static Constant.IM_SERVER_ADDR, which
	 * the call test points at a local WebServer.
	 */
	final String imServer = Constant.IM_SERVER_ADDR;

	@After
	public void tearDown() {
		// A panel property left set would shape the panel of the next test in the same JVM.
		System.clearProperty("standin.panel");
		Constant.IM_SERVER_ADDR = imServer;
		// Runs after the static values are restored, so the reset leaves Host in its initial
		// state.
		Host.reset();
	}

	/** Whatever the panel holds for a read command, e.g. 106 the settings. */
	private static JSONArray panel(int read) throws Exception {
		// Host.panel answers with a JSON array string whose element 1 is the reply payload; for
		// 100 its element 0 is the host status, for 106 the list of settings.
		return new JSONArray(Host.panel(read, "")).getJSONArray(1);
	}

	/** The panel's newest log entry, as "type,p1" (2,4: armed away; 4,1: zone 1 event). */
	private static String lastLog() throws Exception {
		// Element 1 of the log payload is the newest entry, and its first two ints make the
		// string. After a forced away arm this gives "2,4".
		JSONArray e = new JSONArray(Host.panel(200, "[200,[1,1]]")).getJSONArray(1).getJSONArray(1);
		return e.getInt(0) + "," + e.getInt(1);
	}

	private static void page(MainActivity m, int page) {
		((ViewPager) m.findViewById(R.id.main_content_viewpager)).setCurrentItem(page);
		// settle lets the page-change listener update the dots and load the page before the caller
		// asserts.
		settle();
	}

	private static int image(MainActivity m, int id) {
		// getCreatedFromResId gives the drawable's resource id, so it can be compared with
		// R.drawable constants.
		return shadowOf(((ImageView) m.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns; a bare started() call therefore
		// discards intents queued earlier, as the tests do before tapping.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static void assertStarts(Class<?> cls) {
		Intent in = started();
		// A missing intent yields null here, so the assertion fails naming the expected class
		// instead of throwing a NullPointerException.
		assertEquals(cls.getName(), in == null ? null : in.getComponent().getClassName());
	}

	@Test
	public void pagesWithDotsAndTabs() throws Exception {
		MainActivity m = main();
		page(m, 0);
		// The current page's dot shows dot_2 and the other dot_1; the two swap when the pager
		// moves to page 1.
		assertEquals(R.drawable.dot_2, image(m, R.id.page1_dot_imv));
		assertEquals(R.drawable.dot_1, image(m, R.id.page2_dot_imv));
		page(m, 1);
		assertEquals(R.drawable.dot_1, image(m, R.id.page1_dot_imv));
		assertEquals(R.drawable.dot_2, image(m, R.id.page2_dot_imv));
		// Drains intents queued while the screen opened, so each assertStarts sees only the intent
		// from its own tap.
		started();
		tap(m.findViewById(R.id.imv_automation));
		assertStarts(DeviceListActivity.class);
		tap(m.findViewById(R.id.imv_history));
		assertStarts(HistoryActivity.class);
		tap(m.findViewById(R.id.imv_fingerprint));
		assertStarts(FingerPrintLockListActivity.class);
		tap(m.findViewById(R.id.imv_community));
		assertStarts(ShowCommunityInfoActivity.class);
		tap(m.findViewById(R.id.imv_monitor));
		// With no camera app installed, the monitor button only toasts; after installPackage the
		// same tap starts that package's launch activity.
		assertEquals(str(R.string.toast_install_camera), toast());
		PackageInfo camera = new PackageInfo();
		camera.packageName = "com.yoosee";
		shadowOf(Host.app().getPackageManager()).installPackage(camera);
		tap(m.findViewById(R.id.imv_monitor));
		assertEquals("com.yoosee/com.jwkj.activity.LogoActivity", started().getComponent().flattenToString());
	}

	@Test
	public void armOverTheNetworkAndTheHostsStatusPush() throws Exception {
		MainActivity m = main();
		tap(m.findViewById(R.id.ll_awayarm));
		// Status 1 in the panel's reply to 100 confirms that the arm reached the panel, not just
		// the screen.
		assertEquals(1, panel(100).getInt(0));
		assertEquals(str(R.string.ok), toast());
		// button_2 marks the selected mode button and button_1 the others.
		assertEquals(R.drawable.button_2, background(m.findViewById(R.id.ll_awayarm)));
		assertEquals(R.drawable.button_1, background(m.findViewById(R.id.ll_disarm)));
		// someone disarms at the panel: its push 170/1 is shown
		Panel.setStatus(HOME, 3);
		// The 300 ms idle lets the panel's push travel through the relay to the activity, which
		// then repaints the buttons and stores status 3.
		Host.idle(300);
		assertEquals(R.drawable.button_2, background(m.findViewById(R.id.ll_disarm)));
		assertEquals(R.drawable.button_1, background(m.findViewById(R.id.ll_awayarm)));
		assertEquals(3, MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostStatus());
	}

	@Test
	public void smsArmWithNoHostChosen() throws Exception {
		// Without main() no host is current, so after switching to SMS mode the arm tap toasts
		// no_device and sends nothing.
		Host.startService();
		MainActivity m = Host.open(MainActivity.class, null);
		tap(m.findViewById(R.id.imv_cmd_mode));
		click(notice(), R.id.tv_ok);
		tap(m.findViewById(R.id.ll_awayarm));
		assertEquals(str(R.string.no_device), toast());
	}

	@Test
	public void armBySmsWhenTheHostIsOffline() throws Exception {
		MainActivity m = main();
		// Granting SEND_SMS up front lets the SMS-mode tap send at once, without a permission
		// request.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.SEND_SMS);
		clientJNI.standinSetOnline(HOME, false);
		Host.idle(300);
		tap(m.findViewById(R.id.ll_stayarm));
		assertEquals(str(R.string.offline), toast());
		// The network arm was refused while offline, so the panel still holds status 3.
		assertEquals(3, panel(100).getInt(0));
		tap(m.findViewById(R.id.imv_cmd_mode));
		// Switching to SMS mode first asks for confirmation; only after OK does the mode icon
		// become main_sms.
		assertEquals(str(R.string.toast_sendbysms), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		assertEquals(R.drawable.main_sms, image(m, R.id.imv_cmd_mode));
		tap(m.findViewById(R.id.ll_stayarm));
		// The SMS goes to the host's number, and the stay-arm button shows selected even though
		// the panel never confirms it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550100", sms.getDestinationAddress());
		assertEquals("#home arm#", sms.getText());
		assertEquals(R.drawable.button_2, background(m.findViewById(R.id.ll_stayarm)));
	}

	@Test
	public void withoutTheSmsPermissionTheFirstTapAsksForItAndTheNextSends() throws Exception {
		MainActivity m = main();
		clientJNI.standinSetOnline(HOME, false);
		Host.idle(300);
		tap(m.findViewById(R.id.imv_cmd_mode));
		click(notice(), R.id.tv_ok);
		// The first tap without SEND_SMS only requests the permission; grantRequests answers it
		// and the second tap sends.
		tap(m.findViewById(R.id.ll_stayarm));
		assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
		Host.grantRequests(m);
		tap(m.findViewById(R.id.ll_stayarm));
		assertEquals("#home arm#", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void callTheHostAndSendAVoiceMessage() throws Exception {
		WebServer web = new WebServer();
		web.start();
		// Uploads and receipts go through this local server, so the test can read what was sent.
		Constant.IM_SERVER_ADDR = "127.0.0.1:" + web.getPort();
		try {
			MainActivity m = main();
			// The call needs the host number read from the panel; without this wait the tap could
			// find none.
			waitFor(() -> MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostNum() != null, 5000);
			started();
			tap(m.findViewById(R.id.callhost));
			// The call waits for CALL_PHONE; once grantRequests answers, the ACTION_CALL intent is
			// started.
			Host.grantRequests(m);
			Intent call = started();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:+15550100", call.getDataString());

			RecordButton rec = m.findViewById(R.id.imv_message);
			// The first press only asks for the record permission; the second, after granting,
			// starts recording.
			touch(rec, MotionEvent.ACTION_DOWN);
			Host.grantRequests(m);
			touch(rec, MotionEvent.ACTION_DOWN);
			// the microphone: what the recorder writes
			Field f = RecordButton.class.getDeclaredField("audioPath");
			f.setAccessible(true);
			File audio = new File((String) f.get(rec));
			try (FileOutputStream out = new FileOutputStream(audio)) {
				out.write("#!AMR\n voice".getBytes());
			}
			// Releasing ends the recording and asks whether to leave the message.
			touch(rec, MotionEvent.ACTION_UP);
			assertEquals(str(R.string.confirm_to_leave_message), text(notice(), R.id.noticedlg_content));
			click(notice(), R.id.tv_ok);
			// The upload is sent in the background; the test waits for it, then expects one upload
			// of type 3 whose size matches the file written.
			waitFor(() -> !web.getUploads(HOME).isEmpty(), 2000);
			List<WebServer.Upload> up = web.getUploads(HOME);
			assertEquals(1, up.size());
			assertEquals(3, up.get(0).type);
			assertEquals("alice", up.get(0).user);
			assertEquals(audio.length(), up.get(0).bytes.length);
			// the host's receipt (211) comes back through the relay
			assertTrue(waitFor(() -> str(R.string.toast_leave_message_ok).equals(toast()), 2000));
		} finally {
			// Stops the server even when an assertion fails, so its port does not stay open.
			web.stop();
		}
	}

	@Test
	public void zonesSyncedByCrcShownOpenedAndDeleted() throws Exception {
		MainActivity m = main();
		page(m, 0);
		// Opening page 0 syncs zones from the panel and toasts done; the list and the local table
		// then hold both zones.
		assertEquals(str(R.string.done), toast());
		ListView list = m.findViewById(R.id.lv_arealist);
		assertEquals("Front door\n1\nHall\n2\n", rows(list));
		assertEquals(2, sensors().size());
		// back again: the CRC is unchanged, nothing is read
		page(m, 1);
		// The reset makes the count cover only the second visit, which must toast once and read
		// nothing.
		ShadowToast.reset();
		page(m, 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(str(R.string.done), toast());
		// open a zone's settings, come back
		list.performItemClick(null, 0, 0);
		SubDetectorSettingActivity edit = next(SubDetectorSettingActivity.class);
		assertEquals("Front door", text(edit, R.id.ed_detector_name));
		tap(edit.findViewById(R.id.backtolast));
		back();
		// delete one: a long press on Hall, confirm
		list.getChildAt(1).performLongClick();
		click(notice(), R.id.tv_ok);
		assertEquals("Front door\n1\n", rows(list));
		assertEquals(1, sensors().size());
		assertEquals(1, zones().getJSONArray(0).getInt(0));
		// delete all
		list.getChildAt(0).performLongClick();
		// tv_middle chooses deleting every zone, which asks a second confirmation before all three
		// stores are emptied.
		click(notice(), R.id.tv_middle);
		assertEquals(str(R.string.content_delete_sensor), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		assertEquals("", rows(list));
		assertEquals(0, sensors().size());
		assertEquals(0, zones().getJSONArray(0).getInt(0));
	}

	@Test
	public void learnTestZoneSmartZoneAndUpgradePushesShown() throws Exception {
		MainActivity m = main();
		// another phone of the family adds a zone; the sensor transmits
		Panel.of(HOME).handle(156, "[156,[[\"Window\",0,0,1,0,0,0,0,0,0,0,0,0,\"\"]]]");
		Panel.learn(HOME, 1, 0);
		// the screen opens under the overlay notice: wait for the zone's own
		waitFor(() -> notice() != null && str(R.string.notice_new_zone).equals(text(notice(), R.id.noticedlg_content)), 5000);
		assertEquals(str(R.string.notice_new_zone), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		// The rows are passed as the failure message, so a missing Window row shows what the list
		// held.
		assertTrue(rows(m.findViewById(R.id.lv_arealist)), rows(m.findViewById(R.id.lv_arealist)).contains("Window\n4\n"));
		push("[170,[5,[2,\"Hall\"]]]");
		// Event 5 toasts the host id partly masked, with zone number and name.
		assertEquals("H**0001:Zone:2 Name:Hall", toast());
		push("[170,[6,[2,\"Hall\"]]]");
		assertEquals(HOME + " " + str(R.string.need_check_smartzone) + "\r\n" + str(R.string.zone_no) + "2 Hall",
				text(notice(), R.id.noticedlg_content));
		push("[170,[8,[0,0,40]]]");
		// Event 8 with progress 40 toasts a percentage, while the final push with 100 opens a
		// notice reporting the upgrade done.
		assertEquals(str(R.string.upgradefw) + " : 40%", toast());
		push("[170,[8,[0,3,100]]]");
		assertEquals(str(R.string.upgradefw) + str(R.string.done), text(notice(), R.id.noticedlg_content));
		// a learn result while the user has no host is for no screen
		MyAppContext.getInstance().setDeviceList(new ArrayList<DeviceNode>());
		MyAppContext.getInstance().setCurrentNode((DeviceNode) null);
		// With no device list and no current node, the learn result must return without throwing;
		// the test passes if it does.
		m.onLearnResult(HOME, 1, 0, "Window");
	}

	@Test
	public void hostSettingsGridReadSetAndOpened() throws Exception {
		MainActivity m = main();
		page(m, 2);
		GridView grid = m.findViewById(R.id.gridView);
		String shown = shown(grid);
		// The grid shows the values read with 106, e.g. 3, 15 and the time zone GMT+1:00.
		assertTrue(shown, shown.contains("\n3\n") && shown.contains("\n15\n") && shown.contains("GMT+1:00"));
		// a cell scrolled in reuses the view of a cell without a value, or with the small one
		TextView fresh = grid.getAdapter().getView(1, null, grid).findViewById(R.id.setting_item_value_tv);
		View reused = grid.getAdapter().getView(7, grid.getAdapter().getView(0, null, grid), grid);
		TextView value = grid.getAdapter().getView(1, reused, grid).findViewById(R.id.setting_item_value_tv);
		// A reused cell must have its value made visible and its text size reset to that of a
		// fresh cell.
		assertEquals(View.VISIBLE, value.getVisibility());
		assertEquals(fresh.getTextSize(), value.getTextSize(), 0.01);
		item(grid, 1);
		// Wheel index 5 sets the first setting to 300 and index 40 the seventh to 40. Time-zone
		// wheels 7 and 2 store -330 minutes, shown as GMT-5:30.
		pick(R.id.numberPicker, 5);
		item(grid, 3);
		pick(R.id.numberPicker, 40);
		item(grid, 7);
		pick(R.id.numberPicker1, 7);
		pick(R.id.numberPicker2, 2);
		JSONArray config = panel(106);
		assertEquals(300, config.getInt(0));
		assertEquals(40, config.getInt(6));
		assertEquals(-330, config.getInt(9));
		assertTrue(shown(grid).contains("GMT-5:30"));
		// voice language
		item(grid, 8);
		pick(R.id.numberPicker, 4);
		assertEquals(str(R.string.confirm_to_update_language), text(notice(), R.id.noticedlg_content));
		// The language index 4 is written only after confirmation, as value 5 in the eighth
		// setting; a prompt notice follows.
		click(notice(), R.id.tv_ok);
		assertEquals(5, panel(106).getInt(7));
		assertEquals(str(R.string.please_note_host_prompt), text(notice(), R.id.noticedlg_content));
		item(grid, 8);
		pick(R.id.numberPicker, 9);
		// Wheel index 9 is refused with a toast and nothing is written.
		assertEquals(str(R.string.notsupportnow), toast());
		started();
		item(grid, 2);
		// Grid items 2, 6, 4 and 0 each open their own settings screen.
		assertStarts(DelayTimeSetting.class);
		item(grid, 6);
		assertStarts(EditVolumActivity.class);
		item(grid, 4);
		assertStarts(SubAutoArmSettingActivity.class);
		item(grid, 0);
		assertStarts(AlarmReceiptChooseActivity.class);
	}

	@Test
	public void aSettingTheHostDoesNotTakeIsNotKept() throws Exception {
		MainActivity m = main();
		page(m, 2);
		GridView grid = m.findViewById(R.id.gridView);
		item(grid, 1);
		pick(R.id.numberPicker, 5);
		// While online the pick is stored as 300; after the host goes offline, picking 7 changes
		// neither the panel nor the local copy.
		assertEquals(300, panel(106).getInt(0));
		clientJNI.standinSetOnline(HOME, false);
		Host.idle(300);
		item(grid, 1);
		pick(R.id.numberPicker, 7);
		assertEquals(300, panel(106).getInt(0));
		assertEquals(300, MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostConfig().getringTime());
	}

	@Test
	public void branches_statusReadFailsAndThePanelRefuses() throws Exception {
		// a panel that cannot answer the status read (100)
		JSONObject data = Panel.data();
		// Without its info the panel cannot answer the status read, so opening the screen toasts
		// fail.
		data.getJSONObject("panel").remove("info");
		panelData(data);
		MainActivity m = main();
		waitFor(() -> str(R.string.fail).equals(toast()), 5000);
		assertEquals(str(R.string.fail), toast());
		// arm away with the front door open: refused, then forced
		Panel.trigger(HOME, 1, 1);
		Host.idle(300);
		tap(m.findViewById(R.id.ll_awayarm));
		// With zone 1 open the away arm is refused: the panel's newest log is the zone event, and
		// the notice offers forced arm.
		assertEquals("4,1", lastLog());
		MyNoticeDialog refused = notice();
		assertEquals(str(R.string.need_check_smartzone) + ":\r\n" + str(R.string.zone_no) + ":1", text(refused, R.id.noticedlg_content));
		assertEquals(str(R.string.forcearm), text(refused, R.id.tv_ok));
		click(refused, R.id.tv_ok);
		// Forcing logs the away arm and marks its button selected.
		assertEquals("2,4", lastLog());
		assertEquals(str(R.string.ok), toast());
		assertEquals(R.drawable.button_2, background(m.findViewById(R.id.ll_awayarm)));
		// a zone a rule uses cannot be deleted
		page(m, 0);
		ListView list = m.findViewById(R.id.lv_arealist);
		// Laying the list out first creates the rows that getChildAt needs.
		rows(list);
		list.getChildAt(0).performLongClick();
		click(notice(), R.id.tv_ok);
		// Front door is used by a rule, so the delete is refused and both rows and both stored
		// sensors stay.
		assertTrue(text(notice(), R.id.noticedlg_content).startsWith(str(R.string.please_del_otherfirst)));
		assertEquals("Front door\n1\nHall\n2\n", rows(list));
		assertEquals(2, sensors().size());
	}

	@Test
	public void branches_offlineHostAndSmsWithoutItsRecord() throws Exception {
		// HOST0002 is offline and has no record for SMS, so every action below is refused.
		currentHost("HOST0002");
		MainActivity m = main();
		assertEquals("HOST0002", MyAppContext.getInstance().getCurrentNode().getGUID());
		// Opening the screen for an offline host shows an offline notice first.
		assertEquals(str(R.string.offline), text(notice(), R.id.noticedlg_content));
		click(notice(), R.id.tv_ok);
		page(m, 0);
		ShadowToast.reset();
		page(m, 1);
		assertEquals(str(R.string.offline), toast());
		ShadowToast.reset();
		tap(m.findViewById(R.id.ll_awayarm));
		assertEquals(str(R.string.offline), toast());
		page(m, 2);
		started();
		item(m.findViewById(R.id.gridView), 0);
		// Settings items start nothing for an offline host.
		assertNull(started());
		tap(m.findViewById(R.id.imv_cmd_mode));
		click(notice(), R.id.tv_ok);
		ShadowToast.reset();
		tap(m.findViewById(R.id.ll_awayarm));
		// In SMS mode the arm fails because the host has no stored info, not because it is
		// offline.
		assertEquals(str(R.string.has_no_device_info), toast());
	}

	private static void item(GridView grid, int position) {
		// The position is also passed as the row id.
		grid.performItemClick(null, position, position);
		// settle lets the click open its picker or activity before the caller goes on.
		settle();
	}

	/** Turns the wheel of the picker showing and, for the last wheel, presses its OK. */
	private static void pick(int wheel, int item) {
		// Acts on the most recently shown dialog, which is the picker the last item click opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(wheel)).setCurrentItem(item);
		// numberPicker1 is the first of two wheels and has no OK of its own; other wheels press OK
		// at once.
		if (wheel != R.id.numberPicker1)
			click(d, R.id.bt_ok);
	}

	private static void push(String notify) {
		// Delivers the push to the app as if the relay had forwarded it from HOME; the idle lets
		// it be shown.
		clientJNI.standinNotify(HOME, notify);
		Host.idle(300);
	}

	/** The texts of a list or grid, all its items laid out as on a tall screen. */
	private static String shown(View v) {
		// Fixed size 480x2000 makes the view lay out every item; without a layout pass no children
		// exist and no texts are found.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 2000);
		return Host.texts(v);
	}

	private static String rows(ListView list) {
		shown(list);
		StringBuilder sb = new StringBuilder();
		// Only children holding a sensor name are counted, so other rows add no text.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.tv_sensor_name) != null)
				sb.append(Host.texts(list.getChildAt(i)));
		return sb.toString();
	}

	private static List<DeviceSensor> sensors() {
		// Sensors stored for HOME in the logged-in user's table, as the app's own sync leaves
		// them.
		return new SqlSensor(Host.app(), MyAppContext.getInstance().getLoginUserId()).getSensors(HOME);
	}

	private static JSONArray zones() throws Exception {
		// Element 0 of the reply's payload is read as a count, expected to fall from 2 to 1 to 0
		// as zones are deleted.
		return new JSONArray(Host.panel(102, "[102,[1,10]]")).getJSONArray(1);
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the point (5,5) lies inside the button.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
		// The idle lets the button's handlers run, such as the permission request or the end of
		// recording.
		Host.idle(200);
	}
}
