/*
 * Logs any uncaught exception, then passes it to the default handler that was in place before.
 * getInstance returns one shared handler. init must run before the first crash, because it records
 * both the earlier default handler and the context whose package name goes into the log line.
 * uncaughtException writes one error log entry with the thread name and stack trace, then
 * delegates to the earlier handler.
 */
package com.melnevik.handler;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler that was installed
 * before (the system's, which ends the process). It never swallows the exception.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	/**
	 * The default handler found by the first init; when it is null, uncaughtException only logs.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	/**
	 * synchronized so that two threads making the first call at the same time cannot build two
	 * instances.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Installs this handler as the default one. Calling it again keeps the handler found the
	 * first time, so the chain never points back to itself.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Uses "app" in place of the package name whenever mContext is null.
		log("crash in thread " + thread.getName() + " of "
				+ (mContext != null ? mContext.getPackageName() : "app") + "\n" + Log.getStackTraceString(ex));
		// The exception is passed on unchanged and on the same thread, so the earlier handler sees
		// the crash exactly as it happened.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void log(String msg) {
		Log.e("CrashHandler", msg);
	}
}
