/*
 * A ViewPager subclass that adds no behaviour: both constructors only pass their arguments to
 * ViewPager, and the two-argument one is the one layout inflation calls.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面三页的ViewPager (activity_main 中的 main_content_viewpager).
 */
public class NewViewPager extends ViewPager
{
	public NewViewPager(Context context)
	{
		super(context);
	}

	public NewViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
