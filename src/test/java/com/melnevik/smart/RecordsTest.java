/*
 * Checks the history list, push notifications, community info, app upgrade and the picture picker
 * against the panel simulation and a local WebServer. Lists are driven by real scroll and touch
 * events: scrollToEnd loads the next page and pullDown refreshes, each waiting for the footer or a
 * toast. rows and footer then read what the adapter holds. Server tests call startWebServer, which
 * points the relay address at the local server; tearDown stops that server, restores
 * Constant.SERVER_ADDR and resets Host.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.mainAtHome;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.open;
import static com.melnevik.smart.Host.panel;
import static com.melnevik.smart.Host.started;
import static com.melnevik.smart.Host.str;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.toast;
import static com.melnevik.smart.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.ShowCommunityInfoActivity;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.activitys.upgradeActivity;
import com.melnevik.smart.data.HistoryRecord;
import com.melnevik.smart.fragments.PicturePickerFragment;
import com.melnevik.smart.sql.SqlOp;
import com.melnevik.smart.widgets.PicturePicker;
import com.melnevik.smarthome1.R;

import gcm.play.android.samples.com.gcmquickstart.MyFcmMessagingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Panel;
import standin.WebServer;

/** History, notifications, community info, app upgrade, picture picker. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * Captured per instance so tearDown can put back the static address the tests change.
	 */
	private final String serverAddr = Constant.SERVER_ADDR;
	/**
	 * Set only by startWebServer; stays null in tests that do not use it, which tearDown checks.
	 */
	private WebServer web;

	@After
	public void tearDown() {
		Constant.SERVER_ADDR = serverAddr;
		if (web != null)
			web.stop();
		Host.reset();
	}

	private void startWebServer(String path) throws Exception {
		web = new WebServer();
		web.start();
		// The path suffix is kept in the relay address, so "/gone" makes every request fail while
		// an empty suffix serves data.
		MyAppContext.getInstance().syncRelayServer("127.0.0.1:" + web.getPort() + path);
	}

	/** The user scrolls to the end of the list and lets go. */
	private static void scrollToEnd(ListView lv) {
		// For count n, index n-2 is the last data row, which leaves the footer, the last item,
		// just below it.
		lv.setSelection(lv.getCount() - 2); // the last row at the top, the footer below it
		Host.idle(200);
		((AbsListView.OnScrollListener) lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waits until the footer no longer says loading, i.e. until the page arrived or loading
		// ended.
		waitFor(() -> !footer(lv).equals("Loading..."), 8000);
	}

	/** The user pulls the list down from its top and lets go. */
	private static void pullDown(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// The finger moves down 390 px in three steps from y=10, far enough to pass the refresh
		// threshold.
		int[] ys = {10, 60, 200, 400};
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		// Counted before the release so the wait below ends on the refresh's own toast.
		int shown = ShadowToast.shownToastCount();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
		waitFor(() -> ShadowToast.shownToastCount() != shown, 8000);
	}

	private static int rows(ListView lv) {
		// The adapter count includes the footer, which is not a record.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** How many of the first n records are Wi-Fi notices (type 2, event 7 or 8). */
	private static int wifiNotices(JSONArray history, int n) throws Exception {
		// Index 0 of the history payload is skipped, so entries 1 to n are the first n records.
		int count = 0;
		for (int i = 1; i <= n; i++) {
			JSONArray e = history.getJSONArray(i);
			if (e.getInt(0) == 2 && (e.getInt(1) == 7 || e.getInt(1) == 8))
				count++;
		}
		return count;
	}

	/** The texts of a row as the list shows it. */
	private static String rowText(ListView lv, int pos) {
		// Builds a fresh view for the row rather than reading a child, so rows scrolled off screen
		// can be checked too.
		return Host.texts(lv.getAdapter().getView(pos, null, lv));
	}

	private static String footer(ListView lv) {
		// The footer is the adapter's last item, a TextView whose text reports the loading state.
		return ((TextView) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getText().toString();
	}

	@Test
	public void historyOfThePanelPaged() throws Exception {
		Activity main = mainAtHome();
		// Reads the panel's history directly, to compare how many records the screen shows.
		JSONArray history = new JSONArray(panel(200, "[200,[1,100]]")).getJSONArray(1);
		main.findViewById(R.id.imv_history).performClick();
		Activity a = next();
		ListView lv = a.findViewById(R.id.lv_history);
		// the first 16 records, less the Wi-Fi notices the list hides
		assertEquals(16 - wifiNotices(history, 16), rows(lv));
		assertTrue(rowText(lv, 0).endsWith("Home\r\n" + a.getString(R.string.disarm) + "\n"));
		scrollToEnd(lv);
		// The payload's first element is not a record, so the full count is its length less one.
		int all = history.length() - 1;
		assertEquals(all - wifiNotices(history, all), rows(lv));
		assertTrue(rowText(lv, rows(lv) - 1).endsWith("Home\r\n" + a.getString(R.string.acpowerrecover) + "\n"));
		// After the last page the list ends with an AC power recovery record and the footer
		// reports that all data is loaded.
		assertEquals("All data loaded", footer(lv));
	}

	@Test
	public void historyRecordsStoredAsAListIntoANewTable() {
		List<HistoryRecord> records = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			HistoryRecord r = new HistoryRecord();
			r.timeSince1970 = 1700000000 + i;
			r.record = "Event " + i;
			records.add(r);
		}
		// Two records go into HOST0002's table in one call; reading back with limit 10 gives both,
		// the later one first.
		new SqlOp().insertHistoryRecord(Host.app(), "HOST0002", records);
		List<HistoryRecord> stored = new SqlOp().getHistoryRecord(Host.app(), "HOST0002", 10);
		assertEquals(2, stored.size());
		assertEquals("Event 2", stored.get(0).record);
	}

	@Test
	public void specialPushOffersAnSms() throws Exception {
		mainAtHome();
		// Overlay permission lets the service show its dialog outside an activity.
		ShadowSettings.setCanDrawOverlays(true);
		MyFcmMessagingService fcm = Robolectric.buildService(MyFcmMessagingService.class).create().get();
		Map<String, String> data = new HashMap<>();
		// The text after the last colon is the code; the screen puts it on its own line and
		// appends it to the SMS body.
		data.put("message", "Visitor at the door of Home:4711238");
		data.put("sp", "1");
		data.put("sound", "notice.mp3");
		// sp set to 1 marks the push as special, which shows the SMS button.
		fcm.onMessageReceived(new RemoteMessage("1234567890", data));
		Host.idle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Activity a = next();
		assertTrue(a instanceof ShowNotificationActivity);
		assertEquals("Visitor at the door of Home:\n4711238", text(a, R.id.tv_pushcontent));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bt_sendmessage).getVisibility());
		a.findViewById(R.id.bt_sendmessage).performClick();
		Intent sms = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS opens the messaging app with no recipient and a body of the request text plus
		// the code.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(a.getString(R.string.requirepasss) + ":4711238", sms.getStringExtra("sms_body"));
	}

	@Test
	public void aShortOrMissingMessageStillOffersTheSms() throws Exception {
		Host.startService();
		// Each case pairs a message with its expected code part: "A:12" gives "A:\n12", and a
		// missing message gives an empty code.
		String[][] cases = {{"A:12", "A:\n12"}, {null, ""}};
		for (String[] c : cases) {
			Intent in = new Intent(Host.app(), ShowNotificationActivity.class).putExtra("specialtype", 1);
			if (c[0] != null)
				in.putExtra("message", c[0]);
			Activity a = open(ShowNotificationActivity.class, in);
			a.findViewById(R.id.bt_sendmessage).performClick();
			assertEquals(a.getString(R.string.requirepasss) + ":" + c[1], shadowOf(Host.app()).getNextStartedActivity().getStringExtra("sms_body"));
		}
	}

	@Test
	public void panelNoticeTappedShowsNoSms() throws Exception {
		mainAtHome();
		Panel.trigger("HOST0001", 1, 1); // the front door opens
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = null;
		// Polls up to 25 times 200 ms for a notification that has a content intent, since the
		// panel event arrives asynchronously.
		for (int i = 0; i < 25 && notice == null; i++) {
			Host.idle(200);
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (n.contentIntent != null)
					notice = n;
		}
		// Opens the screen with the very intent the notification would send.
		Activity a = open(ShowNotificationActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
		String text = text(a, R.id.tv_pushcontent);
		assertTrue(text, text.endsWith(shadowOf(notice).getContentText().toString()) && text.contains("Front door"));
		// A panel notice is not special, so the SMS button stays invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bt_sendmessage).getVisibility());
		a.findViewById(R.id.bt_entermain).performClick();
		// The enter-main button starts MainActivity.
		assertEquals(MainActivity.class.getName(), started());
	}

	@Test
	public void communityServerErrorThenNoMorePages() throws Exception {
		Activity main = mainAtHome();
		startWebServer("/gone");
		main.findViewById(R.id.imv_community).performClick();
		ListView lv = next().findViewById(R.id.lv_info);
		// With the "/gone" path the first load fails, toasts fail and leaves no rows.
		assertTrue(waitFor(() -> str(R.string.fail).equals(toast()), 8000));
		assertEquals(0, rows(lv));

		MyAppContext.getInstance().syncRelayServer("127.0.0.1:" + web.getPort());
		// After the address is corrected, pulling down loads a first page of 10 and the footer
		// invites loading more.
		pullDown(lv);
		assertEquals(10, rows(lv));
		assertEquals("Pull up to load more", footer(lv));
		scrollToEnd(lv);
		// The next page brings the total to 13; scrolling to the end again must load nothing and
		// toast nothing.
		assertEquals(13, rows(lv));
		assertEquals("All data loaded", footer(lv));
		int toasts = ShadowToast.shownToastCount();
		scrollToEnd(lv);
		assertEquals(13, rows(lv));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void communityInfoWithNoHostEndsItsRefresh() throws Exception {
		Host.startService();
		ListView lv = open(ShowCommunityInfoActivity.class, null).findViewById(R.id.lv_info);
		// The refresh header moves the top padding while pulling; with no host the refresh must
		// end and put the padding back.
		int top = lv.getPaddingTop();
		pullDown(lv);
		assertEquals(str(R.string.no_device), toast());
		assertEquals(top, lv.getPaddingTop());
	}

	@Test
	public void communityInfoFromTheWebServerPaged() throws Exception {
		Activity main = mainAtHome();
		startWebServer("");
		main.findViewById(R.id.imv_community).performClick();
		ListView lv = next().findViewById(R.id.lv_info);
		// The first page loads by itself as the screen opens, so the test waits for it before
		// asserting.
		waitFor(() -> rows(lv) > 0, 8000);	// the first page as the screen opens
		assertEquals(10, rows(lv));
		assertTrue(rowText(lv, 0).startsWith("Water supply off on Tuesday"));
		scrollToEnd(lv);
		assertEquals(13, rows(lv));
		// The 13th row, index 12, comes from the second page.
		assertTrue(rowText(lv, 12).startsWith("Second-hand book swap"));
		assertEquals("All data loaded", footer(lv));
	}

	@Test
	public void upgradeDownloadedThenInstalled() throws Exception {
		startWebServer("");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent in = new Intent(Host.app(), upgradeActivity.class);
		// The file is served by the local WebServer, which also supplies the expected bytes below.
		in.putExtra("upgradeFileUrl", "http://127.0.0.1:" + web.getPort() + "/upgrade/smarthome1.apk");
		in.putExtra("upgradeFileName", "smarthome1.apk");
		Activity a = open(upgradeActivity.class, in);
		// The install intent is started only after the download ends, so its arrival marks
		// completion.
		waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 8000);
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.update_progressbar)).getProgress());
		assertEquals("100%", text(a, R.id.download_process_textview));
		Intent install = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("smarthome1.apk", apk.getName());
		// The saved file must be the served bytes unchanged.
		assertArrayEquals(WebServer.upgradeFile("smarthome1.apk"), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aDownloadThatFailsSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent in = new Intent(Host.app(), upgradeActivity.class);
		// A URL without scheme or host cannot be fetched, so the download fails and toasts fail.
		in.putExtra("upgradeFileUrl", "smarthome1.apk");
		in.putExtra("upgradeFileName", "smarthome1.apk");
		open(upgradeActivity.class, in);
		assertTrue(waitFor(() -> str(R.string.fail).equals(toast()), 5000));
	}

	@Test
	public void picturePickerAsInTheReadme() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// README.md, "Picture picker"
		List<Map<String, Object>> pictures = new ArrayList<Map<String, Object>>();
		String[] names = { "Online", "Offline", "Admin" };
		int[] images = { R.drawable.ic_online, R.drawable.ic_offline, R.drawable.ic_admin };
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> picture = new HashMap<String, Object>();
			picture.put("picture_picker_imv", images[i]);
			// Value 1 under picture_picker_choose_imv shows the check mark, as the VISIBLE check
			// on the first cell confirms.
			picture.put("picture_picker_choose_imv", i == 0 ? 1 : 0);	// 1 shows the check mark
			picture.put("picture_picker_tv", names[i]);
			pictures.add(picture);
		}
		final String[] chosen = new String[2];
		PicturePicker dialog = new PicturePicker(activity, pictures, 1);
		// The dialog's listener records the name and dismisses, so the dialog is expected to close
		// on a click.
		dialog.setOnItemClickListener((d, position, identify) -> { chosen[0] = names[position]; d.dismiss(); });
		dialog.show();
		PicturePickerFragment grid = new PicturePickerFragment();
		grid.setData(activity, pictures, 2);
		grid.setOnItemClickListener((f, position, identify) -> chosen[1] = names[position]);
		// The fragment shows the same pictures inside the activity, with its own listener.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commit();
		// end of the README example
		Host.idle(300);
		GridView dialogGrid = dialog.findViewById(R.id.picture_picker_gridview);
		assertEquals("Online\nOffline\nAdmin\n", Host.texts(dialogGrid));
		dialogGrid.getChildAt(2).performClick();
		assertEquals("Admin", chosen[0]);
		assertFalse(dialog.isShowing());
		GridView shown = activity.findViewById(R.id.picturepicker_gridView);
		assertEquals("Online\nOffline\nAdmin\n", Host.texts(shown));
		assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.picture_picker_choose_imv).getVisibility());
		shown.getChildAt(1).performClick();
		assertEquals("Offline", chosen[1]);
		// a long press is the long-press listener's alone: letting go clicks nothing
		grid.setOnItemLongClickListener((f, position, identify) -> chosen[0] = names[position]);
		// After a hold only the long-press listener runs: chosen[0] turns to Admin, and chosen[1]
		// keeps its earlier value.
		Host.hold(shown.getChildAt(2));
		assertEquals("Admin", chosen[0]);
		assertEquals("Offline", chosen[1]);
	}
}
