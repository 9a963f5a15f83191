package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tsvClient.pkg.clientJNI;

/** Jobs J01-J10: start, accounts, the background service, pushes. */
@RunWith(RobolectricTestRunner.class)
public class StartAccountsTest {

	@After
	public void tearDown() {
		clientJNI.standinReset();
	}

	private static LoginActivity login(String user, String password) {
		Host.startService();
		LoginActivity a = Host.open(LoginActivity.class, null);
		((EditText) a.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) a.findViewById(R.id.login_edit_password)).setText(password);
		a.findViewById(R.id.bt_login).performClick();
		Host.idle(1500);
		return a;
	}

	@Test
	public void j02_logInOpensTheMainScreen() {
		login("alice", "alice123");
		Activity next = Host.next();
		assertTrue(String.valueOf(next), next instanceof MainActivity);
		assertTrue(MyAppContext.getInstance().isLogin());
	}

	@Test
	public void j02_wrongPasswordIsShown() {
		login("alice", "wrong-pass");
		assertEquals(Host.app().getString(R.string.toast_login_wrong_info), ShadowToast.getTextOfLatestToast());
	}
}
