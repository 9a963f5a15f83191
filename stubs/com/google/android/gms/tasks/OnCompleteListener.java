/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (the real one
 * comes with the Play services libraries, which need the Play services app). Only what MainActivity uses.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

	void onComplete(Task<TResult> task);
}
