/*
 * Drives an infrared air-conditioner remote screen for one learned device passed in the launching
 * Intent as "device". Each of ten keys (power off/on, four modes, four temperature presets) maps
 * by its position in buttonResId to a bit in mDev.mask that marks it as learned, and mDev.priv
 * holds two hex characters per learned preset in button order. Clicking a learned key sends a
 * control command (137); clicking an unlearned key or long-pressing any key offers learn (220) or
 * clear (221), and learning finishes through the NotifyParser callback onRegisterIrKey. Device
 * answers and learning results are turned into Messages and handled in onHandleMessage, which
 * updates the buttons, mask and priv and saves the device through SqlPeripheral.
 */
package com.melnevik.smart.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.TempRoundProgressBar;
import com.melnevik.smart.xmlparser.JsonParserIrKey;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smarthome1.R;

/**
 * Serves as its own click, long-click and IR-registration listener, so all three paths share the
 * key-tracking fields below.
 */
public class ControllerAirconditionActivity extends BaseActivity implements View.OnClickListener,
		View.OnLongClickListener, NotifyParser.IOnResgiterIrkey {
	
	TempRoundProgressBar temp_bar = null;
	ImageButton bt_dec_temp = null, bt_inc_temp = null;
	Button bt_temp1 = null, bt_temp2 = null, bt_temp3 = null, bt_temp4 = null;
	RadioButton rb_poweron = null, rb_poweroff = null, rb_auto = null, rb_heating = null,
			rb_refrigeration = null, rb_dehumidify = null;
	TextView tv_title = null;
	private TextView tv_backtolast = null; // 返回图标
	
	MyNoticeDialog canceldialog;
	
	/**
	 * Message what codes: onSendCmdAnswer and onRegisterIrKey produce them and onHandleMessage
	 * switches on them.
	 */
	final int CONTROL_DEV_OK = 1, CONTROL_DEV_NG = 2, REGISTER_OK = 3, REGISTER_NG = 4, CLEAR_KEY_OK = 5,
			CLEAR_KEY_NG = 6, REGISTER_ACK_OK = 7, REGISTER_ACK_NG = 8, ON_REG_IRKEY_RESULT = 9;
	
	/**
	 * Device being controlled; its mask and priv are edited in place and then written to the
	 * database after a learn or clear succeeds.
	 */
	DeviceSensor mDev = null;
	/**
	 * Set on every long press; used as the target of a clear and as a second match in
	 * onRegisterIrKey.
	 */
	int mCurLongPressKeyResId = -1; /* 用户长按的键ID*/
	/**
	 * mCurLearnKeyId is a key index (CMD_ value) and mCurLearnKeyResId the matching view id; a
	 * successful learn result updates the button named by mCurLearnKeyResId.
	 */
	int mCurLearnKeyId = -1, mCurLearnKeyResId = -1;    
	int mCurDisplayTemp = 26; /*当前显示的温度*/
	/**
	 * Last temperature the device confirmed; a failed control answer puts the bar and
	 * mCurDisplayTemp back to it.
	 */
	int mLastDisplayTemp = 26;/*上一个以往的温度  如果控制失败则进行设置一下*/
	
	/**
	 * Result code handed back when the user taps the back label.
	 */
	private final static int ACTIVITY_CONTROLLER_AIRCONDITION = 4; /* 返回时的结果码 */
	
	/*Min and Max Temp*/
	final int TEMP_MIN = 16;
	/**
	 * Inclusive range for the bar and the +/- buttons; getKeyCmdFromTemp covers the same 16..30
	 * range.
	 */
	final int TEMP_MAX = 30;
	

	/* KeyId  */
	final int CMD_POWEROFF = 0;
	final int CMD_POWERON = 1;
	final int CMD_AUTO = 2;
	final int CMD_HEATING = 3;
	final int CMD_REFRIGERATION = 4;
	final int CMD_DEHUMIDIFY = 5;
	final int CMD_TEMP1 = 6;
	final int CMD_TEMP2 = 7;
	final int CMD_TEMP3 = 8;
	final int CMD_TEMP4 = 9;
	/**
	 * Array position equals the CMD_ key id and the bit number in mDev.mask, e.g. rb_auto sits at
	 * index 2 and is learned when mask & 4 is nonzero.
	 */
	int buttonResId[] = { R.id.rb_poweroff, R.id.rb_poweron, R.id.rb_auto, R.id.rb_heating,
			R.id.rb_refrigeration, R.id.rb_dehumidify, R.id.bt_temp1, R.id.bt_temp2, R.id.bt_temp3,
			R.id.bt_temp4, };
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.control_aircondition); 
        temp_bar = (TempRoundProgressBar)findViewById(R.id.temp_bar);
        // Bar limits are set before the first progress so 26 falls inside 16..30.
        temp_bar.setMax(TEMP_MAX);
        temp_bar.setMin(TEMP_MIN);
        temp_bar.setProgress(mCurDisplayTemp);

        tv_backtolast = (TextView)findViewById(R.id.backtolast);
        tv_title = (TextView)findViewById(R.id.tv_title);
        bt_dec_temp = (ImageButton)findViewById(R.id.bt_dec_temp);
        bt_inc_temp = (ImageButton)findViewById(R.id.bt_inc_temp);
        
        bt_temp1 = (Button)findViewById(R.id.bt_temp1);
        bt_temp2 = (Button)findViewById(R.id.bt_temp2);
        bt_temp3 = (Button)findViewById(R.id.bt_temp3);
        bt_temp4 = (Button)findViewById(R.id.bt_temp4);
        
        rb_poweron = (RadioButton)findViewById(R.id.rb_poweron);
        rb_poweroff = (RadioButton)findViewById(R.id.rb_poweroff);
        rb_auto = (RadioButton)findViewById(R.id.rb_auto);
        rb_heating = (RadioButton)findViewById(R.id.rb_heating);
        rb_refrigeration = (RadioButton)findViewById(R.id.rb_refrigeration);
        rb_dehumidify = (RadioButton)findViewById(R.id.rb_dehumidify);
        
        tv_backtolast.setOnClickListener(this);
        bt_dec_temp.setOnClickListener(this);
        bt_inc_temp.setOnClickListener(this);
        
        bt_temp1.setOnClickListener(this);
        bt_temp2.setOnClickListener(this);
        bt_temp3.setOnClickListener(this);
        bt_temp4.setOnClickListener(this);
        
        rb_poweron.setOnClickListener(this);
        rb_poweroff.setOnClickListener(this);
        rb_auto.setOnClickListener(this);
        rb_heating.setOnClickListener(this);
        rb_refrigeration.setOnClickListener(this);
        rb_dehumidify.setOnClickListener(this);
        
        bt_temp1.setOnLongClickListener(this);
        bt_temp2.setOnLongClickListener(this);
        bt_temp3.setOnLongClickListener(this);
        bt_temp4.setOnLongClickListener(this);
        
        rb_poweron.setOnLongClickListener(this);
        rb_poweroff.setOnLongClickListener(this);
        rb_auto.setOnLongClickListener(this);
        rb_heating.setOnLongClickListener(this);
        rb_refrigeration.setOnLongClickListener(this);
        rb_dehumidify.setOnLongClickListener(this);

        
        /* get device info and update button indicator */
        mDev = getIntent().getParcelableExtra("device");
        // Without a device there is nothing to control, so the screen closes; the title and preset
        // labels are filled only when one is present.
        if (mDev == null) {
        	finish();
        } else { /*显示名字和修改指定温度显示的文字*/
        	tv_title.setText(mDev.name);
        	initTempTag();
        }
        // Registers this activity to receive onRegisterIrKey learning results.
        NotifyParser.GetInstance().setOnRegisterIrkeyListener(this);  /*设置监听器方法*/
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Undoes the registration from onCreate so learning results stop reaching this activity
		// after it is destroyed.
		NotifyParser.GetInstance().setOnRegisterIrkeyListener(null);  /*清空监听器方法*/
	}
	
	/*从设备私有数据获取学习后的温度，并设置到温度按钮*/
	private void initTempTag() {
		// priv holds one two-character hex code per learned preset, in button order, and only
		// learned presets (mask bits 6..9) consume an entry; j tracks the next unread entry.
		String priv = mDev.priv;
        Log.d("debug", "initTempTag: mDev"+mDev+" "+"mDev.priv"+mDev.priv);
		int temper[] = {0, 0, 0, 0};  /*存放各自的温度*/
		Button bt[] = new Button[]{bt_temp1, bt_temp2, bt_temp3, bt_temp4};
		/*6 7 8 9位掩码未设置的按钮标记为0*/
		for(int i = 0, j = 0; i < 4; ++i){
			// A learned preset whose entry is missing, or whose priv is null, throws inside the
			// try and is skipped silently, leaving its tag unset and j unchanged.
			if((mDev.mask & (1 << (i + CMD_TEMP1))) != 0){
				try {
					Log.i("aircondition", "temper cmd=" + priv.substring(2*j, 2+2*j) + " ; j=" + j);
					// The code is read as hex and 23 is subtracted, e.g. "31" is 49, giving 26;
					// sendLearnKeyCmd applies the inverse +23.
					temper[i] = Integer.parseInt(priv.substring(2*j, 2+2*j), 16) - 37 + 14;
					bt[i].setTag(Integer.valueOf(temper[i]));
					bt[i].setText(temper[i] + "℃");
					++j;
				} catch (Exception e) {
				}
			}
			else
				bt[i].setTag(Integer.valueOf(0));
		}
	}

	/**
	 * The cmd values are the codes passed to sendXmlCmd: 220 learn, 221 clear, 222 cancel
	 * learning, 137 control.
	 */
	@Override
	public void onSendCmdAnswer(int error, String GUID, String answer, short cmd, short cmdIndex) {
		// Each answer becomes a Message whose what code onHandleMessage switches on, so the views
		// are touched there rather than here.
		Message msg ;
		switch (cmd) {
		case 220:
			msg = new Message();
			if (error == 0) /*无返回正确的报文结果*/
				msg.what = REGISTER_ACK_OK;
			else 
				msg.what = REGISTER_ACK_NG;
			handler.sendMessage(msg);	/*handler 发送消息指令*/			
			break;
			
		case 221:
			msg = new Message();
			if (error == 0) /*无返回正确的报文结果*/
				msg.what = CLEAR_KEY_OK;
			else 
				msg.what = CLEAR_KEY_NG;
			handler.sendMessage(msg);	/*handler 发送消息指令*/		
			break;
			
		case 222:
			
			// An answer to a cancel is reported as a failed learn, so the user sees a fail toast
			// after cancelling.
			handler.sendEmptyMessage(REGISTER_ACK_NG);	
			break;
			
		case 137:
			msg = new Message();
			if (error == 0) /*无返回正确的报文结果*/
				msg.what = CONTROL_DEV_OK;
			else 
				msg.what = CONTROL_DEV_NG;
			handler.sendMessage(msg);	/*handler 发送消息指令*/		
			break;
		}		
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case CONTROL_DEV_OK:
			MyAppContext.makeToast(R.string.ok);
			// Success makes the shown temperature the new confirmed value that a later failure
			// reverts to.
			mLastDisplayTemp = mCurDisplayTemp;
			break;
			
		case CONTROL_DEV_NG:
			MyAppContext.makeToast(R.string.fail);
			// Only the displayed value is rolled back; the device state is left as reported.
			temp_bar.setProgress(mLastDisplayTemp);
			mCurDisplayTemp = mLastDisplayTemp;
			break;
			
		case REGISTER_ACK_OK:
			// The device accepted the learn request, so the user is asked to press the key on the
			// physical remote.
			showWaitDialog();	/*显示弹出菜单*/
			break;
			
		case REGISTER_ACK_NG:
			MyAppContext.makeToast(R.string.fail);			
			break;
			
		case CLEAR_KEY_OK:
			MyAppContext.makeToast(R.string.ok);
			/*更新数据库  */
			setButtonMaskAndPriv(mCurLongPressKeyResId, false, 0);
			setTempButton(mCurLongPressKeyResId, 0);
			// Result 1 tells the caller that the device data changed.
			setResult(1);
			// Saves the edited mask and priv under the current node's GUID.
			SqlPeripheral sql = new SqlPeripheral(this,MyAppContext.getInstance().getLoginUserId());
			sql.updatePeripheral(mDev,MyAppContext.getInstance().getCurrentNode().getGUID());
			break;
			
		case CLEAR_KEY_NG:
			MyAppContext.makeToast(R.string.fail);
			break;
		case ON_REG_IRKEY_RESULT:{
			Log.i("condition", "ON_REG_IRKEY_RESULT msg.arg1="+msg.arg1);
			// Closes the wait dialog from showWaitDialog whichever way learning ended.
			if(canceldialog!=null)
				canceldialog.dismiss();
			
			String text="";
			// Status 1 means the key was learned; the temperature saved for a preset is the one
			// displayed now.
			if(msg.arg1 == 1){
				text +=getString(R.string.ok);
				setButtonMaskAndPriv(mCurLearnKeyResId, true, mCurDisplayTemp);
				setTempButton(mCurLearnKeyResId, mCurDisplayTemp);
				setResult(1);
				/*更新数据库*/
				sql = new SqlPeripheral(this,MyAppContext.getInstance().getLoginUserId());
				sql.updatePeripheral(mDev,MyAppContext.getInstance().getCurrentNode().getGUID());
			}else{
				text += getString(R.string.fail);
			}
			Utils.showMessage(this, text);
			break;
		}
		default:
			break;
		}		
	}

	@Override
	public void onClick(View v) {
		// Views not in buttonResId, such as back and +/-, count as unlearned, so they also
		// overwrite mCurLearnKeyResId below.
		boolean isLearned = buttonIsLearned(v.getId());
		
		if (!isLearned) {
			// Remembered so a later successful learn updates this button.
			mCurLearnKeyResId = v.getId();
		}
		
		switch (v.getId()) {
		case R.id.backtolast:
			setResult(ACTIVITY_CONTROLLER_AIRCONDITION, new Intent(this, DeviceListActivity.class));
			finish();
			break;
			
		case R.id.bt_temp1:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_TEMP1, mCurDisplayTemp);
			}
			else {
				/* 更新mCurDisplayTemp  */
				try {
					// A learned preset moves the display to its stored temperature before sending;
					// a null tag (failed parse in initTempTag) throws and the catch falls back to
					// 26.
					mCurDisplayTemp = ((Integer)bt_temp1.getTag()).intValue();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
                    // The bar is not updated on this fallback, so it keeps showing the previous
                    // value.
                    mCurDisplayTemp = 26;
                    }
				sendControlDevCmd(CMD_TEMP1);
			}
			break;
			
		case R.id.bt_temp2:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_TEMP2, mCurDisplayTemp);
			}
			else {
				/* 更新mCurDisplayTemp  */
				try {
					mCurDisplayTemp = ((Integer)bt_temp2.getTag()).intValue();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
                    mCurDisplayTemp = 26;
                    }
				sendControlDevCmd(CMD_TEMP2);
			}
			break;
			
		case R.id.bt_temp3:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_TEMP3, mCurDisplayTemp);
			}
			else {
				/* 更新mCurDisplayTemp  */
				try {
					mCurDisplayTemp = ((Integer)bt_temp3.getTag()).intValue();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
                    mCurDisplayTemp = 26;
                    }
				sendControlDevCmd(CMD_TEMP3);
			}
			break;
			
		case R.id.bt_temp4:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_TEMP4, mCurDisplayTemp);
			}
			else {
          	  	/* 更新mCurDisplayTemp  */
				try {
					mCurDisplayTemp = ((Integer)bt_temp4.getTag()).intValue();
				} catch (Exception e) {
                    mCurDisplayTemp = 26;
                }
				// Unlike the other three presets, the bar is updated after the try, so the
				// fallback 26 is shown too.
				temp_bar.setProgress(mCurDisplayTemp);
				sendControlDevCmd(CMD_TEMP4);
			}
			break;
			
		case R.id.bt_dec_temp:
			// The +/- buttons only change the display within 16..30; nothing is sent until a
			// preset is clicked or learned.
			if (mCurDisplayTemp > TEMP_MIN) {
				temp_bar.setProgress(--mCurDisplayTemp);
			} else {
				MyAppContext.makeToast(R.string.outofrange);
			}
			break;
		case R.id.bt_inc_temp:
			if (mCurDisplayTemp < TEMP_MAX) {
				temp_bar.setProgress(++mCurDisplayTemp);
			} else {
				MyAppContext.makeToast(R.string.outofrange);
			}
			break;
			
		case R.id.rb_poweroff:
			if (!isLearned) {
				// Mode and power keys pass 0, so the learn prompt shows no temperature line.
				toastShouldLearnTemp(CMD_POWEROFF, 0);
			}
			else {
				sendControlDevCmd(CMD_POWEROFF);
			}
			break;
		case R.id.rb_poweron:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_POWERON, 0);
			}
			else {
				sendControlDevCmd(CMD_POWERON);
			}
			break;
		case R.id.rb_auto:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_AUTO, 0);
			}
			else {
				sendControlDevCmd(CMD_AUTO);
			}
			break;
		case R.id.rb_heating:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_HEATING, 0);
			}
			else {
				sendControlDevCmd(CMD_HEATING);
			}
			break;
		case R.id.rb_refrigeration:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_REFRIGERATION, 0);
			}
			else {
				sendControlDevCmd(CMD_REFRIGERATION);
			}
			break;
		case R.id.rb_dehumidify:
			if (!isLearned) {
				toastShouldLearnTemp(CMD_DEHUMIDIFY, 0);
			}
			else {
				sendControlDevCmd(CMD_DEHUMIDIFY);
			}
			break;
		}	
	}
	
	private void sendControlDevCmd(int keyId) {
		Log.d("debug", "sendControlDevCmd:mDev.index "+mDev.index+"keyId"+keyId);
		// The answer returns through onSendCmdAnswer with cmd 137.
		sendXmlCmd(137, 137, 
				JsonParserPeripheralList.buildControlDevice(137,
						mDev.index, keyId, 2));
	}
	
	private void sendLearnKeyCmd(int devIndex, int keyId, int temp) {
		int keyCmd = 0;
		// Presets learn a code derived from the temperature, e.g. 26 + 37 - 14 = 49 (0x31), the
		// same value getKeyCmdFromTemp gives and initTempTag decodes.
		if (keyId >= CMD_TEMP1) { /*用于学温度的辅助*/
			keyCmd = temp + 37 - 14;     //temp[16,30]-->[39,53]
		} else {
			// Mode and power keys use the fixed per-key code from getLearnKeyCmd.
			keyCmd = getLearnKeyCmd(keyId);
		}
		sendXmlCmd(220, 220,
				JsonParserIrKey.buildLearnIrKey(220, 
						devIndex, keyId, keyCmd));
	}
	
	private void sendClearKeyCmd(int devIndex, int keyId) {
		sendXmlCmd(221, 221,
				JsonParserIrKey.buildClearIrKey(221, 
						devIndex, keyId));
	}
	
	private void cancelLearning() {
		// Sends the cancel with an empty payload; its answer (222) shows a fail toast.
		sendXmlCmd(222, 222, "");
	}
	

     /*设置弹出菜单*/
	private void showWaitDialog() {
		canceldialog = new MyNoticeDialog(this);
		canceldialog.setTitle(getString(R.string.confirm));
		canceldialog.setContent(getString(R.string.pleasetriggerirkey));	
		// The single button is labeled cancel, and pressing it aborts the pending learn.
		canceldialog.setOnlyOkButton();
		canceldialog.setButtonText(getString(R.string.cancel), "");
		canceldialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			
			@Override
			public void onOkClicked() {
				// Clears all key tracking so the next learn or clear starts from scratch.
				mCurLearnKeyId = -1;
				mCurLearnKeyResId = -1;
				mCurLongPressKeyResId = -1;
				cancelLearning();
			}
			
			@Override
			public void onMiddleClicked() {
			}
			
			@Override
			public void onCancelClicked() {
			}
			
		});
		  
		canceldialog.show();
	}
	
	private void toastShouldLearnTemp(int keyId, int curTemp) {    //提示该键需要学习，并显示温度
		String noteStr = getString(R.string.keyneedtolearn);
		// A positive temperature is appended on its own line so the user sees which value will be
		// learned.
		if (curTemp > 0) {
			noteStr += "\r\n" + curTemp + "℃";
		}
		// Recorded so the learn callback below and onRegisterIrKey refer to this key.
		mCurLearnKeyId = keyId;
		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setButtonText(getString(R.string.learn), getString(R.string.cancel)); 
		dialog.setTitle(getString(R.string.notice));
		dialog.setContent(noteStr);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

            @Override
			public void onOkClicked() {  /*学习*/
            	Log.d("debug", "onOkClicked: mCurLearnKeyId"+mCurLearnKeyId+","+"mCurDisplayTemp"+mCurDisplayTemp);
				// Uses mCurDisplayTemp as it is when the learn button is pressed, not the curTemp
				// shown in the prompt.
				sendLearnKeyCmd(mDev.index, mCurLearnKeyId, mCurDisplayTemp);
			}
			
			@Override
			public void onMiddleClicked() {
			}
			
			@Override
			public void onCancelClicked() {
			}
		});		
		dialog.show();	
		
	}
	
	private void showKeyMenu(final int keyId) {    //长按显示操作页面
		// Menu order matters: index 0 learns and index 1 clears in the handler below.
		String items[] = {getString(R.string.study), getString(R.string.clear)}; /*学习，清除两个按钮*/
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))             //主题接口
		.setItems(items, new DialogInterface.OnClickListener() {     //设置对话框按钮
			
			@Override
			public void onClick(DialogInterface dialog, int which) {  /*选项的点击事件*/
				switch (which) {
				case 0: /*学习*/
	            	// Points the success path at the long-pressed button and its key index before
	            	// sending.
	            	mCurLearnKeyResId = mCurLongPressKeyResId;
	            	mCurLearnKeyId = getKeyIdFromResId(mCurLearnKeyResId); /*长按的键ID*/
					sendLearnKeyCmd(mDev.index, keyId, mCurDisplayTemp);
					break;
				case 1: /*清除*/
					// A successful clear is finished in onHandleMessage using
					// mCurLongPressKeyResId.
					sendClearKeyCmd(mDev.index, keyId);
					break;
				default:
					break;
				}
			}
		}).create().show();
	}

	boolean buttonIsLearned(int keyResId) {   //判断是否学习过
		int i;
		for (i = 0; i < buttonResId.length; ++i) {
			if (buttonResId[i] == keyResId) {
				// Returns the bit at the view's position in buttonResId; ids not in the array
				// return false.
				return (mDev.mask & (1 << i)) != 0;
			}
		}
		return false;
	}
	
	private int getLearnKeyCmd(int keyId) {
		// Fixed learn code for each mode or power key id 0..5; any other id gets 0.
		int[] data = {0x0C, 0x0B, 0x12, 0x13, 0x14, 0x15};
		if (keyId >= 0 && keyId < data.length) {
			return data[keyId];
		}
		return 0;
	}

	// 更新按键的学习掩码和私有数据
	void setButtonMaskAndPriv(int keyResId, boolean isLearned, int temper) {
		// Keeps priv in step with the mask: preset entries sit in button order, so a preset's
		// entry index is the number of learned presets before it.
		Log.i("aircondition", "setButtonMaskAndPriv, resId=" + keyResId + " getKeyIdFromResId(resId)=" + getKeyIdFromResId(keyResId));
		int i ;
		int id = 0;
		int key = 0;
		
		for (i = 0; i < buttonResId.length; ++i) {
			if (buttonResId[i] == keyResId) {
				if (isLearned) {
					// Already learned: the existing entry is overwritten; key includes this
					// button, so its entry spans key*2-2..key*2.
					if ((mDev.mask & (1 << id)) != 0) {
						String priv = null, keyCmd = null;
						// An already-learned key with a null priv leaves everything unchanged.
						if (mDev.priv == null) return;
						StringBuffer priBuffer = new StringBuffer(mDev.priv);
						if (mCurLearnKeyId < CMD_TEMP1) {
							keyCmd = getKeyCmdFromKeyId(mCurLearnKeyId);
						}
						else {
							keyCmd = getKeyCmdFromTemp(temper);
						}
                        // For mode and power keys key stays 0, so this bounds check skips the
                        // replace and priv is untouched.
                        if(priBuffer.length() >= key*2 && key*2-2 >= 0)
                          priBuffer.replace(key*2 - 2, key*2,keyCmd); 
                        
						Log.i("aircondition", "key cmd=" + keyCmd + ";ADD: before priv=" + mDev.priv);
						priv = priBuffer.toString();
						mDev.priv = priv;
						Log.i("aircondition", "key cmd=" + keyCmd + ";ADD: after priv=" + mDev.priv);
					}
					else {
						// Newly learned: the bit is set, but only presets add an entry, inserted
						// at key*2 because key counts learned presets before this one; e.g. priv
						// "2b2f" with presets 1 and 3 learned, learning preset 2 at 26 gives
						// "2b312f".
						mDev.mask |= (1<<id);
						String priv = null, keyCmd = null;
						StringBuffer priBuffer = new StringBuffer(mDev.priv == null ? "" : mDev.priv);
						if (mCurLearnKeyId < CMD_TEMP1) {
							keyCmd = getKeyCmdFromKeyId(mCurLearnKeyId);
						}
						else {
							keyCmd = getKeyCmdFromTemp(temper);
							priBuffer.insert(key*2, keyCmd);
						}
						Log.i("aircondition", "key cmd=" + keyCmd + ";ADD: before priv=" + mDev.priv);
						priv = priBuffer.toString();
						mDev.priv = priv;
						Log.i("aircondition", "key cmd=" + keyCmd + ";ADD: after priv=" + mDev.priv);
					}
				} else {
					// Clearing a learned key drops its bit and, for presets, removes its two
					// characters.
					if ((mDev.mask & (1 << id)) != 0) {
						mDev.mask &= ~(1 << id);
						StringBuffer priBuffer = new StringBuffer(mDev.priv);
                        if(priBuffer.length() >= key*2 && key*2-2 >= 0) {
                          priBuffer.replace(key*2 - 2, key*2,"");
						  String priv;
						  Log.i("aircondition", "DELETE: before priv=" + mDev.priv);
						  priv = priBuffer.toString();
						  mDev.priv = priv;
						  Log.i("aircondition", "DELETE: after priv=" + mDev.priv);
                        }
					}
				}
				return;
			}
			// After moving to the next index, counts that index if it is a learned preset, so on
			// reaching the target key holds the learned presets up to and including it.
			id++;
			if (id >= CMD_TEMP1 && (mDev.mask & (1 << id)) != 0) {
				key++;
			}
		}
	}
	
	/*设置温度按钮的显示*/
	private void setTempButton(int keyResId, int temp) {
		int i, resId;
		int resIds[] = new int[4];
		// Copies the four preset view ids (positions 6..9); any other view id is ignored.
		System.arraycopy(buttonResId, CMD_TEMP1, resIds, 0, 4);
        for(i = 0; i < resIds.length; ++i) {
        	if (keyResId == resIds[i]) {
        		resId = resIds[i];
        		Button button = (Button)findViewById(resId);
        		// 0 marks the preset as not set, which also makes its tag read as 0.
        		if (temp == 0) {
        			button.setTag(Integer.valueOf(0));
        			button.setText(R.string.notset);	
        		}else {
        			button.setTag(Integer.valueOf(temp));
        			button.setText(temp + "℃");
        		}
        		return;
        	}
        }
	}

	@Override
	public boolean onLongClick(View v) {   /*在长按按钮的时候*/
		// Recorded before the menu opens so clearing and result matching know which key was
		// long-pressed.
		mCurLongPressKeyResId = v.getId();
		showKeyMenu(getKeyIdFromResId(v.getId()));  /*获取该长按按钮对应的键ID，然后显示菜单*/
		// Returning true consumes the long press, so no click follows on release.
		return true;
	}
	
	private int getKeyIdFromResId(int keyResId) {   /*根据按钮资源ID获取键ID*/
        int i;
        int id = 0;
        for(i = 0; i < buttonResId.length; ++i) {
        	if (keyResId == buttonResId[i]) {
        		return id;
        	}
        	id++;
        }
        // Unknown view ids map to 0, the same as CMD_POWEROFF.
        return 0;
	}

	@Override
	public void onRegisterIrKey(String guid, int devIdx, int key, int status) {
		Log.d("debug'", "onRegisterIrKey: index:"+devIdx+" keyIndex:"+key+" status:"+status+" mDev.index:"+mDev.index+" mCurLearnKeyId:"+mCurLearnKeyId+" getKeyIdFromResId(mCurLongPressKeyResId):"+getKeyIdFromResId(mCurLongPressKeyResId));
		// Only results for this device and for the key being learned or long-pressed are
		// forwarded.
		if (devIdx == mDev.index &&
				(mCurLearnKeyId == key || getKeyIdFromResId(mCurLongPressKeyResId) == key) ){
			Message msg = new Message();
			msg.what = ON_REG_IRKEY_RESULT;
			// Status is carried in arg1; onHandleMessage treats 1 as success.
			msg.arg1 = status; 
			handler.sendMessage(msg);
		}
	}
	
	String getKeyCmdFromKeyId(int keyid) {
		// Same codes as getLearnKeyCmd as unpadded base-16 strings, so 0x0C gives "c".
		String[] cmds = { Integer.toString(0x0C, 16), Integer.toString(0x0B, 16), Integer.toString(0x12, 16),
				Integer.toString(0x13, 16), Integer.toString(0x14, 16), Integer.toString(0x15, 16) };
		// Ids 6 and above get an empty string.
		if (keyid < cmds.length) {
			return cmds[keyid];
		}
		return "";
	}
	
	public String getKeyCmdFromTemp(int temp) {
		// Two-digit lowercase hex of temp + 23 for 16..30, the form initTempTag parses back.
		switch (temp) {
		case 16:
	 return  Integer.toString(0x27, 16);   //39
		case 17:
	 return  Integer.toString(0x28, 16);   //40
		case 18:
	 return  Integer.toString(0x29, 16);   //41
		case 19:
	 return  Integer.toString(0x2A, 16);
		case 20:
	 return  Integer.toString(0x2B, 16);
		case 21:
	 return  Integer.toString(0x2C, 16);
		case 22:
	 return  Integer.toString(0x2D, 16);
		case 23:
	 return  Integer.toString(0x2E, 16);
		case 24:
	 return  Integer.toString(0x2F, 16);
		case 25:
	 return  Integer.toString(0x30, 16);
		case 26:
	 return  Integer.toString(0x31, 16);
		case 27:
	 return  Integer.toString(0x32, 16);
		case 28:
	 return  Integer.toString(0x33, 16);
		case 29:
	 return  Integer.toString(0x34, 16);
		case 30:
	 return  Integer.toString(0x35, 16);
		}
		// Temperatures outside 16..30 give an empty string, so nothing is inserted into priv.
		return "";
	}

}
