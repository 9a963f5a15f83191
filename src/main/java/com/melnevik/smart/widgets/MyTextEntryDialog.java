/*
 * Collects a text value in a dialog. The constructor shows the given title, prefills the edit
 * field with desc, places the cursor after it, and keeps the description line hidden until
 * setDescription is called. Input type and maximum length can be adjusted afterwards. Ok passes
 * the caller's identify tag and the field text to the listener and then dismisses; cancel
 * dismisses without a callback.
 */
package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smarthome1.R;

public class MyTextEntryDialog extends Dialog implements
		android.view.View.OnClickListener {

	private EditText et_content = null;
	private TextView title_prompt_textview = null;
	private TextView tv_describe;
	private TextView tv_ok;
	private TextView tv_cancel;
	private IOnTextSetListener _listener = null;
	/**
	 * An opaque tag handed back unchanged in onTextSet, letting one listener tell several dialogs
	 * apart.
	 */
	private int identify = 0;

	public static interface IOnTextSetListener {
		public void onTextSet(int identify, String content);
	}

	public MyTextEntryDialog(Context context, int identify, String title,
			String desc) {
		super(context, R.style.pickerdialog);
		LayoutInflater inflater = this.getLayoutInflater();
		this.identify = identify;
		View view = inflater.inflate(R.layout.layout_textentry, null);
		et_content = (EditText) view.findViewById(R.id.content_edittext);
		title_prompt_textview = (TextView) view.findViewById(R.id.title_prompt_textview);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_ok = (TextView) view.findViewById(R.id.tv_ok);
		tv_describe = (TextView) view.findViewById(R.id.tv_describe);
		tv_describe.setVisibility(View.GONE);
		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		et_content.setText(desc);
		// Puts the cursor after the prefilled text, e.g. position 5 for "Hello". desc must not be
		// null, because its length is read here.
		et_content.setSelection(desc.length());
		title_prompt_textview.setText(title);
		this.setContentView(view);
	}

	public void setDescription(String desc) {
		tv_describe.setText(desc);
		tv_describe.setVisibility(View.VISIBLE);
	}

	public void setTextMode(int type) {
		this.et_content.setInputType(type);
	}

	/**
	 * Replaces any filters on the field with a single length limit; for example, num 8 stops input
	 * beyond 8 characters.
	 */
	public void setTextMaxLength(int num) {
		this.et_content
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						num) });
	}

	public void setOnTextSetListener(IOnTextSetListener listener) {
		_listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			this.dismiss();
			break;
		case R.id.tv_ok:
			// The text is read before dismiss, while the field still holds the user's input.
			String text = et_content.getText().toString();
			if (this._listener != null)
				this._listener.onTextSet(identify, text);
			this.dismiss();
			break;
		}
	}

}
