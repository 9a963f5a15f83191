/*
 * A TextView that applies the shared typeface from FontsManager in each constructor, so it looks
 * the same whether built from XML or in code. A later setTypeface call still overrides it.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnevik.config.FontsManager;

public class TsvTextView extends TextView {

	public TsvTextView(Context context) {
		super(context);
		setTypeface(FontsManager.getMyriadPro());
	}

	public TsvTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontsManager.getMyriadPro());
	}

	public TsvTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(FontsManager.getMyriadPro());
	}
}
