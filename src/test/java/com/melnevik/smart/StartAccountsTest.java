/*
 * Robolectric tests that drive the app from launch through login, account creation, password
 * reset, network changes and pushes, checking screens, toasts, dialogs, sounds and the relay's
 * account state. Much of the state they touch is static (MyAppContext's status fields and LAN
 * address, Constant.SERVER_ADDR, WifiIpc.VERSION, the sensor listener), so tearDown stops direct
 * mode and restores these after every test before Host.reset(). The helpers build conditions the
 * app reacts to: saveAccount writes the preferences the splash logs in with, network() fakes a
 * Wi-Fi change and broadcasts it, and listen() with playing() records which sounds are started.
 * Several tests also bind UDP ports 12900 and 12901 on the loopback address, which is why the
 * direct-mode listener must be stopped between tests.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.currentHost;
import static com.melnevik.smart.Host.dialogText;
import static com.melnevik.smart.Host.login;
import static com.melnevik.smart.Host.main;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.started;
import static com.melnevik.smart.Host.str;
import static com.melnevik.smart.Host.tapLogin;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static com.melnevik.smart.Host.type;
import static com.melnevik.smart.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.ForgotPasswordActivity;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.NewAccountActivity;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.activitys.SplashActivity;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import gcm.play.android.samples.com.gcmquickstart.MyFcmMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Panel;
import tsvClient.pkg.clientJNI;

/** Start, accounts, the background service, pushes. */
@RunWith(RobolectricTestRunner.class)
public class StartAccountsTest {

	/**
	 * The four runtime permissions the splash asks for; tests that skip its request flow grant
	 * them directly with grantPermissions.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Filled only by the create listener that listen() installs, so playing() always answers false
	 * in a test that did not call listen().
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();	// made on the main thread

	@After
	public void tearDown() throws Exception {
		// Direct mode is left first, and the pause lets the UDP listener wind down before the next
		// test binds port 12901 again.
		if (app().isLinkDirectly()) {
			app().setDirectMode(null);	// stops the UDP listener
			Thread.sleep(600);
		}
		// These fields are static, so a value set by one test (SERVER_ADDR by the Restarted
		// application, VERSION by the probe reply) would otherwise carry into the next.
		Constant.SERVER_ADDR = "app-server.example";
		// A chained assignment: all three statuses go back to 0.
		MyAppContext.gsmStatus = MyAppContext.wifiStatus = MyAppContext.serverStatus = 0;
		WifiIpc.VERSION = "1.1";
		Host.reset();
	}

	/**
	 * The app's own singleton, used for login and device state, while Host.app() serves the
	 * Android Context calls.
	 */
	private static MyAppContext app() {
		return MyAppContext.getInstance();
	}

	private static void saveAccount(String user, String password, boolean auto) {
		// Writes the keys the splash reads for auto login; commit() is synchronous, so the values
		// are in place before the next activity opens.
		Host.app().getSharedPreferences("iwt_login_set", 0).edit().putString("username", user)
				.putString("password", password).putBoolean("autologin", auto).commit();
	}

	private static String savedPassword() {
		// Null when nothing was ever stored; the tests expect "", meaning the app itself wrote an
		// empty password.
		return Host.app().getSharedPreferences("iwt_login_set", 0).getString("password", null);
	}

