/*
 * Robolectric tests for the settings menu and the screens it opens: binding a host by scanned
 * code, switching and renaming hosts, member authorization, logout, about and firmware, Wi-Fi
 * setup in access-point mode, hotspot and APN, and the QR-code and unbind screen. Its static
 * helpers read on-screen dialogs, answer the latest text-entry dialog, feed a scan result back to
 * the settings screen, and query the relay client through clientJNI listeners. SettingsMoreTest
 * reuses some of these helpers. State lives in static Host and MyAppContext fixtures, so tearDown
 * clears the standin.panel property and resets Host after every test.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.click;
import static com.melnevik.smart.Host.main;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.panel;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static com.melnevik.smart.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.AuthorizationActivity;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SetUpHotspotActivity;
import com.melnevik.smart.activitys.SetUpWifiActivity;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.activitys.ShowQrCodeActivity;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smarthome1.R;
import com.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Panel;
import tsvClient.pkg.clientJNI;

/** The settings menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		// Clears any value a test set for the standin.panel system property, so it never carries
		// over into the next test.
		System.clearProperty("standin.panel");
		Host.reset();
	}

	/** Logged in, the main screen opens and its settings menu is tapped. */
	static SettingActivity settings() throws Exception {
		// main() logs in, and the menu tap starts the settings screen that next() returns.
		main().findViewById(R.id.menu).performClick();
		return next(SettingActivity.class);
	}

	/** The texts of the dialogs on screen. */
	static String dialogs() {
		StringBuilder sb = new StringBuilder();
		// getShownDialogs also keeps dialogs that were shown earlier and since closed, so only
		// those still showing are read.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				sb.append(Host.texts(d.getWindow().getDecorView()));
		return sb.toString();
	}

	/** The messages of the notice dialogs on screen. */
	static List<String> notices() {
		List<String> out = new ArrayList<String>();
		// Only notice dialogs have a noticedlg_content view; other dialogs on screen are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.noticedlg_content) != null)
				out.add(text(d, R.id.noticedlg_content));
		return out;
	}

	/** Types into the text-entry dialog shown last and confirms. */
	static void enter(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_edittext)).setText(text);
		click(R.id.tv_ok);
	}

	/** The relay server's host list for the logged-in user. */
	static String relayHosts() {
		// A one-element array holds the reply because a lambda can only assign into an effectively
		// final reference. The listener is registered before the request goes out, and the result
		// is null if no reply arrives within the 100 ms idle.
		final String[] xml = new String[1];
		clientJNI.addDeviceListListener(x -> xml[0] = x);
		clientJNI.TSV_C_Request_DeviceList(MyAppContext.getInstance().hLoginId, 0, null);
		Host.idle(100);
		return xml[0];
	}

	/** The relay server's member list of a host. */
	static String relayMembers(String guid) {
		// Works like relayHosts, but reads the member list of the host with the given GUID.
		final String[] xml = new String[1];
		clientJNI.addUserListListener(x -> xml[0] = x);
		clientJNI.TSV_C_GetGroupUserList(MyAppContext.getInstance().hLoginId, guid);
		Host.idle(100);
		return xml[0];
	}

	/** The camera scans text for the scanner that the settings screen started. */
	static void scan(SettingActivity s, String text) {
		// Asserts that the screen really started the scanner for a result, then returns the
		// scanned text to it under the extra "result".
		Intent started = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(s).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", text));
		Host.idle(300);
	}

	@Test
	public void scannedCodeBindsTheHost() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_addEquipment).performClick();
		Host.grantRequests(s);
		// The scanned text contains a space, yet the bind still succeeds for HOST0003 under the
		// relay name Cabin.
		scan(s, "HOST 0003");
		assertTrue(dialogs(), dialogs().contains(s.getString(R.string.toast_bind_ok_admin)));
		assertTrue(MyAppContext.getInstance().getNodeByDeviceID("HOST0003") != null);
		assertTrue(relayHosts().contains("<GUID>HOST0003</GUID><DeviceName>Cabin</DeviceName>"));
	}

	@Test
	public void bindOrAuthorizeRefused() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_addEquipment).performClick();
		Host.grantRequests(s);
		scan(s, "HOST0001");
		// Binding an already bound host shows the refusal followed by its owner's account, alice.
		// An unknown id gets its own message and adds nothing to the relay.
		assertTrue(dialogs().contains(s.getString(R.string.toast_bind_fail_alreadybind) + "alice"));
		s.findViewById(R.id.fl_addEquipment).performClick();
		scan(s, "NOHOST");
		assertTrue(dialogs().contains(s.getString(R.string.toast_bind_fai_wrongdevid)));
		assertFalse(relayHosts().contains("NOHOST"));
		// the admin authorizes a member who is already bound, then an unknown account
		s.findViewById(R.id.fl_authorization).performClick();
		AuthorizationActivity a = next(AuthorizationActivity.class);
		for (String user : new String[] {"bobby", "nobody"}) {
			a.findViewById(R.id.family_member_authorize_button).performClick();
			enter(user);
			assertEquals(a.getString(R.string.toast_bind_ng), toast());
		}
		assertFalse(relayMembers("HOST0001").contains("nobody"));
	}

	@Test
	public void switchAndRenameHosts() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_switchEquipment).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		// Long-pressing row 0 renames the first host. The rename shows both on the relay and in
		// the still-open list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		enter("Home 2");
		assertEquals(s.getString(R.string.ok), toast());
		assertTrue(relayHosts().contains("<DeviceName>Home 2</DeviceName>"));
		assertTrue(Host.texts(list).contains("Home 2"));
		// A plain tap on row 1 makes HOST0002 the current host and closes the dialog.
		list.performItemClick(null, 1, 1);
		Host.idle(100);
		assertEquals("HOST0002", MyAppContext.getInstance().getCurrentNode().getGUID());
		assertFalse(dialogs().contains("Home 2"));
	}

	@Test
	public void longPressOnAHostGoneFromTheListIsIgnored() throws Exception {
		SettingActivity s = settings();
		MyAppContext app = MyAppContext.getInstance();
		List<DeviceNode> hosts = Arrays.asList(app.getNodeByIndex(0), app.getNodeByIndex(1));
		s.findViewById(R.id.fl_switchEquipment).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		// while the dialog shows Home and Office, a new host list holds Home alone
		app.setDeviceList(new ArrayList<>(hosts.subList(0, 1)));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		app.setDeviceList(new ArrayList<>(hosts));
		s.findViewById(R.id.fl_authorization).performClick();
		AuthorizationActivity a = next(AuthorizationActivity.class);
		a.findViewById(R.id.family_member_switch_llayout).performClick();
		list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		// The same stale press is repeated from the authorization screen's switch dialog. That
		// screen must stay open.
		app.setDeviceList(new ArrayList<>(hosts.subList(0, 1)));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertFalse(a.isFinishing());
	}

	@Test
	public void logOut() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_logout).performClick();
		assertTrue(s.isFinishing());
		assertTrue(Host.next() instanceof LoginActivity);
		// Logging out turns off auto-login and stores an empty password, so the next start shows
		// the login screen.
		assertFalse(s.getSharedPreferences("iwt_login_set", 0).getBoolean("autologin", true));
		assertEquals("", s.getSharedPreferences("iwt_login_set", 0).getString("password", null));
	}

	@Test
	public void aboutAndFirmwareUpgrade() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_about).performClick();
		assertTrue(dialogs().contains("App:"));
		// Confirming the about dialog leads straight to the firmware question, and confirming that
		// asks the panel for an upgrade.
		click(R.id.tv_ok);
		assertTrue(dialogs().contains(s.getString(R.string.confirm_to_udate_firmware)));
		click(R.id.tv_ok);
		Host.idle(300);
		// the panel has no newer firmware and says so
		assertTrue(dialogs(), dialogs().contains(s.getString(R.string.upgradefw) + s.getString(R.string.already_newest)));
		s.findViewById(R.id.fl_about).performLongClick();
		assertTrue(dialogs().contains(s.getString(R.string.confirm_to_debuggateway)));
		// held and lifted, the debug question stays on top
		Host.hold(s.findViewById(R.id.fl_about));
		assertTrue(Host.dialogText().contains(s.getString(R.string.confirm_to_debuggateway)));
	}

	@Test
	public void wifiSetUpInApMode() throws Exception {
		Host.startService();
		// the phone joins the panel's own access point
		Alarmservice.getInstance().onNetWorkChange("IWTAC_HOST0001");
		SettingActivity s = Host.open(SettingActivity.class, null);
		s.findViewById(R.id.fl_wifisetup).performClick();
		SetUpWifiActivity w = next(SetUpWifiActivity.class);
		// The network scan arrives in a dialog, so the test waits up to 6000 ms for it before
		// picking its first row.
		assertTrue(waitFor(() -> dialogs().contains("HomeNet"), 6000));
		ListView aps = ShadowDialog.getLatestDialog().findViewById(R.id.formcustomspinner_list);
		aps.performItemClick(null, 0, 0);
		assertEquals("HomeNet", text(w, R.id.wifi_ssid));
		((EditText) w.findViewById(R.id.wifi_pwd)).setText("homepass1");
		w.findViewById(R.id.setup_server_ok_button).performClick();
		Host.idle(300);
		assertTrue(notices().contains(w.getString(R.string.toast_send_passwordok)));
		assertTrue(waitFor(() -> notices().contains(w.getString(R.string.toast_wifi_ok)), 5000));
		// Reads the tenth value of the first entry in the 206 reply after the setup has finished.
		assertEquals(2, new JSONArray(panel(206, "")).optJSONArray(1).optInt(9));
		for (ShadowLog.LogItem log : ShadowLog.getLogs())	// the app's log, not the stand-in panel's
			assertFalse(log.tag + ": " + log.msg, !log.tag.startsWith("standin.") && String.valueOf(log.msg).contains("homepass1"));
	}

	@Test
	public void aScanThatFindsNoNetworkGivesUp() throws Exception {
		JSONObject data = Panel.data();
		// An empty wifiList makes every scan come back with no network.
		data.getJSONObject("panel").put("wifiList", new JSONArray());
		Host.panelData(data);
		Host.startService();
		Alarmservice.getInstance().onNetWorkChange("IWTAC_HOST0001");
		SettingActivity s = Host.open(SettingActivity.class, null);
		s.findViewById(R.id.fl_wifisetup).performClick();
		SetUpWifiActivity w = next(SetUpWifiActivity.class);
		assertTrue(waitFor(() -> notices().contains(w.getString(R.string.scanapfail)), 45000));
		// After the failure notice appears, a further 2500 ms must pass without a second notice,
		// so the screen stops scanning after giving up.
		Host.idle(2500);
		assertEquals(Arrays.asList(w.getString(R.string.scanapfail)), notices());
	}

	@Test
	public void hotspotAndApn() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_hotspot).performClick();
		SetUpHotspotActivity h = next(SetUpHotspotActivity.class);
		assertEquals("12345678", text(h, R.id.ed_hotspot_pass));
		assertEquals("internet", text(h, R.id.ed_apn_name));
		// Each box writes command 212 as soon as it is tapped. The readback shows both the hotspot
		// and GSM-network changes.
		h.findViewById(R.id.cb_enable_hotspot).performClick();
		Host.idle(300);
		assertEquals(h.getString(R.string.ok), toast());
		h.findViewById(R.id.cb_enable_gsmnet).performClick();
		Host.idle(300);
		assertEquals("[212,[1,\"12345678\",1,1,\"internet\",\"\",\"\",0]]", panel(212, ""));
		h.findViewById(R.id.bt_startgprstest).performClick();
		assertTrue(notices().contains(h.getString(R.string.startgprstest)));
		assertTrue(waitFor(() -> notices().contains(h.getString(R.string.ok)), 3000));
	}

	@Test
	public void showQrCodeAndUnbind() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_qrcode).performClick();
		Host.grantRequests(s);
		ShowQrCodeActivity q = next(ShowQrCodeActivity.class);
		// The QR bitmap's pixels are decoded with zxing's QRCodeReader, so the test checks the
		// encoded host id rather than the image itself.
		Bitmap code = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.qrcode_show_imageview)).getDrawable()).getBitmap();
		int[] px = new int[code.getWidth() * code.getHeight()];
		code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText();
		assertEquals("HOST0001", text);
		assertTrue(Host.texts(q.getWindow().getDecorView()).contains("Home"));
		// Unbinding removes HOST0001 both from the app's host list and from the relay, and then
		// closes the screen.
		q.findViewById(R.id.release_binding_button).performClick();
		Host.idle(300);
		assertEquals(q.getString(R.string.ok), toast());
		assertTrue(q.isFinishing());
		assertNull(MyAppContext.getInstance().getNodeByDeviceID("HOST0001"));
		assertFalse(relayHosts().contains("HOST0001"));
	}

	@Test
	public void familyMembers() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.fl_authorization).performClick();
		AuthorizationActivity a = next(AuthorizationActivity.class);
		ListView list = a.findViewById(R.id.family_menber_mylistview);
		String rows = Host.texts(list);
		assertTrue(rows, rows.contains("Owner\nalice") && rows.contains("Son\nbobby"));
		// alice (admin) unbinds bobby, then authorizes him again
		list.getChildAt(1).findViewById(R.id.family_member_power_button).performClick();
		Host.idle(300);
		assertFalse(Host.texts(list).contains("bobby"));
		assertFalse(relayMembers("HOST0001").contains("bobby"));
		a.findViewById(R.id.family_member_authorize_button).performClick();
		enter("bobby");
		assertEquals(a.getString(R.string.toast_bind_ok), toast());
		assertTrue(Host.texts(list).contains("bobby"));
		// her own row changes her relation
		list.getChildAt(0).findViewById(R.id.family_member_power_button).performClick();
		enter("Mum");
		assertTrue(relayMembers("HOST0001").contains("<UserName>alice</UserName><Cellphone>alice</Cellphone><IsAdmin>1</IsAdmin><Relation>Mum</Relation>"));
		assertTrue(Host.texts(list).contains("Mum\nalice"));
	}
}
