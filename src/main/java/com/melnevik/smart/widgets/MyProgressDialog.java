/*
 * Progress dialog that closes itself after a set delay and then tells a listener. show() restarts
 * a timer on a main-looper Handler and dismiss() cancels it; both work on the one timeOutTask
 * instance, so at most one timeout is ever pending. The static factories set cancelability,
 * timeout and listener, and these must be in place before the first show().
 */
package com.melnevik.smart.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * 等待对话框: 每次show()开始计时, 超时后先关闭自己, 再通知OnTimeOutListener.
 * dismiss()取消计时.
 */
public class MyProgressDialog extends ProgressDialog
{
	/**
	 * Milliseconds counted from each show(); zero or less means show() posts no timeout at all.
	 */
	private long timeout;
	private OnTimeOutListener listener;
	private final Handler timeHandler = new Handler(Looper.getMainLooper());
	/**
	 * Dismisses before notifying, so the listener sees a closed dialog and may call show() again,
	 * which starts a fresh timer.
	 */
	private final Runnable timeOutTask = new Runnable()
	{
		@Override
		public void run()
		{
			dismiss();
			if (listener != null)
				listener.onTimeOut(MyProgressDialog.this);
		}
	};

	public interface OnTimeOutListener
	{
		void onTimeOut(MyProgressDialog dialog);
	}

	public MyProgressDialog(Context context)
	{
		super(context);
	}

	/**
	 * cancelable: 返回键能否关闭. timeout in ms, counted from each show().
	 */
	public static MyProgressDialog createProgressDialog(Context context, boolean cancelable, long timeout,
			OnTimeOutListener listener)
	{
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.timeout = timeout;
		dialog.listener = listener;
		return dialog;
	}

	/**
	 * Same, with colorRes as the window background colour.
	 */
	public static MyProgressDialog createProgressDialog(Context context, boolean cancelable, long timeout,
			int colorRes, OnTimeOutListener listener)
	{
		MyProgressDialog dialog = createProgressDialog(context, cancelable, timeout, listener);
		// getWindow() can return null, so the colour is applied only when a window exists.
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(colorRes)));
		return dialog;
	}

	@Override
	public void show()
	{
		super.show();
		// 每次显示重新计时
		timeHandler.removeCallbacks(timeOutTask);
		if (timeout > 0)
			timeHandler.postDelayed(timeOutTask, timeout);
	}

	@Override
	public void dismiss()
	{
		// Cancelling first keeps a pending timeout from firing later on a dialog that is already
		// closed and calling the listener a second time.
		timeHandler.removeCallbacks(timeOutTask);
		super.dismiss();
	}
}
