/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (the real one comes with the
 * Play services libraries, which need the Play services app). Only the members MainActivity calls.
 * A Task here is already complete and successful; a listener hears of it on the main thread,
 * posted, as with the real one.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult result;

	/**
	 * A public constructor, unlike the real Task, which is abstract and is made through Tasks or
	 * TaskCompletionSource.
	 */
	public Task(TResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return result;
	}

	/** null: a Task here never fails */
	public Exception getException() {
		return null;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
