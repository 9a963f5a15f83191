/*
 * Static helpers that stand in for Android's activity stack and for time passing. open, next and
 * back keep ActivityControllers in a list used as a stack, pausing, resuming and destroying them
 * and handing a closed screen's result to the one below. idle and settle drive the main looper and
 * wait on clientJNI's library thread, so the Panel's replies and pushes reach the app; tap, click,
 * tapRow and longPress act and then settle. All state is static and shared across tests (screens,
 * probeLock, the app's own statics), so reset must run after every test. Usual order: login or
 * main, then act, then next(cls) to open what the app started and back() once it has finished.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Panel;
import tsvClient.pkg.clientJNI;

/**
 * Plays Android's part for the start program and the tests: creates the service the app starts,
 * answers permission requests, opens the activities the app starts (on a stack, as Android does),
 * and lets the main looper and the stand-in library's thread run. Also what the tests share.
 */
public final class Host {

	/** The screens open, the top last. */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** The multicast lock every service's probe thread takes. */
	private static WifiManager.MulticastLock probeLock;

	/**
	 * Only static members; no instances.
	 */
	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Android creates the service that MyAppContext starts. The app's fixed addresses point at this
	 * machine for the whole run (probe threads of earlier tests may still send: never restore them).
	 */
	public static Alarmservice startService() {
		// Set before the service is built, so its probe thread sends to loopback from its first
		// packet.
		Constant.PROBE_BROADCAST_ADDR = "127.0.0.1";
		Constant.HOST_AP_ADDR = "127.0.0.1";
		// create() runs the service's onCreate.
		Alarmservice s = Robolectric.buildService(Alarmservice.class).create().get();
		// Every service's probe thread takes and releases the one static lock: a thread of an earlier
		// test that took the old lock would release this service's new one, and the next release kills
		// this service's thread. One lock for all keeps the count right.
		if (probeLock == null)
			probeLock = ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("UDPwifi");
		set(Alarmservice.class, null, "lock", probeLock);
		return s;
	}

	/** For @After: the stand-ins and the app's statics as a fresh app has them, no screens. */
	public static void reset() {
		// Clears clientJNI's state between tests.
		clientJNI.standinReset();
		// the app's NotifyParser joins the library once per process, and standinReset drops it
		set(NotifyParser.class, null, "m_notify", null);
		MyAppContext.lanIpaddr = null;
		// the service's probe thread outlives the test: without a screen it sends and sets nothing more
		MyAppContext.getInstance().actvt = null;
		// Android's default SmsManager outlives the test, and with it the last message sent
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Drops the controllers without destroying them; the next test builds new screens.
		screens.clear();
	}

	/** Sets a field of obj (null: a static field) the app or Android keeps to itself. */
	private static void set(Class<?> cls, Object obj, String name, Object value) {
		try {
			// getDeclaredField finds only fields declared by cls itself, not inherited ones, so
			// cls must be the declaring class.
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(obj, value);
		} catch (ReflectiveOperationException e) {
			// Wrapped unchecked so callers need not declare reflective exceptions.
			throw new RuntimeException(e);
		}
	}

