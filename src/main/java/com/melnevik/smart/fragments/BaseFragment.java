/*
 * Shared base for fragments that send commands to the current device node and react to the
 * answers. sendXmlCmd sends over a direct LAN link on a worker thread when MyAppContext holds a
 * LAN address, and otherwise through MyAppContext.DispatchText; once a send is accepted it shows
 * an 8-second progress dialog. Answers come either from the clientJNI listener, which is
 * registered only between onResume and onPause, or from the LAN worker thread, and both end in
 * onSendCmdAnswer. Subclasses override onSendCmdAnswer to post Messages to handler, which
 * dismisses the dialog and then calls onHandleMessage.
 */
package com.melnevik.smart.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

public abstract class BaseFragment extends Fragment implements
		clientJNI.IDispatchTextAnswerListener {
	/**
	 * Dialog created by waitForProcess, closed by dismissProcess or by MyHandler on any message.
	 */
	MyProgressDialog progressdialog;
	/**
	 * True from onPause until the next onResume.
	 */
	boolean isPaused = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		isPaused = true;
		// With the listener removed, JNI answers that arrive while the fragment is paused never
		// reach onDispatchTextAnswer here.
		clientJNI.removeDispatchTextAnswerListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		isPaused = false;
		clientJNI.addDispatchTextAnswerListener(this);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	void waitForProcess() {
		// A detached fragment has no context, so no dialog is shown and nothing will time out.
		if(getContext() == null) {
			return;
		}
		// 显示处理对话框
		progressdialog = MyProgressDialog.createProgressDialog(getContext(), false,
				8000L, new MyProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(MyProgressDialog dialog) {
						// On timeout the failure toast appears and message 0xff is posted, so
						// subclasses see a timeout as msg.what == 0xff after the dialog is
						// dismissed.
						if (dialog != null) {
							MyAppContext.makeToast(R.string.fail);
							handler.sendEmptyMessage(0xff);
						}
					}
				});
		progressdialog.setMessage("");
		progressdialog.show();
	}

	void dismissProcess() {
		if (progressdialog != null) {
			progressdialog.dismiss();
		}
	}

	/**
	 * Returns -1 without sending when there is no current node or it is offline; 0 means the
	 * command went out and the wait dialog is up.
	 */
	int sendXmlCmd(int msgIdent, int commandId, String param) {
		if(MyAppContext.getInstance().getCurrentNode() == null) {
			return -1;
		}
		if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
			MyAppContext.makeToast(R.string.offline);
			return -1;
		}

		int result = -1;
		String lanIpaddr = null;

		// 获得同步锁
		synchronized (MyAppContext.lanIpLock) {
			// The address is copied under MyAppContext.lanIpLock, so the null check and the send
			// below use the same value.
			lanIpaddr = MyAppContext.lanIpaddr;
		}

		if (lanIpaddr != null) {
			result = IPC_DispatchText(lanIpaddr, msgIdent, commandId, param);
		} else {
			result = MyAppContext.DispatchText(MyAppContext.getInstance()
					.getCurrentNode().getGUID(), msgIdent, commandId, param);
		}

		// The LAN path always returns 0 here, so its failures show up only later through
		// onSendCmdAnswer.
		if (result != 0) {
			MyAppContext.makeToast(R.string.fail);
		} else {
			waitForProcess();
		}
		return result;
	}

	@Override
	public void onDispatchTextAnswer(int retCode, String guid, String text,
			short requestID, short requestClass) {

		int ret = retCode;
		// An answer text of "fail" forces -1 even when retCode was 0.
		if (text != null && text.equals("fail")) {
			ret = -1;
		}
		if (text != null) {
			Log.i("control_ret", text);
		}
		onSendCmdAnswer(ret, guid, text, requestID, requestClass);
	}

	/**
	 * IPC_DispatchText:通过局域网点对点连接发命令
	 */
	private int IPC_DispatchText(final String ipaddr, final int msgIdent,
			final int commandId, final String param) {
		// The blocking send runs off the calling thread, so this run method, and the
		// onSendCmdAnswer calls it makes, execute on a background thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 执行耗时操作(发命令，接受答应)
				String answer = WifiIpc.TSV_C_SendXmlCommand(ipaddr, ConstantValue.IPC_PORT, msgIdent, commandId, param);
				int retcode;
				// A null answer or "fail" counts as failure (-1); any other text counts as
				// success.
				if(answer == null || answer.equals("fail")) {
					retcode = -1;
				} else {
					retcode = 0;
				}
				
				if (answer != null) {
					Log.i("ipc", answer);
				}
				if(MyAppContext.getInstance().getCurrentNode() != null) {
					// msgIdent and commandId are narrowed to short to match requestID and
					// requestClass of JNI answers.
					onSendCmdAnswer(retcode, MyAppContext.getInstance().getCurrentNode().getGUID(), answer, (short)msgIdent, (short)commandId);
				} else {
					onSendCmdAnswer(retcode, "", answer, (short)msgIdent, (short)commandId);					
				}
			}
		});
		thread.start();
		return 0;
	}
	
	/**
	 * The WeakReference keeps queued messages from holding a destroyed fragment in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<BaseFragment> mFragment;
		
		MyHandler(BaseFragment fragment) {
			mFragment = new WeakReference<BaseFragment>(fragment);
		}			
		@Override
		public void handleMessage(Message msg) {
			BaseFragment frag = mFragment.get();
			if(frag == null) {
				return;
			}
			// Every message, timeout included, closes the wait dialog before the subclass handles
			// it.
			if (frag.progressdialog != null) {
				frag.progressdialog.dismiss();
			}			
			frag.onHandleMessage(msg);
		}
	}
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructs the fragment.
	 */
	MyHandler handler = new MyHandler(this);

	/**
	 * onSendCmdAnswer:接收到答应后进行处理
	 * 
	 */
	public void onSendCmdAnswer(int retCode, String guid, String text,
			short requestID, short requestClass) {
		// Default only logs; subclasses override it and must not touch views here, since it can
		// run on the LAN worker thread.
		Log.i("BaseFragment", "BaseFragment.onSendCmdAnswer：" + text);
	}
	
	/** 界面处理 */
	public void onHandleMessage(Message msg) {
		Log.i("BaseFragment", "BaseFragment.onHandleMessage");
	}
}
