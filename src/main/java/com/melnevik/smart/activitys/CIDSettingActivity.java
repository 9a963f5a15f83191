/*
 * Reads and writes the device's CID settings: two phone numbers, an account and an enable flag.
 * Opening the screen sends query 232, and saving copies the fields into mCidParam and sends 233
 * with JSON built from it. Answers arrive in onSendCmdAnswer, possibly off the UI thread, and
 * become the local message codes. onHandleMessage then acts on those codes on the main thread with
 * a toast and, after a successful query, a view refresh.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.data.CidParam;
import com.melnevik.smart.xmlparser.JsonParserCidParam;
import com.melnevik.smarthome1.R;

public class CIDSettingActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Message codes posted to handler. They do not overlap the base class's 0xff timeout message,
	 * which falls to the default case.
	 */
	final static  int SET_CID_PARAM_SUC=1;
	final static  int SET_CID_PARAM_FAIL=2;
	final static  int GET_CID_PARAM_SUC=3;
	final static  int GET_CID_PARAM_FAIL=4;
	final static  int PARSER_CID_PARAM_FAIL=5;
	TextView backtolast;
	TextView save;
	
	EditText ed_cid_phone1;
	EditText ed_cid_phone2;
	EditText ed_account;
	CheckBox cb_enable_cid;
	CidParam mCidParam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cid_setting);
		backtolast=(TextView)findViewById(R.id.backtolast);
		save=(TextView)findViewById(R.id.save);
		ed_cid_phone1=(EditText)findViewById(R.id.ed_cid_phone1);
		ed_cid_phone2=(EditText)findViewById(R.id.ed_cid_phone2);
		ed_account=(EditText)findViewById(R.id.ed_account);
		cb_enable_cid=(CheckBox)findViewById(R.id.cb_enable_cid);
		
		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);
		
		sendQueryCidParam();
	}
	
	/**
	 * Without a parsed 232 answer it starts from a new CidParam. The event flag is always sent as
	 * "FFFF", whatever the device returned.
	 */
	void updateParamFromUi(){
		if(mCidParam==null)
			mCidParam=new CidParam();
		mCidParam.phone1=ed_cid_phone1.getText().toString();
		mCidParam.phone2=ed_cid_phone2.getText().toString();
		mCidParam.account=ed_account.getText().toString();
		mCidParam.enable=cb_enable_cid.isChecked();
		mCidParam.eventFlag="FFFF";
	}
	
	/**
	 * Returns without change while mCidParam is null, so before a successful query the fields keep
	 * their layout contents.
	 */
	void updateView(){
		if(mCidParam==null)
			return;
		ed_cid_phone1.setText(mCidParam.phone1);
		ed_cid_phone2.setText(mCidParam.phone2);
		ed_account.setText(mCidParam.account);
		cb_enable_cid.setChecked(mCidParam.enable);
	}
	
	void sendQueryCidParam(){
		sendXmlCmd(232, 232, "");
	}
	
	void setCidParam(){
		// mCidParam is non-null here because the only call, from onClick's save case, runs
		// updateParamFromUi first.
		sendXmlCmd(233, 233, JsonParserCidParam.buildCidParam(233, mCidParam));
	}
	
	@Override
	public void onSendCmdAnswer(int session, String guid, String answer, short cmdId, short cmdIndex) {
		switch (cmdId) {
		case 232:
			if(session==0){
				JsonParserCidParam parser=new JsonParserCidParam();
				try {
					// If parsing throws, mCidParam keeps its previous value, so a later save sends
					// the old fields or a fresh CidParam.
					mCidParam=parser.getCidParam(answer);
					handler.sendEmptyMessage(GET_CID_PARAM_SUC);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(PARSER_CID_PARAM_FAIL);
				}
			}else{
				handler.sendEmptyMessage(GET_CID_PARAM_FAIL);
			}
			break;
			
		case 233:
			if(session==0){
				handler.sendEmptyMessage(SET_CID_PARAM_SUC);
			}else{
				handler.sendEmptyMessage(SET_CID_PARAM_FAIL);
			}
			
			break;

		default:
			break;
		}
	}
	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		case SET_CID_PARAM_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case SET_CID_PARAM_SUC:
			MyAppContext.makeToast(R.string.ok);
			break;
		case GET_CID_PARAM_SUC:
			updateView();
			MyAppContext.makeToast(R.string.ok);
			break;
		case GET_CID_PARAM_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case PARSER_CID_PARAM_FAIL:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			updateParamFromUi();
			// checkParamValid returns true for any input, so every save is sent.
			if(checkParamValid()){
				setCidParam();
			}
			break;
		}
	}

	boolean  checkParamValid(){
		return true;
	}
	
}
