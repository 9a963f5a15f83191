/*
 * Downloads an APK from a URL passed in the launching intent into the "download" folder of
 * external storage, then hands the file to the system package installer. onCreate reads the
 * "upgradeFileUrl" and "upgradeFileName" extras, binds the progress views and starts a
 * downloadApkThread. That thread writes the file in 1024-byte chunks, stores the percentage in the
 * shared progress field and posts message codes to MyHandler, which runs on the main thread and
 * updates the views, shows failure toasts or calls installApk. The cancel button sets
 * cancelUpdate, which the download loop checks after each written chunk.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smarthome1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class upgradeActivity extends BaseActivity implements
		View.OnClickListener {
	private void log(String string) {
		Log.i("upgradeActivity", string);
	}

	/**
	 * The activity itself, kept so installApk can start the installer intent.
	 */
	Activity fContext;
    MyAppContext appContext=null;
	private TextView download_process_textview;// 更新进度文本
	private ProgressBar update_progressbar;// 更新进度条
	private Button cancel_button;// 取消更新
	MyHandler handler=null;
	/**
	 * Written by the download thread and read by MyHandler on the main thread when a DOWNLOAD
	 * message arrives.
	 */
	private   int progress;// 更新进度	
	/**
	 * Set on the main thread by the cancel button and polled by the download loop after each
	 * chunk.
	 */
	private	  boolean cancelUpdate = false;// 是否取消更新
	String downloadUrl = null;
	String downloadFileName = null;
	/**
	 * Message codes posted by downloadApkThread and switched on in MyHandler.handleMessage;
	 * CANCEL_DOWNLOAD has no case there, so it falls to default.
	 */
	private static final int XMLWRONGFORMAT = 2;
	private static final int APKWRONGPATH = 3;
	private static final int NONEEDUPGRADE = 4;
	private static final int DOWNLOAD = 5;
	private static final int DOWNLOAD_FINISH = 6;
	private static final int CANCEL_DOWNLOAD=7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	
		fContext=this;
		appContext = MyAppContext.getInstance();
		// The handler must exist before showDownloadDialog starts the thread, because the thread
		// posts to it right away.
		handler=new MyHandler(this);
		((MyAppContext) getApplication()).setCurrentActivity(this);		
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_progress_activity_layout);
		
		Intent intent = getIntent();
		if (intent != null) 
		{
			String downurl = intent.getStringExtra("upgradeFileUrl");
			String filename= intent.getStringExtra("upgradeFileName");
			// If either extra is missing, no download starts and only the empty progress layout is
			// shown.
			if(downurl!=null&&filename!=null)
			{
				downloadUrl=downurl;
				downloadFileName = filename;
				log("downloadUrl:"+downloadUrl+" downloadFileName:"+downloadFileName);
				showDownloadDialog();
			}
		}
		
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/*
	 * 显示进度条
	 */
	private void showDownloadDialog() {

		// The views are bound before downloadApk starts the thread, so DOWNLOAD messages never
		// find them null.
		update_progressbar=(ProgressBar)findViewById(R.id.update_progressbar);
		download_process_textview=(TextView)findViewById(R.id.download_process_textview);
		cancel_button=(Button)findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(this);
		
		downloadApk();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:	
			// The flag stops the thread only after its current chunk; the activity finishes at
			// once.
			cancelUpdate=true;
			upgradeActivity.this.finish();			
			break;
		default:
			break;
		}
	}


	/*
	 * 下载apk
	 */
	private void downloadApk() {
		downloadApkThread thread=new downloadApkThread();
		thread.setSource(downloadUrl, downloadFileName);
		thread.start();
	}

	/*
	 * 安装apk
	 */
	
	private String mSavePath;
	private void installApk() {
		File apkfile = new File(mSavePath, downloadFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		fContext.startActivity(i);

	}

	/*
	 * 下载线程
	 */
	private class downloadApkThread extends Thread {
		private String durl;
		private String filename;
		public downloadApkThread() {
		}
		public void setSource(String url,String name)
		{
			durl=url;
			filename=name;
		}
		/**
		 * The separator is appended so a sibling such as "/sdcard/download2/x" does not match the
		 * prefix "/sdcard/download". Canonical paths resolve ".." segments, so a name like
		 * "../x.apk" resolves outside the folder and returns false.
		 */
		private boolean isInsideDir(File dir, File child) throws IOException {
			String base = dir.getCanonicalPath() + File.separator;
			return child.getCanonicalPath().startsWith(base);
		}
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					mSavePath = sdpath + "download";
					// The name is checked before any connection is opened, so a rejected name
					// posts APKWRONGPATH without touching the network.
					if (!isInsideDir(new File(mSavePath), new File(mSavePath, filename))) {
						handler.sendEmptyMessage(APKWRONGPATH);
						return;
					}
					// A malformed string throws MalformedURLException here, which the catch below
					// reports as APKWRONGPATH.
					URL url = new URL(durl);
					if (null==url||true==url.equals("")) {
						handler.sendEmptyMessage(XMLWRONGFORMAT);
						return;
					}
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					// mkdir creates only the last directory level.
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(mSavePath, filename);
					FileOutputStream fos = new FileOutputStream(apkFile);

					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// read returns -1 at end of stream, and Math.max keeps that from lowering
						// count. Example: 512000 of 1024000 bytes gives progress 50.
						int numread = is.read(buf);
						count += Math.max(numread, 0);
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(DOWNLOAD);

						// A DOWNLOAD message has already been posted even for this final read.
						// DOWNLOAD_FINISH then makes the handler call installApk.
						if (numread <= 0) {
							// 下载完成
							handler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.

					// Both loop exits, end of stream and cancel, reach these closes.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				handler.sendEmptyMessage(APKWRONGPATH);
				e.printStackTrace();
				return;
			} catch (IOException e) {
				// Connect, read and write failures are reported with the same failure toast as a
				// bad path.
				handler.sendEmptyMessage(APKWRONGPATH);
				e.printStackTrace();
				return;
			}		
			// 通知已取消下载
			if(true==cancelUpdate)
				handler.sendEmptyMessage(CANCEL_DOWNLOAD);
		}
	};

	/*
	 * 更新UI
	 */
	private static class MyHandler extends Handler {
		 /**
		  * A static class holding only a weak reference keeps messages still queued from holding
		  * on to a finished activity.
		  */
		 WeakReference<upgradeActivity> mActivity;
		 
		 MyHandler(upgradeActivity activity) {
			 mActivity = new WeakReference<upgradeActivity>(activity);
	        }

		@Override
		public void handleMessage(Message msg) {	
			 upgradeActivity activity = mActivity.get();
		        // Messages that arrive after the activity has been collected are dropped.
		        if (activity == null) {
		            return;
		        }
			switch (msg.what) {
			case NONEEDUPGRADE:
				Toast.makeText(activity, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				break;
			case DOWNLOAD:
				// 设置进度条位置
				activity.update_progressbar.setProgress(activity.progress);
				activity.download_process_textview.setText(""+activity.progress+"%");
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				activity.installApk();
				break;
			case XMLWRONGFORMAT:
			case APKWRONGPATH:
				Toast.makeText(activity, R.string.fail, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
}
