package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnevik.smart.activitys.Alarmservice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import tsvClient.pkg.clientJNI;

/**
 * Plays Android's part for the start program and the tests: creates the service the app starts,
 * answers permission requests, opens the activities the app starts, and lets the main looper
 * and the stand-in library's thread run.
 */
public final class Host {

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Android creates the service that MyAppContext starts. */
	public static Alarmservice startService() {
		return Robolectric.buildService(Alarmservice.class).create().get();
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle(300);
		return a;
	}

	/** Runs the main looper and the library's callbacks for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				clientJNI.standinAwaitIdle(200);
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** Grants what the activity asks for, one request after the other. */
	public static void grantRequests(Activity a) {
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.PermissionsRequest req, done = null;
		while ((req = sa.getLastRequestedPermission()) != null && req != done) {
			done = req;
			shadowOf(app()).grantPermissions(req.requestedPermissions);
			int[] results = new int[req.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
			idle(100);
		}
	}

	/** The activity the app started last, opened as Android would, or null. */
	public static Activity next() {
		Intent in = shadowOf(app()).getNextStartedActivity();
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

	/** The texts the screen shows. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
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
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