	/** Opens a screen as Android does: the one on top is paused first. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		if (!screens.isEmpty())
			screens.get(screens.size() - 1).pause();
		// setup() takes the new screen through create, start, resume and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		// idle then settle: the first requests the new screen sends get their answers before it is
		// returned.
		idle(100);
		settle();
		return c.get();
	}

	/** The activity the app started last, opened as Android would, or null. */
	public static Activity next() {
		Intent in = shadowOf(app()).getNextStartedActivity();
		// An intent without a component, such as Android's permission screen, gives null.
		if (in == null || in.getComponent() == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(in.getComponent().getClassName());
			return open(cls, in);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity the app started last, which must be a cls, opened as Android would. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent in = shadowOf(app()).getNextStartedActivity();
		// A missing intent fails the assertion, with cls's name against null, before open is
		// reached.
		assertEquals(cls.getName(), in == null ? null : in.getComponent().getClassName());
		return open(cls, in);
	}

	/**
	 * The top screen has finished: it closes, its result goes to the screen below if that started it
	 * for one, and the screen below resumes.
	 */
	public static Activity back() {
		// Pops the top screen; it must have called finish.
		ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
		Activity a = top.get();
		assertTrue(a + " still open", a.isFinishing());
		// Full teardown, as Android does for a finished activity.
		top.pause().stop().destroy();
		ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
		ShadowActivity.IntentForResult req;
		// Walks the queued startActivityForResult requests of the screen below until one matches
		// a's intent by filterEquals (action, data, type, class and categories, not extras).
		// Requests before the match are consumed.
		do
			req = shadowOf(below.get()).getNextStartedActivityForResult();
		while (req != null && !req.intent.filterEquals(a.getIntent()));
		// A negative request code marks a plain start, and then no result is delivered.
		if (req != null && req.requestCode >= 0)
			shadowOf(below.get()).receiveResult(req.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		below.resume();
		// The resumed screen may sync, so its answers are awaited before returning.
		settle();
		return below.get();
	}

	/** The class name of the activity the app started last (null: none), past Android's own screens. */
	public static String started() {
		Intent in;
		do
			in = shadowOf(app()).getNextStartedActivity();
		while (in != null && in.getComponent() == null);	// Android's permission screen
		return in == null ? null : in.getComponent().getClassName();
	}

	/** Runs the main looper and the library's callbacks for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Runs at least once even for ms 0. idle(300) passes until 300 ms are up, each pass taking
		// at least 20 ms.
		do {
			try {
				// Waits on the library with 200, then sleeps, so callbacks its thread posts are
				// queued before the looper is drained.
				clientJNI.standinAwaitIdle(200);
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the app and the panel run until their answers are in: while a wait dialog shows (at most 8 s). */
	public static void settle() {
		// The 8 s cap keeps a dialog that never closes from hanging a test; settle then returns
		// with it still showing.
		long end = System.currentTimeMillis() + 8000;
		do
			idle(200);
		while (busy() && System.currentTimeMillis() < end);
	}

	/** The dialog on top is a wait dialog or a notice without buttons (a sync). */
	private static boolean busy() {
		Dialog top = null;
		// The last showing dialog in shown order counts as the top one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				top = d;
		View buttons = top == null ? null : top.findViewById(R.id.ll_buttons);
		// && binds before ||: a progress dialog is always busy; any other dialog is busy only when
		// it has ll_buttons and they are hidden.
		return top instanceof MyProgressDialog || buttons != null && buttons.getVisibility() != View.VISIBLE;
	}

	/** Lets the app run until done holds, at most ms; says whether it holds. */
	public static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			idle(100);
		// Checked once more, so the result reflects the state after the last idle.
		return done.getAsBoolean();
	}

	/** The service starts, the login screen opens and the user logs in. */
	public static LoginActivity login(String user, String password) {
		startService();
		return tapLogin(open(LoginActivity.class, null), user, password);
	}

	/** Types the account on the login screen and taps login; returns when the app has answered (at most 6 s). */
	public static LoginActivity tapLogin(LoginActivity a, String user, String password) {
		type(a, R.id.login_edit_account, user);
		type(a, R.id.login_edit_password, password);
		// A new toast counts as an answer even when its text repeats an earlier one.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.bt_login).performClick();
		// Done when no wait dialog shows and either a screen was started or a toast appeared.
		waitFor(() -> !busy() && (shadowOf(app()).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts),
				6000);
		return a;
	}

	/** alice logs in (HOST0001 "Home" is her current host) and the main screen the login opens shows. */
	public static MainActivity main() {
		login("alice", "alice123");
		return next(MainActivity.class);
	}

	/** As main(), at home: the phone has found the panel on its LAN. */
	public static MainActivity mainAtHome() {
		MainActivity main = main();
		// Set after the login, so only what the app does from here on sees the panel on the LAN.
		MyAppContext.lanIpaddr = "127.0.0.1";
		return main;
	}

	/** Grants what the activity asks for, one request after the other, each ended as Android does. */
	public static void grantRequests(Activity a) {
		ShadowActivity.PermissionsRequest req, done = null;
		// Stops when no request is left or the last request is the one just handled, so one
		// request is never granted twice.
		while ((req = shadowOf(a).getLastRequestedPermission()) != null && req != done) {
			done = req;
			shadowOf(app()).grantPermissions(req.requestedPermissions);
			// else Android cancels the app's next request
			set(Activity.class, a, "mHasCurrentPermissionsRequest", false);
			// Every requested permission is answered as granted.
			int[] results = new int[req.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
			idle(100);
		}
	}

	/** The panel of HOST0001 answers a command, e.g. 106 "" (read the settings); its answer's text. */
	public static String panel(int cmd, String text) {
		// Goes to the Panel directly, not through the app, so the app's screens and cache learn
		// nothing of it until they sync.
		return Panel.of("HOST0001").handle(cmd, text).text;
	}

	/** The panels start with the stand-in data, changed by the caller (the class clears "standin.panel" in @After). */
	public static void panelData(JSONObject data) throws Exception {
		File file = File.createTempFile("panel", ".json");
		// The file goes when the JVM exits; Panel.reset after setting the property makes the
		// panels load it.
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes());
		System.setProperty("standin.panel", file.getPath());
		Panel.reset();
	}

	/** The host the app shows first (the one chosen last time). */
	public static void currentHost(String guid) {
		// commit() writes at once, so the next login reads it.
		app().getSharedPreferences("DevInfo", 0).edit().putString("current_dev", guid).commit();
	}

	public static String str(int id) {
		return app().getString(id);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void tap(View v) {
		v.performClick();
		settle();
	}

	public static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		settle();
	}

	/** Clicks a view of the dialog on top. */
	public static void click(int id) {
		// Takes the latest dialog shown, even if it has since been dismissed.
		click(ShadowDialog.getLatestDialog(), id);
	}

	/** The notice dialog on top, or null. */
	public static MyNoticeDialog notice() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when the latest dialog is not a showing notice, even if an older notice still
		// shows.
		return d instanceof MyNoticeDialog && d.isShowing() ? (MyNoticeDialog) d : null;
	}

