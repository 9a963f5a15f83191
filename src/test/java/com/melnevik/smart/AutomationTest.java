/*
 * Robolectric tests that drive the scene list, scene editor, if-then list and rule editor through
 * the Host helpers. Each test checks up to three things: what the screen shows, what the panel
 * answers through Host.panel, and what SqlScene, SqlIfthen and SqlFeatureValue cached for HOST
 * under the logged-in user. Host.panel calls also seed panel state before the screens open.
 * Host.reset in tearDown and the spinner property set per test give every test the same starting
 * state.
 */
package com.melnevik.smart;

import static com.melnevik.smart.Host.back;
import static com.melnevik.smart.Host.click;
import static com.melnevik.smart.Host.dialogText;
import static com.melnevik.smart.Host.longPress;
import static com.melnevik.smart.Host.mainAtHome;
import static com.melnevik.smart.Host.next;
import static com.melnevik.smart.Host.open;
import static com.melnevik.smart.Host.panel;
import static com.melnevik.smart.Host.row;
import static com.melnevik.smart.Host.settle;
import static com.melnevik.smart.Host.tap;
import static com.melnevik.smart.Host.tapRow;
import static com.melnevik.smart.Host.text;
import static com.melnevik.smart.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.smart.activitys.IfthenActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SceneListActivity;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Scenes and if-then rules, with the phone on the panel's LAN (or the relay where said). */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

	/**
	 * The host id under which the cached scenes and rules are read.
	 */
	private static final String HOST = "HOST0001";

	/**
	 * The property is cleared again in tearDown so it does not reach other test classes run in the
	 * same JVM.
	 */
	@Before
	public void setUp() {
		// spinners report a selection when they are laid out, as on a phone
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		Host.reset();
	}

	/** Main screen, automation, then the scene or rule entry of the device list. */
	private static Activity fromDeviceList(int entry) {
		// next() returns the activity the previous click started, so this walks main screen,
		// automation, then the chosen list.
		mainAtHome().findViewById(R.id.imv_automation).performClick();
		next().findViewById(entry).performClick();
		return next();
	}

	/** Opens the spinner's list and picks an entry, as the user does. */
	private static void pick(Spinner sp, int pos) {
		// Comparing the latest dialog before and after the click proves that a new popup opened;
		// its list is the first child of its content view.
		Dialog before = ShadowDialog.getLatestDialog();
		sp.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("the spinner's list opens", d != before);
		ListView list = (ListView) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, pos, pos);
		settle();
	}

	private static String userId() {
		return MyAppContext.getInstance().getLoginUserId();
	}

	private static List<String> cachedScenes() {
		List<String> names = new ArrayList<>();
		// Reads the local cache, not the screen, so the tests can check that the database follows
		// the panel.
		for (Scene s : new SqlScene(Host.app(), userId()).getScenes(HOST))
			names.add(s.name);
		return names;
	}

	/** The sync notices shown so far ("Updating...Sensor.." and so on). */
	private static List<String> updateNotices() {
		List<String> notices = new ArrayList<>();
		// All dialogs shown so far are scanned in the order they were shown, keeping those whose
		// text starts with the isupdating string.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView content = d.findViewById(R.id.noticedlg_content);
			if (content != null && content.getText().toString().startsWith(Host.app().getString(R.string.isupdating)))
				notices.add(content.getText().toString());
		}
		return notices;
	}

	private static List<String> updating(int... lists) {
		List<String> notices = new ArrayList<>();
		for (int list : lists)
			notices.add(Host.app().getString(R.string.isupdating) + Host.app().getString(list) + "..");
		return notices;
	}

	@Test
	public void sceneListSyncedRunAndAllDeleted() throws Exception {
		Activity a = fromDeviceList(R.id.tv_sceneenter);
		ListView lv = a.findViewById(R.id.lv_devicelist);
		// The adapter has one row beyond the scenes, so count minus one is the number of scenes.
		assertEquals(1, lv.getAdapter().getCount() - 1);
		assertTrue(Host.texts(lv), Host.texts(lv).contains("Evening"));
		assertEquals("[Evening]", cachedScenes().toString());
		// The value in slot 3 of the answer to 160 must match the cached scene value, both through
		// getValue and in the getValues array at SCENE_VALUE - 1.
		String crc = new JSONArray(panel(160, "")).getJSONArray(1).getString(3);
		assertEquals(crc, new SqlFeatureValue(a, userId()).getValue(HOST, SqlFeatureValue.SCENE_VALUE));
		assertEquals(crc, new SqlFeatureValue(a, userId()).getValues(HOST)[SqlFeatureValue.SCENE_VALUE - 1]);
		// Opening the scene list only syncs sensors and scenes, in that order.
		assertEquals(updating(R.string.sensor, R.string.scene), updateNotices());

		// Running a scene shows a MyProgressDialog with the executing text while the panel is
		// asked.
		tap(row(lv, 0).findViewById(R.id.tv_trigger));
		Dialog running = ShadowDialog.getLatestDialog();
		assertTrue(running instanceof MyProgressDialog && Host.texts(running.getWindow().getDecorView())
				.contains(a.getString(R.string.isexecuting)));
		// The two answers to code 224 show what the run left on the panel.
		assertEquals("[224,128,0,[1,2]]", panel(224, "[224,[1]]"));
		assertEquals("[224,137,1,[2,4]]", panel(224, "[224,[2]]"));

		// The delete that follows goes through the relay server, not the LAN.
		MyAppContext.lanIpaddr = null; // away from home: through the relay server
		longPress(lv, 0);
		click(R.id.tv_middle);
		assertTrue(dialogText().contains(a.getString(R.string.sure_delete)));
		click(R.id.tv_ok);
		// After the delete the panel, the screen, the cache and the cached value from code 160
		// must all agree that no scene is left.
		assertEquals("[146,[[0,1,0]]]", panel(146, "[146,[1,10]]"));
		assertEquals(0, lv.getAdapter().getCount() - 1);
		assertEquals("[]", cachedScenes().toString());
		crc = new JSONArray(panel(160, "")).getJSONArray(1).getString(3);
		assertEquals(crc, new SqlFeatureValue(a, userId()).getValue(HOST, SqlFeatureValue.SCENE_VALUE));
	}

	@Test
	public void awayFromHomeScenesAddedElsewhereAreSyncedOnce() throws Exception {
		// Eleven scenes, 2 to 12, are added next to Evening, so 12 are expected in the cache.
		for (int i = 2; i <= 12; i++)	// another phone adds scenes: two pages of the sync
			panel(143, "[143,[\"Scene " + i + "\",0,1,[1,0,0,0,1]]]");
		// The 12 scenes must reach the cache exactly once each, with the newest last at index 11.
		Host.main();
		ListView lv = open(SceneListActivity.class, null).findViewById(R.id.lv_devicelist);
		List<String> cached = cachedScenes();
		assertEquals(cached.toString(), 12, cached.size());
		assertEquals("Scene 12", cached.get(11));
		assertEquals(12, lv.getAdapter().getCount() - 1);
	}

	@Test
	public void sceneDeleteRefusedWhileARuleRunsIt() throws Exception {
		// A rule on the panel refers to the scene, so the delete is refused and the notice names
		// that rule as ifthen 2.
		panel(150, "[150,[\"Scene rule\",0,1,2,1,2,1,0,0,0,0,127,0,0,1]]");
		mainAtHome();
		Activity a = open(SceneListActivity.class, null);
		ListView lv = a.findViewById(R.id.lv_devicelist);
		longPress(lv, 0);
		click(R.id.tv_ok);
		assertTrue(dialogText(), dialogText().contains(a.getString(R.string.please_del_otherfirst) + ":\r\n"
				+ a.getString(R.string.ifthen) + ":2"));
		assertEquals("[Evening]", cachedScenes().toString());
		click(R.id.tv_ok);

		// Once the panel's rule is removed with code 151, the same delete succeeds.
		panel(151, "[151,[2]]");
		longPress(lv, 0);
		click(R.id.tv_ok);
		assertEquals(0, lv.getAdapter().getCount() - 1);
		assertEquals("[]", cachedScenes().toString());
		assertEquals("[146,[[0,1,0]]]", panel(146, "[146,[1,10]]"));
	}

	@Test
	public void sceneActionsRemovedFromLoadedStepsLeaveTheCountRight() throws Exception {
		// A model-only check: the third field of the steps string follows the number of actions,
		// going 3, 2, 1 as actions and then a device are removed.
		Scene s = new Scene();
		s.initStepsFromString("[\"Night\",2,3,[[1,0,0,5,1],[2,1,0,9,0],[3,0,1,0,0]]]");
		s.removeAction(2, 0);
		assertEquals("[\"Night\",2,2,[[1,0,0,5,1],[3,0,1,0,0]]]", s.stepsToString());
		s.removeDevice(1);
		assertEquals("[\"Night\",2,1,[[3,0,1,0,0]]]", s.stepsToString());
	}

	/** Confirms the delete of the row, then long-presses another row before the host's answer is in. */
	private static void deleteThenLongPress(ListView lv, int deleted, int pressed) {
		// The listener is called directly, so the second long press happens before the panel has
		// answered the delete.
		longPress(lv, deleted);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, pressed), pressed, pressed);
	}

	@Test
	public void deleteAnsweredAfterAnotherLongPressRemovesTheSceneOrRuleSent() throws Exception {
		panel(143, "[143,[\"Late\",0,1,[1,0,0,0,1]]]");
		panel(150, "[150,[\"Hall light\",0,1,2,1,1,2,0,0,0,0,127,0,0,1]]");
		mainAtHome();
		ListView scenes = open(SceneListActivity.class, null).findViewById(R.id.lv_devicelist);
		deleteThenLongPress(scenes, 0, 1);
		// waitFor polls for up to 5000 ms; the row confirmed for deletion must go, not the row
		// long-pressed afterwards.
		assertTrue(Host.waitFor(() -> cachedScenes().size() == 1, 5000));
		assertEquals("[Late]", cachedScenes().toString());

		// The same race is checked on the rule list.
		ListView rules = open(IfthenActivity.class, null).findViewById(R.id.lv_ifthenlist);
		assertEquals("[Door light, Hall light]", cachedRules().toString());
		deleteThenLongPress(rules, 0, 1);
		assertTrue(Host.waitFor(() -> cachedRules().size() == 1, 5000));
		assertEquals("[Hall light]", cachedRules().toString());
	}

	@Test
	public void sceneAddedWithEachDevicesOwnAction() throws Exception {
		mainAtHome();
		Activity list = open(SceneListActivity.class, null);
		list.findViewById(R.id.addnew).performClick();
		Activity a = next();
		type(a, R.id.ed_scenename, "Night");
		ListView join = a.findViewById(R.id.lv_devicelisttojoin);
		// Devices are joined in tap order, which is the order checked on the joined list below.
		tap(row(join, 0).findViewById(R.id.bt_join));
		tap(row(join, 1).findViewById(R.id.bt_join));
		ListView joined = a.findViewById(R.id.lv_devicelistjoined);
		assertEquals("Lamp", ((TextView) row(joined, 0).findViewById(R.id.tv_devicename)).getText().toString());
		assertEquals("Kitchen switch", ((TextView) row(joined, 1).findViewById(R.id.tv_devicename)).getText().toString());
		// Each joined row keeps its own action, subnode and timeout; 5 and 9 must reach the panel
		// with their own devices.
		pick(row(joined, 0).findViewById(R.id.spinner_devaction2), 0);
		((EditText) row(joined, 0).findViewById(R.id.ed_timeout)).setText("5");
		pick(row(joined, 1).findViewById(R.id.spinner_subnode), 1);
		pick(row(joined, 1).findViewById(R.id.spinner_devaction2), 1);
		((EditText) row(joined, 1).findViewById(R.id.ed_timeout)).setText("9");
		tap(a.findViewById(R.id.save));
		// The answer to 146 must list both devices with their own actions and timeouts.
		assertEquals("[146,[[2,2,1],[\"Night\",2,2,[1,0,0,5,1],[2,1,0,9,0]]]]", panel(146, "[146,[2,10]]"));

		ListView lv = back().findViewById(R.id.lv_devicelist);
		assertTrue(Host.texts(lv), Host.texts(lv).contains("Night"));
		assertEquals("[Evening, Night]", cachedScenes().toString());
	}

	@Test
	public void aSceneAddedUnderALowerIndexOpensFromItsOwnRow() throws Exception {
		panel(143, "[143,[\"Late\",0,1,[1,0,0,0,1]]]");
		panel(144, "[144,[1]]");	// Evening deleted: index 1 is free for the next scene
		mainAtHome();
		// The new scene takes the free index 1 and is listed first, so tapping row 0 must open
		// Night and not Late.
		open(SceneListActivity.class, null).findViewById(R.id.addnew).performClick();
		Activity a = next();
		type(a, R.id.ed_scenename, "Night");
		tap(row(a.findViewById(R.id.lv_devicelisttojoin), 0).findViewById(R.id.bt_join));
		tap(a.findViewById(R.id.save));
		ListView lv = back().findViewById(R.id.lv_devicelist);
		assertTrue(Host.texts(row(lv, 0)), Host.texts(row(lv, 0)).contains("Night"));
		tapRow(lv, 0);
		assertEquals("Night", text(next(), R.id.ed_scenename));
	}

	@Test
	public void sceneNameWithSpecialCharactersIsRefused() throws Exception {
		mainAtHome();
		ListView lv = open(SceneListActivity.class, null).findViewById(R.id.lv_devicelist);
		tapRow(lv, 0);
		Activity a = next();
		assertEquals("Evening", text(a, R.id.ed_scenename));
		// The quotes make the save fail: a toast is shown, the editor stays open and the panel
		// still holds Evening.
		type(a, R.id.ed_scenename, "Late 'evening'");
		tap(a.findViewById(R.id.save));
		assertEquals(a.getString(R.string.string_no_special_char), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertTrue(panel(146, "[146,[1,10]]").contains("\"Evening\""));

		type(a, R.id.ed_scenename, "Late evening");
		tap(a.findViewById(R.id.save));
		// With a plain name the save goes through and the panel holds the renamed scene.
		assertEquals("[146,[[1,1,1],[\"Late evening\",1,2,[1,0,0,0,1],[2,1,0,0,1]]]]", panel(146, "[146,[1,10]]"));
		back();
		assertTrue(Host.texts(lv), Host.texts(lv).contains("Late evening"));
		assertEquals("[Late evening]", cachedScenes().toString());
	}

	/** The rules the panel holds, each as its 15 fields. */
	private static JSONArray panelRules() throws Exception {
		// The first element of the page is removed, leaving only the rule entries.
		JSONArray page = new JSONArray(panel(152, "[152,[1,20]]")).getJSONArray(1);
		page.remove(0);
		return page;
	}

	private static List<String> cachedRules() {
		List<String> names = new ArrayList<>();
		// Reads the cached rules, not the screen.
		for (com.melnevik.smart.data.Ifthen r : new SqlIfthen(Host.app(), userId()).getIfttts(HOST))
			names.add(r.name);
		return names;
	}

	@Test
	public void ruleListSyncedDisabledAndDeleted() throws Exception {
		Activity a = fromDeviceList(R.id.tv_ifttt);
		assertEquals(updating(R.string.sensor, R.string.scene, R.string.ifthen), updateNotices());
		ListView lv = a.findViewById(R.id.lv_ifthenlist);
		// The row text is built from the condition device with its state, then the action device
		// with its state.
		assertEquals("Front door (Open)  Lamp (Open) ", ((TextView) row(lv, 0).findViewById(R.id.tv_content)).getText());
		assertEquals("[Door light]", cachedRules().toString());

		// Unticking the row's box sets field 14 of the panel's rule to 0 and shows the ok toast.
		tap(row(lv, 0).findViewById(R.id.cb_ifthenenable));
		assertEquals(0, panelRules().getJSONArray(0).getInt(14));
		assertEquals(a.getString(R.string.ok), ShadowToast.getTextOfLatestToast());

		longPress(lv, 0);
		click(R.id.tv_ok);
		assertEquals(0, panelRules().length());
		assertEquals(0, lv.getAdapter().getCount() - 1);
		assertEquals("[]", cachedRules().toString());
	}

	@Test
	public void ruleAddedWithTimerAndDaysThenEdited() throws Exception {
		mainAtHome();
		open(IfthenActivity.class, null).findViewById(R.id.addnew).performClick();
		Activity a = next();
		type(a, R.id.ed_name, "Morning lights");
		// The second if-type shows the timer block.
		pick(a.findViewById(R.id.spinner_iftype), 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_timer).getVisibility());
		a.findViewById(R.id.ll_timerflag).performClick();
		// The days chosen in the dialog are shown through TsvUtil as the text for flag 0x36, and
		// the same value is saved in slot 11.
		click(R.id.zone_validity_weekend);
		click(R.id.zone_validity_week_3);
		click(R.id.tv_ok);
		assertEquals(com.melnevik.smart.utils.TsvUtil.getStringFromDateFlag(0x36),
				text(a, R.id.tv_dateflag));
		pick(a.findViewById(R.id.spinner_thentype), 1);
		tap(a.findViewById(R.id.save));
		// name, index, ifType, timer id, ifData, thenType, device or scene, node, command, timeout, ..., days
		JSONArray rule = panelRules().getJSONArray(1);
		assertEquals("Morning lights", rule.getString(0));
		assertEquals("[2,1,2,1]", fields(rule, 2, 3, 5, 6));
		assertEquals(0x36, rule.getInt(11));

		ListView lv = back().findViewById(R.id.lv_ifthenlist);
		assertEquals("[Door light, Morning lights]", cachedRules().toString());
		tapRow(lv, 1);
		Activity edit = next();
		assertEquals("Morning lights", text(edit, R.id.ed_name));
		// The edit switches the rule to a sensor condition and a device action with node, command
		// and timeout 30, all checked in the saved slots.
		pick(edit.findViewById(R.id.spinner_iftype), 0);
		pick(edit.findViewById(R.id.spinner_ifsensorid), 1);
		pick(edit.findViewById(R.id.spinner_thentype), 0);
		pick(edit.findViewById(R.id.spinner_thenid), 1);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_thennodeid).getVisibility());
		pick(edit.findViewById(R.id.spinner_thenondeid), 1);
		pick(edit.findViewById(R.id.spinner_thencmdid), 0);
		type(edit, R.id.ed_thentimeout, "30");
		tap(edit.findViewById(R.id.save));
		rule = panelRules().getJSONArray(1);
		assertEquals("Morning lights", rule.getString(0));
		assertEquals("[1,2,1,2,1,1,30]", fields(rule, 2, 3, 5, 6, 7, 8, 9));
		back();
		// After going back, the row text shows the new sensor and device.
		assertEquals("Hall (Movement detected)  Kitchen switch (Open) ", ((TextView) row(lv, 1).findViewById(R.id.tv_content)).getText());
	}

	@Test
	public void dayPickerWorkDayAndWeekendBoxesFollowTheDays() throws Exception {
		mainAtHome();
		open(IfthenActivity.class, null).findViewById(R.id.addnew).performClick();
		Activity a = next();
		pick(a.findViewById(R.id.spinner_iftype), 1);
		a.findViewById(R.id.ll_timerflag).performClick();	// every day ticked
		Dialog d = ShadowDialog.getLatestDialog();
		CheckBox work = d.findViewById(R.id.zone_validity_work), weekend = d.findViewById(R.id.zone_validity_weekend);
		assertTrue(work.isChecked() && weekend.isChecked());
		click(R.id.zone_validity_week_1);	// Monday off
		// Unticking one weekday clears the work-day box while the weekend box stays ticked.
		assertFalse(work.isChecked());
		assertTrue(weekend.isChecked());
	}

	/**
	 * Collects the given integer slots into one JSON text so a single comparison checks them all.
	 */
	private static String fields(JSONArray rule, int... slots) throws Exception {
		JSONArray a = new JSONArray();
		for (int slot : slots)
			a.put(rule.getInt(slot));
		return a.toString();
	}

	@Test
	public void ruleTimerRunsOutAndNameWithSpecialCharacters() throws Exception {
		// Four rules, each on its own timer 1 to 4, are placed on the panel before the editor
		// opens.
		for (int timer = 1; timer <= 4; timer++)
			panel(150, "[150,[\"Timer " + timer + "\",0,2," + timer + ",0,1,1,0,1,0,0,127,7,0,1]]");
		mainAtHome();
		open(IfthenActivity.class, null).findViewById(R.id.addnew).performClick();
		Activity a = next();
		MyAppContext.lanIpaddr = null; // away from home: through the relay server
		Spinner ifType = a.findViewById(R.id.spinner_iftype);
		// Done twice to show that each try brings the notice, resets the spinner to 0 and hides
		// the timer block again.
		for (int i = 0; i < 2; i++) {
			pick(ifType, 1);
			TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.noticedlg_content);
			assertEquals(a.getString(R.string.timerislimited), notice == null ? null : notice.getText().toString());
			ShadowDialog.getLatestDialog().dismiss();
			assertEquals(0, ifType.getSelectedItemPosition());
			assertEquals(View.GONE, a.findViewById(R.id.ll_timer).getVisibility());
		}
		panel(151, "[151,[4]]"); // the rule on timer 3 is deleted
		// After the delete a timer is free and the timer choice is accepted.
		pick(ifType, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_timer).getVisibility());

		// The asterisk makes the save fail, and the panel still holds only the four seeded rules.
		type(a, R.id.ed_name, "Lights*");
		tap(a.findViewById(R.id.save));
		assertEquals(a.getString(R.string.string_no_special_char), ShadowToast.getTextOfLatestToast());
		assertEquals(4, panelRules().length());
		type(a, R.id.ed_name, "Lights on");
		tap(a.findViewById(R.id.save));
		// The new rule is stored fifth and takes the freed timer 3.
		JSONArray rule = panelRules().getJSONArray(4);
		assertEquals("[\"Lights on\",4,2,3]", new JSONArray().put(rule.getString(0)).put(rule.getInt(1))
				.put(rule.getInt(2)).put(rule.getInt(3)).toString());
	}
}
