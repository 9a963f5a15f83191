/*
 * Lists the family members of the currently selected device and lets an admin authorize another
 * user for it. Member data comes from MyAppContext. The activity registers as a user-list listener
 * in onCreate and unregisters in onDestroy. List changes and bind results are posted as Messages
 * to MyHandler, which updates the views on the thread that created it. Authorization takes a user
 * id typed into a text dialog, or a phone number picked from contacts, and stores it in curNumber.
 * A worker thread then calls the native bind while a progress dialog with a timeout is shown. A
 * device-list dialog picks or renames the current device through CallbackUtil callbacks.
 */
package com.melnevik.smart.activitys;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smart.adapters.FamilyMemberAdapter;
import com.melnevik.smart.adapters.MyAlertDialogAdapter;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.utils.CallbackUtil;
import com.melnevik.smart.widgets.MyAlertDialog;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class AuthorizationActivity extends BaseActivity implements View.OnClickListener, CallbackUtil.OnMethodCallback, MyAppContext.IAPPUserListChangedListener, MyListView.OnRefreshListener, MyTextEntryDialog.IOnTextSetListener {
	/**
	 * Holds this activity so anonymous classes and the handler can show toasts.
	 */
	Context					context;
	MyHandler				handler;
	/**
	 * Request code for the contact picker, checked in onActivityResult.
	 */
	static final int		AUTHORIZE_DEV_TO_USER	= 105;
	private MyAlertDialog	switchDeviceDialog;
	/**
	 * Message what codes handled by MyHandler.
	 */
	static final int	ON_MODIFY_DEVNAME = 7;
	static final int ON_AUTHORIZE_DEV_TO_USER = 8;
	static final int ON_USER_FAMILY_CHANGED = 9;
	/**
	 * Dialog ids passed to MyTextEntryDialog and switched on in onTextSet to tell a rename from an
	 * authorization id.
	 */
	static final int TXP_CHANGE_DEV_NAME = 1;
	static final int TXP_AUTHORIZETION_ID = 2;
	/**
	 * GUID chosen by long press, kept because the rename dialog returns only its id and the text.
	 */
	private String			toChangeDeviceId = null;

	private TextView tv_backtolast = null;
	private CallbackUtil mBridge;
	private MyProgressDialog progressDialog;

	FamilyMemberAdapter adapter;
	MyListView	family_menber_mylistview;

	LinearLayout family_member_switch_llayout;
	TextView     family_member_nickname_textview;
	Button       family_member_authorize_button;
	
	/**
	 * curNumber is written on the UI thread and read later by the bind worker thread.
	 */
	String[]  numberList = null;
	String    curNumber = null;
	
	void log(String str) {
		Log.i("Authorization", str);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_member_layout);
		context = this;
		// Created on the main thread in onCreate, so handleMessage runs there and may touch views.
		handler = new MyHandler(this);
		family_menber_mylistview = (MyListView)findViewById(R.id.family_menber_mylistview);
		adapter = new FamilyMemberAdapter(this);
		family_menber_mylistview.setAdapter(adapter);
		// Only pull-to-refresh is enabled. Loading more is turned off, and a pull calls onRefresh.
		family_menber_mylistview.setLoadEnable(false);
		family_menber_mylistview.setOnRefreshListener(this);
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		
		
		family_member_switch_llayout = (LinearLayout)findViewById(R.id.family_member_switch_llayout);
		family_member_nickname_textview = (TextView)findViewById(R.id.family_member_nickname_textview);
		family_member_authorize_button  = (Button)findViewById(R.id.family_member_authorize_button);
		
		family_member_switch_llayout.setOnClickListener(this);
		family_member_authorize_button.setOnClickListener(this);

		tv_backtolast.setOnClickListener(this);
		// Shows the cached data first, then asks for a fresh group list. Updates arrive through
		// onUserListChanged once the listener is registered.
		updateView();
		MyAppContext.getInstance().refreshCurrentGroupList();
		MyAppContext.getInstance().addUserListChangedListener(this);
	}
	private void updateView() {
		DeviceNode curNode = MyAppContext.getInstance().getCurrentNode();
		// With no current node, the views keep their layout defaults.
		if (curNode != null) {
			adapter.setData(MyAppContext.getInstance().getCurFamilyMemberList());
			adapter.notifyDataSetChanged();
			family_member_nickname_textview.setText(curNode.getDeviceName());
			// Only an admin of the current device sees the authorize button.
			if (MyAppContext.getInstance().isAdminOfCurrentDev()) {
				family_member_authorize_button.setVisibility(View.VISIBLE);
			} else {
				family_member_authorize_button.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * A static class holding a weak reference, so queued messages do not keep a finished activity
	 * alive. Messages that arrive after the activity has been collected are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<AuthorizationActivity>	mActivity;

		MyHandler(AuthorizationActivity activity) {
			mActivity = new WeakReference<AuthorizationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AuthorizationActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// Also ends the pull-to-refresh spinner, which is the only place it is stopped.
			case ON_USER_FAMILY_CHANGED:
				if (MyAppContext.getInstance().isAdminOfCurrentDev()) {
					theActivity.family_member_authorize_button.setVisibility(View.VISIBLE);
				} else {
					theActivity.family_member_authorize_button.setVisibility(View.INVISIBLE);
				}
				theActivity.adapter.setData(MyAppContext.getInstance().getCurFamilyMemberList());
				theActivity.adapter.notifyDataSetChanged();
				theActivity.family_menber_mylistview.onRefreshComplete();
				break;
			case ON_AUTHORIZE_DEV_TO_USER:
				if (theActivity.progressDialog != null) {
					theActivity.progressDialog.dismiss();
				}
				String toast = null;
				// Both result 57619 and result 0 count as success and force a group refresh. Any
				// other value shows the failure toast.
				if (57619 == msg.arg1) {
					toast = theActivity.getString(R.string.toast_bind_ok);
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
				} else if (msg.arg1 == 0) {
					toast = theActivity.getString(R.string.toast_bind_ok);
					// force refresh group
					MyAppContext.getInstance().refreshGroup(MyAppContext.getInstance().getCurrentNode().getGUID());
				} else {
					toast = theActivity.getString(R.string.toast_bind_ng);
				}

				Toast.makeText(theActivity.context, toast, Toast.LENGTH_SHORT).show();
				break;
			// switchDeviceDialog is non-null here because rename requests come only from long
			// presses routed through the CallbackUtil callback that doSwitchDevice registers after
			// creating the dialog.
			case ON_MODIFY_DEVNAME:
				
				List<String> adapterList = MyAppContext.getInstance().getDeviceList();			
				MyAlertDialogAdapter adapter = new MyAlertDialogAdapter(theActivity, adapterList);
				theActivity.switchDeviceDialog.setAdapter(adapter);
				break;			
			default:
				break;
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Unregisters before teardown so MyAppContext stops calling into a destroyed activity.
		MyAppContext.getInstance().removeUserListChangedListener(this);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backtolast) {
			finish();
		} else if (id == R.id.family_member_switch_llayout) {//切换设备
			doSwitchDevice();
		} else if (id == R.id.family_member_authorize_button) {
			doAuthorize();
		}
		
	}
	/**
	 * Builds the device-list dialog and makes this activity the CallbackUtil callback. A press
	 * reports a row index to doPressMethod or doLongPressMethod.
	 */
	protected void doSwitchDevice() {
		List<String> tmpListDevice = MyAppContext.getInstance().getDeviceList();		
		MyAlertDialogAdapter mAdapter = new MyAlertDialogAdapter(this, tmpListDevice);	
		
		switchDeviceDialog = new MyAlertDialog(this);
		switchDeviceDialog.setAdapter(mAdapter);
		mBridge = CallbackUtil.getInstance();
		mBridge.setOnMethodCallback(this);
	}
	@Override
	public void doPressMethod(int action) {		
		 // action is the row index. For example, the third row gives 2, which is passed to
		 // getNodeByIndex(2).
		 DeviceNode tmpNode = MyAppContext.getInstance().getNodeByIndex(action);
		if (tmpNode != null) {
			// The group list is refreshed only if the node was accepted as current, but the views
			// and the dialog are updated either way.
			if (MyAppContext.getInstance().setCurrentNode(tmpNode.getGUID())) {
				MyAppContext.getInstance().refreshCurrentGroupList();
			}
		}
		this.updateView();
		switchDeviceDialog.dismiss();
	}
	@Override
	public void doLongPressMethod(int action) {
		
		DeviceNode tmpNode = MyAppContext.getInstance().getNodeByIndex(action);
		if (tmpNode == null)
			return;
		toChangeDeviceId = tmpNode.getGUID();
		MyTextEntryDialog dialog = new MyTextEntryDialog(this, TXP_CHANGE_DEV_NAME, getString(R.string.title_changedevname),
				tmpNode.getDeviceName());
		dialog.setOnTextSetListener(this);
		dialog.show();
	}
	@Override
	public void onTextSet(int txpID, String txt) {
		switch (txpID) {
		case TXP_CHANGE_DEV_NAME:			
			// The rename result returns through handler as ON_MODIFY_DEVNAME, which reloads the
			// dialog's device list.
			MyAppContext.getInstance().ModifyDeviceName(toChangeDeviceId, txt, handler, ON_MODIFY_DEVNAME);			
			break;
		case TXP_AUTHORIZETION_ID:			
			curNumber = txt;
			doAuthorizeDevFromUserID();
			break;
		default:
			break;
		}
	}
	// authorize by user id
	private void doAuthorize() {
		// Opens with empty text, and onTextSet receives the id under TXP_AUTHORIZETION_ID.
		MyTextEntryDialog dialog = new MyTextEntryDialog(this.context, TXP_AUTHORIZETION_ID, getString(R.string.title_enter_userid), "");
		
		dialog.setOnTextSetListener(this);
		dialog.show();
	}
	//use phone number
	protected void doAuthorizeDevFromContacts() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, AUTHORIZE_DEV_TO_USER);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ((requestCode == AUTHORIZE_DEV_TO_USER) && (resultCode == RESULT_OK)) {
			if (data == null) {
				return;
			}

			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			// Uses the first row of the picked contact to read its id, then queries that contact's
			// phone numbers by id.
			cursor.moveToFirst();
			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

			// A contact with no phone numbers produces no action and no message.
			if (phone.getCount() > 0) {
				numberList = new String[phone.getCount()];
				int i = 0;
				while (phone.moveToNext()) {					
					numberList[i] = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					log(numberList[i]);
					i++;
				}
				
				// i counts the numbers read. With more than one, for example 2, the user picks
				// from a list. With exactly one, binding starts at once.
				if (i > 1) {
					AlertDialog dialog = new AlertDialog.Builder(this).setItems(numberList, new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							curNumber = numberList[which];
							AuthorizationActivity.this.log(curNumber);
							doAuthorizeDevFromUserID();
						}
					}).create();
					dialog.show();
				} else {
					curNumber = numberList[0];
					doAuthorizeDevFromUserID();
				}
			}
		}
	}
	protected void doAuthorizeDevFromUserID() {
		// On timeout the dialog shows a toast and closes itself. The worker thread keeps running
		// and may still post a result later.
		progressDialog = MyProgressDialog.createProgressDialog(this, false, 8000L, new MyProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if (dialog != null) {
					Toast.makeText(AuthorizationActivity.this.context, AuthorizationActivity.this.getString(R.string.toast_operation_timeout), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These early returns post no message, so only the timeout closes the progress
				// dialog.
				if (!MyAppContext.isConnectedToServer(true)) {
					return;
				}
				if (MyAppContext.getInstance().getCurrentNode() == null) {
					return;
				}
				String returnStr = null;
				// Blocks the worker thread on the native call. curNumber is read at this point,
				// not when the thread was started.
				int result = clientJNI.TSV_C_BindDeviceToUser(MyAppContext.getInstance().hLoginId, MyAppContext.getInstance().getCurrentNode().getGUID(), curNumber, 0, 5000);

				returnStr = clientJNI.TSV_C_GetBindReturnStr();
				Message msg = new Message();
				msg.what = ON_AUTHORIZE_DEV_TO_USER;
				msg.arg1 = result;
				Bundle data = new Bundle();
				// The handler reads only arg1, so these bundle values are not used by
				// ON_AUTHORIZE_DEV_TO_USER.
				data.putString("returnstr", returnStr);
				data.putString("curNumber", curNumber);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onUserListChanged(String rootGroup) {
		// Moves UI work onto the handler's thread. The group name placed in the bundle is not read
		// by the handler.
		Message msg = new Message();
		msg.what = ON_USER_FAMILY_CHANGED;
		Bundle bundle = new Bundle();
		bundle.putString("groupname", rootGroup);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	@Override
	public void onRefresh() {
		// With no current node nothing is refreshed, and the spinner keeps spinning until a
		// list-changed message arrives.
		DeviceNode node = MyAppContext.getInstance().getCurrentNode();
		if (node != null) {
			MyAppContext.getInstance().refreshGroup(node.getGUID());
		}
	}
}
