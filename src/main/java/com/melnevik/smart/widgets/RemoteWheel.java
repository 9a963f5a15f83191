/*
 * A compound view that inflates remote_wheel_layout straight into this RelativeLayout. All three
 * view constructors do the same inflation, so the wheel looks the same whether it is created from
 * XML, with a style, or in code.
 */
package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melnevik.smarthome1.R;

public class RemoteWheel extends RelativeLayout{
	
	public RemoteWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}
	
	public RemoteWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}
	
	public RemoteWheel(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.remote_wheel_layout, this);
	}

	
	
}
