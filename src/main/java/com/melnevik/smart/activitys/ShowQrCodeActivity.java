/*
 * Shows the current device's GUID as a QR code with the device name below it, and lets the user
 * unbind the device. onCreate finishes at once if there is no current node or its GUID is null or
 * empty. The unbind button opens a progress dialog and calls the native unbind on a new thread.
 * The result code is posted as message 0 to MyHandler, which dismisses the dialog and shows a
 * toast. On success or the not-bound code, MyHandler also removes the device from the app's list,
 * and then it finishes the screen.
 */
package com.melnevik.smart.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;
import com.zxing.encoding.EncodingHandler;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

/**
 * ShowQrCodeActivity 显示二维码的详细信息 解除绑定等操作
 * 
 */

public class ShowQrCodeActivity extends BaseActivity implements View.OnClickListener
{
	MyAppContext appcontext;
	LayoutInflater mInflater;
	MyProgressDialog progressDialog;
	Context context = null;
	MyHandler handler = null;
	ImageView qrcode_show_imageview = null;
	TextView qrcode_show_contents_textview = null;
	Button release_binding_button = null;
	TextView qrcode_show_back_textview = null;

	/**
	 * A static class holding only a weak reference, so a message still queued does not keep a
	 * finished activity in memory; messages arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler
	{
		WeakReference<ShowQrCodeActivity> mActivity;

		MyHandler(ShowQrCodeActivity activity)
		{
			mActivity = new WeakReference<ShowQrCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ShowQrCodeActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			int ret;
			switch (msg.what)
			{
			case 0:
				ret = msg.arg1;
				theActivity.progressDialog.dismiss();

				// Result 57618 takes the not-bound branch, yet the device is still removed from
				// the local list, just as with 0.
				if (ret == 57618)
				{
					Toast.makeText(theActivity.context, theActivity.getString(R.string.toast_device_not_bind), Toast.LENGTH_SHORT).show();
					// 更新当前设备列表
					theActivity.appcontext.removeDevNodeFromList(theActivity.appcontext.getCurrentNode().getGUID());
				} else if (ret == 0)
				{
					Toast.makeText(theActivity.context, theActivity.getString(R.string.ok), Toast.LENGTH_SHORT).show();
					// 更新当前设备列表
					theActivity.appcontext.removeDevNodeFromList(theActivity.appcontext.getCurrentNode().getGUID());
				} else
				{
					Toast.makeText(theActivity.context, theActivity.getString(R.string.fail), Toast.LENGTH_SHORT).show();
				}
				// Finishes for every result code, success or failure.
				theActivity.finish();
				break;
			}

			super.handleMessage(msg);
		}
	}

	private void log(String msg)
	{
		Log.i("ShowQrCodeFragment", msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The same application object is used later for the login handle, the user id and the
		// device list.
		appcontext = (MyAppContext) this.getApplication();
		handler = new MyHandler(this);

		DeviceNode curNode = appcontext.getCurrentNode();
		if (curNode == null)
		{
			Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The GUID is both the QR content and the id later passed to the unbind call.
		String contentString = curNode.getGUID();
		if (null == contentString || contentString.equals(""))
		{
			log("null == contentString ||  contentString.equals ");
			Toast.makeText(this, getString(R.string.toast_device_id_empty), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Assigned only after both early-exit checks, so context is set whenever the layout
		// exists.
		context = this;
		setContentView(R.layout.qrcode_show_layout);
		qrcode_show_imageview = (ImageView) findViewById(R.id.qrcode_show_imageview);
		qrcode_show_contents_textview = (TextView) findViewById(R.id.qrcode_show_contents_textview);
		qrcode_show_back_textview = (TextView) findViewById(R.id.backtolast);
		qrcode_show_back_textview.setOnClickListener(this);
		release_binding_button = (Button) findViewById(R.id.release_binding_button);
		release_binding_button.setOnClickListener(this);

		try
		{
			// 根据字符串生成二维码图片并显示在界面上，
			// 第2个参数为图片的大小（350*350）
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, 350);
			qrcode_show_imageview.setImageBitmap(qrCodeBitmap);
			qrcode_show_contents_textview.setText(MyAppContext.getInstance().getCurrentNode().getDeviceName());
		} catch (WriterException e)
		{
			// On an encoding failure both the image and the device name stay empty, because the
			// name is set after the bitmap inside the same try.
			e.printStackTrace();
		}

		log("onCreate");
	}

	@Override
	public void onClick(View v)
	{
		int resid = v.getId();
		if (resid == R.id.backtolast)
		{ // 返回按钮监听
			finish();
		} else if (resid == R.id.release_binding_button)
		{ // 解除绑定按钮监听
			// The dialog's 5000 ms timeout matches the timeout passed to the native call. If it
			// fires first, the listener toasts and dismisses, and the handler dismisses again when
			// the result arrives.
			progressDialog = MyProgressDialog.createProgressDialog(ShowQrCodeActivity.this, false, 5000,
					new MyProgressDialog.OnTimeOutListener()
					{
						@Override
						public void onTimeOut(MyProgressDialog dialog)
						{
							if (dialog != null)
							{
								Toast.makeText(MyAppContext.getInstance(), getString(R.string.timeout), Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
						}
					});

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (appcontext.getCurrentNode() == null)
					{
						Toast.makeText(context, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
						return;
					}

					// Blocks this worker thread. It passes the login handle, device GUID, user id,
					// an admin flag (1 or 0) and a 5000 ms timeout, and returns a result code that
					// the handler checks.
					int rst = clientJNI.TSV_C_UnBindDeviceFromUser(appcontext.hLoginId, appcontext.getCurrentNode().getGUID(),
							appcontext.getLoginUserId(), (appcontext.isAdminOfCurrentDev() ? 1 : 0), 5000);

					Message message = new Message();
					message.what = 0;
					message.arg1 = rst;

					Bundle bundle = new Bundle();
					bundle.putString("deviceId", appcontext.getCurrentNode().getGUID());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}).start();
		}
	}
}
