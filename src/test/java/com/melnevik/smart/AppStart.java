/*
 * One Robolectric run that boots the app as the launcher would. It starts a local web server and
 * points the relay address at it, starts the service, opens the launcher activity and grants its
 * requests, and pages past any what's-new screens. It then follows each newly started activity
 * until none is left, prints the last screen's text and saves a screenshot of it.
 */
package com.melnevik.smart;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.WebServer;

/**
 * The start program (not a test: `mvn test -Dtest=AppStart`): starts the app under Robolectric as
 * Android does, from the launcher activity, with the stand-ins of stubs/, then prints the screen it
 * ends on and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebServer web = new WebServer();
		web.start();
		// Set before any activity starts, so the app's first relay requests reach the local
		// server.
		MyAppContext.getInstance().syncRelayServer("127.0.0.1:" + web.getPort());
		Host.startService();
		// The class comes from the package manager's launch intent, so the run starts from
		// whatever activity the manifest names.
		Activity a = Host.open((Class<? extends Activity>) Class.forName(Host.app().getPackageManager()
				.getLaunchIntentForPackage(Host.app().getPackageName()).getComponent().getClassName()), null);
		Host.grantRequests(a);
		// The what's-new pages of a first start wait for the user's swipe on the last page.
		ViewPager pager = a.findViewById(R.id.whatsnew_viewpager);
		// With no adapter there are no pages to pass, and the swipe is skipped.
		if (pager.getAdapter() != null) {
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			Host.swipeLeft(a);
		}
		Host.idle(1000);
		// Each new activity becomes a, so after the loop a is the last screen reached, and every
		// activity on the way has its requests granted.
		for (Activity n; (n = Host.next()) != null; a = n)
			Host.grantRequests(n);
		File png = new File("target/start.png");
		Host.screenshot(a, png);
		System.out.println("SCREEN " + a.getClass().getSimpleName() + "\n" + Host.texts(a.getWindow().getDecorView())
				+ "screenshot: " + png.getAbsolutePath());
		// Stopped only after the output, since the final screen may still depend on the server.
		web.stop();
	}
}
