/*
 * Edits an alarm-reporting configuration stored on a remote device: the CSR address, port,
 * account, receiver, prefix, key, heartbeat and on/off flags. onCreate sends query command 230,
 * and its answer comes back through onSendCmdAnswer, is parsed into mSiaParam and is passed as a
 * message to onHandleMessage, which fills the form. Save copies the form into mSiaParam, validates
 * it and sends command 231 with the JSON built from it. mSiaParam is the state shared by all of
 * these steps.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.smart.data.SiaParam;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.xmlparser.JsonParserSiaParam;
import com.melnevik.smarthome1.R;

public class SIASettingActivity extends BaseActivity implements View.OnClickListener {

	EditText ed_sia_csr = null;
	EditText ed_sia_port = null;
	EditText ed_sia_account = null;
	EditText ed_sia_receiver = null;
	EditText ed_sia_pref = null;
	EditText ed_sia_key = null;
	EditText ed_sia_heart = null;
	CheckBox cb_enable_sia_encryption = null;
	CheckBox cb_enable_sia = null;
	TextView backtolast = null;
	TextView save = null;
	
	/**
	 * Stays null until a query answer is parsed or save is pressed; it holds the loaded values and
	 * later the edited ones.
	 */
	SiaParam mSiaParam = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sia_setting);
		backtolast = (TextView) findViewById(R.id.backtolast);
		save = (TextView) findViewById(R.id.save);
		
		ed_sia_csr	= (EditText) findViewById(R.id.ed_sia_csr);
		ed_sia_port	= (EditText) findViewById(R.id.ed_sia_port);
		ed_sia_account	= (EditText) findViewById(R.id.ed_sia_account);
		ed_sia_receiver	= (EditText) findViewById(R.id.ed_sia_receiver);
		ed_sia_pref	= (EditText) findViewById(R.id.ed_sia_pref);
		ed_sia_key	= (EditText) findViewById(R.id.ed_sia_key);
		ed_sia_heart	= (EditText) findViewById(R.id.ed_sia_heart_beat_interval);
		cb_enable_sia_encryption	= (CheckBox) findViewById(R.id.cb_enable_sia_encryption);
		cb_enable_sia	= (CheckBox) findViewById(R.id.cb_enable_sia);
		
		backtolast.setOnClickListener(this);
		save.setOnClickListener(this);
		sendQuerySIASetting();
	}
	
	void sendQuerySIASetting(){
		// The query has an empty body; its answer is handled in the 230 case of onSendCmdAnswer.
		sendXmlCmd(230, 230, "");
	}

	void setSiaSetting(){
		// Serializes whatever mSiaParam holds, so updateParamFromUi has to run first, as onClick
		// does.
		sendXmlCmd(231, 231, JsonParserSiaParam.buildSiaParamJson(231, mSiaParam));
	}
	
	void updateParamFromUi(){
		// Creating the object here lets save work even when the initial query failed or never
		// returned.
		if (mSiaParam == null) {
			mSiaParam = new SiaParam();
		}
		mSiaParam.account = ed_sia_account.getText().toString();
		mSiaParam.receiver = ed_sia_receiver.getText().toString(); 
		mSiaParam.prefix = ed_sia_pref.getText().toString();
		mSiaParam.aeskey = ed_sia_key.getText().toString();
		try {
			// Empty or non-numeric text becomes 0, which checkParamValid then rejects as out of
			// range when the feature is enabled.
			mSiaParam.heart = Integer.parseInt(ed_sia_heart.getText().toString());
		} catch (Exception e) {
			mSiaParam.heart = 0;
			e.printStackTrace();
		}
		// Not taken from the form; every save sends this fixed value.
		mSiaParam.eventFlag = "FFFFFFFF";
		mSiaParam.enable = cb_enable_sia.isChecked();
		
		mSiaParam.CSR_IP_Addr = ed_sia_csr.getText().toString();
		mSiaParam.enableEncryption = cb_enable_sia_encryption.isChecked();
		try {
			// A port that fails to parse becomes 0, which the port check rejects.
			mSiaParam.CSR_port = Integer.parseInt(ed_sia_port.getText().toString());
		} catch (Exception e) {
			mSiaParam.CSR_port = 0;
			e.printStackTrace();
		}
		
	}
	
	void updateView(){
		ed_sia_csr.setText(mSiaParam.CSR_IP_Addr);
		// Concatenating with "" turns the int into text; passing an int to setText would be read
		// as a resource id.
		ed_sia_port.setText(""+mSiaParam.CSR_port);
		ed_sia_account.setText(mSiaParam.account);
		ed_sia_pref.setText(mSiaParam.prefix);
		ed_sia_receiver.setText(mSiaParam.receiver);
		ed_sia_key.setText(mSiaParam.aeskey);
		cb_enable_sia.setChecked(mSiaParam.enable);
		cb_enable_sia_encryption.setChecked(mSiaParam.enableEncryption);
		ed_sia_heart.setText(""+mSiaParam.heart);
	}
	
	boolean checkParamValid(){
		if(mSiaParam == null){
			return false;
		}
		// When the feature is disabled, nothing else is checked, so any address, port or heartbeat
		// is saved as entered.
		if(!mSiaParam.enable){
			return true;
		}
		if(!TsvUtil.isValidIpAddr(mSiaParam.CSR_IP_Addr)){
			MyAppContext.makeToast(R.string.invalid_ipaddr);
			return false;
		}
		if(mSiaParam.CSR_port == 0){
			MyAppContext.makeToast(R.string.invalid_port);
			return false;
		}
		// The inclusive range is 90 to 86400: 60 is rejected, while 90 and 86400 pass.
		if(mSiaParam.heart<90 || mSiaParam.heart> 86400){
			MyAppContext.makeToast(R.string.invalid_heart_beat_interval);
			return false;
		}
		return true;
	}

	@Override
	public void onSendCmdAnswer(int result, String guid, String content, short cmdId, short cmdIndex) {
		super.onSendCmdAnswer(result, guid, content, cmdId, cmdIndex);
		// Views are not touched here; each outcome becomes a handler message, and the UI work
		// happens in onHandleMessage.
		switch (cmdId) {
		case 230:
			if(result == 0){
				JsonParserSiaParam parser = new JsonParserSiaParam();
				try {
					// If parsing throws, mSiaParam keeps its earlier value and the user sees the
					// format-error toast.
					mSiaParam = parser.getSiaParam(content);
					handler.sendEmptyMessage(GET_SIA_PARAM_SUC);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(PARSER_SIA_PARAM_FAIL);
				}
			}else {
				handler.sendEmptyMessage(GET_SIA_PARAM_FAIL);
			}

			break;
		case 231:
			if(result == 0){
				handler.sendEmptyMessage(SET_SIA_PARAM_SUC);
			}else {
				handler.sendEmptyMessage(SET_SIA_PARAM_FAIL);
			}
		}
	}
	
	/**
	 * Message codes passed from onSendCmdAnswer to onHandleMessage.
	 */
	static final int SET_SIA_PARAM_SUC = 1;
	static final int SET_SIA_PARAM_FAIL = 2;
	static final int GET_SIA_PARAM_SUC = 3;
	static final int GET_SIA_PARAM_FAIL = 4;
	static final int PARSER_SIA_PARAM_FAIL = 5;
	@Override
	public void onHandleMessage(Message message) {
		super.onHandleMessage(message);
		switch (message.what) {
		case SET_SIA_PARAM_SUC:
			MyAppContext.makeToast(R.string.ok);
			break;
		case SET_SIA_PARAM_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case GET_SIA_PARAM_SUC:
			updateView();
			MyAppContext.makeToast(R.string.ok);
			break;
		case GET_SIA_PARAM_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case PARSER_SIA_PARAM_FAIL:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			// The form is read, then validated, and sent only if valid; an invalid form shows a
			// toast and no command goes out.
			updateParamFromUi();
			if (checkParamValid()) {
				setSiaSetting();
			}
			break;
		default:
			break;
		}
	}
}