	private static int relayLogin(String user, String password) {
		return clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, password, new long[1], 5000,
				new long[1]);
	}

	private static boolean panelStatus(String guid, int status) {
		// Sends the panel command 100 with an empty body and checks the reply's first status
		// field; after away-arm, for example, the reply must begin "[100,[1,".
		return Panel.of(guid).handle(100, "").text.startsWith("[100,[" + status + ",");
	}

	/** The phone joins the Wi-Fi network ssid (null: no network) and Android says so. */
	private static void network(String ssid) {
		// A null ssid clears the active network, which the app takes as no connection at all.
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The SSID is set only when connected; tests pass it both with quotes, as Android reports
		// it, and without, and both forms enter direct mode.
		if (ssid != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(ssid);
			shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
		// The app only notices the change through this broadcast; the idle lets its receiver and
		// any follow-up work run.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(300);
	}

	/** Sounds play (any source) and the test hears which; dialogs may draw over other apps. */
	private void listen() {
		// Every data source gets default media info, so a player can be prepared and started
		// whatever file the app names.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		// Each player the app creates is recorded with its shadow, whose state playing() later
		// reads.
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
		ShadowSettings.setCanDrawOverlays(true);
	}

	private boolean playing(int raw) {
		// Builds the android.resource URI of the raw sound; only a recorded player with that
		// source and in STARTED state counts, so a player stopped after the dialog closes gives
		// false.
		DataSource ds = DataSource.toDataSource("android.resource://" + Host.app().getPackageName() + "/" + raw);
		for (ShadowMediaPlayer s : players)
			if (ds.equals(s.getDataSource()) && s.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}

	@Test
	public void firstStartShowsWhatsNewAsksPermissionsAndLogsInWithTheSavedAccount() throws Exception {
		// The application starts Alarmservice by itself when it is created, before the test does
		// anything; this call also takes that start off the queue.
		assertEquals(Alarmservice.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		saveAccount("alice", "alice123", true);
		Host.startService();
		Activity splash = Host.open(SplashActivity.class,
				Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
		ViewPager pager = splash.findViewById(R.id.whatsnew_viewpager);
		// Four what's-new pages are shown on the first start of this version.
		assertEquals(4, pager.getAdapter().getCount());
		Host.grantRequests(splash);
		for (String p : PERMISSIONS)
			assertEquals(p, PackageManager.PERMISSION_GRANTED, Host.app().checkSelfPermission(p));
		Host.idle(300);
		assertNull(started());	// the pages wait for the user's swipe
		// Jumping to the last page and swiping past it is what leaves the splash; the idle then
		// covers the auto login with the saved account.
		pager.setCurrentItem(3);
		Host.swipeLeft(splash);
		Host.idle(800);
		assertTrue(Host.next() instanceof MainActivity);
		assertEquals("alice", app().getLoginUserId());
		// 1 means the relay still holds the login handle as valid.
		assertEquals(1, clientJNI.TSV_C_LoginIsValid(app().hLoginId));
	}

	@Test
	public void withoutAutoLoginOrWithAWrongSavedPasswordTheLoginScreenOpens() {
		Host.startService();
		shadowOf(Host.app()).grantPermissions(PERMISSIONS);
		// true marks this version as already started, so the splash skips the what's-new pages.
		Utils.isFirstStartForThisVersion(Host.app(), true);	// not the first start of this version
		saveAccount("alice", "alice123", false);
		Host.open(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), started());
		// A handle of 0 means no login was attempted with the saved account.
		assertEquals(0, app().hLoginId);
		// Auto login is on this time, but the saved password is wrong, so the login screen still
		// opens.
		saveAccount("alice", "wrong-pass", true);
		Host.open(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), started());
		assertFalse(app().isLogin());
	}

	/** The app starts again after the relay server was changed (the last run saved it). */
	public static class Restarted extends MyAppContext {
		@Override
		public void onCreate() {
			// The preference is written before super.onCreate(), so the app's own startup reads
			// it; written after, Constant.SERVER_ADDR would keep its default.
			getSharedPreferences("DevInfo", 0).edit().putString("relay_server", "relay.example").commit();
			super.onCreate();
		}
	}

	@Test
	@Config(application = Restarted.class)
	public void theRelayServerSavedLastTimeIsUsed() {
		assertEquals("relay.example", Constant.SERVER_ADDR);
	}

	@Test
	public void logInOpensTheMainScreen() {
		Host.startService();
		LoginActivity a = Host.open(LoginActivity.class, null);
		// Ticking remember-me is what makes the app save both fields for the second login screen
		// below.
		a.findViewById(R.id.rememberme).performClick();
		tapLogin(a, "alice", "alice123");
		assertTrue(Host.next() instanceof MainActivity);
		assertTrue(app().isLogin());
		assertEquals(1, clientJNI.TSV_C_LoginIsValid(app().hLoginId));
		// remembered: the next login screen is filled in
		LoginActivity again = Host.open(LoginActivity.class, null);
		assertEquals("alice", text(again, R.id.login_edit_account));
		assertEquals("alice123", text(again, R.id.login_edit_password));
	}

	@Test
	public void wrongPasswordIsShown() {
		// An empty password is refused before any request, with this toast.
		LoginActivity a = login("alice", "");
		assertEquals("Please enter id and password", ShadowToast.getTextOfLatestToast());
		tapLogin(a, "alice", "wrong-pass");
		assertEquals(Host.app().getString(R.string.toast_login_wrong_info), ShadowToast.getTextOfLatestToast());
		assertFalse(app().isLogin());
		// Nothing started: the login screen stays on top and its button stays visible.
		assertNull(started());
		assertTrue(a.findViewById(R.id.bt_login).isShown());
	}

	private static NewAccountActivity newAccount() {
		// The login screen's new-account link opens the form through the started intent that
		// next() reads.
		Host.open(LoginActivity.class, null).findViewById(R.id.ll_new_account).performClick();
		return next(NewAccountActivity.class);
	}

	private static String apply(Activity a, String user, String mail, String pwd, String pwd2) {
		// All four fields are filled anew on every call, so one form is reused for each case.
		type(a, R.id.ed_phone, user);
		type(a, R.id.ed_mailaddr, mail);
		type(a, R.id.ed_password, pwd);
		type(a, R.id.ed_password2, pwd2);
		a.findViewById(R.id.tv_confirm).performClick();
		Host.idle(300);
		// The toast the confirm tap left, which tells which check stopped the request or whether
		// it went through.
		return toast();
	}

	@Test
	public void createAnAccount() {
		NewAccountActivity a = newAccount();
		assertEquals(str(R.string.toast_apply_ok), apply(a, "carol1", "carol@example.com", "carol123", "carol123"));
		assertEquals(LoginActivity.class.getName(), started());
		assertEquals(0, relayLogin("carol1", "carol123"));
		// After a new account the login screen is given the name only: the saved password is "".
		assertEquals("", savedPassword());	// the login screen gets the name only
	}

	@Test
	public void accountInputChecksAndAnExistingAccount() {
		NewAccountActivity a = newAccount();
		String mail = "carol@example.com", pwd = "carol123";
		// One rule per line: "car" is 3 characters, under 6; "car ol" has a space; "car12" is a
		// 5-character password; the two passwords differ; the mail has a space; "carol" has no @.
		assertEquals(str(R.string.toast_user_name_6_16), apply(a, "car", mail, pwd, pwd));
		assertEquals(str(R.string.toast_user_name_nospace), apply(a, "car ol", mail, pwd, pwd));
		assertEquals(str(R.string.toast_input_password_6_16), apply(a, "carol1", mail, "car12", "car12"));
		assertEquals(str(R.string.toast_password_unmatch), apply(a, "carol1", mail, pwd, "carol124"));
		assertEquals(str(R.string.toast_mail_no_space), apply(a, "carol1", "carol @example.com", pwd, pwd));
		assertEquals(str(R.string.toast_wrong_mailaddr), apply(a, "carol1", "carol", pwd, pwd));
		// carol1 still cannot log in, so none of the rejected forms created the account.
		assertEquals(clientJNI.ERR_WRONG_PASSWORD, relayLogin("carol1", pwd));	// nothing reached the relay
		// An existing name is refused by the relay, and alice keeps her old password.
		assertEquals(str(R.string.toast_apply_id_exist), apply(a, "alice", mail, "other123", "other123"));
		assertEquals(0, relayLogin("alice", "alice123"));
		assertNull(started());
	}

	private static String reset(Activity a, String user, String code, String pwd) {
		type(a, R.id.new_account_tel_num_edittext, user);
		type(a, R.id.sms_verify_code_edittext, code);
		type(a, R.id.new_password_edittext, pwd);
		a.findViewById(R.id.reset_password_button).performClick();
		Host.idle(300);
		return toast();
	}

	private static String askCode(Activity a, String user) {
		type(a, R.id.new_account_tel_num_edittext, user);
		a.findViewById(R.id.resend_sms_code_textview).performClick();
		Host.idle(300);
		return toast();
	}

	@Test
	public void resetAPasswordWithTheCodeSent() {
		Host.open(LoginActivity.class, null).findViewById(R.id.forget_passwd_button).performClick();
		// Built from the intent the login screen's button started, so any extras it carries reach
		// the activity.
		ActivityController<ForgotPasswordActivity> c = Robolectric.buildActivity(ForgotPasswordActivity.class,
				shadowOf(Host.app()).getNextStartedActivity()).setup();
		ForgotPasswordActivity a = c.get();
		assertEquals(str(R.string.ok), askCode(a, "alice"));
		// Right after a code is sent the button shows a countdown: three digits from 100 to 119,
		// then a newline.
		assertTrue(Host.texts(a.findViewById(R.id.resend_sms_code_textview)).matches("1[01]\\d\n"));	// countdown
		// The code the relay holds for alice, read back through clientJNI, so the reset succeeds.
		assertEquals(str(R.string.ok), reset(a, "alice", clientJNI.standinResetCode("alice"), "alice456"));
		assertEquals(0, relayLogin("alice", "alice456"));
		c.destroy();
	}

	@Test
	public void resetInputChecksWrongCodeAndUnknownUser() {
		ActivityController<ForgotPasswordActivity> c = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		ForgotPasswordActivity a = c.get();
		// An empty name is refused before asking the relay.
		assertEquals(str(R.string.toast_input_phone_number), askCode(a, ""));
		assertEquals(str(R.string.ok), askCode(a, "alice"));
		// A second request at once is refused while the countdown from the first one still runs.
		assertEquals(str(R.string.toast_please_wait), askCode(a, "alice"));
		// Format checks come before the relay: "12345" has 5 digits, not 6, and "al456" is a
		// 5-character password.
		assertEquals(str(R.string.toast_verification_code_6), reset(a, "alice", "12345", "alice456"));
		assertEquals(str(R.string.toast_input_password_6_16), reset(a, "alice", "123456", "al456"));
		// Picks a six-digit code sure to differ from the one sent, whichever of the two it is.
		String wrong = "111111".equals(clientJNI.standinResetCode("alice")) ? "222222" : "111111";
		assertEquals(str(R.string.fail), reset(a, "alice", wrong, "alice456"));
		// A failed reset leaves alice's old password working.
		assertEquals(0, relayLogin("alice", "alice123"));
		// An unknown user is reported only after the code and password pass their format checks.
		assertEquals(str(R.string.toast_no_usrid), reset(a, "nobody", "123456", "nobody12"));
		c.destroy();
	}

	@Test
	public void theServiceLogsInAgainWhenTheNetworkReturns() throws Exception {
		main();
		assertEquals("", savedPassword());	// remember me was not ticked
		long first = app().hLoginId;
		DeviceNode before = app().getCurrentNode();
		// Losing the network ends the relay login.
		network(null);
		assertFalse(app().isLogin());
		// meanwhile bobby renames the host on his phone
		long[] bob = new long[1];
		// A second session at the relay renames HOST0001 to "Casa" while this phone is offline;
		// the app can only see it by reading the host list again.
		clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, "bobby", "bobby123", bob, 5000, new long[1]);
		assertEquals(0, clientJNI.TSV_C_ModifyDevItem(bob[0], "HOST0001", 1, "Casa", 5000));
		network("HomeNet");
		// the host list read anew (the node of before kept its status meanwhile)
		assertTrue(waitFor(() -> app().isLogin() && app().getCurrentNode() != before
				&& app().getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc(), 6000));
		// A fresh login gives a new handle.
		assertNotEquals(first, app().hLoginId);
		assertEquals(2, app().getDevList().size());
		DeviceNode cur = app().getCurrentNode();
		assertEquals("HOST0001 Casa +15550100", cur.getGUID() + " " + cur.getDeviceName() + " "
				+ cur.getAlarmCenterParam().getHostNum());
		Host.idle(200);
		assertEquals(str(R.string.ok), toast());	// the main screen heard of it
	}

	@Test
	public void aLoginOnAnotherPhoneEndsThisSession() {
		main();
		// Another login for alice at the relay, which this session must hear about.
		clientJNI.standinAnotherLogin("alice");
		Host.idle(300);
		assertFalse(app().isLogin());
		assertEquals(str(R.string.toast_another_login), toast());
	}

	@Test
	public void onThePanelsWifiTheAppTalksToItOverTheLan() throws Exception {
		shadowOf(Host.app()).grantPermissions(PERMISSIONS);
		Utils.isFirstStartForThisVersion(Host.app(), true);
		// The quoted form Android reports; the app finds the host GUID after the IWTAC_ prefix,
		// HOST0001 here.
		network("\"IWTAC_HOST0001\"");
		Host.startService();
		Host.open(SplashActivity.class, null);
		// Direct mode begins at once on this SSID, and the LAN address follows within the wait.
		assertTrue(app().isLinkDirectly());
		assertTrue(waitFor(() -> "127.0.0.1".equals(MyAppContext.lanIpaddr), 7000));
		MainActivity main = next(MainActivity.class);
		DeviceNode node = app().getCurrentNode();
		assertEquals("HOST0001", node.getGUID());
		// Direct mode holds only the panel whose network the phone is on.
		assertEquals(1, app().getDevList().size());
		assertTrue(waitFor(() -> node.getAlarmCenterParam().isGetHostStatusSuc(), 1000));	// command 100 over the LAN
		assertEquals("+15550100", node.getAlarmCenterParam().getHostNum());
		main.findViewById(R.id.ll_awayarm).performClick();
		// Away-arm on the main screen reaches the panel, which then reports status 1.
		assertTrue(waitFor(() -> panelStatus("HOST0001", 1), 2000));
		// the panel's pushes come to the UDP listener
		byte[] push = "[170,[1,[2]]]".getBytes();
		try (DatagramSocket s = new DatagramSocket()) {
			// Port 12901 on the loopback address is where the app's UDP listener waits for pushes.
			s.send(new DatagramPacket(push, push.length, InetAddress.getByName("127.0.0.1"), 12901));
		}
		// The 170 push with body [1,[2]] sets the host status to 2.
		assertTrue(waitFor(() -> node.getAlarmCenterParam().getHostStatus() == 2, 2000));
	}

	@Test
	public void theListenerStartsOnTheNextDirectLinkWhenItsPortWasTaken() throws Exception {
		main();
		// The port is held during the first direct link, so the listener cannot bind; leaving the
		// try frees it, and the second network change must start the listener.
		try (DatagramSocket taken = new DatagramSocket(12901)) {
			network("IWTAC_HOST0001");
		}
		network("IWTAC_HOST0001");
		DeviceNode node = app().getCurrentNode();
		byte[] push = "[170,[1,[2]]]".getBytes();
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(push, push.length, InetAddress.getByName("127.0.0.1"), 12901));
		}
		assertTrue(waitFor(() -> node.getAlarmCenterParam().getHostStatus() == 2, 2000));
	}

	@Test
	public void theNetworkWatchEntersAndLeavesDirectMode() throws Exception {
		main();
		long id = app().hLoginId;
		network("IWTAC_HOST0003");
		// Entering direct mode logs out of the relay: the handle becomes 0 and the old one is no
		// longer valid there.
		assertTrue(app().isLinkDirectly());
		assertFalse(app().isLogin());
		assertEquals(0, app().hLoginId);
		assertEquals(0, clientJNI.TSV_C_LoginIsValid(id));
		assertEquals(1, app().getDevList().size());
		// The GUID comes from the SSID: IWTAC_HOST0003 gives HOST0003.
		assertEquals("HOST0003", app().getCurrentNode().getGUID());
		network("HomeNet");
		// Any other network leaves direct mode and logs in at the relay again.
		assertFalse(app().isLinkDirectly());
		// logged in again, and the main screen has the host's status (no answer left for the next test)
		assertTrue(waitFor(() -> app().isLogin() && app().getDevList().size() == 2
				&& app().getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc(), 6000));
		// After the relay login the current host is HOST0001 again, not the HOST0003 of direct
		// mode.
		assertEquals("HOST0001", app().getCurrentNode().getGUID());
	}

	@Test
	public void afterThePermissionAsksOnThePanelsWifiOnlyTheMainScreenOpens() {
		Utils.isFirstStartForThisVersion(Host.app(), true);
		network("IWTAC_HOST0001");
		Host.grantRequests(Host.open(SplashActivity.class, null));
		assertTrue(app().isLinkDirectly());
		// Only one activity is started; the second call gives null.
		assertEquals(MainActivity.class.getName(), started());
		assertNull(started());	// no login screen on top
	}

	@Test
	public void theProbeFindsThePanelAndCommandsGoOverTheLan() throws Exception {
		MainActivity main = main();
		// Plays the panel on port 12900 of the loopback address; the socket closes when the try
		// ends.
		try (DatagramSocket panel = new DatagramSocket(12900, InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				// the panel answers each phone's probe in full, then with the bare ack (a shorter reply)
				Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
				try {
					for (;;) {
						DatagramPacket p = new DatagramPacket(new byte[256], 256);
						panel.receive(p);
						// Any other packet is ignored.
						if (!new String(p.getData(), 0, p.getLength()).equals("IWTAC_PROBE_DEVICE,HOST0001"))
							continue;
						// merge counts probes per source port: the first from a port, say 40000,
						// counts 1 and gets the full ack carrying version 1.5; every later one
						// from it counts 2 or more and gets the bare ack.
						String reply = seen.merge(p.getPort(), 1, Integer::sum) == 1
								? "IWTAC_PROBE_DEVICE_ACK,HOST0001,1.5,0,0,0,1,2,1,0,0,0,0,9" : "IWTAC_PROBE_DEVICE_ACK";
						// The reply is ASCII, so its length in characters equals its byte count.
						panel.send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			});
			t.start();
			// The first full ack makes wifiStatus 2 and sets WifiIpc.VERSION to 1.5.
			assertTrue(waitFor(() -> MyAppContext.wifiStatus == 2 && "1.5".equals(WifiIpc.VERSION), 8000));
			// Passes only once VERSION, having read 1.5, has gone back to 1.1.
			assertTrue(waitFor(() -> "1.1".equals(WifiIpc.VERSION), 6000));
		}
		assertEquals("127.0.0.1", MyAppContext.lanIpaddr);
		assertEquals(1, MyAppContext.serverStatus);
		clientJNI.TSV_C_LogOut(app().hLoginId);	// the relay server is out of reach now
		// With the relay login ended, arming can only reach the panel over the LAN; panelStatus
		// confirms it arrived.
		main.findViewById(R.id.ll_awayarm).performClick();
		Host.idle(500);
		assertTrue(panelStatus("HOST0001", 1));
	}

	@Test
	public void aHostComingOnlineIsToldAndItsStatusRead() {
		// HOST0002 is chosen as current host before logging in; it starts offline, so no status is
		// read.
		currentHost("HOST0002");
		login("alice", "alice123");
		DeviceNode office = app().getCurrentNode();
		assertEquals("HOST0002", office.getGUID());
		assertFalse(office.getAlarmCenterParam().isGetHostStatusSuc());
		// The host going online is announced with its name in a toast, marked online as "1", and
		// its status read; going offline gives "0".
		clientJNI.standinSetOnline("HOST0002", true);
		Host.idle(500);
		assertEquals("Office " + str(R.string.online), toast());
		assertEquals("1", office.getOnline());
		assertTrue(office.getAlarmCenterParam().isGetHostStatusSuc());
		assertEquals("+15550100", office.getAlarmCenterParam().getHostNum());
		clientJNI.standinSetOnline("HOST0002", false);
		Host.idle(300);
		assertEquals("Office " + str(R.string.offline), toast());
		assertEquals("0", office.getOnline());
	}

	@Test
	public void theCurrentHostOfflineIsShownAndTakesNoCommand() throws Exception {
		currentHost("HOST0002");
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity main = main();
		assertEquals("HOST0002", app().getCurrentNode().getGUID());
		// Opening the main screen with an offline current host shows a dialog saying so.
		assertTrue(dialogText().contains(str(R.string.offline)));
		main.findViewById(R.id.imv_history).performClick();
		assertEquals(str(R.string.offline), toast());
		assertNull(started());
		// Clears the toasts, so the next check sees only the one left by the arming tap.
		ShadowToast.reset();
		main.findViewById(R.id.ll_awayarm).performClick();
		Host.idle(300);
		assertEquals(str(R.string.offline), toast());
		// The panel still reports status 3: the offline host never received the away-arm.
		assertTrue(panelStatus("HOST0002", 3));
	}

	@Test
	public void aPanelPushBecomesANotificationOrAnAlarmDialogWithSound() throws Exception {
		listen();
		main();
		Panel.trigger("HOST0001", 1, 1);	// the front door opens while disarmed: a notice
		Host.idle(500);
		NotificationManager nm = (NotificationManager) Alarmservice.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(1);	// after the service's own
		assertEquals(str(R.string.notice), n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Front door" + str(R.string.dooropen)));
		Panel.setStatus("HOST0001", 1);
		// Once the panel is armed away, the same trigger gives an alarm dialog and the alarm sound
		// instead.
		Panel.trigger("HOST0001", 1, 1);	// armed away: an alarm
		Host.idle(500);
		String text = dialogText();
		assertTrue(text, text.contains(str(R.string.alarm)) && text.contains("Front door:" + str(R.string.dooropen)));
		assertTrue(playing(R.raw.alarm));
		// OK closes the dialog and stops the sound.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(playing(R.raw.alarm));
		// a zone learnt at the panel reaches the screen waiting for it
		List<String> zones = new ArrayList<String>();
		// The listener is static; it is cleared after the push so it cannot reach other tests.
		TsvBroadcastReceiver.setNewSensorDeviceListener((cmd, no, id, name, join) -> zones.add(no + " " + name + " " + join));
		// The push's zone number 5, name and join flag 1 arrive as "5 Hall 2 true".
		clientJNI.standinNotify("HOST0001", "[170,[4,[5,\"Hall 2\",1]]]");
		Host.idle(300);
		TsvBroadcastReceiver.setNewSensorDeviceListener(null);
		assertEquals("[5 Hall 2 true]", zones.toString());
	}

	@Test
	public void aFirebasePushShowsADialogAndTheTokenReachesTheRelay() throws Exception {
		listen();
		main();
		Host.idle(200);
		// After login the app passes its Firebase token to the relay for alice.
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), clientJNI.standinToken("alice"));
		MyFcmMessagingService fcm = Robolectric.buildService(MyFcmMessagingService.class).create().get();
		// "sound" makes this an alarm with sound, and "sp" 1 reaches the notification screen as
		// specialtype 1.
		fcm.onMessageReceived(new RemoteMessage("1234567890",
				Map.of("message", "Home: front door alarm", "sp", "1", "sound", "alarm.mp3")));
		Host.idle(300);
		String alarmText = dialogText();
		assertTrue(alarmText, alarmText.contains(str(R.string.alarm)) && alarmText.contains("Home: front door alarm"));
		assertTrue(playing(R.raw.alarm));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Intent in = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(ShowNotificationActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("specialtype", 0));
		assertEquals("Home: front door alarm", in.getStringExtra("message"));
		assertFalse(playing(R.raw.alarm));
		// a message without "sound" is a plain notice
		fcm.onMessageReceived(new RemoteMessage("1234567890", Map.of("message", "Home: back door opened", "sp", "0")));
		Host.idle(300);
		String noticeText = dialogText();
		assertTrue(noticeText, noticeText.contains(str(R.string.notice)) && noticeText.contains("Home: back door opened"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		// A notice's OK starts no activity.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// without the right to draw over other apps the settings screen opens instead (no "sp": 0)
		ShadowSettings.setCanDrawOverlays(false);
		assertFalse(AppAuthorityCheck.HasFloatWinPemission(Host.app()));
		// With no overlay right the app opens the overlay settings screen instead of a dialog.
		fcm.onMessageReceived(new RemoteMessage("1234567890", Map.of("message", "Home: window opened")));
		Host.idle(300);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Host.app()).getNextStartedActivity().getAction());
		ShadowSettings.setCanDrawOverlays(true);
		assertTrue(AppAuthorityCheck.HasFloatWinPemission(Host.app()));
	}
}