	/** The texts of the dialog on top, which must be showing. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return texts(d.getWindow().getDecorView());
	}

	/** The row view of a list's item. */
	public static View row(ListView lv, int pos) {
		// Children are counted from the first visible row; a row not laid out gives null.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	public static void tapRow(ListView lv, int pos) {
		// The position is passed as the id as well.
		lv.performItemClick(row(lv, pos), pos, pos);
		settle();
	}

	public static void longPress(ListView lv, int pos) {
		// Calls the listener directly, without a touch; the list must have one set.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, pos), pos, pos);
		settle();
	}

	/** The resource a view's background was made from. */
	public static int background(View v) {
		// Robolectric records the resource a drawable was inflated from, so a state is checked by
		// its drawable id.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The user swipes the screen to the left. */
	public static void swipeLeft(Activity a) {
		long t = SystemClock.uptimeMillis();
		// The finger moves left from x 400 through 250 to 100 at y 300, all within 40 ms.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** The user holds a finger on the view past the long-press time, then lifts it. */
	public static void hold(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Two long-press timeouts of looper time make the posted long-press check fire before the
		// finger lifts.
		for (int i = 0; i < 2; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		// The up event's time is taken after the idling, so the press lasted that long.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}

	/** The texts the screen shows. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not visible, and everything under it, adds nothing.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap rejects a zero width or height; a view not laid
		// out still yields a file.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
