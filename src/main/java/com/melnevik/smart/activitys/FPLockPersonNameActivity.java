/*
 * Lists the person names stored on one fingerprint lock, identified by the "index" extra and
 * titled with the "name" extra, and lets the user rename them. onCreate requests page 1 of 20
 * entries as command 167; the reply is parsed and appended to m_data, then message 167 makes
 * updateView rebind the adapter. Editing a row opens a text dialog, and onTextSet updates the name
 * locally and sends command 168, whose result is shown as a toast. onSendCmdAnswer posts every
 * reply with the request id as the message code and the error code as arg1.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnevik.smart.adapters.FingerPrintNameListAdp;
import com.melnevik.smart.data.FingerPrintName;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.widgets.MyTextEntryDialog;
import com.melnevik.smart.xmlparser.JsonParserFingerPrintLock;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.List;

public class FPLockPersonNameActivity extends BaseActivity implements
	FingerPrintNameListAdp.IOnButtonClick, View.OnClickListener, MyTextEntryDialog.IOnTextSetListener {

	List<FingerPrintName> m_data = new ArrayList<FingerPrintName>();
	MyListView fingerlock_mylistview;
	FingerPrintNameListAdp adapter;
	TextView tv_backtolast, tv_title;
	int m_fplock_index;
	String m_fplock_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fingerprint_lock_list);
		Intent intent=getIntent();
		m_fplock_index=intent.getIntExtra("index", 0);
		m_fplock_name=intent.getStringExtra("name");
		
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		fingerlock_mylistview = (MyListView) findViewById(R.id.fingerlock_mylistview);
		tv_title.setText(m_fplock_name);
		
		adapter = new FingerPrintNameListAdp(this, false);
		adapter.setListener(this);
		fingerlock_mylistview.setAdapter(adapter);
		fingerlock_mylistview.setLoadEnable(false);
		fingerlock_mylistview.setRefreshEnable(false);
		
		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_backtolast.setOnClickListener(this);
		
		// Only the first page of up to 20 names is requested; no later page is asked for.
		getFPLockNameList(1, 20);
	}
	
	private void getFPLockNameList(int page, int size){
		int reqid=167;
		sendXmlCmd(reqid, reqid, JsonParserFingerPrintLock.buildGetFPLockPersonName(reqid, m_fplock_index, page, size));
	}

	private void sendSetFPLockNameCmd(int personId, String name){
		int reqid=168;
		sendXmlCmd(reqid, reqid, JsonParserFingerPrintLock.buildSetFPLockPersonName(reqid, m_fplock_index, personId, name));
	}
	
	private void updateView(){
		adapter.setData(m_data);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		}
	}

	@Override
	public void onEditClicked(int personId) {
		// personId is used as a position in m_data, so it must match the row's place in the list.
		String oldname=m_data.get(personId).name;
		MyTextEntryDialog dlg=new MyTextEntryDialog(this, personId, getString(R.string.edit), oldname);
		dlg.setOnTextSetListener(this);
		dlg.show();
	}
	@Override
	public void onSaveClicked(int personId, String name) {
		// This save path sends the new name without changing m_data, so the list keeps the old
		// name until it is reloaded.
		sendSetFPLockNameCmd(personId, name);
	}

	@Override
	public void onSendCmdAnswer(int errorCode, String guid, String result,
			short reqid, short msgid) {
		Message msg=new Message();
		msg.what=reqid;
		msg.arg1=errorCode;
		Log.i("onSendCmdAnswer", "errorcode="+errorCode+" extraData="+result);
		// A failed command or an empty reply skips parsing and is posted with its error code
		// unchanged.
		if(errorCode!=0 || result == null){
			handler.sendMessage(msg);
			return;
		}
		switch (reqid) {
		case 167:
			JsonParserFingerPrintLock cp = new JsonParserFingerPrintLock();
			try {
				List<FingerPrintName> dl = cp.getFPLockNameList(result);
				if (dl != null) {
					// Parsed names are appended, so a second 167 reply adds to the list instead of
					// replacing it.
					m_data.addAll(dl);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure marks arg1 as -1, but message 167 still calls updateView, which
				// shows whatever entries m_data already holds.
				msg.arg1 = -1;
			}
			break;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 167:
			updateView();
			break;
		case 168:
			if (msg.arg1 == 0){
				MyAppContext.makeToast(R.string.ok);
			}else{
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	@Override
	public void onTextSet(int position, String name) {
		// The local name changes before command 168 is sent, so the list shows the new name even
		// if the lock rejects it.
		m_data.get(position).name=name;
		adapter.notifyDataSetChanged();
		sendSetFPLockNameCmd(position, name);
	}
}
