/*
 * Runs the alarm host's main screen, where three buttons arm away, arm at home or disarm, either
 * by a network command answered through onSendCmdAnswer or by an SMS built from the stored host
 * record. The listener callbacks (command answers, NotifyParser status pushes, Alarmservice pull
 * results, IMDataSender upload results) post Messages to the inherited handler. onHandleMessage
 * switches on the same what codes to redraw the buttons, store the status on the current node and
 * show toasts. A status that arrives before the view exists is parked in pendingHostStatus until
 * onCreateView replays it.
 */
package com.melnevik.smart.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnevik.config.ConstantValue;
import com.melnevik.device.NotifyParser;
import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SettingActivity;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.data.OperationError;
import com.melnevik.smart.messages.IMDataSender;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.RecordButton;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smarthome1.R;
import com.melnevik.sms.SendSMS;

import org.json.JSONException;

import tsvClient.pkg.clientJNI;

public class MainFragment extends BaseFragment implements View.OnClickListener,
		clientJNI.IDispatchTextAnswerListener,Alarmservice.IPullMessageFromDeviceDone,RecordButton.OnRecordStatusListener, IMDataSender.IIMMessageSendListener, NotifyParser.IOnHostStatusChanged{

	LayoutInflater mInflater;
	View mainfragment_layout = null;
	ImageView imv_menu = null;
	ImageView imv_phone = null;
	/**
	 * Stays -1 until an arm button is clicked; the force-arm dialog resends this mode, so it must
	 * hold the last clicked button.
	 */
	ImageView imv_cmd_mode=null;private int mArmMode=-1;
	/**
	 * Set by setHostStatus before the command goes out and applied to the view and node only when
	 * a successful reply arrives, so a failed command leaves the shown status unchanged.
	 */
	int requestedHostStatus=0;
	private LinearLayout ll_awayarm = null,ll_stayarm=null,ll_disarm=null;
	private RecordButton bt_message=null;
	
	/**
	 * Handler what codes, shared by the callbacks that post Messages and by onHandleMessage that
	 * reads them.
	 */
	private  final static int GET_REPLY_FROM_DEV=0;
	private final static int  HOST_STATUS_CHANGED=1;
	private final static int LEAVE_MESSAGE_OK=2,LEAVE_MESSAGE_FAIL=3;
	/**
	 * Permission request codes are a separate namespace from the what codes above, so the shared
	 * value 3 does not clash.
	 */
	private final static int REQUEST_CODE_CALLPHONE=3,REQUEST_CODE_SMS=1,REQUEST_CODE_RECORD=2;
	private final static int REFRESH_HOST_NETINFO=4;
	private int pendingHostStatus=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so a known status only lands in pendingHostStatus here.
		checkHostStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mainfragment_layout = (LinearLayout) mInflater.inflate(R.layout.mainfragment_layout, null);
		ll_awayarm = (LinearLayout)mainfragment_layout.findViewById(R.id.ll_awayarm);
		ll_stayarm = (LinearLayout)mainfragment_layout.findViewById(R.id.ll_stayarm);
		ll_disarm = (LinearLayout)mainfragment_layout.findViewById(R.id.ll_disarm);
		bt_message = (RecordButton)mainfragment_layout.findViewById(R.id.imv_message);
		
		imv_menu = (ImageView) mainfragment_layout.findViewById(R.id.menu);
		imv_phone = (ImageView) mainfragment_layout.findViewById(R.id.callhost);
		imv_cmd_mode=(ImageView) mainfragment_layout.findViewById(R.id.imv_cmd_mode);
		// Mode 0 is network commands and any other mode is SMS; the icon shows which one the arm
		// buttons will use.
		if(MyAppContext.getInstance().getMode()==0)
			imv_cmd_mode.setImageResource(R.drawable.main_net);
		else
			imv_cmd_mode.setImageResource(R.drawable.main_sms);
		
		ll_awayarm.setOnClickListener(this);
		ll_stayarm.setOnClickListener(this);
		ll_disarm.setOnClickListener(this);
		
		imv_menu.setOnClickListener(this);
		imv_phone.setOnClickListener(this);
		imv_cmd_mode.setOnClickListener(this);

		bt_message.setSavePath(Constant.IM_SEND_FILE_PATH);
		bt_message.setOnRecordStatusListener(this);
		// Registered here and removed in onDestroyView, so pushes only reach the fragment while
		// its views exist.
		NotifyParser.GetInstance().addHostStatusChangeListener(this);
		if(Alarmservice.getInstance()!=null)
			Alarmservice.getInstance().addIPullMessageDoneListener(this);
	    refreshHostNetInfo();
	    // Replaying only redraws the buttons; no command is sent.
	    if(pendingHostStatus!=0){
	    	updateHostStatusView(pendingHostStatus);
	    }
		return mainfragment_layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if(Alarmservice.getInstance()!=null)
			Alarmservice.getInstance().removeIPullMessageDoneListener(this);
	    NotifyParser.GetInstance().removeHostStatusChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Any early return leaves the buttons as they are; when no node is known yet, a later
	 * onPullMessageDone brings the status in through the handler. A stored status is only trusted
	 * once isGetHostStatusSuc is true.
	 */
	void checkHostStatus(){
		if(MyAppContext.getInstance().getCurrentNode()==null){
			log("current dev is null,waiting for pull message done");
			return;
		}
		if(MyAppContext.getInstance().isCurDevOnline()==false){
			if(getActivity()==null)
				return;
			Utils.showOffLineMessage(getActivity());
			return;
		}
		if(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc()==true)
			updateHostStatusView(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostStatus());
	}
	
	/**
	 * Shown when the host rejects an arm command with an error answer; OK resends the arm request
	 * as E_SRV_FORCE_ARM with the mode of the last clicked button, and its reply goes through the
	 * same E_SRV_FORCE_ARM case in onHandleMessage.
	 */
	private void showForceArmDialog(String error_message) {
		MyNoticeDialog dialog=new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.confirm));
		dialog.setButtonText(getString(R.string.forcearm),getString(R.string.cancel));
		dialog.setContent(error_message);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){

			@Override
			public void onOkClicked() {
				sendXmlCmd(ConstantValue.E_SRV_FORCE_ARM, ConstantValue.E_SRV_FORCE_ARM,
						JsonParserHostStatus.buildHostStatusJson(ConstantValue.E_SRV_FORCE_ARM, mArmMode));
			}

			@Override
			public void onCancelClicked() {
			}

			@Override
			public void onMiddleClicked() {
			}});
		dialog.show();
	}
	
	@Override
	public void onPermissionDenied() {
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_CODE_RECORD);
	}

	@Override
	public void onFinishedRecord(final String audioPath, int recordTime) {
		// A node whose online flag is "0" blocks the upload before any dialog; with no current
		// node the dialog still shows, but OK then does nothing.
		if(MyAppContext.getInstance().getCurrentNode()!=null && MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")){
			MyAppContext.makeToast(R.string.offline);
			return;
		}
		if(getActivity()==null)
			return;
		MyNoticeDialog dialog=new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.confirm));
		dialog.setContent(getString(R.string.confirm_to_leave_message));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){

			@Override
			public void onOkClicked() {
				if(MyAppContext.getInstance().getCurrentNode()==null)
					return;
				leaveMessage(audioPath,3,MyAppContext.getInstance().getCurrentNode().getGUID());		
			}

			@Override
			public void onCancelClicked() {
			}

			@Override
			public void onMiddleClicked() {
			}});
		dialog.show();
		
	}
	
	/**
	 * Registers this fragment as the send listener before each upload, so onFileSendFinish and
	 * onExceptionGenerated report on this transfer; the device's later reply arrives in
	 * onSendCmdAnswer as E_tsv_sendMessageReturn.
	 */
	protected void leaveMessage(String filename,int type,String currentGuid) {
		IMDataSender sender = IMDataSender.getInstance();
		log("sendFile:" + filename);
		sender.setIMessageSendListener(this);
		sender.processUpload(filename,type,1,MyAppContext.getInstance().getLoginUserId(),currentGuid);		
	}

	@Override
	public void onFileSendFinish(int transId, int cmd, String pathname,
			String extraInfo, String dest) {
		Log.i("MainActivity", "file send finish, waiting for device to receive");
	}

	@Override
	public void onExceptionGenerated(int type, int transId, int state,
			int transError, String pathname, String sourceId) {
		Log.i("MainActivity", "trans exception errcode="+transError+"fileName"+sourceId);
		// error code reported when the device does not answer
		if(transError==IMDataSender.ERR_DEVICE_NO_ANSWER){
			Log.i("MainActivity", "trans exception because of device offline");
			handler.sendEmptyMessage(GET_REPLY_FROM_DEV);
		}
		else
			handler.sendEmptyMessage(REFRESH_HOST_NETINFO);
	}

	@Override
	public void onPullMessageDone(int result){
		Log.i("alarmservice","onPullMessageDone type="+result);
		switch(result){
		// 200 to 203 are pull results for the host status. They are forwarded as arg1.
		case ConstantValue.PULL_STATUS_DONE:
		case ConstantValue.PULL_STATUS_FAIL:
		case ConstantValue.DEV_OFFLINE:
		case ConstantValue.DEV_LIST_NULL:{
			// arg2 = 100 tags this as a pull result, so onHandleMessage takes case 100 instead of
			// the command-id cases, and arg1 carries which result it was.
			Message msg=new Message();
			msg.what=GET_REPLY_FROM_DEV;
			msg.arg1=result;
			msg.arg2=100;
			handler.sendMessage(msg);
			break;
		}
		case ConstantValue.GET_HOST_NET_INFO:{
			Message msg=new Message();
			msg.what=REFRESH_HOST_NETINFO;
			handler.sendMessage(msg);
			break;
		}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_awayarm:{
			// In network mode the view waits for the device's reply; in SMS mode no reply comes
			// back, so the button is redrawn at once.
			if(MyAppContext.getInstance().getMode()==0)
				setHostStatus(1);
			else{
				setHostStatusBySms(1);
				updateHostStatusView(1);
			}
			mArmMode=1;
			break;
		}
		case R.id.ll_stayarm:{
			if(MyAppContext.getInstance().getMode()==0){
				setHostStatus(2);
			}
			else{
				setHostStatusBySms(2);
				updateHostStatusView(2);
			}
			mArmMode=2;
			break;
		}
		case R.id.ll_disarm:{
			if(MyAppContext.getInstance().getMode()==0)
				setHostStatus(3);
			else{
				setHostStatusBySms(3);
				updateHostStatusView(3);
			}
			mArmMode=3;
			break;
		}
		case R.id.menu:{
			if(getActivity()==null)
				break;
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		}
		case R.id.callhost:{
			if(MyAppContext.getInstance().getCurrentNode()==null){
				MyAppContext.makeToast(R.string.no_device);
				return;
			}
			// The host phone number comes from the current node's alarm center parameters; a null
			// number is refused before any permission check.
			String number = MyAppContext.getInstance()

			.getCurrentNode().getAlarmCenterParam().getHostNum();

			if (number == null) {
				MyAppContext.makeToast(R.string.toast_invalid_phone_number);
				break;
			}

			// Without CALL_PHONE the request is made and the call is placed later in
			// onRequestPermissionsResult under REQUEST_CODE_CALLPHONE.
			if (AppAuthorityCheck.HasCallPhonePermission(getContext()) == false) {
				requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, REQUEST_CODE_CALLPHONE);
				break;
			}
			gotoSystemCallActivity(number);
			break;
		}
		case R.id.imv_cmd_mode:{
			toastChangeCmdMode();
			break;
		}
		}
	}

	private void toastChangeCmdMode() {
		MyNoticeDialog dialog=new MyNoticeDialog(getActivity());
		dialog.setTitle(getString(R.string.notice));
		if(MyAppContext.getInstance().getMode()==0)
			dialog.setContent(getString(R.string.toast_sendbysms));
		else
			dialog.setContent(getString(R.string.toast_sendbynet));
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener(){
			@Override
			public void onOkClicked() {
				changeMode();
			}
			@Override
			public void onCancelClicked() {
			}
			@Override
			public void onMiddleClicked() {
			}}
		);
		dialog.show();
		
	}

	/**
	 * MyAppContext.changeMode returns the mode now in force, and the icon follows it with the same
	 * 0 = network rule as onCreateView.
	 */
	private void changeMode() {
		int mode=MyAppContext.getInstance().changeMode();
		if(mode==0)
			imv_cmd_mode.setImageResource(R.drawable.main_net);
		else
			imv_cmd_mode.setImageResource(R.drawable.main_sms);
	}

	

	private String smscontent;
	/**
	 * mode is 1 to 3 and selects smsCommands[mode - 1]; for example, mode 2 with password 1234
	 * sends "#1234home arm#" to the number and device id from the host record stored under the
	 * current node's GUID.
	 */
	private void setHostStatusBySms(int mode){
		HostDatabase hdb=new HostDatabase();
		if(MyAppContext.getInstance().getCurrentNode()==null){
			MyAppContext.makeToast(R.string.no_device);
			return;
		}
		HostInfo host=hdb.getHostRecord(getContext(), MyAppContext.getInstance().getCurrentNode().getGUID());
		if(host==null){
			MyAppContext.makeToast(R.string.has_no_device_info);
			return;
		}
		SendSMS sendsms=new SendSMS(getContext(),host.getDeviceId(),host.getNumber(),host.getPassword());
		String []smsCommands={"away arm","home arm","disarm"};
		smscontent="#"+host.getPassword()+smsCommands[mode-1]+"#";
		sendsms.send(smscontent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
		case REQUEST_CODE_CALLPHONE:{
			// The number is read again from the current node, which must be non-null.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				gotoSystemCallActivity(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostNum());
			else
				MyAppContext.makeToast(R.string.permissiondenied); 	
			break;
		}
		case REQUEST_CODE_RECORD:{
			break;
		}
		}
	}

	// 0: none, 1: away arm, 2: stay arm, 3: disarm
	private void updateHostStatusView(int status){
		if(ll_awayarm==null){
			pendingHostStatus=status;
			return;
		}
		switch(status){
		case 3:{
			ll_awayarm.setBackgroundResource(R.drawable.button_1);
			ll_stayarm.setBackgroundResource(R.drawable.button_1);
			ll_disarm.setBackgroundResource(R.drawable.button_2);
			break;
		}
		case 2:{
			ll_awayarm.setBackgroundResource(R.drawable.button_1);
			ll_stayarm.setBackgroundResource(R.drawable.button_2);
			ll_disarm.setBackgroundResource(R.drawable.button_1);
			break;
		}
		case 1:{
			ll_awayarm.setBackgroundResource(R.drawable.button_2);
			ll_stayarm.setBackgroundResource(R.drawable.button_1);
			ll_disarm.setBackgroundResource(R.drawable.button_1);
			break;
		}
		case 0:{
			ll_awayarm.setBackgroundResource(R.drawable.button_1);
			ll_stayarm.setBackgroundResource(R.drawable.button_1);
			ll_disarm.setBackgroundResource(R.drawable.button_1);
			break;
		}
		}
	}

	
	/**
	 * ACTION_CALL dials straight away with a URI such as "tel:5551234" and needs the CALL_PHONE
	 * permission checked by the caller; without an activity the intent is dropped.
	 */
	private void gotoSystemCallActivity(String number) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
		if(getActivity()==null)
			return;
		getActivity().startActivity(intent);
	}

	private void log(String info){
		Log.i("MainActivity", info);
	}
	
	/**
	 * Returns whatever sendXmlCmd returns; the result on screen only changes when onSendCmdAnswer
	 * reports the reply.
	 */
	private int setHostStatus(int status){
		log("setHostStatus enter");
		requestedHostStatus=status;
		return sendXmlCmd(ConstantValue.E_tsv_sethoststatus, ConstantValue.E_tsv_sethoststatus, 
				JsonParserHostStatus.buildHostStatusJson(ConstantValue.E_tsv_sethoststatus, status));
	}
	
	@Override
	public void onSendCmdAnswer(int errCode, String guid, String answer,
			short cmdId, short cmdIndex) {
		// For arm and force-arm answers, arg1 is the error code and arg2 the command id, which
		// selects the matching case in onHandleMessage.
		if(cmdId==ConstantValue.E_tsv_sethoststatus||cmdId==ConstantValue.E_SRV_FORCE_ARM){
			Message msg = new Message();
			msg.what = GET_REPLY_FROM_DEV;
			msg.arg1 = errCode;
			msg.arg2 = cmdId;
			
			Log.d("debug", "Got "+answer);
			// An answer like "error[...]" becomes "[...]" for JSON parsing, and arg1 = 100 then
			// marks a rejection whose text drives the force-arm dialog; if parsing throws, arg1
			// keeps errCode and no dialog is shown.
			if(answer!=null&&answer.startsWith("error")){
				answer=answer.replace("error[", "[");
				try {
					OperationError err=JsonParserError.getErrMessage(answer);
					msg.arg1=100;
					Bundle bundle=new Bundle();
					bundle.putString("message", err.toString());
					bundle.putInt("type", err.nType);
					bundle.putInt("index", err.nNumber);
					msg.setData(bundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handler.sendMessage(msg);
			return;
		}
		else if(cmdId==ConstantValue.E_tsv_sendMessageReturn){
			if (errCode == 0) {
				handler.sendEmptyMessage(LEAVE_MESSAGE_OK);
			} else {
				handler.sendEmptyMessage(LEAVE_MESSAGE_FAIL);
			}
			return;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case HOST_STATUS_CHANGED:{
			updateHostStatusView(msg.arg1);
			MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostStatus(msg.arg1);
			break;
		}
		case LEAVE_MESSAGE_OK:{
			MyAppContext.makeToast(R.string.toast_leave_message_ok);
			break;
		}
		case LEAVE_MESSAGE_FAIL:{
			MyAppContext.makeToast(R.string.toast_leave_message_fail);
			break;
		}
		case GET_REPLY_FROM_DEV:{
			switch(msg.arg2){
			case 100:{
				if(MyAppContext.getInstance().getCurrentNode()==null)
					break;
				// arg1 0 or PULL_STATUS_DONE counts as success, so the success flag is set and the
				// status already stored on the node is drawn; DEV_LIST_NULL is ignored without a
				// toast.
				if(msg.arg1==0||msg.arg1==ConstantValue.PULL_STATUS_DONE){
					MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setGetHostStatusSuc(true);
					updateHostStatusView(MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().getHostStatus());
					log("get host status success");
					MyAppContext.makeToast(R.string.ok);
				}
				else if(msg.arg1==ConstantValue.DEV_OFFLINE)
					MyAppContext.makeToast(R.string.offline);
				else if(msg.arg1==ConstantValue.DEV_LIST_NULL)
					;
				else
					MyAppContext.makeToast(R.string.fail);
				break;
			}
			case ConstantValue.E_tsv_sethoststatus:
			case ConstantValue.E_SRV_FORCE_ARM:{
				if(MyAppContext.getInstance().getCurrentNode()==null)
					break;
				// Only a zero error code applies the requested status, arg1 = 100 offers force arm
				// with the parsed message, and anything else is a plain failure.
				if (msg.arg1 == 0) {
					updateHostStatusView(requestedHostStatus);
					MyAppContext.getInstance()
					.getCurrentNode().getAlarmCenterParam().setHostStatus(requestedHostStatus);
					MyAppContext.makeToast(R.string.ok);
				}
				else if(msg.arg1==100){
					String message=msg.getData().getString("message");
					showForceArmDialog(message);
				}
				else 
					MyAppContext.makeToast(R.string.fail);
				break;
			}
			
			}
			break;
		}
		case REFRESH_HOST_NETINFO:{
			refreshHostNetInfo();
			break;
		}
		}
	}
	private void refreshHostNetInfo() {
		
	}

	@Override
	public void onHostStatusChanged(String GUID, int status) {
		// Pushes for any host other than the currently selected one are dropped; a match is passed
		// to the handler, which redraws the buttons and stores the status on the node.
		DeviceNode cur = MyAppContext.getInstance().getCurrentNode();
		if (cur == null)
			return;
		if (!GUID.equals(cur.getGUID()))
			return;

		Message msg = new Message();
		msg.what = HOST_STATUS_CHANGED;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}


}
