/*
 * Turns TextWatcher's three callbacks into one listener call that also carries the watched view.
 * Only onTextChanged is forwarded, and nothing happens until a listener is set.
 */
package com.melnevik.smart.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * A TextWatcher that remembers the view it watches and hands it to the listener, so a list row
 * can tell which row's text changed (from the view's tag).
 */
public class TsvTextWatcher implements TextWatcher {

	/**
	 * Fixed at construction, so each EditText needs its own watcher.
	 */
	private View view;
	private IOnTextChangedListener listener;

	public TsvTextWatcher(View v) {
		this.view = v;
	}

	public void setOnTextChangedListener(IOnTextChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (listener != null) {
			// Passes the arguments through unchanged and adds the view in front of them.
			listener.onTextChanged(view, s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public interface IOnTextChangedListener {
		void onTextChanged(View v, CharSequence s, int start, int before, int count);
	}
}
